/*
 * Orders pairs by their Int second value, largest first.
 */
package com.example.zoushitu.activity

class RecommendSortComparator2 : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = compareValues(b.second, a.second)
}

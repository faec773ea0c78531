/*
 * Orders pairs by their Int second value, largest first, and ignores the first value.
 */
package com.example.zoushitu.activity

class RecommendDescComparator<T> : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = compareValues(b.second, a.second)
}

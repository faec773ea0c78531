/*
 * Orders pairs by their Int second value in descending order, largest first.
 */
package com.example.zoushitu.activity

private class RecommendComparator<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int = b.second compareTo a.second
}

/*
 * Orders Int pairs by second value descending: (0,6) precedes (3,2).
 */
package com.example.zoushitu.activity

class QlcRecommendComparator3<T> : Comparator<Pair<Int, Int>> {
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int =
        compareValues(b.second, a.second)
}

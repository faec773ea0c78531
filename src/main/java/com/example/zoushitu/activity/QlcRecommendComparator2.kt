/*
 * Orders Int pairs by second value descending, e.g. (1,9) before (1,4).
 */
package com.example.zoushitu.activity

class QlcRecommendComparator2<T> : Comparator<Pair<Int, Int>> {
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int =
        compareValues(b.second, a.second)
}

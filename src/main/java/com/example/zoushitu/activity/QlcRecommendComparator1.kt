/*
 * Orders Int pairs by second component, largest first: (2,8) comes before (5,3).
 */
package com.example.zoushitu.activity

// ========== 辅助 Comparator 对象 ==========
class QlcRecommendComparator1<T> : Comparator<Pair<Int, Int>> {
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int =
        compareValues(b.second, a.second)
}

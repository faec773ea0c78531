/*
 * Sorts pairs by descending Int second value, so bigger counts come before smaller ones.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

// 比较器 3：按 second 降序
class CalculateRecommendComparator3<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int {
        return compareValues(b.second, a.second)
    }
}

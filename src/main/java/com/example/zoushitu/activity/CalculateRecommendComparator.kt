/*
 * Orders pairs by their Int second value, largest first, so 9 sorts before 4.
 */
package com.example.zoushitu.activity

import kotlin.Pair
import kotlin.comparisons.compareValues

// 按 second 降序排列
class CalculateRecommendComparator : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = compareValues(b.second, a.second)
}

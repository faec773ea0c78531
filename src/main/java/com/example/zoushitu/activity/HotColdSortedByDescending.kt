/*
 * Orders indices by their distFreq value, largest first, via swapped arguments.
 */
package com.example.zoushitu.activity

// 按分布频次降序（数字越大越靠前）
class HotColdSortedByDescending(private val distFreq: IntArray) : Comparator<Int> {
    override fun compare(a: Int, b: Int) = compareValues(distFreq[b], distFreq[a])
}

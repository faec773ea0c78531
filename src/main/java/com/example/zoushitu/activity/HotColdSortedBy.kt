/*
 * Orders indices by their distFreq value, smallest value sorting first.
 */
package com.example.zoushitu.activity

// 按分布频次升序（数字越小越靠前）
class HotColdSortedBy(private val distFreq: IntArray) : Comparator<Int> {
    override fun compare(a: Int, b: Int) = compareValues(distFreq[a], distFreq[b])
}

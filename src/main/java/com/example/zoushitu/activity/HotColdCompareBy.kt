/*
 * Orders integer indices by their count in one row of posFreq, smallest count first.
 */
package com.example.zoushitu.activity

// 按位置频次升序（数字越小越靠前）
class HotColdCompareBy(
    private val posFreq: Array<IntArray>,
    private val row    : Int,
) : Comparator<Int> {
    override fun compare(a: Int, b: Int) = compareValues(posFreq[row][a], posFreq[row][b])
}

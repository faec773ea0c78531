/*
 * Orders integer indices by their count in posFreq's given row, largest count first, by swapping
 * the arguments.
 */
package com.example.zoushitu.activity

// 按位置频次降序（数字越大越靠前）
class HotColdCompareByDescending(
    private val posFreq: Array<IntArray>,
    private val row    : Int,
) : Comparator<Int> {
    override fun compare(a: Int, b: Int) = compareValues(posFreq[row][b], posFreq[row][a])
}

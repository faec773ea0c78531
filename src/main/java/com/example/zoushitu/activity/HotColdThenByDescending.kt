/*
 * Wraps another comparator and breaks its ties by each index's posLast value in the given row,
 * larger value first, via swapped arguments.
 */
package com.example.zoushitu.activity

// 前一比较相同时按遗漏值降序（数字越大越靠前）
class HotColdThenByDescending(
    private val previous: Comparator<Int>,
    private val posLast : Array<IntArray>,
    private val row     : Int,
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val r = previous.compare(a, b)
        return if (r != 0) r else compareValues(posLast[row][b], posLast[row][a])
    }
}

/*
 * Wraps another index comparator and breaks its ties by row tmp of posLast, ascending.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class CalculateHotColdThenBy(
    private val comparator: Comparator<Int>,
    private val posLast: Array<IntArray>,var tmp:Int
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val prev = comparator.compare(a, b)
        // posLast is read only when the wrapped comparator returns zero.
        return if (prev == 0) {
            compareValues(posLast[tmp][a], posLast[tmp][b])
        } else {
            prev
        }
    }
}

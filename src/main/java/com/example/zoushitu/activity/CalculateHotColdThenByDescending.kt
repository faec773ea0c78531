/*
 * Wraps another index comparator and breaks its ties by row tmp of posLast, descending.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class CalculateHotColdThenByDescending(
    private val comparator: Comparator<Int>,
    private val posLast: Array<IntArray>, var tmp:Int
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val prev = comparator.compare(a, b)
        // Swapped arguments make larger posLast values sort first among ties.
        return if (prev == 0) compareValues(posLast[tmp][b], posLast[tmp][a]) else prev
    }
}

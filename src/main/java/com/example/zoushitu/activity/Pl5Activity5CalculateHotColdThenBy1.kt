/*
 * Wraps another comparator and breaks its ties by ascending lastAppear values in row tmp.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class Pl5Activity5CalculateHotColdThenBy1<T>(
    private val comparator: Comparator<T>,
    private val lastAppear: Array<IntArray>,
    private val tmp: Int
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var result = comparator.compare(a, b)
        // Runs only on a tie, so two numbers both scoring 3 then compare by their lastAppear
        // entries.
        if (result == 0) result = compareValues(lastAppear[tmp][(a as Number).toInt()], lastAppear[tmp][(b as Number).toInt()])
        return result
    }
}

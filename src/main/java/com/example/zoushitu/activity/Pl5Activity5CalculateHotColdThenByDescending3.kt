/*
 * Wraps another comparator and settles its ties by descending sumTailLastAppear values.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class Pl5Activity5CalculateHotColdThenByDescending3<T>(
    private val comparator: Comparator<T>,
    private val sumTailLastAppear: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var result = comparator.compare(a, b)
        // Runs only on a tie, with b read first so that larger entries lead.
        if (result == 0) result = compareValues(sumTailLastAppear[(b as Number).toInt()], sumTailLastAppear[(a as Number).toInt()])
        return result
    }
}

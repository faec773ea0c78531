/*
 * Wraps another comparator and settles its ties by ascending sumLastAppear values.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class Pl5Activity5CalculateHotColdThenBy2<T>(
    private val comparator: Comparator<T>,
    private val sumLastAppear: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var result = comparator.compare(a, b)
        // Runs only when the wrapped comparator returns 0, and smaller entries sort first.
        if (result == 0) result = compareValues(sumLastAppear[(a as Number).toInt()], sumLastAppear[(b as Number).toInt()])
        return result
    }
}

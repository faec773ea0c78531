/*
 * Orders numbers descending by the sumTailFreq entry that each one indexes.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class Pl5Activity5CalculateHotColdCompareByDescending3<T>(
    private val sumTailFreq: IntArray
) : Comparator<T> {
    /**
     * b is read before a, so larger entries come first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(sumTailFreq[(b as Number).toInt()], sumTailFreq[(a as Number).toInt()])
}

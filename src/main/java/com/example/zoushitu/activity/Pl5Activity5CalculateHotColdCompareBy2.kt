/*
 * Orders numbers ascending by the sumFreq entry that each one indexes.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class Pl5Activity5CalculateHotColdCompareBy2<T>(
    private val sumFreq: IntArray
) : Comparator<T> {
    /**
     * Fractional values are truncated to an Int index.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(sumFreq[(a as Number).toInt()], sumFreq[(b as Number).toInt()])
}

/*
 * Orders numbers descending by the sumFreq entry that each one indexes.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class Pl5Activity5CalculateHotColdCompareByDescending2<T>(
    private val sumFreq: IntArray
) : Comparator<T> {
    /**
     * The arguments are swapped so that larger entries sort first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(sumFreq[(b as Number).toInt()], sumFreq[(a as Number).toInt()])
}

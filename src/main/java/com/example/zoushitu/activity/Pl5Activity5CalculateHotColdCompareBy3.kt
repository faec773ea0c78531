/*
 * Orders numbers ascending by the sumTailFreq entry that each one indexes.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class Pl5Activity5CalculateHotColdCompareBy3<T>(
    private val sumTailFreq: IntArray
) : Comparator<T> {
    /**
     * An index outside sumTailFreq throws.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(sumTailFreq[(a as Number).toInt()], sumTailFreq[(b as Number).toInt()])
}

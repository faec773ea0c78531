/*
 * Orders numbers ascending by the entry they index in row tmp of freq.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class Pl5Activity5CalculateHotColdCompareBy1<T>(
    private val freq: Array<IntArray>,
    private val tmp: Int
) : Comparator<T> {
    /**
     * A value that is not a Number throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(freq[tmp][(a as Number).toInt()], freq[tmp][(b as Number).toInt()])
}

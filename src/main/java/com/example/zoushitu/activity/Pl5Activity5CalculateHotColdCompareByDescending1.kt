/*
 * Orders numbers descending by the entry they index in row tmp of freq.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class Pl5Activity5CalculateHotColdCompareByDescending1<T>(
    private val freq: Array<IntArray>,
    private val tmp: Int
) : Comparator<T> {
    /**
     * Reading b before a reverses the order, and equal entries return 0.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(freq[tmp][(b as Number).toInt()], freq[tmp][(a as Number).toInt()])
}

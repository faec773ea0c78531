/*
 * Orders indices by descending rangeFreq count; equal counts compare as ties.
 */
package com.example.zoushitu.activity

import java.util.Comparator

internal class RangeFreqDescComparator(private val rangeFreq: IntArray) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = rangeFreq[b] compareTo rangeFreq[a]
}

/*
 * Orders indices by descending tailFreq count; indices outside the array throw.
 */
package com.example.zoushitu.activity

import java.util.Comparator

internal class TailFreqDescComparator(private val tailFreq: IntArray) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = tailFreq[b] compareTo tailFreq[a]
}

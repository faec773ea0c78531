/*
 * Orders indices ascending by their entry in sumTailFreq; equal entries compare as zero.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class CalculateHotColdSortedBy(private val sumTailFreq:IntArray): Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(sumTailFreq[a], sumTailFreq[b])
}

/*
 * Orders indices descending by their entry in sumTailFreq, comparing b before a.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class CalculateHotColdSortedByDescending(private val sumTailFreq:IntArray):Comparator <Int>{
    override fun compare(a: Int, b: Int): Int = compareValues(sumTailFreq[b], sumTailFreq[a])
}

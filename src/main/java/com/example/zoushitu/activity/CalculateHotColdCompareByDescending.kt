/*
 * Orders indices descending by row tmp of posFreq, by comparing b before a.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class CalculateHotColdCompareByDescending(var posFreq: Array<IntArray>,var tmp:Int): Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(posFreq[tmp][b], posFreq[tmp][a])
}

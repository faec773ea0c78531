/*
 * Orders indices ascending by their value in row tmp of posFreq.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class CalculateHotColdCompareBy(var posFreq: Array<IntArray>,var tmp:Int): Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(posFreq[tmp][a], posFreq[tmp][b])
}

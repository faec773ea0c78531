/*
 * Orders indices by their spanFreq count, highest count first.
 */
package com.example.zoushitu.activity

class HotColdSortComparator(private val spanFreq: IntArray) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(spanFreq[b], spanFreq[a])
}

/*
 * Orders Int indices descending by their spanFreq entry, by swapping arguments.
 */
package com.example.zoushitu.activity

class SpanFreqDescendingComparator(
    private val spanFreq: IntArray
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return compareValues(spanFreq[b], spanFreq[a])
    }
}

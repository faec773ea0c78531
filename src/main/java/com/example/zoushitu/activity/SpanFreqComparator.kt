/*
 * Orders Int indices ascending by their spanFreq entry; ties compare equal.
 */
package com.example.zoushitu.activity

class SpanFreqComparator(
    private val spanFreq: IntArray
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return compareValues(spanFreq[a], spanFreq[b])
    }
}

/*
 * Orders Int indices ascending by their sumTailFreq entry; ties compare equal.
 */
package com.example.zoushitu.activity

class SumTailFreqComparator(
    private val sumTailFreq: IntArray
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return compareValues(sumTailFreq[a], sumTailFreq[b])
    }
}

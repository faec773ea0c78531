/*
 * Orders Int indices descending by their sumTailFreq entry, by swapping compare arguments.
 */
package com.example.zoushitu.activity

class SumTailFreqDescendingComparator(
    private val sumTailFreq: IntArray
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return compareValues(sumTailFreq[b], sumTailFreq[a])
    }
}

/*
 * Orders Int indices descending by their entry in the given posFreq row, by swapping arguments.
 */
package com.example.zoushitu.activity

class PosFreqDescendingComparator(
    private val posFreq: Array<IntArray>,
    private val row: Int
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return compareValues(posFreq[row][b], posFreq[row][a])
    }
}

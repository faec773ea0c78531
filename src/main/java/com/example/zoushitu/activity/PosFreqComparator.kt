/*
 * Orders Int indices ascending by their entry in the given posFreq row.
 */
package com.example.zoushitu.activity

class PosFreqComparator(
    private val posFreq: Array<IntArray>,
    private val row: Int
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return compareValues(posFreq[row][a], posFreq[row][b])
    }
}

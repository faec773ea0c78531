/*
 * Uses the wrapped comparator first; only on a tie does it order ascending by lastAppear[tmp], so
 * values 3 and 7 put 3 first.
 */
package com.example.zoushitu.activity

class Pl5Activity4CalculateHotColdThenBy1(
    private val comparator: Comparator<Int>,
    private val lastAppear: Array<IntArray>,
    private val tmp: Int,
) : Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        var r = this.comparator.compare(a, b)
        if (r == 0) {
            r = lastAppear[tmp][a] compareTo lastAppear[tmp][b]
        }
        return r
    }
}

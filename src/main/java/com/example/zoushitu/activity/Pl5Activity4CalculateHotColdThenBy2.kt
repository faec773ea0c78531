/*
 * Uses the wrapped comparator first; only on a tie does it order ascending by sumLastAppear, e.g.
 * 2 before 5.
 */
package com.example.zoushitu.activity

class Pl5Activity4CalculateHotColdThenBy2(
    private val comparator: Comparator<Int>,
    private val sumLastAppear: IntArray,
) : Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        var r = this.comparator.compare(a, b)
        if (r == 0) {
            r = sumLastAppear[a] compareTo sumLastAppear[b]
        }
        return r
    }
}

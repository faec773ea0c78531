/*
 * Uses the wrapped comparator first; only on a tie does it order ascending by spanLastAppear, e.g.
 * 2 before 5.
 */
package com.example.zoushitu.activity

class Pl5Activity4CalculateHotColdThenBy3(
    private val comparator: Comparator<Int>,
    private val spanLastAppear: IntArray,
) : Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        var r = this.comparator.compare(a, b)
        if (r == 0) {
            r = spanLastAppear[a] compareTo spanLastAppear[b]
        }
        return r
    }
}

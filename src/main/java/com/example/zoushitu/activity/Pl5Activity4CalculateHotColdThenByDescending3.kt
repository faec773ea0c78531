/*
 * Uses the wrapped comparator first; only on a tie does it order by spanLastAppear descending, so
 * 5 comes before 2.
 */
package com.example.zoushitu.activity

class Pl5Activity4CalculateHotColdThenByDescending3(
    private val comparator: Comparator<Int>,
    private val spanLastAppear: IntArray,
) : Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        var r = this.comparator.compare(a, b)
        if (r == 0) {
            r = spanLastAppear[b] compareTo spanLastAppear[a]
        }
        return r
    }
}

/*
 * Uses the wrapped comparator first; only on a tie does it order by lastAppear[tmp] descending, so
 * 7 comes before 3.
 */
package com.example.zoushitu.activity

class Pl5Activity4CalculateHotColdThenByDescending1(
    private val comparator: Comparator<Int>,
    private val lastAppear: Array<IntArray>,
    private val tmp: Int,
) : Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        var r = this.comparator.compare(a, b)
        if (r == 0) {
            r = lastAppear[tmp][b] compareTo lastAppear[tmp][a]
        }
        return r
    }
}

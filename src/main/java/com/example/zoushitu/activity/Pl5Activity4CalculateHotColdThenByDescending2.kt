/*
 * Uses the wrapped comparator first; only on a tie does it order by sumLastAppear descending, so 5
 * comes before 2.
 */
package com.example.zoushitu.activity

class Pl5Activity4CalculateHotColdThenByDescending2(
    private val comparator: Comparator<Int>,
    private val sumLastAppear: IntArray,
) : Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        var r = this.comparator.compare(a, b)
        if (r == 0) {
            r = sumLastAppear[b] compareTo sumLastAppear[a]
        }
        return r
    }
}

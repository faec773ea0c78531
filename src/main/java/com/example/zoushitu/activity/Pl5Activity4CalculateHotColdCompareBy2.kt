/*
 * Orders indexes ascending by sumFreq[index]; equal values return 0 so a wrapping comparator can
 * break ties.
 */
package com.example.zoushitu.activity

class Pl5Activity4CalculateHotColdCompareBy2(private val sumFreq: IntArray) :
    Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        return (sumFreq[a] compareTo sumFreq[b])
    }
}

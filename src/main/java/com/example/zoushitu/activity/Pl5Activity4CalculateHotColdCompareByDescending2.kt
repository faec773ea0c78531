/*
 * Orders indexes by sumFreq[index], largest first, by swapping a and b; equal values return 0.
 */
package com.example.zoushitu.activity

class Pl5Activity4CalculateHotColdCompareByDescending2(private val sumFreq: IntArray) :
    Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        return (sumFreq[b] compareTo sumFreq[a])
    }
}

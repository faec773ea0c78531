/*
 * Orders indexes by spanFreq[index], largest first, by swapping a and b; equal values return 0.
 */
package com.example.zoushitu.activity

class Pl5Activity4CalculateHotColdCompareByDescending3(private val spanFreq: IntArray) :
    Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        return (spanFreq[b] compareTo spanFreq[a])
    }
}

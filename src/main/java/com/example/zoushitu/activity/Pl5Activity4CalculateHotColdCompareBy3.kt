/*
 * Orders indexes ascending by spanFreq[index]; equal values return 0 so a wrapping comparator can
 * break ties.
 */
package com.example.zoushitu.activity

class Pl5Activity4CalculateHotColdCompareBy3(private val spanFreq: IntArray) :
    Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        return (spanFreq[a] compareTo spanFreq[b])
    }
}

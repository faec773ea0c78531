/*
 * Orders indexes ascending by their value in row tmp of freq, smallest first; equal values return
 * 0.
 */
package com.example.zoushitu.activity

class Pl5Activity4CalculateHotColdCompareBy1(private val freq: Array<IntArray>, private val tmp: Int) :
    Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        return (freq[tmp][a] compareTo freq[tmp][b])
    }
}

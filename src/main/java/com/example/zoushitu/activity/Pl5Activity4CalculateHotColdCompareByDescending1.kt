/*
 * Orders indexes by their value in row tmp of freq, largest first, by swapping a and b; ties
 * return 0.
 */
package com.example.zoushitu.activity

class Pl5Activity4CalculateHotColdCompareByDescending1(private val freq: Array<IntArray>, private val tmp: Int) :
    Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        return (freq[tmp][b] compareTo freq[tmp][a])
    }
}

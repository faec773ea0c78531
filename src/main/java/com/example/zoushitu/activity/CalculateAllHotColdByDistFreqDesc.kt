/*
 * Orders numbers descending by distFreq at each number's Int value by swapping operands.
 */
package com.example.zoushitu.activity

class CalculateAllHotColdByDistFreqDesc<T : Comparable<T>>(private val distFreq: IntArray) : Comparator<T> {
    override fun compare(a: T, b: T): Int = distFreq[(b as Number).toInt()].compareTo(distFreq[(a as Number).toInt()])
}

/*
 * Orders numbers ascending by distFreq at each number's Int value, used as index.
 */
package com.example.zoushitu.activity

class CalculateAllHotColdByDistFreq<T : Comparable<T>>(private val distFreq: IntArray) : Comparator<T> {
    override fun compare(a: T, b: T): Int = distFreq[(a as Number).toInt()].compareTo(distFreq[(b as Number).toInt()])
}

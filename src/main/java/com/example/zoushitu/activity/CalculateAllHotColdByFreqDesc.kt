/*
 * Orders numbers descending by freq[n] by comparing b's count before a's.
 */
package com.example.zoushitu.activity

class CalculateAllHotColdByFreqDesc<T : Comparable<T>>(private val freq: IntArray) : Comparator<T> {
    override fun compare(a: T, b: T): Int = freq[(b as Number).toInt()].compareTo(freq[(a as Number).toInt()])
}

/*
 * Orders numbers ascending by freq[n], where n is each element's Int value.
 */
package com.example.zoushitu.activity

class CalculateAllHotColdByFreq<T : Comparable<T>>(private val freq: IntArray) : Comparator<T> {
    override fun compare(a: T, b: T): Int = freq[(a as Number).toInt()].compareTo(freq[(b as Number).toInt()])
}

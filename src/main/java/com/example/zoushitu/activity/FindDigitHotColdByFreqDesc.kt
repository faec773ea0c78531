/*
 * Orders numbers descending by freq[n]; b's count is compared before a's.
 */
package com.example.zoushitu.activity

class FindDigitHotColdByFreqDesc<T : Comparable<T>>(private val freq: IntArray) : Comparator<T> {
    override fun compare(a: T, b: T): Int = freq[(b as Number).toInt()].compareTo(freq[(a as Number).toInt()])
}

/*
 * Orders Int indices ascending by their freq entry, so the fewest come first.
 */
package com.example.zoushitu.activity

class AllHotColdFreqAsc<T : Int>(private val freq: IntArray) : Comparator<T> {
    override fun compare(a: T, b: T): Int = freq[a.toInt()].compareTo(freq[b.toInt()])
}

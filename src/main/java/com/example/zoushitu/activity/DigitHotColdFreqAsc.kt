/*
 * Sorts Int indices so that lower freq counts come first.
 */
package com.example.zoushitu.activity

/** 频次升序比较器 */
class DigitHotColdFreqAsc<T : Int>(private val freq: IntArray) : Comparator<T> {
    override fun compare(a: T, b: T): Int = freq[a.toInt()].compareTo(freq[b.toInt()])
}

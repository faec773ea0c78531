/*
 * Sorts Int indices so that higher freq counts come first.
 */
package com.example.zoushitu.activity

/** 频次降序比较器 */
class DigitHotColdFreqDesc<T : Int>(private val freq: IntArray) : Comparator<T> {
    override fun compare(a: T, b: T): Int = freq[b.toInt()].compareTo(freq[a.toInt()])
}

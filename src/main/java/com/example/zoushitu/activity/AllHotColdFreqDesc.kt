/*
 * Orders indices by freq descending; b is read before a to reverse the order.
 */
package com.example.zoushitu.activity

/** 频次降序比较器：频次多的在前 */
class AllHotColdFreqDesc<T : Int>(private val freq: IntArray) : Comparator<T> {
    override fun compare(a: T, b: T): Int = freq[b.toInt()].compareTo(freq[a.toInt()])
}

/*
 * Orders Int indices descending by their distFreq count by reading b before a.
 */
package com.example.zoushitu.activity

/** 分布出现次数降序：频次多的在前 */
class AllHotColdDistFreqDesc<T : Int>(private val distFreq: IntArray) : Comparator<T> {
    override fun compare(a: T, b: T): Int = distFreq[b.toInt()].compareTo(distFreq[a.toInt()])
}

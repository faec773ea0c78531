/*
 * Orders Int indices ascending by their distFreq count; an index outside the array throws.
 */
package com.example.zoushitu.activity

/** 分布出现次数升序：频次少的在前 */
class AllHotColdDistFreqAsc<T : Int>(private val distFreq: IntArray) : Comparator<T> {
    override fun compare(a: T, b: T): Int = distFreq[a.toInt()].compareTo(distFreq[b.toInt()])
}

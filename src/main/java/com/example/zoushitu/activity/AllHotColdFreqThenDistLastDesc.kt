/*
 * Chains onto previous; only on a tie are larger distLast values put first, e.g. distLast 5 before
 * 2.
 */
package com.example.zoushitu.activity

/** 分布值：先按前一比较器，相同时按最后出现降序 */
class AllHotColdFreqThenDistLastDesc<T : Int>(
    private val previous: Comparator<T>,
    private val distLast: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else distLast[b.toInt()].compareTo(distLast[a.toInt()])
    }
}

/*
 * Chains a tie-breaker onto another comparator: when previous returns zero, indices with smaller
 * distLast values sort first.
 */
package com.example.zoushitu.activity

/** 分布值：先按前一比较器，相同时按最后出现升序 */
class AllHotColdFreqThenDistLast<T : Int>(
    private val previous: Comparator<T>,
    private val distLast: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else distLast[a.toInt()].compareTo(distLast[b.toInt()])
    }
}

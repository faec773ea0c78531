/*
 * Wraps previous and breaks its ties by lastAppear descending, so on a tie an index with
 * lastAppear 4 precedes one with 1.
 */
package com.example.zoushitu.activity

/** 先按前一比较器，相同时按最后出现降序 */
class AllHotColdFreqThenLastAppearDesc<T : Int>(
    private val previous: Comparator<T>,
    private val lastAppear: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else lastAppear[b.toInt()].compareTo(lastAppear[a.toInt()])
    }
}

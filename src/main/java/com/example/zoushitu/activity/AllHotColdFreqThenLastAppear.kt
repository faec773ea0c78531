/*
 * Wraps previous and breaks its ties by lastAppear ascending, so on a tie an index with lastAppear
 * 1 precedes one with 4.
 */
package com.example.zoushitu.activity

/** 先按前一比较器，相同时按最后出现升序 */
class AllHotColdFreqThenLastAppear<T : Int>(
    private val previous: Comparator<T>,
    private val lastAppear: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else lastAppear[a.toInt()].compareTo(lastAppear[b.toInt()])
    }
}

/*
 * Uses previous first and, only when it returns zero, orders indices by lastAppear ascending.
 */
package com.example.zoushitu.activity

class DigitHotColdFreqThenLastAppear<T : Int>(
    private val previous: Comparator<T>,
    private val lastAppear: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else lastAppear[a.toInt()].compareTo(lastAppear[b.toInt()])
    }
}

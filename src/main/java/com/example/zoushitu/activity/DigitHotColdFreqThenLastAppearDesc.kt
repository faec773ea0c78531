/*
 * Uses previous first and, only when it returns zero, orders indices by lastAppear descending, so
 * larger values come first.
 */
package com.example.zoushitu.activity

class DigitHotColdFreqThenLastAppearDesc<T : Int>(
    private val previous: Comparator<T>,
    private val lastAppear: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else lastAppear[b.toInt()].compareTo(lastAppear[a.toInt()])
    }
}

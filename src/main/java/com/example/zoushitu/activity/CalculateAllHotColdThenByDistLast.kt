/*
 * Refines another comparator, breaking its ties by ascending distLast at each number's index.
 */
package com.example.zoushitu.activity

class CalculateAllHotColdThenByDistLast<T : Comparable<T>>(
    private val previous: Comparator<T>,
    private val distLast: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        // A nonzero result from previous decides the order outright.
        if (c != 0) return c
        return distLast[(a as Number).toInt()].compareTo(distLast[(b as Number).toInt()])
    }
}

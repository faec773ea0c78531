/*
 * Refines another comparator, breaking its ties by descending distLast at each number's index.
 */
package com.example.zoushitu.activity

class CalculateAllHotColdThenByDistLastDesc<T : Comparable<T>>(
    private val previous: Comparator<T>,
    private val distLast: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        // Operands are swapped, so the larger distLast sorts first.
        return distLast[(b as Number).toInt()].compareTo(distLast[(a as Number).toInt()])
    }
}

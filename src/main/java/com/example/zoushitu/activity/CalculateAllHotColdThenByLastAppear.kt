/*
 * Refines another comparator, breaking its ties by ascending lastAppear at each number's index.
 */
package com.example.zoushitu.activity

class CalculateAllHotColdThenByLastAppear<T : Comparable<T>>(
    private val previous: Comparator<T>,
    private val lastAppear: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        // On a tie from previous, lastAppear 2 sorts before lastAppear 5.
        if (c != 0) return c
        return lastAppear[(a as Number).toInt()].compareTo(lastAppear[(b as Number).toInt()])
    }
}

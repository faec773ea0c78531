/*
 * Refines another comparator, breaking its ties by descending lastAppear at each number's index.
 */
package com.example.zoushitu.activity

class FindDigitHotColdThenByLastAppearDesc<T : Comparable<T>>(
    private val previous: Comparator<T>,
    private val lastAppear: IntArray
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        // Operands are swapped, so lastAppear 5 sorts before 2.
        return lastAppear[(b as Number).toInt()].compareTo(lastAppear[(a as Number).toInt()])
    }
}

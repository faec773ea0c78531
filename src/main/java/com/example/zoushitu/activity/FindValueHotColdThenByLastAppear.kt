/*
 * Refines a comparator over map entries, breaking its ties by looking each entry's key up in
 * lastAppear and ordering ascending.
 */
package com.example.zoushitu.activity

class FindValueHotColdThenByLastAppear<T>(
    private val previous: Comparator<T>,
    private val lastAppear: Map<out Any?, Int>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        // keys without a recorded appearance count as 0
        val valA = lastAppear[(a as Map.Entry<*, *>).key] ?: 0
        val valB = lastAppear[(b as Map.Entry<*, *>).key] ?: 0
        // With keys mapped to 3 and 7, the 3 entry sorts first.
        return valA.compareTo(valB)
    }
}

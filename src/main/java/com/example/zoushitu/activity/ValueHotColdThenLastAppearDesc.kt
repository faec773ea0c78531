/*
 * After a tie from previous, orders Map.Entry items by the lastAppear value of their keys,
 * descending.
 */
package com.example.zoushitu.activity

/** 先按前一比较器，相同时按 lastAppear 降序（缺省为 0） */
class ValueHotColdThenLastAppearDesc<T>(
    private val previous: Comparator<T>,
    private val lastAppear: Map<*, Int>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        val pairA = a as java.util.Map.Entry<*, *>
        val pairB = b as java.util.Map.Entry<*, *>
        // Missing keys count as 0; e.g. a key with lastAppear 3 precedes an absent key.
        return (lastAppear[pairB.key] ?: 0).compareTo(lastAppear[pairA.key] ?: 0)
    }
}

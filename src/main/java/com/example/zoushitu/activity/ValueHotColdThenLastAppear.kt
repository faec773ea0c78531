/*
 * Breaks ties left by previous by looking up each entry's key in lastAppear and ordering
 * ascending.
 */
package com.example.zoushitu.activity

/** 先按前一比较器，相同时按 lastAppear 升序（缺省为 0） */
class ValueHotColdThenLastAppear<T>(
    private val previous: Comparator<T>,
    private val lastAppear: Map<*, Int>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        val pairA = a as java.util.Map.Entry<*, *>
        val pairB = b as java.util.Map.Entry<*, *>
        val keyA = pairA.key
        val keyB = pairB.key
        // A key absent from lastAppear counts as 0, so it sorts before any key with a positive
        // lastAppear value.
        val va = lastAppear[keyA] ?: 0
        val vb = lastAppear[keyB] ?: 0
        return va.compareTo(vb)
    }
}

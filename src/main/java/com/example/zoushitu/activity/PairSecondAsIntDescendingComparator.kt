/*
 * Orders pairs by second, largest first, and the cast fails unless second is an Int.
 */
package com.example.zoushitu.activity

/** Pair 按 second 值降序 */
class PairSecondAsIntDescendingComparator<T : Comparable<T>> : Comparator<Pair<T, *>> {
    override fun compare(a: Pair<T, *>, b: Pair<T, *>): Int =
        compareValues((b.second as Int), (a.second as Int))
}

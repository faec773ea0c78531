package com.example.zoushitu.activity

/** 按 Pair 的 second 降序 */
internal class PairSecondDescendingComparator : Comparator<Pair<*, Int>> {
    /**
     * Arguments are swapped so larger second values sort first, e.g. 5 before 2.
     */
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = b.second.compareTo(a.second)
}

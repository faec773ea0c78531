package com.example.zoushitu.activity

// Sort first with the given comparator, then by posLast descending in case of tie
class PosLastThenDescendingComparator(
    private val primary: Comparator<Int>,
    private val posLast: Array<IntArray>,
    private val row: Int
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val r = primary.compare(a, b)
        if (r != 0) return r
        // Arguments are swapped, so on a tie the larger posLast sorts first.
        return compareValues(posLast[row][b], posLast[row][a])
    }
}

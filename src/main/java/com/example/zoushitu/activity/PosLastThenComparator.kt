package com.example.zoushitu.activity

// Sort first with the given comparator, then by posLast ascending in case of tie
class PosLastThenComparator(
    private val primary: Comparator<Int>,
    private val posLast: Array<IntArray>,
    private val row: Int
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val r = primary.compare(a, b)
        if (r != 0) return r
        // posLast[row] is read only when primary reports a tie.
        return compareValues(posLast[row][a], posLast[row][b])
    }
}

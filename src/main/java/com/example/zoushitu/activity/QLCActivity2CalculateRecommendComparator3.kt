/*
 * Ranks Pair entries by their second value, highest first.
 */
package com.example.zoushitu.activity

import java.util.Comparator

class QLCActivity2CalculateRecommendComparator3<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // 按第二项降序
        a as Pair<*, *>; b as Pair<*, *>
        val (_, s1) = a as Pair<Int, Int>
        val (_, s2) = b as Pair<Int, Int>
        // Reversing the arguments gives descending order: second values 4 and 9 put 9 first.
        return compareValues(s2, s1)
    }
}

/*
 * Sorts FC3DData with the newest issue first by comparing issueNo with the arguments swapped; a
 * non-FC3DData element makes the cast throw.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DData
import kotlin.comparisons.compareValues

/**
 * 按期号降序排序（最新的在前）
 */
class IssueNoDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val fcA = a as FC3DData
        val fcB = b as FC3DData
        return compareValues(fcB.issueNo, fcA.issueNo) // 降序
    }
}

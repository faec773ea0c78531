/*
 * Orders QLCData records by issueNo, largest first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCData

import java.util.Comparator

import kotlin.comparisons.compareValues

class QLCIssueNoDescendingComparator : Comparator<QLCData> {
    override fun compare(a: QLCData, b: QLCData): Int {
        // Swapping b and a reverses natural order; a null issueNo, if allowed, sorts last.
        return compareValues(b.issueNo, a.issueNo)
    }
}

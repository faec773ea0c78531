/*
 * Orders QLCData records by issueNo, highest first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCData

import java.util.Comparator

import kotlin.comparisons.compareValues

class QLCDataIssueNoDescendingComparator : Comparator<QLCData> {
    override fun compare(a: QLCData, b: QLCData): Int {
        // Arguments are swapped so the larger issueNo sorts first, e.g. 5 before 3.
        return compareValues(b.issueNo, a.issueNo)
    }
}

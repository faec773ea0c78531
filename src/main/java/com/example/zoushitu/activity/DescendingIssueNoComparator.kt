/*
 * Sorts QLCData by issueNo from largest to smallest, because passing b before a to compareValues
 * reverses the natural order.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCData
import kotlin.comparisons.compareValues

class DescendingIssueNoComparator : Comparator<QLCData> {
    override fun compare(a: QLCData, b: QLCData): Int {
                return compareValues(b.issueNo, a.issueNo) // 降序
            }
}

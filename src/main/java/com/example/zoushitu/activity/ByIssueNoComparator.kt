/*
 * Orders QxcData by ascending issueNo; compareValues treats null as smallest.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QxcData

class ByIssueNoComparator : Comparator<QxcData> {
    override fun compare(a: QxcData, b: QxcData): Int {
        return compareValues(a.issueNo, b.issueNo)
    }
}

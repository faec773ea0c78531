/*
 * Sorts SSQData by descending issueNo, because compareValues gets b before a and so reverses the
 * natural order.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.SSQData

internal class SSQIssueNoDescComparator : Comparator<SSQData> {
    override fun compare(a: SSQData, b: SSQData): Int = compareValues(b.issueNo, a.issueNo)
}

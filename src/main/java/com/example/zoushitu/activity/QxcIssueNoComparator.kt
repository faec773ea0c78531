/*
 * Orders QxcData by ascending issueNo using compareValues, which puts any null issueNo first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QxcData

/** 按期号升序排列 */
internal class QxcIssueNoComparator : Comparator<QxcData> {
    override fun compare(a: QxcData, b: QxcData): Int = compareValues(a.issueNo, b.issueNo)
}

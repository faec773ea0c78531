/*
 * Orders FC3DData newest first, because the swapped compareValues arguments put the higher issueNo
 * earlier.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DData

/** 按期号降序 */
internal class FC3DIssueNoDescendingComparator : Comparator<FC3DData> {
    override fun compare(a: FC3DData, b: FC3DData): Int = compareValues(b.issueNo, a.issueNo)
}

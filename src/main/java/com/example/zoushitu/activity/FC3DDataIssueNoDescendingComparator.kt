/*
 * Orders FC3DData by issueNo from largest to smallest by swapping the compareValues arguments.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DData

/** FC3DData 按期号降序 */
class FC3DDataIssueNoDescendingComparator<T : Comparable<T>> : Comparator<FC3DData> {
    override fun compare(a: FC3DData, b: FC3DData): Int =
        compareValues(b.issueNo, a.issueNo)
}

/*
 * Orders FC3DData by issueNo from largest to smallest by swapping the compareValues arguments,
 * which puts null values last.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DData

/**
 * 排序规则：按 issueNo 降序
 */
class IssueNoDescComparator : Comparator<FC3DData> {
    override fun compare(a: FC3DData, b: FC3DData): Int {
        return compareValues(b.issueNo, a.issueNo)
    }
}

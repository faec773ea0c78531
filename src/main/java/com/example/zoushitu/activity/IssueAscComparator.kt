/*
 * Orders FC3DItem values by issue, smallest first, using compareValues, which puts null values
 * first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DItem

/**
 * 排序规则：按 issue 升序
 */
class IssueAscComparator : Comparator<FC3DItem> {
    override fun compare(a: FC3DItem, b: FC3DItem): Int {
        return compareValues(a.issue, b.issue)
    }
}

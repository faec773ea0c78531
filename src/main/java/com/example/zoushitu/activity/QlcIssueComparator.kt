/*
 * Orders QLCItem values by their issue field, ascending, via compareValues.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCItem

class QlcIssueComparator<T> : Comparator<QLCItem> {
    override fun compare(a: QLCItem, b: QLCItem): Int =
        compareValues(a.issue, b.issue)
}

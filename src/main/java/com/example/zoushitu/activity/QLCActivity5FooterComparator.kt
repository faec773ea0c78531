/*
 * Sorts QLCData by issueNo in descending order, because compareValues receives b before a.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCData
import kotlin.comparisons.compareValues

class QLCActivity5FooterComparator<T> : Comparator<QLCData> {
    override fun compare(a: QLCData, b: QLCData): Int {
        return compareValues(b.issueNo, a.issueNo)
    }
}

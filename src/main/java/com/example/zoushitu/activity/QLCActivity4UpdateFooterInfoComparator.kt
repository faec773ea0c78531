/*
 * Sorts QLCData records by issueNo in descending order, so the highest issue comes first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCData

import java.util.Comparator

import kotlin.comparisons.compareValues

class QLCActivity4UpdateFooterInfoComparator<T> : Comparator<QLCData> {
    override fun compare(a: QLCData, b: QLCData): Int {
        // Passing b before a reverses the natural ascending order.
        return compareValues(b.issueNo, a.issueNo)
    }
}

/*
 * Orders PlData records by issueNo ascending, as loadWithCache does before display.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.PlData

class IssueNoComparator : Comparator<PlData> {
    override fun compare(a: PlData, b: PlData) =
        compareValues(a.issueNo, b.issueNo)
}

/*
 * Orders map entries descending by value; swapped operands make null values sort last.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class FindValueHotColdByValueDesc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Map.Entry<*, *>).value as Comparable<*>?, (a as Map.Entry<*, *>).value as Comparable<*>?)
}

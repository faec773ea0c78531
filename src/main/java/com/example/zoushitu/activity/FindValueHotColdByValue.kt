/*
 * Orders map entries ascending by their values via compareValues, which places null values first.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class FindValueHotColdByValue<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Map.Entry<*, *>).value as Comparable<*>?, (b as Map.Entry<*, *>).value as Comparable<*>?)
}

/*
 * Casts each argument to Map.Entry and compares the values ascending with compareValues, so null
 * values sort first.
 */
package com.example.zoushitu.activity

/** 按 Map.Entry 的值升序比较器 */
class ValueHotColdAsc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as java.util.Map.Entry<*, *>).value as Comparable<*>?,
        (b as java.util.Map.Entry<*, *>).value as Comparable<*>?
    )
}

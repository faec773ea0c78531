/*
 * Compares Map.Entry values descending by swapping the operands to compareValues, so null values
 * sort last.
 */
package com.example.zoushitu.activity

/** 按 Map.Entry 的值降序比较器 */
class ValueHotColdDesc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as java.util.Map.Entry<*, *>).value as Comparable<*>?,
        (a as java.util.Map.Entry<*, *>).value as Comparable<*>?
    )
}

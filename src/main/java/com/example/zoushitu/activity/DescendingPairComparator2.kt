/*
 * Sorts pairs in descending order of the Int second value; the first element plays no part.
 */
package com.example.zoushitu.activity

import java.util.Comparator
import kotlin.comparisons.compareValues

class DescendingPairComparator2<T> : Comparator<Pair<*, Int>> { override fun compare(a:Pair<*,Int>,b:Pair<*,Int>)=compareValues(b.second,a.second) }

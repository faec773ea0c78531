/*
 * Compares pairs on second only, higher counts first; first never matters.
 */
package com.example.zoushitu.activity

import java.util.Comparator

import kotlin.Pair

private class RecommendComparator3<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int = b.second compareTo a.second
}

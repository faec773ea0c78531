/*
 * Models one draw with a default for every field, and recomputes the sums, spans, sum tail and
 * formatted prize pool from the number array on every read, without caching.
 */
package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

data class PlData(
    @SerializedName("issue") val issueNo: String = "",
    @SerializedName("nums") val numbers: IntArray = IntArray(5),
    @SerializedName("prize_pool") val prizePool: Double = 0.0,
    @SerializedName("pl5_first_count") val pl5FirstCount: Int = 0,
    @SerializedName("pl5_sales") val pl5Sales: Double = 0.0,
    @SerializedName("pl3_direct_count") val pl3DirectCount: Int = 0,
    @SerializedName("pl3_direct_amount") val pl3DirectAmount: Int = 1040,
    @SerializedName("pl3_group6_count") val pl3Group6Count: Int = 0,
    @SerializedName("pl3_sales") val pl3Sales: Double = 0.0
) {
    /**
     * The first three numbers form the three-digit result; an array shorter than three is returned
     * itself, not copied.
     */
    val pl3Numbers: IntArray get() = if (numbers.size >= 3) numbers.copyOfRange(0, 3) else numbers
    val pl3Sum: Int get() = pl3Numbers.sum()
    /**
     * The last digit of the sum, for example 7+8+9=24 gives 4.
     */
    val pl3SumTail: Int get() = pl3Sum % 10
    /**
     * An empty array gives 0 through the null fallbacks.
     */
    val pl3Span: Int get() = pl3Numbers.let { it.maxOrNull() ?: 0 } - pl3Numbers.let { it.minOrNull() ?: 0 }
    val pl5Sum: Int get() = numbers.sum()
    val pl5Span: Int get() = numbers.let { it.maxOrNull() ?: 0 } - numbers.let { it.minOrNull() ?: 0 }
    /**
     * The pool is stored in yuan and shown in units of 100 million, so 250000000.0 shows as
     * 2.50亿元; zero or below shows --.
     */
    val prizePoolFormatted: String get() = if (prizePool > 0) "%.2f亿元".format(prizePool / 100000000.0) else "--"

    // Identity is the issue number plus the drawn numbers (compared by content)
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlData) return false
        return issueNo == other.issueNo && numbers.contentEquals(other.numbers)
    }

    /**
     * Uses the same two parts as equals, so equal draws hash alike.
     */
    override fun hashCode(): Int = issueNo.hashCode() * 31 + numbers.contentHashCode()
}

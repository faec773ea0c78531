/*
 * Holds one draw record as read from the API, mapping snake_case JSON keys to properties; the
 * issue, numbers and prize pool are non-null, while the counts, amount and sales are nullable.
 */
package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

data class PlApiItem(
    val issue: String,
    val nums: List<Int>,
    @SerializedName("prize_pool") val prizePool: Double,
    @SerializedName("pl5_first_count") val pl5FirstCount: Int?,
    @SerializedName("pl5_sales") val pl5Sales: Double?,
    @SerializedName("pl3_direct_count") val pl3DirectCount: Int?,
    @SerializedName("pl3_direct_amount") val pl3DirectAmount: Int?,
    @SerializedName("pl3_group6_count") val pl3Group6Count: Int?,
    @SerializedName("pl3_sales") val pl3Sales: Double?
)

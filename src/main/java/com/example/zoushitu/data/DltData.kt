/*
 * Holds one draw record, with Gson mapping each JSON key to its property: the issue, the front and
 * back number lists, pool and sales totals, optional first-prize and first-extra counts and
 * amounts, and optional image strings.
 */
package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

data class DltData(
    @SerializedName("issue")
    val issueNo: String,

    @SerializedName("front")
    val frontNumbers: List<Int>,

    @SerializedName("back")
    val backNumbers: List<Int>,

    @SerializedName("prize_pool")
    val prizePool: Double = 0.0,

    @SerializedName("sales")
    val sales: Double = 0.0,

    @SerializedName("first_count")
    val firstCount: Int? = null,

    @SerializedName("first_amount")
    val firstAmount: Long? = null,

    @SerializedName("first_extra_count")
    val firstExtraCount: Int? = null,

    @SerializedName("first_extra_amount")
    val firstExtraAmount: Long? = null,

    @SerializedName("images")
    val images: List<String>? = null
)

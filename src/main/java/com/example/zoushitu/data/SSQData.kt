/*
 * Holds one draw record that Gson fills from snake_case JSON keys, and turns its comma-separated
 * red ball text and blue ball text into numbers for SSQItem.
 */
package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

data class SSQData(
    @SerializedName("issue_no") val issueNo: String,
    @SerializedName("red_balls") val redBalls: String,
    @SerializedName("blue_ball") val blueBall: String,
    @SerializedName("draw_date") val drawDate: String?,
    @SerializedName("prize_pool") val prizePool: Double = 0.0,     // 奖池滚存（可选）
    @SerializedName("sales") val sales: Double = 0.0,              // 总销量（可选）
    @SerializedName("first_count") val firstCount: Int? = null      // 一等奖注数
) {
    /**
     * Pieces that are not integers are dropped and the rest sorted, so " 5,x,3" gives [3, 5].
     */
    val redList: List<Int>
        get() = redBalls.split(",").mapNotNull { it.trim().toIntOrNull() }.sorted()

    /**
     * Blank or non-numeric text yields 0 rather than failing.
     */
    val blueNumber: Int
        get() = blueBall.trim().toIntOrNull() ?: 0

    /**
     * The single blue number is wrapped in a one-element list.
     */
    fun toSSQItem(): SSQItem = SSQItem(issueNo, redList, listOf(blueNumber))
}

/*
 * Holds one Gson-mapped lottery draw record, parses its comma-separated basic numbers and special
 * number into integers, and converts them into a QLCItem for display.
 */
package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

/**
 * 七乐彩远端API返回的开奖数据
 * basic_balls 为逗号分隔字符串，special_ball 为独立字段
 */
data class QLCData(
    @SerializedName("issue_no")
    val issueNo: String,           // 期号（API: issue_no）

    @SerializedName("basic_balls")
    val basicBalls: String,        // 基本号字符串，逗号分隔

    @SerializedName("special_ball")
    val specialBall: String?,      // 特别号

    @SerializedName("draw_date")
    val drawDate: String?,         // 开奖日期

    @SerializedName("prize_pool")
    val prizePool: Double = 0.0,   // 奖池

    @SerializedName("sales")
    val sales: Double = 0.0,       // 销量

    @SerializedName("first_count")
    val firstCount: Int? = null    // 头等奖注数
) {
    /** 从逗号分隔字符串解析基本号（最多7个） */
    val basicList: List<Int>
        get() = basicBalls.split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .take(7)

    /** 解析特别号 */
    val specialNumber: Int?
        get() = specialBall?.trim()?.toIntOrNull()

    /** 转为 QLCItem；特别号有效时追加到基本号之后 */
    fun toQLCItem(): QLCItem {
        val r1to7 = basicList
        // A missing, blank or non-numeric special ball becomes 0, which QLCItem also uses to mean
        // no special ball.
        val r8 = specialBall?.trim()?.toIntOrNull() ?: 0
        // Only a positive special number is appended, so basic "1,2,3,4,5,6,7" with special "30"
        // gives eight balls, and special "0" keeps seven; nums sorts them while rawBalls keeps the
        // drawn order.
        val allBalls = if (r8 > 0) r1to7 + r8 else r1to7
        return QLCItem(
            issue = issueNo,
            nums = allBalls.sorted(),
            rawBalls = allBalls,
            specialBall = r8
        )
    }
}

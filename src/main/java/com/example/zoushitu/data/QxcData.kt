package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

/**
 * 七星彩远端API返回的开奖数据
 */
data class QxcData(
    @SerializedName("issue")
    val issueNo: String,              // 期号

    @SerializedName("nums")
    val numbers: List<Int>,           // 开奖号码

    @SerializedName("prize_pool")
    val prizePool: Double = 0.0,      // 奖池

    @SerializedName("sales")
    val sales: Double = 0.0,          // 销量

    @SerializedName("first_count")
    val firstCount: Int? = null       // 一等奖注数
)

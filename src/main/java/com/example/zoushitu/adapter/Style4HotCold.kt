package com.example.zoushitu.adapter

/**
 * 风格4冷热数据
 */
data class Style4HotCold(
    val hotLottery: IntArray,
    val coldLottery: IntArray,
    val hotDist: Int,
    val coldDist: Int,
    val hotSum: Int,
    val coldSum: Int,
    val hotHewei: Int,
    val coldHewei: Int,
    val hotSumTrend: Int,
    val coldSumTrend: Int
)

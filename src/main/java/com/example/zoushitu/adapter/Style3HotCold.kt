package com.example.zoushitu.adapter

/**
 * 风格3冷热数据
 */
data class Style3HotCold(
    val hotLottery: IntArray,
    val coldLottery: IntArray,
    val hotDist: Int,
    val coldDist: Int,
    val hotSum: Int,
    val coldSum: Int,
    val hotSpan: Int,
    val coldSpan: Int,
    val hotHewei: Int,
    val coldHewei: Int,
    val hotBack: Int,
    val coldBack: Int
)

package com.example.zoushitu.data

/**
 * 七乐彩展示数据
 */
data class QLCItem(
    val issue: String,
    val nums: List<Int>,                    // 号码
    val rawBalls: List<Int> = emptyList(),  // 原始排列的号码
    val specialBall: Int = 0                // 特别号
)

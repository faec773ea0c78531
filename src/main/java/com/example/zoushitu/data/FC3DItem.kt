/*
 * Pairs an issue with its list of drawn digits.
 */
package com.example.zoushitu.data

data class FC3DItem(
    val issue: String,
    val nums: List<Int>   // 开奖号码各位数字
)

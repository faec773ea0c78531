package com.example.zoushitu.data

/** 奖池 */
data class Pool(
    val poolCode: String,
    val cbtSingle: Int,
    val poolStatus: String
)

/*
 * Groups one business date's basketball matches with its weekday and match count.
 */
package com.example.zoushitu.data

data class BasketballMatchGroup(
    val businessDate: String,
    val subMatchList: List<BasketballMatch>,
    val weekday: String,
    val matchCount: Int
)

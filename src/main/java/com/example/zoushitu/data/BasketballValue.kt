/*
 * Carries the date-grouped match list, a total count and an optional update time.
 */
package com.example.zoushitu.data

data class BasketballValue(
    val matchInfoList: List<BasketballMatchGroup>,
    val totalCount: Int,
    val lastUpdateTime: String?
)

/*
 * Display settings where each field takes its default when not passed; the modes and styles are
 * free-form strings.
 */
package com.example.zoushitu.data

data class PollDisplayConfig(
    val showRecommend: Boolean = true,
    val showMissCount: Boolean = false,
    val screenMode: String = "full",
    val displayRows: Int = 0,
    val titleStyle: String = "default",
    val rotationMode: String = "clockwise"
)

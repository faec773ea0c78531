/*
 * Every display option has a default, so a no-argument instance shows recommendations and miss
 * counts in "full" screen mode.
 */
package com.example.zoushitu.data

data class DisplayConfig(
    val showRecommend: Boolean = true,
    val showMissCount: Boolean = true,
    val screenMode: String = "full",
    val displayRows: Int = 0,
    val titleStyle: String = "default",
    val rotationMode: String = "clockwise"
)

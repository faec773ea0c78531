/*
 * Configures SSQActivity as style 3 by turning off consecutive backgrounds, merging the red-zone
 * header under its own title, renaming the blue header and setting the zone shading.
 */
package com.example.zoushitu.activity

import android.graphics.Color

/**
 * 样式3：红球区合并标题、浅灰底，蓝球区淡蓝底，不用连号背景
 */
class SSQStyle3Activity : SSQActivity() {
    override val styleLabel: String = "样式3"
    override val useConsecutiveBg: Boolean = false
    override val mergeRedZoneHeader: Boolean = true
    override val mergedRedHeaderText: String = "红球号码走势"
    override val blueHeaderText: String = "篮球号码走势"
    /**
     * The first three zones share one gray, and only the fourth zone uses a different color.
     */
    override val zoneBackgrounds: IntArray = intArrayOf(Color.parseColor("#F5F5F5"), Color.parseColor("#F5F5F5"), Color.parseColor("#F5F5F5"), Color.parseColor("#E5E5FF"))
    override val hitTextColors: IntArray = intArrayOf(Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A"), Color.parseColor("#1976D2"))
    override val consecutiveHitColor: Int? = Color.parseColor("#D32F2F")
}

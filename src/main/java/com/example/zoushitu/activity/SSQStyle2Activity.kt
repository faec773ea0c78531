/*
 * Configures the shared SSQActivity screen as style 2 purely through property overrides: the
 * label, zone colors and a consecutive-hit color.
 */
package com.example.zoushitu.activity

import android.graphics.Color

/**
 * 样式2：红球区白底与浅灰蓝底交替，蓝球区淡蓝底，连号红色
 */
class SSQStyle2Activity : SSQActivity() {
    override val styleLabel: String = "样式2"
    /**
     * There are four zone colors: the first three alternate between white and a pale shade, and
     * the fourth is distinct.
     */
    override val zoneBackgrounds: IntArray = intArrayOf(Color.WHITE, Color.parseColor("#ECF0F8"), Color.WHITE, Color.parseColor("#E5E5FF"))
    override val hitTextColors: IntArray = intArrayOf(Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A"), Color.parseColor("#1976D2"))
    override val consecutiveHitColor: Int? = Color.parseColor("#D32F2F")
}

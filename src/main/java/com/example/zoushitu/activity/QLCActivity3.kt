/*
 * Gives the QLCActivity screen a third look by overriding only its style label, zone header texts,
 * zone background colors and hit text colors. It adds no logic of its own.
 */
package com.example.zoushitu.activity

import android.graphics.Color

/**
 * 样式3：沿用 QLCActivity 的界面逻辑，使用自定义的分区背景色与字体色。
 */
class QLCActivity3 : QLCActivity() {
    override val styleLabel: String = "样式3"
    override val headerZoneLabels: Array<String> = arrayOf(
        "小号区 (1-10)",
        "中号区 (11-20)",
        "大号区 (21-30)"
    )
    // 自定义背景色
    override val zoneBackgrounds: IntArray = intArrayOf(
        Color.parseColor("#FFFFFF"),
        Color.parseColor("#ECF0F8"),
        Color.parseColor("#FFFFFF"),
        Color.parseColor("#FFF3E0"),
        Color.parseColor("#E0F2F1")
    )
    // 自定义字体色
    override val hitTextColor: Int = Color.parseColor("#1A1A1A")           // 常规命中：深灰
    /**
     * Row and column consecutive hits share one red, so this style does not tell them apart by
     * color.
     */
    override val rowConsecutiveTextColor: Int = Color.parseColor("#D32F2F")   // 行连号：深红
    override val colConsecutiveTextColor: Int = Color.parseColor("#D32F2F")   // 列连号：深红
}

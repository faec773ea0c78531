/*
 * Converts a poll response's optional display block into a DisplayConfig, replacing any missing or
 * unrecognized value with a fixed default.
 */
package com.example.zoushitu.data

/**
 * 轮询接口的响应结构
 */
data class PollResponse(
    val code: Int,
    val status: String?,
    val lottery_key: String?,  // 彩种标识
    val style_id: String?,     // 号码呈现样式方案ID
    val display: PollDisplayConfig?  // 显示配置
) {
    /** 将 PollDisplayConfig 转为 DisplayConfig（加入合法值校验 + 钳制） */
    fun toDisplayConfig(): DisplayConfig {
        val d = display
        // String options must match their allowed set or fall back to a default, and displayRows
        // is clamped, so 80 becomes 50 and -3 becomes 0; a null display yields all defaults.
        return DisplayConfig(
            showRecommend = d?.showRecommend ?: true,
            showMissCount = d?.showMissCount ?: false,
            screenMode = d?.screenMode?.takeIf { sm ->
                sm in setOf("full", "half")
            } ?: "full",
            displayRows = d?.displayRows?.coerceIn(0, 50) ?: 0,
            titleStyle = d?.titleStyle?.takeIf { ts ->
                ts in setOf("default", "fancy", "none")
            } ?: "default",
            rotationMode = d?.rotationMode?.takeIf { rm ->
                rm in setOf("clockwise", "counterclockwise")
            } ?: "clockwise"
        )
    }
}

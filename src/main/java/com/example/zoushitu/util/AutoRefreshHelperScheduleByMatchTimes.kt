package com.example.zoushitu.util

import android.util.Log

/**
 * 赛事自动刷新：等待到场次时间后触发刷新
 */
private suspend fun scheduleMatchRefresh(
    delayMs: Long,
    timeStr: String,
    onRefresh: () -> Unit
) {
    // If the coroutine is cancelled during this wait, the refresh never runs.
    kotlinx.coroutines.delay(delayMs)
    Log.d("AutoRefreshHelper", "[Sport] ★ 触发赛事自动刷新（场次: $timeStr）")
    onRefresh()
}

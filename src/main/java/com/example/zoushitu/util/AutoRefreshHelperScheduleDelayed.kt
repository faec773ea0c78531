package com.example.zoushitu.util

import android.util.Log

/**
 * 定时刷新：到达 21:45 后自动触发抓取
 */
private suspend fun scheduleDelayedRefresh(
    delayMs: Long,
    hasRefreshed: kotlin.jvm.internal.Ref.BooleanRef,
    type: AutoRefreshHelper.LotteryType,
    onRefresh: () -> Unit
) {
    kotlinx.coroutines.delay(delayMs)
    // Set before onRefresh so the 21:48 fallback sees the flag even if onRefresh is slow or
    // throws.
    hasRefreshed.element = true
    Log.d("AutoRefreshHelper", "[${type.name}] ★ 21:45 正常刷新")
    onRefresh()
}

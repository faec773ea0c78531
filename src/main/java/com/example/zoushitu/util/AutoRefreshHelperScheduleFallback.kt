package com.example.zoushitu.util

import android.util.Log

/**
 * 兜底刷新：到达 21:48 后如果 21:45 没刷新，立即触发
 */
private suspend fun scheduleFallbackRefresh(
    hasRefreshed: kotlin.jvm.internal.Ref.BooleanRef,
    type: AutoRefreshHelper.LotteryType,
    onRefresh: () -> Unit
) {
    val fallbackDelay = AutoRefreshHelper.millisUntilFallback2148()
    kotlinx.coroutines.delay(fallbackDelay)

    // Only the shared flag stops a second refresh, so both tasks must get the same BooleanRef
    // instance.
    if (!hasRefreshed.element) {
        Log.d("AutoRefreshHelper", "[${type.name}] ★ 21:48 兜底刷新")
        onRefresh()
    } else {
        Log.d("AutoRefreshHelper", "[${type.name}] 已在21:45刷新，跳过21:48")
    }
}

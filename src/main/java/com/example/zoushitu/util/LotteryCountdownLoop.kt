package com.example.zoushitu.util

import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 倒计时协程循环
 */
private suspend fun countdownLoop(
    scope: CoroutineScope,
    type: LotteryCountdownHelper.LotteryType,
    tvCountdown: TextView
) {
    while (scope.isActive) {
        // 计算倒计时状态
        val (text, color) = LotteryCountdownHelper.buildCountdownState(type)

        // 主线程更新UI
        withContext(Dispatchers.Main) {
            tvCountdown.text = text
            tvCountdown.setTextColor(color)
            tvCountdown.rootView.invalidate()  // 触发根视图重绘
        }

        // 延迟1秒
        delay(1000L)
    }
}

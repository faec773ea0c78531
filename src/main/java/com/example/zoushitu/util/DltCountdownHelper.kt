/*
 * Shows a live countdown to the next Monday, Wednesday or Saturday 21:25, Asia/Shanghai time, in a
 * TextView. start runs a lifecycle-scoped coroutine that, once a second, gets the gap from
 * getDrawRemainMillis, formats it with formatDuration and hands the text to the main thread.
 * Calling start again cancels the loop held in drawJob before it launches a new one.
 */
package com.example.zoushitu.util

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object DltCountdownHelper {
    private const val STOP_HOUR = 21
    private const val STOP_MINUTE = 0

    private val DRAW_DAYS = setOf(
        Calendar.MONDAY,
        Calendar.WEDNESDAY,
        Calendar.SATURDAY,
    )

    private var drawJob: Job? = null
    private var stopJob: Job? = null

    fun start(owner: LifecycleOwner, footer: TextView) {
        drawJob?.cancel()
        drawJob = owner.lifecycleScope.launch(Dispatchers.Default) {
            while (isActive) {
                val text = getDrawRemainMillis().let { remain ->
                    if (remain <= 0) "正在开奖中…" else "距离开奖还剩：${formatDuration(remain)}"
                }
                // The text is built on a background dispatcher, so the view is only updated from
                // the main looper.
                footer.post {
                    Handler(Looper.getMainLooper()).post {
                        footer.text = text
                    }
                }
                delay(1000)
            }
        }
    }

    internal fun getDrawRemainMillis(): Long {
        val tz = TimeZone.getTimeZone("Asia/Shanghai")
        val now = Calendar.getInstance(tz)
        val next = Calendar.getInstance(tz).apply {
            set(Calendar.HOUR_OF_DAY, STOP_HOUR)
            set(Calendar.MINUTE, 25)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // After 21:25 on a draw day, the search starts from tomorrow. For example, at Tuesday
        // 10:00 the loop moves forward to Wednesday 21:25, which is 35 h 25 min away.
        if (now.get(Calendar.DAY_OF_WEEK) in DRAW_DAYS && now.after(next)) {
            next.add(Calendar.DATE, 1)
        }
        while (next.get(Calendar.DAY_OF_WEEK) !in DRAW_DAYS) {
            next.add(Calendar.DATE, 1)
        }
        val diff = next.timeInMillis - now.timeInMillis
        return maxOf(0L, diff)
    }

    /**
     * For example, 127500 s (35 h 25 min) gives 1天11小时25分0秒, and the day part is dropped when less
     * than one day remains.
     */
    internal fun formatDuration(ms: Long): String {
        val totalSec = ms / 1000
        val days = totalSec / 86400
        val h = (totalSec % 86400) / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (days > 0) "${days}天${h}小时${m}分${s}秒" else "${h}小时${m}分${s}秒"
    }
}

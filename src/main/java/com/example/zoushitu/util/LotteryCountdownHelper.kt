/*
 * Shows a countdown in a TextView that updates once a second until the next stop of sales. start
 * launches countdownLoop in the owner's lifecycleScope on Dispatchers.Default. Each pass gets text
 * and colour from buildCountdownState, switches to the main thread to apply them, then waits one
 * second. buildCountdownState reads only the schedule table and the Calendar passed to it, so a
 * fixed now gives repeatable results.
 */
package com.example.zoushitu.util

import android.graphics.Color
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 各彩种停售倒计时：每秒刷新一次“还剩HH时MM分SS秒停止销售”。
 *
 * Draw days and stop times: DLT Mon/Wed/Sat, QXC Tue/Fri/Sun, PL daily, all stop at 21:00;
 * FC3D daily at 20:30; SSQ Tue/Thu/Sun, QLC Mon/Wed/Fri and KL8 daily stop at 20:00. Between the
 * stop and 21:30 on a draw day the draw is under way. Device time zone.
 */
object LotteryCountdownHelper {

    enum class LotteryType { SSQ, DLT, FC3D, PL, QXC, QLC, KL8 }

    /**
     * days holds Calendar.DAY_OF_WEEK values, and null means a draw every day; the stop time is a
     * local 24-hour time.
     */
    private class Schedule(val days: Set<Int>?, val stopHour: Int, val stopMinute: Int)

    private const val DRAW_END_HOUR = 21
    private const val DRAW_END_MINUTE = 30
    private val COLOR_NORMAL = Color.parseColor("#696969")
    private val COLOR_URGENT = Color.parseColor("#FF5252")

    private val schedules = mapOf(
        LotteryType.DLT to Schedule(setOf(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.SATURDAY), 21, 0),
        LotteryType.QXC to Schedule(setOf(Calendar.TUESDAY, Calendar.FRIDAY, Calendar.SUNDAY), 21, 0),
        LotteryType.PL to Schedule(null, 21, 0),
        LotteryType.FC3D to Schedule(null, 20, 30),
        LotteryType.SSQ to Schedule(setOf(Calendar.TUESDAY, Calendar.THURSDAY, Calendar.SUNDAY), 20, 0),
        LotteryType.QLC to Schedule(setOf(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY), 20, 0),
        LotteryType.KL8 to Schedule(null, 20, 0),
    )

    /**
     * One field for every caller of this object, so starting a countdown for a second TextView
     * stops the first.
     */
    private var job: Job? = null

    /** Restarting cancels the previous loop. */
    fun start(owner: LifecycleOwner, tvCountdown: TextView, type: LotteryType) {
        job?.cancel()
        // The job is a child of the lifecycleScope, so it also ends when the owner is destroyed.
        job = owner.lifecycleScope.launch(Dispatchers.Default) { countdownLoop(this, type, tvCountdown) }
    }

    /** The text and colour for now: time left until this lottery's next stop of sales. */
    fun buildCountdownState(type: LotteryType, now: Calendar = Calendar.getInstance()): Pair<String, Int> {
        val s = schedules.getValue(type)
        val isDrawDay = s.days == null || now.get(Calendar.DAY_OF_WEEK) in s.days
        val stop = at(now, s.stopHour, s.stopMinute)
        // For SSQ on a Tuesday, 20:10 returns the stopped text, while 21:40 falls through and
        // counts towards Thursday 20:00.
        if (isDrawDay && !now.before(stop) && now.before(at(now, DRAW_END_HOUR, DRAW_END_MINUTE))) {
            return "本期已停止销售" to COLOR_URGENT
        }
        if (!stop.after(now)) stop.add(Calendar.DATE, 1)
        // Moves forward one day at a time to the next draw day and keeps the stop time. For SSQ at
        // Monday 19:30, Monday is skipped and Tuesday 20:00 is 88200 s away, shown as 24时30分00秒,
        // so the hours can exceed 23.
        while (s.days != null && stop.get(Calendar.DAY_OF_WEEK) !in s.days) stop.add(Calendar.DATE, 1)
        val total = (stop.timeInMillis - now.timeInMillis) / 1000L
        val text = String.format(Locale.CHINA, "还剩%02d时%02d分%02d秒停止销售", total / 3600L, (total % 3600L) / 60L, total % 60L)
        // Under one hour left gives the urgent colour; KL8 at 19:30 leaves 1800 s.
        return text to if (total < 3600L) COLOR_URGENT else COLOR_NORMAL
    }

    /**
     * Works on a clone, so the caller's now is never changed; seconds and milliseconds are zeroed
     * so the stop falls exactly on the minute.
     */
    private fun at(now: Calendar, hour: Int, minute: Int): Calendar = (now.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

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
}

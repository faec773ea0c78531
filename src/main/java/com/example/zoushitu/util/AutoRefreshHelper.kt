/*
 * Schedules delayed refresh callbacks in coroutines tied to a screen's lifecycleScope. They run
 * either at fixed daily times for a lottery type or a fixed lead before each match kick-off. Each
 * schedule call first cancels every job held, so only the latest schedule stays live, and then
 * records its parent job with the owning screen in a shared list. The list is guarded by its own
 * monitor: cancel() prunes only entries whose screen is ending, while cancelAll() empties it.
 */
package com.example.zoushitu.util

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 开奖数据自动刷新：每次加载成功后安排下一次刷新（21:45 正常刷新，21:48 兜底）。
 *
 * The jobs run in the screen's lifecycleScope, so they end with the screen. cancel() is called
 * from every screen's onDestroy, which runs after the next screen's onCreate: it leaves the jobs
 * of a screen that is not finishing.
 */
object AutoRefreshHelper {

    enum class LotteryType { SSQ, DLT, FC3D, PL, QXC, QLC, KL8 }

    private const val TAG = "AutoRefreshHelper"
    private const val REFRESH_HOUR = 21
    private const val REFRESH_MINUTE = 45
    private const val FALLBACK_MINUTE = 48

    /**
     * Each entry is one parent job whose child coroutines are the individual timers, so cancelling
     * it stops all of them.
     */
    private val jobs = mutableListOf<Pair<AppCompatActivity, Job>>()

    /** Replaces any earlier schedule; both tasks share one flag, so 21:48 only runs if 21:45 did not. */
    fun schedule(activity: AppCompatActivity, type: LotteryType, onRefresh: () -> Unit) {
        cancelAll()
        // One mutable box is shared by both children. lifecycleScope runs them on the main thread,
        // so reads and writes of the flag do not interleave.
        val hasRefreshed = kotlin.jvm.internal.Ref.BooleanRef()
        val job = activity.lifecycleScope.launch {
            // Each child measures its delay when it starts. At 21:46 the 21:45 timer targets
            // tomorrow, while the fallback still fires today at 21:48, finds the flag false and
            // refreshes. After 21:48, both target tomorrow.
            launch { scheduleDelayedRefresh(millisUntil(REFRESH_HOUR, REFRESH_MINUTE), hasRefreshed, type, onRefresh) }
            launch { scheduleFallbackRefresh(hasRefreshed, type, onRefresh) }
        }
        synchronized(jobs) { jobs += activity to job }
        Log.d(TAG, "[${type.name}] 已安排 21:45 刷新与 21:48 兜底")
    }

    /** Milliseconds from now to the next 21:48:00 (today if still ahead, else tomorrow). */
    fun millisUntilFallback2148(): Long = millisUntil(REFRESH_HOUR, FALLBACK_MINUTE)

    internal fun millisUntil(hour: Int, minute: Int, now: Calendar = Calendar.getInstance()): Long {
        val target = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A target equal to or before now rolls to the next day. At 20:00:00, asking for 21:45
        // gives 6,300,000 ms; at exactly 21:45:00 it gives 86,400,000 ms on a day without a clock
        // change.
        if (!target.after(now)) target.add(Calendar.DATE, 1)
        return target.timeInMillis - now.timeInMillis
    }

    /** Kick-off times ("yyyy-MM-dd", "HH:mm[:ss]") as distinct, sorted epoch millis; bad entries are dropped. */
    fun parseMatchStartMillis(matches: List<Pair<String, String>>): List<Long> {
        // Non-lenient parsing rejects out-of-range fields such as 25:00 instead of rolling them
        // over; the device's default time zone applies.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).apply { isLenient = false }
        return matches.mapNotNull { (date, time) ->
            val t = if (time.count { it == ':' } == 1) "$time:00" else time
            // A parse failure becomes null through runCatching, and mapNotNull drops it.
            runCatching { fmt.parse("${date.trim()} ${t.trim()}")?.time }.getOrNull()
        }.distinct().sorted()
    }

    /** One refresh leadMs before each kick-off still ahead. */
    fun scheduleByMatchTimes(activity: AppCompatActivity, matchStartMillis: List<Long>, leadMs: Long, onRefresh: () -> Unit) {
        cancelAll()
        // now is read once, so the filter and every delay share one reference. A kick-off 30
        // minutes away with a 5-minute lead waits 25 minutes, and kick-offs whose refresh moment
        // has passed are skipped.
        val now = System.currentTimeMillis()
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        val job = activity.lifecycleScope.launch {
            matchStartMillis.filter { it - leadMs > now }.forEach { start ->
                launch { scheduleMatchRefresh(start - leadMs - now, fmt.format(start), onRefresh) }
            }
        }
        synchronized(jobs) { jobs += activity to job }
    }

    fun cancel() {
        synchronized(jobs) {
            val ending = jobs.filter { (owner, _) -> owner.isFinishing || owner.isDestroyed }
            ending.forEach { it.second.cancel() }
            jobs -= ending.toSet()
        }
    }

    /**
     * Both schedule methods call this, so a new schedule from any screen also ends any other
     * screen's schedule.
     */
    private fun cancelAll() {
        synchronized(jobs) {
            jobs.forEach { it.second.cancel() }
            jobs.clear()
        }
    }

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
}

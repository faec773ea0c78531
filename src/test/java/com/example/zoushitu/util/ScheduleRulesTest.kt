/*
 * Checks timing rules that are shared across lotteries. It covers the countdown text and colour
 * for DLT, FC3D and SSQ at fixed local times, and the 21:45 auto-refresh and its 21:48 fallback.
 * The refresh is driven by advancing Robolectric's paused main looper. It also covers how many
 * data rows a screen resolves. The nested `Screen` is the smallest BaseLotteryActivity that can be
 * started, and it exposes `resolveMaxDataRows` with fixed last arguments.
 */
package com.example.zoushitu.util

import android.graphics.Color
import android.os.Looper
import com.example.zoushitu.BaseLotteryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ScheduleRulesTest {

    class Screen : BaseLotteryActivity() {
        /**
         * The base activity needs a lottery key, and any valid key works here.
         */
        override val lotteryKey = "dlt"
        /**
         * The last two arguments are fixed at 4 and 40; `dataRowsAreTheConfiguredCountOrWhatFits`
         * expects 40 as the ceiling.
         */
        fun rows(displayRows: Int, availableH: Int, minRowPx: Int) =
            resolveMaxDataRows(displayRows, availableH, minRowPx, 4, 40)
    }

    /**
     * Builds a time in the week of a fixed Monday, with seconds and milliseconds zeroed so the
     * countdowns come out in whole minutes.
     */
    private fun at(dayOfWeek: Int, hour: Int, minute: Int): Calendar = Calendar.getInstance().apply {
        set(2026, Calendar.DECEMBER, 14, hour, minute, 0) // a Monday
        set(Calendar.MILLISECOND, 0)
        // Moves forward 0–6 days to the requested weekday: Tuesday gives (3−2+7)%7 = 1 day, and
        // Sunday (1) gives (1−2+7)%7 = 6 days.
        add(Calendar.DATE, (dayOfWeek - Calendar.MONDAY + 7) % 7)
    }

    @Test
    fun countdownRunsToEachLotterysNextStopOfSales() {
        // The grey colour is expected an hour before the stop and red half an hour before it.
        val grey = Color.parseColor("#696969")
        val red = Color.parseColor("#FF5252")
        val h = LotteryCountdownHelper
        val t = LotteryCountdownHelper.LotteryType.DLT
        // DLT stops selling at 21:00 on a Monday, so at 20:00 the countdown shows one hour.
        assertEquals("还剩01时00分00秒停止销售" to grey, h.buildCountdownState(t, at(Calendar.MONDAY, 20, 0)))
        assertEquals("还剩00时30分00秒停止销售" to red, h.buildCountdownState(t, at(Calendar.MONDAY, 20, 30)))
        // After the stop on a draw day, the text changes to the stopped message until the count
        // moves to the next draw.
        assertEquals("本期已停止销售" to red, h.buildCountdownState(t, at(Calendar.MONDAY, 21, 10)))
        // after the draw and on a day without one, the count runs to the next draw day
        assertEquals("还剩47时15分00秒停止销售" to grey, h.buildCountdownState(t, at(Calendar.MONDAY, 21, 45)))
        // From Tuesday 10:00 to Wednesday 21:00 is 35 hours.
        assertEquals("还剩35时00分00秒停止销售" to grey, h.buildCountdownState(t, at(Calendar.TUESDAY, 10, 0)))
        // daily FC3D stops at 20:30, SSQ on Tue/Thu/Sun at 20:00
        assertEquals("还剩00时30分00秒停止销售" to red,
            h.buildCountdownState(LotteryCountdownHelper.LotteryType.FC3D, at(Calendar.WEDNESDAY, 20, 0)))
        // SSQ has no draw on Wednesday, so 20:00 counts a full day to Thursday 20:00.
        assertEquals("还剩24时00分00秒停止销售" to grey,
            h.buildCountdownState(LotteryCountdownHelper.LotteryType.SSQ, at(Calendar.WEDNESDAY, 20, 0)))
    }

    @Test
    fun refreshRunsAt2145AndTheFallbackOnlyWhenItDidNot() {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        var refreshes = 0
        // Both delays are taken just before scheduling, so the looper is advanced relative to the
        // same moment.
        val to2145 = AutoRefreshHelper.millisUntil(21, 45)
        val to2148 = AutoRefreshHelper.millisUntilFallback2148()
        AutoRefreshHelper.schedule(screen, AutoRefreshHelper.LotteryType.DLT) { refreshes++ }
        val looper = shadowOf(Looper.getMainLooper())
        // Stopping one second before the earlier target proves nothing fires early.
        looper.idleFor(Duration.ofMillis(minOf(to2145, to2148) - 1_000))
        assertEquals(0, refreshes)
        // Two more seconds cross the earlier target, which must fire exactly once.
        looper.idleFor(Duration.ofMillis(2_000))
        assertEquals(1, refreshes)
        // Advances to the later target; if 21:45 came first, the 21:48 fallback must not add a
        // second refresh.
        looper.idleFor(Duration.ofMillis(maxOf(to2145, to2148) - minOf(to2145, to2148)))
        // between 21:45 and 21:48 the fallback runs first and tomorrow's 21:45 still comes
        assertEquals(if (to2145 < to2148) 1 else 2, refreshes)

        // a screen that lives on keeps its schedule when the one before it is destroyed
        AutoRefreshHelper.schedule(screen, AutoRefreshHelper.LotteryType.DLT) { refreshes = -100 }
        // `cancel()` is called after the second `schedule` on the same screen.
        AutoRefreshHelper.cancel()
        // A full day passes both 21:45 and 21:48.
        looper.idleFor(Duration.ofDays(1))
        // −100 is assigned, not added, so the result shows that the new schedule's callback ran
        // and that no increment from the earlier schedule came after it.
        assertEquals(-100, refreshes)
    }

    @Test
    fun dataRowsAreTheConfiguredCountOrWhatFits() {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        // A non-zero configured row count is used as given.
        assertEquals(12, screen.rows(12, 1000, 50))
        // With 0, the count comes from the height: 1000 px at 50 px a row gives 16, not the bare
        // quotient of 20.
        assertEquals(16, screen.rows(0, 1000, 50))
        // 5000 px would fit far more rows than 40, and the count is held at 40.
        assertEquals(40, screen.rows(0, 5000, 50))
        // A zero minimum row height gives the ceiling of 40 rather than a division by zero.
        assertEquals(40, screen.rows(0, 1000, 0))
    }
}

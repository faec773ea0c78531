/*
 * Runs one check per PL3/5 style listed under "pl". Each run starts the style's activity class
 * through startScreen against three stub draws, then reads the newest row and the footer. The
 * style id serves only to name each run.
 */
package com.example.zoushitu.pl35

import android.app.Activity
import com.example.zoushitu.R
import com.example.zoushitu.freshStub
import com.example.zoushitu.idleUntil
import com.example.zoushitu.styles
import com.example.zoushitu.text
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.annotation.Config

/** Each PL3/5 style, started as the program starts it, shows the stub's newest draw in its rows and footer. */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class Pl35ScreensTest(@Suppress("unused") private val styleId: String, private val cls: Class<out Activity>) {

    companion object {
        /** The family's styles as StyleConfig lists them under key "pl". */
        val STYLES = styles("pl")

        /**
         * Each parameter array matches the constructor: the style id, then the activity class.
         */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun styles() = STYLES.map { arrayOf(it.first, it.second) }
    }

    @Test
    fun showsTheNewestDrawInRowsAndFooter() {
        // Newest first. With three draws plus the hot and cold rows there are five items, so
        // row(-3) is position 2, draw 25213.
        freshStub().setDraws("pl", listOf(draw("25213", 8, 0, 6, 4, 1), draw("25212", 3, 5, 7, 9, 2), draw("25211", 1, 1, 2, 2, 3)))
        val a = startScreen(cls).get()
        val newest = a.row(-3)
        assertEquals("13", newest.text(R.id.tvIssueNo))
        assertEquals(listOf("8", "0", "6", "4", "1"), newest.nums())
        assertEquals("第213期排列3直选中7注|排列5一等奖中3注", a.text(R.id.tvPrizeInfo))
        // The next issue is the newest issue plus one.
        assertEquals("第214期", a.text(R.id.tvNextIssue))
        val countdown = Regex("还剩\\d{2,}时\\d{2}分\\d{2}秒停止销售|本期已停止销售")
        // Polled rather than read at once; either the time left or the closed-sales message
        // passes.
        idleUntil(what = "the countdown") { countdown.matches(a.text(R.id.tvCountdown)) }
    }
}

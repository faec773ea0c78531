/*
 * Runs one case per DLT style from DLT_STYLES, named by its style id. Each case loads DRAWS into a
 * fresh stub, grants the licence, opens the screen and checks that the newest draw's row and the
 * shared footer show the values fixed by the dlt factory.
 */
package com.example.zoushitu.dlt

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.text
import com.example.zoushitu.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.annotation.Config

/** Every DLT style, started behind the licence check, shows the stub's newest draw. */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class DltScreensTest(private val styleId: String, private val cls: Class<out Activity>) {

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun styles() = DLT_STYLES.map { arrayOf<Any>(it.first, it.second) }
    }

    @Before
    fun setUp() {
        freshStub().setDraws("dlt", DRAWS)
        grantLicence()
    }

    @Test
    fun showsTheNewestDrawInItsRowsAndFooter() {
        val a = openDlt(cls)
        val (row, position) = dltRow(a, "130")
        // newest at the bottom of the draws, above the hot and cold rows
        assertEquals(styleId, a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount - 3, position)
        // drop(1) skips the issue cell; containsAll, since styles lay numbers out differently and
        // add other numeric cells.
        val shown = texts(row).drop(1).mapNotNull { it.toIntOrNull() }
        assertTrue("$styleId: $shown", shown.containsAll(NEWEST.frontNumbers + NEWEST.backNumbers))

        assertEquals("第131期", a.text(R.id.tvNextIssue))
        // Built from the dlt constants: 2 prizes at 5,000,000 and 1 added at 3,000,000, sales
        // 3.0e8 and pool 8.0e8.
        assertEquals("第130期一等奖2注每注500万，追加1注每注300万，", a.text(R.id.tvPrizeInfo))
        assertEquals("销售额3.0亿，", a.text(R.id.tvSalesInfo))
        assertEquals("8.0亿元", a.text(R.id.tvPrizePool))
        assertEquals("(VIP)", a.text(R.id.tvLicenseType))
        assertEquals(14, a.findViewById<LinearLayout>(R.id.llRecommendBalls).childCount)
        // Countdown and date depend on the clock, so only their shape is checked.
        assertTrue(a.text(R.id.tvCountdown).endsWith("停止销售"))
        assertTrue(a.text(R.id.tvDate).matches(Regex("\\d+月\\d+日 .+ \\d+:\\d\\d")))
        assertEquals(View.GONE, a.findViewById<View>(R.id.loadingOverlay).visibility)
    }
}

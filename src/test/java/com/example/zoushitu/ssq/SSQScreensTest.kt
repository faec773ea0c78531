/*
 * Runs one test per SSQ screen style from `SSQ_SCREENS`, named by the style id. Every run serves
 * the same two draws and grants the licence before the screen is built. It then checks the newest
 * draw's row, footer texts derived from the fixed money fields in `ssq()`, the next issue in the
 * recommendation, the licence label, and the countdown and clock that fill in later.
 */
package com.example.zoushitu.ssq

import com.example.zoushitu.R
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SSQScreensTest(private val styleId: String, private val screen: Class<out android.app.Activity>) {

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun screens() = SSQ_SCREENS.map { arrayOf<Any>(it.first, it.second) }
    }

    @Before
    fun setUp() {
        // The draws are set before the licence is granted, and both happen before `buildActivity`
        // in each test.
        freshStub().setDraws("ssq", listOf(
            ssq("2025104", "01,07,12,19,25,30", "03"),
            ssq("2025105", "08,13,19,24,29,33", "14"),
        ))
        grantLicence()
    }

    @Test
    fun showsTheNewestDrawAndItsFooter() {
        val controller = Robolectric.buildActivity(screen).setup()
        val a = controller.get()
        val row = rowTexts(a, "2025105")
        // The row is found by the last three issue digits ("105"), and reds served as "08" are
        // expected as "8".
        assertTrue("$styleId row $row", row.containsAll(listOf("105", "8", "13", "19", "24", "29", "33", "14")))
        // These texts follow from `ssq()`: 7 top prizes, 350,000,000 ÷ 100,000,000 = 3.50 for
        // sales, and 1,500,000,000 ÷ 100,000,000 = 15.00 for the pool.
        assertEquals("一等奖7注  ", a.text(R.id.tvPrizeInfo))
        assertEquals("销售额3.50亿  ", a.text(R.id.tvSalesInfo))
        assertEquals("15.00亿元", a.text(R.id.tvPrizePool))
        // The next issue is the newest served issue plus one: 2025105 → 2025106.
        assertTrue(a.text(R.id.tvRecommendLabel).startsWith("第2025106期推荐"))
        assertEquals("(VIP)", a.text(R.id.tvLicenseType))
        // The countdown and clock texts are expected to fill in after setup, so they are waited
        // for rather than read at once.
        idleUntil(what = "countdown and clock") {
            a.text(R.id.tvCountdown).contains("停止销售") && a.text(R.id.tvDate).isNotBlank()
        }
        controller.destroy()
    }
}

/*
 * Checks the QLC numbers against four hand-made draws with miss counts switched on. It covers
 * per-number miss and hit counts, run colouring, sums and spans, the hot and cold rows, and the
 * range, tail and span distributions of styles 5 and 6. With four draws, adapter rows 0 to 3 are
 * the draws oldest first, 4 is hot and 5 is cold.
 */
package com.example.zoushitu.qlc

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.zoushitu.R
import com.example.zoushitu.activity.QLCActivity
import com.example.zoushitu.activity.QLCActivity5
import com.example.zoushitu.activity.QLCActivity6
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.text
import com.example.zoushitu.util.StylePrefs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules the QLC screens draw, read off their rows; miss counts shown. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class QlcRulesTest {

    // oldest first; sums with the special 106, 127, 132, 127 and of the seven basic 76, 119, 123, 107
    private val draws = listOf(
        qlc("2025001", listOf(1, 2, 3, 10, 15, 20, 25), 30),
        qlc("2025002", listOf(5, 10, 12, 16, 21, 26, 29), 8),
        qlc("2025003", listOf(6, 10, 13, 17, 22, 27, 28), 9),
        qlc("2025004", listOf(4, 7, 11, 14, 18, 23, 30), 20)
    )

    @Before
    fun setUp() {
        freshStub().setDraws("qlc", draws)
        grantLicence()
        // Saved before any screen starts, so every screen reads the miss-count setting.
        StylePrefs.saveDisplayConfig(RuntimeEnvironment.getApplication(), "qlc", DisplayConfig(showMissCount = true))
    }

    private fun View.cell(id: Int, i: Int) = (findViewById<ViewGroup>(id).getChildAt(i) as TextView)
    /**
     * Numbers 1 to 30 fill three zones of ten. For example, 24 is child 3 of the third zone.
     */
    private fun View.number(n: Int) = cell(listOf(R.id.layoutZone1, R.id.layoutZone2, R.id.layoutZone3)[(n - 1) / 10], (n - 1) % 10)

    @Test
    fun hotColdMissCountsConsecutiveMarksSumsAndSpans() {
        val a = Robolectric.buildActivity(QLCActivity::class.java).setup().get()
        val newest = a.row { 3 }
        // 1 was last drawn three draws back, 10 one draw back, and 24 never, so it shows all four
        // draws. 11 is drawn now and shows itself.
        assertEquals(listOf("3", "1", "4", "11"), listOf(1, 10, 24, 11).map { newest.number(it).text.toString() })
        // 127 adds the special 20 to the basic sum 107; the span is 30 - 4 = 26.
        assertEquals("127" to "26", newest.text(R.id.tvHeZhi) to newest.text(R.id.tvKuaDu))
        // a run of three in one draw (1 2 3) and in three draws running (10)
        val oldest = a.row { 0 }
        assertEquals(listOf(Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#333333")),
            listOf(1, 10, 15).map { oldest.number(it).currentTextColor })
        assertEquals(Color.parseColor("#1976D2"), a.row { 2 }.number(10).currentTextColor)
        // hot: times drawn, the most frequent sum, the most frequent span (ties: the smallest)
        val hot = a.row { 4 }
        assertEquals(listOf("3", "2", "0"), listOf(10, 30, 24).map { hot.number(it).text.toString() })
        // The sum 127 occurs twice and leads. Spans that take in the special are 29, 24, 22 and
        // 26, once each, so the smallest, 22, wins.
        assertEquals("127" to "22", hot.text(R.id.tvHeZhi) to hot.text(R.id.tvKuaDu))
        // cold: draws since the last hit (all of them if never), the rarest sum and span
        val cold = a.row { 5 }
        // 30 is drawn in the newest draw, so it shows 0.
        assertEquals(listOf("3", "1", "4", "0"), listOf(1, 10, 24, 30).map { cold.number(it).text.toString() })
        // 106 and 132 occur once each, and the smaller wins. Span 0 never occurs.
        assertEquals("106" to "0", cold.text(R.id.tvHeZhi) to cold.text(R.id.tvKuaDu))
    }

    @Test
    fun sumRangesTailsAndSpanDistributionsOfTheSevenBasicNumbers() {
        val five = Robolectric.buildActivity(QLCActivity5::class.java).setup().get().row { 3 }
        // Style 5 sums only the seven basic numbers: 107, with tail 7.
        assertEquals(listOf("107", "7"), listOf(five.text(R.id.tvHeZhi), five.text(R.id.tvSumTail)))
        // 101-110 is range column 5; the miss counts of 76 (61-80 → column 2) and 119 (column 6)
        assertEquals(listOf("3", "107", "2"), listOf(2, 5, 6).map { five.cell(R.id.layoutSumRange, it).text.toString() })
        assertEquals(listOf("奇", "", "16"), (0..2).map { five.cell(R.id.layoutSumPattern, it).text.toString() })
        assertEquals("7", five.cell(R.id.layoutTailDist, 7).text.toString())

        val six = Robolectric.buildActivity(QLCActivity6::class.java).setup().get()
        val row = six.row { 3 }
        assertEquals("26", row.text(R.id.tvKuaDu))
        // Here span s sits at cell s - 6: 26 at cell 20, 24 at cell 18.
        assertEquals("26", row.cell(R.id.layoutSpanDist, 20).text.toString())
        assertEquals(listOf("", "偶", "大", "", "", "合", "4"), (0..6).map { row.cell(R.id.layoutSpanPattern, it).text.toString() })
        // the hot row marks the most frequent span (24, twice), the cold row leaves it out
        assertEquals("24" to "", six.row { 4 }.cell(R.id.layoutSpanDist, 18).text.toString() to six.row { 5 }.cell(R.id.layoutSpanDist, 18).text.toString())
    }
}

/*
 * Checks FC3D screens against hand-built draws: an empty list, cached draws with the stub stopped,
 * miss counts with hot and cold rows and recommendations, and red marks for runs of three with the
 * sum, span, ratio and tail cells. Issues rise along the list given to fc3dDraws, so with two
 * draws the newest is 146 and with four 148. row(s, 0) is the newest draw, higher indexes are
 * older, and -1 and -2 are the hot and cold rows.
 */
package com.example.zoushitu.fc3d

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.example.zoushitu.R
import com.example.zoushitu.activity.FC3DActivity
import com.example.zoushitu.activity.FC3DStyle2Activity
import com.example.zoushitu.activity.FC3DStyle3Activity
import com.example.zoushitu.activity.FC3DStyle4Activity
import com.example.zoushitu.activity.FC3DStyle5Activity
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.text
import com.example.zoushitu.util.StylePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class Fc3dRulesTest {

    private val stub = freshStub()
    /**
     * Red marks a run of three; plain is the usual text colour in styles 3 and 4.
     */
    private val red = Color.parseColor("#D32F2F")
    private val plain = Color.parseColor("#333333")

    @Test
    fun noDrawsSaysSoInsteadOfFailing() {
        stub.setDraws("fc3d", emptyList<FC3DData>())
        grantLicence()
        val screen = Robolectric.buildActivity(FC3DActivity::class.java).setup().get()
        idleUntil(what = "the toast") { ShadowToast.getTextOfLatestToast() == "暂无数据" }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun withTheStubDownAScreenShowsTheDrawsItCached() {
        stub.setDraws("fc3d", fc3dDraws("1,2,3", "7,7,4"))
        // This start fills the cache; finish closes it before the stub stops.
        startScreen(FC3DStyle2Activity::class.java).finish()
        stub.stop()
        try {
            val screen = startScreen(FC3DStyle2Activity::class.java)
            assertEquals("46" to "774", row(screen, 0)!!.let { it.text(R.id.tvIssueNo) to it.drawnDigits() })
            // 7 7 4 holds a pair, sum 7 + 7 + 4 = 18 and span 7 - 4 = 3.
            assertEquals("第146期 开奖号码: 7 7 4 (对子)  和值:18 跨度:3", screen.text(R.id.tvPrizeInfo))
            assertFalse(ShadowToast.getTextOfLatestToast() == "网络错误，请检查连接")
        } finally {
            stub.start()
        }
    }

    @Test
    fun missCountsHotColdRowsAndRecommendations() {
        // Miss counts are switched on in the saved display config before the screen starts.
        StylePrefs.saveDisplayConfig(RuntimeEnvironment.getApplication(), "fc3d", DisplayConfig(showMissCount = true))
        stub.setDraws("fc3d", fc3dDraws("1,2,3", "1,5,8", "3,2,1", "7,7,4"))
        val s = startScreen(FC3DActivity::class.java)
        val newest = row(s, 0)!!
        // 百位: the hit, then draws since each digit's last hit (a digit never hit counts every row)
        assertEquals(listOf("7", "2", "1", "4"), listOf(7, 1, 3, 9).map { newest.cell(R.id.layout1, it).text.toString() })
        // the pair's digit is a white circle in the 组选 zone, a single digit keeps its zone colour
        assertEquals(Color.WHITE, newest.cell(R.id.layoutZuXuan, 7).currentTextColor)
        assertEquals(FC3DActivity.ZONE_COLORS[3], newest.cell(R.id.layoutZuXuan, 4).currentTextColor)
        // 热: how often each digit came at 百位; 冷: draws since it last came (never: all 4)
        val hot = row(s, -1)!!
        val cold = row(s, -2)!!
        assertEquals(listOf("2", "1", "0"), listOf(1, 3, 9).map { hot.cell(R.id.layout1, it).text.toString() })
        assertEquals(listOf("2", "0", "4"), listOf(1, 7, 9).map { cold.cell(R.id.layout1, it).text.toString() })
        // the most frequent sum and span (6 and 2, twice each)
        assertEquals("6" to "2", hot.text(R.id.tvSum) to hot.text(R.id.tvSpan))
        // score = 2 × frequency + draws since the last hit, counted from the newest draw; top 3
        assertEquals("第149期推荐  百位 ⓪①②  十位 ⓪①②  个位 ⓪②③", s.text(R.id.tvRecommendLabel))
    }

    @Test
    fun runsOfThreeAreRedAndRowsShowSumSpanRatiosAndTails() {
        // 百位 5 three draws running
        stub.setDraws("fc3d", fc3dDraws("2,1,3", "5,1,6", "5,0,9", "5,8,3", "6,2,9"))
        for (cls in listOf(FC3DStyle3Activity::class.java, FC3DStyle4Activity::class.java)) {
            val s = startScreen(cls)
            // Newest first the first digits are 6, 5, 5, 5, 2, so the middle three are red; the
            // second digit 1 comes only twice, so it stays plain.
            assertEquals(listOf(plain, red, red, red, plain), (0..4).map { row(s, it)!!.color(R.id.tvNum1) })
            assertEquals(plain, row(s, 3)!!.color(R.id.tvNum2))
            val newest = row(s, 0)!!
            // Newest 6 2 9: sum 17, span 9 - 2 = 7, big 6 and 9 against small 2, odd 9 against
            // even 6 and 2.
            assertEquals(listOf("17", "7", "2:1", "1:2"), listOf(R.id.tvSum, R.id.tvSpan, R.id.tvBigSmall, R.id.tvOddEven).map { newest.text(it) })
        }
        val s = startScreen(FC3DStyle5Activity::class.java)
        // Style 5 marks the same run in its first prize cell, but in RED against BLACK.
        assertEquals(listOf(Color.BLACK, Color.RED, Color.RED, Color.RED, Color.BLACK), (0..4).map { row(s, it)!!.cell(R.id.layoutPrizeNums, 0).currentTextColor })
        val newest = row(s, 0)!!
        assertEquals(listOf("17", "7", "2:1", "1:2", "7"), listOf(R.id.tvSum, R.id.tvSpan, R.id.tvBigSmall, R.id.tvOddEven, R.id.tvSumTail).map { newest.text(it) })
        // the trend cells hit at the sum (0-27) and at its tail (0-9)
        assertEquals("17" to "7", newest.cell(R.id.layoutSumTrend, 17).text.toString() to newest.cell(R.id.layoutTailTrend, 7).text.toString())
    }
}

/**
 * Reads the current text colour of a TextView inside a row for the colour checks.
 */
private fun View.color(id: Int) = findViewById<TextView>(id).currentTextColor

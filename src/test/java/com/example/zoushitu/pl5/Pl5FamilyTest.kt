/*
 * Exercises the PL5 screens' load paths and rules against the stub server: a failing route, a
 * cache left by an earlier screen, hot and cold ranking, miss counts, recommendations and
 * repeated-digit colouring. Each test starts from a fresh stub, a granted licence and no PL5 cache
 * file. Display settings are written before the screen that should read them starts. Pl5Screen
 * waits until the newest and cold rows show, so rows are read by position from the end.
 */
package com.example.zoushitu.pl5

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.Pl5Activity
import com.example.zoushitu.activity.Pl5Activity2
import com.example.zoushitu.activity.Pl5Activity3
import com.example.zoushitu.activity.Pl5Activity4
import com.example.zoushitu.activity.Pl5Activity5
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.pl5.Pl5Screen.Companion.cells
import com.example.zoushitu.pl5.Pl5Screen.Companion.text
import com.example.zoushitu.stub.StubServer
import com.example.zoushitu.util.StylePrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class Pl5FamilyTest {

    /**
     * Replaced in setUp. Some tests stop it, which is why tearDown restarts it.
     */
    private lateinit var stub: StubServer
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Eleven draws, oldest first, made so that each rule's tie-break shows: e.g. 万位 3 and 5 are
     * drawn twice each, 5 more recently (hot 5); every 千位 digit is drawn, 7 the longest ago (cold 7).
     */
    private val rules = listOf(
        intArrayOf(3, 7, 2, 8, 0), intArrayOf(3, 9, 1, 2, 5), intArrayOf(5, 8, 0, 5, 7), intArrayOf(5, 6, 3, 6, 5),
        intArrayOf(1, 5, 6, 0, 2), intArrayOf(2, 4, 8, 2, 2), intArrayOf(4, 3, 5, 5, 0), intArrayOf(6, 2, 9, 9, 7),
        intArrayOf(7, 1, 7, 9, 0), intArrayOf(8, 0, 8, 4, 9), intArrayOf(9, 0, 4, 7, 7)
    ).mapIndexed { i, n -> draw("260${51 + i}", *n) }

    @Before
    fun setUp() {
        stub = freshStub()
        grantLicence()
        // Removes the cache so that no cache written by an earlier test is read.
        app.deleteFile("cache_pl5.json")
    }

    @After
    fun tearDown() {
        stub.start()
    }

    /**
     * Persisted under key pl5, so it affects only screens started after the call.
     */
    private fun settings(showRecommend: Boolean = true, showMissCount: Boolean = false) =
        StylePrefs.saveDisplayConfig(app, "pl5", DisplayConfig(showRecommend, showMissCount))

    @Test
    fun aFailingDrawRouteWithNothingCachedIsReportedAndTheScreenStays() {
        // With no cache there is nothing to show, so the screen reports the error by toast, stays
        // open and never gets an adapter.
        stub.failRoute("api/lottery.php", 500)
        val a = Robolectric.buildActivity(Pl5Activity::class.java).setup().get()
        idleUntil(what = "the toast") { ShadowToast.getTextOfLatestToast() == "网络错误，请检查连接" }
        assertFalse(a.isFinishing)
        assertNull(a.findViewById<RecyclerView>(R.id.recyclerView).adapter)
    }

    @Test
    fun withTheStubStoppedAScreenShowsTheDrawsCachedBefore() {
        stub.setDraws("pl", rules)
        // Started only to fetch and cache the eleven draws while the stub is up.
        Pl5Screen.start(Pl5Activity4::class.java, "26061")
        stub.stop()
        val s = Pl5Screen.start(Pl5Activity5::class.java, "26061")
        assertEquals(listOf("9", "0", "4", "7", "7"), cells(s.row(3), R.id.layoutLotteryNums))
        assertEquals("第062期", s.text(R.id.tvNextIssue))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    /** The one marked cell of a hot or cold row's trend block. */
    private fun marked(row: View, id: Int) = cells(row, id).single { it.isNotEmpty() }

    @Test
    fun hotAndColdRankByCountThenByRecency() {
        stub.setDraws("pl", rules)
        val two = Pl5Screen.start(Pl5Activity2::class.java, "26061")
        // 万位: 3 and 5 twice each, 5 later. 千位: 0 twice. 百位: 8 twice. 十位: 2, 5 and 9 twice, 9
        // latest. 个位: 0 and 7 three times, 7 latest.
        assertEquals(listOf("5", "0", "8", "9", "7"), cells(two.row(2), R.id.layoutLotteryNums))
        // Cold puts never-drawn digits first, lowest on ties: 万位 never drew 0, and 十位 and 个位 never
        // drew 1. Otherwise the oldest last hit wins: 7 in 千位, 2 in 百位.
        assertEquals(listOf("0", "7", "2", "1", "1"), cells(two.row(1), R.id.layoutLotteryNums))
        // sums 20 and 25 twice each (25 later), spans 8 and 9 three times (9 later), sum tails 0, 5, 4 and 7 twice (7 latest)
        val four = Pl5Screen.start(Pl5Activity4::class.java, "26061")
        // Hot row first, then cold. The hot row marks sum 25 and span 9, and the cold row marks 0
        // in both blocks.
        assertEquals(listOf("25", "9", "0", "0"), listOf(2, 1).flatMap { r ->
            listOf(marked(four.row(r), R.id.layoutSumTrend), marked(four.row(r), R.id.layoutSpanTrend)) })
        val five = Pl5Screen.start(Pl5Activity5::class.java, "26061")
        // The eleven sum tails are 0 0 5 5 4 8 7 3 4 9 7. Tails 1, 2 and 6 never occur, and the
        // cold row marks 1.
        assertEquals(listOf("25", "7", "0", "1"), listOf(2, 1).flatMap { r ->
            listOf(marked(five.row(r), R.id.layoutSumTrend), marked(five.row(r), R.id.layoutSumTailTrend)) })
    }

    @Test
    fun missCountsAreDrawsSinceTheLastHitAndTheHotRowCountsHits() {
        stub.setDraws("pl", rules)
        settings(showMissCount = true)
        val s = Pl5Screen.start(Pl5Activity::class.java, "26061")
        // 万位 0 was never drawn: it counts from before the first draw; the hit cell shows the digit
        assertEquals("11 6 5 9 4 7 3 2 1 9", cells(s.row(3), R.id.layoutWan).joinToString(" "))
        // The cold row shows each 千位 digit's miss count as of the newest draw. That is 0 for 0,
        // which the newest holds, and 10 for 7, drawn only in the first draw.
        assertEquals("0 2 3 4 5 6 7 10 8 9", cells(s.row(1), R.id.layoutQian).joinToString(" "))
        // 个位 hit counts: 0 and 7 three times, 2 and 5 twice, 9 once, the rest never.
        assertEquals("3 0 2 0 0 2 0 3 0 1", cells(s.row(2), R.id.layoutGe).joinToString(" "))
    }

    @Test
    fun recommendationsNameThreeDigitsPerPositionHoldAllDayAndFollowTheSetting() {
        stub.setDraws("pl", rules)
        val shown = Pl5Screen.start(Pl5Activity::class.java, "26061").activity.findViewById<TextView>(R.id.tvRecommendLabel)
        assertEquals(View.VISIBLE, shown.visibility)
        val picks = Regex(" 大数据推荐: 一位(.*); 二位(.*); 三位(.*); 四位(.*); 五位(.*)").matchEntire(shown.text)!!.groupValues.drop(1)
        assertTrue(picks.toString(), picks.all { p -> p.split(",").let { d -> d.size == 3 && d.toSet().size == 3 && d.all { it.matches(Regex("\\d")) } } })
        settings(showRecommend = false)
        val hidden = Pl5Screen.start(Pl5Activity3::class.java, "26061").activity.findViewById<TextView>(R.id.tvRecommendLabel)
        assertEquals(View.GONE, hidden.visibility)
        // The hidden label is still filled, and its text matches the one from the first screen of
        // another style.
        assertEquals(shown.text.toString(), hidden.text.toString())
    }

    @Test
    fun aRepeatedDigitIsRedInStyle3AndTurnsTheWholeDrawRedInStyle2() {
        stub.setDraws("pl", rules)
        val red = Color.parseColor("#D32F2F")
        fun colours(cls: Class<out android.app.Activity>) = Pl5Screen.start(cls, "26061").row(3).let { row ->
            listOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5).map { row.findViewById<TextView>(it).currentTextColor == red } }
        // The newest draw 9 0 4 7 7 repeats only 7, in the last two positions.
        assertEquals(listOf(false, false, false, true, true), colours(Pl5Activity3::class.java))
        assertEquals(List(5) { true }, colours(Pl5Activity2::class.java))
    }
}

/*
 * Checks rules shared by the five KL8 styles: no draws, offline reading from the cache, hot, cold
 * and miss counts, run marks, sum interval and tail sections, and recommendations with their
 * setting. Each test feeds the stub and may save a DisplayConfig through StylePrefs. It then
 * starts a style with Kl8Screen.start, which waits until the newest row shows the named issue.
 * setUp deletes cache_kl8.json so that no test sees draws cached by another. tearDown starts the
 * stub again because one test stops it.
 */
package com.example.zoushitu.kl8

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.kl8.Kl8Screen.Companion.cells
import com.example.zoushitu.kl8.Kl8Screen.Companion.section
import com.example.zoushitu.stub.StubServer
import com.example.zoushitu.util.StylePrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class Kl8FamilyTest {

    /**
     * Set anew in setUp for every test.
     */
    private lateinit var stub: StubServer
    private val app get() = RuntimeEnvironment.getApplication()

    /** Even fillers 42, 44, ...: no runs among them and none in zone 1. */
    private fun filled(issue: String, vararg zone1: Int) = draw(issue, zone1.toList() + (0 until 20 - zone1.size).map { 42 + 2 * it })

    /**
     * Four draws, oldest first. In zone 1: 1 is drawn every time, 5 in the last three, 9 in the last two;
     * the newest draw holds the run 4-5-6; 8 and 10 are never drawn.
     */
    private val rules = listOf(
        filled("2026001", 1, 2, 3, 7), filled("2026002", 1, 5, 7), filled("2026003", 1, 5, 9), filled("2026004", 1, 4, 5, 6, 9)
    )

    @Before
    fun setUp() {
        stub = freshStub()
        grantLicence()
        // Deleting the cache before each start means it holds only what the current test fetched.
        app.deleteFile("cache_kl8.json")
    }

    @After
    fun tearDown() {
        // The stub is started again after every test, because the offline test leaves it stopped.
        stub.start()
    }

    /**
     * This must be saved before Kl8Screen.start for the next screen to use it.
     */
    private fun settings(showRecommend: Boolean = true, showMissCount: Boolean = false) =
        StylePrefs.saveDisplayConfig(app, "kl8", DisplayConfig(showRecommend, showMissCount))

    /**
     * n is 1-based, so style(1) is kl8_1 at index 0.
     */
    private fun style(n: Int) = KL8_STYLES[n - 1]

    @Test
    fun noDrawsAtAllIsSaidAndTheScreenStays() {
        // The stub serves an empty draw list.
        stub.setDraws("kl8", emptyList<Any>())
        val a = Robolectric.buildActivity(style(4).cls).setup().get()
        idleUntil(what = "the toast") { ShadowToast.getTextOfLatestToast() == "暂无数据" }
        // The screen stays open, and with no adapter set the table is blank.
        assertFalse(a.isFinishing)
        assertNull(a.findViewById<RecyclerView>(R.id.recyclerView).adapter)
    }

    @Test
    fun withTheStubStoppedAScreenShowsTheDrawsCachedBefore() {
        stub.setDraws("kl8", rules)
        // Style 1 fetches while the stub runs, which leaves the draws in the cache.
        Kl8Screen.start(style(1), "2026004")
        stub.stop()
        val s = Kl8Screen.start(style(5), "2026004")
        // Style 5 lists the newest draw's numbers in ascending order: 1,4,5,6,9, then the first
        // filler, 42.
        assertEquals(listOf("1", "4", "5", "6", "9", "42"), cells(s.newest(), R.id.layoutDrawnNums).take(6))
        // No toast means no network error was reported.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hotRowCountsHitsAndColdAndMissCountDrawsSinceTheLastHit() {
        stub.setDraws("kl8", rules)
        // With miss counts on, cells of undrawn numbers show their misses instead of staying
        // empty.
        settings(showMissCount = true)
        for (n in 1..3) {
            val s = Kl8Screen.start(style(n), "2026004")
            // The first ten cells are numbers 01 to 10, which make up zone 1.
            fun zone1(row: View) = s.numberCells(row).take(10).joinToString(" ")
            // a number never drawn misses from before the first draw; the hit cell shows the number
            assertEquals("kl8_$n", "1 3 3 4 5 6 2 4 9 4", zone1(s.newest()))
            // row(2) is the 热 row. 1 was drawn four times and 5 three times. 7 and 9 came twice;
            // 2, 3, 4 and 6 once.
            assertEquals("kl8_$n", "4 1 1 1 3 1 2 0 2 0", zone1(s.row(2)))
            // row(1) is the 冷 row: the misses after the newest draw, with 0 for that draw's hits.
            assertEquals("kl8_$n", "0 3 3 0 0 0 2 4 0 4", zone1(s.row(1)))
        }
    }

    /**
     * Returns null when the background is not a GradientDrawable or has no colour list.
     */
    private fun fill(v: View) = (v.background as? GradientDrawable)?.color?.defaultColor

    @Test
    fun runsOfThreeInADrawOrOverThreeDrawsAreMarked() {
        stub.setDraws("kl8", rules)
        val white = Color.WHITE
        // The mark each style uses: a non-white fill for style 1, white text for styles 2 and 3, a
        // #FFF3C4 fill for style 4 and #D32F2F text for style 5.
        val marks = mapOf<Int, (TextView) -> Boolean>(
            1 to { fill(it) != white }, 2 to { it.currentTextColor == white }, 3 to { it.currentTextColor == white },
            4 to { fill(it) == Color.parseColor("#FFF3C4") }, 5 to { it.currentTextColor == Color.parseColor("#D32F2F") })
        for ((n, marked) in marks) {
            val s = Kl8Screen.start(style(n), "2026004")
            val row = s.newest()
            // Zone children 0,3,4,5 and 8 are the numbers 1,4,5,6 and 9. In styles 4 and 5, the
            // first five drawn-number cells hold the same numbers.
            val hits = if (n <= 3) listOf(R.id.layoutZone1).map { row.findViewById<ViewGroup>(it) }.flatMap { g -> listOf(0, 3, 4, 5, 8).map { g.getChildAt(it) } }
                else row.findViewById<ViewGroup>(R.id.layoutDrawnNums).let { g -> (0 until 5).map { g.getChildAt(it) } }
            // 1: drawn four times running (style 4 marks runs inside a draw only); 4-5-6: a run in the draw; 9: only twice
            val expected = if (n == 4) listOf("4", "5", "6") else listOf("1", "4", "5", "6")
            // Keeps the cells that pass the style's test, in cell order.
            assertEquals("kl8_$n", expected, hits.map { it as TextView }.filter(marked).map { it.text.toString() })
        }
    }

    @Test
    fun sumsFallIntoTheirIntervalAndTailAndTheSectionsCountMisses() {
        // The numbers 1 to 18 sum to 171.
        val low = (1..18).toList()
        // The two sums are 171+59+80 = 310 and 171+60+80 = 311.
        stub.setDraws("kl8", listOf(draw("2026001", low + listOf(59, 80)), draw("2026002", low + listOf(60, 80))))
        settings(showMissCount = true)
        for (n in 4..5) {
            val s = Kl8Screen.start(style(n), "2026002")
            // Styles 4 and 5 have no 热 or 冷 rows, so row(2) is the older draw.
            assertEquals("310", Kl8Screen.text(s.row(2), R.id.tvSum))
            // 310 falls in interval 0, which shows the sum itself. The other 11 intervals show one
            // miss.
            assertEquals(listOf("310") + List(11) { "1" }, section(s.row(2), R.id.viewRangeDist))
            // 311 falls in interval 1. Interval 0 was hit one draw back, and the rest have missed
            // twice.
            assertEquals(listOf("1", "311") + List(10) { "2" }, section(s.newest(), R.id.viewRangeDist))
            // The tail of 311 is 1. Tail 0, from 310, has missed once, and the other tails twice.
            assertEquals(listOf("1", "1") + List(8) { "2" }, section(s.newest(), R.id.viewTailDist))
            // 311 is odd, so only the first parity cell has text.
            assertEquals(listOf("奇", ""), cells(s.newest(), R.id.layoutParity))
        }
    }

    @Test
    fun recommendationsWeighFrequencyRecencyAndMissAndFollowTheSetting() {
        // 61-70 in all ten draws; 41-50 and 21-30 five times each, 41-50 in the older half (long missed)
        stub.setDraws("kl8", (0 until 10).map { i -> draw("202600$i", (61..70) + if (i < 5) (41..50) else (21..30)) })
        for (style in KL8_STYLES) {
            val s = Kl8Screen.start(style, "2026009")
            val balls = s.activity.findViewById<LinearLayout>(R.id.layoutRecommend)
            // Every style recommends 41-50 and 61-70, and none of 21-30, even though 21-30 came as
            // often and more recently than 41-50.
            assertEquals(style.id, ((41..50) + (61..70)).map { "$it" }, (0 until balls.childCount).map { (balls.getChildAt(it) as TextView).text.toString() })
        }
        // Saved after the loop, so only the screen started next sees it.
        settings(showRecommend = false)
        val s = Kl8Screen.start(style(2), "2026009")
        // With recommendations off, the ball row is empty and its label is gone.
        assertEquals(0, s.activity.findViewById<LinearLayout>(R.id.layoutRecommend).childCount)
        assertEquals(View.GONE, s.activity.findViewById<View>(R.id.tvRecommendLabel).visibility)
    }
}

/*
 * Checks the sports screens' timed behaviour and goal-table rules. Odds are refetched every five
 * minutes and marked up or down against the fetch just before. The world-cup list pages by key and
 * polls every 120 seconds. The goals table shows hits, misses, frequencies, runs, recommendations
 * and a trend line. Time moves only through pass, which runs the main looper forward, so each
 * refresh is triggered by the test. Every test starts from a stored licence and no goals cache
 * file.
 */
package com.example.zoushitu.sports

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.BasketballActivity
import com.example.zoushitu.activity.FootballActivity
import com.example.zoushitu.activity.GoalsActivity
import com.example.zoushitu.activity.WorldCupTournamentActivity
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.text
import com.example.zoushitu.util.StylePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SportsRulesTest {

    private val stub = freshStub()

    @Before
    fun setUp() {
        grantLicence()
        RuntimeEnvironment.getApplication().deleteFile("cache_goals.json")
    }

    /** The odds cells of the first row once it no longer shows [old]. */
    private fun oddsAfter(a: Activity, old: String) = rows(a, 1) { old !in it[0] }[0].drop(5)

    @Test
    fun everyFiveMinutesTheOddsAreFetchedAgainAndMarkedAgainstTheFetchBefore() {
        stub.setSports("football", footballBody(football("001", "阿森纳", "切尔西", "1.85 3.40 3.90", "3.50 3.60 1.80")))
        val f = Robolectric.buildActivity(FootballActivity::class.java).setup().get()
        // Waiting for the first row makes the first fetch the baseline that the next one is
        // compared with.
        rows(f, 1)
        stub.setSports("football", footballBody(football("001", "阿森纳", "切尔西", "1.90 3.30 3.90", "3.50 3.60 1.75")))
        // 300 000 ms is five minutes. After it, 1.85 → 1.90 gains ↑, 3.40 → 3.30 and HHAD's 1.80 →
        // 1.75 gain ↓, and the unchanged 3.90 gets no mark.
        pass(300_000)
        assertEquals(listOf("1.90 ↑", "3.30 ↓", "3.90", "(-1) ", "3.50", "3.60", "1.75 ↓", "单"), oddsAfter(f, "1.85"))
        pass(300_000)
        // The third fetch repeats the second's odds, so every mark clears: each fetch is compared
        // only with the one just before it, not with the first.
        assertEquals(listOf("1.90", "3.30", "3.90", "(-1) ", "3.50", "3.60", "1.75", "单"), oddsAfter(f, "1.90 ↑"))

        stub.setSports("basketball", basketballBody(true, "", basketball(301, "湖人", "勇士", "1.75 1.95", "1.40 2.60", "1.80 1.90")))
        val b = Robolectric.buildActivity(BasketballActivity::class.java).setup().get()
        rows(b, 1)
        stub.setSports("basketball", basketballBody(true, "", basketball(301, "湖人", "勇士", "1.70 2.00", "1.40 2.60", "1.85 1.90")))
        pass(300_000)
        // Basketball follows the same rule: HDC 1.75 → 1.70 goes down and 1.95 → 2.00 goes up, and
        // HILO 1.80 → 1.85 goes up.
        assertEquals(listOf("(-5.5) ", "1.70 ↓", "2.00 ↑", "单", "1.40", "2.60", "单", "(215.5) ", "1.85 ↑", "1.90", "单"),
            oddsAfter(b, "1.75"))
    }

    @Test
    fun worldCupPagesWithUpAndDownAndPollsEvery120Seconds() {
        // Thirty teams make the champion list longer than one page.
        stub.setSports("worldcup_champion", worldCupBody("2026-07-19 20:00:00", *Array(30) { team(it + 1, "队${it + 1}", "9.00") }))
        val a = Robolectric.buildActivity(WorldCupTournamentActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recyclerChampion)
        val lm = list.layoutManager as LinearLayoutManager
        idleUntil(what = "the champion list") { list.childCount > 0 }
        pass(500)
        // page counts the rows visible from the top, which is the step one DOWN press is expected
        // to scroll.
        val page = lm.findLastVisibleItemPosition() + 1
        assertTrue("$page rows on a page", page in 2..29)
        fun key(code: Int): Int {
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            // Each press gets 100 ms for its scroll before the first visible row is read.
            pass(100)
            return lm.findFirstVisibleItemPosition()
        }
        // RIGHT moves the focus to the final panel, whose UP leaves the champion list where it is
        assertEquals(listOf(page, page, page, page, 0), listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP).map(::key))

        stub.setSports("worldcup_champion", worldCupBody("2026-07-20 20:00:00", team(1, "阿根廷", "4.75")))
        // The close time still shows the old value 118 s after the new answer was set, and the new
        // list appears only 2 s later, which places the poll at the 120-second mark.
        pass(118_000)
        assertEquals("冠军截止：2026-07-19 20:00:00", a.text(R.id.tvChampionCloseTime))
        pass(2_000)
        assertEquals(listOf(listOf("1", "阿根廷", "在售", "4.75")), rows(a, 1, R.id.recyclerChampion))
        assertEquals("冠军截止：2026-07-20 20:00:00", a.text(R.id.tvChampionCloseTime))
    }

    /**
     * Native graphics makes the line view paint real pixels, which the trend-line check reads
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun goalsCountHitsMissesRunsOfThreeAndRecommendFromTheNewestDays() {
        val m1 = listOf(1, 1, 1, 1, 1, 0, 2, 3, 4, 5, 6, 7, 0, 2, 3)
        val m2 = listOf(1, 1, 1, 1, 1, 2, 2, 2, 0, 3, 4, 5, 6, 7, 0)
        // Fifteen days, oldest first: matches 1 and 2 follow m1 and m2, and the other five score 0
        // every day.
        stub.setDraws("goals", goalDays(*Array(15) { listOf(m1[it], m2[it], 0, 0, 0, 0, 0) }))
        // Saving showMissCount before the screen starts makes the day cells show days since the
        // last hit, as asserted below.
        StylePrefs.saveDisplayConfig(RuntimeEnvironment.getApplication(), "goals", DisplayConfig(showMissCount = true))
        val a = Robolectric.buildActivity(GoalsActivity::class.java).setup().get()
        // Eighteen rows: the fifteen days, then 频, 漏 and 荐. For 荐, match 1's goal 1 scores 5 from
        // five older days, beating 0, 2 and 3 at 4 each from two recent days. Match 2's goal 2
        // scores 6 from three recent days, and the all-zero matches recommend 0.
        val shown = rows(a, 18)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Each match has eight cells for goal counts 0 to 7, with 7 covering more. On the newest
        // day match 1 scored 3, so cell 3 shows 3. Cell 0 shows 2 (last hit on day 12) and cell 1
        // shows 10 (last hit on day 4).
        fun cells(row: Int, match: Int) = (rv.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<ViewGroup>(
            listOf(R.id.layout1, R.id.layout2)[match])).let { g -> List(8) { g.getChildAt(it) as TextView } }
        // the newest day: its hit shows the goals, every other cell the days since that cell's last hit
        assertEquals(listOf("2", "10", "1", "3", "6", "5", "4", "3", "0", "10", "7", "5", "4", "3", "2", "1"), shown[14].subList(1, 17))
        // 频: hits per cell, 漏: days since the last hit, each column's maximum in white
        assertEquals(listOf("频", "2", "5", "2", "2", "1", "1", "1", "1", "2", "5", "3", "1", "1", "1", "1", "1"), shown[15].take(17))
        // In the 漏 row, the cell hit today shows "·" rather than 0.
        assertEquals(listOf("漏", "2", "10", "1", "·", "6", "5", "4", "3", "·", "10", "7", "5", "4", "3", "2", "1"), shown[16].take(17))
        // Each summary row has one white cell per match. Match 1's 频 peaks at 5 and its 漏 at 10,
        // both for goal 1, and match 2 has the same single peaks.
        assertEquals(listOf(1, 1, 1, 1), listOf(15 to 0, 15 to 1, 16 to 0, 16 to 1).map { (r, m) -> cells(r, m).count { it.currentTextColor == Color.WHITE } })
        // 荐: a hit in the newest 10 days counts twice, one in the 20 before once
        assertEquals(listOf("荐", "1", "2", "0", "0", "0", "0", "0"), shown[17].filter { it.isNotEmpty() })
        // a goal count hit 3 or more days running is marked on each of those days
        val runs = (0 until 15).map { d -> (0..1).map { m -> cells(d, m)[listOf(m1, m2)[m][d]].currentTextColor == Color.parseColor("#BF360C") } }
        // Match 1 scored 1 on days 0-4, which marks those five days. Match 2 scored 1 on days 0-4
        // and 2 on days 5-7, which marks eight. Match 1's closing 0, 2, 3 is no run.
        assertEquals(List(15) { listOf(it < 5, it < 8) }, runs)
        // the trend line of a match runs through its hit cells
        val line = a.findViewById<View>(R.id.lineView)
        val drawn = Bitmap.createBitmap(line.width, line.height, Bitmap.Config.ARGB_8888).also { line.draw(Canvas(it)) }
        // A cell counts as inked when the pixel under its centre, moved into the line view's
        // coordinates, is not fully transparent.
        fun inked(c: View) = IntArray(2).also(c::getLocationInWindow).let { p -> IntArray(2).also(line::getLocationInWindow).let { o ->
            Color.alpha(drawn.getPixel(p[0] - o[0] + c.width / 2, p[1] - o[1] + c.height / 2)) > 0 } }
        // Match 1 scored 1 on day 2 and match 2 scored 3 on day 9, so the line passes through
        // those cells but not through match 2's cell 7 on day 9.
        assertEquals(listOf(true, true, false), listOf(cells(2, 0)[1], cells(9, 1)[3], cells(9, 1)[7]).map(::inked))
        // The trend gives each match's last five days oldest first, with 7 written "7+".
        assertEquals("'001:[6,7+,0,2,3]  '002:[4,5,6,7+,0]  '003:[0,0,0,0,0]", a.text(R.id.tvRecentTrend))
        assertEquals("今日 '001–'007 已全部开赛", a.text(R.id.tvCountdown))
    }

    @Test
    fun eightGoalsCountInThe7PlusColumn() {
        stub.setDraws("goals", goalDays(List(7) { 0 }, listOf(8, 0, 0, 0, 0, 0, 0)))
        val a = Robolectric.buildActivity(GoalsActivity::class.java).setup().get()
        // Five rows are two days plus three summary rows. In the newest day's row, index 0 is the
        // date and indices 1-8 are match 1's cells for 0 to 7, so index 8 is the 7+ cell.
        assertEquals("7+", rows(a, 5)[1][8])
        assertTrue(a.text(R.id.tvRecentTrend).startsWith("'001:[0,7+]"))
    }
}

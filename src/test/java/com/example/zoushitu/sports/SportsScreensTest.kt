/*
 * Starts each sports screen on small answers from the stub and checks what its rows and header
 * show. Football and basketball rows must show each match with its odds. The world-cup screen must
 * show both panels with logos, and its keys must move the focus between them. The goals table must
 * show its day rows, countdown, recommendation and recent trend. Every test starts from a stored
 * licence and no goals cache file.
 */
package com.example.zoushitu.sports

import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.BasketballActivity
import com.example.zoushitu.activity.FootballActivity
import com.example.zoushitu.activity.GoalsActivity
import com.example.zoushitu.activity.WorldCupTournamentActivity
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The four sports screens (StyleConfig: football_1, basketball_1, worldcup_tournament_1, goals_1). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SportsScreensTest {

    private val stub = freshStub()

    @Before
    fun setUp() {
        grantLicence()
        RuntimeEnvironment.getApplication().deleteFile("cache_goals.json")
    }

    @Test
    fun footballShowsEachMatchWithItsOdds() {
        stub.setSports("football", footballBody(
            football("001", "阿森纳", "切尔西", "1.85 3.40 3.90", "3.50 3.60 1.80"),
            football("002", "利物浦", "曼城", "2.10 3.30 3.05", "4.20 3.75 1.62")))
        val a = Robolectric.buildActivity(FootballActivity::class.java).setup().get()
        // The second match's row holds its label and number, league, teams, date and time, and
        // sale mark. Then come the HAD odds, the "(-1) " handicap, the HHAD odds and "单". The "单"
        // appears only after HHAD, since only that pool is sold as a single.
        assertEquals(listOf("周日\n7002", "英超", "利物浦 VS 曼城", "06-14\n22:00", "售",
            "2.10", "3.30", "3.05", "(-1) ", "4.20", "3.75", "1.62", "单"), rows(a, 2)[1])
        // The header clock reads month, day and weekday, then the time to the second.
        assertTrue(a.text(R.id.tvDate).matches(Regex("\\d+月\\d+日 周. \\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun basketballShowsEachMatchWithItsOdds() {
        stub.setSports("basketball", basketballBody(true, "",
            basketball(301, "湖人", "勇士", "1.75 1.95", "1.40 2.60", "1.80 1.90")))
        val a = Robolectric.buildActivity(BasketballActivity::class.java).setup().get()
        // All three pools are single, so "单" follows each one; HDC and HILO carry their lines,
        // -5.5 and 215.5, in brackets.
        assertEquals(listOf("周日\n301", "NBA", "湖人 VS 勇士", "06-14\n09:30", "售",
            "(-5.5) ", "1.75", "1.95", "单", "1.40", "2.60", "单", "(215.5) ", "1.80", "1.90", "单"), rows(a, 1)[0])
    }

    @Test
    fun worldCupShowsBothPanelsWithLogosAndTheKeysMoveTheFocus() {
        // Team 2 has no odds, which the list shows as "--".
        stub.setSports("worldcup_champion", worldCupBody("2026-07-19 20:00:00", team(1, "阿根廷", "5.50"), team(2, "法国", "")))
        stub.setSports("worldcup_final", worldCupBody("2026-07-18 20:00:00", team(1, "阿根廷", "12.00", "法国")))
        val a = Robolectric.buildActivity(WorldCupTournamentActivity::class.java).setup().get()
        assertEquals(listOf(listOf("1", "阿根廷", "在售", "5.50"), listOf("2", "法国", "在售", "--")), rows(a, 2, R.id.recyclerChampion))
        assertEquals(listOf(listOf("1", "阿根廷", "VS", "法国", "在售", "12.00")), rows(a, 1, R.id.recyclerFinal))
        assertEquals("冠军截止：2026-07-19 20:00:00", a.text(R.id.tvChampionCloseTime))
        assertEquals("冠亚军截止：2026-07-18 20:00:00", a.text(R.id.tvFinalCloseTime))
        val finalRow = a.findViewById<RecyclerView>(R.id.recyclerFinal).getChildAt(0)
        // Logos are fetched from the stub, so the wait ends once both final-row images hold
        // bitmaps.
        idleUntil(what = "the logos") {
            listOf(R.id.ivHomeLogo, R.id.ivAwayLogo).all { finalRow.findViewById<ImageView>(it).drawable is BitmapDrawable }
        }
        pass(500)
        assertEquals(View.GONE, a.findViewById<View>(R.id.loadingOverlay).visibility)
        assertEquals(listOf("【焦点】冠军游戏", "冠亚军游戏"), listOf(a.text(R.id.tvChampionTitle), a.text(R.id.tvFinalTitle)))
        // RIGHT is consumed and moves the 【焦点】 mark from the champion title to the final title.
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)))
        assertEquals(listOf("冠军游戏", "【焦点】冠亚军游戏"), listOf(a.text(R.id.tvChampionTitle), a.text(R.id.tvFinalTitle)))
    }

    @Test
    fun goalsShowsEachDayTheCountdownTheRecommendationAndTheTrend() {
        // One hour from now, so the countdown below reads 59 or 58 minutes, depending on how long
        // setup takes.
        val soon = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(System.currentTimeMillis() + 3_600_000))
        // Today's kick-off times: match 1's is long past, match 2's is the hour ahead, and the
        // rest are unknown.
        val days = goalDays(listOf(0, 1, 2, 3, 4, 5, 6), listOf(2, 2, 2, 2, 2, 2, 2), listOf(1, 3, 0, 2, 0, 7, 4),
            today = listOf("2020-01-01 19:00:00", soon, null, null, null, null, null))
        stub.setDraws("goals", days)
        val a = Robolectric.buildActivity(GoalsActivity::class.java).setup().get()
        val shown = rows(a, 6).map { r -> r.filter { it.isNotEmpty() } }
        // The newest day's row begins with the last four characters of its yyMMdd date, then the
        // seven goal counts, with 7 shown as "7+".
        assertEquals(listOf(days[2].date.takeLast(4), "1", "3", "0", "2", "0", "7+", "4"), shown[2])
        // The countdown names '002, the match whose kick-off is still ahead.
        assertTrue(a.text(R.id.tvCountdown).matches(Regex("'002 开赛倒计时  00:(59|58):\\d\\d")))
        // Each match recommends its most frequent goal count over the three days, with ties going
        // to the smallest. So match 5's 4, 2, 0 yields 0, and match 3's 2, 2, 0 yields 2.
        assertEquals(listOf("001:0", "002:1", "003:2", "004:2", "005:0", "006:2", "007:2"), texts(a.findViewById(R.id.llRecommendBalls)))
        // With only three days, each trend lists all three, oldest first.
        assertEquals("'001:[0,2,1]  '002:[1,2,3]  '003:[2,2,0]", a.text(R.id.tvRecentTrend))
    }
}

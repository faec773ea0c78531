/*
 * Holds KL8 helpers shared by the KL8 tests, plus a parameterized test that runs each style
 * against twelve draws. Kl8Style ties a style id to its activity and says whether it has the
 * 80-cell zone layout. draw builds a KL8Data. Kl8Screen starts an activity and blocks in its init
 * until the newest row shows the wanted issue and the sales line has text, so callers can assert
 * at once. The test checks the newest row, footer, recommendations and countdown, then moves the
 * looper past 21:45 to see a new draw arrive.
 */
package com.example.zoushitu.kl8

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.KL8Activity
import com.example.zoushitu.activity.KL8Activity2
import com.example.zoushitu.activity.KL8Activity3
import com.example.zoushitu.activity.KL8Activity4
import com.example.zoushitu.activity.KL8Activity5
import com.example.zoushitu.adapter.KL8Adapter4
import com.example.zoushitu.data.KL8Data
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.stub.StubServer
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.view.TrendSectionView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A KL8 style as StyleConfig lists it; [zones]: 80 number cells in 8 zones plus hot and cold rows (styles 1-3). */
class Kl8Style(val id: String, val cls: Class<out Activity>, val zones: Boolean) {
    /**
     * The parameter name "{0}" shows this id.
     */
    override fun toString() = id
}

val KL8_STYLES = listOf(
    Kl8Style("kl8_1", KL8Activity::class.java, true),
    Kl8Style("kl8_2", KL8Activity2::class.java, true),
    Kl8Style("kl8_3", KL8Activity3::class.java, true),
    Kl8Style("kl8_4", KL8Activity4::class.java, false),
    Kl8Style("kl8_5", KL8Activity5::class.java, false)
)

/**
 * The numbers are joined with commas, the form KL8Data holds them in.
 */
fun draw(issue: String, nums: List<Int>, sales: Long = 0, pool: Double = 0.0) =
    KL8Data(issue_no = issue, numbers = nums.joinToString(","), sales = sales, prize_pool = pool)

/** A screen started as the program starts it, once its newest row shows draw [issue]. */
class Kl8Screen(val activity: Activity, issue: String, private val zones: Boolean) {
    // The RecyclerView is looked up once, and row and newest read through it.
    private val rv: RecyclerView = activity.findViewById(R.id.recyclerView)

    /** Adapter rows from the end; with zones 1 = cold, 2 = hot, 3 = the newest draw, else 1 = the newest draw. */
    fun row(fromEnd: Int): View = rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - fromEnd)!!.itemView
    fun newest() = row(if (zones) 3 else 1)

    init {
        // "2026004" gives "4" and "2026112" gives "112", the form tvIssueNo shows.
        val short = issue.takeLast(3).trimStart('0')
        idleUntil(what = "the row of $issue") {
            // runCatching turns the throws from row() before the data arrives into false. The
            // sales text is awaited too, so the footer is filled.
            runCatching { text(newest(), R.id.tvIssueNo) == short }.getOrDefault(false) && text(R.id.tvSales).isNotEmpty()
        }
    }

    // Reads from the decor view, for texts outside the rows.
    fun text(id: Int) = text(activity.window.decorView, id)

    /** The 80 number cells of a zone row, 01 first. */
    fun numberCells(row: View) = listOf(R.id.layoutZone1, R.id.layoutZone2, R.id.layoutZone3, R.id.layoutZone4,
        R.id.layoutZone5, R.id.layoutZone6, R.id.layoutZone7, R.id.layoutZone8).flatMap { cells(row, it) }

    companion object {
        /**
         * setup() takes the activity through create, start and resume before the init waits.
         */
        fun start(style: Kl8Style, issue: String) = Kl8Screen(Robolectric.buildActivity(style.cls).setup().get(), issue, style.zones)
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
        /**
         * Every child is cast to TextView.
         */
        fun cells(row: View, id: Int) = row.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }
        /**
         * Reads 12 interval slots from the range view and 10 from any other view, such as the tail
         * view.
         */
        fun section(row: View, id: Int) = row.findViewById<TrendSectionView>(id).let { v -> (0 until if (id == R.id.viewRangeDist) 12 else 10).map { v.shownText(it) } }
    }
}

@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class Kl8ScreensTest(private val style: Kl8Style) {

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun styles() = KL8_STYLES.map { arrayOf<Any>(it) }

        /**
         * These sum to 840, which has tail 0.
         */
        val NEWEST = listOf(3, 4, 5, 12, 18, 22, 27, 33, 39, 41, 46, 50, 55, 58, 61, 66, 70, 73, 77, 80)
        /**
         * For issues 2026101 to 2026111, each list steps by 4 modulo 80 from (7i+4)%80+1, so its
         * 20 values never repeat. Sales are i*1000 and the pool is i*1e6.
         */
        val DRAWS = (101..111).map { i -> draw("2026$i", (1..20).map { (i * 7 + it * 4) % 80 + 1 }.distinct(), sales = i * 1000L, pool = i * 1e6) } +
            draw("2026112", NEWEST, sales = 23_456_789, pool = 312_000_000.0)
    }

    private lateinit var stub: StubServer

    @Before
    fun setUp() {
        // The draws are set before the licence is granted and the screen starts.
        stub = freshStub().apply { setDraws("kl8", DRAWS) }
        grantLicence()
        // Otherwise a cache left by another test could fill the rows.
        RuntimeEnvironment.getApplication().deleteFile("cache_kl8.json")
    }

    @Test
    fun showsTheNewestDrawInItsRowsAndFooterAndRefreshesAtDrawTime() {
        val s = Kl8Screen.start(style, "2026112")
        val row = s.newest()
        if (style.zones) {
            // Only the cells of drawn numbers have text here, so dropping the empty ones leaves
            // NEWEST in order.
            assertEquals(NEWEST.map { "$it" }, s.numberCells(row).filter { it.isNotEmpty() })
        } else {
            val sum = NEWEST.sum()
            assertEquals(NEWEST.map { "$it" }, Kl8Screen.cells(row, R.id.layoutDrawnNums))
            assertEquals("$sum", Kl8Screen.text(row, R.id.tvSum))
            // The first range pair holding 840 gives the one interval that shows the sum.
            val range = KL8Adapter4.RANGE_BOUNDS.indexOfFirst { sum in it.first..it.second }
            assertEquals(List(12) { if (it == range) "$sum" else "" }, Kl8Screen.section(row, R.id.viewRangeDist))
            // 840 % 10 = 0, so slot 0 shows "0" and the other slots are empty.
            assertEquals(List(10) { if (it == sum % 10) "${sum % 10}" else "" }, Kl8Screen.section(row, R.id.viewTailDist))
        }
        // 23,456,789 is 2345.68 万, rounded to 2346.
        assertEquals("全国销售额：2346万元", s.text(R.id.tvSales))
        // 312,000,000 is 3.12 亿.
        assertEquals("奖池奖金：3.12亿元", s.text(R.id.tvPrizePool))
        // Twenty recommended balls, one per child.
        assertEquals(20, s.activity.findViewById<LinearLayout>(R.id.layoutRecommend).childCount)
        idleUntil(what = "countdown and clock") {
            // Depending on the clock, the countdown shows either the time left or that sales have
            // closed.
            s.text(R.id.tvCountdown).matches(Regex("还剩\\d+时\\d\\d分\\d\\d秒停止销售|本期已停止销售")) && s.text(R.id.tvDate).isNotEmpty()
        }
        // at 21:45 the screen reloads and shows the draw that came in meanwhile
        stub.setDraws("kl8", DRAWS + draw("2026113", (61..80).toList(), sales = 100_000_000))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoRefreshHelper.millisUntil(21, 45) + 60_000))
        // runCatching is used again, because the rows rebind during the reload.
        idleUntil(what = "the new draw") { runCatching { Kl8Screen.text(s.newest(), R.id.tvIssueNo) == "113" }.getOrDefault(false) }
        // 100,000,000 is 1.00 亿, shown with two places.
        assertEquals("全国销售额：1.00亿元", s.text(R.id.tvSales))
    }
}

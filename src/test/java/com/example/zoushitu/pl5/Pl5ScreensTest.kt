/*
 * Runs one check per PL5 style. The stub serves twelve draws, and each screen must show the newest
 * in its row and tag exactly the trend cells that style's rule picks. It must also fill the footer
 * with issue, prize, sales, pool, licence, recommendation, countdown and clock. Pl5Screen blocks
 * until the newest row, the cold row and the next-issue line are shown. PL5_STYLES ties each style
 * id to its activity class and its expected tagged cells.
 */
package com.example.zoushitu.pl5

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.Pl5Activity
import com.example.zoushitu.activity.Pl5Activity2
import com.example.zoushitu.activity.Pl5Activity3
import com.example.zoushitu.activity.Pl5Activity4
import com.example.zoushitu.activity.Pl5Activity5
import com.example.zoushitu.data.PlData
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A PL5 style as StyleConfig lists it, and the trend cells its rows mark as hit for a draw. */
class Pl5Style(val id: String, val cls: Class<out Activity>, val hits: (IntArray) -> List<Int>) {
    override fun toString() = id
}

/**
 * For the newest draw 9 0 7 3 3, styles 1 to 3 tag the five digits. Style 4 tags the sum 22 and
 * the span 9. Style 5 tags the sum 22 and its tail 2.
 */
val PL5_STYLES = listOf(
    Pl5Style("pl5_1", Pl5Activity::class.java) { it.toList() },
    Pl5Style("pl5_2", Pl5Activity2::class.java) { it.toList() },
    Pl5Style("pl5_3", Pl5Activity3::class.java) { it.toList() },
    Pl5Style("pl5_4", Pl5Activity4::class.java) { listOf(it.sum(), it.max() - it.min()) },
    Pl5Style("pl5_5", Pl5Activity5::class.java) { listOf(it.sum(), it.sum() % 10) }
)

/**
 * Only the newest draw in DRAWS sets winners, sales and pool; the others keep zero.
 */
fun draw(issue: String, vararg nums: Int, first: Int = 0, sales: Double = 0.0, pool: Double = 0.0) =
    PlData(issueNo = issue, numbers = nums, prizePool = pool, pl5FirstCount = first, pl5Sales = sales)

/** A screen started as the program starts it, once its rows and footer show draw [issue]. */
class Pl5Screen(val activity: Activity, issue: String) {
    // Declared before init, so it is already set when the wait below calls row.
    private val rv: RecyclerView = activity.findViewById(R.id.recyclerView)

    /** Adapter rows from the end: 3 = the newest draw, 2 = the hot row, 1 = the cold row. */
    fun row(fromEnd: Int): View = rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - fromEnd)!!.itemView

    init {
        // The row shows the issue's last two digits without a leading zero: 26112 gives 12, and
        // 26101 would give 1.
        val short = issue.takeLast(2).trimStart('0')
        idleUntil(what = "the row of $issue") {
            // runCatching turns the exceptions row throws, before the adapter or holder exists,
            // into false, so polling carries on. The cold row's issue cell reads 冷.
            runCatching { text(row(3), R.id.tvIssueNo) == short && text(row(1), R.id.tvIssueNo) == "冷" }.getOrDefault(false) &&
                text(R.id.tvNextIssue).isNotEmpty()
        }
    }

    fun text(id: Int) = text(activity.window.decorView, id)

    companion object {
        fun <T : Activity> start(cls: Class<T>, issue: String) = Pl5Screen(Robolectric.buildActivity(cls).setup().get(), issue)
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
        fun cells(row: View, id: Int) = row.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }
        // Walks the tree depth first and collects the text of every TextView with a non-null tag,
        // in child order.
        fun tagged(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { tagged(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.takeIf { it.tag != null }?.text?.toString())
    }
}

@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class Pl5ScreensTest(private val style: Pl5Style) {

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun styles() = PL5_STYLES.map { arrayOf<Any>(it) }

        val NEWEST = intArrayOf(9, 0, 7, 3, 3)
        /**
         * Eleven older draws, where position p of issue 26i holds (7i + 3p) % 10, followed by the
         * newest.
         */
        val DRAWS = (101..111).map { i -> draw("26$i", *IntArray(5) { (i * 7 + it * 3) % 10 }) } +
            draw("26112", *NEWEST, first = 7, sales = 23_456_789.0, pool = 312_000_000.0)
    }

    @Before
    fun setUp() {
        freshStub().setDraws("pl", DRAWS)
        grantLicence()
        // Deleting the cache file keeps any draws cached by an earlier run from being read.
        RuntimeEnvironment.getApplication().deleteFile("cache_pl5.json")
    }

    @Test
    fun showsTheNewestDrawInItsRowsAndFooter() {
        val s = Pl5Screen.start(style.cls, "26112")
        val row = s.row(3)
        assertEquals("22", Pl5Screen.text(row, R.id.tvSum))
        assertEquals(style.hits(NEWEST).map { "$it" }, Pl5Screen.tagged(row))
        // Only styles whose row has digit cells are checked for them.
        if (row.findViewById<View>(R.id.tvNum1) != null) {
            assertEquals(NEWEST.map { "$it" }, Pl5Screen.cells(row, R.id.layoutLotteryNums))
        }
        assertEquals("第113期", s.text(R.id.tvNextIssue))
        // Seven first-prize winners, as set on the newest draw.
        assertEquals("第112期排列5一等奖中7注发放奖金70万,", s.text(R.id.tvPrizeInfo))
        // 23,456,789 shows as 2345万: the part below ten thousand is dropped.
        assertEquals("全国销售金额2345万元,", s.text(R.id.tvSalesInfo))
        // 312,000,000 shows as 3.1亿, to one decimal.
        assertEquals("3.1亿元", s.text(R.id.tvPrizePool))
        assertEquals("(VIP)", s.text(R.id.tvLicenseType))
        assertTrue(s.text(R.id.tvRecommendLabel).startsWith(" 大数据推荐: 一位"))
        idleUntil(what = "countdown and clock") {
            s.text(R.id.tvCountdown).matches(Regex("还剩\\d+时\\d\\d分\\d\\d秒停止销售|本期已停止销售")) &&
                s.text(R.id.tvDate).isNotEmpty()
        }
    }
}

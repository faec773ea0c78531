/*
 * Holds shared QLC helpers (style list, draw builder, row lookup) and a test run once per QLC
 * style that checks the newest row and the whole footer. row takes a function of the item count,
 * so callers can count from the end, as in { it - 3 }, or from the start, as in { 0 }. It waits
 * until the adapter is set and that row is laid out before reading.
 */
package com.example.zoushitu.qlc

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.stub.StubServer
import com.example.zoushitu.styles
import com.example.zoushitu.text
import com.example.zoushitu.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** The QLC styles as StyleConfig lists them: (styleId, screen). */
val QLC_STYLES = styles("qlc")

/** A draw: issue, seven basic numbers, the special number. */
fun qlc(issue: String, basic: List<Int>, special: Int, pool: Double = 0.0, sales: Double = 0.0, first: Int? = null) =
    QLCData(issue, basic.joinToString(",") { "%02d".format(it) }, "%02d".format(special), "2025-01-01", pool, sales, first)

/** Every TextView text under [v]. */
/** The row view of adapter position [pos] once it is laid out. */
fun Activity.row(pos: (Int) -> Int): View {
    val rv = findViewById<RecyclerView>(R.id.recyclerView)
    // Polled because the adapter may still be unset and the row not yet laid out. The item count
    // is read again on each poll.
    idleUntil(what = "row") { rv.adapter != null && rv.findViewHolderForAdapterPosition(pos(rv.adapter!!.itemCount)) != null }
    return rv.findViewHolderForAdapterPosition(pos(rv.adapter!!.itemCount))!!.itemView
}


@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class QlcScreensTest(private val styleId: String, private val screen: Class<out Activity>) {

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun styles() = QLC_STYLES.map { arrayOf<Any>(it.first, it.second) }
    }

    private lateinit var stub: StubServer

    @Before
    fun setUp() {
        stub = freshStub()
        grantLicence()
    }

    @Test
    fun showsTheNewestDrawInItsRowsAndFooter() {
        // Nine older draws shift 1 5 9 13 17 21 25 up by it - 1, wrapping past 30, with special
        // number it + 3.
        val older = (1..9).map { qlc("202500$it", listOf(1, 5, 9, 13, 17, 21, 25).map { n -> (n + it - 1) % 30 + 1 }, it + 3) }
        val newest = qlc("2025010", listOf(3, 6, 11, 19, 24, 26, 30), 8, pool = 1234567.0, sales = 5678900.0, first = 2)
        stub.setDraws("qlc", older + newest)

        val a = Robolectric.buildActivity(screen).setup().get()
        // Ten draws plus hot and cold make 12 items, so it - 3 is position 9, the newest draw.
        val row = a.row { it - 3 }   // the hot and cold rows follow the draws
        val cells = texts(row)
        assertEquals(styleId, "10", row.findViewById<TextView>(R.id.tvIssueNo).text.toString())
        // containsAll is used because styles lay the cells out differently. The special 8 is
        // included.
        assertTrue("$styleId $cells", cells.containsAll(listOf(3, 6, 11, 19, 24, 26, 30, 8).map { it.toString() }))
        idleUntil(what = "footer") { a.text(R.id.tvPrizeInfo).isNotEmpty() }
        assertEquals(styleId, "第010期一等奖2注，", a.text(R.id.tvPrizeInfo))
        // 5,678,900 shows as 567.9万 and 1,234,567 as 123.5万元, rounded to one decimal.
        assertEquals(styleId, "销售额567.9万，", a.text(R.id.tvSalesInfo))
        assertEquals(styleId, "123.5万元", a.text(R.id.tvPrizePool))
        // each zone's three best of 2 × hits + draws since the last hit (ties: the smaller number)
        assertEquals(styleId, "第011期推荐  一区 ⑤⑦⑩  二区 ⑪⑫⑮  三区 ㉓㉖㉗", a.text(R.id.tvRecommendLabel))
        assertTrue(styleId, a.text(R.id.tvCountdown).isNotBlank() && a.text(R.id.tvDate).isNotBlank())
    }
}

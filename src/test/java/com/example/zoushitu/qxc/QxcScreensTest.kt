/*
 * Runs every QXC style screen end to end on three fixed draws served by the stub. It checks the
 * newest row and the footer's next issue, recommendation, prize, sales and pool texts. Two edge
 * cases follow: an empty draw list, and a stopped stub after a first run. Screens start only after
 * grantLicence and are read once the newest row is bound. The text helper skips hidden views and
 * blank texts, so assertions see only what a viewer would.
 */
package com.example.zoushitu.qxc

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.QxcStyle3Activity
import com.example.zoushitu.activity.QxcStyle4Activity
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.styles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The QXC styles as config/StyleConfig lists them. */
val QXC_STYLES = styles("qxc")

/**
 * pool and sales default to 0.0 and first to null, so a bare call gives a draw with only its issue
 * and numbers.
 */
fun qxc(issue: String, vararg n: Int, pool: Double = 0.0, sales: Double = 0.0, first: Int? = null) =
    QxcData(issue, n.toList(), pool, sales, first)

/** The texts a view shows, in layout order. */
fun texts(v: View): List<String> = when {
    // A hidden view hides its whole subtree, even children marked visible.
    v.visibility != View.VISIBLE -> emptyList()
    // Empty texts are dropped, so blank cells never appear in the result.
    v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The test's own draws, newest first as the backend sends them. */
private val DRAWS = listOf(
    qxc("2031186", 8, 1, 7, 2, 6, 3, 12, pool = 4.56e8, sales = 2.0e7, first = 3),
    qxc("2031185", 0, 0, 0, 5, 5, 5, 9, pool = 4.0e8, sales = 1.0e7, first = 0),
    qxc("2031184", 4, 4, 9, 9, 1, 1, 0, pool = 3.0e8, sales = 1.0e7)
)

/** Starts a screen as the program does, behind a stored licence, and waits for its newest row. */
private fun start(cls: Class<out Activity>): Pair<ActivityController<out Activity>, View> {
    grantLicence()
    val c = Robolectric.buildActivity(cls).setup()
    val rv = c.get().findViewById<RecyclerView>(R.id.recyclerView)
    var row: View? = null
    idleUntil(what = "${cls.simpleName}'s newest row") {
        // DRAWS arrives newest first, yet the newest draw is expected at the last adapter
        // position, 2, so the screen lists draws oldest first.
        row = rv.findViewHolderForAdapterPosition(DRAWS.size - 1)?.itemView
        row != null
    }
    return c to row!!
}

private fun assertNewestRow(row: View) {
    val shown = texts(row)
    // The row labels its draw by the last three digits of the issue, "186".
    assertEquals("186", shown[0])
    // the seven numbers appear in order among the row's cells
    val it = shown.drop(1).iterator()
    // All checks share one iterator, and each any consumes cells up to its match, so the numbers
    // must appear in this order. For example, 12 can only be found in a cell after the one that
    // matched 3.
    assertTrue("$shown", listOf(8, 1, 7, 2, 6, 3, 12).all { n -> it.asSequence().any { s -> s == "$n" } })
}

@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class QxcScreensTest(private val styleId: String, private val cls: Class<out Activity>) {
    companion object {
        /**
         * Each run is named by its style id, the first item of the pair, and gets the activity
         * class as its second argument.
         */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun styles() = QXC_STYLES.map { arrayOf(it.first, it.second) }
    }

    @Test
    fun showsTheNewestDrawInItsRowsAndFooter() {
        freshStub().setDraws("qxc", DRAWS)
        val (c, row) = start(cls)
        assertNewestRow(row)
        val a = c.get()
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        idleUntil(what = "$styleId countdown") { text(R.id.tvCountdown).isNotBlank() }
        // The next issue is the newest, 186, plus one.
        assertEquals("第187期", text(R.id.tvNextIssue))
        assertEquals(7, texts(a.findViewById<LinearLayout>(R.id.llRecommendBalls)).size)
        // The first-prize count comes from the newest draw's first = 3.
        assertEquals("第186期一等奖3注，", text(R.id.tvPrizeInfo))
        // Sales of 2.0e7 read as 2000.0 in units of ten thousand.
        assertEquals("销售额2000.0万，", text(R.id.tvSalesInfo))
        // The pool of 4.56e8 reads as 4.56 in units of a hundred million.
        assertEquals("4.56亿元", text(R.id.tvPrizePool))
        assertTrue("clock", text(R.id.tvDate).isNotBlank())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class QxcScreenCasesTest {

    @Test
    fun withNoDrawsTheScreenSaysSo() {
        freshStub().setDraws("qxc", "[]")
        grantLicence()
        val a = Robolectric.buildActivity(QxcStyle3Activity::class.java).setup().get()
        idleUntil(what = "the no-data toast") { ShadowToast.getTextOfLatestToast() == "暂无数据" }
        // With no draws the list never gets an adapter, and the activity stays open rather than
        // finishing.
        assertNull(a.findViewById<RecyclerView>(R.id.recyclerView).adapter)
        assertTrue(!a.isFinishing)
    }

    @Test
    fun withTheStubStoppedTheScreenShowsWhatItCached() {
        val stub = freshStub().apply { setDraws("qxc", DRAWS) }
        // The first run is fully torn down, leaving only what the screen kept from the stub's
        // answer.
        start(QxcStyle4Activity::class.java).first.pause().stop().destroy()
        stub.stop()
        try {
            assertNewestRow(start(QxcStyle4Activity::class.java).second)
            // The second run must show the newest row without the network-error toast being the
            // latest one shown.
            assertTrue(ShadowToast.getTextOfLatestToast() != "网络错误，请检查连接")
        } finally {
            // Restarting the stub in finally keeps it up for later tests even when an assertion
            // fails.
            stub.start()
        }
    }
}

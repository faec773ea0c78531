/*
 * Checks the QXC screens' hot/cold, miss-count, run, sum and recommendation rules. It calls each
 * activity's private calculation by reflection on an activity that is built but never started,
 * then binds the matching adapter rows and reads the texts and colours they show. Most cases share
 * one fixed series of twelve draws, so each expected value can be traced by hand from the draw
 * list. A row is bound by creating a view holder in a bare FrameLayout and binding it at one
 * position, with no RecyclerView or screen around it.
 */
package com.example.zoushitu.qxc

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.QxcActivity
import com.example.zoushitu.activity.QxcStyle3Activity
import com.example.zoushitu.activity.QxcStyle4Activity
import com.example.zoushitu.activity.QxcStyle5Activity
import com.example.zoushitu.activity.QxcStyle6Activity
import com.example.zoushitu.adapter.QxcAdapter
import com.example.zoushitu.adapter.QxcStyle3Adapter
import com.example.zoushitu.adapter.QxcStyle4Adapter
import com.example.zoushitu.adapter.QxcStyle5Adapter
import com.example.zoushitu.adapter.QxcStyle6Adapter
import com.example.zoushitu.adapter.QxcTrendAdapter2
import com.example.zoushitu.adapter.Style3HotCold
import com.example.zoushitu.adapter.Style4HotCold
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.QxcBottomBarHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the QXC screens rest on, through the screens' own calculations and adapters. */
@RunWith(RobolectricTestRunner::class)
class QxcRulesTest {
    /**
     * The application context parents every bound row and inflates the footer.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    /** 12 draws, oldest first; positions 1-5 and 7 take v, position 6 is always 0. */
    private val vs = listOf(9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 5, 7)
    /**
     * Issues run "100" to "111"; draw 0 is 9,9,9,9,9,0,9 and draw 11 is 7,7,7,7,7,0,7. So
     * positions 1-5 and 7 share one history and position 6 never varies.
     */
    private val twelve = vs.mapIndexed { i, v -> qxc("${100 + i}", v, v, v, v, v, 0, v) }

    /** Runs an activity's own private calculation on [data]. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> calc(cls: Class<out Activity>, name: String, data: List<QxcData>): T =
        cls.getDeclaredMethod(name, List::class.java).apply { isAccessible = true }
            .invoke(Robolectric.buildActivity(cls).get(), data) as T

    /** The row an adapter shows at [pos]. */
    private fun <VH : RecyclerView.ViewHolder> row(a: RecyclerView.Adapter<VH>, pos: Int): View =
        a.onCreateViewHolder(FrameLayout(ctx), 0).also { a.onBindViewHolder(it, pos) }.itemView

    /**
     * Reads the visible, non-empty texts of one layout in a row. A hidden or blank cell drops out,
     * so the list holds only the cells that show something.
     */
    private fun cells(row: View, id: Int) = texts(row.findViewById<LinearLayout>(id))
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    /**
     * A no-op passed as every adapter's last argument.
     */
    private val none = {}

    @Test
    fun hotIsMostFrequentLatestOnTiesColdIsLeastFrequentEarliest() {
        // At position 1, 7 and 5 are each drawn twice; 7 last came at draw 11 and 5 at draw 10, so
        // 7 is hot. Position 6 is all 0, so 0 is hot there.
        val hot = listOf(7, 7, 7, 7, 7, 0, 7)
        // Among the digits seen once at position 1, 9 came first (draw 0), so it is cold. At
        // position 6 every digit but 0 ties at zero hits, and the expected cold is the smallest,
        // 1.
        val cold = listOf(9, 9, 9, 9, 9, 1, 10)   // position 7 runs 0-14: 10 never came
        // Styles 5 and 6 return an object whose type the test never names, so both digit arrays
        // are read through that object's getHotDigits and getColdDigits methods.
        for (cls in listOf(QxcStyle5Activity::class.java, QxcStyle6Activity::class.java)) {
            val h: Any = calc(cls, "calculateHotCold", twelve)
            val f = h.javaClass.getDeclaredMethod("getHotDigits") to h.javaClass.getDeclaredMethod("getColdDigits")
            // The class's simple name is the failure message, so a mismatch tells which style
            // broke.
            assertEquals(cls.simpleName, listOf(hot, cold), listOf(f.first, f.second).map { (it.invoke(h) as IntArray).toList() })
        }
        // Draw sums run 45, 40, … 0, then 25 and 35. Both 35 and 25 occur twice and the later 35
        // is hot, while 45, from the first draw, is cold. Sum tails are 5 seven times and 0 five
        // times, so 5 is hot and 1, never seen, is cold.
        val s3: Style3HotCold = calc(QxcStyle3Activity::class.java, "calculateAllHotCold", twelve)
        // dist counts a digit once per draw; sums 5v, spans v, sum tails 5 or 0, back = position 7
        assertEquals(listOf(hot, cold, 0, 9, 35, 45, 7, 9, 5, 1, 7, 10), with(s3) {
            listOf(hotLottery.toList(), coldLottery.toList(), hotDist, coldDist, hotSum, coldSum,
                hotSpan, coldSpan, hotHewei, coldHewei, hotBack, coldBack)
        })
        // Sums map to the columns checked in the sums test. The five sums of 20 and below all land
        // in column 0, making 0 the hot sum trend, while column 1 (sum 22) never fills and is the
        // expected cold.
        val s4: Style4HotCold = calc(QxcStyle4Activity::class.java, "calculateAllHotCold", twelve)
        assertEquals(listOf(hot, cold, 0, 9, 35, 45, 5, 1, 0, 1), with(s4) {
            listOf(hotLottery.toList(), coldLottery.toList(), hotDist, coldDist, hotSum, coldSum,
                hotHewei, coldHewei, hotSumTrend, coldSumTrend)
        })
        // style 2 ranks position 7 itself: the count row marks the hot digit, the run row the cold
        val a2 = QxcTrendAdapter2(twelve, 20f, 10f, 20, 30, 60, 20, false, none)
        // With twelve draws, the adapter's positions 0-11 are the draws and 12 and 13 are the two
        // summary rows. Only one cell of position 7's layout keeps visible text in each.
        assertEquals(listOf("7"), cells(row(a2, 12), R.id.layout7))
        assertEquals(listOf("10"), cells(row(a2, 13), R.id.layout7))
    }

    @Test
    fun missCountsAreDrawsSinceTheLastHit() {
        // position 1 of the last draw (v = 7): digit d was last seen at draw vs.lastIndexOf(d)
        val misses = listOf("2", "3", "4", "5", "6", "1", "8", "7", "10", "11")
        val hc: QxcActivity.HotColdNumbers = calc(QxcActivity::class.java, "calculateHotCold", twelve)
        // A miss count is 11 minus the draw where the digit was last seen at position 1. Digit 0
        // was last at draw 9, so it reads 2; 9, seen only at draw 0, reads 11; 7, drawn at draw
        // 11, reads 0.
        assertEquals(listOf(2, 3, 4, 5, 6, 1, 8, 0, 10, 11), hc.coldMatrix[0].toList())
        // Position 7 has fifteen digits; 10-14 never came, so each counts all 12 draws.
        assertEquals(listOf(12, 12, 12, 12, 12), hc.coldMatrix[6].drop(10))   // never seen: all draws
        // Draws per digit at position 1: only 5 and 7 came twice.
        assertEquals(listOf(1, 1, 1, 1, 1, 2, 1, 2, 1, 1), hc.hotMatrix[0].toList())
        val a1 = QxcAdapter(twelve, hc.hotMatrix, hc.coldMatrix, 20f, 10f, 20, 30, true, none)
        // In the newest row the hit cell shows its digit, 7, where the matrix holds 0; every other
        // cell shows the matrix's miss count.
        assertEquals(misses, cells(row(a1, 11), R.id.layout1))
        // style 3's sum tail runs 5,0,5,0,…,5,5: 0 last hit two draws back, the others never
        val s3: Style3HotCold = calc(QxcStyle3Activity::class.java, "calculateAllHotCold", twelve)
        val a3 = QxcStyle3Adapter(twelve, s3, 20f, 10f, 20, 30, true, none)
        // Digit 5, the newest tail, shows itself in its hit cell. Tails never drawn read 12, all
        // the draws, as never-seen digits do in the miss matrix.
        assertEquals(listOf("2", "12", "12", "12", "12", "5", "12", "12", "12", "12"), cells(row(a3, 11), R.id.layoutHeweiTrend))
    }

    @Test
    fun runsOfThreeAreMarkedAndStyle2CountsOddEvenRuns() {
        // Draw 1 opens with three 1s at positions 1-3, draw 2 has only a pair of 6s, and position
        // 7 is 5 in all three draws.
        val data = listOf(qxc("1", 1, 1, 1, 2, 3, 4, 5), qxc("2", 6, 6, 7, 8, 9, 0, 5), qxc("3", 3, 4, 5, 6, 7, 8, 5))
        val red = Color.parseColor("#D32F2F")
        val z = IntArray(7)
        for (a in listOf(QxcStyle5Adapter(data, z, z, 20f, 10f, 20, 30, false, none), QxcStyle6Adapter(data, z, z, 20f, 10f, 20, 30, false, none))) {
            fun hitRed(r: Int, pos: Int): Boolean {
                val ids = intArrayOf(R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4, R.id.layout5, R.id.layout6, R.id.layout7)
                // Each position's layout holds one child per digit, so the child at the drawn
                // number is the cell marked for that draw.
                val cell = row(a, r).findViewById<LinearLayout>(ids[pos]).getChildAt(data[r].numbers[pos]) as TextView
                return cell.currentTextColor == red
            }
            // three 1s side by side, three 5s down position 7; a pair of 6s is no run
            assertEquals(a.javaClass.simpleName, listOf(true, true, true, false, false, false, true, true),
                listOf(hitRed(0, 0), hitRed(0, 1), hitRed(0, 2), hitRed(0, 3), hitRed(1, 0), hitRed(1, 1), hitRed(1, 6), hitRed(2, 6)))
        }
        val a2 = QxcTrendAdapter2(data, 20f, 10f, 20, 30, 60, 20, false, none)
        // position 1 went odd, even, odd: 2 odd and 1 even, the run now 1 odd; position 2: 1, 6, 4
        assertEquals(listOf("2", "1"), cells(row(a2, 3), R.id.layout1))
        // Row 3 holds the odd and even totals and row 4 the current run, with 0 for the parity not
        // running. Position 2 ended on two evens, 6 then 4, so its run row reads 0 and 2.
        assertEquals(listOf("1", "0"), cells(row(a2, 4), R.id.layout1))
        assertEquals(listOf("1", "2"), cells(row(a2, 3), R.id.layout2))
        assertEquals(listOf("0", "2"), cells(row(a2, 4), R.id.layout2))
    }

    @Test
    fun sumsSpansAndSumTailsUseTheFirstSixNumbers() {
        // Only the first six numbers count: 8+1+7+2+6+3 = 27 and 8 − 1 = 7. Taking position 7's 12
        // in would give a sum of 39 and a span of 11.
        val d = listOf(qxc("1", 8, 1, 7, 2, 6, 3, 12))
        val r2 = row(QxcTrendAdapter2(d, 20f, 10f, 20, 30, 60, 20, false, none), 0)
        assertEquals(listOf("27", "7", "3:3"), listOf(R.id.tvSum, R.id.tvSpan, R.id.tvRatio).map { text(r2, it) })
        val s3: Style3HotCold = calc(QxcStyle3Activity::class.java, "calculateAllHotCold", d)
        val r3 = row(QxcStyle3Adapter(d, s3, 20f, 10f, 20, 30, false, none), 0)
        // Style 3's sum-tail layout shows only the tail of 27, which is 7, as its single visible
        // cell.
        assertEquals(listOf("27", "7", "7"), listOf(text(r3, R.id.tvSum), text(r3, R.id.tvSpan)) + cells(r3, R.id.layoutHeweiTrend))
        val s4: Style4HotCold = calc(QxcStyle4Activity::class.java, "calculateAllHotCold", d)
        val r4 = row(QxcStyle4Adapter(d, s4, 20f, 10f, 20, 30, false, none), 0)
        assertEquals(listOf("27", "7"), listOf(text(r4, R.id.tvSum), text(r4, R.id.tvHewei)))
        // the sum-trend columns: 0-21, 22 … 38, 39-54; the sum sits in its own column
        assertEquals("27", (r4.findViewById<LinearLayout>(R.id.layoutSumTrend).getChildAt(6) as TextView).text.toString())
        // Each sum from 22 to 38 has its own column, from 22 → 1 up to 38 → 17, so 27 lands in
        // column 6, the child read above. All sums below 22 share column 0, and all sums above 38
        // share column 18.
        assertEquals(listOf(0, 0, 1, 17, 18, 18), listOf(0, 21, 22, 38, 39, 54).map { QxcStyle4Adapter.sumToColumnIndex(it) })
    }

    @Test
    fun aLongMissedDigitIsRecommendedWhateverTheDaysRandom() {
        // Inflated without a parent, the footer is driven by the helper alone, with no activity
        // around it.
        val footer = android.view.LayoutInflater.from(ctx).inflate(R.layout.qxc_footer, null)
        val owner = object : LifecycleOwner {
            // The lifecycle is RESUMED from the start, so nothing has to move it through its
            // states first.
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        // 9 came once, 99 draws ago; 0-8 took turns since. score = times seen + 0.3 × draws missed
        // + random × 1.5 × top count: 9 scores at least 30.7, the others below 29.9
        val draws = (0 until 100).map { i -> val v = if (i == 0) 9 else (i - 1) % 9; qxc("$i", v, v, v, v, v, v, v) }
        // Draws 1-99 cycle through 0-8, so each of those digits is seen 11 times and missed by at
        // most 8 draws. That gives at most 11 + 2.4 + 16.5 = 29.9 at every position, which stays
        // under 9's 30.7.
        QxcBottomBarHelper(ctx, footer, owner).setup(draws, 30)
        assertEquals(List(7) { "9" }, texts(footer.findViewById<LinearLayout>(R.id.llRecommendBalls)))
    }
}

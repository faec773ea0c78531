/*
 * Pins the DLT statistics to hand-built draws: hot and cold counts, recommendations and footer
 * text, miss counts and colour marks for runs, and sums, spans and sum intervals. Some cases open
 * a full screen fed by the stub and read a row through dltRow, others bind the adapters or
 * DltBottomBarHelper directly to inflated views so one rule is checked without a screen. The draws
 * helper builds oldest-first lists, which are reversed to newest first before they go to the stub,
 * as the backend serves them.
 */
package com.example.zoushitu.dlt

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.example.zoushitu.DltAdapter
import com.example.zoushitu.DltAdapter2
import com.example.zoushitu.R
import com.example.zoushitu.activity.*
import com.example.zoushitu.data.DltData
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.stub.StubServer
import com.example.zoushitu.texts
import com.example.zoushitu.util.DltBottomBarHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules the DLT screens rest on, read off what the screens, adapters and footer show. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class DltRulesTest {

    /**
     * The application context, used to inflate views and build adapters outside any activity.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var stub: StubServer

    @Before
    fun setUp() {
        stub = freshStub()
        grantLicence()
    }

    /**
     * Casts the background to ColorDrawable, so a cell with any other background fails the test.
     */
    private fun View.bg() = (background as ColorDrawable).color
    private fun color(hex: String) = android.graphics.Color.parseColor(hex)
    /**
     * Keeps only numeric texts, dropping labels and empty cells.
     */
    private fun ints(v: View) = texts(v).mapNotNull { it.toIntOrNull() }
    /** Oldest first, as the screens sort them; issues 2025101.. */
    private fun draws(vararg fb: Pair<List<Int>, List<Int>>) = fb.mapIndexed { i, (f, b) -> dlt("${2025101 + i}", f, b) }

    @Test
    fun hotAndColdRanking() {
        // front zone 1..5: 2 and 4 drawn twice (4 later), 1, 3 and 5 once (5 first)
        val d = draws(listOf(2, 5, 12, 24, 33) to listOf(1, 5), listOf(2, 13, 19, 27, 34) to listOf(1, 6),
            listOf(1, 4, 14, 22, 30) to listOf(2, 7), listOf(4, 15, 20, 26, 31) to listOf(3, 8),
            listOf(3, 16, 21, 28, 35) to listOf(9, 10))
        // Reversed, so the stub receives these five draws newest first.
        stub.setDraws("dlt", d.reversed())
        // classic: hot = times drawn, cold = draws since the last hit (never drawn: all rows)
        val a = openDlt(DltActivity::class.java)
        val front = { label: String -> ints(dltRow(a, label).first.findViewById(R.id.layoutFront)) }
        // Counts for 1..6: 1 once (draw 3), 2 twice (1, 2), 3 once (5), 4 twice (3, 4), 5 once
        // (1), 6 never. Cold, as draws after the last hit: 1 → 2, 2 → 3, 3 → 0, 4 → 1, 5 → 4, 6 →
        // all 5.
        assertEquals(listOf(1, 2, 1, 2, 1, 0), front("热").take(6))
        assertEquals(listOf(2, 3, 0, 1, 4, 5), front("冷").take(6))
        // style 6: one hot and one cold per zone; ties go to the latest (hot) or earliest (cold) draw
        val s6 = openDlt(DltActivity6::class.java)
        // Only values 1..5 of the distribution row are kept, which is the zone under test.
        val zone1 = { label: String -> ints(dltRow(s6, label).first.findViewById(R.id.layoutDist)).filter { it <= 5 } }
        assertEquals(listOf(4), zone1("热"))
        assertEquals(listOf(5), zone1("冷"))
    }

    @Test
    fun recommendationsAndFooterData() {
        // The footer is inflated alone, with a FrameLayout as parent but not attached, and driven
        // by the helper with an owner already RESUMED.
        val footer = LayoutInflater.from(ctx).inflate(R.layout.dlt_footer, FrameLayout(ctx), false)
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override val lifecycle: Lifecycle get() = registry
        }
        val helper = DltBottomBarHelper(ctx, footer, owner)
        val balls = { texts(footer.findViewById(R.id.llRecommendBalls)) }
        val data = DRAWS.reversed()
        helper.setup(ctx, data, 40)
        val first = balls()
        // Fourteen children: ten front numbers, a "+" at index 10 and three back numbers.
        assertEquals(14, first.size)
        assertEquals("+", first[10])
        val front = first.take(10).map { it.toInt() }
        val back = first.drop(11).map { it.toInt() }
        // Strictly increasing means sorted with no repeats; front in 1..35, back in 1..12.
        assertTrue(first.toString(), front.zipWithNext().all { (x, y) -> x < y } && front.first() >= 1 && front.last() <= 35)
        assertTrue(first.toString(), back.zipWithNext().all { (x, y) -> x < y } && back.first() >= 1 && back.last() <= 12)
        // seeded by the date: a redraw on the same day recommends the same numbers
        helper.setup(ctx, data, 40)
        assertEquals(first, balls())

        // prize data not yet published, no sales, no pool, an issue that is not a number
        val odd = DltData("12A", NEWEST.frontNumbers, NEWEST.backNumbers, 0.0, 0.0, null, null, null, null)
        helper.setup(ctx, listOf(odd), 40)
        // A non-numeric issue gives next issue 000; prize info keeps "12A" with the pending text,
        // sales stay empty and the pool shows "--".
        assertEquals("第000期", footer.findViewById<TextView>(R.id.tvNextIssue).text.toString())
        assertEquals("第12A期奖金数据待公布，", footer.findViewById<TextView>(R.id.tvPrizeInfo).text.toString())
        assertEquals("", footer.findViewById<TextView>(R.id.tvSalesInfo).text.toString())
        assertEquals("--", footer.findViewById<TextView>(R.id.tvPrizePool).text.toString())
        helper.setupWithoutRecommend(ctx, data, 40)
        assertEquals(View.GONE, footer.findViewById<View>(R.id.recommendRow).visibility)
        // Without recommendations the row is hidden, and DRAWS' pool 8.0e8 shows divided by 1e8
        // with one decimal.
        assertEquals("8.0亿元", footer.findViewById<TextView>(R.id.tvPrizePool).text.toString())
    }

    @Test
    fun missCountsAndConsecutiveMarks() {
        val d = draws(listOf(1, 2, 3, 10, 20) to listOf(1, 5), listOf(5, 10, 21, 22, 30) to listOf(1, 6),
            listOf(6, 10, 25, 31, 33) to listOf(1, 7), listOf(7, 11, 26, 32, 34) to listOf(2, 8),
            listOf(8, 10, 27, 29, 35) to listOf(3, 9))
        val parent = FrameLayout(ctx)
        // Adapters get zeroed count arrays sized 36 and 13 so numbers 1..35 and 1..12 index them
        // directly; rows are created and bound without a RecyclerView, and cell index is the
        // number minus one.
        val heat = DltAdapter2(d, IntArray(36), IntArray(13), IntArray(36), IntArray(13), 20f, 20f, 26, 40, true)
        val rows = d.indices.map { heat.createViewHolder(parent, 0).also { h -> heat.bindViewHolder(h, it) } }
        val pink = color("#F8BBD0"); val yellow = color("#FFF176")
        // a run of three numbers in one draw is pink; two (21, 22) is not
        assertEquals(listOf(pink, pink, pink), rows[0].frontCells.take(3).map { it.bg() })
        // Index 20 is number 21: the pair 21, 22 in draw 1 stays white.
        assertEquals(color("#FFFFFF"), rows[1].frontCells[20].bg())
        // a number drawn in three draws in a row is yellow wherever it is drawn (10 front, 1 back)
        assertEquals(listOf(yellow, yellow, yellow, yellow), listOf(0, 1, 2, 4).map { rows[it].frontCells[9].bg() })
        assertEquals(yellow, rows[2].backCells[0].bg())
        // miss counts: draws since the number was last drawn
        assertEquals("1", rows[3].frontCells[9].text.toString())
        assertEquals("4", rows[4].frontCells[0].text.toString())
        assertEquals("2", rows[4].backCells[0].text.toString())

        // the classic style marks only the draws of the run itself
        val classic = DltAdapter(d, IntArray(36), IntArray(13), IntArray(36), IntArray(13), 20f, 20f, 26, 40)
        // The classic adapter marks 10 with #FFEB3B in draws 0..2 only, not in draw 4.
        val marked = d.indices.map { i -> classic.createViewHolder(parent, 0).also { classic.bindViewHolder(it, i) }.frontCells[9].bg() }
        assertEquals(listOf(0, 1, 2), marked.indices.filter { marked[it] == color("#FFEB3B") && d[it].frontNumbers.contains(10) })
    }

    @Test
    fun sumsAndSpans() {
        stub.setDraws("dlt", DRAWS)
        // newest: front 3 9 17 28 35 (sum 92, span 32), back 6 12 (sum 18, span 6); the draw before: back 1 5
        val s5 = dltRow(openDlt(DltActivity5::class.java), "130").first
        assertEquals(listOf(92, 32), ints(s5.findViewById(R.id.layoutSum)) + ints(s5.findViewById(R.id.layoutSpan)))
        val s8 = dltRow(openDlt(DltActivity8::class.java), "130").first
        val t8 = { id: Int -> s8.findViewById<TextView>(id).text.toString() }
        // Back 6 and 12 are both even, so the odd cell is empty; amplitude is 18 minus the
        // previous back sum 6, and the tail is 18 mod 10.
        assertEquals(listOf("18", "6", "", "偶", "12", "8"), listOf(R.id.tvBackSum, R.id.tvBackSpan, R.id.tvOdd, R.id.tvEven, R.id.tvAmplitude, R.id.tvTail).map(t8))
        // The back-sum distribution starts at 3, so sum 18 sits at index 15.
        assertEquals("18", texts(s8.findViewById(R.id.layoutSumDist))[18 - 3])
        assertEquals("8", texts(s8.findViewById(R.id.layoutTailDist))[8])
        val s10 = dltRow(openDlt(DltActivity10::class.java), "130").first
        // All sum 92 + 18 = 110, and the front-sum tail is 92 mod 10 = 2.
        assertEquals(listOf("110", "32", "92", "2"), listOf(R.id.tvAllSum, R.id.tvAllSpan, R.id.tvFrontSum, R.id.tvSumTail).map { s10.findViewById<TextView>(it).text.toString() })
        // The front-span distribution starts at 4, so span 32 sits at index 28.
        assertEquals("32", texts(s10.findViewById(R.id.layoutDist))[32 - 4])
        // style 7's front-sum intervals: 15-50, 51-60 … 141-150, 151-165
        val s7 = DltActivity7()
        assertEquals(listOf(0, 0, 1, 5, 10, 11, 11), listOf(15, 50, 51, 92, 150, 151, 165).map { s7.getSumIntervalIndex(it) })
    }
}

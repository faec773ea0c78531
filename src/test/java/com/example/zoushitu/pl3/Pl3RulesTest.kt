/*
 * Checks the PL3 styles' counting and marking rules in two ways. A started screen is used for the
 * hot and cold rows, the recommendation row, the footer picks and style 5's trend marks. Adapters
 * bound directly over hand-made draws are used for sums, spans, miss counts and colours. rows()
 * binds every adapter position into a new view, giving the draws first, then 热, then 冷. The hot
 * and cold input given to those adapters is zeroed, yet their 热 and 冷 rows still show counts from
 * the draws.
 */
package com.example.zoushitu.pl3

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.Pl3Activity
import com.example.zoushitu.activity.Pl3Style5Activity
import com.example.zoushitu.adapter.Pl3Adapter
import com.example.zoushitu.adapter.Pl3Adapter2
import com.example.zoushitu.adapter.Pl3Style3Adapter
import com.example.zoushitu.adapter.Pl3Styl5Adapter
import com.example.zoushitu.data.PlData
import com.example.zoushitu.freshStub
import com.example.zoushitu.pl3.Pl3ScreensTest.Companion.start
import com.example.zoushitu.text
import com.example.zoushitu.util.Pl3BottomBarHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The rules the PL3 screens rest on, through their own code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class Pl3RulesTest {

    /**
     * Issue 1 becomes "2026001", and the last two of the five digits are 0.
     */
    private fun pl(issue: Int, a: Int, b: Int, c: Int) = PlData("2026%03d".format(issue), intArrayOf(a, b, c, 0, 0))

    /** 百 1,2,2,1 · 十 5,5,6,6 · 个 0,3,3,9; sums 6,10,11,16; spans 5,3,4,8. */
    private val draws = listOf(pl(1, 1, 5, 0), pl(2, 2, 5, 3), pl(3, 2, 6, 3), pl(4, 1, 6, 9))

    /** Every row of [adapter] bound (the draws, then 热, then 冷). */
    private fun <VH : RecyclerView.ViewHolder> rows(adapter: RecyclerView.Adapter<VH>): List<View> {
        // This parent is used only for inflating and is never shown.
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        // Every position is created with view type 0 and bound as that type.
        return (0 until adapter.itemCount).map { p ->
            adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, p) }.itemView
        }
    }

    private fun View.cells(id: Int): List<TextView> =
        findViewById<LinearLayout>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }

    /**
     * Joins the first four cells, which are digits 0 to 3.
     */
    private fun View.digits(id: Int) = cells(id).take(4).joinToString(",") { it.text }

    private fun View.fill(): Int {
        // A LayerDrawable background is read from its layer 1. Any other background is read as it
        // is.
        val d = (background as? LayerDrawable)?.getDrawable(1) ?: background
        return (d as GradientDrawable).color!!.defaultColor
    }

    @Test
    fun hotColdRankingAndRecommendations() {
        freshStub().setDraws("pl", draws)
        // After four draws, position 4 is the 热 row and position 5 the 冷 row.
        val (a, hot) = start(Pl3Activity::class.java, draws.size)
        val cold = a.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(draws.size + 1)!!.itemView
        val nums = listOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3)
        // hot: most often per position, the later draw wins a tie; cold: least often, then longest gone
        assertEquals(listOf("1", "6", "3"), nums.map { hot.text(it) })
        // Digits never drawn tie, and the smallest wins: 0 for 百 and 十. For 个 it is 1, because 0
        // was drawn once.
        assertEquals(listOf("0", "0", "1"), nums.map { cold.text(it) })
        // sum, tail and span: the value seen most often, the smallest on a tie
        assertEquals(listOf("6", "6", "3"), listOf(R.id.tvSum, R.id.tvSumTail, R.id.tvSpan).map { hot.text(it) })
        // the recommendation row offers the hot digits after its 3 fixed children
        val rec = a.findViewById<HorizontalScrollView>(R.id.recommendRow).getChildAt(0) as LinearLayout
        assertEquals(listOf("1", "6", "3"), (3 until rec.childCount).map { (rec.getChildAt(it) as TextView).text.toString() })
        // the footer's picks: 3 different digits per position and 3 sums, the same all day
        val label = a.findViewById<TextView>(R.id.tvRecommendLabel)
        val first = label.text.toString()
        // Four comma lists, one after each of the labels 百位, 十位, 个位 and 和值.
        val picks = Regex("""百位(.*); 十位(.*); 个位(.*); 和值(.*)""").find(first)!!.groupValues.drop(1)
            .map { g -> g.split(",").map { it.toInt() } }
        // Digits must lie in 0-9 and sums in 0-27.
        picks.forEachIndexed { i, p -> assertEquals(first, 3, p.distinct().count { it in 0..(if (i == 3) 27 else 9) }) }
        // Running the footer setup again over the same draws must leave the label unchanged.
        Pl3BottomBarHelper(a, a.findViewById(R.id.footerBar), a as Pl3Activity).setup(draws)
        assertEquals(first, label.text.toString())
        // style 5 marks the 3 most and least frequent sum tails and spans (ties: the smaller value)
        val (a5, hot5) = start(Pl3Style5Activity::class.java, draws.size)
        val cold5 = a5.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(draws.size + 1)!!.itemView
        fun View.marked(id: Int) = cells(id).filter { it.text.isNotEmpty() }.joinToString(",") { it.text }
        // Hot tails are 6 (twice), then 0 and 1 (once each). Hot spans 3,4,5 are the smallest of
        // four spans seen once. Cold spans 0,1,2 are the smallest never seen.
        assertEquals(listOf("0,1,6", "3,4,5", "0,1,2"),
            listOf(hot5.marked(R.id.layoutSumTailTrend), hot5.marked(R.id.layoutSpanTrend), cold5.marked(R.id.layoutSpanTrend)))
    }

    @Test
    fun sumsSpansAndMissCounts() {
        // The hot and cold input is all zeros and empty sets.
        val hc = Pl3Adapter.HotColdPl3(IntArray(3), IntArray(3), emptySet(), emptySet(), 0, 0, 0, 0, 0, 0)
        val r = rows(Pl3Adapter(draws, hc, 20f, 20f, 30, 40, 30, true) {})
        // Draw 4 is 1,6,9: sum 16, tail 6 and span 9-1 = 8.
        assertEquals(listOf("16", "6", "8"), listOf(R.id.tvSum, R.id.tvSumTail, R.id.tvSpan).map { r[3].text(it) })
        // a cell shows the drawn digit, or the draws since that digit last came (百 / any position)
        assertEquals("4,1,1,4", r[3].digits(R.id.layoutBai))
        // In any position, 0 last came in draw 1 (in 个), so it shows 3. 2 and 3 came in draw 3. 1
        // is drawn.
        assertEquals("3,1,1,1", r[3].digits(R.id.layoutDist))
        // 热 counts the draws holding each digit, 冷 the draws since its last
        assertEquals("0,2,2,0", r[4].digits(R.id.layoutBai))
        // Across all positions, 0 came in draw 1, 1 in draws 1 and 4, and 2 and 3 in draws 2 and
        // 3.
        assertEquals("1,2,2,2", r[4].digits(R.id.layoutDist))
        // The 冷 row equals the newest row's misses, with 0 for the digits just drawn.
        assertEquals("4,0,1,4", r[5].digits(R.id.layoutBai))
        assertEquals("3,0,1,1", r[5].digits(R.id.layoutDist))
    }

    @Test
    fun triplesAndPairsAreMarked() {
        // 777 is a 豹子, 414 is a 对子 on 百 and 个, and 123 is neither.
        val marks = listOf(pl(1, 7, 7, 7), pl(2, 4, 1, 4), pl(3, 1, 2, 3))
        val red = Color.parseColor("#D32F2F")
        val orange = Color.parseColor("#FF6D00")
        val plain = Color.WHITE
        val nums = listOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3)
        val s3 = Pl3Style3Adapter.HotColdPl3S3(IntArray(3), IntArray(3), emptySet(), emptySet(), 0, 0, 0, 0, 0, 0)
        val s5 = Pl3Styl5Adapter.HotColdPl3S3(IntArray(3), IntArray(3), emptySet(), emptySet(), emptySet(), emptySet(), 0, 0, 0, 0, 0, 0)
        val style5 = rows(Pl3Styl5Adapter(marks, s5, 20f, 20f, 30, 40, 30) {})
        for (r in listOf(rows(Pl3Style3Adapter(marks, s3, 20f, 20f, 30, 40, 30) {}), style5)) {
            // 豹子 red, 对子 orange on the paired positions only, in the numbers and the position grids
            assertEquals(listOf(red, red, red, orange, plain, orange, plain, plain, plain),
                r.take(3).flatMap { row -> nums.map { row.findViewById<View>(it).fill() } })
            // In 414, the 十 digit 1 keeps the plain hit colour instead of orange.
            assertEquals(listOf(orange, Color.parseColor("#E3F2FD"), orange),
                listOf(R.id.layoutBai to 4, R.id.layoutShi to 1, R.id.layoutGe to 4).map { (g, d) -> r[1].cells(g)[d].fill() })
            // the sum-tail trend: 1+2+3 = 6
            assertEquals("6", r[2].cells(R.id.layoutSumTailTrend)[6].text.toString())
        }
        // style 5's span trend: 3-1 = 2
        assertEquals("2", style5[2].cells(R.id.layoutSpanTrend)[2].text.toString())
        // the distribution grids of styles 1 and 2: a digit drawn 3 or 2 times stands out
        val hc = Pl3Adapter.HotColdPl3(IntArray(3), IntArray(3), emptySet(), emptySet(), 0, 0, 0, 0, 0, 0)
        val zone = Color.parseColor("#FFF8E1")
        // Reads row 0's digit 7 (drawn three times), and row 1's digits 4 (drawn twice) and 1
        // (drawn once).
        fun dist(r: List<View>) = listOf(r[0] to 7, r[1] to 4, r[1] to 1).map { (row, d) -> row.cells(R.id.layoutDist)[d].fill() }
        // Pl3Adapter colours both repeats red.
        assertEquals(listOf(red, red, zone), dist(rows(Pl3Adapter(marks, hc, 20f, 20f, 30, 40, 30) {})))
        // Pl3Adapter2 marks three of a digit orange and two #E91E63. A single digit keeps #FFF8E1
        // in both adapters.
        assertEquals(listOf(orange, Color.parseColor("#E91E63"), zone), dist(rows(Pl3Adapter2(marks, hc, 20f, 20f, 30, 40, 30) {})))
    }
}

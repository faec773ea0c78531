/*
 * Gives the stub server draws built so that each rule's outcome can be worked out by hand, starts
 * style screens with the shared helpers, and reads single cells, fill colours and the
 * recommendation footer. Draw rows sit oldest first at adapter positions from 0, and the hot and
 * cold rows follow them, so negative positions reach the summary rows. Both tests set the draws
 * before any screen starts.
 */
package com.example.zoushitu.pl35

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import com.example.zoushitu.R
import com.example.zoushitu.activity.Pl35Activity
import com.example.zoushitu.activity.Pl35Activity2
import com.example.zoushitu.activity.Pl35Style3Activity
import com.example.zoushitu.activity.Pl35Style4Activity
import com.example.zoushitu.activity.Pl35Style5Activity
import com.example.zoushitu.activity.Pl35Style6Activity
import com.example.zoushitu.activity.Pl35Style7Activity
import com.example.zoushitu.freshStub
import com.example.zoushitu.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the PL3/5 screens draw with, read off their rows and footers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class Pl35RulesTest {

    /**
     * Indexed by position 0 to 4; each group holds ten cells, one per digit, so child d of group p
     * is the cell for digit d in that position.
     */
    private val posIds = intArrayOf(R.id.layoutPos1, R.id.layoutPos2, R.id.layoutPos3, R.id.layoutPos4, R.id.layoutPos5)

    @Test
    fun hotColdRankingRunsOfThreeAndTheDaysRecommendation() {
        // position p of draw i holds (s[i] + p) % 10: 5 leads (3 hits), 7 was seen longest ago, 8 runs twice, 5 three times
        val s = intArrayOf(7, 0, 1, 2, 3, 4, 6, 8, 8, 9, 5, 5, 5, 0)
        // The list runs newest first, issue 25213 for i = 13 down to 25200. The screen places draw
        // i at adapter position i, so row(i) below is draw i.
        freshStub().setDraws("pl", s.indices.reversed().map { i -> draw("25${200 + i}", *IntArray(5) { (s[i] + it) % 10 }) })

        val style1 = startScreen(Pl35Activity::class.java).get()
        assertEquals(listOf("5", "6", "7", "8", "9"), style1.row(-2).nums())  // hot: most hits per position
        // Every digit of s is hit at least once, and 7 is the one whose latest hit is oldest (draw
        // 0), so position p shows (7 + p) % 10.
        assertEquals(listOf("7", "8", "9", "0", "1"), style1.row(-1).nums())  // cold: longest miss per position

        val style5 = startScreen(Pl35Style5Activity::class.java).get()
        assertEquals(listOf("5", "6", "7", "8", "9"), style5.row(-2).nums())
        // The hit counts in s are 0:2, 5:3 and 8:2, with every other digit once. In position p,
        // digit d stands for the s value (d - p) mod 10. So position 2 passes over 0 (s value 8,
        // two hits) and takes 1 (s value 9, one hit).
        assertEquals(listOf("1", "0", "1", "0", "0"), style5.row(-1).nums())  // cold: fewest hits, lowest digit on ties
        // the same digit three draws running in a position is marked yellow, the draws around it are not
        val yellow = Color.parseColor("#FFEB3B")
        for (i in 7..13) for (p in 0..4) {
            // This is the cell of the digit that draw i holds in position p. The range takes in
            // draws 7 and 8, a run of two 8s, and draw 13, which comes after the run of 5s.
            // Neither may be marked.
            val cell = style5.row(i).findViewById<LinearLayout>(posIds[p]).getChildAt((s[i] + p) % 10)
            assertEquals("draw $i position $p", i in 10..12, fill(cell) == yellow)
        }

        // recommendation: three different digits per position, the same all day on every style
        val rec = style1.text(R.id.tvRecommend)
        assertEquals(rec, style5.text(R.id.tvRecommend))
        // Removing the fixed prefix leaves five picks of the form label then d,d,d, joined by ";
        // ".
        val picks = rec.removePrefix(" 大数据推荐: ").split("; ")
        assertEquals(listOf("一位", "二位", "三位", "四位", "五位"), picks.map { it.take(2) })
        assertTrue(rec, picks.all { p -> p.drop(2).split(",").let { d -> d.size == 3 && d.toSet().size == 3 && d.all { it.single().isDigit() } } })
    }

    @Test
    fun sumsSpansPatternsAndPairs() {
        // Newest first: draw 25302 is 5 2 5 0 9, whose first three digits hold the pair 5.
        freshStub().setDraws("pl", listOf(draw("25302", 5, 2, 5, 0, 9), draw("25301", 1, 2, 3, 4, 6)))

        // style 1: PL3 sum and span; the 组三 pair digit is white on red in the distribution
        val style1 = startScreen(Pl35Activity::class.java).get().row(-3)
        // The PL3 sum is 5 + 2 + 5 = 12 and its span is 5 - 2 = 3.
        assertEquals("12" to "3", style1.text(R.id.tvSum) to style1.text(R.id.tvSpan))
        val dist = style1.findViewById<LinearLayout>(R.id.layoutDist)
        val pair = dist.getChildAt(5) as TextView
        assertEquals(Color.WHITE to Color.parseColor("#D32F2F"), pair.currentTextColor to fill(pair))
        // Digit 2, drawn once in the PL3 part, keeps a white fill.
        assertEquals(Color.WHITE, fill(dist.getChildAt(2)))

        // style 2 sums all five digits
        val style2 = startScreen(Pl35Activity2::class.java).get().row(-3)
        // 5 + 2 + 5 + 0 + 9 = 21, and the span is 9 - 0 = 9.
        assertEquals("21" to "9", style2.text(R.id.tvSum) to style2.text(R.id.tvSpan))
        // styles 3 and 4 mark the PL3 and the PL5 span in their distribution
        assertEquals(List(10) { if (it == 3) "3" else "" }, startScreen(Pl35Style3Activity::class.java).get().row(-3).cells(R.id.layoutDist))
        assertEquals(List(10) { if (it == 9) "9" else "" }, startScreen(Pl35Style4Activity::class.java).get().row(-3).cells(R.id.layoutDist))

        // style 6: small:big and odd:even of PL3 and PL5, the 组三 pattern, span and sum-tail cells
        val style6 = startScreen(Pl35Style6Activity::class.java).get().row(-3)
        // Small means 0 to 4. The PL3 part 5 2 5 gives one small to two big and two odd to one
        // even. All five digits give 2:3 and 3:2.
        assertEquals(listOf("12", "3", "1:2", "2:1", "21", "9", "2:3", "3:2"),
            listOf(R.id.tvSum, R.id.tvSpan, R.id.tvPl3SmallBig, R.id.tvPl3OddEven,
                R.id.tvPl5Sum, R.id.tvPl5Span, R.id.tvPl5SmallBig, R.id.tvPl5OddEven).map { style6.text(it) })
        assertEquals(listOf("", "三", ""), style6.cells(R.id.layoutPl3Pattern))
        // style 7 marks the pair as 组三 too
        assertEquals(listOf("", "3", ""), startScreen(Pl35Style7Activity::class.java).get().row(-3).cells(R.id.layoutPl3Form))
        assertEquals(3, style6.cells(R.id.layoutPl3SpanDist).indexOfFirst { it.isNotEmpty() })
        // Index 1 is the last digit of the five-digit sum 21, not of the PL3 sum 12.
        assertEquals(1, style6.cells(R.id.layoutSumTail).indexOfFirst { it.isNotEmpty() })
    }
}

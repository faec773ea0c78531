/*
 * Checks SSQ statistics and rules. Hot/cold counts and runs of consecutive numbers are computed
 * through `Probe`, which calls SSQActivity's statistics methods directly on an instance that is
 * never launched. The recommendation label and the style-7 hot and cold rows are checked on real
 * activities fed by `freshStub()` draws. The mapping from red sums to ranges and tails is checked
 * on Style7OverlayView's static helpers. In the statistics inputs the last item in the list is
 * treated as the newest draw.
 */
package com.example.zoushitu.ssq

import com.example.zoushitu.R
import com.example.zoushitu.activity.SSQActivity
import com.example.zoushitu.activity.SSQStyle7Activity
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.text
import com.example.zoushitu.view.Style7OverlayView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Reaches the screens' own statistics. */
class Probe : SSQActivity() {
    /**
     * `calculateHotCold` and `calculateConsecutive` are reached through a subclass; `Probe()` is
     * only constructed, never started as an activity.
     */
    fun hotCold(d: List<SSQItem>) = calculateHotCold(d)
    fun consecutive(d: List<SSQItem>) = calculateConsecutive(d)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SSQRulesTest {

    /** Oldest first: each draw's numbers in its own places of the three zones. */
    private val draws = listOf(
        ssq("2025001", "01,02,12,13,23,24", "01"),
        ssq("2025002", "05,06,16,17,27,28", "05"),
        ssq("2025003", "09,10,20,21,31,32", "09"),
    )

    @Before
    fun setUp() = grantLicence()

    @Test
    fun hotCountsHitsAndColdCountsDrawsSinceTheLastHit() {
        val hc = Probe().hotCold(listOf(
            SSQItem("1", listOf(3, 7, 12, 20, 25, 33), listOf(4)),
            SSQItem("2", listOf(3, 8, 12, 21, 26, 30), listOf(9)),
            SSQItem("3", listOf(3, 9, 13, 22, 27, 31), listOf(4)),
        ))
        // hotRed counts appearances: 3 is in all three draws (3), 12 is in draws 1 and 2 (2), 7
        // and 13 are in one draw each (1), and 1 is never drawn (0).
        assertEquals(listOf(3, 2, 1, 1, 0), listOf(3, 12, 7, 13, 1).map { hc.hotRed[it] })
        // coldRed counts draws after the last hit, with the last list item newest: 3 and 13 are in
        // draw 3 (0), 12 is last in draw 2 (1), 7 only in draw 1 (2), and 1 is never drawn, giving
        // the full count of 3.
        assertEquals(listOf(0, 1, 2, 0, 3), listOf(3, 12, 7, 13, 1).map { hc.coldRed[it] })
        // Blues are checked the same way: 4 hits twice and 9 once. Then cold: 4 was in the newest
        // draw (0), 9 one draw back (1), and 16 never (3).
        assertEquals(listOf(2, 1, 0, 1, 3), listOf(4, 9).map { hc.hotBlue[it] } + listOf(4, 9, 16).map { hc.coldBlue[it] })
    }

    @Test
    fun runsOfThreeAreMarkedInADrawAndDownAColumn() {
        val cc = Probe().consecutive(listOf(
            SSQItem("1", listOf(5, 6, 7, 10, 11, 20), listOf(1)),
            SSQItem("2", listOf(1, 14, 20, 24, 30, 33), listOf(1)),
            SSQItem("3", listOf(2, 4, 20, 22, 30, 32), listOf(1)),
        ))
        // Only the three-in-a-row 5, 6, 7 in draw 0 is marked, as (row, number) pairs; the pair
        // 10, 11 is too short.
        assertEquals(setOf(0 to 5, 0 to 6, 0 to 7), cc.rowHighlights)
        // 20 is in every draw, so its column is marked in rows 0–2; 30 appears in only two draws
        // and is not marked.
        assertEquals(setOf(0 to 20, 1 to 20, 2 to 20), cc.colHighlights)
    }

    @Test
    fun recommendationScoresTwiceTheHitsPlusTheMissWhateverOrderTheServerSends() {
        // The draws are listed oldest first, so the result must not depend on the order in which
        // they are served.
        freshStub().setDraws("ssq", draws)
        val controller = Robolectric.buildActivity(SSQActivity::class.java).setup()
        val a = controller.get()
        idleUntil(what = "recommendation") { a.text(R.id.tvRecommendLabel).isNotEmpty() }
        // With score = 2×hits + miss, where miss is draws since the last hit (3 if never drawn):
        // in the first zone, 1 and 2 score 2+2=4, 5 and 6 score 3, and 9 and 10 score 2. The
        // second and third zones work the same way for 12/13 and 23/24. For blues, 1 scores 4, and
        // 2 comes from the numbers tied at 3. The issue shown is one past the newest, 2025004.
        assertEquals("第2025004期推荐  一区 ①②  二区 ⑫⑬  三区 ㉓㉔  蓝球 ①②  ", a.text(R.id.tvRecommendLabel))
        controller.destroy()
    }

    @Test
    fun everyRedSumHasOneRangeAndTail() {
        // 21 (1+…+6) and 183 (28+…+33) are the smallest and largest possible sums of six distinct
        // reds from 1–33.
        for (sum in 21..183) {
            val i = Style7OverlayView.sumToRangeIndex(sum)
            // Each of the 12 ranges must contain every sum that maps to it.
            assertTrue("$sum", i in 0..11 && sum in Style7OverlayView.rangeOf(i))
            assertEquals(sum % 10, Style7OverlayView.sumToTail(sum))
        }
        // The first range ends at 49, the last starts at 150, and the ten ranges between share
        // 50–149.
        assertEquals(listOf(0, 1, 10, 11), listOf(49, 50, 149, 150).map { Style7OverlayView.sumToRangeIndex(it) })
    }

    @Test
    fun style7RanksDrawnNumbersSumsRangesAndTails() {
        freshStub().setDraws("ssq", listOf(
            ssq("2025001", "01,02,03,04,05,06", "01"),
            ssq("2025002", "01,02,03,04,05,16", "01"),
            ssq("2025003", "10,20,30,31,32,33", "02"),
        ))
        val controller = Robolectric.buildActivity(SSQStyle7Activity::class.java).setup()
        // Builds the 22 cells after the first nine entries of a row, all empty except at the given
        // indices, so the expectation fixes which cells are filled as well as their text.
        fun cells(vararg at: Pair<Int, String>) = Array(22) { "" }.also { at.forEach { (i, t) -> it[i] = t } }.toList()
        // Reds 1–5 are the only reds drawn twice, and blue 1 is the only blue drawn twice; the
        // first draw's reds 1–6 sum to 21.
        assertEquals(listOf("热", "1", "2", "3", "4", "5", "6", "1", "21") + cells(0 to "21", 13 to "1"),
            rowTexts(controller.get(), "热"))
        assertEquals(listOf("冷", "10", "20", "30", "31", "32", "6", "2", "21") + cells(11 to "150", 18 to "6"),
            rowTexts(controller.get(), "冷"))
        controller.destroy()
    }
}

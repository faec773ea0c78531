/*
 * Runs every FC3D screen in FC3D_STYLES against three stub draws and checks the newest row and the
 * header and footer texts. It then moves the main looper past the scheduled refresh and checks
 * that a fourth draw becomes the newest row. fc3dDraws builds the data, and startScreen gets a
 * screen past the licence check and waits for its rows. row turns "draws back from the newest"
 * into an adapter position. The draws must be on the stub before startScreen, because the screen
 * fetches while it starts.
 */
package com.example.zoushitu.fc3d

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.styles
import com.example.zoushitu.text
import com.example.zoushitu.util.AutoRefreshHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The FC3D screens as config/StyleConfig.kt lists them: style id and screen. */
val FC3D_STYLES = styles("fc3d")

/** The test's draws, oldest first, issues 2025145 on; only the newest has sales. */
fun fc3dDraws(vararg numbers: String) = numbers.mapIndexed { i, n ->
    FC3DData("2025${145 + i}", n, "2025-05-${10 + i}", if (i == numbers.lastIndex) 234_560_000.0 else 0.0)
}

/** Starts [cls] as the program does, past the licence check, and waits for its table. */
fun <A : Activity> startScreen(cls: Class<A>): A {
    // The licence is stored before the activity is built, so the screen gets past its check.
    grantLicence()
    val screen = Robolectric.buildActivity(cls).setup().get()
    // Rows are bound only after the fetch completes, so this polls until row 0, the newest draw,
    // exists instead of reading it straight after setup.
    idleUntil(what = "${cls.simpleName}'s rows") { row(screen, 0) != null }
    return screen
}

/** The data row [back] draws before the newest; -1 is the 热 row and -2 the 冷 row. */
fun row(screen: Activity, back: Int): View? {
    val rv = screen.findViewById<RecyclerView>(R.id.recyclerView)
    // Before the data arrives the adapter is null, so null is returned and idleUntil keeps
    // polling.
    val count = rv.adapter?.itemCount ?: return null
    // The last two positions are the 热 and 冷 rows. With three draws itemCount is 5, so back 0
    // gives position 2, -1 gives 3 and -2 gives 4. The result is null while that holder is not
    // laid out.
    return rv.findViewHolderForAdapterPosition(count - 3 - back)?.itemView
}

/**
 * The child is cast to TextView, so a zone holding any other view throws.
 */
fun View.cell(zone: Int, index: Int) = findViewById<ViewGroup>(zone).getChildAt(index) as TextView

/** The digits a row shows in its position zones (or its number cells): "774". */
fun View.drawnDigits() = listOf(R.id.layout1, R.id.layout2, R.id.layout3, R.id.layoutPrizeNums)
    .mapNotNull { findViewById<ViewGroup>(it) }
    .flatMap { zone -> (0 until zone.childCount).map { (zone.getChildAt(it) as TextView).text } }
    .filter { it.isNotEmpty() }.joinToString("")

/**
 * Every run uses a landscape 1280x720 dp configuration.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class Fc3dScreensTest(private val styleId: String, private val screen: Class<out Activity>) {

    companion object {
        /**
         * Each pair becomes the constructor's styleId and screen, and "{0}" names the run by its
         * style id.
         */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun styles() = FC3D_STYLES.map { arrayOf<Any>(it.first, it.second) }
    }

    // Each test instance builds its stub here, before @Before fills it.
    private val stub = freshStub()

    // These are issues 2025145 to 2025147, oldest first. Only the newest, 7,7,4, carries sales.
    @Before
    fun draws() = stub.setDraws("fc3d", fc3dDraws("1,2,3", "0,5,8", "7,7,4"))

    @Test
    fun showsTheNewestDrawAndRefreshesAtDrawTime() {
        val s = startScreen(screen)
        val newest = row(s, 0)!!
        // Issue 2025147 shows only as "47".
        assertEquals("47", newest.text(R.id.tvIssueNo))
        assertEquals("774", newest.drawnDigits())
        // The sum is 7+7+4 = 18 and the span is 7-4 = 3.
        assertEquals("18" to "3", newest.text(R.id.tvSum) to newest.text(R.id.tvSpan))
        // The two sevens make the draw a 对子, which the header names after the digits.
        assertEquals("第147期 开奖号码: 7 7 4 (对子)  和值:18 跨度:3", s.text(R.id.tvPrizeInfo))
        // 234,560,000 is 2.3456 亿, shown rounded to two places as 2.35.
        assertEquals("本期销售额：2.35亿元", s.text(R.id.fc_sales))
        // The next issue after 147 is recommended; text after the double space is ignored.
        assertEquals("第148期推荐", s.text(R.id.tvRecommendLabel).substringBefore("  "))
        // These texts fill in later than the rows, so they are waited for rather than read at
        // once.
        idleUntil(what = "countdown and clock") { s.text(R.id.tvCountdown).endsWith("停止销售") && s.text(R.id.tvDate).isNotEmpty() }

        // at 21:45 the screen reloads and shows the draw that came in meanwhile
        stub.setDraws("fc3d", fc3dDraws("1,2,3", "0,5,8", "7,7,4", "9,0,2"))
        // idleFor moves the looper clock by the helper's wait until 21:45 plus a minute, so the
        // refresh scheduled for that time runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoRefreshHelper.millisUntil(21, 45) + 60_000))
        // The wait ends once the newest row shows issue 2025148.
        idleUntil(what = "the new draw") { row(s, 0)?.text(R.id.tvIssueNo) == "48" }
        assertEquals("902", row(s, 0)!!.drawnDigits())
        // 9+0+2 = 11 and 9-0 = 9. The three digits differ, so no 对子 tag follows them.
        assertEquals("第148期 开奖号码: 9 0 2  和值:11 跨度:9", s.text(R.id.tvPrizeInfo))
    }
}

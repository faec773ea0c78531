/*
 * Tests the PL35 screens. A failing fetch gives an error toast, and an empty draw list leaves the
 * table empty once the loading overlay fades. A screen started with the stub stopped shows what an
 * earlier screen cached. Styles 1 and 2 redraw on resume after their display settings change. Each
 * test feeds the stub before any screen starts.
 */
package com.example.zoushitu.pl35

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.Pl35Activity
import com.example.zoushitu.activity.Pl35Activity2
import com.example.zoushitu.activity.Pl35Style4Activity
import com.example.zoushitu.activity.Pl35Style6Activity
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.text
import com.example.zoushitu.util.StylePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class Pl35FamilyTest {

    /**
     * Listed newest first: 25102, then 25101.
     */
    private val draws = listOf(draw("25102", 4, 4, 7, 0, 9), draw("25101", 1, 2, 3, 4, 5))

    @Test
    fun aFailedFetchSaysSoAndNoDrawsLeaveTheTableEmpty() {
        val stub = freshStub()
        grantLicence()
        // The route fails after the licence is stored and before the screen starts.
        stub.failRoute("api/lottery.php")
        Robolectric.buildActivity(Pl35Activity::class.java).setup()
        idleUntil(what = "the error toast") { ShadowToast.getTextOfLatestToast() == "网络错误，请检查连接" }

        // reset clears the failure before the empty list is served.
        stub.reset()
        stub.setDraws("pl", emptyList<Any>())
        val empty = Robolectric.buildActivity(Pl35Style6Activity::class.java).setup().get()
        val overlay = empty.findViewById<View>(R.id.loadingOverlay)
        // the loading overlay fades out (300 ms of the looper's clock) and the table stays empty
        idleUntil(what = "the overlay to go") {
            // Each poll advances the looper clock by 100 ms, so three polls cover the fade.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); overlay.visibility == View.GONE
        }
        // No adapter is set for an empty list.
        assertNull(empty.findViewById<RecyclerView>(R.id.recyclerView).adapter)
        assertFalse(empty.isFinishing)
    }

    @Test
    fun withTheStubStoppedAScreenShowsTheDrawsItCachedBefore() {
        val stub = freshStub()
        stub.setDraws("pl", draws)
        // This screen fetches while the stub runs, so the draws get cached.
        startScreen(Pl35Activity::class.java)
        stub.stop()
        try {
            // Started with the stub stopped, so its rows come from the cache.
            val a = startScreen(Pl35Style4Activity::class.java).get()
            assertEquals("2", a.row(-3).text(R.id.tvIssueNo))
            // These are the five digits of the newest draw, 25102.
            assertEquals(listOf("4", "4", "7", "0", "9"), a.row(-3).nums())
            assertEquals("第102期排列3直选中7注|排列5一等奖中3注", a.text(R.id.tvPrizeInfo))
        } finally {
            // The stub is restarted even when an assertion fails.
            stub.start()
        }
    }

    @Test
    fun styles1And2RedrawOnResumeWhenTheirDisplaySettingsChanged() {
        freshStub().setDraws("pl", draws)
        for (cls in listOf(Pl35Activity::class.java, Pl35Activity2::class.java)) {
            // Saved before each start, with miss counts off.
            StylePrefs.saveDisplayConfig(RuntimeEnvironment.getApplication(), "pl", DisplayConfig(showMissCount = false))
            val c = startScreen(cls)
            val a = c.get()
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.recommendRow).visibility)
            // Only 9, the digit drawn in position 5 of 25102, has text.
            assertEquals(listOf("", "", "", "", "", "", "", "", "", "9"), a.row(-3).cells(R.id.layoutPos5))

            // Saved while the screen runs, so the screen sees the change only on resume.
            StylePrefs.saveDisplayConfig(a, "pl", DisplayConfig(showRecommend = false, showMissCount = true))
            // Pausing and then resuming the screen triggers the redraw.
            c.pause().resume()
            // Cell 0 gets text once the redraw has run.
            idleUntil(what = "miss counts") { a.row(-3).cells(R.id.layoutPos5)[0].isNotEmpty() }
            // misses count the draws since a digit's last hit: 5 came one draw before, the rest never
            assertEquals(listOf("2", "2", "2", "2", "2", "1", "2", "2", "2", "9"), a.row(-3).cells(R.id.layoutPos5))
            assertEquals(View.GONE, a.findViewById<View>(R.id.recommendRow).visibility)
            // The screen is torn down so the next class in the loop starts alone.
            c.pause().stop().destroy()
        }
    }
}

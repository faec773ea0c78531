/*
 * Covers two sports-screen failure paths. In the first, an answer flagged unsuccessful must be
 * toasted while the screen stays open and empty. In the second, the goals screen is started again
 * after the stub stops and must still show the days its first run received. Each test starts from
 * a stored licence and no goals cache file.
 */
package com.example.zoushitu.sports

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.BasketballActivity
import com.example.zoushitu.activity.GoalsActivity
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SportsFamilyTest {

    private val stub = freshStub()

    @Before
    fun setUp() {
        grantLicence()
        // Removing the goals cache keeps a previous test's days from showing.
        RuntimeEnvironment.getApplication().deleteFile("cache_goals.json")
    }

    @Test
    fun anAnswerWithoutSuccessIsToldAndTheScreenStays() {
        stub.setSports("basketball", basketballBody(false, "暂无赛事"))
        val a = Robolectric.buildActivity(BasketballActivity::class.java).setup().get()
        idleUntil(what = "the toast") { ShadowToast.getTextOfLatestToast() == "加载失败: 暂无赛事" }
        // The extra half second lets the loading overlay's fade finish before its visibility is
        // read.
        pass(500)
        assertEquals(View.GONE, a.findViewById<View>(R.id.loadingOverlay).visibility)
        assertEquals(0, a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertFalse(a.isFinishing)
    }

    @Test
    fun withTheStubDownGoalsShowsTheDaysItCached() {
        stub.setDraws("goals", goalDays(listOf(3, 1, 4, 1, 5, 7, 2)))
        // Four rows are one day plus three summary rows; waiting for them lets the first run
        // finish before it is destroyed.
        Robolectric.buildActivity(GoalsActivity::class.java).setup().also { rows(it.get(), 4) }.destroy()
        stub.stop()
        try {
            val a = Robolectric.buildActivity(GoalsActivity::class.java).setup().get()
            // drop(1) skips the date cell; the day's 7 goals show as "7+".
            assertEquals(listOf("3", "1", "4", "1", "5", "7+", "2"), rows(a, 4)[0].filter { it.isNotEmpty() }.drop(1))
        } finally {
            stub.start()
        }
    }
}

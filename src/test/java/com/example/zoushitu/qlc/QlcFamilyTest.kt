/*
 * Covers how QLC screens load. The cases are an empty draw list, falling back to draws cached by
 * an earlier screen when the stub is stopped, and a new fetch replacing cached draws without
 * adding a second trend-line decoration. A screen meant to leave a cache is read until a row
 * appears, then taken through pause, stop and destroy before the next one starts.
 */
package com.example.zoushitu.qlc

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.QLCActivity
import com.example.zoushitu.activity.QLCActivity5
import com.example.zoushitu.activity.QLCActivity6
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.stub.StubServer
import com.example.zoushitu.text
import com.example.zoushitu.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class QlcFamilyTest {

    private lateinit var stub: StubServer

    @Before
    fun setUp() {
        stub = freshStub()
        grantLicence()
    }

    @Test
    fun saysSoWhenTheStubHasNoDraws() {
        stub.setDraws("qlc", emptyList<Any>())
        val a = Robolectric.buildActivity(QLCActivity::class.java).setup().get()
        // An empty list is reported by toast. The screen stays open with no adapter and an empty
        // prize line.
        idleUntil(what = "toast") { ShadowToast.getTextOfLatestToast() == "暂无数据" }
        assertFalse(a.isFinishing)
        assertNull(a.findViewById<RecyclerView>(R.id.recyclerView).adapter)
        assertEquals("", a.text(R.id.tvPrizeInfo))
    }

    @Test
    fun showsTheDrawsItCachedWhenTheStubIsStopped() {
        stub.setDraws("qlc", listOf(qlc("2025040", listOf(2, 4, 8, 16, 20, 22, 29), 1, first = 3),
            qlc("2025041", listOf(5, 7, 9, 12, 18, 25, 27), 30, first = 1)))
        val first = Robolectric.buildActivity(QLCActivity6::class.java).setup()
        // Waiting for row 1 makes sure the draws were fetched before the screen is destroyed.
        first.get().row { 1 }
        first.pause().stop().destroy()
        stub.stop()
        try {
            val a = Robolectric.buildActivity(QLCActivity6::class.java).setup().get()
            // With two draws the rows are 040, 041, hot and cold, so row 1 is the newer draw
            // 2025041.
            val cells = texts(a.row { 1 })
            assertEquals("41", a.row { 1 }.findViewById<TextView>(R.id.tvIssueNo).text.toString())
            // Cell 0 is skipped. Cells 1 to 8 are the seven basic numbers and the special 30.
            assertEquals(listOf(5, 7, 9, 12, 18, 25, 27, 30).map { it.toString() }, cells.subList(1, 9))
            idleUntil(what = "footer") { a.text(R.id.tvPrizeInfo).isNotEmpty() }
            assertEquals("第041期一等奖1注，", a.text(R.id.tvPrizeInfo))
        } finally {
            // Runs even when an assertion fails, so the stub is not left stopped.
            stub.start()
        }
    }

    @Test
    fun newDrawsOverTheCacheLeaveOneSetOfTrendLines() {
        val old = qlc("2025040", listOf(2, 4, 8, 16, 20, 22, 29), 1)
        stub.setDraws("qlc", listOf(old))
        // Row 0 appears only after the single old draw is shown.
        Robolectric.buildActivity(QLCActivity5::class.java).setup().also { it.get().row { 0 } }.pause().stop().destroy()
        stub.setDraws("qlc", listOf(qlc("2025041", listOf(5, 7, 9, 12, 18, 25, 27), 30), old))
        val a = Robolectric.buildActivity(QLCActivity5::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Four items (two draws plus hot and cold) show the fetched list has replaced the single
        // cached draw.
        idleUntil(what = "the new draw") { rv.adapter?.itemCount == 4 }
        // Both the cached list and the fetched one were shown, yet only one decoration remains.
        assertEquals(1, rv.itemDecorationCount)
    }
}

/*
 * Checks two loading edge cases of the DLT screens on a 1280×720 landscape configuration, each
 * after a fresh stub and a granted licence. The second relies on a first, successful start having
 * cached the draws, which it finishes before stopping the stub.
 */
package com.example.zoushitu.dlt

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.DltActivity
import com.example.zoushitu.activity.DltActivity7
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

/** Once for the family: no draws at all, and a second start with the stub stopped. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class DltLoadingTest {

    private lateinit var stub: StubServer

    @Before
    fun setUp() {
        stub = freshStub()
        grantLicence()
    }

    @Test
    fun noDrawsSaysSoAndKeepsTheScreen() {
        // With no draws the screen shows the empty-data toast, stays open and never gets an
        // adapter, yet the loading overlay must still go away.
        stub.setDraws("dlt", emptyList<Any>())
        val a = Robolectric.buildActivity(DltActivity::class.java).setup().get()
        idleUntil(what = "the empty-data toast") { ShadowToast.getTextOfLatestToast() == "暂无数据" }
        assertFalse(a.isFinishing)
        assertNull(a.findViewById<RecyclerView>(R.id.recyclerView).adapter)
        idleUntil(what = "the overlay to fade") { a.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
    }

    @Test
    fun withTheStubStoppedAScreenShowsWhatItCachedBefore() {
        stub.setDraws("dlt", DRAWS)
        // This start fills the cache; finish closes it before the stub stops.
        openDlt(DltActivity7::class.java).finish()
        stub.stop()
        try {
            val a = openDlt(DltActivity7::class.java)
            // From the cached newest draw 2025130 the next issue is 131, and row "130" shows the
            // issue, then five front and two back numbers. No toast means the failed fetch is not
            // reported while cached data shows; finally restarts the stub for later tests.
            assertEquals("第131期", a.text(R.id.tvNextIssue))
            val shown = texts(dltRow(a, "130").first).take(8).map { it.toInt() }
            assertEquals(listOf(130) + NEWEST.frontNumbers + NEWEST.backNumbers, shown)
            assertNull(ShadowToast.getTextOfLatestToast())
        } finally {
            stub.start()
        }
    }
}

/*
 * Covers PL3 screens without a working network. A failing fetch shows an error toast and the
 * screen stays open. A second screen, started with the stub stopped, reads the draws a first
 * screen cached. Both tests reuse DRAWS and start from Pl3ScreensTest.
 */
package com.example.zoushitu.pl3

import com.example.zoushitu.R
import com.example.zoushitu.activity.Pl3Activity
import com.example.zoushitu.activity.Pl3Style3Activity
import com.example.zoushitu.activity.Pl3Style5Activity
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.pl3.Pl3ScreensTest.Companion.DRAWS
import com.example.zoushitu.pl3.Pl3ScreensTest.Companion.start
import com.example.zoushitu.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class Pl3FamilyTest {

    @Test
    fun aFailedFetchWithNothingCachedSaysSoAndTheScreenStays() {
        // Only the lottery route fails.
        freshStub().failRoute("api/lottery.php")
        grantLicence()
        val a = Robolectric.buildActivity(Pl3Activity::class.java).setup().get()
        // Waits for any toast, then checks its text.
        idleUntil(what = "toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("网络错误，请检查连接", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
    }

    @Test
    fun withTheStubStoppedAScreenShowsTheDrawsCachedBefore() {
        val stub = freshStub().apply { setDraws("pl", DRAWS) }
        val (first, _) = start(Pl3Style3Activity::class.java, DRAWS.size - 1)
        // The first screen has fetched DRAWS before it is finished.
        first.finish()
        stub.stop()
        // finally starts the stub again even if an assertion fails.
        try {
            val (a, newest) = start(Pl3Style5Activity::class.java, DRAWS.size - 1)
            // This is the newest draw, 2026102, with 9 in the first position.
            assertEquals("102", newest.text(R.id.tvIssueNo))
            assertEquals("9", newest.text(R.id.tvNum1))
            assertEquals(null, ShadowToast.getTextOfLatestToast())
            assertFalse(a.isFinishing)
        } finally {
            stub.start()
        }
    }
}

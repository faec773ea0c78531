/*
 * Robolectric tests, on a landscape 1280×720 configuration, of how the SSQ screens behave when
 * there is no data or no server. One test serves an empty SSQ draw list and expects the no-data
 * toast while the activity stays open. The other test first lets SSQActivity load one draw while
 * the stub is up. It then stops the stub, opens the style-7 screen and expects that draw's row
 * without a network-error toast. The stub is restarted in `finally` so that later tests find it
 * running.
 */
package com.example.zoushitu.ssq

import com.example.zoushitu.activity.SSQActivity
import com.example.zoushitu.activity.SSQStyle7Activity
import com.example.zoushitu.data.SSQData
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class SSQFamilyTest {

    /**
     * JUnit 4 builds a new test-class instance for every test method, so each test gets its own
     * `freshStub()` result.
     */
    private val stub = freshStub()

    @Before
    fun setUp() = grantLicence()

    @Test
    fun noDrawsIsSaidNotFailedOn() {
        stub.setDraws("ssq", emptyList<SSQData>())
        val controller = Robolectric.buildActivity(SSQActivity::class.java).setup()
        idleUntil(what = "no-data toast") { ShadowToast.getTextOfLatestToast() == "暂无数据" }
        // An empty draw list must be reported by the toast alone; the screen must not call
        // `finish()` on itself.
        assertFalse(controller.get().isFinishing)
        controller.destroy()
    }

    @Test
    fun withTheStubDownAScreenShowsWhatItCached() {
        stub.setDraws("ssq", listOf(ssq("2025201", "02,09,14,18,26,31", "11")))
        // `rowTexts` waits until the row for issue 201 is shown, so the draw has reached the
        // screen before this first activity is destroyed and the stub is stopped.
        Robolectric.buildActivity(SSQActivity::class.java).setup().also { rowTexts(it.get(), "2025201") }.destroy()
        stub.stop()
        try {
            val controller = Robolectric.buildActivity(SSQStyle7Activity::class.java).setup()
            // The reds were served with leading zeros ("02,09") and are expected without them
            // ("2", "9"), followed by the blue 11.
            assertTrue(rowTexts(controller.get(), "2025201").containsAll(listOf("2", "9", "14", "18", "26", "31", "11")))
            // The newest toast may be anything except the network-error text.
            assertNotEquals("网络错误，请检查连接", ShadowToast.getTextOfLatestToast())
            controller.destroy()
        } finally {
            // This restarts the stub even when an assertion above failed, so other tests in the
            // same JVM are not left without a server.
            stub.start()
        }
    }
}

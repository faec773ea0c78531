/*
 * Follows a remote configuration end to end on the classic DLT screen. The screen shows a QR code,
 * the stub applies a configuration to the latest session as a phone would, and the screen saves
 * the style and display settings and starts the chosen style. That style is then started from the
 * captured intent and must show the settings in its rows, title and banners.
 */
package com.example.zoushitu.dlt

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.DltActivity
import com.example.zoushitu.activity.DltActivity2
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.StylePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The remote configuration by QR code: a phone applies a configuration to the screen's session. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class DltQrConfigTest {

    @Test
    fun anAppliedConfigurationIsSavedAndOpensTheChosenScreenWithIt() {
        // The stub and licence are set up inside the test, since this class has no @Before.
        val stub = freshStub()
        grantLicence()
        stub.setDraws("dlt", DRAWS)
        val a = openDlt(DltActivity::class.java)
        val content = a.findViewById<ViewGroup>(android.R.id.content)
        // The QR ImageView is found by position: the first child of the last view added to the
        // content frame.
        val qr = (content.getChildAt(content.childCount - 1) as ViewGroup).getChildAt(0) as ImageView
        // Visible with a BitmapDrawable means the code has been drawn, after the session was
        // created.
        idleUntil(what = "the QR code") { qr.visibility == View.VISIBLE && qr.drawable is BitmapDrawable }

        // All six display fields are set, so the saved DisplayConfig must match this map field for
        // field.
        val display = mapOf<String, Any>(
            "showRecommend" to false, "showMissCount" to true, "screenMode" to "half",
            "displayRows" to 5, "titleStyle" to "fancy", "rotationMode" to "counterclockwise"
        )
        assertTrue(stub.applyConfig(stub.latestSessionId!!, "dlt", "dlt_2", display))
        // Style dlt_2 maps to DltActivity2; the classic screen starts it and finishes itself.
        idleUntil(what = "the chosen screen") { shadowOf(a).peekNextStartedActivity() != null }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DltActivity2::class.java.name, next.component!!.className)
        assertTrue(a.isFinishing)
        val app = RuntimeEnvironment.getApplication()
        assertEquals("dlt_2", StylePrefs.getStyle(app, "dlt"))
        assertEquals(DisplayConfig(false, true, "half", 5, "fancy", "counterclockwise"), DisplayPrefs.load(app, "dlt"))

        // the chosen screen opens with it: five rows, the fancy title and the stub's banners
        val b = Robolectric.buildActivity(DltActivity2::class.java, next).setup().get()
        val rv = b.findViewById<RecyclerView>(R.id.recyclerView)
        // displayRows 5 gives five draw rows, plus the two rows that follow the draws.
        idleUntil(what = "the rows") { rv.adapter?.itemCount == 5 + 2 }
        val banner = b.findViewById<ViewFlipper>(R.id.bannerFlipper)
        idleUntil(what = "the banners") { banner.visibility == View.VISIBLE && banner.childCount > 0 }
        // titleStyle "fancy" shows fancyTitleBar and hides the plain titleBar.
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.fancyTitleBar).visibility)
        assertEquals(View.GONE, b.findViewById<View>(R.id.titleBar).visibility)
    }
}

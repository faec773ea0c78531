/*
 * Checks that the application class is App, and that display settings saved through StylePrefs
 * come back from DisplayPrefs unchanged when valid, corrected when not, and as defaults when
 * nothing was saved.
 */
package com.example.zoushitu

import org.robolectric.RuntimeEnvironment
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.StylePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun appStartsAndKeepsDisplaySettingsWithinTheirRules() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)

        StylePrefs.saveDisplayConfig(app, "dlt", DisplayConfig(false, true, "half", 30, "fancy", "none"))
        assertEquals(DisplayConfig(false, true, "half", 30, "fancy", "none"), DisplayPrefs.load(app, "dlt"))

        // out-of-range rows are clamped and unknown words fall back to the defaults
        StylePrefs.saveDisplayConfig(app, "ssq", DisplayConfig(true, false, "quarter", 80, "loud", "sideways"))
        // A row count of 80 comes back as 50, and the two booleans are kept as given.
        assertEquals(DisplayConfig(true, false, "full", 50, "default", "clockwise"), DisplayPrefs.load(app, "ssq"))
        // a lottery with nothing saved reads the defaults
        assertEquals(DisplayConfig(showMissCount = false), DisplayPrefs.load(app, "qlc"))
    }
}

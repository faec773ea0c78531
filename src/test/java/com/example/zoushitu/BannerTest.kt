/*
 * Runs one case per registered style of eight lotteries, named by style id, on a landscape screen
 * of 1280 by 720 dp. Each case grants a licence and sets half-screen mode for the style's lottery.
 * It then opens the screen once so it writes its cache file, opens it again, and waits for the
 * banner flipper to hold exactly two images.
 */
package com.example.zoushitu

import android.app.Activity
import android.widget.ImageView
import android.widget.ViewFlipper
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.util.StylePrefs
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** In half-screen mode every style with a banner shows the server's images, also over a cache. */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class BannerTest(private val styleId: String, private val cls: Class<out Activity>) {

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun styles() = listOf("dlt", "pl3", "pl5", "pl", "qxc", "ssq", "fc3d", "qlc").flatMap { styles(it) }
            .map { arrayOf<Any>(it.first, it.second) }
    }

    @Test
    fun showsTheServersBannersOverACache() {
        freshStub()
        grantLicence()
        val app = RuntimeEnvironment.getApplication()
        // Style ids look like dlt_3, and the part before the underscore is the lottery key that
        // the settings and cache file use; an id with no underscore is used whole.
        val key = styleId.substringBefore('_')
        StylePrefs.saveDisplayConfig(app, key, DisplayConfig(screenMode = "half"))
        Robolectric.buildActivity(cls).setup()
        idleUntil(what = "the cache") { File(app.filesDir, "cache_$key.json").exists() }

        val flipper = Robolectric.buildActivity(cls).setup().get().findViewById<ViewFlipper>(R.id.bannerFlipper)
        idleUntil(what = "the banners") { flipper.childCount == 2 }
        assertTrue((0 until 2).all { flipper.getChildAt(it) is ImageView })
    }
}

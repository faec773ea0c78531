/*
 * Helpers shared by the Robolectric tests. They include a wait loop that runs the paused main
 * looper while real threads work, and a reset of the shared stub server. They also store a licence
 * that passes the start check, list each lottery's styles and read texts from a view tree. texts
 * stops at each TextView, so subclasses such as buttons count.
 */
package com.example.zoushitu

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.zoushitu.config.StyleConfig
import com.example.zoushitu.data.AuthResponse
import com.example.zoushitu.data.LicenseData
import com.example.zoushitu.stub.StubServer
import com.example.zoushitu.util.AuthManager
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Work on Dispatchers.IO / OkHttp threads runs on real threads; its result is posted to the
 * (paused) main looper. So: sleep a little, run what was posted, re-check, until [cond] or timeout.
 */
fun idleUntil(timeoutMs: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // Runs what is already posted first, so a condition that already holds returns without
    // sleeping.
    shadowOf(Looper.getMainLooper()).idle()
    while (!cond()) {
        // Fails only once cond is still false after the deadline; each retry sleeps 10 ms and then
        // runs newly posted work.
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The shared stub, back on its data files, with the app's base URL pointed at it. Call it first in
 * a test's setup, before anything reads `LotteryApi.service`.
 */
fun freshStub(): StubServer = StubServer.shared().apply { reset() }

/**
 * Stores the licence that a passed check leaves behind, so a chart screen starts past its
 * checkAuth(). The test's own setup: the stub never answers such a licence.
 */
fun grantLicence(context: Context = RuntimeEnvironment.getApplication()) {
    // Stores an active vip licence with a far expiry and 9999 days left.
    AuthManager.saveLicense(
        context,
        AuthResponse(
            success = true,
            is_first_install = false,
            license = LicenseData(type = "vip", expire_time = "2099-12-31 23:59:59", status = "active", days_left = 9999),
            device_code = "TESTDEVICE000000",
            message = "ok",
            wechat_url = ""
        )
    )
}

/** A lottery's styles as the program registers them (config/StyleConfig): style id to screen. */
fun styles(key: String): List<Pair<String, Class<out Activity>>> =
    StyleConfig.get(key)!!.styles.map { it.styleId to it.activity.asSubclass(Activity::class.java) }

/** Every text under [v], depth first. */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Reads the text of the TextView with this id as a String for comparison in assertions.
 */
fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

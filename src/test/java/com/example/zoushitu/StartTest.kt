/*
 * Tests the start path against the stub server: the loading screen's licence check and route,
 * MainActivity's dialog for each kind of refusal or error, the lottery cards behind the check, and
 * direct routing to a saved style. Each test begins with freshStub, so refusals and failures set
 * on the stub stay within one test. Waits go through pumpUntil, which advances the looper clock so
 * timed posts fire while network answers arrive on real threads. Reflection sets private state or
 * calls private methods where a test skips a step.
 */
package com.example.zoushitu

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.zoushitu.activity.DltActivity3
import com.example.zoushitu.activity.FootballActivity
import com.example.zoushitu.activity.QxcStyle4Activity
import com.example.zoushitu.data.AuthResponse
import com.example.zoushitu.data.LicenseData
import com.example.zoushitu.dialog.StylePickerDialog
import com.example.zoushitu.stub.StubServer
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.FirstInstallDialog
import com.example.zoushitu.util.LicenseExpiredDialog
import com.example.zoushitu.util.StylePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class StartTest {

    private lateinit var stub: StubServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        stub = freshStub()
    }

    /** Runs the main looper's delayed posts in step with the real threads' answers. */
    private fun pumpUntil(what: String, cond: () -> Boolean) = idleUntil(15_000, what) {
        // Each check first runs 50 ms of the looper's timed posts; the 15 s limit is measured in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        cond()
    }

    /**
     * setup() runs create, start and resume, so each call gives a new MainActivity that starts its
     * own licence check.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Begins behind MainActivity's licence check: the state a passed check leaves behind. */
    private fun MainActivity.passCheck() = apply {
        // Sets the flag directly, so the cards open without a round trip to the server.
        MainActivity::class.java.getDeclaredField("isAuthorized").apply { isAccessible = true }.setBoolean(this, true)
    }

    @Test
    fun theStartChecksTheLicenceAgainstTheServerAndOpensTheMainScreen() {
        val loading = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        // Peeks without consuming, so the next line can still take the started intent.
        pumpUntil("the route to MainActivity") { shadowOf(loading).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(loading).nextStartedActivity.component!!.className)
        assertEquals("✓ 数据同步完成，正在进入主界面", loading.findViewById<TextView>(R.id.tvHint).text.toString())
        // the refusal the check brought back was stored: a first install, not licensed
        assertEquals("inactive", AuthManager.getLocalLicense(app)!!.status)
        assertTrue(loading.isFinishing)
    }

    @Test
    fun theLicenceRefusalsShowAsTheAppShowsThem() {
        main()
        // The stub's default answer is a first-install refusal, which brings up this dialog.
        pumpUntil("the first-install dialog") { ShadowDialog.getLatestDialog() is FirstInstallDialog }
        val first = ShadowDialog.getLatestDialog() as FirstInstallDialog
        assertEquals(DeviceUtil.getDeviceCode(app), first.findViewById<TextView>(R.id.tvDeviceCode).text.toString())
        first.findViewById<View>(R.id.btnTrial).performClick()
        // The stub refuses the trial request; the dialog shows the refusal in tipsA and stays
        // open.
        pumpUntil("the trial refusal") { first.tipsA.text.toString() == REFUSAL }
        assertTrue(first.isShowing)
        first.dismiss()

        // From here the stub answers with an expired licence, so a new MainActivity shows the
        // expired dialog with the device code.
        stub.refuseAuthAsExpired()
        main()
        pumpUntil("the expired-licence dialog") { ShadowDialog.getLatestDialog() is LicenseExpiredDialog }
        val expired = ShadowDialog.getLatestDialog()
        assertTrue(texts(expired.window!!.decorView).contains("设备码：${DeviceUtil.getDeviceCode(app)}"))
        expired.dismiss()

        // A 500 on the auth route shows as a network-error dialog offering a retry, and its
        // negative button finishes the activity.
        stub.failRoute("api/auth.php", 500, "BAD_SIGN", "签名错误")
        val a = main()
        pumpUntil("the network-error dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("网络错误", shadowOf(error).title.toString())
        assertEquals("重试", error.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the posts that the click queued before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun cardsOpenTheLotteriesOnlyBehindTheCheck() {
        val a = main()
        a.findViewById<View>(R.id.btn_daletou).performClick()
        // Without the check, a card only shows a toast and opens nothing.
        assertEquals("请先完成授权", ShadowToast.getTextOfLatestToast())

        a.passCheck()
        // several styles: the picker, and the choice is saved and opened
        a.findViewById<View>(R.id.btn_daletou).performClick()
        val picker = ShadowDialog.getLatestDialog() as StylePickerDialog
        // Walks the picker's view tree one level at a time from the decor view and stops at a
        // level with no children. It keeps the clickable TextViews in that order, so rows[2] is
        // the third style, which saves dlt_3.
        val rows = (picker.window!!.decorView as ViewGroup).let { d ->
            generateSequence(listOf<View>(d)) { l -> l.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                .flatten().filter { it.isClickable && it is TextView }.toList()
        }
        rows[2].performClick()
        assertEquals("dlt_3", StylePrefs.getStyle(app, "dlt"))
        assertEquals("dlt", StylePrefs.getLastEntry(app))
        // nextStartedActivity consumes the intent, so later checks see only new starts.
        assertEquals(DltActivity3::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // one style: a 2 s countdown, then the screen
        a.findViewById<View>(R.id.btn_fotball).performClick()
        assertEquals("即将进入 竞彩足球", a.findViewById<TextView>(R.id.tvCountdownTitle).text.toString())
        // 2.1 s of looper time is enough to pass the 2 s countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100))
        assertEquals(FootballActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // a key cancels the countdown
        a.findViewById<View>(R.id.btn_fotball).performClick()
        // The key arrives while the countdown is running; 3 s later nothing has started and the
        // overlay is gone.
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(View.GONE, a.findViewById<View>(R.id.countdownOverlay).visibility)

        // a key with no lottery behind it
        MainActivity::class.java.getDeclaredMethod("onLotteryCardClick", String::class.java)
            .apply { isAccessible = true }.invoke(a, "lotto")
        // The private click handler, called with a key that has no lottery card, answers with a
        // toast.
        assertEquals("暂不支持", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aValidUserIsRoutedStraightToTheLastLotterysSavedStyle() {
        StylePrefs.saveLastEntry(app, "qxc")
        StylePrefs.saveStyle(app, "qxc", "qxc_4")
        // The activity is only created, then given a valid active licence by reflection in place
        // of the stub's answer. goMain then routes by the saved last entry and its saved style,
        // here qxc and qxc_4.
        val loading = Robolectric.buildActivity(LoadingActivity::class.java).create().get()
        val valid = AuthResponse(true, false, LicenseData("vip", "2099-12-31 23:59:59", "active", 9999), "D", null, "")
        LoadingActivity::class.java.getDeclaredField("authResult").apply { isAccessible = true }.set(loading, valid)
        LoadingActivity::class.java.getDeclaredMethod("goMain").apply { isAccessible = true }.invoke(loading)
        assertEquals(QxcStyle4Activity::class.java.name, shadowOf(loading).nextStartedActivity.component!!.className)
    }

    private companion object {
        const val REFUSAL = "⚠ 试用开通失败：本设备暂不能开通试用，请扫码联系客服"
    }
}

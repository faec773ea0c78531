/*
 * Exercises the app's network layer against a local StubServer: the LotteryApi compat calls and
 * its Retrofit service, the sports gateway, the licence check and trial, the QR configuration
 * session run by QrConfigManager, HTTP and connection failures, and CrashReporter's upload of a
 * saved crash. Expected values are read from the stub's own JSON resources through newest, so the
 * assertions follow whatever those files hold rather than fixed numbers. Tests that change the
 * stub with setDraws, failRoute, refuseAuthAsExpired or stop put it back with reset or start
 * before any later assertion relies on the default data. Coroutine calls run inside runBlocking,
 * while the QR test drives the main looper through idleUntil instead.
 */
package com.example.zoushitu.api

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.DltData
import com.example.zoushitu.freshStub
import com.example.zoushitu.idleUntil
import com.example.zoushitu.stub.StubServer
import com.example.zoushitu.util.AuthFailureMessage
import com.example.zoushitu.util.CrashReporter
import com.example.zoushitu.util.QrConfigManager
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {

    /**
     * Device code sent with every call; the licence test checks that the stub echoes it back as
     * device_code.
     */
    private val dc = "0123456789ABCDEF"
    /**
     * Set in setUp before each test; its baseUrl is the prefix every image and link returned by
     * the stub must carry.
     */
    private lateinit var stub: StubServer

    @Before
    fun setUp() {
        stub = freshStub()
    }

    /** The newest issue of a data file and how many draws it holds. */
    private fun newest(name: String, key: String): Pair<String, Int> {
        // Reads the data file from the test classpath, and the two !! make a missing resource fail
        // at once. Element 0 is taken as the newest, so the files are kept newest first; the key
        // differs by file: "issue", "issue_no" or "match_date".
        val text = javaClass.classLoader!!.getResource("stub-data/$name.json")!!.readText()
        val a = JsonParser.parseString(text).asJsonArray
        return a[0].asJsonObject[key].asString to a.size()
    }

    /**
     * A response must hold min(limit, n) items, so a limit of 50 against a file of 30 draws
     * expects 30, and its first item must carry the file's newest issue. The image list must be
     * non-empty with every link rooted at stub.baseUrl. The name is the assertion message, so a
     * failure names the lottery.
     */
    private fun <T> check(name: String, key: String, limit: Int, r: LotteryResponse<T>, issue: (T) -> String) {
        val (top, n) = newest(name, key)
        assertEquals(name, minOf(limit, n), r.list.size)
        assertEquals(name, top, issue(r.list[0]))
        assertTrue(name, r.imgs!!.isNotEmpty() && r.imgs!!.all { it.startsWith(stub.baseUrl) })
    }

    @Test
    fun everyDataCallReturnsTheStubsItems(): Unit = runBlocking {
        // Beyond counts, every DLT draw must parse into exactly five front numbers within 1..35.
        val dlt = LotteryApi.getDltCompat(dc, 50)
        check("dlt", "issue", 50, dlt) { it.issueNo }
        assertTrue(dlt.list.all { d -> d.frontNumbers.size == 5 && d.frontNumbers.all { it in 1..35 } })
        check("pl", "issue", 50, LotteryApi.getPlCompat(dc, "pl", 50)) { it.issueNo }
        // A second call with limit 5 checks that each pl draw holds five digits, none above 9.
        assertTrue(LotteryApi.getPlCompat(dc, "pl", 5).list.all { p -> p.numbers.size == 5 && p.numbers.max() <= 9 })
        check("qxc", "issue", 50, LotteryApi.getQxcCompat(dc, 50)) { it.issueNo }
        val ssq = LotteryApi.getSSQCompat(dc, 100)
        check("ssq", "issue_no", 100, ssq) { it.issueNo }
        // SSQ draws need six reds in 1..33 and one blue in 1..16.
        assertTrue(ssq.list.all { s -> s.redList.size == 6 && s.redList.all { it in 1..33 } && s.blueNumber in 1..16 })
        val fc3d = LotteryApi.getFC3DCompat(dc, limit = 100)
        check("fc3d", "issue_no", 100, fc3d) { it.issueNo }
        val kl8 = LotteryApi.getKL8Compat(dc, limit = 50)
        check("kl8", "issue_no", 50, kl8) { it.issue_no }
        val qlc = LotteryApi.getQLCCompat(dc, limit = 100)
        check("qlc", "issue_no", 100, qlc) { it.issueNo }
        assertTrue(fc3d.list.all { it.getNumList().size == 3 } && kl8.list.all { it.toKL8Item().nums.size == 20 })
        // Eight distinct values means no QLC draw repeats a number.
        assertTrue(qlc.list.all { it.toQLCItem().nums.distinct().size == 8 })
        // Goals are matched by date, not issue, and every entry must hold seven goals and seven
        // match times.
        val goals = LotteryApi.getGoalsCompat(dc, 60)
        assertEquals(newest("goals", "match_date").first, goals.list[0].date)
        assertTrue(goals.list.all { it.goals.size == 7 && it.matchTimes.size == 7 })

        // the startup prefetch (Retrofit service): pl3/pl5 are served from the pl draws
        val s = LotteryApi.service
        // No limit is passed to the service, yet 50 pl3 draws come back.
        assertEquals(50, s.getPl(dc, "pl3").list.size)
        assertEquals(newest("pl", "issue").first, s.getPl(dc, "pl5").list[0].issueNo)
        assertEquals(newest("dlt", "issue").first, s.getDlt(dc).list[0].issueNo)
        assertEquals(newest("qxc", "issue").first, s.getQxc(dc).list[0].issueNo)
        // These four service calls return a Retrofit Response, hence body()!!; getPl, getDlt and
        // getQxc return the parsed body directly.
        assertEquals(newest("kl8", "issue_no").first, s.getKL8(dc).body()!!.list[0].issue_no)
        assertEquals(newest("qlc", "issue_no").first, s.getQLC(dc).body()!!.list[0].issueNo)
        assertEquals(newest("ssq", "issue_no").first, s.getSSQ(dc).body()!!.list[0].issueNo)
        assertEquals(newest("fc3d", "issue_no").first, s.getFC3D(dc).body()!!.list[0].issueNo)

        // sports gateway
        val bb = LotteryApi.getBasketballMatchesCompat("3001").body()!!
        // The basketball value is nullable and needs !!, the football value does not.
        assertTrue(bb.success && bb.value!!.matchInfoList[0].subMatchList.isNotEmpty())
        val fb = LotteryApi.getFootballMatchesCompat("3001").body()!!
        assertTrue(fb.success && fb.value.matchInfoList[0].subMatchList[0].oddsList.isNotEmpty())
        val champion = LotteryApi.getWorldCupChampionOddsCompat().body()!!.value!!
        assertTrue(champion.list.isNotEmpty() && champion.list.all { it.homeTeamPic!!.startsWith(stub.baseUrl) })
        val final = LotteryApi.getWorldCupFinalOddsCompat().body()!!.value!!
        assertTrue(final.list.isNotEmpty() && final.list.all { !it.awayTeamCnName.isNullOrEmpty() })

        // a test's own draws: served newest first, cut at limit
        val own = listOf("2026001", "2026003", "2026002").map { DltData(it, listOf(1, 2, 3, 4, 5), listOf(1, 2)) }
        // The draws are set out of order on purpose; the limit-2 call expects 2026003 then
        // 2026002, so the stub serves them sorted newest first and then cuts.
        stub.setDraws("dlt", own)
        assertEquals(listOf("2026003", "2026002"), LotteryApi.getDltCompat(dc, 2).list.map { it.issueNo })
        // After reset the file data must be back: a limit of 1 yields only the file's newest
        // issue.
        stub.reset()
        assertEquals(newest("dlt", "issue").first, LotteryApi.getDltCompat(dc, 1).list.single().issueNo)
    }

    @Test
    fun licenceCheckAndTrialAreRefused(): Unit = runBlocking {
        // A fresh device: first install, status "inactive", the device code echoed and a
        // wechat_url on the stub.
        val first = LotteryApi.checkAuthCompat(dc, "Stub Model", "15", "1.0").body()!!
        assertEquals(true, first.is_first_install)
        assertEquals("inactive", first.license.status)
        assertEquals(dc, first.device_code)
        assertTrue(first.wechat_url.startsWith(stub.baseUrl))

        // The trial is refused with no licence, but still with a non-blank message to show.
        val trial = LotteryApi.activateTrialCompat(dc).body()!!
        assertFalse(trial.success)
        assertNull(trial.license)
        assertFalse(trial.message.isNullOrBlank())

        // After refuseAuthAsExpired the same check reports "expired" and no longer a first
        // install.
        stub.refuseAuthAsExpired()
        val expired = LotteryApi.checkAuthCompat(dc, "Stub Model", "15", "1.0").body()!!
        assertEquals("expired" to false, expired.license.status to expired.is_first_install)

        // auth.php now answers HTTP 500 with a BAD_SIGN error body. checkAuthCompat hands back the
        // Response instead of throwing, so code() and errorBody() are read, and AuthFailureMessage
        // turns that body into user text with a fixed prefix.
        stub.failRoute("api/auth.php", 500, "BAD_SIGN", "签名错误")
        val error = LotteryApi.checkAuthCompat(dc, "Stub Model", "15", "1.0")
        assertEquals(500, error.code())
        assertTrue(AuthFailureMessage.fromErrorBody(error.errorBody()).startsWith("当前安装包签名校验失败"))
    }

    /**
     * The owner is a LifecycleRegistry set straight to RESUMED, with no activity behind it. Each
     * callback appends a tagged string, so tests read the order of events from the list, which is
     * returned while the session is still being set up.
     */
    private fun startQr(): MutableList<String> {
        val events = mutableListOf<String>()
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override val lifecycle: Lifecycle get() = registry
        }
        QrConfigManager.start(RuntimeEnvironment.getApplication(), owner, dc,
            onReady = { _, id, _ -> events += "ready:$id" },
            onConfig = { key, style, display -> events += "config:$key:$style:$display" },
            onExpired = { events += "expired" },
            onError = { events += "error:$it" })
        return events
    }

    @Test
    fun configSessionGoesFromPendingToAppliedOrExpires() {
        // The stub holds each poll 200 ms before answering, so the 700 ms sleep below spans
        // several polls.
        stub.pollHoldMs = 200
        val events = startQr()
        idleUntil(what = "QR code") { events.isNotEmpty() }
        // The session the stub created for this start; the ready event must carry the same id.
        val id = stub.latestSessionId!!
        assertEquals(listOf("ready:$id"), events)
        Thread.sleep(700) // several polls are held and answer pending
        idleUntil { true } // runs whatever they posted
        // Pending answers must add no event beyond the ready one.
        assertEquals(1, events.size)
        // Only screenMode and displayRows are sent; the expected DisplayConfig fills the other
        // four fields with true, false, "default" and "clockwise".
        assertTrue(stub.applyConfig(id, "dlt", "dlt_1", mapOf("screenMode" to "half", "displayRows" to 30)))
        idleUntil(what = "config") { events.size == 2 }
        assertEquals("config:dlt:dlt_1:" + DisplayConfig(true, false, "half", 30, "default", "clockwise"), events[1])

        // The next session expires almost at once, so the second start must yield ready and then
        // expired.
        stub.sessionExpiresIn = 1
        val second = startQr()
        idleUntil(what = "expiry") { second.size == 2 }
        assertEquals("expired", second[1])

        // a cancel while the session is still being asked for: no code shows, no poll starts
        val third = startQr()
        QrConfigManager.cancel()
        // runCatching absorbs idleUntil's failure when the second passes with no event, which is
        // the expected outcome; the assertion below is the real check.
        runCatching { idleUntil(1_000) { third.isNotEmpty() } } // a second in which nothing may arrive
        assertEquals(emptyList<String>(), third)
    }

    @Test
    fun failuresReachTheCallerAndTheSameStubComesBack(): Unit = runBlocking {
        // With lottery.php answering 503, getDltCompat throws IllegalStateException whose message
        // starts with "HTTP 503:".
        stub.failRoute("api/lottery.php", 503)
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { LotteryApi.getDltCompat(dc, 50) } }
        assertTrue(e.message!!.startsWith("HTTP 503:"))
        stub.reset()

        // With the server stopped the call fails at the connection with IOException; finally
        // restarts it so a failed assertion leaves the server running.
        stub.stop()
        try {
            assertThrows(IOException::class.java) { runBlocking { LotteryApi.getQxcCompat(dc, 50) } }
        } finally {
            stub.start()
        }
        // After start the service reaches the stub at its baseUrl again and gets the 50 default
        // draws.
        assertEquals(50, LotteryApi.service.getDlt(dc).list.size)
    }

    @Test
    fun savedCrashIsUploadedAndItsFileRemovedOnSuccess() {
        // CrashReporter keeps the context of the first App of this class loader: its file lives there
        val field = CrashReporter::class.java.getDeclaredField("appContext").apply { isAccessible = true }
        // appContext is private, so reflection reads it; the pending crash is pending_crash.json
        // in that context's filesDir.
        val pending = File((field.get(CrashReporter) as Context).filesDir, "pending_crash.json")
        // With the crash route failing, the upload is refused and the saved file has to stay.
        stub.failRoute("api/crash/report.php")
        CrashReporter.reportHandledThrowable("NetworkLayerTest", IllegalStateException("boom"))
        // The synchronous upload lets the assertion follow it at once, with no waiting.
        CrashReporter.uploadPendingCrashSync()
        assertTrue("kept while the upload is refused", pending.exists())

        stub.reset()
        CrashReporter.uploadPendingCrashSync()
        assertFalse(pending.exists())
        // The stub records each upload body; one must be JSON whose message is "boom".
        assertTrue(stub.crashReports.any { JSONObject(it).getString("message") == "boom" })
    }
}

// A stand-in for the app's backend and sports gateway, for tests and the start command; not the
// real thing. It serves the data files under stubs/data, keeps configuration sessions in memory,
// stores crash reports, and its licence route always refuses.
package com.example.zoushitu.stub

import com.example.zoushitu.util.NetworkEndpointConfig
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A stand-in for the backend and the sports gateway (routes R1-R18 of the API notes) on the JDK's
 * `com.sun.net.httpserver`, bound to 127.0.0.1. Not the real backend.
 *
 * Test-facing calls:
 * - [shared]: the one instance of the JVM (strictly: of the class loader; Robolectric gives each
 *   sandbox its own), started on a free port; every call also sets the system property
 *   `zoushitu.apiBaseUrl` to its [baseUrl], so call it before the first app class reads the base
 *   (`LotteryApi.service` keeps the base it was built with). It restarts a stopped instance.
 * - [start] / [stop]: stop frees the port, start binds the SAME port again (to show cache fallback).
 * - [reset]: back to the data files and every default below.
 * - [setDraws]`(type, items)`: the draws of `dlt`, `pl` (also served as pl3/pl5), `qxc`, `ssq`,
 *   `fc3d`, `kl8`, `qlc` or `goals`; items is a JSON array string or any list Gson writes
 *   (e.g. a `List<DltData>`). Served newest first (by issue/date), cut at `limit`.
 * - [setSports]`(kind, body)`: the whole body of `basketball`, `football`, `worldcup_champion` or
 *   `worldcup_final`, as a JSON string or an object; `@BASE@` in it becomes [baseUrl].
 * - [refuseAuthAsExpired]: the licence route answers an expired licence instead of a first install.
 *   The route never answers an active licence or a successful trial.
 * - [failRoute]`(path, code, error, message)`: that route (e.g. "api/lottery.php" or
 *   "api/auth.php") answers HTTP [code] with `{"error":..,"message":..}`.
 * - [crashReports]: the JSON bodies posted to api/crash/report.php, oldest first.
 * - [latestSessionId], [applyConfig]`(sessionId, lotteryKey, styleId, display)`: what the phone
 *   that scanned the QR code does (also POST session/apply.php with the same fields as a form).
 * - [pollHoldMs] (how long a poll is held, default 3 s) and [sessionExpiresIn] (seconds, default
 *   300) may be set per instance.
 * - [imageUrl]`(name)`: the URL of a placeholder PNG (static/<name>.png, a solid colour).
 */
class StubServer {

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val draws = ConcurrentHashMap<String, JsonArray>()
    private val sports = ConcurrentHashMap<String, String>()
    private val failures = ConcurrentHashMap<String, Pair<Int, JsonObject>>()
    private val crashes = CopyOnWriteArrayList<String>()
    private val sessions = ConfigSessions()
    private val images = ConcurrentHashMap<String, ByteArray>()
    @Volatile private var authExpired = false

    @Volatile var pollHoldMs: Long = DEFAULT_POLL_HOLD_MS
    @Volatile var sessionExpiresIn: Int = DEFAULT_EXPIRES_IN

    /** 0 until the first start; then fixed for this instance. */
    var port: Int = 0
        private set

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    val crashReports: List<String> get() = Collections.unmodifiableList(crashes)

    val latestSessionId: String? get() = sessions.latestId

    @Synchronized
    fun start(): StubServer {
        if (server != null) return this
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50)
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        port = s.address.port
        server = s
        executor = pool
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    fun reset() {
        draws.clear()
        sports.clear()
        failures.clear()
        crashes.clear()
        sessions.clear()
        authExpired = false
        pollHoldMs = DEFAULT_POLL_HOLD_MS
        sessionExpiresIn = DEFAULT_EXPIRES_IN
    }

    fun setDraws(type: String, items: Any) {
        require(type in DRAW_TYPES) { "no draws for $type" }
        val tree = if (items is String) JsonParser.parseString(items) else gson.toJsonTree(items)
        draws[type] = tree.asJsonArray
    }

    fun setSports(kind: String, body: Any) {
        require(kind in SPORTS.values) { "no sports body $kind" }
        sports[kind] = body as? String ?: gson.toJson(body)
    }

    fun refuseAuthAsExpired() {
        authExpired = true
    }

    fun failRoute(
        path: String,
        code: Int = 500,
        error: String = "SERVER_ERROR",
        message: String = "服务器内部错误"
    ) {
        failures[path.trimStart('/')] = code to JsonObject().apply {
            addProperty("error", error)
            addProperty("message", message)
        }
    }

    fun applyConfig(
        sessionId: String,
        lotteryKey: String,
        styleId: String,
        display: Map<String, Any> = emptyMap()
    ): Boolean = sessions.apply(sessionId, lotteryKey, styleId, display)

    fun imageUrl(name: String): String = "${baseUrl}static/$name.png"

    // ---------------------------------------------------------------- routes

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            val isForm = ex.requestMethod == "POST" && path != CRASH_PATH
            val params = form(ex.requestURI.rawQuery) +
                if (isForm) form(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
            failures[path]?.let { (code, body) -> return send(ex, code, body) }
            when {
                path == "api/lottery.php" -> lottery(ex, params, setOf("dlt", "pl", "pl3", "pl5", "qxc"))
                path == "api/fucai.php" -> lottery(ex, params, setOf("ssq", "fc3d", "kl8", "qlc"))
                path == "api/goals.php" -> lottery(ex, params + ("type" to "goals"), setOf("goals"))
                path == "api/auth.php" -> send(ex, 200, auth(params))
                path == CRASH_PATH -> {
                    crashes += ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    send(ex, 200, JsonObject().apply { addProperty("success", true) })
                }
                path == "session/create.php" -> send(ex, 200, JsonObject().apply {
                    val id = sessions.create(sessionExpiresIn)
                    addProperty("code", 200)
                    addProperty("session_id", id)
                    addProperty("config_url", "${baseUrl}session/apply.php?session_id=$id")
                    addProperty("expires_in", sessionExpiresIn)
                })
                path == "session/poll.php" -> sessions.poll(params["session_id"].orEmpty(), pollHoldMs)
                    ?.let { send(ex, 200, it) } ?: send(ex, 404, message(404, "会话不存在"))
                path == "session/apply.php" && ex.requestMethod == "POST" -> apply(ex, params)
                path in SPORTS -> send(ex, 200, sportsBody(SPORTS.getValue(path)))
                path.startsWith("static/") && path.endsWith(".png") ->
                    image(ex, path.removePrefix("static/").removeSuffix(".png"))
                else -> send(ex, 404, message(404, "no such route: $path"))
            }
        } catch (t: Throwable) {
            runCatching { send(ex, 500, message(500, t.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun lottery(ex: HttpExchange, params: Map<String, String>, types: Set<String>) {
        val type = params["type"].orEmpty()
        if (type !in types) return send(ex, 400, message(400, "unknown type: $type"))
        val limit = (params["limit"]?.toIntOrNull() ?: 50).coerceAtLeast(0)
        val items = drawsOf(if (type.startsWith("pl")) "pl" else type)
            .map { it.asJsonObject }
            .sortedByDescending { o ->
                ISSUE_KEYS.firstNotNullOfOrNull { o.get(it)?.takeIf { e -> e.isJsonPrimitive }?.asString }.orEmpty()
            }
            .take(limit)
        send(ex, 200, JsonObject().apply {
            addProperty("code", 200)
            addProperty("type", type)
            addProperty("server_time", System.currentTimeMillis() / 1000)
            add("license", refusalLicence())
            add("imgs", JsonArray().apply { BANNERS.forEach { add(imageUrl(it)) } })
            add("list", JsonArray().apply { items.forEach { add(it) } })
        })
    }

    private fun drawsOf(type: String): JsonArray =
        draws.getOrPut(type) { JsonParser.parseString(dataFile(type)).asJsonArray }

    private fun sportsBody(kind: String): JsonElement =
        JsonParser.parseString(sports.getOrPut(kind) { dataFile(kind) }.replace("@BASE@", baseUrl))

    /** Refuses every check: a first install with an inactive licence, or expired. */
    private fun auth(params: Map<String, String>): JsonObject = JsonObject().apply {
        if (params["action"] == "activate_trial") {
            addProperty("success", false)
            addProperty("message", "试用开通失败：本设备暂不能开通试用，请扫码联系客服")
            return@apply
        }
        addProperty("success", true)
        addProperty("is_first_install", !authExpired)
        add("license", refusalLicence())
        addProperty("device_code", params["device_code"].orEmpty())
        addProperty("message", if (authExpired) "授权已过期，请联系客服续费" else "设备未激活，请开通授权后使用")
        addProperty("wechat_url", imageUrl("wechat_qr"))
    }

    private fun refusalLicence(): JsonObject = JsonObject().apply {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        addProperty("type", if (authExpired) "vip" else "trial")
        addProperty("status", if (authExpired) "expired" else "inactive")
        addProperty("expire_time", fmt.format(Date(System.currentTimeMillis() - if (authExpired) DAY_MS else 0)))
        addProperty("days_left", 0)
    }

    private fun apply(ex: HttpExchange, p: Map<String, String>) {
        val display = p.filterKeys { it in ConfigSessions.DISPLAY_DEFAULTS }
            .mapValues { (_, v) -> v.toBooleanStrictOrNull() ?: v.toIntOrNull() ?: v }
        val ok = sessions.apply(p["session_id"].orEmpty(), p["lottery_key"].orEmpty(), p["style_id"].orEmpty(), display)
        if (ok) send(ex, 200, JsonObject().apply { addProperty("code", 200); addProperty("status", "applied") })
        else send(ex, 410, message(410, "会话不存在或已过期"))
    }

    private fun image(ex: HttpExchange, name: String) {
        val png = images.getOrPut(name) {
            val (w, h) = when {
                name.startsWith("banner") -> 640 to 200
                name.startsWith("wechat") -> 240 to 240
                else -> 96 to 96
            }
            PlaceholderPng.solid(w, h, name.hashCode() and 0x7F7F7F or 0x404040)
        }
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, png.size.toLong())
        ex.responseBody.write(png)
    }

    private fun message(code: Int, text: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", text)
    }

    private fun send(ex: HttpExchange, code: Int, body: JsonElement) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun form(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun dataFile(name: String): String =
        (StubServer::class.java.classLoader.getResourceAsStream("stub-data/$name.json")
            ?: error("stub data file stub-data/$name.json is not on the class path"))
            .use { it.readBytes().toString(Charsets.UTF_8) }

    companion object {
        const val DEFAULT_POLL_HOLD_MS = 3_000L
        const val DEFAULT_EXPIRES_IN = 300
        private const val DAY_MS = 86_400_000L
        private const val CRASH_PATH = "api/crash/report.php"
        private val DRAW_TYPES = setOf("dlt", "pl", "qxc", "ssq", "fc3d", "kl8", "qlc", "goals")
        private val ISSUE_KEYS = listOf("issue", "issue_no", "match_date")
        private val BANNERS = listOf("banner1", "banner2")
        private val SPORTS = mapOf(
            "gateway/uniform/basketball/getMatchListV1.qry" to "basketball",
            "gateway/uniform/football/getMatchListV1.qry" to "football",
            "gateway/uniform/worldcup/getChampionOddsV1.qry" to "worldcup_champion",
            "gateway/uniform/worldcup/getFinalOddsV1.qry" to "worldcup_final"
        )

        @Volatile private var shared: StubServer? = null

        /** The JVM's instance, started on first use; points `zoushitu.apiBaseUrl` at it on each call. */
        @Synchronized
        fun shared(): StubServer {
            val s = (shared ?: StubServer().also { shared = it }).start()
            System.setProperty(NetworkEndpointConfig.BASE_URL_PROPERTY, s.baseUrl)
            return s
        }
    }
}

// A stand-in for the backend's remote configuration sessions (session/create.php, poll.php,
// apply.php), not the real thing: sessions live in memory of the stub process.
package com.example.zoushitu.stub

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Sessions a device opens to be configured from a phone; a poll waits until one is applied. */
internal class ConfigSessions {

    private class Session(val expiresAt: Long) {
        val applied = CountDownLatch(1)
        @Volatile var config: JsonObject? = null
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val counter = AtomicInteger()

    @Volatile var latestId: String? = null
        private set

    fun create(expiresInSeconds: Int): String {
        val id = "s-%04d-%08x".format(counter.incrementAndGet(), (Math.random() * Int.MAX_VALUE).toInt())
        sessions[id] = Session(System.currentTimeMillis() + expiresInSeconds * 1000L)
        latestId = id
        return id
    }

    /** Waits up to [holdMs] (never past the expiry); null for an unknown session. */
    fun poll(id: String, holdMs: Long): JsonObject? {
        val s = sessions[id] ?: return null
        val wait = minOf(holdMs, s.expiresAt - System.currentTimeMillis())
        if (wait > 0) {
            try { s.applied.await(wait, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { }
        }
        s.config?.let { return it }
        val status = if (System.currentTimeMillis() >= s.expiresAt) "expired" else "pending"
        return JsonObject().apply { addProperty("code", 200); addProperty("status", status) }
    }

    /** False for an unknown or expired session. */
    fun apply(id: String, lotteryKey: String, styleId: String, display: Map<String, Any>): Boolean {
        val s = sessions[id] ?: return false
        if (System.currentTimeMillis() >= s.expiresAt) return false
        val shown = JsonObject()
        (DISPLAY_DEFAULTS + display).forEach { (k, v) ->
            when (v) {
                is Boolean -> shown.addProperty(k, v)
                is Number -> shown.addProperty(k, v)
                else -> shown.addProperty(k, v.toString())
            }
        }
        s.config = JsonObject().apply {
            addProperty("code", 200)
            addProperty("status", "applied")
            addProperty("lottery_key", lotteryKey)
            addProperty("style_id", styleId)
            add("display", shown)
        }
        s.applied.countDown()
        return true
    }

    fun clear() {
        sessions.values.forEach { it.applied.countDown() }
        sessions.clear()
        latestId = null
    }

    companion object {
        /** Every display field is sent; a phone that sets fewer gets these for the rest. */
        val DISPLAY_DEFAULTS: Map<String, Any> = linkedMapOf(
            "showRecommend" to true,
            "showMissCount" to false,
            "screenMode" to "full",
            "displayRows" to 0,
            "titleStyle" to "default",
            "rotationMode" to "clockwise"
        )
    }
}

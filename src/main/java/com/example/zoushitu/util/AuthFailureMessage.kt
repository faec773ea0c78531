/*
 * Turns authorization failures into Chinese user-facing messages, either from an HTTP error body
 * or from a thrown exception. fromErrorBody reads the body text and hands it to fromRawBody, which
 * maps known JSON error codes or a server message. fromThrowable sorts network and TLS failures by
 * the thrown type, its root cause and keywords in their messages. Both paths read the display
 * host, the legacy flag and the diagnostic summary from NetworkEndpointConfig on each call, and
 * every string they return ends with that summary. Unreadable or malformed bodies fall back to a
 * generic text instead of throwing.
 */
package com.example.zoushitu.util

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.ResponseBody
import org.json.JSONObject

object AuthFailureMessage {

    fun fromErrorBody(errorBody: ResponseBody?): String {
        // OkHttp's string() consumes the body, so it can be read only once; any read error becomes
        // an empty string, which fromRawBody turns into the fallback text.
        val raw = runCatching { errorBody?.string()?.trim().orEmpty() }.getOrDefault("")
        return fromRawBody(raw)
    }

    fun fromThrowable(t: Throwable): String {
        // Walk to the deepest cause so the real reason (e.g. the
        // CertPathValidatorException) isn't hidden behind a generic
        // SSLHandshakeException / SSLException wrapper at the top.
        val root = rootCauseOf(t)
        // When t has no cause, root is t and its message appears twice, which does not affect the
        // substring checks; e.g. "Handshake failed" becomes "handshake failed | handshake failed".
        val messages = listOfNotNull(t.message, root.message).joinToString(" | ").lowercase()
        // Each branch below picks legacy-mode wording or normal wording from this flag.
        val legacyMode = NetworkEndpointConfig.isLegacyMode()
        val authHost = NetworkEndpointConfig.authDisplayHost()
        val diagnosticSummary = NetworkEndpointConfig.diagnosticSummary()
        // The first matching branch wins, so a SocketTimeoutException whose message mentions "tls"
        // still gets the timeout text, and the TLS keyword checks apply only after the timeout,
        // DNS and connect checks fail.
        return when {
            t is SocketTimeoutException || root is SocketTimeoutException ->
                if (legacyMode) {
                    "低版本兼容模式连接授权地址 $authHost 超时，请检查盒子网络。$diagnosticSummary"
                } else {
                    "连接授权域名 $authHost 超时，请稍后重试。$diagnosticSummary"
                }

            t is UnknownHostException || root is UnknownHostException ->
                if (legacyMode) {
                    "低版本兼容模式不会依赖域名解析，但当前仍连接失败。$diagnosticSummary"
                } else {
                    "无法解析授权域名 $authHost，请检查网络。$diagnosticSummary"
                }

            t is ConnectException || root is ConnectException ->
                if (legacyMode) {
                    "低版本兼容模式无法连接服务器，请检查盒子是否能访问固定IP。$diagnosticSummary"
                } else {
                    "无法连接到授权域名 $authHost，请检查网络连接后重试。$diagnosticSummary"
                }

            t is SSLHandshakeException || root is SSLHandshakeException ||
                    t is SSLPeerUnverifiedException || root is SSLPeerUnverifiedException ||
                    t is CertPathValidatorException || root is CertPathValidatorException ||
                    t is SSLException || root is SSLException ||
                    messages.contains("certificate") ||
                    messages.contains("trust anchor") ||
                    messages.contains("hostname") ||
                    messages.contains("peer not authenticated") ||
                    messages.contains("pinning") ||
                    messages.contains("handshake") ||
                    messages.contains("tls") ->
                if (legacyMode) {
                    "低版本兼容模式本应绕过证书校验；若仍报 TLS/证书错误，请截图给技术处理。$diagnosticSummary"
                } else {
                    "连接授权域名 $authHost 时发生 HTTPS/TLS 证书校验异常，请稍后重试。$diagnosticSummary"
                }

            else -> {
                // A blank class name, as for an anonymous class, becomes UnknownError.
                val exCls = (root.javaClass.simpleName ?: t.javaClass.simpleName).ifBlank { "UnknownError" }
                // The root cause's message is preferred, cut to 120 characters with newlines
                // turned into spaces so the detail stays on one line.
                val exMsg = listOfNotNull(root.message, t.message)
                    .firstOrNull { it.isNotBlank() }
                    ?.take(120)
                    ?.replace('\n', ' ')
                    .orEmpty()
                val head = if (legacyMode) {
                    "低版本兼容模式连接失败，请检查固定IP链路"
                } else {
                    "连接授权域名 $authHost 失败，请检查网络连接后重试"
                }
                // Without usable message text only the class name is shown, e.g.
                // "…失败（IOException）。" plus the summary.
                if (exMsg.isBlank()) "$head（$exCls）。$diagnosticSummary"
                else "$head（$exCls: $exMsg）。$diagnosticSummary"
            }
        }
    }

    fun fromRawBody(raw: String?): String {
        val authHost = NetworkEndpointConfig.authDisplayHost()
        val diagnosticSummary = NetworkEndpointConfig.diagnosticSummary()
        val fallback = "连接授权地址 $authHost 失败，请稍后重试。$diagnosticSummary"
        // Null, empty or whitespace-only bodies go straight to the fallback.
        if (raw.isNullOrBlank()) return fallback
        return runCatching {
            val obj = JSONObject(raw)
            // optString gives "" for a missing key, so a body without "error" reaches the else
            // branch, and one without "message" too ends at the fallback; JSON that fails to parse
            // is caught by runCatching.
            when (obj.optString("error")) {
                "TIMESTAMP_EXPIRED" -> "设备时间不正确，请在系统设置中开启自动日期和时间后重试。$diagnosticSummary"
                "BAD_SIGN" -> "当前安装包签名校验失败，请升级到最新安装包后重试。$diagnosticSummary"
                "MISSING_SIGN" -> "当前安装包签名请求异常，请升级到最新安装包后重试。$diagnosticSummary"
                else -> obj.optString("message").takeIf { it.isNotBlank() }?.let { "$it。$diagnosticSummary" } ?: fallback
            }
        }.getOrElse { fallback }
    }

    private fun rootCauseOf(t: Throwable): Throwable {
        var cur: Throwable = t
        val seen = HashSet<Throwable>()
        // Stop when a cause repeats so cyclic cause chains cannot loop forever.
        while (cur.cause != null) {
            val cause = cur.cause!!
            // add returns false for a cause already visited, so the walk stops at the last new
            // throwable; with no cause, t itself is returned.
            if (!seen.add(cause)) break
            cur = cause
        }
        return cur
    }
}

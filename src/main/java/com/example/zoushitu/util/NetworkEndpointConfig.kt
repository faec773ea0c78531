/*
 * Picks the endpoints for API calls, crash reports and the auth check from the device's SDK level,
 * and an optional system property can replace the base. Each public function takes sdkInt, which
 * defaults to the running device, so a caller can pass any level. isLegacyMode is the one switch,
 * and authCheckUrl and diagnosticSummary build on apiBaseUrl.
 */
package com.example.zoushitu.util

import android.os.Build

/**
 * 统一管理 API / 崩溃上报 / 授权检测端点。
 *
 * 策略：
 * - Android 4.4 及以下：走低版本兼容模式，固定 IP 直连，禁止依赖域名解析。
 * - Android 4.4 以上：走标准域名 HTTPS。
 */
object NetworkEndpointConfig {

    private const val HTTPS_BASE_URL = "https://app.lottery-trend.example/"
    private const val LEGACY_HTTP_BASE_URL = "http://203.0.113.10/"
    private const val HTTPS_CRASH_REPORT_URL = "https://app.lottery-trend.example/api/crash/report.php"
    private const val LEGACY_HTTP_CRASH_REPORT_URL = "http://203.0.113.10/api/crash/report.php"

    const val AUTH_DOMAIN = "app.lottery-trend.example"
    const val FIXED_IP = "203.0.113.10"

    /** A system property that, when set, replaces the API base (e.g. "http://127.0.0.1:8080/"). */
    const val BASE_URL_PROPERTY = "zoushitu.apiBaseUrl"

    /**
     * A property that is unset or blank gives null, so the SDK-based choice applies. Paths are
     * appended directly, so an override must end with "/".
     */
    private fun baseUrlSetting(): String? = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }

    fun isLegacyMode(sdkInt: Int = Build.VERSION.SDK_INT): Boolean {
        // KITKAT is API 19, so 19 maps to the HTTP IP base and 21 maps to the HTTPS domain.
        return sdkInt <= Build.VERSION_CODES.KITKAT
    }

    fun apiBaseUrl(sdkInt: Int = Build.VERSION.SDK_INT): String {
        baseUrlSetting()?.let { return it }
        return if (isLegacyMode(sdkInt)) LEGACY_HTTP_BASE_URL else HTTPS_BASE_URL
    }

    fun crashReportUrl(sdkInt: Int = Build.VERSION.SDK_INT): String {
        baseUrlSetting()?.let { return it + "api/crash/report.php" }
        return if (isLegacyMode(sdkInt)) LEGACY_HTTP_CRASH_REPORT_URL else HTTPS_CRASH_REPORT_URL
    }

    fun authDisplayHost(sdkInt: Int = Build.VERSION.SDK_INT): String {
        // The property override does not reach this function, so the host shown can differ from
        // the host actually called.
        return if (isLegacyMode(sdkInt)) FIXED_IP else AUTH_DOMAIN
    }

    fun authCheckUrl(sdkInt: Int = Build.VERSION.SDK_INT): String {
        // This follows apiBaseUrl, so it picks up the override too.
        return apiBaseUrl(sdkInt) + "api/auth.php"
    }

    fun connectionModeLabel(sdkInt: Int = Build.VERSION.SDK_INT): String {
        return if (isLegacyMode(sdkInt)) {
            "低版本兼容模式（固定IP直连，无证书）"
        } else {
            "标准模式（HTTPS 域名）"
        }
    }

    fun diagnosticSummary(sdkInt: Int = Build.VERSION.SDK_INT): String {
        // Both branches print FIXED_IP. In legacy mode it is the direct address, otherwise it is
        // the address the domain is expected to resolve to.
        return if (isLegacyMode(sdkInt)) {
            "当前连接：${authCheckUrl(sdkInt)}；直连IP：$FIXED_IP"
        } else {
            "当前连接：${authCheckUrl(sdkInt)}；预期解析IP：$FIXED_IP"
        }
    }
}

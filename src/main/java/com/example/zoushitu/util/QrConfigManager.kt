/*
 * Runs a device-configuration handshake: it asks LotteryApi for a config session, draws the
 * returned URL as a QR bitmap, then polls that session until it is applied, expires or fails too
 * often. start does the session request and QR drawing in a coroutine tied to the owner's
 * lifecycle, reports through onReady, and then hands off to startPolling. pollingJob is the shared
 * handle: startPolling replaces it with the polling coroutine, so cancel stops whichever stage is
 * running. Every callback is invoked on Dispatchers.Main.
 */
package com.example.zoushitu.util

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object QrConfigManager {

    private const val TAG = "QrConfigManager"

    /**
     * The wait after a failed poll starts here and doubles each time, capped at MAX_RETRY_MS. For
     * example: 3000, 6000, 12000, then 15000 ms.
     */
    private const val RETRY_BASE_MS  = 3_000L
    private const val MAX_RETRY_MS   = 15_000L
    /**
     * Count of consecutive bad poll results that ends polling. The fifth one calls onError without
     * waiting again, and a pending result resets the count.
     */
    private const val MAX_NETWORK_ERR = 5

    /**
     * Volatile so that cancel, from whatever thread, sees the job most recently stored by start or
     * startPolling.
     */
    @Volatile
    private var pollingJob: Job? = null

    /** 启动：申请 session、生成二维码并开始长轮询 */
    fun start(
        context:   Context,
        owner:     LifecycleOwner,
        deviceCode: String,
        onReady:    (bitmap: Bitmap, sessionId: String, expiresIn: Int) -> Unit,
        onConfig:   (lotteryKey: String, styleId: String, display: DisplayConfig) -> Unit,
        onExpired:  () -> Unit,
        onError:    (message: String) -> Unit
    ) {
        // Stops any earlier session or poll, so only one handshake runs at a time.
        cancel()

        pollingJob = owner.lifecycleScope.launch {
            // 1. 申请 session
            val resp = withContext(Dispatchers.IO) {
                // Any exception from the request becomes null, which the check below treats as a
                // failure.
                runCatching { LotteryApi.createConfigSessionCompat(deviceCode) }.getOrNull()
            }

            // resp?.code != 200 is also true when resp is null, so past this check resp is known
            // to be non-null.
            if (resp?.code != 200 || resp.session_id.isNullOrBlank() || resp.config_url.isNullOrBlank()) {
                android.util.Log.e(TAG, "session 申请失败: $resp")
                withContext(Dispatchers.Main) { onError("获取配置二维码失败，请检查网络") }
                return@launch
            }

            val sessionId = resp.session_id!!
            val configUrl = resp.config_url!!
            // Falls back to 300 seconds when the server omits expires_in.
            val expiresIn = resp.expires_in ?: 300

            android.util.Log.d(TAG, "session 申请成功: $sessionId  url=$configUrl  expires=${expiresIn}s")

            // 2. 生成二维码
            val bitmap = withContext(Dispatchers.Default) { generateQrBitmap(configUrl, 400) }
            withContext(Dispatchers.Main) { onReady(bitmap, sessionId, expiresIn) }

            // 3. 开始长轮询（传入 deviceCode）
            startPolling(owner, sessionId, deviceCode, onConfig, onExpired, onError)
        }
    }

    /** 取消 */
    fun cancel() {
        pollingJob?.cancel()
        pollingJob = null
        android.util.Log.d(TAG, "长轮询已取消")
    }

    // ====================== 后台长轮询：网络高容错 ======================
    private fun startPolling(
        owner: LifecycleOwner,
        sessionId: String,
        deviceCode: String,
        onConfig: (String, String, DisplayConfig) -> Unit,
        onExpired: () -> Unit,
        onError: (String) -> Unit
    ) {
        // The poll runs as a new job in the lifecycle scope, not as a child of the start
        // coroutine. Storing it here makes cancel reach the poll loop.
        pollingJob = owner.lifecycleScope.launch(Dispatchers.IO) {
            android.util.Log.d(TAG, "长轮询开始: session=$sessionId")

            var networkErrCount = 0
            var retryDelay = RETRY_BASE_MS

            // The loop ends when cancel or the owner's lifecycle cancels this coroutine, or when a
            // branch below breaks out.
            while (isActive) {
                val result = runCatching {
                    LotteryApi.pollConfigSessionCompat(sessionId, deviceCode)
                }.getOrNull()

                when {
                    // ✅ 应用成功
                    result?.status == "applied" -> {
                        // onConfig fires only if both key and style are non-blank. Otherwise the
                        // result is logged and polling still stops.
                        val key = result.lottery_key
                        val style = result.style_id
                        if (!key.isNullOrBlank() && !style.isNullOrBlank()) {
                            val display = result.toDisplayConfig()

                            Log.d("服务端返回display", "$display")

                            android.util.Log.d(TAG, "✅ 收到配置: $key / $style / $display")
                            withContext(Dispatchers.Main) { onConfig(key, style, display) }
                        } else {
                            android.util.Log.e(TAG, "applied 但 lotteryKey/styleId 为空，忽略: $result")
                        }
                        break
                    }

                    // ⏰ 过期
                    result?.status == "expired" -> {
                        android.util.Log.d(TAG, "⏰ session 已过期")
                        withContext(Dispatchers.Main) { onExpired() }
                        break
                    }

                    // ⏳ pending → 立即重试
                    result?.status == "pending" -> {
                        // The server answered normally, so the error count and backoff reset and
                        // the next request is sent at once, with no delay.
                        networkErrCount = 0
                        retryDelay = RETRY_BASE_MS
                        android.util.Log.d(TAG, "pending → 立即重新发起长轮询")
                    }

                    // 🌐 网络异常
                    else -> {
                        // Covers both a null result (an exception was thrown) and any status
                        // string not matched above.
                        networkErrCount++
                        android.util.Log.w(TAG, "网络异常 #$networkErrCount，${retryDelay}ms 后重试 | status=${result?.status}")
                        if (networkErrCount >= MAX_NETWORK_ERR) {
                            withContext(Dispatchers.Main) { onError("网络连接不稳定，请检查后重新扫码") }
                            break
                        }
                        delay(retryDelay)
                        retryDelay = (retryDelay * 2).coerceAtMost(MAX_RETRY_MS)
                    }
                }
            }
            android.util.Log.d(TAG, "长轮询结束")
        }
    }

    // ====================== 二维码生成 ======================
    private fun generateQrBitmap(content: String, sizePx: Int): Bitmap {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 1
        )
        val bitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        // RGB_565 is enough because only opaque black and white pixels are written.
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
        for (x in 0 until sizePx) {
            for (y in 0 until sizePx) {
                // Each matrix module set to true becomes a black pixel and every other one white,
                // filling the bitmap one pixel at a time.
                bmp.setPixel(x, y, if (bitMatrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        }
        return bmp
    }
}

/*
 * Shows a full-screen, non-cancellable renewal page built in code and polls the license server
 * until it reports an active license. A main-looper Handler posts checkRunnable 10 seconds after
 * creation. Each check, whether from that runnable or from the confirm key, runs as one coroutine
 * tracked in authJob and reposts the runnable when it ends. Only an active result saves the
 * license through AuthManager, closes the dialog and calls onActivationSuccess; onStop removes the
 * pending post and cancels any check in flight.
 */
package com.example.zoushitu.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.view.RotateLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 授权过期续费对话框：显示设备码与客服微信二维码，每 10 秒（或按确认键）重新检查授权，
 * 只有授权恢复为 active 才关闭并回调。
 *
 * The page is turned 90° like the loading page when a last entry exists and it is not kl8.
 */
class LicenseExpiredDialog(
    context: Context,
    private val deviceCode: String,
    private val wechatUrl: String?,
    private val lastEntry: String,
    private val onActivationSuccess: () -> Unit
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    companion object {
        private const val TAG = "LicenseExpiredDialog"
        private const val CHECK_INTERVAL_MS = 10_000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var tvStatus: TextView
    private var authJob: Job? = null

    private val checkRunnable = Runnable { recheckAuthorization() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.recordAction("dialog:licenseExpired:onCreate")
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // With both set to false, the back key and outside touches cannot close the page;
        // onKeyDown passes the back key on to default handling, which respects this.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        val density = context.resources.displayMetrics.density
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#102030"))
        }
        fun text(value: String, sizeSp: Float, color: String) = TextView(context).apply {
            text = value
            textSize = sizeSp
            setTextColor(Color.parseColor(color))
            gravity = Gravity.CENTER
            setPadding(0, (8 * density).toInt(), 0, 0)
        }
        content.addView(text("授权已过期，请联系客服续费", 26f, "#FFD54F"))
        content.addView(text("设备码：$deviceCode", 20f, "#FFFFFF"))
        val qr = ImageView(context)
        content.addView(qr, LinearLayout.LayoutParams((160 * density).toInt(), (160 * density).toInt()))
        content.addView(text("扫码添加客服微信续费，续费后按确认键检查", 18f, "#B0BEC5"))
        tvStatus = text("", 18f, "#FF8A80")
        content.addView(tvStatus)

        val root = RotateLayout(context)
        root.setRotationMode(if (lastEntry.isNotBlank() && lastEntry != "kl8") "clockwise" else "none")
        root.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)

        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // The placeholder shows while the QR image loads, and the bundled drawable stays if the
        // load fails.
        Glide.with(context)
            .load(wechatUrl)
            .placeholder(R.drawable.ic_qr_wechat)
            .error(R.drawable.ic_qr_wechat)
            .into(qr)

        handler.postDelayed(checkRunnable, CHECK_INTERVAL_MS)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            recheckAuthorization()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun recheckAuthorization() {
        // A check already running absorbs extra key presses and runnable posts, so at most one
        // request is in flight.
        if (authJob != null) return
        // Drops the pending timed check so a key-triggered check leaves no second one queued; the
        // next one is posted when this check ends.
        handler.removeCallbacks(checkRunnable)
        tvStatus.text = "正在检查授权..."
        authJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = LotteryApi.checkAuthCompat(
                    deviceCode,
                    DeviceUtil.getDeviceModel(),
                    DeviceUtil.getAndroidVersion(),
                    DeviceUtil.getAppVersion(context)
                )
                // The network call suspends, so the dialog may have been dismissed or the activity
                // finished in the meantime. In that case nothing is touched and no new check is
                // posted.
                if (!canUpdateUi()) return@launch
                val result = response.body()
                if (response.isSuccessful && result != null) {
                    // dismiss() runs onStop, which cancels this job, but the callback still runs
                    // because no suspension point follows. The return skips the repost at the end.
                    if (result.success && result.license.status == "active") {
                        AuthManager.saveLicense(context, result)
                        dismiss()
                        onActivationSuccess()
                        return@launch
                    }
                    // Any other status, including active without success, falls to the generic
                    // message.
                    tvStatus.text = when (result.license.status) {
                        "expired" -> "授权已过期，请联系客服续费"
                        "inactive" -> "授权未激活，请完成购买后自动生效"
                        else -> "未检测到授权"
                    }
                } else {
                    // Reached for a non-2xx reply or for a 2xx reply with no body.
                    tvStatus.text = AuthFailureMessage.fromErrorBody(response.errorBody())
                }
            } catch (t: Throwable) {
                if (!canUpdateUi()) return@launch
                Log.e(TAG, "检查授权失败", t)
                tvStatus.text = AuthFailureMessage.fromThrowable(t)
            } finally {
                // Cleared before the repost below, so the next runnable is not turned away by the
                // guard at the top.
                authJob = null
            }
            // Every path that did not return early, including a caught failure, queues the next
            // check 10 seconds later.
            if (canUpdateUi()) handler.postDelayed(checkRunnable, CHECK_INTERVAL_MS)
        }
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(checkRunnable)
        authJob?.cancel()
        authJob = null
    }

    private fun canUpdateUi(): Boolean {
        if (!isShowing) return false
        // When the dialog's context is not an Activity, only isShowing decides.
        val activity = context as? Activity ?: return true
        return !activity.isFinishing && !activity.isDestroyed
    }
}

/*
 * Shows a full-screen activation dialog that the user cannot cancel, and keeps an upright copy and
 * a rotated copy of the device code, buttons, QR image and tips in sync by writing every change to
 * both. D-pad UP/DOWN picks a row and confirm runs it. The trial row asks the server to activate a
 * trial, and the buy row checks the license. A 10-second countdown also repeats the license check
 * on its own. Each request runs in a coroutine kept in authJob, and its result reaches the UI only
 * while canUpdateUi passes. On success the license is saved through AuthManager, the dialog is
 * dismissed, and onTrialActivated is called.
 */
package com.example.zoushitu.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 首次安装激活对话框
 * 同时显示正放与旋转两份选项（旋转区域尺寸按 px 动态计算）
 *
 * 按键逻辑：
 *   UP / DOWN     → 切换选中：免费试用30天 / 立即购买授权
 *   确认键(23/66) → 执行选中项
 */
class FirstInstallDialog(
    context: Context,
    private val deviceCode: String,
    private val wechatUrl: String?,
    private val onTrialActivated: () -> Unit
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    companion object {
        private const val TAG = "FirstInstallDialog"
        /**
         * Delay between revealed characters. A 20-character tip needs 21 frames, so it finishes in
         * about 840 ms.
         */
        private const val TYPING_INTERVAL_MS = 40L
        /**
         * The only two values currentRow takes. UP always sets 0 and DOWN always sets 1, so
         * repeated presses stay on the same row instead of wrapping.
         */
        private const val ROW_TRIAL = 0
        private const val ROW_BUY = 1
    }

    private val api by lazy { LotteryApi.service }
    /**
     * Drives both the one-second countdown ticks and the 3-second retry delay in onCheckFailed, on
     * the main thread so TextViews can be written directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Assigned in setupViews from onCreate. Any method that touches these views before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnTrial: TextView
    private lateinit var btnBuy: TextView
    private lateinit var btnTrialRotated: TextView
    private lateinit var btnBuyRotated: TextView
    private lateinit var ivWechatQr: ImageView
    private lateinit var ivWechatQrRotated: ImageView
    private lateinit var tvAutoCheckA: TextView
    private lateinit var tvAutoCheckB: TextView
    /**
     * Public labels that hold the typed tip text for the upright and rotated sections.
     */
    lateinit var tipsA: TextView
    lateinit var tipsB: TextView

    /**
     * Decides what a click or the confirm key runs. Only applyRow changes it, and touch clicks
     * never call applyRow.
     */
    private var currentRow = ROW_TRIAL
    /**
     * Stops recheckAuthorization from starting again while a check is running. It is set there and
     * cleared only in onCheckFailed.
     */
    private var isChecking = false
    /**
     * Seconds left before the automatic check. It is reset to 10 by startAutoCheckCountdown and
     * lowered by one on each tick.
     */
    private var autoCheckCountdown = 10
    /**
     * The request in flight, if any. Each handler cancels it before it launches a new one, and
     * onStop cancels it too.
     */
    private var authJob: Job? = null

    // Typing effect
    private var typingRunnable: Runnable? = null
    private val typingHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.recordAction("dialog:firstInstall:onCreate")
        // Window features must be requested before setContentView adds content, so this line stays
        // between super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_first_install)

        // With both flags off, neither the back key nor an outside tap closes the dialog; only a
        // successful check dismisses it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        // A full-size window gives rotatedWrapper the whole screen, which the rotation math in
        // setupRotatedSection depends on.
        window?.apply {
            setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // The order matters: setupViews must assign the countdown labels before
        // startAutoCheckCountdown posts its first tick, which writes to them.
        setupViews()
        setupRotatedSection()
        startAutoCheckCountdown()
    }

    private fun setupViews() {
        findViewById<TextView>(R.id.tvDeviceCode).text = deviceCode
        findViewById<TextView>(R.id.tvDeviceCodeRotated).text = deviceCode

        btnTrial = findViewById(R.id.btnTrial)
        btnBuy = findViewById(R.id.btnBuy)
        btnTrialRotated = findViewById(R.id.btnTrialRotated)
        btnBuyRotated = findViewById(R.id.btnBuyRotated)
        ivWechatQr = findViewById(R.id.ivWechatQr)
        ivWechatQrRotated = findViewById(R.id.ivWechatQrRotated)
        tipsA = findViewById(R.id.tips_a)
        tipsB = findViewById(R.id.tips_b)
        tvAutoCheckA = findViewById(R.id.tvAutoCheckA)
        tvAutoCheckB = findViewById(R.id.tvAutoCheckB)

        // 只有正放的"免费试用"按钮可获得焦点
        btnTrial.setFocusable(true)
        btnBuy.setFocusable(false)
        btnTrialRotated.setFocusable(false)
        btnBuyRotated.setFocusable(false)

        // 点击处理：仅执行当前选中行
        btnTrial.setOnClickListener { if (currentRow == ROW_TRIAL) handleTrialClick() }
        btnBuy.setOnClickListener { if (currentRow == ROW_BUY) handleBuyClick() }
        btnTrialRotated.setOnClickListener { if (currentRow == ROW_TRIAL) handleTrialClick() }
        btnBuyRotated.setOnClickListener { if (currentRow == ROW_BUY) handleBuyClick() }

        // 延迟请求焦点，等 Dialog 窗口显示后再设
        btnTrial.post {
            // Sets the initial highlight on both Trial buttons after focus lands, so the first
            // confirm press activates the trial.
            btnTrial.requestFocus()
            applyRow(ROW_TRIAL)
        }

        // 加载微信二维码（正放+旋转各一份）
        Glide.with(context)
            .load(wechatUrl)
            .placeholder(R.drawable.ic_qr_wechat)
            .error(R.drawable.ic_qr_wechat)
            .into(ivWechatQr)
        // A second load for the rotated copy, with the same bundled placeholder and error
        // drawable, so both sections look alike whether the load succeeds or fails.
        Glide.with(context)
            .load(wechatUrl)
            .placeholder(R.drawable.ic_qr_wechat)
            .error(R.drawable.ic_qr_wechat)
            .into(ivWechatQrRotated)
    }

    // ======== 按键处理 ========

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Keys bypass the disabled state of the buttons. Pressing confirm while a request runs
        // cancels that job through authJob and starts a new one.
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> { applyRow(ROW_TRIAL); true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { applyRow(ROW_BUY); true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                when (currentRow) {
                    ROW_TRIAL -> handleTrialClick()
                    ROW_BUY -> handleBuyClick()
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Mirrors one selection onto all four buttons so the upright and rotated sections always
     * highlight the same row.
     */
    private fun applyRow(row: Int) {
        currentRow = row
        btnTrial.isSelected = row == ROW_TRIAL
        btnBuy.isSelected = row == ROW_BUY
        btnTrialRotated.isSelected = row == ROW_TRIAL
        btnBuyRotated.isSelected = row == ROW_BUY
    }

    // ======== 旋转布局初始化 ========

    /**
     * 动态计算旋转后的宽/高，确保屏幕正好填满。
     * rotatedSection 旋转 90° 后，原始宽度 = 父容器高度, 原始高度 = 父容器宽度。
     * 通过 GlobalLayoutListener 获取实际像素尺寸。
     */
    private fun setupRotatedSection() {
        // The wrapper is measured at layout time because its pixel size is unknown until the
        // dialog window is laid out.
        val rotatedWrapper = findViewById<FrameLayout>(R.id.rotatedWrapper)
        val rotatedSection = findViewById<LinearLayout>(R.id.rotatedSection)

        rotatedWrapper.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val parentW = rotatedWrapper.width
                val parentH = rotatedWrapper.height
                // If either size is 0 or the dialog cannot be updated, the listener stays
                // registered and tries again on the next layout pass. Example: a 1920×1080 wrapper
                // gives the section 1080 wide by 1920 high, which covers 1920×1080 once it is
                // turned 90°.
                if (parentW > 0 && parentH > 0 && canUpdateUi()) {
                    // 只调用一次
                    rotatedWrapper.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // 旋转后：原始宽 = 父高度(ph), 原始高 = 父宽度(pw)
                    rotatedSection.layoutParams = FrameLayout.LayoutParams(
                        parentH,   // 旋转后的宽 = 父容器高
                        parentW    // 旋转后的高 = 父容器宽
                    ).apply {
                        gravity = Gravity.CENTER
                    }
                    // The new LayoutParams take effect only on the next measure pass, which this
                    // call schedules.
                    rotatedSection.requestLayout()
                }
            }
        })
    }

    // ======== Typing effect ========

    private fun showTypingTips(message: String) {
        // Cancels any animation still running so two runnables never write different messages into
        // the same labels.
        typingRunnable?.let { typingHandler.removeCallbacks(it) }
        tipsA.visibility = android.view.View.VISIBLE
        tipsB.visibility = android.view.View.VISIBLE
        tipsA.text = ""
        tipsB.text = ""
        tipsA.setTextColor(Color.parseColor("#FF4444"))
        tipsB.setTextColor(Color.parseColor("#FF4444"))
        var index = 0
        typingRunnable = object : Runnable {
            override fun run() {
                // index runs from 0 through length inclusive. The first frame is empty and the
                // last shows the whole message, so "⚠ ok" takes 5 frames, and after that the
                // runnable stops reposting itself.
                if (index <= message.length) {
                    val shown = message.substring(0, index)
                    tipsA.text = shown
                    tipsB.text = shown
                    index++
                    typingHandler.postDelayed(this, TYPING_INTERVAL_MS)
                }
            }
        }
        // The first frame is posted with no delay; later frames repost themselves every
        // TYPING_INTERVAL_MS.
        typingHandler.post(typingRunnable!!)
    }

    private fun hideTips() {
        // Removes the pending frame first, so an animation cannot bring back text after it has
        // been hidden.
        typingRunnable?.let { typingHandler.removeCallbacks(it) }
        tipsA.visibility = android.view.View.GONE
        tipsB.visibility = android.view.View.GONE
        tipsA.text = ""
        tipsB.text = ""
    }

    // ======== 业务逻辑 ========

    private fun handleTrialClick() {
        Log.d(TAG, "用户点击: 免费试用30天")
        hideTips()
        setButtonsEnabled(false)

        authJob?.cancel()
        // Each call makes its own Main-dispatcher scope, which is not tied to the dialog's
        // lifecycle, so authJob is the only handle for cancelling it.
        authJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    LotteryApi.activateTrialCompat(deviceCode)
                }
                // The dialog may have been dismissed, or its activity may be finishing, while the
                // request was on IO. Returning here skips every UI write.
                if (!canUpdateUi()) return@launch

                // Success needs a 2xx response with a body. A body whose success is false shows
                // the server message, or a default when that is null.
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success) {
                        // license is nullable here. When it is null nothing is saved, but the
                        // dialog still closes and the callback still runs.
                        result.license?.let {
                            AuthManager.saveLicenseFromTrial(context, it, deviceCode)
                        }
                        hideTips()
                        showToast("🎉 试用激活成功！有效期30天")
                        if (isShowing) {
                            dismiss()
                        }
                        // Runs after dismiss, so the caller sees the dialog already closed.
                        onTrialActivated()
                    } else {
                        showTypingTips("⚠ ${result.message ?: "激活失败，请稍后重试"}")
                        setButtonsEnabled(true)
                    }
                } else {
                    showTypingTips("⚠ ${AuthFailureMessage.fromErrorBody(response.errorBody())}")
                    setButtonsEnabled(true)
                }
            } catch (e: Throwable) {
                if (!canUpdateUi()) return@launch
                Log.e(TAG, "试用激活网络错误", e)
                showTypingTips("⚠ ${AuthFailureMessage.fromThrowable(e)}")
                setButtonsEnabled(true)
            }
            finally {
            // Runs after success, failure, the early return and cancellation alike.
            authJob = null
        }
        }
    }

    private fun handleBuyClick() {
        Log.d(TAG, "用户点击: 立即购买授权 → 开始检查授权")
        hideTips()
        setButtonsEnabled(false)
        // hideTips clears any old message first, then this progress message is typed.
        showTypingTips("⏳ 正在检查授权，请稍候...")

        authJob?.cancel()
        authJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    LotteryApi.checkAuthCompat(
                        deviceCode = deviceCode,
                        deviceModel = Build.MODEL,
                        androidVersion = Build.VERSION.RELEASE,
                        appVersion = "1.0.0"
                    )
                }
                if (!canUpdateUi()) return@launch

                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    // Only status "active" together with success counts. Any other status,
                    // including a null-free but unknown one, falls through to the status tips
                    // below.
                    if (result.success && result.license.status == "active") {
                        hideTips()
                        showToast("🎉 授权验证成功！")
                        AuthManager.saveLicense(context, result)
                        if (isShowing) {
                            dismiss()
                        }
                        onTrialActivated()
                    } else {
                        val status = result.license.status
                        // "expired" and "inactive" each get their own tip. Every other status gets
                        // the generic tip, including "active" when success is false.
                        val tipsMsg = when (status) {
                            "expired" -> "⚠ 授权已过期，请联系客服续费\n购买后再次按确认键检查"
                            "inactive" -> "⚠ 授权未激活，请扫码添加微信完成购买\n购买后再次按确认键检查"
                            else -> "⚠ 暂未检测到有效授权\n请扫码添加微信购买后，再次按确认键"
                        }
                        showTypingTips(tipsMsg)
                        setButtonsEnabled(true)
                    }
                } else {
                    showTypingTips("⚠ ${AuthFailureMessage.fromErrorBody(response.errorBody())}")
                    setButtonsEnabled(true)
                }
            } catch (e: Throwable) {
                if (!canUpdateUi()) return@launch
                Log.e(TAG, "检查授权失败", e)
                showTypingTips("⚠ ${AuthFailureMessage.fromThrowable(e)}")
                setButtonsEnabled(true)
            }
            finally {
            authJob = null
        }
        }

        // Restarts the countdown at 10 right after launching the manual check. If that check is
        // still running ten seconds later, recheckAuthorization cancels it through authJob.
        startAutoCheckCountdown()
    }

    private fun recheckAuthorization() {
        // A successful check never clears isChecking, because on success the dialog is dismissed
        // and no further checks are needed.
        if (isChecking) return
        isChecking = true
        // Stops the countdown during the request. onCheckFailed restarts it afterwards.
        handler.removeCallbacks(countdownRunnable)
        tvAutoCheckA.text = "正在检查授权..."
        tvAutoCheckB.text = "正在检查授权..."
        setButtonsEnabled(false)

        authJob?.cancel()
        authJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    LotteryApi.checkAuthCompat(
                        deviceCode = deviceCode,
                        deviceModel = Build.MODEL,
                        androidVersion = Build.VERSION.RELEASE,
                        appVersion = "1.0.0"
                    )
                }
                // On this early return the labels keep showing "checking" and isChecking stays
                // set.
                if (!canUpdateUi()) return@launch

                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success && result.license.status == "active") {
                        AuthManager.saveLicense(context, result)
                        if (isShowing) {
                            dismiss()
                        }
                        onTrialActivated()
                    } else {
                        val status = result.license.status
                        val msg = when (status) {
                            "expired" -> "授权已过期，请联系客服续费"
                            "inactive" -> "授权未激活，请完成购买后自动生效"
                            else -> "未检测到授权"
                        }
                        onCheckFailed(msg)
                    }
                } else {
                    onCheckFailed(AuthFailureMessage.fromErrorBody(response.errorBody()))
                }
            } catch (e: Throwable) {
                if (!canUpdateUi()) return@launch
                Log.e(TAG, "自动检查授权失败", e)
                onCheckFailed(AuthFailureMessage.fromThrowable(e))
            }
            finally {
            authJob = null
        }
        }
    }

    /**
     * After a failure the reason stays in the countdown labels for 3 seconds, then a new 10-second
     * countdown begins. The loop repeats as countdown, request, pause.
     */
    private fun onCheckFailed(reason: String) {
        if (!canUpdateUi()) return
        isChecking = false
        tvAutoCheckA.text = reason
        tvAutoCheckB.text = reason
        setButtonsEnabled(true)
        // The delayed lambda checks canUpdateUi again because the dialog may close within those 3
        // seconds.
        handler.postDelayed({ if (canUpdateUi()) startAutoCheckCountdown() }, 3000)
    }

    /**
     * Starting from 10, it shows 10, 9, …, 1 at one-second intervals. On the eleventh run, about
     * 10 seconds after the start, the count is 0 and it calls recheckAuthorization.
     */
    private val countdownRunnable: Runnable = object : Runnable {
        override fun run() {
            if (autoCheckCountdown > 0) {
                tvAutoCheckA.text = "${autoCheckCountdown}秒后自动检查授权..."
                tvAutoCheckB.text = "${autoCheckCountdown}秒后自动检查授权..."
                autoCheckCountdown--
                handler.postDelayed(this, 1000)
            } else {
                tvAutoCheckA.text = "正在自动检查授权..."
                tvAutoCheckB.text = "正在自动检查授权..."
                recheckAuthorization()
            }
        }
    }

    /**
     * Removing before posting keeps a single tick chain, so calling this twice restarts the count
     * instead of ticking twice per second.
     */
    private fun startAutoCheckCountdown() {
        autoCheckCountdown = 10
        handler.removeCallbacks(countdownRunnable)
        handler.post(countdownRunnable)
    }

    /**
     * Re-applying currentRow after enabling puts the highlight back on the selected row in both
     * sections.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        btnTrial.isEnabled = enabled
        btnBuy.isEnabled = enabled
        btnTrialRotated.isEnabled = enabled
        btnBuyRotated.isEnabled = enabled
        if (enabled) applyRow(currentRow)
    }

    private fun showToast(msg: String) {
        // Uses the dialog's context with LENGTH_LONG, so the success toast stays visible after
        // dismiss.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Stops the typing animation and the countdown and cancels the request, so none of them writes
     * to views after the dialog stops.
     */
    override fun onStop() {
        super.onStop()
        typingRunnable?.let { typingHandler.removeCallbacks(it) }
        handler.removeCallbacks(countdownRunnable)
        authJob?.cancel()
        authJob = null
    }

    /**
     * Returns false once the dialog is hidden. If the context is not an Activity, being shown is
     * enough; otherwise the activity must be neither finishing nor destroyed.
     */
    internal fun canUpdateUi(): Boolean {
        if (!isShowing) return false
        val activity = context as? Activity ?: return true
        if (activity.isFinishing) return false
        return !activity.isDestroyed
    }
}

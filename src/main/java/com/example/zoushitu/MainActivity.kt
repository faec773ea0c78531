/*
 * Runs the home screen of lottery cards. On creation it picks a layout by API level, rotates the
 * root, starts a one-second clock and, once the view is attached, asks the server whether this
 * device is licensed. Card clicks only show a Toast until a successful check sets isAuthorized.
 * After that, each card key is looked up in StyleConfig and either starts a two-second countdown
 * to the default style or opens a style picker. The clock and the countdown share one main-thread
 * Handler, which onDestroy clears in one call. Failures in the countdown, the launch or the auth
 * check go to CrashReporter and to a message for the user, so they do not crash the screen.
 */
package com.example.zoushitu

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.config.StyleConfig
import com.example.zoushitu.dialog.StylePickerDialog
import com.example.zoushitu.util.AuthFailureMessage
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.CrashReporter
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.FirstInstallDialog
import com.example.zoushitu.util.LicenseExpiredDialog
import com.example.zoushitu.util.StylePrefs
import com.example.zoushitu.view.RotateLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 主界面：彩种卡片入口、授权检查，以及按 StyleConfig 决定的进入方式：
 *    - 单样式 (hasMultiStyle=false) → 倒计时 2s 后自动进入
 *    - 多样式 (hasMultiStyle=true) → 弹出 StylePickerDialog 选样式
 *    - 未配置彩种 (config=null) → Toast 提示"暂不支持"
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Number of one-second ticks before auto entry: startCountdown shows it, each
         * countdownRunnable run subtracts one, and the launch happens at zero, so 2 means launch
         * about two seconds after the click.
         */
        private const val COUNTDOWN_SECONDS = 2
    }

    /**
     * Read by every card click and set true only after a response that is neither expired nor
     * first install; the expired and first-install branches set it false, and a failed check
     * leaves it unchanged.
     */
    private var isAuthorized = false

    // 倒计时相关
    private var isCountingDown = false
    /**
     * Reset to COUNTDOWN_SECONDS by every startCountdown, so a countdown started after a cancel
     * begins from the full value again.
     */
    private var countdownValue = COUNTDOWN_SECONDS
    /**
     * Style to launch when the count reaches zero; cancelCountdown clears it, so a tick that finds
     * it null launches nothing.
     */
    private var countdownStyle: StyleConfig.StyleItem? = null
    /**
     * Bound to the main looper, so both runnables update views on the UI thread; onDestroy removes
     * all its pending work with a null token.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 样式选择弹窗引用
    private var stylePickerDialog: StylePickerDialog? = null

    /**
     * Worked case with the default of 2: the first run, one second after startCountdown, shows 1
     * and reposts itself; the second run shows 0 and launches countdownStyle. It reposts only
     * while the value is above zero, so at most one tick is pending.
     */
    private val countdownRunnable = object : Runnable {
                override fun run() {
                    try {
                        countdownValue--
                        CrashReporter.recordAction("main:countdown:${countdownStyle?.styleId ?: "unknown"}:$countdownValue")
                        tvCountdownNum?.text = countdownValue.toString()

                        if (countdownValue <= 0) {
                            countdownStyle?.let { launchStyle(it) }
                        } else {
                            handler.postDelayed(this, 1000)
                        }
                    } catch (t: Throwable) {
                        // Any throw inside a tick is reported with the current countdown state.
                        // The countdown is then cancelled, so the overlay does not stay visible
                        // with no tick left to end it.
                        CrashReporter.reportHandledThrowable(
                            source = "MainActivity.countdownRunnable",
                            throwable = t,
                            extras = mapOf(
                                "countdown_value" to countdownValue.toString(),
                                "countdown_style" to (countdownStyle?.styleId ?: ""),
                                "authorized" to isAuthorized.toString()
                            )
                        )
                        CrashReporter.recordAction("main:countdown:error:${t.javaClass.simpleName}")
                        cancelCountdown()
                        Toast.makeText(this@MainActivity, "自动进入失败，请手动重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }

    // 每秒刷新主界面日期时间
    private val timeRunnable = object : Runnable {
                override fun run() {
                    // A new formatter is built on every tick, and Locale.CHINA makes the E pattern
                    // print Chinese weekday names.
                    val fmt = SimpleDateFormat("M月d日 E HH:mm", Locale.CHINA)
                    findViewById<TextView>(R.id.tvMainDate)?.text = fmt.format(Date())
                    // Reposts itself every second until onDestroy clears the handler; the safe
                    // call skips the update if the layout has no tvMainDate.
                    handler.postDelayed(this, 1000)
                }
            }

    /**
     * Made visible by startCountdown and hidden by cancelCountdown; a click on it also cancels.
     */
    private var countdownOverlay: View? = null

    /**
     * These view fields are nullable and used only through ?., so a view missing from the inflated
     * layout is simply skipped.
     */
    private var tvCountdownNum: TextView? = null

    private var tvCountdownTitle: TextView? = null

    private var tvCountdownIcon: TextView? = null

    private var tvLicenseInfo: TextView? = null

    /**
     * setContentView must run before applyMainRotation and initViews, because both look up views.
     * The auth check is posted to the decor view, so it runs after onCreate returns and the view
     * is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 在 super.onCreate 之前先打启动标记
        CrashReporter.bootstrapMark(this, "main:onCreate:enter")
        super.onCreate(savedInstanceState)
        CrashReporter.recordAction("main:onCreate")
        // 保持屏幕常亮并解除锁屏
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )

        // 按 SDK_INT 分流布局 — API ≤ 19 走 legacy 布局
        val layoutRes = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            CrashReporter.recordAction("main:onCreate:legacyLayout")
            R.layout.activity_main_legacy
        } else {
            R.layout.activity_main
        }
        CrashReporter.recordAction("main:onCreate:beforeSetContentView")
        // The actions recorded just before and after this call bracket layout inflation, so the
        // last recorded action shows whether a failure happened inside it.
        setContentView(layoutRes)
        CrashReporter.recordAction("main:onCreate:afterSetContentView")
        applyMainRotation()
        initViews()
        handler.post(timeRunnable)

        // 用 decorView.post 延后执行授权检查
        window.decorView.post {
            CrashReporter.recordAction("main:onCreate:postCheckAuthorization")
            checkAuthorization()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The null token drops both the clock and any pending countdown tick, so neither runs
        // against a destroyed activity; the picker is dismissed so its window is not left
        // attached.
        handler.removeCallbacksAndMessages(null)
        stylePickerDialog?.dismiss()
    }

    private fun applyMainRotation() {
        findViewById<RotateLayout>(R.id.root)?.setRotationMode("clockwise")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While counting down, every key including Back is consumed only to cancel, so Back stops
        // the countdown instead of leaving the screen.
        if (isCountingDown) {
            cancelCountdown()  // 有倒计时时任意按键取消
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun initViews() {
        CrashReporter.recordAction("main:initViews:enter")
        countdownOverlay = findViewById(R.id.countdownOverlay)
        tvCountdownNum = findViewById(R.id.tvCountdownNum)
        tvCountdownTitle = findViewById(R.id.tvCountdownTitle)
        tvCountdownIcon = findViewById(R.id.tvCountdownIcon)
        tvLicenseInfo = findViewById(R.id.tvLicenseInfo)

        // 卡片 id → StyleConfig 彩种 Key
        val cards = mapOf(
            R.id.btn_daletou to "dlt",
            R.id.btn_pailie to "pl",
            R.id.btn_pl3 to "pl3",
            R.id.btn_pl5 to "pl5",
            R.id.btn_qxc to "qxc",
            R.id.btn_ssq to "ssq",
            R.id.btn_3d to "fc3d",
            R.id.btn_qilecai to "qlc",
            R.id.btn_kl8 to "kl8",
            R.id.btn_fotball to "football",
            R.id.btn_baskball to "basketball",
            R.id.btn_football to "goals",
            R.id.btn_more to "worldcup_tournament"
        )
        // Keys must match StyleConfig keys. A card id missing from the current layout is skipped
        // by setupCard, and a key without a config shows the unsupported Toast on click.
        for ((cardId, lotteryKey) in cards) {
            setupCard(cardId, lotteryKey)
        }

        countdownOverlay?.setOnClickListener {
            cancelCountdown()
        }

        CrashReporter.recordAction("main:initViews:done")
    }

    /**
     * 给卡片挂焦点与点击监听：
     * - onFocusChange 只用于装饰（放大/阴影）
     * - onClick 走统一入口 onLotteryCardClick(lotteryKey)
     */
    private fun setupCard(viewId: Int, lotteryKey: String) {
        // Returns without binding when the layout has no view with this id, so the same card map
        // works for whichever layout was inflated.
        val card = findViewById<View>(viewId) ?: return
        card.setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) 1.08f else 1.0f)
                .scaleY(if (hasFocus) 1.08f else 1.0f)
                .setDuration(200)
                .start()
            // 用 ViewCompat 设置阴影以兼容旧版本系统
            ViewCompat.setElevation(v, if (hasFocus) 16f else 8f)
        }
        card.setOnClickListener {
            // The flag is read at click time, so cards start working as soon as a later check
            // succeeds, with no need to rebind listeners.
            if (isAuthorized) {
                onLotteryCardClick(lotteryKey)
            } else {
                Toast.makeText(this, "请先完成授权", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 彩种卡片入口统一处理：
     * 1. 从 StyleConfig 取 LotteryConfig（根据传入的 lotteryKey）
     * 2. 保存到 StylePrefs
     * 3. 三路分发：
     *    - config=null → Toast 提示"暂不支持"
     *    - hasMultiStyle=false → startCountdown(默认样式, config) 倒计时后进入
     *    - hasMultiStyle=true → showStylePicker(config) 弹样式选择弹窗
     *
     * @param lotteryKey StyleConfig 中的彩种 Key（"ssq" / "goals" 等）
     */
    private fun onLotteryCardClick(lotteryKey: String) {
        CrashReporter.recordAction("main:lottery:$lotteryKey")
        val config = StyleConfig.get(lotteryKey)
        if (config == null) {
            // 未配置的彩种
            Toast.makeText(this, "暂不支持", Toast.LENGTH_SHORT).show()
            return
        }

        // 记录入口，下次授权通过后可自动跳转
        StylePrefs.saveLastEntry(this, lotteryKey)

        // The last entry is saved before dispatch, even if the picker is later dismissed without a
        // choice, so checkAutoStart reopens this lottery after the next successful check.
        if (!config.hasMultiStyle) {
            // 单样式：倒计时后进入
            startCountdown(config.defaultStyle, config)
        } else {
            // 多样式：弹出选择弹窗
            showStylePicker(config)
        }
    }

    /**
     * 弹出样式选择弹窗，用户选定后调用 launchStyle 真正进入对应 Activity。
     */
    private fun showStylePicker(config: StyleConfig.LotteryConfig) {
        CrashReporter.recordAction("main:stylePicker:${config.key}")
        cancelCountdown()  // 弹窗期间不触发倒计时
        // Any earlier picker is dismissed before the reference is replaced, so only one is ever
        // shown. Its callback saves the chosen style before launching it.
        stylePickerDialog?.dismiss()
        stylePickerDialog = StylePickerDialog(this, config) { selected ->
            CrashReporter.recordAction("main:stylePickerSelected:${config.key}:${selected.styleId}")
            // 持久化用户的样式选择
            StylePrefs.saveStyle(this, config.key, selected.styleId)
            launchStyle(selected)
        }
        stylePickerDialog?.show()
    }

    /**
     * 进入指定样式对应的 Activity。
     */
    private fun launchStyle(item: StyleConfig.StyleItem) {
        // Reached both from the countdown tick and from the picker callback, so it cancels first
        // to stop ticks and hide the overlay in either case.
        cancelCountdown()
        val lastEntry = StylePrefs.getLastEntry(this) ?: ""
        CrashReporter.recordAction("main:launch:${item.activity.simpleName}:${item.styleId}")
        // The pending-launch probe is marked before startActivity and cleared in the catch if the
        // start throws, so the probe is left only for a launch that got past startActivity.
        CrashReporter.markPendingLaunch(lastEntry, item.activity.simpleName, item.styleId)
        Log.d(TAG, "进入: ${item.styleName} → ${item.activity.simpleName}")
        try {
            startActivity(Intent(this, item.activity))
        } catch (t: Throwable) {
            CrashReporter.clearPendingLaunchProbe()
            CrashReporter.reportHandledThrowable(
                source = "MainActivity.launchStyle",
                throwable = t,
                extras = mapOf(
                    "style_id" to item.styleId,
                    "style_name" to item.styleName,
                    "activity_name" to item.activity.name
                )
            )
            CrashReporter.recordAction("main:launchFailed:${item.activity.simpleName}:${t.javaClass.simpleName}")
            Toast.makeText(this, "进入页面失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 启动倒计时：展示遮罩，2s 后由 handler 调用 launchStyle 跳转。
     */
    private fun startCountdown(item: StyleConfig.StyleItem, config: StyleConfig.LotteryConfig) {
        // Sets every piece of countdown state before posting the first tick one second later, so
        // the overlay first shows the full COUNTDOWN_SECONDS value.
        isCountingDown = true
        countdownStyle = item
        countdownValue = COUNTDOWN_SECONDS
        tvCountdownIcon?.text = config.icon
        tvCountdownTitle?.text = "即将进入 ${config.name}"
        tvCountdownNum?.text = countdownValue.toString()
        countdownOverlay?.visibility = View.VISIBLE
        handler.postDelayed(countdownRunnable, 1000)
    }

    /**
     * Removes the pending tick and resets the flag and style; when no countdown is running it only
     * hides the overlay.
     */
    private fun cancelCountdown() {
        isCountingDown = false
        countdownStyle = null
        handler.removeCallbacks(countdownRunnable)
        countdownOverlay?.visibility = View.GONE
    }

    /**
     * 授权检查：过期/首次/正常三态分发。
     */
    private fun checkAuthorization() {
        // Runs in lifecycleScope, which uses the main dispatcher and is cancelled on destroy, so
        // views and dialogs are touched directly after the request returns.
        lifecycleScope.launch {
            try {
                CrashReporter.recordAction("main:checkAuthorization:enter")
                val deviceCode = DeviceUtil.getDeviceCode(this@MainActivity)
                val deviceModel = DeviceUtil.getDeviceModel()
                val androidVersion = DeviceUtil.getAndroidVersion()
                val appVersion = DeviceUtil.getAppVersion(this@MainActivity)

                Log.d(TAG, "设备码: $deviceCode")

                val response = LotteryApi.checkAuthCompat(deviceCode, deviceModel, androidVersion, appVersion)

                // A successful response with a body is checked in order. Expired comes first, so
                // an expired device that is also a first install gets the expired dialog; first
                // install comes next; anything else counts as authorized.
                if (response.isSuccessful && response.body() != null) {
                    val authResp = response.body()!!
                    CrashReporter.recordAction(
                        "main:checkAuthorization:responseOk:${authResp.license.status}:first=${authResp.is_first_install == true}"
                    )
                    // The license is saved for every successful response, including expired and
                    // first-install ones.
                    AuthManager.saveLicense(this@MainActivity, authResp)

                    // 授权过期
                    if (authResp.license.status == "expired") {
                        isAuthorized = false
                        showExpiredDialog(deviceCode, authResp.wechat_url)
                        return@launch
                    }

                    // 首次安装
                    if (authResp.is_first_install == true) {
                        isAuthorized = false
                        showFirstInstallDialog(authResp.wechat_url)
                        return@launch
                    }

                    // 正常授权
                    LotteryApi.init(deviceCode)
                    CrashReporter.recordAction("main:checkAuthorization:initDone")
                    isAuthorized = true
                    Log.d(TAG, "授权验证通过，status=${authResp.license.status}")

                    // 自动跳转到上次使用的彩种
                    checkAutoStart()
                } else {
                    CrashReporter.recordAction("main:checkAuthorization:responseError")
                    // An unsuccessful response becomes a message from its error body, while a
                    // thrown error goes through fromThrowable in the catch below.
                    val errorMsg = AuthFailureMessage.fromErrorBody(response.errorBody())
                    Log.e(TAG, "服务器返回错误: $errorMsg")
                    showNetworkError(errorMsg)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends when the scope is cancelled,
                // instead of showing the error dialog on a destroyed activity.
                throw e
            } catch (t: Throwable) {
                CrashReporter.reportHandledThrowable(
                    source = "MainActivity.checkAuthorization",
                    throwable = t,
                    extras = mapOf("stage" to "checkAuthorization")
                )
                Log.e(TAG, "授权检查失败", t)
                showNetworkError(AuthFailureMessage.fromThrowable(t))
            }
        }
    }

    /**
     * 检查是否需要自动跳转到上次使用的彩种：
     * - API ≤ 19 不自动跳转，等待用户手动选择
     * - 其余版本按上次记录的彩种进入（单样式倒计时，多样式弹窗）
     */
    private fun checkAutoStart() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Log.d(TAG, "Android 4.4 设备禁用主界面自动跳转，等待用户手动选择彩种")
            return
        }
        // The entry is written by onLotteryCardClick; null means no card has been opened that way
        // yet.
        val lastKey = StylePrefs.getLastEntry(this)
        if (lastKey == null) {
            Log.d(TAG, "无上次彩种记录，等待用户手动选择")
            return
        }

        val config = StyleConfig.get(lastKey)
        // A saved key that StyleConfig no longer knows is ignored rather than treated as an error.
        if (config == null) {
            Log.w(TAG, "上次记录的彩种 $lastKey 已不存在，忽略自动跳转")
            return
        }

        Log.d(TAG, "自动跳转上次彩种: $lastKey → ${config.name}")
        if (!config.hasMultiStyle) {
            startCountdown(config.defaultStyle, config)
        } else {
            showStylePicker(config)
        }
    }

    private fun showFirstInstallDialog(wechatUrl: String?) {
        // The check ends asynchronously and may complete while the activity is finishing, so the
        // dialog is skipped in that case.
        if (isFinishing() || isDestroyed()) return
        CrashReporter.recordAction("main:showFirstInstallDialog")
        // onTrialActivated reruns the whole check, which takes the normal authorized path once the
        // server stops reporting a first install.
        FirstInstallDialog(
            context = this,
            deviceCode = DeviceUtil.getDeviceCode(this),
            wechatUrl = wechatUrl,
            onTrialActivated = { checkAuthorization() }
        ).show()
    }

    private fun showExpiredDialog(deviceCode: String, wechatUrl: String?) {
        if (isFinishing() || isDestroyed()) return
        CrashReporter.recordAction("main:showExpiredDialog")
        val lastKey = StylePrefs.getLastEntry(this)
        // Also reruns the full check on success; an empty lastEntry is passed when no lottery has
        // been opened yet.
        LicenseExpiredDialog(
            context = this,
            deviceCode = deviceCode,
            wechatUrl = wechatUrl,
            lastEntry = lastKey ?: "",
            onActivationSuccess = { checkAuthorization() }
        ).show()
    }

    /**
     * Not cancelable, so the user must pick Retry, which reruns checkAuthorization and shows a new
     * dialog if it fails again, or Exit, which finishes the activity.
     */
    private fun showNetworkError(message: String = "无法连接到授权服务器\n请检查网络连接后重试") {
        AlertDialog.Builder(this)
            .setTitle("网络错误")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("重试") { _, _ -> checkAuthorization() }
            .setNegativeButton("退出") { _, _ -> finish() }
            .show()
    }

}

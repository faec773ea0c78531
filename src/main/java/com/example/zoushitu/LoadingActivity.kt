/*
 * Shows a full-screen loading screen, checks the device's authorization and initializes the server
 * config, then opens the screen the user last used or MainActivity. Two main-looper runnables
 * animate the loading dots and an elapsed-seconds counter. Once the root view is posted, startInit
 * reads the device code, runs the auth check and LotteryApi.init in parallel with timeouts, saves
 * any license, and may start a background prefetch of the last entry's data into a cache file.
 * goMain and routeToMainSafely share the goMainCalled flag, so only one navigation is in progress
 * at a time. Any failure on this path falls back to a plain MainActivity launch after
 * DONE_DELAY_MS, and devices on KitKat or older take that path without running startInit.
 */
package com.example.zoushitu

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.config.StyleConfig
import com.example.zoushitu.data.AuthResponse
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.CrashReporter
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.StylePrefs
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class LoadingActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LoadingActivity"

        /**
         * Time between animation frames of the loading dots: one frame every 450 ms, so the four
         * dot states repeat every 1.8 s.
         */
        private const val DOT_INTERVAL_MS  = 450L
        /**
         * Delay before every navigation attempt: the normal goMain, the legacy bypass, and each
         * fallback to routeToMainSafely.
         */
        private const val DONE_DELAY_MS    = 300L
        /**
         * Separate limit for each of the two network calls in startInit; the two calls run
         * concurrently rather than one after the other.
         */
        private const val API_TIMEOUT_MS   = 6000L
    }

    // 授权校验结果，网络失败时为 null
    private var authResult: AuthResponse? = null

    // 防止 goMain() / routeToMainSafely() 被多次调用
    private var goMainCalled = false
    /**
     * Start time in wall-clock milliseconds, set in onCreate; timeRunnable measures elapsed
     * seconds from it.
     */
    private var pageStartAt = 0L
    /**
     * Makes applyRotationLikeLicenseDialog run its layout change at most once per activity
     * instance.
     */
    private var rotationApplied = false

    // 加载页控件：加载动画 + 等待计时文案
    private lateinit var rootLayout: FrameLayout
    private lateinit var tvLoading: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvStep: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvVersion: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Bound to the main looper, so every runnable posted here, including the delayed navigation
     * calls, runs on the UI thread and can touch views.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Each pair is the step text and the progress-bar percentage; setStep takes indexes 0 to 4,
     * and the percentages rise from 8 to 100.
     */
    private val STEPS = arrayOf(
        Pair("正在初始化系统环境...",   8),
        Pair("正在读取设备信息...",    28),
        Pair("正在连接数据服务器...",  55),
        Pair("正在同步彩票走势数据...", 80),
        Pair("加载完成，即将进入主界面...", 100),
    )

    /**
     * Frames for the dot animation, picked with dotIndex modulo the array size.
     */
    private val dots = arrayOf("", ".", "..", "...")
    private var dotIndex = 0

    /**
     * Reposts itself after every run, so it keeps going until onStop or onDestroy removes it from
     * the handler.
     */
    private val dotRunnable = object : Runnable {
        override fun run() {
            tvLoading.text = "正在加载数据" + dots[dotIndex % dots.size]
            dotIndex++
            handler.postDelayed(this, DOT_INTERVAL_MS)
        }
    }

    private val timeRunnable = object : Runnable {
        override fun run() {
            // Integer division rounds down: 2999 ms of waiting shows "2s".
            val elapsedSec = (System.currentTimeMillis() - pageStartAt) / 1000L
            tvTime.text = "已等待 ${elapsedSec}s"
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashReporter.bootstrapMark(this, "loading:onCreate:enter")
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        CrashReporter.recordAction("loading:onCreate")
        // Must be set before timeRunnable is first posted, or the counter would measure from time
        // zero.
        pageStartAt = System.currentTimeMillis()

        // 全屏并保持屏幕常亮
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )

        CrashReporter.recordAction("loading:onCreate:beforeSetContentView")
        setContentView(R.layout.activity_loading)
        CrashReporter.recordAction("loading:onCreate:afterSetContentView")
        rootLayout = findViewById(R.id.rootLayout)
        tvLoading = findViewById(R.id.tvLoading)
        tvHint = findViewById(R.id.tvHint)
        tvStep = findViewById(R.id.tvStep)
        tvTime = findViewById(R.id.tvTime)
        tvVersion = findViewById(R.id.tvVersion)
        progressBar = findViewById(R.id.progressBar)
        try {
            // If the package info can't be read, the label keeps whatever text the layout gives
            // it.
            tvVersion.text = "v${packageManager.getPackageInfo(packageName, 0).versionName}"
        } catch (_: Throwable) {
            // 版本号读取失败时不阻断启动
        }

        val lastEntry = StylePrefs.getLastEntry(this)
        // The stored last entry is trimmed and lowercased, and a missing one becomes an empty
        // string; for example " KL8 " becomes "kl8".
        val lotteryKey = lastEntry?.trim()?.lowercase() ?: ""

        Log.d(TAG, "lotteryKey = '$lotteryKey'")
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            CrashReporter.recordAction("loading:legacySkipStartupExtras:onCreate")
        } else {
            // Only a known, non-kl8 last entry rotates the layout; an empty key or "kl8" keeps the
            // normal orientation, and KitKat or older never rotates.
            if (lotteryKey.isNotBlank() && lotteryKey != "kl8") {
                applyRotationLikeLicenseDialog()
            }
        }

        // Both runnables start immediately and repost themselves; the timer first shows "0s".
        handler.post(dotRunnable)
        handler.post(timeRunnable)

        // The posted block runs on the main thread after onCreate has returned; it either takes
        // the legacy bypass or starts startInit.
        rootLayout.post {
            CrashReporter.recordAction("loading:rootLayout:postStartInit")
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                CrashReporter.recordAction("loading:legacyBypassStartInit")
                tvStep.text = "检测到旧版 Android，正在切换兼容启动模式..."
                tvHint.text = "将直接进入主界面进行授权检查，避免旧设备在加载页初始化时闪退"
                // The legacy path jumps the bar straight to 100 and never calls setStep or
                // startInit.
                setProgressCompat(100)
                handler.postDelayed({ routeToMainSafely("legacy_bypass") }, DONE_DELAY_MS)
            } else {
                startInit()
            }
        }
    }

    // ============================================================
    // 核心初始化流程（授权校验与服务器配置初始化双协程并行）
    // ============================================================
    private fun startInit() {
        // Runs on the main dispatcher in lifecycleScope; the blocking work is moved to
        // Dispatchers.IO, and views are updated back on the main thread between suspensions.
        lifecycleScope.launch {
            try {
            CrashReporter.recordAction("loading:startInit:enter")

            // Step 0：读设备码
            setStep(0)
            // A failure to read the device code does not stop startup; the placeholder
            // "unknown_device" is then sent to both API calls.
            val deviceCode = withContext(Dispatchers.IO) {
                try {
                    DeviceUtil.getDeviceCode(this@LoadingActivity)
                } catch (t: Throwable) {
                    Log.w(TAG, "getDeviceCode failed", t)
                    "unknown_device"
                }
            }
            CrashReporter.recordAction("loading:startInit:deviceCodeReady")

            // Step 1：读设备信息
            setStep(1)

            // Step 2：并行发起授权校验 + 服务器配置初始化
            setStep(2)
            val deviceModel = DeviceUtil.getDeviceModel()
            val androidVersion = DeviceUtil.getAndroidVersion()
            val appVersion = DeviceUtil.getAppVersion(this@LoadingActivity)
            CrashReporter.recordAction("loading:startInit:deviceInfoReady")

            var networkFailed = false
            // Any failure, including the timeout, turns into a null result through runCatching, so
            // auth problems never reach the outer catch.
            val authDeferred = async(Dispatchers.IO) {
                runCatching {
                    withTimeout(API_TIMEOUT_MS) {
                        LotteryApi.checkAuthCompat(deviceCode, deviceModel, androidVersion, appVersion).body()
                    }
                }.getOrNull()
            }
            // Only this call sets networkFailed; a failed auth check alone leaves the final hint
            // showing the success text.
            val initDeferred = async(Dispatchers.IO) {
                try {
                    withTimeout(API_TIMEOUT_MS) {
                        LotteryApi.init(deviceCode)
                    }
                } catch (e: TimeoutCancellationException) {
                    // Timeouts are caught separately only to log a distinct message; both branches
                    // have the same effect.
                    networkFailed = true
                    Log.w(TAG, "LotteryApi.init timeout (6000ms) → 离线模式")
                } catch (t: Throwable) {
                    networkFailed = true
                    Log.w(TAG, "LotteryApi.init throwable → 离线模式: ${t.message}")
                }
            }

            // Auth is awaited first, but because both calls were started together, the total wait
            // is set by the slower of the two.
            authResult = authDeferred.await()
            CrashReporter.recordAction("loading:startInit:authAwaited:${if (authResult != null) "ok" else "null"}")

            // Waiting for init as well ensures that networkFailed is final before it is read for
            // the hint.
            initDeferred.await()
            CrashReporter.recordAction("loading:startInit:initAwaited")

            // A license is saved only when the auth response is not null; a null result leaves the
            // stored license as it was.
            authResult?.let { AuthManager.saveLicense(this@LoadingActivity, it) }
            CrashReporter.recordAction("loading:startInit:licenseSaved")

            // Step 3：按上次入口预取数据
            setStep(3)
            val lastEntry  = StylePrefs.getLastEntry(this@LoadingActivity)
            val lastKey    = lastEntry?.trim()?.lowercase() ?: ""
            // A valid user needs a successful response, status "active" and is_first_install not
            // true; a null auth result counts as not valid.
            val isValidUser = authResult?.let { auth ->
                auth.success &&
                auth.license.status == "active" &&
                auth.is_first_install != true
            } ?: false

            // 老用户有授权时，预取上次入口对应的彩票数据；
            // KitKat 及更早版本禁用启动期预取。
            val allowStartupPrefetch = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
            CrashReporter.recordAction(
                "loading:startInit:prefetchDecision:${lastKey.ifBlank { "none" }}:$isValidUser:legacySkip=${!allowStartupPrefetch}"
            )

            // The prefetch is a child of this coroutine, so startInit moves on to step 4 without
            // waiting for it; lifecycleScope cancels it when the activity is destroyed.
            if (allowStartupPrefetch && isValidUser && lastKey.isNotBlank()) {
                launch(Dispatchers.IO) {
                    prefetchLotteryData(deviceCode, lastKey)
                }
            }

            // Step 4：完成，短延迟后跳转
            setStep(4)
            // Shows the offline text only when LotteryApi.init failed or timed out.
            tvHint.text = if (networkFailed) "⚠ 网络超时，已切换离线模式进入" else "✓ 数据同步完成，正在进入主界面"
            CrashReporter.recordAction("loading:startInit:done:offline=$networkFailed")

            // The short delay lets step 4's text and the 100% bar appear before goMain runs.
            handler.postDelayed({ goMain() }, DONE_DELAY_MS)
            } catch (t: Throwable) {
                // Any exception thrown directly in startInit ends up here, so a failure at any
                // step still leads to a MainActivity launch.
                CrashReporter.reportHandledThrowable(
                    "LoadingActivity.startInit",
                    t,
                    mapOf("stage" to "startInit")
                )
                Log.e(TAG, "LoadingActivity 初始化失败，改为兜底进入 MainActivity", t)
                tvStep.text = "启动兼容模式中..."
                tvHint.text = "加载页初始化异常，正在回到主界面继续启动"
                // Unlike goMain, this fallback ignores the auth result and always opens
                // MainActivity.
                handler.postDelayed({ routeToMainSafely("start_init_failure") }, DONE_DELAY_MS)
            }
        }
    }

    // ============================================================
    // 预取彩种数据
    //
    // 在后台将上次入口彩种的开奖列表以 JSON 写入本地缓存文件
    // cache_<彩种>.json。所有预取均在 IO 线程执行，
    // 预取失败不影响启动流程，仅打印日志。
    // ============================================================
    private suspend fun prefetchLotteryData(deviceCode: String, lotteryKey: String) {
        // Picks the endpoint from the key, serializes the returned list with Gson, and overwrites
        // cache_<key>.json in the app's private files; unknown keys, empty bodies and exceptions
        // all return without writing.
        try {
            val gson = Gson()

            // 根据彩种 key 选择对应接口，取返回的开奖列表
            val jsonStr: String = when (lotteryKey) {
                "pl"   -> {
                    // "pl", "pl3" and "pl5" share getPl and differ only in the second argument.
                    val resp = LotteryApi.service.getPl(deviceCode, "pl")
                    gson.toJson(resp.list)
                }
                "dlt"  -> {
                    val resp = LotteryApi.service.getDlt(deviceCode)
                    gson.toJson(resp.list)
                }
                "kl8"  -> {
                    // These endpoints are read through body(); a null body or list logs a message
                    // and returns from the whole function, so no cache file is written.
                    val list = LotteryApi.service.getKL8(deviceCode).body()?.list ?: run {
                        Log.w(TAG, "预取 kl8 失败：响应为空"); return
                    }
                    gson.toJson(list)
                }
                "pl3"  -> {
                    val resp = LotteryApi.service.getPl(deviceCode, "pl3")
                    gson.toJson(resp.list)
                }
                "pl5"  -> {
                    val resp = LotteryApi.service.getPl(deviceCode, "pl5")
                    gson.toJson(resp.list)
                }
                "qlc"  -> {
                    val list = LotteryApi.service.getQLC(deviceCode).body()?.list ?: run {
                        Log.w(TAG, "预取 qlc 失败：响应为空"); return
                    }
                    gson.toJson(list)
                }
                "qxc"  -> {
                    val resp = LotteryApi.service.getQxc(deviceCode)
                    gson.toJson(resp.list)
                }
                "ssq"  -> {
                    val list = LotteryApi.service.getSSQ(deviceCode).body()?.list ?: run {
                        Log.w(TAG, "预取 ssq 失败：响应为空"); return
                    }
                    gson.toJson(list)
                }
                "fc3d" -> {
                    val list = LotteryApi.service.getFC3D(deviceCode).body()?.list ?: run {
                        Log.w(TAG, "预取 fc3d 失败：响应为空"); return
                    }
                    gson.toJson(list)
                }
                else   -> {
                    // An unsupported key returns before any network call.
                    Log.d(TAG, "预取跳过（不支持的彩种）: $lotteryKey"); return
                }
            }

            // 写入本地缓存文件
            openFileOutput("cache_$lotteryKey.json", android.content.Context.MODE_PRIVATE).bufferedWriter().use { writer ->
                writer.write(jsonStr)
            }
            Log.d(TAG, "✅ 预取缓存写入成功: cache_$lotteryKey.json")

        } catch (t: Throwable) {
            // Failures are only logged; the startup flow never waits on this result.
            Log.w(TAG, "预取失败（不影响启动）: $lotteryKey → ${t.message}")
        }
    }

    // ============================================================
    // 跳转主界面（goMainCalled 防重复调用）
    // ============================================================
    private fun goMain() {
        CrashReporter.recordAction("loading:goMain:enter")
        // goMainCalled is shared with routeToMainSafely, so only one navigation attempt is in
        // flight at a time. Posts that arrive after finish or destroy are ignored.
        if (goMainCalled || isFinishing || isDestroyed) return
        goMainCalled = true

        // All three "!!" reads come after the null check in the same expression, so authResult is
        // not null when they run; statuses other than "expired" and "inactive" continue on to the
        // style lookup.
        val shouldRouteToMain = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ||
            authResult == null ||
            !authResult!!.success ||
            authResult!!.is_first_install == true ||
            authResult!!.license.status == "expired" ||
            authResult!!.license.status == "inactive"

        if (shouldRouteToMain) {
            // The Chinese text is only for the log line, and routeStatus is only for the action
            // record.
            val status = authResult?.license?.status ?: "网络失败"
            val routeStatus = authResult?.license?.status ?: "network_null"
            CrashReporter.recordAction("loading:goMain:routeMain:$routeStatus")
            Log.d(TAG, "授权状态异常 [$status]，跳转 MainActivity 由其负责处理对话框")
            try {
                startActivity(Intent(this, MainActivity::class.java))
                overridePendingTransition(0, 0)
                finish()
            } catch (t: Throwable) {
                CrashReporter.reportHandledThrowable(
                    "LoadingActivity.goMain.routeMain",
                    t,
                    mapOf("license_status" to routeStatus)
                )
                CrashReporter.recordAction("loading:goMain:routeMainFailed:${t.javaClass.simpleName}")
                // The flag is reset first, because routeToMainSafely would otherwise stop at its
                // own goMainCalled check.
                goMainCalled = false
                handler.postDelayed({ routeToMainSafely("go_main_route_main_failure") }, DONE_DELAY_MS)
            }
            return
        }

        // The entry is used as stored, without the trim and lowercase applied in onCreate and
        // startInit.
        val lastKey   = StylePrefs.getLastEntry(this)
        // The saved style is matched by styleId; with no match, the config's default style is
        // used, and with no config MainActivity is opened.
        val styleConf = lastKey?.let { StyleConfig.get(it) }
        val savedStyle = lastKey?.let { StylePrefs.getStyle(this, it) }
        val selectedStyle = styleConf?.styles?.find { it.styleId == savedStyle }
            ?: styleConf?.defaultStyle

        runCatching {
            // When the lookup found a style, its activity is launched directly and MainActivity is
            // skipped.
            if (selectedStyle != null) {
                CrashReporter.recordAction("loading:goMain:launchStyle:${selectedStyle.activity.simpleName}:${selectedStyle.styleId}")
                // Marks the launch before startActivity; if the start throws, the onFailure branch
                // clears this probe again.
                CrashReporter.markPendingLaunch(
                    lastKey ?: "",
                    selectedStyle.activity.simpleName,
                    selectedStyle.styleId
                )
                Log.d(TAG, "老用户直接启动: $lastKey → ${selectedStyle.activity.simpleName}")
                startActivity(Intent(this, selectedStyle.activity))
            } else {
                CrashReporter.recordAction("loading:goMain:fallbackMain")
                Log.d(TAG, "新用户，跳转 MainActivity 选彩种")
                startActivity(Intent(this, MainActivity::class.java))
            }
        }.onSuccess {
            overridePendingTransition(0, 0)
            finish()
        }.onFailure { t ->
            if (selectedStyle != null) {
                // Only the style branch set a pending probe, so only that branch clears it.
                CrashReporter.clearPendingLaunchProbe()
            }
            CrashReporter.reportHandledThrowable(
                "LoadingActivity.goMain",
                t,
                mapOf(
                    "last_key" to (lastKey ?: ""),
                    "style_id" to (selectedStyle?.styleId ?: ""),
                    "activity_name" to (selectedStyle?.activity?.name ?: MainActivity::class.java.name)
                )
            )
            CrashReporter.recordAction("loading:goMain:launchFailed:${t.javaClass.simpleName}")
            // Resets the guard so the posted routeToMainSafely can still run, giving one last
            // attempt with MainActivity.
            goMainCalled = false
            handler.postDelayed({ routeToMainSafely("go_main_launch_failure") }, DONE_DELAY_MS)
        }
    }

    /**
     * The last fallback: it always targets MainActivity, and on failure it finishes anyway instead
     * of retrying.
     */
    private fun routeToMainSafely(reason: String) {
        // Runs once per instance; after goMain succeeds, or after an earlier call here, the flag
        // blocks further attempts.
        if (goMainCalled || isFinishing || isDestroyed) return
        goMainCalled = true
        CrashReporter.recordAction("loading:routeToMainSafely:$reason")
        try {
            startActivity(Intent(this, MainActivity::class.java))
            overridePendingTransition(0, 0)
            finish()
        } catch (t: Throwable) {
            CrashReporter.reportHandledThrowable(
                "LoadingActivity.routeToMainSafely",
                t,
                mapOf("reason" to reason)
            )
            Log.e(TAG, "routeToMainSafely failed", t)
            // The flag stays set here, so a failed start ends the activity and makes no further
            // attempt.
            finish()
        }
    }

    private fun setStep(index: Int) {
        // Indexes outside STEPS are ignored, leaving the text and bar as they were.
        if (index < 0 || index >= STEPS.size) return
        val (desc, progress) = STEPS[index]
        tvStep.text = desc
        setProgressCompat(progress)
        Log.d(TAG, "Step $index → $desc (${progress}%)")
    }

    private fun setProgressCompat(progress: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and up, the two-argument setProgress is found by reflection and called
            // with animate = true; any reflection failure falls back to a plain progress update.
            val smoothUpdated = runCatching {
                val method = ProgressBar::class.java.getMethod(
                    "setProgress",
                    Int::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType
                )
                method.invoke(progressBar, progress, true)
            }.isSuccess
            if (!smoothUpdated) {
                progressBar.progress = progress
            }
        } else {
            progressBar.progress = progress
        }
    }

    /**
     * Turns the whole layout by 90 degrees by hand, without changing the activity's orientation,
     * and does so at most once.
     */
    private fun applyRotationLikeLicenseDialog() {
        if (rotationApplied) return
        rotationApplied = true
        rootLayout.post {
            val dm = resources.displayMetrics
            val screenW = dm.widthPixels
            val screenH = dm.heightPixels
            val params = rootLayout.layoutParams
            // Width and height are swapped, so the view is laid out in landscape size before it is
            // rotated.
            params.width = screenH
            params.height = screenW
            rootLayout.layoutParams = params
            rootLayout.pivotX = screenH / 2f
            rootLayout.pivotY = screenW / 2f
            rootLayout.rotation = 90f
            // With a 1080x1920 screen, the view is 1920x1080 with pivot (960, 540); the shifts of
            // -420 and +420 move its center to (540, 960), the screen's center, and the 90-degree
            // turn then makes it fill the 1080x1920 screen.
            rootLayout.translationX = (screenW - screenH) / 2f
            rootLayout.translationY = (screenH - screenW) / 2f
            rootLayout.requestLayout()
        }
    }

    override fun onStop() {
        super.onStop()
        // Only the two repeating animations are removed here; delayed navigation posts stay queued
        // and can still run while the activity is stopped.
        handler.removeCallbacks(dotRunnable)
        handler.removeCallbacks(timeRunnable)
    }

    override fun onDestroy() {
        // Clears every pending callback, including delayed navigation, before the superclass tears
        // the activity down.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}

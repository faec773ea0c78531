/*
 * Shows a full-screen chart of draw records, each drawing numbers from 1 to 35 and from 1 to 12,
 * sized so every row fits the measured content area without scrolling. onCreate checks the local
 * licence, builds the title, recommend row and bottom bar, then registers a one-shot layout
 * listener and calls loadData. loadData shows a cached JSON list first, then fetches a fresh one
 * and writes it back to the cache. Rendering needs the measured content size, so onData parks data
 * in pendingData until the layout listener sets isLayoutMeasured; whichever of the two runs last
 * calls setupDisplay. Every stage is logged to CrashReporter with a snapshot of this layout and
 * data state.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.DltAdapter
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.CrashReporter
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltGridItemDecoration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onCreate may finish early when authorisation fails. onDestroy releases the bottom bar, pending
 * handler work and the auto-refresh schedule, so a destroyed screen gets no further refreshes.
 */
class DltActivity : BaseLotteryActivity() {

    /**
     * Names the cache file (cache_dlt.json) read and written by loadData, and tags every stage
     * probe.
     */
    override val lotteryKey = "dlt"
    private lateinit var tvDate      : TextView
    private lateinit var tvTime      : TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Nullable so onDestroy can release it; after that, the setup calls in setupDisplay become
     * no-ops through the safe call.
     */
    private var bottomBarHelper: DltBottomBarHelper? = null
    /**
     * Bound to the main looper; onDestroy removes all of its queued callbacks and messages at once
     * by passing null.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Width and height stay zero until the layout listener sees both sizes positive. setupDisplay
     * and applyBannerConfig derive every pixel size from them, so neither may run before
     * isLayoutMeasured is true.
     */
    var realContentWidth  = 0
    var realContentHeight = 0
    var isLayoutMeasured  = false

    /**
     * Holds the sorted list from onData while measurement is pending. Only the latest list is
     * kept, because a later onData overwrites it. The layout listener renders it once and then
     * clears it.
     */
    var pendingData: List<DltData>? = null  // 测量完成前缓存数据
    /**
     * Banner image URLs read reflectively from the fetch response. The value is null when no fetch
     * has succeeded, or when the response has no usable imgs field.
     */
    var bannerImgs: List<String>? = null

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint:  TextView?    = null

    /**
     * Writes a one-line action and a stage probe carrying the current layout and data state. A
     * size of -1 means the list is still null, which tells "not loaded yet" apart from an empty
     * list.
     */
    private fun recordDltStage(stage: String) {
        CrashReporter.recordAction("lottery:$LOTTERY_KEY:$TAG:$stage")
        CrashReporter.markActivityStageProbe(
            activityName = javaClass.simpleName,
            lotteryKey = lotteryKey,
            styleId = "dlt_1",
            stage = stage,
            extras = mapOf(
                "layout_measured" to isLayoutMeasured.toString(),
                "real_content_width" to realContentWidth.toString(),
                "real_content_height" to realContentHeight.toString(),
                "pending_data_size" to (pendingData?.size ?: -1).toString(),
                "banner_count" to (bannerImgs?.size ?: -1).toString()
            )
        )
    }

    /**
     * Builds the extras map for failure reports in insertion order. displayConfig is read inside
     * runCatching so a report can still be built when the config itself cannot be read; config
     * keys are then simply omitted. Caller extras are added last, so they override any key of the
     * same name.
     */
    private fun dltStateExtras(stage: String, extras: Map<String, String> = emptyMap()): Map<String, String> {
        val config = runCatching { displayConfig }.getOrNull()
        return LinkedHashMap<String, String>().apply {
            put("dlt_stage", stage)
            put("dlt_activity", this@DltActivity.javaClass.simpleName)
            put("dlt_layout_measured", isLayoutMeasured.toString())
            put("dlt_real_content_width", realContentWidth.toString())
            put("dlt_real_content_height", realContentHeight.toString())
            put("dlt_pending_data_size", (pendingData?.size ?: -1).toString())
            put("dlt_banner_count", (bannerImgs?.size ?: -1).toString())
            put("dlt_loading_overlay_ready", (loadingOverlay != null).toString())
            put("dlt_recycler_initialized", ::recyclerView.isInitialized.toString())
            if (config != null) {
                put("dlt_config_title_style", config.titleStyle)
                put("dlt_config_screen_mode", config.screenMode)
                put("dlt_config_display_rows", config.displayRows.toString())
                put("dlt_config_show_miss", config.showMissCount.toString())
                put("dlt_config_show_recommend", config.showRecommend.toString())
                put("dlt_config_rotation_mode", config.rotationMode)
            }
            extras.forEach { (key, value) -> put(key, value) }
        }
    }

    /**
     * Reports a handled throwable with source "DltActivity.<stage>" and the full state snapshot.
     * Every caller rethrows afterwards, so reporting never swallows the failure.
     */
    private fun reportDltFailure(
        stage: String,
        throwable: Throwable,
        extras: Map<String, String> = emptyMap()
    ) {
        CrashReporter.reportHandledThrowable(
            source = "DltActivity.$stage",
            throwable = throwable,
            extras = dltStateExtras(stage, extras)
        )
    }

    /**
     * Start and resume are only logged. Data is loaded from onCreate and later from the
     * auto-refresh callback scheduled in onData.
     */
    override fun onStart() {
        super.onStart()
        recordDltStage("onStart")
    }

    override fun onResume() {
        super.onResume()
        recordDltStage("onResume")
    }

    // ================================================================
    // onCreate
    // ================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        // Recorded before super.onCreate so that even a failure inside the base class leaves a
        // trail.
        recordDltStage("onCreate:enter")
        try {
            super.onCreate(savedInstanceState)
            recordDltStage("onCreate:afterSuper")
            // On failed authorisation the probe is cleared so it does not look like a stalled
            // startup. finish plus return skips setContentView, so none of the lateinit views are
            // assigned.
            if (!checkAuth()) {
                recordDltStage("onCreate:authFailed")
                CrashReporter.clearActivityStageProbe(javaClass.simpleName)
                finish(); return
            }
            // Fullscreen and keep-screen-on are set before the layout is inflated, so the first
            // measurement already excludes the status bar.
            window.addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
            recordDltStage("onCreate:windowFlags")
            setContentView(R.layout.activity_dlt)
            recordDltStage("onCreate:setContentView")
            setupQrOverlay()

            // ── 全屏加载遮罩 ──────────────────────────────────────────
            loadingOverlay = findViewById(R.id.loadingOverlay)
            tvLoadingHint  = findViewById(R.id.tvLoadingHint)
            // The overlay stays up until setupDisplay finishes, onData gets an empty list, or a
            // first load fails with no cache.
            showLoading("数据加载中…")
            recordDltStage("onCreate:loadingShown")

            tvDate       = findViewById(R.id.tvDate)
            tvTime       = findViewById(R.id.tvTime)
            recyclerView = findViewById(R.id.recyclerView)
            // Vertical scrolling is disabled because setupDisplay sizes the rows so they all fit;
            // the list is display-only.
            recyclerView.layoutManager = object : LinearLayoutManager(this) {
                override fun canScrollVertically() = false
            }
            // 固定尺寸，关闭动画
            recyclerView.setHasFixedSize(true)
            recyclerView.itemAnimator = null   // 关闭动画
            // The 5 and 4 are the same group sizes that createHeader uses to alternate the header
            // cell backgrounds.
            recyclerView.addItemDecoration(
                DltGridItemDecoration(this, DltActivity.FRONT_COLS, DltActivity.BACK_COLS, 5, 4)
            )
            recordDltStage("onCreate:recyclerReady")

            // Title and footer visibility must be settled here, because setupDisplay later reads
            // the heights of these bars to compute the space left for rows.
            applyTitleConfig()
            recordDltStage("onCreate:titleReady")
            applyRecommendConfig()
            recordDltStage("onCreate:recommendReady")

            // 底栏初始化
            val root = findViewById<View>(R.id.footerBar)
            bottomBarHelper = DltBottomBarHelper(this, root, this)
            recordDltStage("onCreate:bottomBarReady")

            // ── 监听 contentLayout 测量 ──────────────────────────────
            val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
            // Fires on every layout pass until the content area has a positive width and height.
            // From then on it owns the one-time measurement step.
            contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        try {
                            val w = contentLayout.width
                            val h = contentLayout.height
                            if (w > 0 && h > 0) {
                                // Removed first so that the layout changes made by setupDisplay
                                // below cannot re-enter this listener and render again.
                                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                realContentWidth  = w
                                realContentHeight = h
                                isLayoutMeasured  = true
                                Log.d("DltActivity", "✅ 实际尺寸: ${w}x${h}")
                                recordDltStage("layout:measured:${w}x${h}")

                                // On API 19 and below the banner is removed entirely. Otherwise
                                // the banner height depends on realContentHeight, which is why
                                // banner setup waits for this point.
                                if (shouldBypassBannerForLegacy()) {
                                    recordDltStage("layout:bannerBypass:legacy")
                                    forceHideBannerForLegacy()
                                } else {
                                    applyBannerConfig()
                                }

                                // 若数据已到，立即渲染
                                pendingData?.let {
                                    // Covers the case where onData ran before measurement. If no
                                    // data has arrived yet, onData renders directly later, because
                                    // isLayoutMeasured is now true.
                                    setupDisplay(it)
                                    pendingData = null
                                }
                            }
                        } catch (t: Throwable) {
                            // Reports the sizes seen at the moment of failure, then rethrows so
                            // the crash is not hidden.
                            reportDltFailure(
                                "onGlobalLayout",
                                t,
                                mapOf(
                                    "content_layout_width" to contentLayout.width.toString(),
                                    "content_layout_height" to contentLayout.height.toString()
                                )
                            )
                            throw t
                        }
                    }
                }
            )

            recordDltStage("onCreate:beforeLoadData")
            // Starts loading in parallel with the first layout pass. The pendingData handshake
            // makes the result independent of which one finishes first.
            loadData()
        } catch (t: Throwable) {
            // Any failure during setup is reported with the state snapshot and rethrown.
            reportDltFailure("onCreate", t)
            throw t
        }
    }

    // ================================================================
    // 生命周期
    // ================================================================

    override fun onDestroy() {
        super.onDestroy()
        // The helper is destroyed and dropped, queued handler work is discarded, and the
        // auto-refresh is cancelled so its callback cannot call loadData on a dead activity.
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    // ================================================================
    // 加载状态控制
    // ================================================================

    private fun showLoading(hint: String = "数据加载中…") {
        // Used for the initial load and again by the auto-refresh callback, each time with its own
        // hint text.
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then sets the overlay to GONE and restores alpha to 1, so the
        // next showLoading appears fully opaque.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = android.view.View.GONE
            overlay.alpha = 1f
        }.start()
    }

    // ================================================================
    // 标题显示（commonTitleBar，单层）
    // ================================================================

    private fun applyTitleConfig() {
        val defaultTitleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar   = findViewById<View>(R.id.fancyTitleBar)
        // commonTitleBar 内部用于换色的两个 TextView 容器（纯 View，id 固定）
        val frontZoneRow    = findViewById<LinearLayout>(R.id.headerFrontZoneRow)
        val backZoneRow     = findViewById<LinearLayout>(R.id.headerBackZoneRow)
        val headerIssue     = findViewById<View>(R.id.headerIssue)

        // "fancy" shows the gold title bar, "none" hides both bars and starts no clock, and any
        // other value falls back to the default bar. setupDisplay repeats the same three-way
        // choice when it computes titleH.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                defaultTitleBar.visibility = View.GONE
                fancyTitleBar.visibility   = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式1"
                // ── commonTitleBar 金色换色 ──────────────────────────
                applyFancyZoneRows(frontZoneRow, backZoneRow, headerIssue)
                // The fancy bar has its own date view, so the clock is bound to tvDate_fan rather
                // than tvDate.
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> {
                defaultTitleBar.visibility = View.GONE
                fancyTitleBar.visibility   = View.GONE
                // Both bars are hidden, so setupDisplay counts zero title height for this style.
                resetDefaultZoneRows(frontZoneRow, backZoneRow, headerIssue)
                // 不启动时钟，tvDate/tvTime 保持默认或空
            }
            else -> {
                defaultTitleBar.visibility = View.VISIBLE
                fancyTitleBar.visibility   = View.GONE
                resetDefaultZoneRows(frontZoneRow, backZoneRow, headerIssue)
                // 普通样式使用 commonTitleBar 内的 tvDate
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * commonTitleBar fancy 换色：
     * 金色背景 + 白色粗体居中文字
     * 前区一行，后区一行
     */
    private fun applyFancyZoneRows(frontRow: LinearLayout?, backRow: LinearLayout?, issue: View?) {
        // The ARGB long is narrowed to Int, keeping the same bit pattern as an opaque colour
        // value.
        val gold = 0xFFDC9510.toInt()   // 金色，ARGB opaque
        // ID 区金色
        issue?.setBackgroundColor(gold)
        // 前区：金色背景 + 白色粗体居中
        frontRow?.apply {
            // Existing children are cleared first, so repeated calls replace the row instead of
            // stacking text views.
            removeAllViews()
            setBackgroundColor(gold)
            val tv = TextView(context).apply {
                text = "前  区      35  选  5"
                textSize = 13f
                setTextColor(Color.WHITE)
                paint.isFakeBoldText = true
                gravity = Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, Color.TRANSPARENT)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            }
            addView(tv)
        }
        // 后区：金色背景 + 白色粗体居中
        backRow?.apply {
            removeAllViews()
            setBackgroundColor(gold)
            val tv = TextView(context).apply {
                text = "后  区      12  选  2"
                textSize = 13f
                setTextColor(Color.WHITE)
                paint.isFakeBoldText = true
                gravity = Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, Color.TRANSPARENT)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            }
            addView(tv)
        }
    }

    /**
     * Restores the white header look with red front and blue back labels. The issue cell is always
     * reset to white.
     */
    private fun resetDefaultZoneRows(frontRow: LinearLayout?, backRow: LinearLayout?, issue: View?) {
        issue?.setBackgroundColor(Color.WHITE)
        // Returns early when the front row already holds exactly one child, leaving both rows
        // untouched.
        if ((frontRow?.childCount ?: 0) == 1) return
        val dm = resources.displayMetrics
        // The dimension is in pixels, but the textSize setter takes sp, so it is divided by
        // scaledDensity. For example, 36 px at a scaledDensity of 2 gives 18 sp.
        val spSize = (resources.getDimension(R.dimen.text_head) / dm.scaledDensity)

        frontRow?.apply {
            removeAllViews()
            setBackgroundColor(Color.WHITE)
            val tv = BorderTextView(context).apply {
                text      = "前区(35选5)"
                textSize  = spSize
                setTextColor(Color.parseColor("#D32F2F"))
                paint.isFakeBoldText = true
                gravity   = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            }
            addView(tv)
        }
        backRow?.apply {
            removeAllViews()
            setBackgroundColor(Color.WHITE)
            val tv = BorderTextView(context).apply {
                text      = "后区(12选2)"
                textSize  = spSize
                setTextColor(Color.parseColor("#1976D2"))
                paint.isFakeBoldText = true
                gravity   = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            }
            addView(tv)
        }
    }

    // ================================================================
    // 推荐行显示开关
    // ================================================================

    private fun applyRecommendConfig() {
        val recommendRow = findViewById<View>(R.id.recommendRow)
        // Only toggles visibility. Whether the bottom bar shows recommendations is decided
        // separately in setupDisplay from the same flag.
        if (!displayConfig.showRecommend) {
            recommendRow?.visibility = View.GONE
            Log.d("DltActivity", "推荐功能已关闭")
        } else {
            recommendRow?.visibility = View.VISIBLE
        }
    }

    // ================================================================
    // Banner 显示控制
    // ================================================================

    fun shouldBypassBannerForLegacy(): Boolean = Build.VERSION.SDK_INT <= 19

    /**
     * Stops and empties the flipper, then gives it zero height and zero weight so the surrounding
     * LinearLayout hands all the space to the chart. The cast requires the flipper's parent to be
     * a LinearLayout.
     */
    fun forceHideBannerForLegacy() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.visibility = View.GONE
        val lp = flipper.layoutParams as LinearLayout.LayoutParams
        lp.height = 0
        lp.weight = 0f
        flipper.layoutParams = lp
    }

    /**
     * In "half" mode the banner takes 35% of the measured content height; for example, 1000 px
     * gives 350. setupDisplay subtracts the same figure. Any other mode collapses the banner to
     * zero size.
     */
    fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return

        if (displayConfig.screenMode == "half") {
            val bannerH = (realContentHeight * 0.35f).toInt()
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerH
            lp.weight = 0f
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            Log.d("DltActivity", "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            // Images are loaded here only if a fetch has already filled bannerImgs. Otherwise the
            // fetch path in loadData loads them later.
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            flipper.layoutParams = lp
        }
    }

    fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d("DltActivity", "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            // With no URLs, a single dark view is added as a placeholder, and only when the
            // flipper is empty, so repeated calls do not add duplicates.
            if (flipper.childCount == 0) {
                flipper.addView(ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                })
            }
            return
        }
        // The same images already shown stay; a placeholder or other images are replaced.
        if (flipper.tag == imgs) { Log.d("DltActivity", "Banner已加载，跳过"); return }
        // Flipping is stopped before the children are removed, so the flipper is never animating a
        // view that has just been detached.
        flipper.stopFlipping()
        flipper.removeAllViews()
        // The list is stored in the tag; a later call with an equal list (compared element by
        // element) returns early and does not reload.
        flipper.tag = imgs
        imgs.forEach { url ->
            flipper.addView(ImageView(this).apply {
                scaleType    = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            })
            // Each Glide request targets the ImageView added just above, which is always the last
            // child at this point.
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(flipper.getChildAt(flipper.childCount - 1) as ImageView)
            Log.d("DltActivity", "Glide加载图片: $url")
        }
        // A single image stays static. With two or more, the flipper cross-fades every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this,  android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.setFlipInterval(4000)
            flipper.startFlipping()
            Log.d("DltActivity", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ================================================================
    // 加载数据
    // ================================================================

    private fun loadData() {
        // Runs on lifecycleScope, so the coroutine is cancelled with the activity. File and
        // network work switch to the IO dispatcher, and the UI updates resume on the main thread.
        recordDltStage("loadData:start")
        lifecycleScope.launch {
            val gson = Gson()
            // 1. 先读本地缓存（立即显示）
            val cache = withContext(Dispatchers.IO) {
                // Any failure here, such as a missing file on first run or malformed JSON, yields
                // null, meaning "no cache".
                try {
                    val json = openFileInput("cache_${lotteryKey}.json")
                        .bufferedReader().readText()
                    // A parameterised List<DltData> type is built so that Gson creates DltData
                    // elements rather than generic maps.
                    gson.fromJson<List<DltData>>(json,
                        TypeToken.getParameterized(List::class.java, DltData::class.java).type)
                } catch (_: Exception) { null }
            }
            // Cached data is rendered immediately, so the screen can fill before the network
            // answers.
            cache?.let { onData(it, fromCache = true) }

            // 2. 后台联网拉取（limit=50）
            try {
                val freshList = withContext(Dispatchers.IO) {
                    recordDltStage("loadData:fetch:enter")
                    try {
                        // The device code and the row limit are passed to the compat endpoint. The
                        // limit equals the display cap, so the fetch never returns more rows than
                        // can be shown.
                        val code = DeviceUtil.getDeviceCode(this@DltActivity)
                        val response = LotteryApi
                            .getDltCompat(code, limit = DltActivity.MAX_DISPLAY_ROWS)
                        // Reads a declared field named imgs by reflection. A missing field, access
                        // failure or non-list value leaves bannerImgs null. The assignment runs on
                        // the IO thread.
                        bannerImgs = try {
                            val field = response.javaClass.getDeclaredField("imgs")
                            field.isAccessible = true
                            @Suppress("UNCHECKED_CAST")
                            field.get(response) as? List<String>
                        } catch (e: Exception) { null }
                        recordDltStage("loadData:fetch:success:list=${response.list.size}:banner=${bannerImgs?.size ?: -1}")
                        response.list
                    } catch (t: Throwable) {
                        // Reported with the limit, then rethrown, so the outer catch decides
                        // whether the user sees an error.
                        reportDltFailure("loadData.fetch", t, mapOf("load_limit" to DltActivity.MAX_DISPLAY_ROWS.toString()))
                        throw t
                    }
                }
                // The cache file is overwritten only after a successful fetch, and the next launch
                // reads it back.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_${lotteryKey}.json", MODE_PRIVATE)
                        .bufferedWriter().use { it.write(gson.toJson(freshList)) }
                }
                // The fetched banners show whether or not the draws changed.
                if (!shouldBypassBannerForLegacy() && isLayoutMeasured && displayConfig.screenMode == "half") {
                    // loadBannerImages returns early when the flipper tag already equals the
                    // fetched list, so this reloads images only when they differ.
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                }
                // List equality, element by element using DltData's equals, skips a second render
                // when the fresh list matches what the cache already showed.
                if (freshList != cache) onData(freshList, fromCache = false)
            } catch (_: Exception) {
                // With cached data on screen, a failed fetch (or failed cache write) stays silent.
                // Only a first load with no cache hides the overlay and shows the error toast.
                // Throwables that are not Exceptions are not caught here.
                if (cache == null) {
                    val stage = "网络错误，请检查连接"
                    recordDltStage("loadData:onError:$stage")
                    hideLoading()
                    CrashReporter.clearActivityStageProbe(javaClass.simpleName)
                    Toast.makeText(this@DltActivity, stage, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun onData(data: List<DltData>, fromCache: Boolean) {
        try {
            recordDltStage("loadData:onData:raw=${data.size}:cache=$fromCache")
            // Sorted ascending by issueNo, so the oldest draw comes first. setupDisplay keeps the
            // tail of the list, and the miss counters run forward in time.
            val sortedData = data.sortedBy { it.issueNo }

            // An empty list hides the overlay and ends the stage probe. No auto-refresh is
            // scheduled on this path.
            if (sortedData.isEmpty()) {
                hideLoading()
                Toast.makeText(this@DltActivity, "暂无数据", Toast.LENGTH_SHORT).show()
                recordDltStage("loadData:onData:empty")
                CrashReporter.clearActivityStageProbe(javaClass.simpleName)
                return
            }

            // 尝试加载 Banner（可能在 GlobalLayout 之前调用）
            if (!shouldBypassBannerForLegacy() && isLayoutMeasured && displayConfig.screenMode == "half") {
                // Only fills an empty flipper here. Replacing existing images is left to the fetch
                // path, which compares the tag.
                findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { flipper ->
                    if (flipper.childCount == 0) loadBannerImages(flipper)
                }
            }

            // 如果已测量，立即渲染；否则缓存数据等 GlobalLayout
            if (isLayoutMeasured) {
                // Already measured, so the data renders now. Otherwise the layout listener picks
                // it up from pendingData.
                setupDisplay(sortedData)
            } else {
                pendingData = sortedData
            }

            // 每次数据到达后重新调度自动刷新
            AutoRefreshHelper.schedule(
                activity     = this,
                type         = AutoRefreshHelper.LotteryType.DLT
            ) {
                // Each refresh shows the overlay and repeats the full cache-then-fetch cycle. That
                // cycle ends in onData again, which schedules the next refresh.
                showLoading("开奖数据更新中…")
                loadData()
            }
            recordDltStage("loadData:onData:done:cache=$fromCache:pending=${pendingData?.size ?: 0}")
        } catch (t: Throwable) {
            reportDltFailure(
                "loadData.onData",
                t,
                mapOf(
                    "on_data_size" to data.size.toString(),
                    "on_data_cache" to fromCache.toString()
                )
            )
            throw t
        }
    }

    // ================================================================
    // 授权校验
    // ================================================================

    private fun checkAuth(): Boolean {
        // A missing licence or any status other than "active" fails the check. The toast is shown
        // here, and the caller finishes the activity.
        val lic = AuthManager.getLocalLicense(this)
        if (lic == null || lic.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show(); return false
        }
        return true
    }

    // ================================================================
    // 遗漏值计算
    // ================================================================

    private fun calculateMissMatrix(data: List<DltData>): Pair<List<IntArray>, List<IntArray>> {
        // Counters persist across draws, so each row holds how many consecutive draws up to and
        // including that one have missed each number. Index 0 is unused. For example, number 7
        // absent for three draws and then drawn gives 1, 2, 3, 0 in its column.
        val frontMiss = mutableListOf<IntArray>()
        val backMiss  = mutableListOf<IntArray>()
        val frontCounter = IntArray(36)
        val backCounter  = IntArray(13)

        for (d in data) {
            val fm = IntArray(36)
            for (n in 1..35) {
                if (n in d.frontNumbers) { frontCounter[n] = 0; fm[n] = 0 }
                else                     { frontCounter[n]++; fm[n] = frontCounter[n] }
            }
            frontMiss.add(fm)

            val bm = IntArray(13)
            for (n in 1..12) {
                if (n in d.backNumbers) { backCounter[n] = 0; bm[n] = 0 }
                else                    { backCounter[n]++; bm[n] = backCounter[n] }
            }
            backMiss.add(bm)
        }
        return Pair(frontMiss, backMiss)
    }

    // ================================================================
    // 核心显示逻辑
    // ================================================================

    private fun setupDisplay(allData: List<DltData>) {
        // All sizes come from the measured content area. Row height, column widths and text sizes
        // are derived once per render, and the header views, the list height and the adapter all
        // share them.
        recordDltStage("setupDisplay:start:data=${allData.size}")
        try {
            Log.e("DISPLAY", "setupDisplay called")
            val screenWidth  = realContentWidth
            val screenHeight = realContentHeight

            // bannerH：使用 screenHeight*0.35，不依赖 bannerFlipper.height（测量时可能为0）
            val bannerH: Int = when {
                // The banner height is recomputed from realContentHeight, not read from the
                // flipper, because the flipper may still report zero height at this point.
                shouldBypassBannerForLegacy()              -> 0
                displayConfig.screenMode == "half"         -> (realContentHeight * 0.35f).toInt()
                else                                       -> 0
            }
            // 标题栏 height 可能为 0，给默认 50dp；none 时不占高度
            val titleH: Int = when {
                displayConfig.titleStyle == "none" -> 0
                else -> {
                    val tb = if (displayConfig.titleStyle == "fancy") findViewById<View>(R.id.fancyTitleBar)
                             else findViewById<View>(R.id.titleBar)
                    val h = tb.height
                    // A title bar not yet laid out reports 0, so 50 dp is assumed instead.
                    if (h > 0) h else (50 * resources.displayMetrics.density).toInt()
                }
            }
            // footerBar 可能因内容为空导致 height=0，给默认 48dp
            val footerH: Int = findViewById<View>(R.id.footerBar).height.let {
                if (it > 0) it else (48 * resources.displayMetrics.density).toInt()
            }

            // minRowHPx 先算，availableH 兜底时需要用它
            val density      = resources.displayMetrics.density
            // 26 dp is the smallest readable row. It also sets the floor for the available height
            // below.
            val minRowHPx    = (26 * density).toInt()   // 可读下限

            // availableH 兜底 = minRowHPx * minContentRows，确保至少能放下 1 行数据
            val statRows     = 2   // 遗漏+间隔，固定
            val headerRows   = 2               // 前区/后区表头
            val minContentRows = statRows + headerRows + 1  // 至少需要1行数据时的总行数
            val rawAvailableH = screenHeight - bannerH - titleH - footerH
            // Worked example: a content height of 1000 with banner 350, title 100 and footer 96
            // leaves 454. At density 2 the minimum row is 52 px, so the floor is 52 × 5 = 260, and
            // 454 is kept.
            val availableH    = rawAvailableH.coerceAtLeast(minRowHPx * minContentRows)

            // Continuing the example, 454 / 52 = 8 rows fit. Removing 2 stat rows and 2 header
            // rows leaves 4 data rows, and 50 is only the upper cap.
            val autoMaxDataRows = minOf(
                (availableH / minRowHPx) - statRows - headerRows,
                DltActivity.MAX_DISPLAY_ROWS)

            // ── 显示期数：0=自动填满，非0=固定期数 ────
            val effectiveMaxRows = if (displayConfig.displayRows > 0) {
                // A configured row count is still limited to what fits, and never drops below 1.
                minOf(displayConfig.displayRows, autoMaxDataRows)
                    .coerceAtLeast(1)   // 至少显示一行，避免期数过多屏幕放不下时返回0行
            } else {
                autoMaxDataRows.coerceAtLeast(1)
            }

            val takeCount = minOf(allData.size, effectiveMaxRows).coerceAtLeast(1)
            // Because the data is sorted oldest first, takeLast keeps the newest draws.
            val finalData = allData.takeLast(takeCount)

            // Continuing the example, 4 data rows + 2 + 2 = 8 rows. 454 / 8 = 56 px per row, which
            // leaves 6 px of remainder.
            val totalRows    = takeCount + statRows + headerRows  // 数据+遗漏间隔+表头
            val finalRowH    = availableH / totalRows
            //available 不能被 totalRows 整除时，remainder 留给表头消耗
            val bottomRemain = availableH - (finalRowH * totalRows)

            // ── issueColW：由屏幕宽度决定 ──────────────────
            // 期号列宽 ≈ 2×单元格宽
            // col1(issue决定宽) + gridW(fixed) = screenW ; cellW = gridW/47
            // issueColW = screenW/(47+2) × 2 = screenW×2/49
            // 再设上下限（≥20dp, ≤80dp），保证极端屏幕下可用
            val _iColWRaw = (screenWidth / (DltActivity.TOTAL_COLS + 2f) * 2f).toInt()
            // For a width of 1920 px the raw width is 1920 / 49 × 2 ≈ 78. At density 2 the clamp
            // is 40 to 160 px, so a 4000 px width (raw ≈ 163) is held at 160.
            val issueColW = _iColWRaw.coerceIn(
                (20 * density).toInt(),
                (80 * density).toInt()
            )
            // ── gridW：固定，与期号列宽互补 ─────────────────────────
            val gridW = screenWidth - issueColW
            // Continuing the example, (1920 − 78) / 47 ≈ 39.2 px per number column. It is kept as
            // a float so that the 47 columns add up to the full grid width.
            val cellW = gridW.toFloat() / DltActivity.TOTAL_COLS
            // 主文字：行高 × 0.92
            val finalTextSizePx = finalRowH * 0.92f
            // 表头：略小于主文字，行高 × 0.62
            val headerTextPx = finalRowH * 0.62f
            Log.d("DltActivity", "screenW=$screenWidth screenH=$screenHeight bannerH=$bannerH availH=$availableH " +
                "dataRows=$takeCount rowH=$finalRowH issueW=$issueColW cellW=$cellW")
            recordDltStage("setupDisplay:metrics:rows=$takeCount:rowH=$finalRowH:avail=$availableH")

            // ★ 第1列：固定为 issueColW（宽度不随内容变化，与表格完全同步）
            // headerIssue 占据前区+后区两行高度 → 两行背景连成一块
            findViewById<View>(R.id.headerIssue).let { hv ->
                val lp = hv.layoutParams
                lp.width  = issueColW
                // Continuing the example, 56 × 2 + 6 = 118 px. The spare pixels from the integer
                // division go to this header cell.
                lp.height = finalRowH * 2 + bottomRemain  // 上下两格高度合并
                hv.layoutParams = lp
                (hv as? TextView)?.apply {
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    // Unit 0 is TypedValue.COMPLEX_UNIT_PX. The text auto-sizes in 1 px steps
                    // between 8 px and 80% of the row height, with the top at least 10 px; a 56 px
                    // row allows up to 44 px.
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        this,
                        8,
                        (finalRowH * 0.80f).toInt().coerceAtLeast(10),
                        1,
                        0
                    )
                }
            }

            // ★ 前区/后区竖排：每行高度 = finalRowH + bottomRemain
            val zoneRowH = finalRowH + bottomRemain
            // Each zone row also absorbs the remainder, giving 62 px in the example.
            findViewById<View>(R.id.headerFrontZoneRow).let { rv ->
                rv.layoutParams.height = zoneRowH
                rv.requestLayout()
            }
            findViewById<View>(R.id.headerBackZoneRow).let { rv ->
                rv.layoutParams.height = zoneRowH
                rv.requestLayout()
            }

            // 表头行（纯LinearLayout，高度=finalRowH）
            findViewById<View>(R.id.headerFront).apply {
                // The number header rows use the plain row height, so they line up with the data
                // rows below.
                layoutParams.height = finalRowH; requestLayout()
            }
            findViewById<View>(R.id.headerBack).apply {
                layoutParams.height = finalRowH; requestLayout()
            }

            // ★ 数据区：固定行高
            val params = recyclerView.layoutParams as LinearLayout.LayoutParams
            // The list height covers the data rows plus the two statistic rows, set as exact
            // pixels: (4 + 2) × 56 = 336 in the example.
            params.height = (takeCount + 2) * finalRowH
            // 使用明确像素高度，不用 weight
            params.weight = 0f
            recyclerView.layoutParams = params

            // The header cells are rebuilt on every render, because their text size and horizontal
            // scale depend on the new row height and cell width.
            createHeader(headerTextPx, cellW)

            // The destructuring follows the constructor order of HotColdNumbers: hot front, hot
            // back, cold front, cold back.
            val (hotFront, hotBack, coldFront, coldBack) = calculateHotCold(finalData)

        // ── 遗漏值数据（按 displayConfig 开关计算，关闭时传空让 Adapter 不渲染）────
        val (frontMissData, backMissData) = if (displayConfig.showMissCount)
            // When miss counts are turned off, both matrices are null and the adapter receives the
            // flag as false.
            calculateMissMatrix(finalData) else Pair(null, null)

        // A new adapter is created on each render rather than updating the old one, so each render
        // shows only the current row set and its sizes.
        recyclerView.adapter = DltAdapter(
            data         = finalData,
            hotFront     = hotFront,  hotBack  = hotBack,
            coldFront    = coldFront, coldBack = coldBack,
            cellTextSizePx = finalTextSizePx,
            cellWidthPx  = cellW,
            rowHeightPx  = finalRowH,
            issueColumnWidthPx = issueColW,
            showMissCount = displayConfig.showMissCount,
            frontMissMatrix = frontMissData,
            backMissMatrix  = backMissData
        )

        // showRecommend=true: 规则+推荐; false: 仅规则(图标条保留)
        if (displayConfig.showRecommend) {
            // Both branches pass the same rows and row height, so the bottom bar stays aligned
            // with the chart; only the recommendation content differs.
            bottomBarHelper?.setup(this, finalData, finalRowH)
        } else {
            bottomBarHelper?.setupWithoutRecommend(this, finalData, finalRowH)
        }

            hideLoading()  // 渲染完成，关闭加载遮罩
            recordDltStage("setupDisplay:done:data=${finalData.size}:rowH=$finalRowH")
            // Clearing the probe marks startup as complete, so only failures before a successful
            // render leave a probe behind.
            CrashReporter.clearActivityStageProbe(javaClass.simpleName)
        } catch (t: Throwable) {
            // The report includes the range of issues being rendered, so a failure can be traced
            // to specific data.
            reportDltFailure(
                "setupDisplay",
                t,
                mapOf(
                    "all_data_size" to allData.size.toString(),
                    "first_issue" to (allData.firstOrNull()?.issueNo ?: ""),
                    "last_issue" to (allData.lastOrNull()?.issueNo ?: "")
                )
            )
            throw t
        }
    }

    // ================================================================
    // 热/冷号计算
    // ================================================================

    data class HotColdNumbers(
        val hotFront : IntArray,
        val hotBack  : IntArray,
        val coldFront: IntArray,
        val coldBack : IntArray
    )

    /**
     * Frequency counts appearances within the shown draws. Coldness counts draws since the last
     * appearance. Example: with 5 draws, a number last seen at index 2 scores 4 − 2 = 2, a number
     * in the newest draw scores 0, and a number never seen scores 5. Values outside 1 to 35 and 1
     * to 12 are ignored, and index 0 is always 0.
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        val frontFreq   = IntArray(36)
        val backFreq    = IntArray(13)
        val frontLastAppear = IntArray(36) { -1 }
        val backLastAppear  = IntArray(13) { -1 }

        data.forEachIndexed { idx, draw ->
            draw.frontNumbers.forEach { n ->
                if (n in 1..35) { frontFreq[n]++; frontLastAppear[n.toInt()] = idx }
            }
            draw.backNumbers.forEach { n ->
                if (n in 1..12) { backFreq[n]++;  backLastAppear[n.toInt()] = idx }
            }
        }

        val lastIndex = data.size - 1
        val coldFront = IntArray(36) { n ->
            if (n == 0) return@IntArray 0
            if (frontLastAppear[n] == -1) data.size else lastIndex - frontLastAppear[n]
        }
        val coldBack  = IntArray(13) { n ->
            if (n == 0) return@IntArray 0
            if (backLastAppear[n] == -1) data.size else lastIndex - backLastAppear[n]
        }

        return HotColdNumbers(frontFreq, backFreq, coldFront, coldBack)
    }

    // ================================================================
    // 动态表头
    // ================================================================

    private fun createHeader(textSizePx: Float, cellWidthPx: Float) {
        // Clears and rebuilds both header rows, 35 front cells and 12 back cells, each sized by
        // weight within its row.
        val hf = findViewById<LinearLayout>(R.id.headerFront)
        val hb = findViewById<LinearLayout>(R.id.headerBack)
        hf.removeAllViews(); hb.removeAllViews()

        val paint   = Paint().apply { this.textSize = textSizePx }
        // 测量参考字符串 "00"（两位数宽度）
        // refW = 单元格最宽情形，保证 "00" 不超格
        val refW    = paint.measureText("00")
        val targetW = cellWidthPx * 0.95f
        // Horizontal scale so that "00" fills 95% of a cell. For example, a 39.2 px cell targets
        // 37.2 px, and if "00" measures 40 px the scale is 0.93. It is clamped to the range 0.25
        // to 1.5.
        val scaleX  = (targetW / refW).coerceIn(0.25f, 1.5f)

        // The background alternates in groups of five: 1 to 5 white, 6 to 10 light blue, 11 to 15
        // white, and so on. The back row below uses groups of four: 1 to 4 white, 5 to 8 light
        // blue, 9 to 12 white.
        for (i in 1..35) hf.addView(makeHeaderCell(
            i, textSizePx, scaleX, Color.parseColor("#D32F2F"),
            if ((i - 1) / 5 % 2 == 0) Color.parseColor("#FFFFFF")
            else                       Color.parseColor("#E3F2FD")
        ))
        for (i in 1..12) hb.addView(makeHeaderCell(
            i, textSizePx, scaleX, Color.parseColor("#1976D2"),
            if ((i - 1) / 4 % 2 == 0) Color.parseColor("#FFFFFF")
            else                       Color.parseColor("#E3F2FD")
        ))
    }

    private fun makeHeaderCell(
        number: Int, sizePx: Float, scaleX: Float, color: Int, bg: Int
    ): BorderTextView = BorderTextView(this).apply {
        // Zero width with weight 1 makes every cell in a row share the width equally.
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        text         = "$number"
        // The size is given in pixels, matching the pixel row height it was derived from, so
        // system font scaling does not change it.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        setTextColor(color)
        setTypeface(null, Typeface.NORMAL)
        gravity      = Gravity.CENTER
        maxLines     = 1
        // includeFontPadding=false：去除行距多余间距，让行高精确等于 finalRowH
        // padding=0：去除上下内边距，表头行高与数据行一致
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        setBorderAndBackground(bg)
        // The text is squeezed or stretched horizontally instead of shrinking the font, so the
        // header keeps the row's text height.
        this.textScaleX = scaleX
    }

    // ================================================================
    // 常量
    // ================================================================

    companion object {
        /**
         * Used together in the action string written by recordDltStage.
         */
        private const val TAG = "DltActivity"
        private const val LOTTERY_KEY = "dlt"
        private const val FRONT_COLS = 35
        private const val BACK_COLS  = 12
        /**
         * The sum of the front and back column counts. It divides the grid width in setupDisplay
         * and sets the issue column width.
         */
        private const val TOTAL_COLS = 47
        /**
         * Serves both as the fetch limit in loadData and as the upper cap on rows shown in
         * setupDisplay.
         */
        private const val MAX_DISPLAY_ROWS = 50
        // 可读最小行高（dp）
        private const val MIN_ROW_HEIGHT_DP = 26

        // 颜色配置
        private const val COLOR_FRONT = "#D32F2F"
        private const val COLOR_BACK  = "#1976D2"
        private const val COLOR_BLUE  = "#E3F2FD"
        private const val COLOR_WHITE = "#FFFFFF"

    }
}

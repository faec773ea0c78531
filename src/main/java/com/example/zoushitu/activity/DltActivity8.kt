/*
 * Shows a lottery trend chart for the "dlt" key as a fixed, non-scrolling grid sized to fill the
 * screen, with a title bar, an optional banner flipper and a bottom bar. onCreate checks the local
 * license and applies display prefs. It then waits for the content layout's first real measurement
 * before building any grid. loadData may finish before that measurement, so its result waits in
 * pendingData until the layout listener hands it to setupDisplay. loadData shows the cached list
 * first, then fetches fresh rows, rewrites the cache, refreshes banner images and redraws only
 * when the list changed. setupDisplay derives row height and column widths from the measured size,
 * computes hot/cold numbers, back sums and amplitudes, and feeds them to the adapter, the grid
 * decoration and the bottom bar helper.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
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
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.DltStyle8Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltStyle8GridItemDecoration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity8 : BaseLotteryActivity() {

    /**
     * Holds one hot and one cold number per zone for each area. calculateHotCold builds it, and
     * setupDisplay passes its four sets to the adapter separately.
     */
    data class HotColdNumbers(
        val hotFront: Set<Int>,
        val hotBack: Set<Int>,
        val coldFront: Set<Int>,
        val coldBack: Set<Int>
    )

    /**
     * Main-thread handler that drives the once-per-second clock runnable; onDestroy clears all of
     * its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private lateinit var timeUpdateRunnable: Runnable
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private var bottomBarHelper: DltBottomBarHelper? = null
    /**
     * Set true once by the global-layout listener. Until then realContentWidth and
     * realContentHeight are 0, and setupDisplay must not run.
     */
    internal var isLayoutMeasured = false
    internal var realContentWidth = 0
    internal var realContentHeight = 0
    /**
     * Sorted data that arrived before layout measurement; the layout listener draws it and then
     * clears it.
     */
    internal var pendingData: List<DltData>? = null
    /**
     * Banner image URLs read from the latest network response; null when the response has no
     * readable imgs list.
     */
    internal var bannerImgs: List<String>? = null
    override val lotteryKey = LOTTERY_KEY

    companion object {
        private const val TAG = "DltStyle8Activity"
        private const val LOTTERY_KEY = "dlt"
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val MAX_DISPLAY_ROWS = 50

        private const val FRONT_ZONE_SIZE  = 5
        private const val BACK_ZONE_SIZE   = 4
        private const val FRONT_ZONE_COUNT = 7
        private const val BACK_ZONE_COUNT  = 3

        private const val INFO_COLS        = 6
        private const val TAIL_DIST_COLS   = 10
        private const val SUM_DIST_COLS    = 21

        private const val FRONT_WIN_COLS   = 5
        private const val BACK_WIN_COLS    = 2
        /**
         * The sum-distribution header covers 3..23 inclusive, which is 21 columns and matches
         * SUM_DIST_COLS.
         */
        private const val SUM_DIST_MIN     = 3
        private const val SUM_DIST_MAX     = 23
        private const val INFO_COL_FACTOR  = 1.8f
        // FRONT_WIN_COLS + BACK_WIN_COLS + INFO_COLS * INFO_COL_FACTOR + TAIL_DIST_COLS + SUM_DIST_COLS
        private const val EFFECTIVE_COLS   = 48.8f

        private const val COLOR_WHITE = "#FFFFFF"
        private const val COLOR_BLUE  = "#E3F2FD"
        private const val COLOR_BACK  = "#1976D2"
    }

    /**
     * Auth is checked before any content view is set, so an unlicensed launch finishes without
     * building the screen. Display config loads before the title, recommend and banner setup that
     * read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!checkAuth()) { finish(); return }
        // Hides the status bar and keeps the screen awake while this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_dlt_style8)
        setupQrOverlay()

        displayConfig = DisplayPrefs.load(this, LOTTERY_KEY)
        Log.d(TAG, "显示配置: $displayConfig")

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        startTimeUpdate()
        recyclerView  = findViewById(R.id.recyclerView)
        // Scrolling is disabled because setupDisplay sizes the rows so that all of them fit in the
        // measured height.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        // No item animations, so refreshed data replaces rows without transitions.
        recyclerView.itemAnimator = null

        applyTitleConfig()
        applyRecommendConfig()

        bottomBarHelper = DltBottomBarHelper(this, findViewById(R.id.footerBar), this)

        // ✅ 等待 contentLayout 完成布局，获取实际可用尺寸
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    if (w > 0 && h > 0) {
                        // Removed on the first pass with a nonzero size. Later layouts, including
                        // those setupDisplay triggers by changing heights, therefore do not re-run
                        // this block.
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        realContentWidth  = w
                        realContentHeight = h
                        isLayoutMeasured  = true
                        applyBannerConfig()
                        Log.d(TAG, "✅ 实际尺寸: ${w}x${h}")
                        applyBannerConfig()
                        // If loadData finished first, its data is drawn now and cleared so it is
                        // not drawn twice.
                        pendingData?.let {
                            setupDisplay(it)
                            pendingData = null
                        }
                    }
                }
            }
        )

        // Loading starts alongside layout. The pendingData handshake covers either one finishing
        // first, and both run on the main thread.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the bottom bar, the clock callbacks and the auto-refresh schedule so nothing fires
        // after the activity is gone.
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    // ── 标题配置 ──────────────────────────────────────────────
    private fun applyTitleConfig() {
        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        // "fancy" and "none" are matched exactly. Any other value falls back to the plain title
        // bar, with its clock on tvDate.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar.visibility = View.GONE
                fancyTitleBar.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式8"
                val tvFancyDate = findViewById<TextView>(R.id.tvDate_fan)
                setClockJob(ClockTextHelper.start(this, tvFancyDate))
            }
            "none" -> {
                titleBar.visibility = View.GONE
                fancyTitleBar.visibility = View.GONE
            }
            else -> {
                titleBar.visibility = View.VISIBLE
                fancyTitleBar.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    // ── 推荐图区配置 ──────────────────────────────────────────
    private fun applyRecommendConfig() {
        val recommendRow = findViewById<View>(R.id.recommendRow)
        if (!displayConfig.showRecommend) {
            recommendRow?.visibility = View.GONE
        } else {
            recommendRow?.visibility = View.VISIBLE
        }
    }

    // ── Banner 配置 ───────────────────────────────────────────
    // 使用实际测量到的高度来设置 Banner
    internal fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        // Only "half" screen mode shows the banner. Its height is 35% of the measured content
        // height (1000 px gives 350 px), with weight 0 so the fixed height wins. This relies on
        // realContentHeight, so it is meaningful only after measurement.
        if (displayConfig.screenMode == "half") {
            // 半屏模式下 Banner 占用 35% 高度
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            // Other modes collapse the flipper to zero height so it takes no space in the
            // LinearLayout.
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            flipper.layoutParams = lp
        }
    }

    internal fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            // 无数据时显示深色占位
            if (flipper.childCount == 0) {
                val placeholder = ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(placeholder)
            }
            return
        }
        // A flipper already showing these images counts as loaded, so refreshes do not stack
        // duplicate images; the placeholder or other images are replaced.
        if (flipper.tag == imgs) { Log.d(TAG, "Banner已加载，跳过"); return }
        flipper.stopFlipping()
        flipper.removeAllViews()
        // The tag holds the list just loaded. The check above uses list equality, so a new list
        // with the same URLs in the same order is skipped.
        flipper.tag = imgs

        imgs.forEach { url ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            // Glide loads asynchronously, showing black while loading and dark gray on failure.
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // A single image stays static; with two or more, the flipper fades to the next one every
        // 4000 ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun startTimeUpdate() {
        timeUpdateRunnable = object : Runnable {
            // Re-posts itself after each tick, so it keeps running until onDestroy removes the
            // handler callbacks.
            override fun run() { updateDateTime(); handler.postDelayed(this, 1000) }
        }
        handler.post(timeUpdateRunnable)
    }

    private fun updateDateTime() {
        val cal = Calendar.getInstance()
        // Writes month, day and short weekday, then hour:minute with no leading zero on the hour,
        // all into tvDate. tvTime is not written here.
        val dateFormat = SimpleDateFormat("M月d日 E", Locale.CHINA)
        val timeFormat = SimpleDateFormat("H:mm",   Locale.CHINA)
        tvDate.text = "${dateFormat.format(cal.time)} ${timeFormat.format(cal.time)}"
    }

    internal fun loadData() {
            val cacheKey = lotteryKey  // "dlt"
            // Runs on lifecycleScope's main dispatcher, so view and field updates here need no
            // extra synchronization; only file and network work moves to IO.
            lifecycleScope.launch {
                val gson = Gson()
                val cached = withContext(Dispatchers.IO) {
                    try {
                        // Any read or parse failure, including a missing file on first run, yields
                        // null, and the screen waits for the network.
                        val json = openFileInput("cache_${cacheKey}.json").bufferedReader().readText()
                        val type = TypeToken.getParameterized(List::class.java, DltData::class.java).type
                        gson.fromJson<List<DltData>>(json, type)
                    } catch (_: Exception) { null }
                }

                if (cached != null) {
                    // Sorted ascending by issueNo so that takeLast in setupDisplay keeps the
                    // newest issues.
                    val data = cached.sortedBy { it.issueNo }
                    if (data.isEmpty()) { hideLoading(); Toast.makeText(this@DltActivity8, "暂无数据", Toast.LENGTH_SHORT).show() }
                    else {
                        // ✅ 有缓存：先恢复 Banner 图片
                        if (isLayoutMeasured && displayConfig.screenMode == "half") {
                            findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { flipper ->
                                if (flipper.childCount == 0) loadBannerImages(flipper)
                            }
                        }
                        if (isLayoutMeasured) setupDisplay(data) else pendingData = data
                        // Schedules the next refresh, which shows the updating hint and re-runs
                        // this whole method.
                        AutoRefreshHelper.schedule(this@DltActivity8, AutoRefreshHelper.LotteryType.DLT) {
                            showLoading("开奖数据更新中…"); loadData()
                        }
                    }
                }

                try {
                    val fresh = withContext(Dispatchers.IO) {
                        val deviceCode = DeviceUtil.getDeviceCode(this@DltActivity8)
                        // Requests 50 records, the same count as MAX_DISPLAY_ROWS.
                        val resp = LotteryApi.getDltCompat(deviceCode, 50)
                        try {
                            // imgs is read by reflection from the response object. If the field is
                            // missing or not a list, bannerImgs becomes null and no banner images
                            // load.
                            val field = resp.javaClass.getDeclaredField("imgs")
                            field.isAccessible = true
                            @Suppress("UNCHECKED_CAST")
                            bannerImgs = field.get(resp) as? List<String>
                        } catch (_: Exception) { bannerImgs = null }
                        resp.list
                    }
                    // The cache is rewritten after every successful fetch, even when the data is
                    // unchanged.
                    withContext(Dispatchers.IO) {
                        openFileOutput("cache_${cacheKey}.json", MODE_PRIVATE)
                            .bufferedWriter().use { it.write(gson.toJson(fresh)) }
                    }
                    // ✅ 网络数据：恢复 Banner 图片（数据未变也加载）
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        // Called even when the data is unchanged, because bannerImgs is only known
                        // after the fetch; the tag check inside skips identical lists.
                        findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { flipper ->
                            loadBannerImages(flipper)
                        }
                    }
                    // Compares the unsorted fresh list with the unsorted cached list by equality.
                    // Only a difference redraws, so an unchanged fetch leaves the cached drawing
                    // in place.
                    if (fresh != cached) {
                        val data = fresh.sortedBy { it.issueNo }
                        if (data.isEmpty()) { hideLoading(); Toast.makeText(this@DltActivity8, "暂无数据", Toast.LENGTH_SHORT).show() }
                        else {
                            if (isLayoutMeasured) setupDisplay(data) else pendingData = data
                            AutoRefreshHelper.schedule(this@DltActivity8, AutoRefreshHelper.LotteryType.DLT) {
                                showLoading("开奖数据更新中…"); loadData()
                            }
                        }
                    }
                } catch (_: Exception) {
                    // A network failure stays silent when cached data is already shown. The error
                    // toast and overlay removal happen only when there is no cache.
                    if (cached == null) { hideLoading(); Toast.makeText(this@DltActivity8, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
                }
            }
        }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A missing license, or any status other than "active", blocks the screen; onCreate then
        // finishes.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * Each entry is the sum of one record's back numbers, aligned by index with the data list.
     */
    private fun calculateBackSums(data: List<DltData>): IntArray =
        IntArray(data.size) { data[it].backNumbers.sum() }

    /**
     * Each entry is the absolute change from the previous sum, and the first is 0 because it has
     * no predecessor. For example, sums 7, 15, 10 give 0, 8, 5.
     */
    private fun calculateAmplitudes(backSums: IntArray): IntArray =
        IntArray(backSums.size) { i ->
            if (i == 0) 0 else abs(backSums[i] - backSums[i - 1])
        }

    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        // Arrays are indexed by the number itself, with index 0 unused: front 1..35 and back
        // 1..12. A number outside that range would throw. The last-index arrays keep the index of
        // the latest record that contains each number, or -1 if it was never seen.
        val frontFreq = IntArray(36); val backFreq  = IntArray(13)
        val lastFrontI = IntArray(36) { -1 }; val lastBackI  = IntArray(13) { -1 }
        data.forEachIndexed { idx, r ->
            r.frontNumbers.forEach { frontFreq[it]++; lastFrontI[it] = idx }
            r.backNumbers.forEach  { backFreq[it]++;  lastBackI[it]  = idx }
        }
        val hotFront = mutableSetOf<Int>()
        val coldFront= mutableSetOf<Int>()
        // Seven front zones of five (1–5 through 31–35), as in FRONT_ZONE_COUNT and
        // FRONT_ZONE_SIZE. Hot is the highest count, with ties going to the most recently seen.
        // Cold is the lowest count, with ties going to the least recently seen, so a number never
        // drawn (-1) wins. Example: counts 3,3,1,1,2 with last indexes 4,9,2,0,7 give hot 2 and
        // cold 4.
        repeat(7) { z ->
            val start = z * 5 + 1
            val zone  = (start until start + 5).toList()
            hotFront.add(zone.sortedWith(compareByDescending<Int>{ frontFreq[it] }.thenByDescending{ lastFrontI[it] }).first())
            coldFront.add(zone.sortedWith(compareBy<Int>{ frontFreq[it] }.thenBy{ lastFrontI[it] }).first())
        }
        val hotBack  = mutableSetOf<Int>()
        val coldBack = mutableSetOf<Int>()
        // Three back zones of four (1–4, 5–8, 9–12), chosen by the same rules.
        repeat(3) { z ->
            val start = z * 4 + 1
            val zone  = (start until start + 4).toList()
            hotBack.add(zone.sortedWith(compareByDescending<Int>{ backFreq[it] }.thenByDescending{ lastBackI[it] }).first())
            coldBack.add(zone.sortedWith(compareBy<Int>{ backFreq[it] }.thenBy{ lastBackI[it] }).first())
        }
        // The constructor order is hotFront, hotBack, coldFront, coldBack, which differs from the
        // order the sets are built in.
        return HotColdNumbers(hotFront, hotBack, coldFront, coldBack)
    }

    // ═══════════════════════════════════════════════════════════
    // 使用实际测量到的 realContentWidth / realContentHeight 计算行高与列宽
    // ═══════════════════════════════════════════════════════════
    internal fun setupDisplay(allData: List<DltData>) {
        val density = resources.displayMetrics.density

        // ✅ 使用实际测量到的尺寸
        val sw = realContentWidth
        val sh = realContentHeight
        val hasB = displayConfig.screenMode == "half"
        // Uses the same 35% as applyBannerConfig, so the grid's height excludes the banner.
        val bannerH = if (hasB) (sh * 0.35f).toInt() else 0
        // Header and footer use their laid-out height, falling back to 50 dp and 48 dp while that
        // height is still 0.
        val titleH = when (displayConfig.titleStyle) {
            "none"  -> 0
            "fancy" -> findViewById<View>(R.id.fancyTitleBar).let { if (it.height > 0) it.height else (50 * density).toInt() }
            else    -> findViewById<View>(R.id.titleBar).let   { if (it.height > 0) it.height else (50 * density).toInt() }
        }
        val fH = findViewById<View>(R.id.footerBar).let { if (it.height > 0) it.height else (48 * density).toInt() }

        // ── ✅ 行高计算：基于实际测量到的可用高度 ──────────────────────
        val minRowH     = (MIN_ROW_HEIGHT_DP * density).toInt()
        val topRows     = 2
        val bottomRows  = 2
        val minDataRows = 1
        val minRows     = topRows + bottomRows + minDataRows
        // The floor guarantees room for at least one data row at minimum row height, so
        // maxPossible is at least 1.
        val contentH    = (sh - bannerH - titleH - fH).coerceAtLeast(minRowH * minRows)
        // Example: density 2, sh 1000, full mode, title 100 and footer 96 give contentH 804 and
        // minRowH 52. That is 804/52 = 15 rows, minus 4 header and bottom rows, leaving 11.
        val maxPossible = (contentH / minRowH) - topRows - bottomRows
        val actualDataRows = minOf(maxPossible, MAX_DISPLAY_ROWS)
        // A positive displayRows setting can only lower the count further; 0 or less means fill
        // the available height.
        val maxRows = if (displayConfig.displayRows > 0) {
            minOf(displayConfig.displayRows, actualDataRows).coerceAtLeast(1)
        } else {
            actualDataRows.coerceAtLeast(1)
        }
        val n = minOf(allData.size, maxRows).coerceAtLeast(1)
        // Keeps the newest n issues, because callers pass data sorted ascending.
        val finalData = allData.takeLast(n)
        val totalRows = n + topRows + bottomRows
        // Continuing the example, 11 data rows give totalRows 15 and rowH 804/15 = 53. That leaves
        // hR = 804 − 795 = 9 leftover pixels.
        val rowH      = contentH / totalRows
        val hR        = contentH - rowH * totalRows

        Log.d(TAG, "screenW=$sw availH=$contentH dataRows=$n rowH=$rowH")

        // ── 列宽计算 ────────────────────────────────────────────────
        // 期号列宽按屏幕宽度比例计算，并限制在 20dp~80dp 之间
        val fixedIssueColW = (sw / 50.8f * 2f).toInt()
            .coerceIn((20 * density).toInt(), (80 * density).toInt())
        val remainW     = sw - fixedIssueColW
        // Continuing the example, (1920 − 75)/48.8 is about 37.8 px per normal column, and info
        // columns are about 68 px.
        val baseColW    = remainW / EFFECTIVE_COLS
        val infoColW    = baseColW * INFO_COL_FACTOR
        val normalColW  = baseColW
        // Text sizes are in pixels: 92% of the row height for cells and 62% for headers.
        val textSp      = rowH * 0.92f
        val headerTextSp= rowH * 0.62f

        val headerIssue = findViewById<View>(R.id.headerIssue)
        headerIssue.layoutParams = headerIssue.layoutParams.apply {
            width  = fixedIssueColW
            // The issue header spans both top rows plus the leftover hR, so the header and rows
            // fill contentH exactly.
            height = rowH * 2 + hR
        }
        // ✅ 期号文字去除内边距，字体自动缩小以完整显示
        (headerIssue as? TextView)?.apply {
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            // The arguments after the max are a 1 px step granularity and unit 0, which is
            // TypedValue.COMPLEX_UNIT_PX.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 8,  // minTextSizePx
                (rowH * 0.80f).toInt().coerceAtLeast(10), 1, 0
            )
        }
        findViewById<View>(R.id.headerTopRow).apply {
            // The leftover pixels go to the top header row so that the row heights add up to
            // contentH.
            layoutParams.height = rowH + hR; requestLayout()
        }
        (findViewById<LinearLayout>(R.id.headerSumDistNumbers)?.parent as? View)?.apply {
            layoutParams.height = rowH; requestLayout()
        }
        recyclerView.layoutParams = (recyclerView.layoutParams as LinearLayout.LayoutParams).apply {
            // The list gets the exact height for n data rows plus the two bottom rows, with weight
            // 0 so that height is fixed.
            height = rowH * (n + bottomRows); weight = 0f
        }

        // Both headers are rebuilt on every call; each one clears its parent first, so repeated
        // layouts do not duplicate cells.
        createSumDistHeader(headerTextSp, normalColW)
        createTailDistHeader(headerTextSp, normalColW)

        // ── 数据计算 ─────────────────────────────────────────────
        val hotCold = calculateHotCold(finalData)
        val backSums = calculateBackSums(finalData)
        val amplitudes = calculateAmplitudes(backSums)
        // The tail digit is the back sum mod 10, so 15 gives 5; these tails go to the grid
        // decoration.
        val tails   = IntArray(finalData.size) { backSums[it] % 10 }

        // 重新布局时先移除旧的网格装饰，避免重复叠加
        while (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
        // The decoration's tails and the adapter both come from finalData, so they must be rebuilt
        // together.
        recyclerView.addItemDecoration(DltStyle8GridItemDecoration(this, tails))
        recyclerView.adapter = DltStyle8Adapter(
            finalData, hotCold.hotFront, hotCold.hotBack, hotCold.coldFront, hotCold.coldBack,
            backSums, amplitudes, textSp, baseColW, infoColW, rowH, fixedIssueColW
        )

        // ✅ 根据配置决定是否显示推荐图区
        if (displayConfig.showRecommend) {
            // The bottom bar gets the same data slice and row height as the grid.
            bottomBarHelper?.setup(this, finalData, rowH)
        } else {
            bottomBarHelper?.setupWithoutRecommend(this, finalData, rowH)
        }
        // The overlay hides only after the adapter and bottom bar are in place.
        hideLoading()
    }

    private fun createSumDistHeader(textSizePx: Float, normalColW: Float) {
        val parent = findViewById<LinearLayout>(R.id.headerSumDistNumbers)
        parent.removeAllViews()
        val mp = Paint().apply { this.textSize = textSizePx }
        val tw = mp.measureText("00")
        // Horizontal text scale fits a two-digit label into 95% of the column width, clamped to
        // 0.25–1.5. For example, a 37.8 px column with a label 40 px wide gives about 0.9.
        val sx = (0.95f * normalColW / tw).coerceIn(0.25f, 1.5f)
        for (sum in SUM_DIST_MIN..SUM_DIST_MAX) {
            parent.addView(BorderTextView(this).apply {
                // Equal weights split the parent's width across the 21 columns.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = sum.toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTextColor(Color.parseColor(COLOR_BACK))
                setTypeface(null, Typeface.NORMAL)
                gravity = Gravity.CENTER; maxLines = 1
                includeFontPadding = false; setPadding(0,0,0,0)
                // Backgrounds alternate in bands of three sums: 3–5 white, 6–8 light blue, 9–11
                // white, and so on.
                val bg = if (((sum - SUM_DIST_MIN) / 3) % 2 == 0) Color.parseColor(COLOR_WHITE) else Color.parseColor(COLOR_BLUE)
                setBorderAndBackground(bg); setTextScaleX(sx)
            })
        }
    }

    private fun createTailDistHeader(textSizePx: Float, normalColW: Float) {
        val parent = findViewById<LinearLayout>(R.id.headerTailDistNumbers)
        parent.removeAllViews()
        val mp = Paint().apply { this.textSize = textSizePx }
        val tw = mp.measureText("0")
        // The same fit as the sum header, but measured on a single digit.
        val sx = (0.95f * normalColW / tw).coerceIn(0.25f, 1.5f)
        for (digit in 0 until TAIL_DIST_COLS) {
            parent.addView(BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = digit.toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTextColor(Color.parseColor(COLOR_BACK))
                setTypeface(null, Typeface.NORMAL)
                gravity = Gravity.CENTER; maxLines = 1
                includeFontPadding = false; setPadding(0,0,0,0)
                // Backgrounds alternate per digit: even digits white, odd digits light blue.
                setBorderAndBackground(if (digit % 2 == 0) Color.parseColor(COLOR_WHITE) else Color.parseColor(COLOR_BLUE))
                setTextScaleX(sx)
            })
        }
    }

    private fun showLicenseDialog(expireTime: String?) {
        // Wrapped in runOnUiThread so it can be called from any thread. The dialog cannot be
        // cancelled, and its only button finishes the activity.
        runOnUiThread {
            val deviceCode = DeviceUtil.getDeviceCode(this)
            AlertDialog.Builder(this)
                .setTitle("授权已过期")
                .setMessage("您的试用期已结束\n\n设备码: $deviceCode\n到期时间: ${expireTime ?: "未知"}\n\n请联系管理员续费")
                .setCancelable(false)
                .setPositiveButton("退出") { _, _ -> finish() }
                .show()
        }
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Alpha is restored after hiding, so the next showLoading appears fully opaque.
        overlay.animate().alpha(0f).setDuration(300)
            .withEndAction { overlay.visibility = View.GONE; overlay.alpha = 1f }.start()
    }
}

/*
 * Shows a landscape, non-scrolling trend table for the kl8 draws, sized to fill the measured
 * content area, with a footer for sales, prize pool and optional recommended numbers. loadData
 * first draws whatever the local JSON cache holds, then fetches up to 50 entries from the API,
 * rewrites the cache and redraws only if the list differs. Data that arrives before the content
 * layout has a size is parked in pendingData. The global layout listener draws it once a positive
 * width and height are known. setupDisplay derives row count and row height from that height, then
 * createHeader and the adapter share the same row height and issue-column width so header and data
 * columns line up.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.KL8Adapter4
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.KL8Data
import com.example.zoushitu.data.KL8Item
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.LotteryCountdownHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 快乐8 - 样式4 走势图
 */
class KL8Activity4 : BaseLotteryActivity() {

    companion object {
        private const val TAG = "KL8Activity4"

        // 自动模式下列表最大显示行数
        private const val MAX_DISPLAY_ROWS = 30

        // 行高最小保护（dp），保证一屏能显示足够多期号
        private const val MIN_ROW_HEIGHT_DP = 16

        /**
         * Also names the cache file, so the cache lives in "cache_kl8.json" in the app's private
         * files.
         */
        private const val LOTTERY_KEY = "kl8"

        /**
         * Stroke colour for every cell background built by cellBg.
         */
        private val colorGrid = Color.parseColor("#CCCCCC")
        /**
         * Painted only as the left-edge layer when cellBg is called with darkLeft = true.
         */
        private val colorGridDark = Color.parseColor("#333333")

        // 合数区间标签（12列）
        val RANGE_LABELS = arrayOf(
            "210\n-\n310", "311\n-\n410", "411\n-\n510", "511\n-\n610",
            "611\n-\n710", "711\n-\n810", "811\n-\n910", "911\n-\n1010",
            "1011\n-\n1110", "1111\n-\n1210", "1211\n-\n1310", "1311\n-\n1410"
        )
    }

    /**
     * Read by loadData to build the cache file name for both reading and writing.
     */
    override val lotteryKey: String = LOTTERY_KEY

    /**
     * Nullable because showLoading and hideLoading reach it through safe calls and it is looked up
     * only after the auth check passes.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private var titleBar: View? = null
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private lateinit var tvCountdown: TextView
    private lateinit var tvPrizePool: TextView
    private lateinit var tvSales: TextView
    private lateinit var layoutRecommend: LinearLayout
    private lateinit var recyclerView: RecyclerView

    /**
     * Replaced together with rawDataList only when a non-empty list arrives, so an empty result
     * keeps the previous rows. Items are sorted by issue ascending, so the newest draw is last.
     */
    private var currentItems: List<KL8Item> = emptyList()
    private var rawDataList: List<KL8Data> = emptyList()

    /**
     * Set once, by the global layout listener, after contentLayout first reports a positive size.
     * Both load paths check it before deciding whether to draw now or defer.
     */
    var isLayoutMeasured = false
        private set
    /**
     * Holds the newest item list when data arrives before measurement. A later arrival overwrites
     * it, so only the latest list is drawn. It is cleared after the listener draws it.
     */
    var pendingData: List<KL8Item>? = null
        private set

    /**
     * Pixel size of contentLayout taken from the first layout pass with a positive size. Because
     * the listener removes itself, later size changes are not picked up here.
     */
    var realContentWidth = 0
        private set
    var realContentHeight = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The table is laid out only for landscape width; setupDisplay computes column widths from
        // the landscape content width.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // Fullscreen is set here unconditionally; applyDisplayConfig later clears it again when
        // screenMode is "half".
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_kl8_4)
        setupQrOverlay()

        // On failure the activity finishes before any view lookup, so the lateinit views stay
        // unset. No data is loaded, and no countdown or refresh is started.
        if (!checkAuth()) {
            finish()
            return
        }

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays visible until setupDisplay or one of the error paths in loadData hides
        // it.
        showLoading()

        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        tvPrizePool = findViewById(R.id.tvPrizePool)
        tvSales = findViewById(R.id.tvSales)
        layoutRecommend = findViewById(R.id.layoutRecommend)

        recyclerView = findViewById(R.id.recyclerView)
        // Scrolling is disabled because setupDisplay sizes the rows so that exactly the chosen
        // number of rows fills the frame.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        // The RecyclerView's height is set explicitly in setupDisplay, so it does not depend on
        // adapter contents.
        recyclerView.setHasFixedSize(true)
        // No animator, so replacing the adapter on each refresh redraws at once without change
        // animations.
        recyclerView.itemAnimator = null

        // Must run before the layout listener fires: setupDisplay reads the title bars' visibility
        // to work out the header height.
        applyDisplayConfig()

        // 等 contentLayout 测量出实际尺寸后再排版
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    // Early layout passes can report 0; those are ignored and the listener stays
                    // attached until a real size appears.
                    if (w > 0 && h > 0) {
                        // Removed first so the measurement and any deferred draw happen only once.
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        realContentWidth = w
                        realContentHeight = h
                        isLayoutMeasured = true
                        // 如果已有待处理数据，立即排版
                        pendingData?.let {
                            setupDisplay(it)
                            pendingData = null
                        }
                    }
                }
            }
        )

        loadData()

        // The countdown helper is given tvCountdown and the KL8 type; it is not tied to the data
        // loading.
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.KL8)
    }

    /**
     * Stops the refresh that loadData schedules and the clock started in applyDisplayConfig, so
     * neither keeps running after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        AutoRefreshHelper.cancel()
        clockJob?.cancel()
        clockJob = null
    }

    /**
     * Checks only the locally stored license, with no network call. A null license or any status
     * other than "active" shows a toast and returns false.
     */
    private fun checkAuth(): Boolean {
        val cached = AuthManager.getLocalLicense(this)
        return if (cached == null || cached.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            false
        } else true
    }

    private fun applyDisplayConfig() {
        val normalBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)

        // "fancy" and "none" are matched exactly; any other value, including an unset one, falls
        // through to the normal title bar.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式4"
                val tvFancyDate = findViewById<TextView>(R.id.tvDate_fan)
                // A clock is started for the fancy and the normal styles; with "none" no clock is
                // started and clockJob is left unchanged.
                clockJob = ClockTextHelper.start(this, tvFancyDate)
            }
            "none" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility = View.GONE
            }
            else -> {
                normalBar?.visibility = View.VISIBLE
                fancyBar?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }

        // Only "half" leaves the status bar visible; every other value restores fullscreen.
        if (displayConfig.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // Only the label is toggled here; the recommended balls themselves are filled by
        // updateFooterInfo, which checks the same flag.
        findViewById<TextView>(R.id.tvRecommendLabel)?.visibility =
            if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    /**
     * Two phases in one coroutine on the main thread: the cached list is drawn first, then the
     * network result replaces it. This gives a fast first screen and fresh data after.
     */
    private fun loadData() {
        lifecycleScope.launch {
            val gson = Gson()

            // Any failure while reading or parsing, such as a missing file or bad JSON, yields
            // null and is treated as "no cache".
            val cachedList: List<KL8Data>? = withContext(Dispatchers.IO) {
                try {
                    val f = openFileInput("cache_${lotteryKey}.json")
                    val json = f.bufferedReader().readText()
                    val type = TypeToken.getParameterized(
                        List::class.java, KL8Data::class.java).type
                    gson.fromJson<List<KL8Data>>(json, type)
                } catch (_: Exception) { null }
            }

            if (cachedList != null) {
                // Sorting ascending by issue puts the newest draw last, which setupDisplay relies
                // on when it keeps the last rows.
                val cachedItems = cachedList.map { it.toKL8Item() }.sortedBy { it.issue }
                // An empty cache hides the overlay but schedules no refresh; the network phase
                // below still runs.
                if (cachedItems.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity4, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    rawDataList = cachedList
                    currentItems = cachedItems
                    if (isLayoutMeasured) {
                        setupDisplay(cachedItems)
                    } else {
                        pendingData = cachedItems
                    }
                    updateFooterInfo(cachedList, cachedItems)
                    // The scheduled callback shows the overlay with an update hint and reruns this
                    // whole method, cache phase included.
                    AutoRefreshHelper.schedule(this@KL8Activity4, AutoRefreshHelper.LotteryType.KL8) { showLoading("开奖数据更新中…"); loadData() }
                }
            }

            try {
                val freshList = withContext(Dispatchers.IO) {
                    val code = DeviceUtil.getDeviceCode(this@KL8Activity4)
                    // Runs on the IO dispatcher; any exception from here or from the cache write
                    // jumps to the catch below.
                    val response = LotteryApi.getKL8Compat(code, limit = 50)
                    response.list
                }
                // The cache is rewritten with each successful fetch, even when the result matches
                // the cache or is empty.
                withContext(Dispatchers.IO) {
                    val f = openFileOutput("cache_${lotteryKey}.json", Context.MODE_PRIVATE)
                    f.bufferedWriter().use { it.write(gson.toJson(freshList)) }
                }
                // When the fresh list compares equal to the cached one, the cached rendering from
                // the first phase stays and nothing is redrawn.
                if (freshList != cachedList) {
                    val freshItems = freshList.map { it.toKL8Item() }.sortedBy { it.issue }
                    if (freshItems.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@KL8Activity4, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        rawDataList = freshList
                        currentItems = freshItems
                        if (isLayoutMeasured) {
                            setupDisplay(freshItems)
                        } else {
                            pendingData = freshItems
                        }
                        updateFooterInfo(freshList, freshItems)
                        AutoRefreshHelper.schedule(this@KL8Activity4, AutoRefreshHelper.LotteryType.KL8) { showLoading("开奖数据更新中…"); loadData() }
                    }
                }
            } catch (_: Exception) {
                if (cachedList == null) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity4, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ==================== 核心：配置驱动排版 ====================

    fun setupDisplay(allData: List<KL8Item>) {
        // Uses the measured content size, so it must only run once isLayoutMeasured is true; both
        // load paths and the layout listener enforce this.
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        // Step 1: 标题栏与底栏高度
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        // The normal bar wins whenever it is not GONE, even when INVISIBLE. Before the bars are
        // laid out, fixed fallbacks of 50dp and 56dp stand in for their heights.
        val headerH = when {
            titleBar.visibility != View.GONE ->
                if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyBar != null && fancyBar.visibility == View.VISIBLE ->
                if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
            else -> 0
        }
        // Falls back to 44dp when the footer has no height yet.
        val footerH = findViewById<View>(R.id.footerBar).let {
            if (it.height > 0) it.height else (44 * density).toInt()
        }
        // Step 2: 计算最大可显示行数
        val availableHeight = screenH - headerH - footerH
        val minRowH = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Worked example: availableHeight 600px at density 2 gives minRowH 32, so 600 / 32 = 18,
        // minus the 2 header rows = 16 rows. Very small heights can make this zero or negative.
        val maxFitRows = availableHeight / minRowH - 2  // 减去 header 占用的 2 行
        // A configured displayRows is used as-is, even when it is more than maxFitRows, so rows
        // can end up shorter than the minimum.
        val maxDisplayRows = if (displayConfig.displayRows > 0) {
            displayConfig.displayRows
        } else {
            // 自动模式：不超过上限，也不要让行太小
            minOf(maxFitRows, MAX_DISPLAY_ROWS)
        }
        // With 50 items and 16 allowed rows, the last 16 are kept, which are the newest because
        // the list is sorted by issue. The floor of 1 covers a non-positive maxFitRows.
        val totalRows = minOf(allData.size, maxDisplayRows).coerceAtLeast(1)
        val displayItems = allData.takeLast(totalRows)

        // 总行数：数据行数 + 2（header 占 2 行高度）
        val logicalRows = totalRows + 2
        // From the example above: 16 data rows + 2 header rows = 18, so 600 / 18 = 33px per row.
        // The leftover 600 - 594 = 6px goes to the header so that all data rows stay equal.
        val singleRowH = availableHeight / logicalRows
        val headerToDataRemainder = availableHeight - singleRowH * logicalRows

        // 期号列宽度
        val issueW = (screenW * 0.03f).toInt()
            .coerceIn((24 * density).toInt(), (50 * density).toInt())

        // 文字大小按行高比例
        val headerTextPx = singleRowH * 0.62f

        Log.d(TAG, "screen=${screenW}x${screenH} availH=$availableHeight " +
                "rows=$logicalRows rowH=$singleRowH " +
                "issueW=$issueW dataCount=$totalRows")

        // The header is built with the same issue width and row height as the adapter so its
        // columns line up with the data rows.
        createHeader(headerTextPx, issueW, singleRowH, headerToDataRemainder)

        // Step 3: 绑定适配器
        recyclerView.adapter = KL8Adapter4(
            displayItems,
            singleRowH * 0.92f,
            singleRowH,
            issueW,
            displayConfig.showMissCount
        )

        // 让 DataFrame 包裹数据实际高度
        val dataFrameH = singleRowH * totalRows
        // The frame is fixed to exactly the data rows' height (16 × 33 = 528px in the example).
        // Weight 0 stops the parent LinearLayout from stretching it.
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val lp = dataFrame.layoutParams as LinearLayout.LayoutParams
        lp.height = dataFrameH
        lp.weight = 0f
        dataFrame.layoutParams = lp
        val rvLp = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvLp.height = dataFrameH
        recyclerView.layoutParams = rvLp

        // Posted so it runs after the new adapter has been laid out, keeping the newest row in
        // view. displayItems is non-empty because both callers skip empty lists.
        recyclerView.post { recyclerView.scrollToPosition(displayItems.size - 1) }
        hideLoading()
    }

    // ==================== 第一行 Header：分层合并 + 文本自适应 ====================

    private fun createHeader(textPx: Float, issueW: Int, singleRowH: Int, remainder: Int) {
        // headerContainer 高度 = 两行 header 高度 + 余数
        val headerH = singleRowH * 2 + remainder
        // Total header height is two rows plus the remainder, e.g. 2 × 33 + 6 = 72px.
        val hc = findViewById<LinearLayout>(R.id.headerContainer)
        // The existing params object is changed in place, and requestLayout is needed because that
        // change alone does not trigger a new layout.
        hc.layoutParams.height = headerH
        hc.requestLayout()

        // 期号单元格
        findViewById<TextView>(R.id.headerIssue).run {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // Fixed to issueW with weight 0, the same width the adapter gives the issue
                // column, so the first column aligns.
                width = issueW; height = ViewGroup.LayoutParams.MATCH_PARENT; weight = 0f
            }

            includeFontPadding = false

            setPadding(0, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#333333"))
            setTypeface(null, android.graphics.Typeface.BOLD)
            // This cell builds its own white background with a 1px border instead of using cellBg.
            background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, Color.parseColor("#AAAAAA")) }
            requestLayout()
        }

        // Header 第一行：高度为 singleRowH + remainder
        findViewById<LinearLayout>(R.id.headerRow1).run {
            // The first header row absorbs the leftover pixels from the row-height division; the
            // second row keeps exactly one row height.
            layoutParams.height = singleRowH + remainder; requestLayout()
        }

        // Header 第二行：高度为 singleRowH
        findViewById<LinearLayout>(R.id.headerRow2).run {
            layoutParams.height = singleRowH; requestLayout()
        }

        // 五个标签单元格
        val tvIds = listOf(
            R.id.headerLabelDrawn, R.id.headerLabelSum,
            R.id.headerLabelParity, R.id.headerLabelRange, R.id.headerLabelTail
        )
        // Each label is shrunk horizontally only if needed. After layout, its text is measured
        // with a bold Paint at textPx. If it is wider than 92% of the cell, textScaleX is set to
        // the ratio: a 120px text in a 100px cell gets 92 / 120 ≈ 0.77.
        tvIds.forEach { id ->
            findViewById<TextView>(id)?.let { tv ->
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                tv.background = cellBg(Color.parseColor("#F5F5F5"))
                tv.post {
                    val w = tv.width.toFloat()
                    // Width is 0 until the view has been laid out; in that case the label keeps
                    // its normal scale.
                    if (w <= 0f) return@post
                    val p = Paint().apply { this.textSize = textPx; typeface = Typeface.DEFAULT_BOLD }
                    val tw = p.measureText(tv.text.toString())
                    if (tw > w * 0.92f) tv.textScaleX = (w * 0.92f) / tw
                }
            }
        }

        // Header 中奖号码：20格（按 5 个一组分层次）
        val headerNums = findViewById<LinearLayout>(R.id.headerDrawnNums)
        // Cleared first because createHeader runs on every redraw, and the cells would otherwise
        // pile up.
        headerNums.removeAllViews()
        for (i in 1..20) {
            // Groups numbers 1–5, 6–10, 11–15 and 16–20 into indices 0–3; for example, 7 maps to
            // 1. DRAWN_STRIPE_COLORS therefore needs at least four entries.
            val groupIdx = (i - 1) / 5
            val bgColor = KL8Adapter4.DRAWN_STRIPE_COLORS[groupIdx]
            val tv = TextView(this).apply {
                // Zero width with weight 1 makes all 20 cells share the row equally.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = String.format("%02d", i)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx * 0.85f)
                setTextColor(Color.parseColor("#333333"))
                gravity = Gravity.CENTER
                maxLines = 1; isSingleLine = true
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                setTypeface(null, android.graphics.Typeface.BOLD)

                background = cellBg(bgColor)
                // Uses the same post-layout fit-to-92% check as the labels, measured at this
                // cell's smaller text size.
                post {
                    val w = this@apply.width.toFloat()
                    if (w <= 0f) return@post
                    val p = Paint().apply {
                        this.textSize = textPx * 0.85f
                        typeface = Typeface.DEFAULT_BOLD
                    }
                    val tw = p.measureText(this@apply.text.toString())
                    if (tw > w * 0.92f) this@apply.textScaleX = (w * 0.92f) / tw
                }
            }
            headerNums.addView(tv)
        }

        // Header 子标签：合数
        findViewById<TextView>(R.id.headerSubSum).also { tv ->
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx * 0.85f)
            tv.background = cellBg(Color.WHITE)
        }

        // Header 子标签：奇偶 两格
        findViewById<LinearLayout>(R.id.headerParityCols).apply {
            // Rebuilt on every call, like the other generated header rows.
            removeAllViews()
            listOf("奇" to "#D32F2F", "偶" to "#1565C0").forEach { (text, color) ->
                addView(TextView(this@KL8Activity4).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    this.text = text; setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                    setTextColor(Color.parseColor(color)); gravity = Gravity.CENTER
                    maxLines = 1; isSingleLine = true
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    setTypeface(null, android.graphics.Typeface.BOLD)

                    background = cellBg(Color.WHITE)
                })
            }
        }

        // Header 子标签：合数区间 12 格
        findViewById<LinearLayout>(R.id.headerRangeCols).apply {
            removeAllViews()
            RANGE_LABELS.forEach { label ->
                addView(TextView(this@KL8Activity4).apply {
                    // All twelve cells have weight 1.5, so within this row they split the width
                    // equally.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.5f)
                    // Each label stacks its two bounds on three lines, so the text is cut to 48%
                    // of the header size and the line spacing tightened to 0.85 to fit.
                    text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx * 0.48f)
                    setTextColor(Color.parseColor("#333333")); gravity = Gravity.CENTER
                    maxLines = 3; includeFontPadding = false; setPadding(0, 0, 0, 0)
                    setLineSpacing(0f, 0.85f)
                    background = cellBg(Color.WHITE)
                })
            }
        }

        // Header 子标签：尾位 10 格
        findViewById<LinearLayout>(R.id.headerTailCols).apply {
            removeAllViews()
            // One cell for each last digit, 0 through 9.
            for (i in 0..9) addView(TextView(this@KL8Activity4).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = i.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(Color.parseColor("#333333")); gravity = Gravity.CENTER
                maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0, 0, 0, 0)
                setTypeface(null, android.graphics.Typeface.BOLD)
                background = cellBg(Color.WHITE)
            })
        }
    }

    /** 构建单元格背景：填充色 + 灰线 + 可选左侧深色分隔条 */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // The stroke is 1px, so adjacent cells show a thin grid line.
        val surface = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (!darkLeft) return surface
        // The dark layer fills the whole cell, and the surface is inset 1px from the left, which
        // leaves a 1px dark strip on the left edge.
        return LayerDrawable(arrayOf(
            GradientDrawable().apply { setColor(colorGridDark) }, surface
        )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
    }

    // ==================== 底栏补充 ====================

    private fun updateFooterInfo(rawList: List<KL8Data>, items: List<KL8Item>) {
        // Groups the three footer updates so they all touch the views on the UI thread.
        runOnUiThread {
            updateSales(rawList)
            updatePrizePool(rawList)
            if (displayConfig.showRecommend) displayRecommendedNumbers(items)
        }
    }

    private fun updateSales(list: List<KL8Data>) {
        // Scans from the newest issue for the last entry with non-zero sales; with none found,
        // "--" is shown.
        val latestData = list.sortedByDescending { it.issue_no }.firstOrNull { it.sales > 0 }
        val sales = latestData?.sales ?: 0L
        tvSales.text = "全国销售额：${formatSalesAmount(sales)}"
    }

    /**
     * Amounts of 100,000,000 and up are shown in 亿 and 10,000 and up in 万. For example,
     * 350,000,000 gives "3.50亿元", 123,456 gives "12万元" because %.0f rounds, 5,000 gives "5000元",
     * and 0 or less gives "--".
     */
    private fun formatSalesAmount(sales: Long): String = when {
        sales >= 10000_0000 -> String.format("%.2f亿元", sales.toDouble() / 10000_0000)
        sales >= 10000 -> String.format("%.0f万元", sales.toDouble() / 10000)
        sales > 0 -> "${sales}元"
        else -> "--"
    }

    private fun updatePrizePool(list: List<KL8Data>) {
        // The pool is taken from the newest entry with a positive value and shown divided by
        // 100,000,000 with two decimals.
        val pool = list.sortedByDescending { it.issue_no }.firstOrNull { it.actualPrizePool > 0 }?.actualPrizePool ?: 0.0
        // Example: a pool of 1,234,000,000 is shown as "12.34亿元".
        tvPrizePool.text = if (pool > 0) String.format("奖池奖金：%.2f亿元", pool / 10000_0000) else "奖池奖金：--"
    }

    /**
     * Scores each number 1–80 as 0.5 × frequency + 0.3 × recency-weighted frequency + 0.2 × miss
     * share, each scaled against the top value. It keeps the 20 highest scores and returns them in
     * ascending order. An empty list returns 1–20.
     */
    private fun generateRecommendedNumbers(items: List<KL8Item>): List<Int> {
        val total = items.size
        if (total == 0) return (1..20).toList()
        val freq = IntArray(81)
        val recency = DoubleArray(81)
        val lastSeen = IntArray(81) { -1 }
        items.forEachIndexed { idx, item ->
            val w = 1.0 + 2.0 * idx / total
            item.nums.forEach { n ->
                if (n in 1..80) { freq[n]++; recency[n] += w; lastSeen[n] = idx }
            }
        }
        // Miss is the share of draws since a number last appeared. Last seen at index 40 of 50
        // gives (49 − 40) / 50 = 0.18; a number never seen gets the full 1.0. Index 0 is unused.
        val miss = DoubleArray(81) { i ->
            if (i == 0) 0.0 else if (lastSeen[i] >= 0) (total - 1 - lastSeen[i]).toDouble() / total else 1.0
        }
        // Floors of 1 keep the division valid when no number falls in 1–80.
        val maxFreq = (freq.maxOrNull() ?: 1).toDouble().coerceAtLeast(1.0)
        val maxRecency = (recency.maxOrNull() ?: 1.0).coerceAtLeast(1.0)
        // The sort is stable, so among equal scores the lower number ranks first before the top 20
        // are taken.
        return (1..80).map { n ->
            n to (0.50 * freq[n] / maxFreq + 0.30 * recency[n] / maxRecency + 0.20 * miss[n])
        }.sortedByDescending { it.second }.take(20).map { it.first }.sorted()
    }

    private fun displayRecommendedNumbers(items: List<KL8Item>) {
        layoutRecommend.removeAllViews()
        val recommended = generateRecommendedNumbers(items)
        val density = resources.displayMetrics.density
        // Half the footer height sets the ball size, clamped to 14–20dp. At density 2, an 88px
        // footer gives 44 × 0.98 = 43px, which is clamped to 40px. A footer not yet laid out has
        // height 0 and gives the 14dp minimum.
        val rowH = findViewById<View>(R.id.footerBar).height / 2
        val btnSizePx = (rowH * 0.98f).toInt()
            .coerceIn((14 * density).toInt(), (20 * density).toInt())
        val marginPx = (1 * density).toInt()
        recommended.forEach { layoutRecommend.addView(createCircledNumberView(it, btnSizePx, marginPx)) }
    }

    private fun createCircledNumberView(number: Int, sizePx: Int, marginPx: Int): TextView {
        // Zones of ten: 1–10 use index 0 and 71–80 use index 7; the clamp keeps out-of-range
        // numbers inside the eight colours.
        val bgColor = KL8Activity2.ZONE_COLORS[((number - 1) / 10).coerceIn(0, 7)]
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply { setMargins(marginPx, 0, marginPx, 0) }
            gravity = Gravity.CENTER; text = number.toString()
            setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * 0.62f)
            setTypeface(null, android.graphics.Typeface.BOLD); includeFontPadding = false; setPadding(0, 0, 0, 0)
            // Two-digit numbers are measured at 52% of the ball size. If that width is more than
            // 82% of the ball, the text is squeezed horizontally to fit.
            if (number >= 10) {
                val p = Paint().apply { this.textSize = sizePx * 0.52f; typeface = Typeface.DEFAULT_BOLD }
                val tw = p.measureText(number.toString())
                if (tw > sizePx * 0.82f) textScaleX = (sizePx * 0.82f) / tw
            }
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(bgColor) }
        }
    }

    /**
     * Sets only visibility and text; the alpha reset in hideLoading makes sure a reshown overlay
     * is fully opaque.
     */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades out over 300ms, then sets the overlay to GONE and restores alpha to 1 for the next
     * showLoading.
     */
    fun hideLoading() {
        loadingOverlay?.let { ol ->
            ol.animate().alpha(0f).setDuration(300).withEndAction {
                ol.visibility = View.GONE; ol.alpha = 1f
            }.start()
        }
    }
}

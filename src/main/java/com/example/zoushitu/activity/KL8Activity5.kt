/*
 * Shows the KL8 draw history as a fixed-height, non-scrolling table in a landscape screen, with a
 * two-row header and a footer holding sales, prize pool and recommended numbers. onCreate checks
 * the licence, binds views and applies the display config, then registers a one-shot layout
 * listener that records the content area size. loadData shows cached draws first and then fetched
 * ones, turning each list into KL8Item rows sorted by issue. It passes those rows to setupDisplay
 * right away once the size is known, or parks them in pendingData for the listener to render.
 * setupDisplay splits the available height into equal rows, builds the header through createHeader
 * and hands the visible rows to KL8Adapter5. Each successful load schedules a refresh through
 * AutoRefreshHelper, which shows the overlay and calls loadData again.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.toColorInt
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.KL8Adapter5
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
 * 快乐8走势图 — 样式5（纯表格）
 *
 * 布局结构：
 *   ┌──────── 表头（期号 + 已开号码01~20 + 和值 + 奇偶 + 大小 + 尾数）────────┐
 *   ├──────── 数据表格（RecyclerView）──┤
 *   └──────── 底部栏（销售额/奖池 | 推荐号码）─────────────────────┘
 */
class KL8Activity5 : BaseLotteryActivity() {

    companion object {
        private const val TAG = "KL8Activity5"
        private const val LOTTERY_KEY = "kl8"

        // ★★★ 数据行最大条数 ★★★
        private const val MAX_DISPLAY_ROWS = 30   // 最多显示30条数据行
        /**
         * Caps the row count by height only when displayConfig.displayRows is not positive; rows
         * are never planned smaller than this many dp.
         */
        private const val MIN_ROW_HEIGHT_DP = 16  // 行高最小dp值（确保文字可读）

        /** 走势图网格线颜色（#CCCCCC 浅灰色） */
        private val colorGrid = "#CCCCCC".toColorInt()
        /** 深色分隔线颜色（#333333，用于单元格左侧加深边线） */
        private val colorGridDark = "#333333".toColorInt()


        /**
         * Each label becomes one header column of weight 1.5 in createHeader, so the label count
         * here sets the width of the range group.
         */
        val RANGE_LABELS = KL8Activity4.RANGE_LABELS
    }

    /**
     * Also names the cache file, so this screen reads and writes "cache_kl8.json" in app-private
     * storage.
     */
    override val lotteryKey = LOTTERY_KEY

    // ── Views ──
    private lateinit var titleBar: View
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * The loading overlay and hint are nullable; showLoading and hideLoading use safe calls and do
     * nothing when they are absent.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private lateinit var tvPrizePool: android.widget.TextView
    private lateinit var tvSales: android.widget.TextView
    private lateinit var layoutRecommend: LinearLayout

    // ── 数据 ──
    var currentItems = emptyList<KL8Item>()
    /**
     * loadData sets rawDataList and currentItems together. rawDataList is the unconverted list
     * behind the footer, and currentItems is the converted, issue-sorted list behind the table.
     */
    var rawDataList: List<KL8Data> = emptyList()

    // ★★★ 布局测量完成前到达的数据，测量后再显示 ★★★
    var pendingData: List<KL8Item>? = null

    // ★★★ 容器尺寸缓存 ★★★
    var realContentWidth = 0
    /**
     * Both stay 0 until the layout listener sees a non-zero content size; setupDisplay uses them
     * as the whole table area.
     */
    var realContentHeight = 0
    /**
     * Gates rendering: loadData calls setupDisplay only when this is true, and otherwise stores
     * rows in pendingData.
     */
    var isLayoutMeasured = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Orientation is forced to landscape, so the size captured once by the layout listener
        // stays valid for the activity's life.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // FLAG_FULLSCREEN set here may be cleared again by applyDisplayConfig when screenMode is
        // "half".
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_kl8_5)
        setupQrOverlay()

        // Runs after setContentView, so a refused licence finishes the activity before any view is
        // bound, any data is loaded or any timer is started.
        if (!checkAuth()) { finish(); return }

        // The overlay is bound before the other views so the loading hint is visible while the
        // rest of setup runs.
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        tvPrizePool = findViewById(R.id.tvPrizePool)
        tvSales = findViewById(R.id.tvSales)
        layoutRecommend = findViewById(R.id.layoutRecommend)
        recyclerView = findViewById(R.id.recyclerView)


        // ★★★ 优化 RecyclerView 配置 ★★★
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            // Vertical scrolling is disabled because setupDisplay sizes the list to fit exactly
            // the rows it shows.
            override fun canScrollVertically() = false
        }
        // The RecyclerView's height is set explicitly in setupDisplay, so adapter contents never
        // change its size.
        recyclerView.setHasFixedSize(true)
        // No item animator is needed, since every render installs a fresh adapter rather than
        // animating changes.
        recyclerView.itemAnimator = null

        // Must run before setupDisplay, because setupDisplay reads the title bars' visibility to
        // work out how much height is left for rows.
        applyDisplayConfig()

        // ★★★ 获取实际内容区域尺寸 ★★★
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The content area has no size during onCreate, so its width and height are read on the
        // first layout pass that reports them.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                val w = contentLayout.width
                val h = contentLayout.height

                // Passes that report a zero dimension are ignored, and the listener stays attached
                // until a real size arrives.
                if (w > 0 && h > 0) {
                    // The listener removes itself, so the size is captured only once and later
                    // layout passes do not re-render.
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)


                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true

                    // ★★★ 关键：如果有待处理的数据，立即执行 ★★★
                    pendingData?.let { data ->
                        setupDisplay(data)
                        // pendingData is cleared after rendering so the same rows are not drawn
                        // twice.
                        pendingData = null
                    }
                }
            }
        })


        // ★★★ 先初始化 UI 和回调，再加载数据 ★★★
        loadData()
        // Drives the countdown text for the next KL8 draw, independent of data loading.
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.KL8)


    }

    /**
     * Cancels the refresh that loadData scheduled, so its callback does not call showLoading or
     * loadData after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        AutoRefreshHelper.cancel()
    }

    /**
     * Any licence that is missing or whose status is not exactly "active" is refused with a long
     * toast.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license == null || license.status != "active") {
            android.widget.Toast.makeText(this, "授权已过期，请返回主页", android.widget.Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * Applies one of three title modes. "fancy" shows the alternate bar and runs the clock in
     * tvDate_fan, "none" hides both bars and starts no clock, and any other value shows the normal
     * bar with the clock in tvDate.
     */
    private fun applyDisplayConfig() {
        val normalBar = findViewById<android.view.View?>(R.id.titleBar)
        val fancyBar = findViewById<android.view.View?>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                normalBar?.visibility = android.view.View.GONE
                fancyBar?.visibility = android.view.View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式5"
                val tv = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = ClockTextHelper.start(this, tv)
            }
            "none" -> {
                normalBar?.visibility = android.view.View.GONE
                fancyBar?.visibility = android.view.View.GONE
            }
            else -> {
                normalBar?.visibility = android.view.View.VISIBLE
                fancyBar?.visibility = android.view.View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
        // Only the value "half" leaves the status bar visible; every other screenMode keeps the
        // window fullscreen.
        if (displayConfig.screenMode == "half") {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // Only the label is toggled here; updateFooterInfo checks the same flag before filling
        // layoutRecommend.
        findViewById<TextView?>(R.id.tvRecommendLabel)?.visibility =
            if (displayConfig.showRecommend) android.view.View.VISIBLE else android.view.View.GONE
    }

    // =========================================================
    // 数据加载
    // =========================================================
    fun loadData() {
        // Runs two phases in one coroutine: the cached list is rendered at once, then the network
        // list replaces it when it differs.
        val cacheKey = lotteryKey
        lifecycleScope.launch {
            val gson = Gson()
            // Any failure while reading or parsing the cache, such as no file on first launch,
            // yields null and skips straight to the network phase.
            val localData: List<KL8Data>? = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_$cacheKey.json").bufferedReader().readText()
                    val type = TypeToken.getParameterized(List::class.java, KL8Data::class.java).type
                    gson.fromJson<List<KL8Data>>(json, type)
                } catch (e: Exception) { null }
            }
            localData?.let { serverData ->
                val items = serverData.map { it.toKL8Item() }.sortedBy { it.issue }
                // An empty list only hides the overlay and shows a toast, so the previous table
                // stays and no refresh is scheduled.
                if (items.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity5, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    rawDataList = serverData
                    currentItems = items
                    // Before the layout is measured, the rows wait in pendingData; the last
                    // assignment wins if the network result also arrives early.
                    if (isLayoutMeasured) setupDisplay(items) else pendingData = items
                    updateFooterInfo(serverData, items)
                    // 调度下次拉取
                    AutoRefreshHelper.schedule(this@KL8Activity5, AutoRefreshHelper.LotteryType.KL8) {
                        showLoading("开奖数据更新中…"); loadData()
                    }
                }
            }
            // Fetches up to 50 draws, more than the 30-row default cap, so the table can fill its
            // height with the newest issues.
            try {
                val serverData = withContext(Dispatchers.IO) {
                    val code = DeviceUtil.getDeviceCode(this@KL8Activity5)
                    val response = LotteryApi.getKL8Compat(code, limit = 50)
                    response.list
                }
                // The fresh list is written to the cache before the comparison, so the cache holds
                // the latest response even when nothing is re-rendered.
                withContext(Dispatchers.IO) {
                    val json = gson.toJson(serverData)
                    openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).use { it.write(json.toByteArray()) }
                }
                // A response equal to the cached list skips a second render and a second schedule.
                // With no cache, localData is null, so the fetched data is always rendered.
                if (serverData != localData) {
                    val items = serverData.map { it.toKL8Item() }.sortedBy { it.issue }
                    if (items.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@KL8Activity5, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        rawDataList = serverData
                        currentItems = items
                        if (isLayoutMeasured) setupDisplay(items) else pendingData = items
                        updateFooterInfo(serverData, items)
                        // 调度下次拉取
                        AutoRefreshHelper.schedule(this@KL8Activity5, AutoRefreshHelper.LotteryType.KL8) {
                            showLoading("开奖数据更新中…"); loadData()
                        }
                    }
                }
            } catch (e: Exception) {
                // A network failure is reported only when nothing was shown from cache; otherwise
                // the cached table stays and the error is swallowed.
                if (localData == null) { hideLoading(); Toast.makeText(this@KL8Activity5, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
            }
        }
    }

    // =========================================================
    // 构建显示
    // =========================================================
    fun setupDisplay(allData: List<KL8Item>) {
        // setupDisplay is called only after isLayoutMeasured is set, so these sizes are the real
        // content area.
        val totalWidth = realContentWidth
        val totalHeight = realContentHeight
        val density = resources.displayMetrics.density

        // ====== 1. 测量固定区域高度 ======
        // ★★★ 同时检查普通标题栏和花哨标题栏（运行时三选一）★★★
        val tb = findViewById<View>(R.id.titleBar)
        val fancyTb = findViewById<View>(R.id.fancyTitleBar)  // ← 花哨标题栏
        // Uses whichever title bar is showing and falls back to 50 dp or 56 dp when that bar has
        // not been laid out yet. With titleStyle "none", both bars are GONE and take no height.
        val titleH = when {
            tb.visibility != View.GONE -> if (tb.height > 0) tb.height else (50 * density).toInt()
            fancyTb != null && fancyTb.visibility == View.VISIBLE -> if (fancyTb.height > 0) fancyTb.height else (56 * density).toInt()
            else -> 0  // none 完全隐藏
        }
        val footerBar = findViewById<View>(R.id.footerBar)
        // The footer falls back to 44 dp until it has a measured height.
        val footerH = if (footerBar.height > 0) footerBar.height else (44 * density).toInt()
        val availableH = totalHeight - titleH - footerH

        // ====== 2. 决定显示的数据条数 ======
        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        // For example, density 2 gives minRowHPx 32, and availableH 600 gives 600 / 32 = 18, minus
        // the two header rows, so 16 data rows.
        val maxRowsByHeight = (availableH / minRowHPx - 2) // 减去表头2行
        // A positive displayRows from the config replaces both the height limit and
        // MAX_DISPLAY_ROWS.
        val actualMaxRows = if (displayConfig.displayRows > 0) displayConfig.displayRows
        else Math.min(maxRowsByHeight, MAX_DISPLAY_ROWS)
        // At least one row is shown even when the height limit comes out zero or negative.
        val dataRowCount = Math.min(allData.size, actualMaxRows).coerceAtLeast(1)
        // The items are sorted oldest to newest, so takeLast keeps the newest issues.
        val displayData = allData.takeLast(dataRowCount)

        // ====== 3. 计算行高 ======
        val totalRows = dataRowCount + 2  // 数据行 + 2个表头行
        // Continuing the example, 600 / 18 gives rows of 33 px with 6 px left over. createHeader
        // adds that remainder to the header's top row, so header plus data fill availableH
        // exactly.
        val baseRowH = availableH / totalRows
        val remainder = availableH - baseRowH * totalRows
        val dataRowH = baseRowH  // 单行标准高

        // ====== 4. 计算期号列宽 ======
        val issueW = (totalWidth * 0.030f).toInt().coerceIn((24 * density).toInt(), (50 * density).toInt())

        // ====== 5. 字号 ======
        val dataTextPx = dataRowH * 0.92f
        val headerTextPx = dataRowH * 0.62f

        Log.d(TAG, "screen=${totalWidth}x${totalHeight} availH=${availableH} " +
                "rows=${totalRows} rowH=${dataRowH} issueW=${issueW} dataCount=${dataRowCount}")

        // ====== 6. 动态设置表头 ======
        createHeader(headerTextPx, issueW, dataRowH, remainder)

        // ====== 7. 设置 RecyclerView ======
        // ★★★ 传入 showMissCount 标志 ★★★
        recyclerView.adapter = KL8Adapter5(
            displayData,
            dataTextPx,
            dataRowH,
            issueW,
            displayConfig.showMissCount
        )

        // ====== 8. 计算精确数据区高度，锁定 FrameLayout 和 RecyclerView ======
        val dataAreaH = dataRowH * dataRowCount   // ≤ availableH - 表头高度
        // ★★★ 关键：限制 dataFrame 固定高度，使其不 weight-stretch 到多余空间 ★★★
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            // Setting weight to 0 stops the LinearLayout from giving the frame the leftover
            // height, which would leave a gap under the last row.
            height = dataAreaH; weight = 0f
        }.let { dataFrame.layoutParams = it }
        (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = dataAreaH
        }.let { recyclerView.layoutParams = it }

        // ====== 9. 滚动到底部 ======
        recyclerView.post {
            // Posted so the scroll happens after the new adapter has laid out; this keeps the
            // newest row at the bottom in view.
            recyclerView.scrollToPosition(displayData.size - 1)
        }

        // The overlay is hidden only after a render; the empty and network-error paths in loadData
        // hide it themselves.
        hideLoading()
    }

    // =========================================================
    // 动态创建表头
    // =========================================================
    private fun createHeader(textPx: Float, issueW: Int, dataRowH: Int, remainder: Int) {
        // ★★★ 两行表头：上行 headerRow1，下行 headerRow2 ★★★
        val headerH = dataRowH * 2 + remainder
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        headerContainer.layoutParams.height = headerH
        headerContainer.requestLayout()

        // ── 期号列头 ──
        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        (headerIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // The issue header is fixed at the data column width and takes its parent's full
            // height.
            width = issueW; height = ViewGroup.LayoutParams.MATCH_PARENT; weight = 0f
        }
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)
        headerIssue.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textPx)
        headerIssue.gravity = android.view.Gravity.CENTER
        headerIssue.setTextColor("#333333".toColorInt()); headerIssue.setTypeface(null, android.graphics.Typeface.BOLD)
        headerIssue.background = GradientDrawable().apply {
            setColor(Color.WHITE); setStroke(1, "#AAAAAA".toColorInt())
        }
        headerIssue.requestLayout()

        // 上行行高（含余数），用于 headerRow1
        val row1H = dataRowH + remainder

        // ── 上行容器（高度=row1H）──
        val headerRow1 = findViewById<LinearLayout>(R.id.headerRow1)
        // Only the top row absorbs the leftover pixels, so the bottom header row and every data
        // row share the same height.
        headerRow1.layoutParams.height = row1H
        headerRow1.requestLayout()

        // ── 下行容器 ──
        val headerRow2 = findViewById<LinearLayout>(R.id.headerRow2)
        headerRow2.layoutParams.height = dataRowH
        headerRow2.requestLayout()

        // 分组标签：统一字号与背景，过宽时横向压缩
        listOf(R.id.headerLabelDrawn, R.id.headerLabelSum, R.id.headerLabelParity,
               R.id.headerLabelRange, R.id.headerLabelTail).forEach { id ->
            val tv = findViewById<TextView?>(id) ?: return@forEach
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textPx)
            tv.background = cellBg("#F5F5F5".toColorInt())
            tv.post {
                // Measured after layout; text wider than 92% of the cell is squeezed horizontally.
                // For example, a 100 px cell with 120 px of text gets textScaleX 92 / 120 ≈ 0.77.
                val containerW = tv.width.toFloat(); if (containerW <= 0) return@post
                val p = android.graphics.Paint().apply { textSize = textPx; typeface = android.graphics.Typeface.DEFAULT_BOLD }
                val tw = p.measureText(tv.text.toString())
                if (tw > containerW * 0.92f) tv.textScaleX = containerW * 0.92f / tw
            }
        }

        // ── 固定列头：已开号码 01~20 ──
        val drawnNumsContainer = findViewById<LinearLayout>(R.id.headerDrawnNums)
        // Views are cleared before being added, so repeated renders from auto-refresh do not stack
        // duplicate columns; the same applies to the other groups below.
        drawnNumsContainer.removeAllViews()
        // The header has 20 equal-weight columns for the 20 numbers of each draw, labelled "01" to
        // "20" by the zero-padded format.
        for (num in 1..20) {
            val tv = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = String.format("%02d", num)
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textPx * 0.85f)
                setTextColor("#333333".toColorInt()); gravity = android.view.Gravity.CENTER
                maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0, 0, 0, 0)
                setTypeface(null, android.graphics.Typeface.BOLD); setBackground(cellBg(Color.WHITE))
                post {
                    val containerW = width.toFloat(); if (containerW <= 0) return@post
                    val p = android.graphics.Paint().apply { textSize = textPx * 0.85f; typeface = android.graphics.Typeface.DEFAULT_BOLD }
                    val tw = p.measureText(text.toString())
                    if (tw > containerW * 0.92f) textScaleX = containerW * 0.92f / tw
                }
            }
            drawnNumsContainer.addView(tv)
        }

        // ── 固定列头：和值 ──
        findViewById<TextView>(R.id.headerSubSum).apply {
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textPx * 0.85f); background = cellBg(Color.WHITE)
        }

        // ── 大组：奇偶（奇 偶，比例 1:1）──
        val parityContainer = findViewById<LinearLayout>(R.id.headerParityCols)
        parityContainer.removeAllViews()
        // The odd and even columns split their group 1:1, with red and blue text.
        for ((text, textColor) in listOf(Pair("奇", "#D32F2F"), Pair("偶", "#1565C0"))) {
            val tv = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                this.text = text; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(textColor.toColorInt()); gravity = android.view.Gravity.CENTER
                maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0, 0, 0, 0)
                setTypeface(null, android.graphics.Typeface.BOLD); setBackground(cellBg(Color.WHITE))
            }
            parityContainer.addView(tv)
        }

        // ── 大组：大小（各 weight=1.5），字号 0.48× ──
        val rangeContainer = findViewById<LinearLayout>(R.id.headerRangeCols)
        rangeContainer.removeAllViews()
        // Range labels get smaller text, up to three lines and tightened line spacing, so longer
        // labels fit in the short header row.
        RANGE_LABELS.forEach { label ->
            val tv = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.5f)
                text = label; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textPx * 0.48f)
                setTextColor("#333333".toColorInt()); gravity = android.view.Gravity.CENTER
                maxLines = 3; includeFontPadding = false; setPadding(0, 0, 0, 0); setLineSpacing(0f, 0.85f)
                setBackground(cellBg(Color.WHITE))
            }
            rangeContainer.addView(tv)
        }

        // ── 大组：尾数（0~9，各 weight=1）──
        val tailContainer = findViewById<LinearLayout>(R.id.headerTailCols)
        tailContainer.removeAllViews()
        // The tail group has ten equal columns, one per last digit 0 to 9.
        for (i in 0..9) {
            val tv = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = i.toString(); setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textPx)
                gravity = android.view.Gravity.CENTER
                maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0, 0, 0, 0)
                setTypeface(null, android.graphics.Typeface.BOLD); setTextColor("#333333".toColorInt())
                setBackground(cellBg(Color.WHITE))
            }
            tailContainer.addView(tv)
        }
    }

    // =========================================================
    // 单元格背景辅助（darkLeft 时左侧加 1px 深色边线）
    // =========================================================
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // The base cell is a fill with a 1 px light-grey border.
        val base = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        // When darkLeft is set, a dark full-size layer sits under the base cell, and the base is
        // inset 1 px from the left. Only a 1 px dark strip shows along the left edge.
        if (!darkLeft) return base
        return LayerDrawable(arrayOf<Drawable>(
            GradientDrawable().apply { setColor(colorGridDark) },
            base
        )).apply {
            setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
        }
    }

    // =========================================================
    // 更新底部信息栏（销售额 / 奖池 / 推荐号码）
    // =========================================================
    fun updateFooterInfo(rawList: List<KL8Data>, items: List<KL8Item>) {
        // Wrapped in runOnUiThread so the footer views are touched on the UI thread.
        runOnUiThread {
            updateSales(rawList)
            updatePrizePool(rawList)
            if (displayConfig.showRecommend) displayRecommendedNumbers(items)
        }
    }

    private fun updateSales(list: List<KL8Data>) {
        // Scans from the newest issue and takes the first positive sales value; if
        // none is positive, 0 makes the label show "--".
        val sales = list.sortedByDescending { it.issue_no }.firstOrNull { it.sales > 0 }?.sales ?: 0L
        tvSales.text = "全国销售额：${formatSalesAmount(sales)}"
    }

    /**
     * Values of 100 million or more show as 亿 with two decimals, so 1,234,567,890 gives "12.35亿元".
     * Values from ten thousand show as whole 万, rounded, so 56,789 gives "6万元". Smaller positive
     * values show as plain 元, and zero or negative values show "--".
     */
    private fun formatSalesAmount(sales: Long): String {
        return when {
            sales >= 100_000_000 -> String.format("%.2f亿元", sales.toDouble() / 100_000_000)
            sales >= 10_000 -> String.format("%.0f万元", sales.toDouble() / 10_000)
            sales > 0 -> "${sales}元"
            else -> "--"
        }
    }

    private fun updatePrizePool(list: List<KL8Data>) {
        // Uses the same newest-first, first-positive rule as sales, and always shows 亿元; for
        // example, 250,000,000 gives "2.50亿元".
        val prize = list.sortedByDescending { it.issue_no }.firstOrNull { it.actualPrizePool > 0 }?.actualPrizePool ?: 0.0
        tvPrizePool.text = if (prize > 0) String.format("奖池奖金：%.2f亿元", prize / 100_000_000) else "奖池奖金：--"
    }

    // =========================================================
    // 推荐号码（统计学推算）
    // =========================================================
    /**
     * 基于出现频率 + 近期权重 + 遗漏值 三维打分，生成 20 个推荐号码。
     */
    private fun generateRecommendedNumbers(items: List<KL8Item>): List<Int> {
        // Scores each number from 1 to 80 by how often it appeared, how recently it appeared and
        // how long it has been absent, then returns the 20 best in ascending order.
        val total = items.size
        // With no history, the numbers 1 to 20 are returned.
        if (total == 0) return (1..20).toList()

        // The arrays have 81 slots and are indexed by the number itself; slot 0 stays empty, and
        // values outside 1–80 are skipped.
        val freqCount = IntArray(81)
        val recencyWeight = DoubleArray(81)
        val lastSeenIdx = IntArray(81) { -1 }

        items.forEachIndexed { idx, item ->
            val weight = 1.0 + idx * 2.0 / total   // 近期权重高
            for (n in item.nums) {
                if (n in 1..80) {
                    freqCount[n]++
                    recencyWeight[n] += weight
                    // Items are iterated oldest first, so this ends as the index of the number's
                    // latest appearance.
                    lastSeenIdx[n] = idx
                }
            }
        }

        val missScore = DoubleArray(81)
        for (n in 1..80) {
            // A number in the newest draw scores 0, and one last seen earlier scores its share of
            // the gap. For example, with 50 draws and last seen at index 40, the score is 9 / 50 =
            // 0.18. A number never seen scores 1.0.
            missScore[n] = if (lastSeenIdx[n] >= 0)
                (total - 1 - lastSeenIdx[n]).toDouble() / total else 1.0
        }

        // Both maxima are floored at 1, so the ratios below never divide by zero.
        val maxFreq = freqCount.max().coerceAtLeast(1).toDouble()
        val maxRecency = recencyWeight.max().coerceAtLeast(1.0)
        // Frequency counts 50%, recency 30% and absence 20%, each normalised to at most 1.
        val scored = (1..80).map { n ->
            n to (0.5 * (freqCount[n] / maxFreq) + 0.3 * (recencyWeight[n] / maxRecency) + 0.2 * missScore[n])
        }
        // Ties keep ascending number order because the descending sort is stable; the chosen 20
        // are then sorted ascending.
        return scored.sortedByDescending { it.second }.take(20).map { it.first }.sorted()
    }

    /**
     * Each number becomes a circle sized from half the footer height, clamped to 14–20 dp. For
     * example, an 88 px footer at density 2 gives 43 px, clamped to 40 px. A footer not yet laid
     * out reports 0, which yields the 14 dp minimum.
     */
    private fun displayRecommendedNumbers(items: List<KL8Item>) {
        layoutRecommend.removeAllViews()
        val allRecs = generateRecommendedNumbers(items)
        val dp = resources.displayMetrics.density
        val footerH = findViewById<View>(R.id.footerBar).height
        val rowH = footerH / 2                              // 每行高度
        val circleDpRaw = (rowH * 0.98f).toInt()
        val circleDp = circleDpRaw.coerceIn((14 * dp).toInt(), (20 * dp).toInt())
        val marginPx = (1 * dp).toInt()
        for (num in allRecs) {
            layoutRecommend.addView(createCircledNumberView(num, circleDp, marginPx))
        }
    }

    private fun createCircledNumberView(number: Int, circleRadiusDp: Int, marginPx: Int): TextView {
        // Numbers are grouped in tens: 1–10 use colour 0 and 71–80 use colour 7. The clamp keeps
        // the index within the eight zone colours.
        val zoneIdx = ((number - 1) / 10).coerceIn(0, 7)
        val bgColor = KL8Activity2.ZONE_COLORS[zoneIdx]

        return TextView(this).apply {
            // circleRadiusDp is applied directly as the view's width and height in pixels.
            layoutParams = LinearLayout.LayoutParams(circleRadiusDp, circleRadiusDp)
                .apply { setMargins(marginPx, 0, marginPx, 0) }
            gravity = android.view.Gravity.CENTER
            text = number.toString()
            setTextColor(Color.WHITE)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, circleRadiusDp * 0.62f)
            setTypeface(null, android.graphics.Typeface.BOLD)
            includeFontPadding = false
            setPadding(0, 0, 0, 0)

            // ★★★ 大数字自适应缩放：宽度超过容器 82% 时等比缩小 textScaleX ★★★
            if (number >= 10) {
                val containerW = circleRadiusDp * 0.82f
                val p = android.graphics.Paint().apply {
                    textSize = circleRadiusDp * 0.52f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                }
                val tw = p.measureText(number.toString())
                if (tw > containerW) textScaleX = containerW / tw
            }

            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(bgColor)
            }
        }
    }

    // =========================================================
    // Loading overlay
    // =========================================================
    fun showLoading(hint: String = "数据加载中…") {
        // Shows the overlay with the given hint; the refresh callback uses it with an update hint
        // before calling loadData.
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then sets the overlay GONE and resets alpha to 1, so the next
        // showLoading appears fully opaque.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = android.view.View.GONE
            overlay.alpha = 1f
        }.start()
    }
}

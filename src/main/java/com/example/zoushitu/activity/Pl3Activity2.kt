/*
 * Shows a full-screen trend table for the "pl3" data set and refreshes it from a local cache and
 * the network. onCreate checks the stored license, inflates the layout and waits for the content
 * area's first non-zero size. Data that arrives before that size is parked in pendingData and
 * drawn afterwards. setupDisplay derives row height, column widths and font sizes from that size,
 * rebuilds the header, the adapter, the connecting-line view, the bottom bar and the recommend
 * row, and then hides the loading overlay. After data is shown, loadData schedules an auto-refresh
 * that calls itself again, and onDestroy cancels that refresh.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.Pl3Adapter
import com.example.zoushitu.adapter.Pl3Adapter2
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl3BottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.PlLine3View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ============================================================
 *  排三 - 样式2：控件式界面
 * ============================================================
 */
class Pl3Activity2 : BaseLotteryActivity() {

    override val lotteryKey: String = "pl3"
    /**
     * Label written into the fancy title bar when titleStyle is "fancy".
     */
    fun getStyleLabel() = "样式2"

    companion object {
        private const val TAG = "Pl3Activity2"
        private const val LOTTERY_KEY = "pl3"
        /**
         * setupDisplay never shows more data rows than this, even when the screen could fit more.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Smallest row height in dp; setupDisplay uses it to work out how many rows fit in the
         * available height.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
    }

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvTime: TextView
    private lateinit var tvDate: TextView
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Sorted data that arrived before the layout was measured; the global layout listener draws it
     * once and then clears it.
     */
    private var pendingData: List<PlData>? = null

    /**
     * Pixel size of contentLayout, captured once by the layout listener; every row height and
     * column width is derived from it, and it stays 0 until then.
     */
    private var realContentWidth  = 0
    private var realContentHeight = 0
    /**
     * Guards every call to setupDisplay: while false, data goes to pendingData instead.
     */
    private var isLayoutMeasured = false
    private var bottomBarHelper: Pl3BottomBarHelper? = null
    /**
     * Banner URLs read from the last successful network response; null when the response has no
     * usable imgs field.
     */
    private var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake and hides the status bar for the whole time the activity is
        // shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Without an active local license the activity closes before any layout is inflated or any
        // data is requested.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_pl3_2)

        setupQrOverlay()


        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay finishes or an empty-data or error path calls
        // hideLoading.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        applyTitleConfig()

        recyclerView = findViewById(R.id.recyclerView)
        // Rows are sized so the chosen number fits exactly, so user scrolling is switched off;
        // positioning is done only through scrollToPosition in setupDisplay.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        bottomBarHelper = Pl3BottomBarHelper(this, findViewById(R.id.footerBar), this)
        // Needs the footer inflated first, because it hides footer children by index.
        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Sizes are only usable after the first layout pass; the listener removes itself at the
        // first non-zero size, so the content size is recorded exactly once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true
                    // Draws data that loadData delivered before the size was known.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                    // Runs here because the banner height is a share of realContentHeight, which
                    // is only valid from this point on.
                    applyBannerConfig()
                }
            }
        })

        loadData()
    }

    /**
     * Picks the title bar from displayConfig.titleStyle: "fancy" shows the fancy bar, "none" hides
     * both, and any other value shows the normal bar. A clock is started only for fancy or normal.
     * setupDisplay later reads these visibilities to size the table.
     */
    private fun applyTitleConfig() {
        val normalBar = findViewById<View>(R.id.titleBar)
        val fancyBar  = findViewById<View>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility  = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = getStyleLabel()
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility  = View.GONE
            }
            else -> {
                normalBar?.visibility = View.VISIBLE
                fancyBar?.visibility  = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * In "half" screen mode the banner gets a fixed height of 35% of the content area, with weight
     * 0 so it does not stretch; for example, a 1000 px content height gives a 350 px banner. In
     * every other mode the banner is hidden with height 0, so it takes no space.
     */
    fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf = displayConfig.screenMode == "half"

        if (isHalf) {
            // 设置固定高度（内容区高度的35%）
            val bannerHeightPx = (realContentHeight * 0.35f).toInt()
            val params = flipper.layoutParams as LinearLayout.LayoutParams
            params.height = bannerHeightPx
            params.weight = 0f
            flipper.layoutParams = params
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeightPx, bannerImgs=${bannerImgs?.size}")

            // 加载图片（如果有）
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(flipper)
            }
        } else {
            flipper.visibility = View.GONE
            val params = flipper.layoutParams as LinearLayout.LayoutParams
            params.height = 0
            params.weight = 0f
            flipper.layoutParams = params
        }
    }

    /**
     * With no URLs, adds a single dark placeholder, and only if the flipper is empty, then stops.
     * Otherwise it compares the flipper's tag with the current list; list equality compares the
     * URLs element by element. A different list replaces all children, one Glide-loaded ImageView
     * per URL, and starts flipping every 4000 ms only when there are at least two images.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        if (bannerImgs.isNullOrEmpty()) {
            // 没有图片时放一个纯色占位
            if (flipper.childCount == 0) {
                val imageView = android.widget.ImageView(this)
                imageView.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                imageView.layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(imageView)
            }
            return   // 不做轮播
        }

        // A flipper already showing these images is left alone, so repeated calls after refreshes
        // do not stack duplicate images; a placeholder or other images are replaced.
        if (flipper.tag == bannerImgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping is stopped before the children are swapped; it is restarted below only when two
        // or more images exist.
        flipper.stopFlipping()
        flipper.removeAllViews()
        // Remembers which list is shown so the next call with an equal list returns early.
        flipper.tag = bannerImgs

        bannerImgs!!.forEach { url ->
            val imageView = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(imageView)
            // Glide.with(activity) ties each request to this activity's lifecycle; black is shown
            // while loading and dark gray on failure.
            Glide.with(this@Pl3Activity2)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imageView)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // A single image stays static with no animation.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Releases the bottom bar helper and cancels the refresh scheduled by loadData, so no reload
     * is triggered after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }


    /**
     * When recommendations are off, footer children at index 2 and 3 are hidden, which assumes
     * those positions hold the recommend views in the layout; populateRecommendRow also returns
     * early in that case.
     */
    private fun applyRecommendVisibility() {
        if (!displayConfig.showRecommend) {
            val footer = findViewById<LinearLayout>(R.id.footerBar)
            if (footer.childCount > 2) {
                footer.getChildAt(2).visibility = View.GONE
                if (footer.childCount > 3) {
                    footer.getChildAt(3).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Returns true only when a saved license exists and its status is exactly "active"; no saved
     * license gives false.
     */
    private fun checkAuth(): Boolean {
        val saved = AuthManager.getLocalLicense(this) ?: return false
        return saved.status == "active"
    }

    /**
     * Shows cached data first, then fetches fresh data, caches it and redraws only if it differs.
     * Each displayed result schedules an auto-refresh whose callback shows the overlay and runs
     * this method again. A network failure raises a toast only when there was no cache to show.
     */
    private fun loadData() {
        lifecycleScope.launch {
            val gson   = Gson()
            val cached = withContext(Dispatchers.IO) {
                try {
                    // Any failure, such as a missing file or unparsable JSON, yields null and is
                    // treated as no cache.
                    openFileInput("cache_${lotteryKey}.json")
                        .bufferedReader().readText()
                        .let { gson.fromJson<List<PlData>>(
                            it, TypeToken.getParameterized(List::class.java, PlData::class.java).type
                        )}
                } catch (_: Exception) { null }
            }

            if (cached != null) {
                // Sorted ascending by issueNo, so takeLast in setupDisplay keeps the highest issue
                // numbers.
                val sorted = cached.sortedBy { it.issueNo }
                if (sorted.isEmpty()) {
                    hideLoading()
                } else {
                    // 如果布局已测量且是半屏模式，确保轮播在缓存加载后启动
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0) {
                            loadBannerImages(flipper)
                        }
                    }
                    if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                    // 启动自动刷新
                    AutoRefreshHelper.schedule(this@Pl3Activity2, AutoRefreshHelper.LotteryType.PL) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                }
            }

            try {
                val fresh = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@Pl3Activity2)
                    val response = LotteryApi.getPlCompat(deviceCode, "pl", 50)

                    // 反射提取 imgs
                    try {
                        // imgs is read by reflection from the response object; a missing field or
                        // a non-list value leaves bannerImgs null. The cast checks only that the
                        // value is a List, not its element types.
                        val field = response.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = field.get(response) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }

                    response.list   // 返回数据列表
                }

                withContext(Dispatchers.IO) {
                    // The cache is overwritten on every successful fetch; the local cached value
                    // still holds the older list for the comparison below.
                    openFileOutput("cache_${lotteryKey}.json", Context.MODE_PRIVATE)
                        .use { it.write(gson.toJson(fresh).toByteArray()) }
                }
                // 每次请求成功都加载轮播图（占位图换成图片），数据未变也加载
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    // Called even when the data is unchanged, so a placeholder is replaced once
                    // URLs arrive; an equal list is skipped by the tag check.
                    if (flipper != null) {
                        loadBannerImages(flipper)
                    }
                }
                // Uses list equality, element by element through PlData's equals; with no cache
                // this is always true.
                if (fresh != cached) {
                    val sorted = fresh.sortedBy { it.issueNo }
                    // An empty result only removes the overlay and schedules no further refresh
                    // from this branch.
                    if (sorted.isEmpty()) { hideLoading(); return@launch }
                    if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                    // 重新调度自动刷新
                    AutoRefreshHelper.schedule(this@Pl3Activity2, AutoRefreshHelper.LotteryType.PL) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                }
            } catch (e: Exception) {
                // When a cache exists, a failed fetch is silent and the cached table stays on
                // screen.
                if (cached == null) { hideLoading(); Toast.makeText(this@Pl3Activity2, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Fits the last rows of allData into the measured content area. It takes the height left after
     * the banner, title and footer, splits it into equal rows (four fixed rows plus the data
     * rows), splits the width into the issue column, five fixed columns and 40 grid cells, and
     * then builds every dependent view from those numbers. It must only run once isLayoutMeasured
     * is true.
     */
    private fun setupDisplay(allData: List<PlData>) {
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        // 1. 实际标题栏高度（从真实View获取）
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        // Uses measured heights when the views have been laid out and dp fallbacks otherwise: 50
        // dp for the normal bar and 56 dp for the fancy bar. With titleStyle "none" both bars are
        // GONE, so the title height is 0.
        val actualTitleHeightPx = when {
            titleBar.visibility != View.GONE -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyBar != null && fancyBar.visibility == View.VISIBLE -> if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
            else -> 0
        }

        // 2. 底部栏高度
        val footerBar = findViewById<View>(R.id.footerBar)
        // Falls back to 48 dp when the footer has not been laid out yet.
        val footerH = if (footerBar.height > 0) footerBar.height else (48 * density).toInt()

        // 3. Banner 高度（如果显示）
        val bannerHeightPx = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        // 4. 可用内容区域高度
        //   全屏或半屏：
        //   availableH = screenH - bannerH - actualTitleH - footerH
        val availableH = screenH - bannerHeightPx - actualTitleHeightPx - footerH

        // 5. 行高计算与最大显示行数限制
        val minRowH = (MIN_ROW_HEIGHT_DP * density).toInt()
        val fixedRowsCount = 4  // 表头(2行)+统计(2行)
        // Continuing the example: minRowH is 52, 804 / 52 = 15 rows, and 4 of them are fixed, so
        // 11 data rows fit; autoMaxRows is min(11, 40) = 11.
        val maxPossibleRows = (availableH / minRowH) - fixedRowsCount
        val autoMaxRows = minOf(maxPossibleRows, MAX_DISPLAY_ROWS)

        // 读取配置的显示行数（0表示跟随屏幕分辨率）
        val configRows = displayConfig.displayRows
        // A positive configured count can only lower the fitted count. Both branches keep at least
        // one row, even when the fitted count is zero or negative.
        val maxDisplayRows = if (configRows > 0) {
            minOf(configRows, autoMaxRows).coerceAtLeast(1)
        } else {
            autoMaxRows.coerceAtLeast(1)
        }

        // 实际能显示的条数 = min(图表数据条数, 最大显示行数)
        val actualDisplayRows = minOf(allData.size, maxDisplayRows).coerceAtLeast(1)
        val displayData = allData.takeLast(actualDisplayRows)

        val totalRows = fixedRowsCount + actualDisplayRows
        // The example gives rowH 804 / 15 = 53 and a remainder of 9; createHeader adds the
        // remainder to the first header row, so the table fills availableH exactly.
        val rowH      = availableH / totalRows
        val rowRemainder = availableH - rowH * totalRows

        // ★ 调试日志
        Log.d(TAG, "★ 配置: showMissCount=${displayConfig.showMissCount}" +
                " rows=$configRows(实际=$actualDisplayRows)" +
                " screen=${displayConfig.screenMode}")

        // 6. 横向基准计算
        val issueW   = (screenW * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        val fixedColW = (screenW * 0.028f).toInt().coerceIn((16 * density).toInt(), (40 * density).toInt())
        val fixedTotalW = fixedColW * 5
        val gridW       = screenW - issueW - fixedTotalW
        val cellW       = gridW.toFloat() / 40f

        // 7. 字体大小自适应
        val baseFontPx = rowH * 0.88f
        val headerFontPx = rowH * 0.60f

        // 8. Header 初始化
        createHeader(headerFontPx, cellW, issueW, fixedColW, rowH, rowRemainder)

        // 9. RecyclerView 数据绑定
        val hotCold = calculateHotCold(displayData)
        val adapter = Pl3Adapter2(
            data = displayData,
            hotCold = hotCold,
            cellTextSizePx = baseFontPx,
            cellWidthPx = cellW,
            rowHeightPx = rowH,
            issueColumnWidthPx = issueW,
            fixedColWidthPx = fixedColW,
            showMissCount = displayConfig.showMissCount,
            onDataChanged = { findViewById<PlLine3View>(R.id.lineView)?.invalidate() }
        )
        recyclerView.adapter = adapter

        // 10. dataFrame 高度精确控制（数据行数 + 统计行）
        val dataFrameH = (actualDisplayRows + 2) * rowH  // 实际数据+统计2行
        findViewById<FrameLayout>(R.id.dataFrame).apply {
            val flParams = layoutParams as LinearLayout.LayoutParams
            flParams.height = dataFrameH
            flParams.weight = 0f
            layoutParams = flParams
        }
        val rvParams = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvParams.height = dataFrameH
        recyclerView.layoutParams = rvParams

        // 11. 滚动 + 连线
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            findViewById<PlLine3View>(R.id.lineView)?.let { lv ->
                lv.setRecyclerView(recyclerView)
                lv.setData(displayData)
                lv.post { lv.invalidate() }
            }
        }

        // 12. 底部统计栏（只统计实际显示的行）
        bottomBarHelper?.setup(displayData, rowH)

        // 13. 推荐号码
        populateRecommendRow(hotCold.hotDigits)

        hideLoading()
    }
    /**
     * Keeps the first three children of the recommend container and removes everything after them,
     * then appends one colored chip per hot digit, ordered hundreds, tens and units. The colors
     * are indexed by position, matching the three-element hotDigits. Any failure is only logged.
     */
    private fun populateRecommendRow(hotDigits: IntArray) {
        if (!displayConfig.showRecommend) return
        try {
            val hs = findViewById<HorizontalScrollView>(R.id.recommendRow) ?: return
            val rcv = (hs.getChildAt(0) as? LinearLayout) ?: return

            // 清除旧的号码视图（保留前3个子视图）
            while (rcv.childCount > 3) {
                rcv.removeViewAt(rcv.childCount - 1)
            }

            // 用 TextView 代码绘制圆角背景
            val density = resources.displayMetrics.density
            val numColors = intArrayOf(
                Color.parseColor("#D32F2F"),    // 百位红
                Color.parseColor("#1976D2"),    // 十位蓝
                Color.parseColor("#7B1FA2")     // 个位紫
            )

            hotDigits.forEachIndexed { i, num ->
                val bgDrawable = android.graphics.drawable.GradientDrawable().apply {
                    setColor(numColors[i])
                    cornerRadius = 5f * density
                }
                val tv = TextView(this).apply {
                    text = "$num"
                    setTextColor(Color.WHITE)
                    setTypeface(null, Typeface.BOLD)
                    textSize = 12f  // 单位 sp
                    background = bgDrawable
                    gravity = Gravity.CENTER
                    // 内边距
                    val px = (9 * density).toInt()
                    val py = (2 * density).toInt()
                    setPadding(px, py, px, py)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftMargin = (5 * density).toInt()
                    }
                }
                rcv.addView(tv)
            }
            Log.d(TAG, "✅ 推荐号码已填入: ${hotDigits.toList()}")
        } catch (e: Exception) {
            Log.e(TAG, "推荐号码填入失败: ${e.message}")
        }
    }

    /**
     * Sizes every header view to match the body: the full header height is two rows plus the
     * remainder, and the extra pixels go to the first header row. With rowH 53 and a remainder of
     * 9, the rows are 62 and 53 (115 in total). It also rebuilds the generated cells on every
     * call, so repeated layouts do not add duplicates.
     */
    private fun createHeader(
        textPx: Float, cellW: Float, issueW: Int, fixedW: Int, rowH: Int, rowRem: Int
    ) {
        val totalH = rowH * 2 + rowRem
        val row1H  = rowH + rowRem
        val row2H  = rowH

        // Styles an existing label by id; ids that are missing or are not TextViews are skipped.
        fun applyTV(id: Int, str: String, color: Int) {
            (findViewById<View>(id) as? TextView)?.let { tv ->
                tv.text = str
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                tv.setTextColor(color)
                tv.gravity = Gravity.CENTER
                tv.requestLayout()
            }
        }

        findViewById<LinearLayout>(R.id.headerLayout)?.let {
            it.layoutParams.height = totalH
            it.requestLayout()
        }

        findViewById<BorderTextView>(R.id.headerIssue)?.apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = issueW; lp.height = totalH; lp.weight = 0f
            text = "期\n号"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            requestLayout()
        }

        // ★ 用 Paint 测量数字宽度，用于计算头部格子的 scaleX
        val headerPaint = android.graphics.Paint().apply {
            this.textSize = textPx
            this.typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        findViewById<LinearLayout>(R.id.headerLotteryContainer)?.let { lc ->
            val lp = lc.layoutParams as? LinearLayout.LayoutParams
            if (lp != null) {
                // The lottery-number block spans three fixed columns; sum and span take the other
                // two of the five counted in setupDisplay.
                lp.width = fixedW * 3
                lp.weight = 0f
                lp.height = totalH
            }
            lc.requestLayout()
        }
        findViewById<View>(R.id.h1_lottery_label)?.let {
            it.layoutParams.height = row1H
            it.requestLayout()
        }
        (findViewById<LinearLayout>(R.id.h2_lottery_nums))?.let { numRow ->
            numRow.layoutParams.height = row2H
            numRow.requestLayout()
            // Cleared before adding, so each call ends with exactly three equal-width cells.
            numRow.removeAllViews()
            listOf(
                Pair("1", Color.parseColor("#D32F2F")),
                Pair("2", Color.parseColor("#1976D2")),
                Pair("3", Color.parseColor("#7B1FA2"))
            ).forEach { (num, color) ->
                numRow.addView(BorderTextView(numRow.context).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    text = num
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                    setTextColor(color)
                    setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = android.graphics.drawable.GradientDrawable().apply {
                        setColor(Color.WHITE)
                        setStroke(1, Color.parseColor("#CCCCCC"))
                    }
                })
            }
        }
        // ═══════════════════════════════════════
// ★ 直选跨度容器的表头布局（和期号/和值一样用 totalH）
// ═══════════════════════════════════════
        findViewById<LinearLayout>(R.id.headerDistContainer)?.let { distC ->
            val lp = distC.layoutParams as? LinearLayout.LayoutParams
            // The distribution group and the three position groups below share the remaining width
            // equally by weight, each holding ten cells.
            if (lp != null) { lp.width = 0; lp.weight = 1f; lp.height = totalH }
            distC.requestLayout()
        }
        findViewById<View>(R.id.h1_dist_label)?.let {
            it.layoutParams.height = row1H
            it.requestLayout()
        }
        findViewById<View>(R.id.h2_dist_nums)?.let {
            it.layoutParams.height = row2H
            it.requestLayout()
        }
// ═══════════════════════════════════════
// ★ 百/十/个分别在上方两行（各占一列内）
// ═══════════════════════════════════════
        listOf(
            Triple(R.id.headerPos1Container, R.id.h1_pos1_label, R.id.h2_pos1_nums),
            Triple(R.id.headerPos2Container, R.id.h1_pos2_label, R.id.h2_pos2_nums),
            Triple(R.id.headerPos3Container, R.id.h1_pos3_label, R.id.h2_pos3_nums)
        ).forEach { (cId, l1Id, l2Id) ->
            findViewById<LinearLayout>(cId)?.let { c ->
                val lp = c.layoutParams as? LinearLayout.LayoutParams
                if (lp != null) { lp.width = 0; lp.weight = 1f; lp.height = totalH }
                c.requestLayout()
            }
            findViewById<View>(l1Id)?.let {
                it.layoutParams.height = row1H
                it.requestLayout()
            }
            findViewById<View>(l2Id)?.let {
                it.layoutParams.height = row2H
                it.requestLayout()
            }
        }
        listOf(
            Triple(R.id.h1_pos1_label, "百", Color.parseColor("#D32F2F")),
            Triple(R.id.h1_pos2_label, "十", Color.parseColor("#1976D2")),
            Triple(R.id.h1_pos3_label, "个", Color.parseColor("#7B1FA2"))
        ).forEach { (id, str, color) -> applyTV(id, str, color) }

        listOf(
            Triple(R.id.headerSum,  "和\n值", Color.parseColor("#FF6D00")),
            Triple(R.id.headerSpan, "跨\n度", Color.parseColor("#388E3C"))
        ).forEach { (id, str, color) ->
            findViewById<BorderTextView>(id)?.apply {
                val lp = layoutParams as? LinearLayout.LayoutParams
                if (lp != null) { lp.width = fixedW; lp.height = totalH; lp.weight = 0f }
                text = str
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(color)
                gravity = Gravity.CENTER
                requestLayout()
            }
        }

        // ── 头部投注号码格子（填入 0~9）────────────────────
        // 原理：用 Paint 实测"0"的像素宽度，算出 scaleX 让它撑满格子宽度的 88%
        val headerSingleTextWidth = headerPaint.measureText("0")
        // Stretches "0" to 88% of a grid cell. For example, cellW 41.25 gives a target of 36.3,
        // and a measured width of 20 gives a scale of about 1.8; the result is kept within
        // 0.3–2.0.
        val headerTargetWidth     = cellW * 0.88f
        // scaleX 限制范围，防止极端值
        val headerScaleX = (headerTargetWidth / headerSingleTextWidth).coerceIn(0.3f, 2.0f)

        listOf(R.id.h2_dist_nums, R.id.h2_pos1_nums, R.id.h2_pos2_nums, R.id.h2_pos3_nums).forEachIndexed { pi, rowId ->
            val row = findViewById<LinearLayout>(rowId) ?: return@forEachIndexed
            row.removeAllViews()
            // Colors are picked by row index: 0 is the distribution row, and 1–3 are the hundreds,
            // tens and units rows.
            val color   = listOf(
                Color.parseColor("#333333"),
                Color.parseColor("#D32F2F"),
                Color.parseColor("#1976D2"),
                Color.parseColor("#7B1FA2")
            )[pi]
            val bgColor = listOf(
                Color.parseColor("#FFF8E1"),
                Color.WHITE,
                Color.parseColor("#E3F2FD"),
                Color.parseColor("#F3E5F5")
            )[pi]
            val lineColor     = Color.parseColor("#CCCCCC")
            val fixedHotColor = Color.parseColor("#333333")  // 固定穿透线颜色
            for (digit in 0..9) {
                val cellBg = android.graphics.drawable.GradientDrawable().apply {
                    setColor(bgColor); setStroke(1, lineColor)
                }
                // ★ 格子0 固定画左侧穿透线
                val fixedBg: android.graphics.drawable.Drawable =
                    if (digit == 0) {
                        val lineView = android.graphics.drawable.GradientDrawable().apply {
                            setColor(fixedHotColor)
                        }
                        // The dark bottom layer shows only through the 1 px left inset of the cell
                        // layer, drawing a separator line on the left edge of each group's "0"
                        // cell.
                        android.graphics.drawable.LayerDrawable(arrayOf(lineView, cellBg)).apply {
                            setLayerInset(0, 0, 0, 0, 0)
                            setLayerInset(1, 1, 0, 0, 0)
                        }
                    } else cellBg

                row.addView(BorderTextView(row.context).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    text = "$digit"
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                    setTextColor(color)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    // ★ STEP 1: 设置背景
                    background = fixedBg
                    // ★ STEP 2: 设置 scaleX
                    textScaleX = headerScaleX
                })
            }
        }
    }

    /**
     * Counts, over the given rows, how often each digit appears at each position and the index
     * where it last appeared, plus totals for digits regardless of position, sums (clamped to
     * 0–27), sum tails and spans (clamped to 0–9). Per position, the hot digit has the highest
     * count, with ties going to the most recent digit. The cold digit has the lowest count, with
     * ties going to the earliest last appearance, where −1 means never seen.
     */
    private fun calculateHotCold(data: List<PlData>): Pl3Adapter.HotColdPl3 {
        val posFreq = Array(3) { IntArray(10) }
        val posLast = Array(3) { IntArray(10) { -1 } }
        val distFreq = IntArray(10)
        val sumFreq  = IntArray(28)
        val sumTailFreq = IntArray(10)
        val spanFreq = IntArray(10)

        data.forEachIndexed { idx, item ->
            for (pi in 0 until 3) {
                val d = item.pl3Numbers[pi]
                if (d in 0..9) { posFreq[pi][d]++; posLast[pi][d] = idx }
            }
            item.pl3Numbers.forEach { if (it in 0..9) distFreq[it]++ }
            sumFreq[item.pl3Sum.coerceIn(0, 27)]++
            sumTailFreq[item.pl3SumTail]++
            spanFreq[item.pl3Span.coerceIn(0, 9)]++
        }

        // Example: a position holding 3, 3, 5 gives hot 3. For cold, all unseen digits tie at
        // count 0 and index −1, and the stable sort keeps 0 first.
        val hotDigits = IntArray(3) { pos ->
            (0..9).sortedWith(compareByDescending<Int> { posFreq[pos][it] }
                .thenByDescending { posLast[pos][it] }).first()
        }
        val coldDigits = IntArray(3) { pos ->
            (0..9).sortedWith(compareBy<Int> { posFreq[pos][it] }
                .thenBy { posLast[pos][it] }).first()
        }
        // Both sorts are stable, so on equal counts the lower digits are chosen; maxByOrNull and
        // minByOrNull below likewise return the first, and therefore lowest, value on ties.
        val distHot  = (0..9).sortedByDescending { distFreq[it] }.take(3).toSet()
        val distCold = (0..9).sortedBy { distFreq[it] }.take(3).toSet()
        val sumHot  = (0..27).maxByOrNull { sumFreq[it] }  ?: 0
        val sumCold = (0..27).minByOrNull { sumFreq[it] }  ?: 0
        val sumTailHot  = (0..9).maxByOrNull { sumTailFreq[it] } ?: 0
        val sumTailCold = (0..9).minByOrNull { sumTailFreq[it] } ?: 0
        val spanHot  = (0..9).maxByOrNull { spanFreq[it] } ?: 0
        val spanCold = (0..9).minByOrNull { spanFreq[it] } ?: 0

        return Pl3Adapter.HotColdPl3(
            hotDigits, coldDigits, distHot, distCold,
            sumHot, sumCold, sumTailHot, sumTailCold, spanHot, spanCold
        )
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades the overlay out over 300 ms, then hides it and restores full alpha, so the next
     * showLoading appears fully opaque.
     */
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }
}

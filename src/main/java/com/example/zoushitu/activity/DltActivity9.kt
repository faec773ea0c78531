/*
 * Renders a full-screen, non-scrolling trend chart of recent "dlt" draws: a distribution grid, hot
 * and cold picks, miss counts and highlighted runs, plus an optional banner and a bottom bar.
 * onCreate checks the local license, wires the views, registers a one-shot layout listener and
 * starts loadData. loadData shows the cached list first, then fetches from the network, rewrites
 * the cache and re-renders when the list changed. Rendering needs the measured content size, so
 * data that arrives before the first layout is parked in pendingData and drawn by the layout
 * listener. setupDisplay derives row height and column widths from that size, precomputes hot/cold
 * sets and the miss and highlight matrices, and hands them to the adapter and the bottom-bar
 * helper.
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
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.DltStyle9Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.DltStyle9GridItemDecoration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity9 : BaseLotteryActivity() {

    /**
     * Names the private cache file, so this screen reads and writes "cache_dlt.json".
     */
    override val lotteryKey = "dlt"

    // ===== 常量 =====
    companion object {
        private const val TAG = "DltStyle9Activity"
        private const val LOTTERY_KEY = "dlt"

        /**
         * Front numbers 1..35 are split into 7 zones of 5 (1..5 up to 31..35) and back numbers
         * 1..12 into 3 zones of 4; calculateHotCold picks one hot and one cold number per zone.
         */
        private const val FRONT_ZONE_SIZE   = 5
        private const val FRONT_ZONE_COUNT  = 7
        private const val BACK_ZONE_SIZE    = 4
        private const val BACK_ZONE_COUNT   = 3

        private const val DIST_COLS         = 35
        private const val INFO_COLS         = 4
        private const val FRONT_WIN_COLS    = 5
        private const val BACK_WIN_COLS     = 2

        // 有效列数（以分布列宽为单位）
        private const val EFFECTIVE_COLS    = 49.2f
        // 信息列宽 = 1.8 倍分布列宽
        private const val INFO_COL_FACTOR   = 1.8f

        /**
         * Caps the data rows however many would fit; MIN_ROW_HEIGHT_DP decides how many fit on a
         * given height.
         */
        private const val MAX_DISPLAY_ROWS  = 50
        private const val MIN_ROW_HEIGHT_DP = 26

        private const val COLOR_WHITE  = "#FFFFFF"
        private const val COLOR_BLUE   = "#E3F2FD"
        private const val COLOR_FRONT  = "#D32F2F"
        private const val COLOR_BACK   = "#1976D2"

        /**
         * The four groups split 1..35 into a small half (1..17) and a large half (18..35) by
         * parity, 9 + 8 + 9 + 9 = 35 numbers; createDistHeaders fills one header strip per group
         * in this order.
         */
        val SMALL_ODD   = intArrayOf(1, 3, 5, 7, 9, 11, 13, 15, 17)
        val SMALL_EVEN  = intArrayOf(2, 4, 6, 8, 10, 12, 14, 16)
        val LARGE_EVEN  = intArrayOf(18, 20, 22, 24, 26, 28, 30, 32, 34)
        val LARGE_ODD   = intArrayOf(19, 21, 23, 25, 27, 29, 31, 33, 35)
        /**
         * Concatenating the groups lists each of 1..35 exactly once, giving DIST_COLS entries.
         */
        val DIST_ORDER  = SMALL_ODD + SMALL_EVEN + LARGE_EVEN + LARGE_ODD
    }

    // ===== 视图 =====
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private lateinit var recyclerView: RecyclerView

    // ===== 加载 =====
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Bound to the main looper; onDestroy clears all of its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    // ===== 数据 =====
    private var bottomBarHelper: DltBottomBarHelper? = null

    // ===== 布局实测 =====
    private var isLayoutMeasured = false
    /**
     * These stay zero until the first global layout with a non-zero size; setupDisplay and
     * applyBannerConfig size everything from them, which is why rendering waits for
     * isLayoutMeasured.
     */
    private var realContentWidth  = 0
    private var realContentHeight = 0

    // ===== 暂存服务器返回的 Banner 图片列表（不在此处做任何 UI 操作）=====
    private var bannerImgs: List<String>? = null

    // ===== 暂存 pending 数据 =====
    private var pendingData: List<DltData>? = null


    // ===== 生命周期 =====

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an active local license the activity closes before any layout or loading is set
        // up.
        if (!checkAuth()) { finish(); return }

        // Keeps the display awake and hides the status bar while the chart is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_dlt_style9)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay, an empty result or a failed load calls
        // hideLoading.
        showLoading("数据加载中…")
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)
        // Scrolling is disabled because setupDisplay sizes the rows so that exactly the displayed
        // draws fit.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        // With no item animator, replacing the adapter on each refresh redraws the grid at once.
        recyclerView.itemAnimator = null

        recyclerView.addItemDecoration(DltStyle9GridItemDecoration(this))

        applyTitleConfig()
        applyRecommendConfig()

        // 初始化底部栏 helper
        val footerBar = findViewById<android.view.View>(R.id.footerBar)
        // Gets the footer view; setupDisplay later calls setup or setupWithoutRecommend on it with
        // the displayed draws and row height.
        bottomBarHelper = DltBottomBarHelper(this, footerBar, this)

        // ✅ 布局实测——这是 Banner 配置的唯一入口
        val contentLayout = findViewById<android.widget.LinearLayout>(R.id.contentLayout)
        // Global layout can fire before the view has a size, so the listener waits until width and
        // height are both above zero, then removes itself so that measurement and the pending-data
        // flush run once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width; val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w; realContentHeight = h; isLayoutMeasured = true
                    applyBannerConfig()
                    Log.d(TAG, "✅ 实际尺寸: ${w}x${h}")

                    // ✅ 布局就绪后再次确保 Banner 配置正确
                    applyBannerConfig()
                    // Draws data that loadData received before measurement, then clears it so it
                    // is not drawn twice.
                    pendingData?.let {
                        setupDisplay(it)
                        pendingData = null
                    }
                }
            }
        })

        // Called last so the layout listener is already registered when results come back.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the helper and cancels the handler callbacks and the auto-refresh schedule, so
        // no scheduled reload runs after the activity is gone.
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    // ===== 标题配置 =====

    private fun applyTitleConfig() {
        val titleBar      = findViewById<android.view.View>(R.id.titleBar)
        val fancyTitleBar = findViewById<android.view.View>(R.id.fancyTitleBar)
        val titleStyle    = getDisplayConfig().titleStyle

        // "fancy" shows the alternate bar with a clock on its date view, "none" hides both bars,
        // and any other value shows the standard bar with a clock on tvDate; setupDisplay measures
        // whichever bar is chosen here.
        when {
            titleStyle == "fancy" -> {
                titleBar.visibility      = android.view.View.GONE
                fancyTitleBar.visibility = android.view.View.VISIBLE
                findViewById<android.widget.TextView>(R.id.tvFancyStyleInfo)?.text = "样式9"
                setClockJob(ClockTextHelper.start(this, findViewById<android.widget.TextView>(R.id.tvDate_fan)))
            }
            titleStyle == "none" -> {
                titleBar.visibility      = android.view.View.GONE
                fancyTitleBar.visibility = android.view.View.GONE
            }
            else -> {
                titleBar.visibility      = android.view.View.VISIBLE
                fancyTitleBar.visibility = android.view.View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    // ===== 推荐配置 =====

    private fun applyRecommendConfig() {
        val recommendRow = findViewById<android.view.View>(R.id.recommendRow)
        // The null-safe calls leave layouts without recommendRow unaffected.
        if (!getDisplayConfig().showRecommend) {
            recommendRow?.visibility = android.view.View.GONE
        } else {
            recommendRow?.visibility = android.view.View.VISIBLE
        }
    }

    // ===== Banner 配置 =====

    private fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        // ✅ 从 getDisplayConfig() 读取
        val showBanner = getDisplayConfig().screenMode == "half"

        if (showBanner) {
            // Takes 35% of the measured content height with weight 0 so the fixed height wins;
            // 1000 px of content gives a 350 px banner, the same value setupDisplay subtracts as
            // bannerH.
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            (bannerFlipper.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                height = bannerHeight
                weight = 0f
                bannerFlipper.layoutParams = this
            }
            bannerFlipper.visibility = android.view.View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            // ✅ 如果数据已经拿到了，立即加载图片
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // Both hidden and zero height, so the banner takes no space in the column.
            bannerFlipper.visibility = android.view.View.GONE
            (bannerFlipper.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f
                bannerFlipper.layoutParams = this
            }
        }
    }

    /** ✅ 统一在此处加载 Banner 图片，不在 loadData 里重复 */
    private fun loadBannerImages(flipper: ViewFlipper) {
        // Reads the shared field once, so the checks and the loop below see the same list.
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")

        if (imgs.isNullOrEmpty()) {
            // 放占位图，保证高度正确
            if (flipper.childCount == 0) {
                val placeholder = android.widget.ImageView(this).apply {
                    setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(placeholder)
            }
            return
        }

        // 已显示同一组图片则不重复加载；占位图或旧图片则换掉
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping stops before the children are removed and rebuilt, and restarts below only when
        // there is more than one image.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs

        imgs.forEach { url ->
            val iv = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            // Glide loads each URL asynchronously into its ImageView, showing black while loading
            // and dark gray on error.
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // A single image needs no rotation; with two or more, the views cross-fade every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this,  android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ===== 数据加载 =====

    private fun loadData() {
        // Runs in the activity's lifecycle scope, so it is cancelled with the activity; file and
        // network work switch to Dispatchers.IO, and UI work resumes on the main thread.
        lifecycleScope.launch {
            // Any failure reading or parsing the cache, such as no file on first run or malformed
            // JSON, yields null, meaning no cache.
            val fromCache = withContext(Dispatchers.IO) {
                try {
                    openFileInput("cache_$lotteryKey.json").bufferedReader().readText()
                        .let { Gson().fromJson<List<DltData>>(it,
                            object : TypeToken<List<DltData>>() {}.type) }
                } catch (e: Exception) { null }
            }
            fromCache?.let { data ->
                val sortedData = data.sortedBy { it.issueNo }
                // return@let only leaves this cache branch; the network request below still runs.
                if (sortedData.isEmpty()) { hideLoading(); Toast.makeText(this@DltActivity9, "暂无数据", Toast.LENGTH_SHORT).show(); return@let }
                // ✅ 缓存数据来了，如果 Banner 已经测量过，立即加载图片
                if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                    val bf = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    // Only fills an empty flipper; bannerImgs is whatever an earlier request
                    // stored, and an empty list yields the placeholder.
                    if (bf != null && bf.childCount == 0) loadBannerImages(bf)
                }
                // Before the first measured layout, data is parked for the layout listener instead
                // of being rendered with zero sizes.
                if (!isLayoutMeasured) pendingData = sortedData
                else setupDisplay(sortedData)
                // Each scheduled refresh shows the update hint and calls loadData again, which
                // schedules again after a successful load.
                AutoRefreshHelper.schedule(this@DltActivity9, AutoRefreshHelper.LotteryType.DLT) {
                    showLoading("开奖数据更新中…"); loadData()
                }
            }

            try {
                val data = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@DltActivity9)
                    // Requests 50 records for this device code.
                    val response = LotteryApi.getDltCompat(deviceCode, 50)

                    // ✅ 只暂存数据，不做任何 UI 操作
                    bannerImgs = try {
                        response.javaClass.getDeclaredField("imgs")
                            .also { it.isAccessible = true }
                            .get(response) as? List<String>
                    } catch (e: Exception) { null }

                    response.list
                }
                withContext(Dispatchers.IO) {
                    // The fresh list is written unsorted to the same file read at the top,
                    // replacing the previous copy.
                    openFileOutput("cache_$lotteryKey.json", Context.MODE_PRIVATE)
                        .bufferedWriter().use { it.write(Gson().toJson(data)) }
                }
                // ✅ 每次请求成功都加载 Banner，数据未变也加载
                if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                    val bf = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (bf != null) loadBannerImages(bf)
                }
                // Compared with the unsorted cached list; when they are equal, the screen already
                // drawn from cache is kept and no second refresh is scheduled here.
                if (data != fromCache) {
                    val sortedData = data.sortedBy { it.issueNo }
                    if (sortedData.isEmpty()) {
                        hideLoading(); Toast.makeText(this@DltActivity9, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (!isLayoutMeasured) pendingData = sortedData
                        else setupDisplay(sortedData)
                        AutoRefreshHelper.schedule(this@DltActivity9, AutoRefreshHelper.LotteryType.DLT) {
                            showLoading("开奖数据更新中…"); loadData()
                        }
                    }
                }
            } catch (e: Exception) {
                // The error is reported only when nothing was shown from cache; otherwise the
                // cached screen stays.
                if (fromCache == null) {
                    hideLoading()
                    Toast.makeText(this@DltActivity9, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ===== 授权检查 =====

    private fun checkAuth(): Boolean {
        val cached = AuthManager.getLocalLicense(this)
        // Only a cached license with status "active" passes; a missing license or any other status
        // shows the toast and returns false.
        if (cached != null && cached.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    // ===== 预计算热冷 + 坚挺遗漏 =====

    private fun calculateHighlightMatrix(data: List<DltData>): Array<BooleanArray> {
        // Rows follow the order of data, and columns are the numbers 1..35 (index 0 unused); a
        // true cell marks a front number that belongs to a horizontal or vertical run of three or
        // more.
        val rows = data.size
        val matrix = Array(rows) { BooleanArray(36) }

        // 1. 水平连码
        for (r in 0 until rows) {
            // Horizontal runs: within one draw, runs of three or more consecutive sorted numbers
            // are marked. The draw 03 04 05 12 20 marks 3, 4 and 5, while 03 04 12 marks nothing.
            val seq = data[r].frontNumbers.sorted()
            if (seq.size < 3) continue
            var i = 0
            while (i < seq.size) {
                var j = i
                // j advances while the next number is exactly one higher, so i..j is one maximal
                // run; i then jumps past it.
                while (j < seq.size - 1 && seq[j + 1] == seq[j] + 1) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) matrix[r][seq[k]] = true
                }
                i = j + 1
            }
        }

        // 2. 垂直连码
        for (col in 1..35) {
            var start = -1
            for (row in 0 until rows) {
                if (data[row].frontNumbers.contains(col)) {
                    if (start == -1) start = row
                } else {
                    if (start != -1) {
                        if (row - start >= 3) {
                            for (k in start until row) matrix[k][col] = true
                        }
                        start = -1
                    }
                }
            }
            // 循环结束如果还在连续中，说明贴底了，也要检查一遍
            if (start != -1) {
                if (rows - start >= 3) {
                    for (k in start until rows) matrix[k][col] = true
                }
            }
        }
        return matrix
    }

    /**
     * Each row holds, for numbers 1..35, how many consecutive draws up to this one lacked the
     * number, or 0 when drawn: absent, absent, drawn gives 1, 2, 0. Counting starts at the first
     * entry of the list passed in.
     */
    private fun calculateMissMatrix(data: List<DltData>): List<IntArray> {
        val result = ArrayList<IntArray>(data.size)
        val missCnt = IntArray(36)
        for (item in data) {
            val row = IntArray(36)
            for (num in 1..35) {
                if (num in item.frontNumbers) {
                    missCnt[num] = 0
                    row[num] = 0
                } else {
                    missCnt[num]++
                    row[num] = missCnt[num]
                }
            }
            result.add(row)
        }
        return result
    }

    // ===== 渲染核心 =====

    private fun setupDisplay(allData: List<DltData>) {
        // Every size here comes from the measured content area, so this runs only once
        // isLayoutMeasured is true.
        val screenW = realContentWidth
        val screenH = realContentHeight
        // The same 35% banner height that applyBannerConfig sets.
        val bannerH = if (getDisplayConfig().screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        // 实测各区域高度
        val titleHeight = if (getDisplayConfig().titleStyle == "none") 0
        else (if (getDisplayConfig().titleStyle == "fancy") findViewById<View>(R.id.fancyTitleBar) else findViewById<View>(R.id.titleBar)).height
            .let { if (it > 0) it else (50 * resources.displayMetrics.density).toInt() }
        val footerH  = findViewById<android.view.View>(R.id.footerBar).height
            .let { if (it > 0) it else (48 * resources.displayMetrics.density).toInt() }

        val density = resources.displayMetrics.density
        val minRowHeight = (MIN_ROW_HEIGHT_DP * density).toInt()
        val STAT_ROWS = 2
        val HEADER_ROWS = 2

        // Available height is floored at five minimum rows (two stat rows, two header rows, one
        // data row), so the divisions below stay positive.
        val availableHeight = (screenH - bannerH - titleHeight - footerH).coerceAtLeast(minRowHeight * (STAT_ROWS + HEADER_ROWS + 1))
        // At density 2, minRowHeight is 52 px. Content 1000 px minus banner 350, title 100 and
        // footer 96 leaves 454; 454 / 52 = 8, minus 4 gives 4 data rows, within the cap of 50.
        val autoMaxDataRows = minOf((availableHeight / minRowHeight) - STAT_ROWS - HEADER_ROWS, MAX_DISPLAY_ROWS)
        // A positive displayRows setting can only lower the row count, never exceed what fits;
        // both branches keep at least one row.
        val maxDataRows = if (getDisplayConfig().displayRows > 0) minOf(getDisplayConfig().displayRows, autoMaxDataRows).coerceAtLeast(1) else autoMaxDataRows.coerceAtLeast(1)

        val displayCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // allData is sorted by issueNo, so takeLast keeps the newest draws.
        val displayData  = allData.takeLast(displayCount)
        val totalRows    = displayCount + STAT_ROWS + HEADER_ROWS
        // Integer division: in the example, 4 + 4 = 8 rows gives 454 / 8 = 56 px rows with 6 px
        // left over, which the header rows absorb below.
        val baseRowHeight    = availableHeight / totalRows
        val rowHeightRemaining = availableHeight - baseRowHeight * totalRows

        // 期号列宽：按 2 个单元格计，限制在 20dp~80dp
        val missColWidth = (screenW / 51.2f * 2f).toInt().coerceIn((20 * density).toInt(), (80 * density).toInt())

        // In the example, the grid gets 1920 - 75 = 1845 px.
        val recyclerViewW  = screenW - missColWidth

        // ✅ 每列宽度 = 网格宽度 / 有效列数
        val distColW = recyclerViewW / EFFECTIVE_COLS
        // distColW = 1845 / 49.2 = 37.5 px, and info columns are 1.8 times that, 67.5 px.
        val infoColW = (1.8f * distColW)

        // Text sizes are in pixels and follow the row height: 56 px rows give 51.5 px cell text
        // and 34.7 px header text.
        var textSize = baseRowHeight * 0.92f

        val headerTextSize      = baseRowHeight * 0.62f
        Log.d(TAG, "screenW=$screenW availH=$availableHeight dataRows=$displayCount rowH=$baseRowHeight")

        // ✅ 直接写 LayoutParams
        findViewById<android.view.View>(R.id.headerIssue).also { issueHeader ->
            (issueHeader.layoutParams).also {
                // The issue header spans both header rows, so it gets twice the row height plus
                // the leftover, 2 * 56 + 6 = 118 px, the same total as the top header row (62)
                // plus the strip row (56).
                it.width = missColWidth
                it.height = baseRowHeight*2 + rowHeightRemaining  // 2倍基础行高 + 剩余像素
                issueHeader.layoutParams = it
            }
            // 禁用字体额外边距
            (issueHeader as? android.widget.TextView)?.apply {
                // Font padding is off, and the text auto-sizes from 8 px up to 80% of a row (at
                // least 10 px) in 1 px steps to fit the cell.
                setIncludeFontPadding(false)
                setPadding(0, 0, 0, 0)
                // ✅ 自动缩放文字适配两行高度
                androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, 8, (baseRowHeight * 0.8f).toInt().coerceAtLeast(10),
                    1, android.util.TypedValue.COMPLEX_UNIT_PX
                )
            }
        }
        findViewById<android.view.View>(R.id.headerTopRow).also {
            // The top header row takes one row height plus the leftover pixels, 62 px in the
            // example.
            it.layoutParams.height = baseRowHeight + rowHeightRemaining
            it.requestLayout()
        }
        findViewById<android.widget.LinearLayout>(R.id.headerDistSmallOdd)?.parent?.let { parent ->
            (parent as? android.view.View)?.apply {
                // The parent of the number strips gets exactly one row height.
                layoutParams.height = baseRowHeight
                requestLayout()
            }
        }
        // ✅ RecyclerView 固定像素高度，防止内容少时 weight=1 强行拉扯产生空白
        // 高度按行数 × 行高固定，不由 available 决定
        val recyclerLp = recyclerView.layoutParams as android.widget.LinearLayout.LayoutParams
        // A fixed height of (data rows + 2) rows, (4 + 2) * 56 = 336 px, with weight 0, so the
        // LinearLayout does not stretch it over spare space.
        val fixedRvHeight = (displayCount + HEADER_ROWS) * baseRowHeight
        recyclerLp.height = fixedRvHeight
        recyclerLp.weight = 0f
        recyclerView.layoutParams = recyclerLp

        // 分布区表头号码
        createDistHeaders(headerTextSize, distColW)

        // 热/冷统计
        val (hotFront, hotBack, coldFront, coldBack) = calculateHotCold(displayData)

        // 遗漏计算
        val missMatrix = if (getDisplayConfig().showMissCount) calculateMissMatrix(displayData) else null

        // 坚挺标红预计算
        val highlightMatrix = calculateHighlightMatrix(displayData)

        // All sets and matrices come from displayData only, so their row indices line up with the
        // adapter's data; missMatrix is null when miss counts are hidden.
        recyclerView.adapter = DltStyle9Adapter(
            displayData, hotFront, hotBack, coldFront, coldBack,
            textSize, distColW, infoColW,
            baseRowHeight, missColWidth,
            getDisplayConfig().showMissCount, missMatrix, highlightMatrix
        )

        // ✅ 底部栏独立计算，绝不污染上方分区！
        if (getDisplayConfig().showRecommend) {
            // Which setup call runs follows the same showRecommend setting that
            // applyRecommendConfig uses.
            bottomBarHelper?.setup(this, displayData, baseRowHeight)
        } else {
            bottomBarHelper?.setupWithoutRecommend(this, displayData, baseRowHeight)
        }

        hideLoading()
    }


    private fun createDistHeaders(textSize: Float, overrideColWidth: Float) {
        // 用 "00" 量一次宽度
        val paint = android.graphics.Paint().also {
            it.textSize = textSize
        }
        // "00" is measured at the header text size as the reference width of a two-digit label.
        val refW  = paint.measureText("00")                    // 最宽字符 "00"
        val targetW = overrideColWidth * 0.95f                    // 只要 95% 列宽
        // Scales labels to 95% of a column, clamped to 0.25..1.5: a 40 px "00" in a 37.5 px column
        // gives 35.6 / 40 = 0.89.
        val numAdjust = (targetW / refW).coerceIn(0.25f, 1.5f) // 横向缩放

        // Clears the strip on each call so repeated renders do not append duplicates; width 0 with
        // weight 1 gives every label an equal share of the strip.
        fun fill(container: android.widget.LinearLayout, nums: IntArray, bg: String) {
            container.removeAllViews()
            nums.forEach { num ->
                val tv = com.example.zoushitu.view.BorderTextView(this).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f
                    )
                    // Zero-padded, so 7 is shown as "07".
                    text = String.format("%02d", num)
                    // 以像素为单位设置字号
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    setTextColor(Color.parseColor(COLOR_FRONT))
                    setTypeface(null, Typeface.NORMAL)
                    gravity = Gravity.CENTER; maxLines = 1
                    setIncludeFontPadding(false)          // ✅ 禁止字体额外边距
                    setPadding(0, 0, 0, 0)                // ✅ 清零边界
                    // ✅ 边框 + 背景色
                    setBorderAndBackground(Color.parseColor(bg))
                    // ✅ 横向缩放以填满列宽
                    textScaleX = numAdjust
                }
                container.addView(tv)
            }
        }

        // Strips alternate white and blue backgrounds in the same group order as DIST_ORDER.
        fill(findViewById(R.id.headerDistSmallOdd),  SMALL_ODD,  COLOR_WHITE)
        fill(findViewById(R.id.headerDistSmallEven), SMALL_EVEN, COLOR_BLUE)
        fill(findViewById(R.id.headerDistLargeEven), LARGE_EVEN, COLOR_WHITE)
        fill(findViewById(R.id.headerDistLargeOdd),  LARGE_ODD,  COLOR_BLUE)
    }

    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        // The arrays are indexed by number, so front numbers must lie in 1..35 and back numbers in
        // 1..12; lastIdx holds the latest row index for each number, or -1 if it never appears.
        val frontCount   = IntArray(36)
        val backCount    = IntArray(13)
        val frontLastIdx = IntArray(36) { -1 }
        val backLastIdx  = IntArray(13) { -1 }

        data.forEachIndexed { idx, item ->
            item.frontNumbers.forEach { frontCount[it]++;   frontLastIdx[it] = idx }
            item.backNumbers.forEach  { backCount[it]++;    backLastIdx[it]  = idx }
        }

        val hotFront  = mutableSetOf<Int>()
        val coldFront = mutableSetOf<Int>()
        // Hot is the highest count, ties going to the most recently drawn; cold is the lowest
        // count, ties going to the least recent, with never drawn (-1) first. sortedWith is
        // stable, so remaining ties pick the smaller number. Counts 3, 5, 5, 0, 1 in zone 1..5,
        // with last rows 10 for 2 and 12 for 3, give hot 3 and cold 4.
        for (i in 0 until FRONT_ZONE_COUNT) {
            val zone = (i * FRONT_ZONE_SIZE + 1)..(i * FRONT_ZONE_SIZE + FRONT_ZONE_SIZE)
            hotFront.add(zone.sortedWith(
                compareByDescending<Int> { frontCount[it] }.thenByDescending { frontLastIdx[it] }
            ).first())
            coldFront.add(zone.sortedWith(
                compareBy<Int> { frontCount[it] }.thenBy { frontLastIdx[it] }
            ).first())
        }

        val hotBack  = mutableSetOf<Int>()
        val coldBack = mutableSetOf<Int>()
        for (i in 0 until BACK_ZONE_COUNT) {
            // Back zones 1..4, 5..8 and 9..12 use the same rules.
            val zone = (i * BACK_ZONE_SIZE + 1)..(i * BACK_ZONE_SIZE + BACK_ZONE_SIZE)
            hotBack.add(zone.sortedWith(
                compareByDescending<Int> { backCount[it] }.thenByDescending { backLastIdx[it] }
            ).first())
            coldBack.add(zone.sortedWith(
                compareBy<Int> { backCount[it] }.thenBy { backLastIdx[it] }
            ).first())
        }

        // The zones are disjoint, so the front sets hold exactly 7 numbers and the back sets 3; a
        // zone with no draws gives its first number as both hot and cold.
        return HotColdNumbers(hotFront, hotBack, coldFront, coldBack)
    }

    // ===== 弹窗 =====

    private fun showLicenseDialog(expireTime: String?) {
        // Posted through runOnUiThread; the dialog cannot be cancelled, and its only button closes
        // the activity.
        runOnUiThread {
            val device = DeviceUtil.getDeviceCode(this)
            AlertDialog.Builder(this)
                .setTitle("授权已过期")
                .setMessage("您的试用期已结束\n\n设备码: $device\n到期时间: ${expireTime ?: "未知"}\n\n请联系管理员续费")
                .setCancelable(false)
                .setPositiveButton("退出") { _, _ -> finish() }
                .show()
        }
    }

    // ===== 加载提示 =====

    private fun showLoading(hint: String = "数据加载中…") {
        // Sets the hint on each call, so the same overlay serves the first load and refreshes.
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        loadingOverlay?.apply {
            // Fades over 300 ms, then hides the overlay and restores alpha to 1 so the next
            // showLoading appears fully opaque.
            animate().alpha(0f).setDuration(300)
                .withEndAction { visibility = android.view.View.GONE; alpha = 1f }
                .start()
        }
    }

    /**
     * Returned by calculateHotCold and destructured in setupDisplay in declaration order: hot
     * front, hot back, cold front, cold back.
     */
    data class HotColdNumbers(
        val hotFront:  Set<Int>,
        val hotBack:   Set<Int>,
        val coldFront: Set<Int>,
        val coldBack:  Set<Int>
    )
}

/*
 * Renders a lottery trend screen in which each recent draw is one row, and the distance between
 * its lowest and highest front number (the span) is plotted across the columns for spans 4 to 34,
 * beside statistic columns and a bottom bar. onCreate checks the local license, builds the views
 * and registers a one-shot layout listener. loadData first shows the file cache, then fetches from
 * LotteryApi, rewrites the cache and redraws only when the list changed, with AutoRefreshHelper
 * scheduled to repeat the load. Drawing needs the measured content size, so a list that arrives
 * before layout waits in pendingData until the listener draws it. setupDisplay turns that size
 * into row height and column widths, builds the hot/cold, miss and streak tables from the shown
 * rows, and hands them to DltStyle10Adapter and DltStyle10GridItemDecoration.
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
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.DltStyle10Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltStyle10GridItemDecoration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 大乐透样式10：跨度分布走势图
 */
class DltActivity10 : BaseLotteryActivity() {

    /**
     * Also names the cache file: loadData reads and writes "cache_" + this key + ".json" in
     * app-private storage.
     */
    override val lotteryKey: String = LOTTERY_KEY

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var tvDate      : TextView
    private lateinit var tvTime      : TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Set once by the layout listener in onCreate; until then setupDisplay must not run, because
     * realContentWidth and realContentHeight are still 0.
     */
    private var isLayoutMeasured = false
    /**
     * Holds the newest non-empty sorted list that loadData produced before layout finished; the
     * layout listener draws it and then clears it.
     */
    private var pendingData: List<DltData>? = null
    /**
     * Filled by reflection from the API response on the IO thread; null when the response has no
     * readable imgs field.
     */
    private var bannerImgs: List<String>? = null
    private var bottomBarHelper: DltBottomBarHelper? = null
    private var loadingOverlay  : FrameLayout? = null
    private var tvLoadingHint   : TextView? = null
    /**
     * Both are copied from contentLayout's first non-zero layout and never updated later, so later
     * size changes are not picked up.
     */
    private var realContentWidth  = 0   // 实际内容区宽度（像素）
    private var realContentHeight = 0   // 实际内容区高度（像素）

    companion object {
        private const val LOTTERY_KEY = "dlt"
        private const val TAG = "DltStyle10Activity"
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Upper bound for the row count that setupDisplay derives from the available height.
         */
        private const val MAX_DISPLAY_ROWS = 50
        private const val COLOR_FRONT = "#D32F2F"
        private const val COLOR_BACK = "#1976D2"
        private const val COLOR_WHITE = "#FFFFFF"
        private const val COLOR_BLUE = "#E3F2FD"
        /**
         * Seven zones of five cover front numbers 1 to 35; calculateHotCold picks one hot and one
         * cold number per zone.
         */
        private const val FRONT_ZONE_COUNT = 7      // 前区分区数（1-5,6-10,...）
        private const val FRONT_ZONE_SIZE  = 5      // 每区5个号码
        /**
         * Three zones of four cover back numbers 1 to 12.
         */
        private const val BACK_ZONE_COUNT  = 3      // 后区分区数（1-4,5-8,9-12）
        private const val BACK_ZONE_SIZE   = 4      // 每区4个号码
        private const val INFO_COL_FACTOR = 1.8f   // 信息列宽 = 分布单元格 × INFO_COL_FACTOR
        private const val INFO_COLS = 4            // 信息列固定4列
        /**
         * 31 = SPAN_MAX − SPAN_MIN + 1, one column per span value.
         */
        private const val DIST_COLS = 31           // 跨度分布31列（跨度4-34）
        /**
         * 45.2 equals DIST_COLS + FRONT_WIN_COLS + BACK_WIN_COLS + INFO_COLS × INFO_COL_FACTOR,
         * that is 31 + 5 + 2 + 7.2.
         */
        private const val EFFECTIVE_COLS = 45.2f   // 分布单元格宽 = 网格宽 / EFFECTIVE_COLS
        /**
         * Widths of the per-row highlight arrays in calculateWinHighlight, indexed by position in
         * the sorted front or back numbers.
         */
        private const val FRONT_WIN_COLS = 5
        private const val BACK_WIN_COLS = 2
        /**
         * Span arrays are sized SPAN_MAX + 1 and indexed by the span value itself, so indices
         * below SPAN_MIN stay unused.
         */
        private const val SPAN_MIN = 4
        private const val SPAN_MAX = 34
    }

    /**
     * Shows at most one of the two title bars, and starts a clock only for the bar that is
     * visible; with "none" no clock runs.
     */
    private fun applyTitleConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar.visibility = View.GONE
                fancyTitleBar.visibility = View.VISIBLE
                (findViewById<TextView?>(R.id.tvFancyStyleInfo))?.let { it.text = "样式10" }
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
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

    private fun applyRecommendConfig() {
        val recommendRow = findViewById<View>(R.id.recommendRow)
        if (!displayConfig.showRecommend) {
            recommendRow?.visibility = View.GONE
        } else {
            recommendRow?.visibility = View.VISIBLE
        }
    }

    /**
     * Order matters: the license check runs before setContentView, and views are found before the
     * layout listener and loadData can touch them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning right after finish() keeps the rest of onCreate from running without a valid
        // license.
        if (!checkAuth()) { finish(); return }

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN or
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_dlt_style10)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay is visible from the start and is hidden only by hideLoading, on success, on
        // an empty list, or on a network error with no cache.
        showLoading("数据加载中…")
        tvDate       = findViewById(R.id.tvDate)
        tvTime       = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)
        // setupDisplay sizes the list to hold exactly its rows, so vertical scrolling is switched
        // off.
        recyclerView.layoutManager = object : androidx.recyclerview.widget.LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        // With no item animator, replacing the adapter on each refresh redraws rows without
        // animating them.
        recyclerView.itemAnimator = null

        applyTitleConfig()
        applyRecommendConfig()

        val bottomBar = findViewById<View>(R.id.footerBar)
        bottomBarHelper = DltBottomBarHelper(this, bottomBar, this)

        // 等布局完成后再渲染
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Drawing waits for this listener because every row height and column width comes from
        // contentLayout's real pixel size.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                // Early layout passes can report 0; the listener stays registered until both sides
                // are positive, then removes itself so it runs only once.
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    applyBannerConfig()
                    Log.d("DltStyle10Activity", "✅ 实际尺寸: ${w}x${h}")
                    applyBannerConfig()
                    // Draws data that loadData delivered before the size was known.
                    pendingData?.let {setupDisplay(it);pendingData = null  }
                }
            }
        })
        // Runs after the listener is registered, so any data that arrives before the first layout
        // is parked rather than drawn at size 0.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy(); bottomBarHelper = null
        handler.removeCallbacksAndMessages(null)
        // Stops the scheduled refresh that loadData set up, so no reload runs after the screen is
        // gone.
        AutoRefreshHelper.cancel()
    }

    /**
     * Each set gets one number per zone, and the zones do not overlap, so the front sets hold
     * seven numbers and the back sets three.
     */
    data class HotColdNumbers(
        val hotFront: Set<Int>, val hotBack: Set<Int>,
        val coldFront: Set<Int>, val coldBack: Set<Int>
    )

    private fun applyBannerConfig() {
        val bannerFlipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return
        /**
         * In half mode the banner takes 35% of the measured content height, for example 1000 px →
         * 350 px; setupDisplay repeats the same 0.35 factor, so the two must match. Weight 0 keeps
         * the weight from overriding the fixed height, and the cast needs the flipper's parent to
         * be a LinearLayout.
         */
        if (displayConfig.screenMode == "half") {
            // 用实测内容区高度计算
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(bannerFlipper)
        } else {
            bannerFlipper.visibility = View.GONE
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0; lp.weight = 0f
            bannerFlipper.layoutParams = lp
        }
    }

    private fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        // Reads the field once, so the null check and the loop below work on the same list even if
        // loadData replaces bannerImgs.
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")

        // 接口没返回 imgs，显示深色占位
        if (imgs.isNullOrEmpty()) {
            // The dark placeholder is added only to an empty flipper, so repeated calls without
            // images do not stack placeholders; its tag stays null, so real images replace it
            // later.
            if (flipper.childCount == 0) {
                val iv = android.widget.ImageView(this)
                iv.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                iv.layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(iv)
            }
            return
        }

        // 已显示同一组图片则不重复添加；占位图或旧图片则换掉
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Reaching here means the tag differs. The tag is compared with List equality, so an equal
        // list of URLs returned by a new request is skipped, and only a changed set rebuilds the
        // flipper.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs

        imgs.forEach { url ->
            val iv = android.widget.ImageView(this)
            iv.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            flipper.addView(iv)
            com.bumptech.glide.Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // A single image is shown without animation; cycling with a fade every 4000 ms starts only
        // with two or more.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * A missing license and any status other than "active" both show the same toast and return
     * false.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this) ?: run {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        if (license.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    /**
     * Works in two phases on lifecycleScope: the cached list is shown first, then the network list
     * replaces it. File and network work run on Dispatchers.IO, and view updates run back on the
     * main thread.
     */
    private fun loadData() {
        val key = lotteryKey
        lifecycleScope.launch {
            val gson = com.google.gson.Gson()
            // A missing file, unreadable text or bad JSON all count as "no cache" (null), which
            // later decides whether a network failure shows an error.
            val local: List<DltData>? = withContext(Dispatchers.IO) {
                try {
                    val type = com.google.gson.reflect.TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    openFileInput("cache_$key.json").bufferedReader().readText().let { gson.fromJson<List<DltData>>(it, type) }
                } catch (_: Exception) { null }
            }
            // Sorting by issueNo ascending puts the newest issues last, where setupDisplay's
            // takeLast picks them up.
            local?.sortedBy { it.issueNo }?.let {
                if (it.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@DltActivity10, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    // Flipper 还没有子视图时先加载（imgs 未返回则显示占位）
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        // Only an empty flipper is filled here, which at this point yields the
                        // placeholder unless bannerImgs is already set.
                        val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                        if (flipper?.childCount == 0) loadBannerImages(flipper)
                    }
                    if (isLayoutMeasured) setupDisplay(it) else pendingData = it
                    // Each scheduled run shows the overlay and calls loadData again, which redraws
                    // from cache and then from the network.
                    AutoRefreshHelper.schedule(this@DltActivity10, AutoRefreshHelper.LotteryType.DLT) { showLoading("开奖数据更新中…"); loadData() }
                }
            }
            try {
                val newList = withContext(Dispatchers.IO) {
                    // The device code and 50 are passed as given; the response's list becomes
                    // newList.
                    val response = LotteryApi.getDltCompat(DeviceUtil.getDeviceCode(this@DltActivity10), 50)
                    try {
                        // getDeclaredField throws when the response type has no imgs field, and
                        // that case, like a value that is not a List, leaves bannerImgs null.
                        val imgsField = response.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = imgsField.get(response) as? List<String>
                    } catch (_: Exception) { bannerImgs = null }
                    response.list
                }
                // The cache is overwritten with the raw, unsorted network list, so next time the
                // comparison below sees equal lists when nothing changed.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_$key.json", Context.MODE_PRIVATE)
                        .bufferedWriter().use { it.write(gson.toJson(newList)) }
                }
                // 每次请求成功都加载 Banner，数据未变也加载
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    // Runs after every successful request; loadBannerImages' tag check keeps an
                    // unchanged set from being rebuilt.
                    val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                    if (flipper != null) loadBannerImages(flipper)
                }
                // Compares the raw network list with the raw cached list; when they are equal the
                // cached drawing stays and no second setupDisplay runs.
                if (newList != local) {
                    newList.sortedBy { it.issueNo }.let {
                        if (it.isEmpty()) {
                            hideLoading()
                            Toast.makeText(this@DltActivity10, "暂无数据", Toast.LENGTH_SHORT).show()
                        } else {
                            if (isLayoutMeasured) setupDisplay(it) else pendingData = it
                            AutoRefreshHelper.schedule(this@DltActivity10, AutoRefreshHelper.LotteryType.DLT) { showLoading("开奖数据更新中…"); loadData() }
                        }
                    }
                }
            } catch (_: Exception) {
                // A failure while fetching or writing the cache reports an error only when there
                // was no cache; otherwise the cached drawing stays on screen.
                if (local == null) { hideLoading(); Toast.makeText(this@DltActivity10, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Marks cells in two passes: a row's run of three or more consecutive front numbers, and a
     * sorted position whose value repeats in three or more consecutive rows. Positions index
     * arrays of FRONT_WIN_COLS and BACK_WIN_COLS, so each row needs at most five front and two
     * back numbers.
     */
    private fun calculateWinHighlight(data: List<DltData>): WinHighlightInfo {
        val rowCount = data.size
        val frontHighlight = Array(rowCount) { BooleanArray(FRONT_WIN_COLS) }
        val backHighlight = Array(rowCount) { BooleanArray(BACK_WIN_COLS) }
        for (targetRowIndex in 0 until rowCount) {
            val nums = data[targetRowIndex].frontNumbers.sorted()
            if (nums.size < 3) continue
            var i = 0
            while (i < nums.size) {
                var end = i
                // Extends the run while the next sorted number is one greater; for [3,4,5,9,20]
                // positions 0 to 2 are marked and the scan goes on from position 3.
                while (end < nums.size - 1 && nums[end + 1] == nums[end] + 1) end++
                if (end - i + 1 >= 3) {
                    for (col in i..end) {
                        frontHighlight[targetRowIndex][col] = true
                    }
                }
                i = end + 1
            }
        }
        // For each position, startRow opens a run of equal values, and a run of three or more rows
        // is marked when the value changes at row r.
        for (col in 0 until FRONT_WIN_COLS) {
            var startRow = 0
            for (r in 1 until rowCount) {
                // The defaults -1 and -2 differ, and currVal < 0 also ends a run, so a row that
                // lacks this position never joins a run. Example: values 2,2,2,5 end a run at r =
                // 3, and rows 0 to 2 are marked.
                val prevVal = data[r-1].frontNumbers.sorted().getOrElse(col){-1}
                val currVal = data[r].frontNumbers.sorted().getOrElse(col){-2}
                if (currVal != prevVal || currVal < 0) {
                    if (r - startRow >= 3) {
                        for (hr in startRow until r) frontHighlight[hr][col] = true
                    }
                    startRow = r
                }
            }
            // The loop only closes runs at a change, so a run that reaches the last row is checked
            // here.
            if (rowCount - startRow >= 3) {
                for (hr in startRow until rowCount) frontHighlight[hr][col] = true
            }
        }
        // Same vertical test for the two back-number positions.
        for (col in 0 until BACK_WIN_COLS) {
            var startRow = 0
            for (r in 1 until rowCount) {
                val prevVal = data[r-1].backNumbers.sorted().getOrElse(col){-1}
                val currVal = data[r].backNumbers.sorted().getOrElse(col){-2}
                if (currVal != prevVal || currVal < 0) {
                    if (r - startRow >= 3) {
                        for (hr in startRow until r) backHighlight[hr][col] = true
                    }
                    startRow = r
                }
            }
            if (rowCount - startRow >= 3) {
                for (hr in startRow until rowCount) backHighlight[hr][col] = true
            }
        }
        return WinHighlightInfo(frontHighlight, backHighlight)
    }
    data class WinHighlightInfo(
        val frontHighlight: Array<BooleanArray>,
        val backHighlight: Array<BooleanArray>
    )

    /**
     * Marks [row][span] for every stretch of three or more consecutive rows that share the same
     * span. Example: spans 20,20,20,15 mark rows 0 to 2 at index 20.
     */
    private fun calculateSpanHighlightMatrix(data: List<DltData>): Array<BooleanArray> {
        val rowCount = data.size
        /**
         * A row with fewer than two front numbers gets span 0, which lies outside
         * SPAN_MIN..SPAN_MAX and so is never marked.
         */
        val spanHighlight = Array(rowCount) { BooleanArray(SPAN_MAX + 1) }
        val rowSpans = data.map { item ->
            val nums = item.frontNumbers.sorted(); if (nums.size >= 2) nums.last() - nums.first() else 0
        }
        /**
         * startRow = -1 means no run is open; a run still open at the end is checked after the
         * inner loop.
         */
        for (span in SPAN_MIN..SPAN_MAX) {
            var startRow = -1
            for (r in 0 until rowCount) {
                if (rowSpans[r] == span) {
                    if (startRow == -1) startRow = r
                } else {
                    if (startRow != -1 && r - startRow >= 3) {
                        for (hr in startRow until r) spanHighlight[hr][span] = true
                    }
                    startRow = -1
                }
            }
            if (startRow != -1 && rowCount - startRow >= 3) {
                for (hr in startRow until rowCount) spanHighlight[hr][span] = true
            }
        }
        return spanHighlight
    }

    /**
     * Gives each row, for every span, the number of rows since that span last occurred. Counting
     * starts at the first displayed row, so a span not yet seen in the window shows 1, 2, 3 and so
     * on.
     */
    private fun calculateSpanMissMatrix(data: List<DltData>): List<IntArray> {
        val missMatrix = mutableListOf<IntArray>()
        // Running counters carried from row to row; each row stores a copy in rowMiss so later
        // increments do not change earlier rows.
        val currentMiss = IntArray(SPAN_MAX + 1)
        for (item in data) {
            val nums = item.frontNumbers.sorted()
            val spanVal = if (nums.size >= 2) nums.last() - nums.first() else 0
            val rowMiss = IntArray(SPAN_MAX + 1)
            for (span in SPAN_MIN..SPAN_MAX) {
                // Example: spans 10, 12, 10 give span 10 the values 0, 1, 0 and span 12 the values
                // 1, 0, 1.
                if (span == spanVal) { currentMiss[span] = 0; rowMiss[span] = 0 }
                else { currentMiss[span]++; rowMiss[span] = currentMiss[span] }
            }
            missMatrix.add(rowMiss)
        }
        return missMatrix
    }

    /**
     * Callers pass only non-empty sorted lists and call only after layout is measured. The method
     * may run again on each refresh, so it replaces the decorations, the header views and the
     * adapter instead of adding to them.
     */
    private fun setupDisplay(allData: List<DltData>) {
        // ── Step 1：实际像素尺寸 ──────────────────────────
        val totalW = realContentWidth
        val totalH = realContentHeight

        // ── Step 2：扣除 banner + topbar + footer ────────
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        // Before the bars have been laid out, their height reads 0, and fixed fallbacks of 50 dp
        // for the title bar and 48 dp for the footer are used instead.
        val topbarH = if (displayConfig.titleStyle == "none") 0 else {
            (if (displayConfig.titleStyle == "fancy") findViewById<View>(R.id.fancyTitleBar) else findViewById<View>(R.id.titleBar)).let {
            it.height.takeIf { h -> h > 0 } ?: (50 * resources.displayMetrics.density).toInt()
            }
        }
        val footerH = findViewById<View>(R.id.footerBar).let {
            it.height.takeIf { h -> h > 0 } ?: (48 * resources.displayMetrics.density).toInt()
        }

        // ── Step 3：动态计算行高 ─────────────────────────
        val density  = resources.displayMetrics.density
        // Four rows of fixed height count toward availH: two header rows and two statistic rows.
        // availH is kept at least five minimum rows high, so at least one data row always fits.
        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt() // 26dp，舒适可读

        // 固定占用行数：统计行2 + 表头2 = 4行
        val fixedRows = 2 + 2

        // 内容区实际可用高度（扣除 banner/topbar/footer）
        val availH = (totalH - bannerH - topbarH - footerH)
            .coerceAtLeast(minRowHPx * (fixedRows + 1)) // 至少够1行数据

        // 所有行等高，剩余不足一行的像素补到表头区
        val autoCapacity = ((availH / minRowHPx) - fixedRows).coerceAtMost(MAX_DISPLAY_ROWS)
        // autoCapacity = ⌊availH / minRowHPx⌋ − 4, capped at 50. Example at density 2: availH =
        // 1000, minRowHPx = 52 → 19 − 4 = 15 rows. A positive displayRows can only lower that
        // number.
        val dataRows = if (displayConfig.displayRows > 0) {
            minOf(displayConfig.displayRows, autoCapacity).coerceAtLeast(1)
        } else {
            autoCapacity.coerceAtLeast(1)
        }
        val dataCount = minOf(allData.size, dataRows).coerceAtLeast(1)
        // Takes the newest rows, because allData is sorted by ascending issueNo.
        val displayData = allData.takeLast(dataCount)
        // Since dataCount + 4 ≤ ⌊availH / minRowHPx⌋, rowH is never below minRowHPx. Example: 1000
        // / 19 = 52 px with 12 px left over. That remainder goes to headerH, 2 × 52 + 12 = 116.
        // The list is then given rowH × (dataCount + 2) for the rest of the rows.
        val rowH = availH / (dataCount + fixedRows)               // 每行统一高度（像素）
        val extraH  = availH - rowH * (dataCount + fixedRows)     // 剩余像素
        // Before clamping this is exactly two span cells wide, because gridW / 45.2 = totalW /
        // 47.2. Example: totalW = 1920 → 81 px, which lies inside 40–160 px at density 2.
        val issueColW = (totalW / 47.2f * 2.0f).toInt()
            .coerceIn((20 * density).toInt(), (80 * density).toInt())

        val gridW      = totalW - issueColW
        val distCellW  = gridW / EFFECTIVE_COLS                    // 每个跨度格的宽度
        val infoCellW  = distCellW * INFO_COL_FACTOR               // 信息列宽

        // Text sizes scale with rowH, so fewer rows give larger digits.
        val cellTextPx   = rowH * 0.92f        // 号码文字：填满单元格（轻微留白防粘边）
        val headerTextPx = rowH * 0.62f        // 表头文字（减小，避免"和值"等换行）

        Log.d(TAG, "screenW=$totalW screenH=$totalH bannerH=$bannerH availH=$availH " +
                "dataRows=$dataCount rowH=$rowH issueW=$issueColW distCellW=$distCellW infoCellW=$infoCellW")

        // ── Step 4：表头高度 = 原2行 + 余量像素（全部统一行高） ──
        val headerH = rowH * 2 + extraH   // 表头合并为一个高度

        // 期号列
        findViewById<View>(R.id.headerIssue).apply {
            layoutParams = layoutParams.apply { width = issueColW; height = headerH }
            (this as? TextView)?.apply {
                includeFontPadding = false; setPadding(0, 0, 0, 0)
                androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, 8, (rowH * 0.80f).toInt().coerceAtLeast(10), 1,
                    android.util.TypedValue.COMPLEX_UNIT_PX
                )
            }
        }
        // ── Step 5：统计列表头 ───────────────────────────
        listOf(
            R.id.headerWinSection, R.id.headerAllSum, R.id.headerAllSpan,
            R.id.headerDistSection, R.id.headerFrontSum, R.id.headerSumTail
        ).forEach { id -> findViewById<View>(id)?.apply { layoutParams.height = headerH; requestLayout() } }

        // ── Step 6：列表 ─────────────────────────────────
        (recyclerView.layoutParams as LinearLayout.LayoutParams).apply { height = rowH * (dataCount + 2); weight = 0f; recyclerView.layoutParams = this }
        createDistHeader(headerTextPx, distCellW)
        val (hotFront, hotBack, coldFront, coldBack) = calculateHotCold(displayData)
        val spanMissMatrix = if (displayConfig.showMissCount) calculateSpanMissMatrix(displayData) else null
        val spanHighlightMatrix = calculateSpanHighlightMatrix(displayData)
        val winHighlight       = calculateWinHighlight(displayData)
        val spanList = displayData.map { item ->
            val nums = item.frontNumbers.sorted(); if (nums.size >= 2) nums.last() - nums.first() else 0
        }
        // Old decorations are removed first so that repeated refreshes do not stack grid lines.
        while (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
        recyclerView.addItemDecoration(
            DltStyle10GridItemDecoration(
                this, spanList,
                SPAN_MIN, SPAN_MAX
            )
        )
        recyclerView.adapter = DltStyle10Adapter(displayData, hotFront, hotBack, coldFront, coldBack, cellTextPx, distCellW, infoCellW, rowH, issueColW,displayConfig.showMissCount, spanMissMatrix, spanHighlightMatrix, winHighlight.frontHighlight, winHighlight.backHighlight, SPAN_MIN,SPAN_MAX)

        if (displayConfig.showRecommend) bottomBarHelper?.setup(this, displayData, rowH)
        else bottomBarHelper?.setupWithoutRecommend(this, displayData, rowH)
        hideLoading()
    }

    /**
     * Frequencies and last-seen positions come only from the rows shown. Arrays of 36 and 13 slots
     * are indexed directly by number, so front numbers must be at most 35 and back numbers at most
     * 12.
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        val frontFreq = IntArray(36); val backFreq = IntArray(13)
        val frontLastAppear = IntArray(36) { -1 }; val backLastAppear = IntArray(13) { -1 }
        data.forEachIndexed { idx, item ->
            item.frontNumbers.forEach { frontFreq[it]++; frontLastAppear[it] = idx }
            item.backNumbers.forEach  { backFreq[it]++;  backLastAppear[it]  = idx }
        }
        val hotFront = mutableSetOf<Int>(); val coldFront = mutableSetOf<Int>()
        (0 until FRONT_ZONE_COUNT).forEach { zone ->
            val cands = (zone * FRONT_ZONE_SIZE + 1..zone * FRONT_ZONE_SIZE + 5).toList()
            // Hot is the number with the highest count, with ties going to the one seen most
            // recently. Example: counts 2,3,3,0,1 in zone 1–5 leave 2 or 3, whichever appeared
            // later.
            hotFront.add(cands.sortedWith(compareByDescending<Int> { frontFreq[it] }.thenByDescending { frontLastAppear[it] }).first())
            // Cold is the lowest count, with ties going to the number seen longest ago; a number
            // never seen (-1) wins. Full ties keep the smallest number, because sortedWith is
            // stable.
            coldFront.add(cands.sortedWith(compareBy<Int> { frontFreq[it] }.thenBy { frontLastAppear[it] }).first())
        }
        val hotBack = mutableSetOf<Int>(); val coldBack = mutableSetOf<Int>()
        (0 until BACK_ZONE_COUNT).forEach { zone ->
            val cands = (zone * BACK_ZONE_SIZE + 1..zone * BACK_ZONE_SIZE + 4).toList()
            hotBack.add(cands.sortedWith(compareByDescending<Int> { backFreq[it] }.thenByDescending { backLastAppear[it] }).first())
            coldBack.add(cands.sortedWith(compareBy<Int> { backFreq[it] }.thenBy { backLastAppear[it] }).first())
        }
        return HotColdNumbers(hotFront, hotBack, coldFront, coldBack)
    }

    /**
     * Builds one equal-weight cell per span, 4 to 34, so the header columns split the row evenly.
     */
    private fun createDistHeader(textSizePx: Float, cellWidthPx: Float) {
        val header = findViewById<LinearLayout>(R.id.headerDistNumbers)
        header.removeAllViews()

        // 用 Paint 测量数字宽度，让 textScaleX 填满单元格宽度
        val paint = android.graphics.Paint().apply { this.textSize = textSizePx }
        val numTextW = paint.measureText("00")
        val cellW    = cellWidthPx * 0.95f
        // Stretches two-digit labels to fill 95% of the cell. Example: a 40 px cell with "00"
        // measuring 30 px gives 38 / 30 ≈ 1.27, kept within 0.25–1.5.
        val headerScaleX = (cellW / numTextW).coerceIn(0.25f, 1.5f)

        for (spanVal in SPAN_MIN..SPAN_MAX) {
            val colIdx = spanVal - SPAN_MIN
            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = spanVal.toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTextColor(Color.parseColor(COLOR_FRONT))
                setTypeface(null, Typeface.NORMAL)
                gravity = Gravity.CENTER
                maxLines = 1; includeFontPadding = false; setPadding(0,0,0,0)
                // Background alternates in groups of five columns: spans 4–8 white, 9–13 light
                // blue, and so on.
                setBorderAndBackground(if ((colIdx / 5) % 2 == 0) Color.parseColor(COLOR_WHITE) else Color.parseColor(COLOR_BLUE))
                textScaleX = headerScaleX  // 填满单元格
            }.also { header.addView(it) }
        }
    }

    private fun showLicenseDialog(expireTime: String?) {
        runOnUiThread {
            val deviceCode = DeviceUtil.getDeviceCode(this)
            AlertDialog.Builder(this).setTitle("授权已过期")
                .setMessage("您的试用期已结束\n\n设备码: $deviceCode\n到期时间: ${expireTime ?: "未知"}\n\n请联系管理员续费")
                .setCancelable(false)
                .setPositiveButton("退出") { _, _ -> finish() }.show()
        }
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades over 300 ms, then hides the overlay and restores alpha to 1, so the next showLoading
     * appears fully opaque.
     */
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE; overlay.alpha = 1f
        }.start()
    }
}

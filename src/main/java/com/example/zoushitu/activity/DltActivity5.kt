/*
 * Shows a lottery trend chart for the "dlt" key as a full-screen, non-scrolling grid of draw rows
 * sized to fit the screen. onCreate checks the license, builds the title, header and footer, and
 * starts loadData; a one-shot layout listener records the content size. loadData shows the cached
 * draw list first, then fetches a fresh list and caches it. Each list is passed to setupDisplay
 * right away if the size is known, or parked in pendingData until the listener replays it.
 * setupDisplay derives cell sizes from the measured area, rebuilds the number header, counts hits
 * and misses, and installs the adapter and bottom bar.
 */
package com.example.zoushitu.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.DltAdapter5
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltGridItemDecoration5
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity5 : BaseLotteryActivity() {

    override val lotteryKey = "dlt"

    companion object {
        private const val TAG              = "DltActivity5"
        /**
         * Used as the cache file suffix in loadData, giving "cache_dlt.json".
         */
        private const val LOTTERY_KEY      = "dlt"
        private const val FRONT_COLS       = 35    // 前区 01-35
        private const val BACK_COLS        = 12    // 后区 01-12
        /**
         * Only the number columns; setupDisplay adds the Sum and Span columns on top of these 47.
         */
        private const val TOTAL_COLS       = FRONT_COLS + BACK_COLS   // 47
        /**
         * Upper bound on draw rows however tall the screen is.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Smallest row height setupDisplay allows when it works out how many rows fit.
         */
        private const val MIN_ROW_HEIGHT_DP = 26

        private const val COLOR_FRONT_HEADER  = "#1A237E"
        private const val COLOR_FRONT_ZONE1   = "#E3F2FD"   // 01-12 前蓝
        private const val COLOR_FRONT_ZONE2   = "#FFFFFF"   // 13-24 白
        private const val COLOR_FRONT_ZONE3   = "#E3F2FD"   // 25-35 后蓝（和Zone1一样）
        private const val COLOR_BACK_HEADER   = "#BF360C"
        private const val COLOR_BACK_BG       = "#FFF3E0"
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null

    /**
     * Written once by the layout listener in onCreate; setupDisplay and applyBannerConfig size
     * everything from these pixels, so they must be set before either runs.
     */
    var realContentWidth  = 0
    var realContentHeight = 0
    var isLayoutMeasured  = false
    /**
     * Holds a sorted list that arrived before measurement; the layout listener displays it and
     * clears it.
     */
    var pendingData: List<DltData>? = null

    /**
     * Set from the network response inside loadData, or set to null when that field cannot be
     * read.
     */
    var bannerImgs: List<String>? = null

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private var bottomBarHelper: DltBottomBarHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Returns before setContentView, so an inactive or missing license leaves no UI and starts
        // no load.
        if (!checkAuth()) { finish(); return }

        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN or
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_dlt5)

        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // Stays up until setupDisplay, an empty result or a network error without cache calls
        // hideLoading.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        applyTitleStyle()
        recyclerView = findViewById(R.id.recyclerView)
        // Scrolling is off because setupDisplay sizes the rows to fill the list height exactly.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        // No item animator, so swapping the adapter on refresh redraws without animation.
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(DltGridItemDecoration5(this, FRONT_COLS, BACK_COLS, 12))

        val footerBar = findViewById<View>(R.id.footerBar)
        bottomBarHelper = DltBottomBarHelper(this, footerBar, this)
        // Runs after the helper is built so it can hide footer children by position.
        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Width and height are 0 until the first real layout; the listener waits for both to be
        // positive, then removes itself so the sizing runs only once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true
                    applyBannerConfig()
                    // Replays data that loadData delivered before measurement, so a fast cache
                    // read is not lost.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                }
            }
        })

        // Started before layout, which is why results may land in pendingData.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        // Cancels the refresh that loadData schedules, so its callback no longer reruns loadData
        // after the screen is gone.
        AutoRefreshHelper.cancel()
    }

    /**
     * In "half" mode the banner gets a fixed 35% of the content height with weight 0, e.g. 1000 px
     * gives 350 px. setupDisplay subtracts the same 0.35 factor, so the two must change together.
     * Any other mode hides the banner and gives it zero height.
     */
    fun applyBannerConfig() {
        val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf  = displayConfig.screenMode == "half"
        if (isHalf) {
            val bannerH = (realContentHeight * 0.35f).toInt()
            (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = bannerH
                weight = 0f
                flipper.layoutParams = this
            }
            flipper.visibility = android.view.View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            // With no URLs yet, nothing is added here; loadData later adds images or the
            // placeholder.
            bannerImgs?.let { if (it.isNotEmpty()) loadBannerImages(flipper) }
        } else {
            flipper.visibility = android.view.View.GONE
            (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f; flipper.layoutParams = this
            }
        }
    }

    fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            // The placeholder is added only to an empty flipper. A later call with real URLs
            // replaces it.
            if (flipper.childCount == 0) {
                val placeholder = ImageView(this).apply {
                    setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                flipper.addView(placeholder)
            }
            return
        }
        // Called from both applyBannerConfig and loadData, so a flipper already showing these
        // images is left as is; a placeholder or other images are replaced.
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        flipper.stopFlipping()
        flipper.removeAllViews()
        // The tag holds the list now shown, so the check above compares URL lists by content and
        // skips a reload of the same banners.
        flipper.tag = imgs
        imgs.forEach { url ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(iv)
            com.bumptech.glide.Glide.with(this).load(url)
                .placeholder(android.R.color.black).error(android.R.color.darker_gray).into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // A single image stays still; two or more cross-fade every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * "none" hides only the plain bar; "fancy" swaps to the fancy bar and restyles the zone rows;
     * anything else shows the plain bar. The clock runs only in the last two modes, and
     * setupDisplay reads the same style to reserve the title height.
     */
    private fun applyTitleStyle() {
        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        val frontZoneRow  = findViewById<LinearLayout>(R.id.headerFrontZoneRow)
        val backZoneRow   = findViewById<LinearLayout>(R.id.headerBackZoneRow)
        val headerIssue   = findViewById<View>(R.id.headerIssue)

        when (displayConfig.titleStyle) {
            "none" -> titleBar.visibility = View.GONE
            "fancy" -> {
                titleBar.visibility    = View.GONE
                fancyTitleBar.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式5"
                applyFancyZoneRows(frontZoneRow, backZoneRow, headerIssue)
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
            }
            else -> {
                titleBar?.visibility      = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * Replaces the zone rows' contents with one gold label each. removeAllViews runs first, so
     * repeated calls do not stack labels.
     */
    private fun applyFancyZoneRows(
        frontZoneRow: LinearLayout?,
        backZoneRow:  LinearLayout?,
        headerIssue:  View?
    ) {
        // Full-alpha ARGB value; toInt keeps the bit pattern as a negative Int color.
        val gold = 0xFFDC9510.toInt()
        headerIssue?.setBackgroundColor(gold)

        frontZoneRow?.apply {
            removeAllViews()
            setBackgroundColor(gold)
            addView(TextView(context).apply {
                text = "前  区      35  选  5"
                textSize = 13f
                setTextColor(android.graphics.Color.WHITE)
                paint.isFakeBoldText = true
                gravity = android.view.Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, 0x44000000)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            })
        }

        backZoneRow?.apply {
            removeAllViews()
            setBackgroundColor(gold)
            addView(TextView(context).apply {
                text = "后  区      12  选  2"
                textSize = 13f
                setTextColor(android.graphics.Color.WHITE)
                paint.isFakeBoldText = true
                gravity = android.view.Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, 0x44000000)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            })
        }
    }

    /**
     * Footer children are hidden by index (2 and, if present, 3), so this depends on the order of
     * views in the footer layout.
     */
    private fun applyRecommendVisibility() {
        if (!displayConfig.showRecommend) {
            val fb = findViewById<LinearLayout>(R.id.footerBar)
            if (fb.childCount > 2) {
                fb.getChildAt(2).visibility = android.view.View.GONE
                if (fb.childCount > 3) fb.getChildAt(3).visibility = android.view.View.GONE
            }
        }
    }


    /**
     * Two phases share one coroutine on the main thread. First the cache (null if the file is
     * missing or fails to parse) is shown and a refresh is scheduled. Then the network list is
     * saved and redrawn only if it differs from the cache.
     */
    fun loadData() {
        val cacheKey = LOTTERY_KEY
        lifecycleScope.launch {
            val gson = Gson()
            val cached = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_$cacheKey.json")
                        .bufferedReader().readText()
                    val type = TypeToken.getParameterized(
                        List::class.java, DltData::class.java
                    ).type
                    gson.fromJson<List<DltData>>(json, type)
                } catch (e: Exception) { null }
            }
            // Sorted ascending by issueNo; setupDisplay keeps the tail of this order.
            cached?.sortedBy { it.issueNo }?.let { sorted ->
                if (sorted.isEmpty()) { hideLoading(); Toast.makeText(this@DltActivity5, "暂无数据", Toast.LENGTH_SHORT).show(); return@let }
                if (isLayoutMeasured) {
                    // Fills the banner only if it is empty. On a first load bannerImgs is still
                    // null, so this adds the placeholder; on a refresh it may hold the previous
                    // URLs.
                    if (displayConfig.screenMode == "half") {
                        findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                            ?.let { if (it.childCount == 0) loadBannerImages(it) }
                    }
                    setupDisplay(sorted)
                } else pendingData = sorted
                // The callback shows the overlay again and reruns the whole load.
                AutoRefreshHelper.schedule(this@DltActivity5, AutoRefreshHelper.LotteryType.DLT) { showLoading("开奖数据更新中…"); loadData() }
            }
            try {
                val fresh = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@DltActivity5)
                    val response = LotteryApi.getDltCompat(deviceCode, 50)
                    try {
                        // 反射读取可选的imgs字段，读取失败则置空
                        val imgsField = response.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        bannerImgs = imgsField.get(response) as? List<String>
                    } catch(e: Exception) {
                        bannerImgs = null
                    }
                    response.list
                }
                // The cache is rewritten before the comparison, so the next start shows these data
                // even offline. A failure here lands in the catch below and skips the redraw.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_$cacheKey.json", MODE_PRIVATE)
                        .bufferedWriter().use { it.write(gson.toJson(fresh)) }
                }
                // The fetched banners load whether or not the draws changed.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                        ?.let { loadBannerImages(it) }
                }
                // Compared with ==; when equal, the cached display and its scheduled refresh
                // stand.
                if (fresh != cached) {
                    val sorted = fresh.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) {
                        hideLoading(); Toast.makeText(this@DltActivity5, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                        AutoRefreshHelper.schedule(this@DltActivity5, AutoRefreshHelper.LotteryType.DLT) { showLoading("开奖数据更新中…"); loadData() }
                    }
                }
            } catch (e: Exception) {
                // With a cache present (even an empty one), failures are silent and the cached
                // view stays.
                if (cached == null) { hideLoading(); Toast.makeText(this@DltActivity5, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
            }
        }
    }


    /**
     * Passes only when a local license exists and its status is exactly "active".
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        return license != null && license.status == "active"
    }


    /**
     * Worked example at density 2 and 1000 px height, full mode, plain title and footer not yet
     * laid out (100 and 96 px fallbacks): recyclerAvailH = 804. minCellH = 52, so maxRows = 15 − 4
     * = 11. With 30 draws and no configured rows, validCount = 11 and totalRows = 15. That gives
     * cellHeightPx = 53 with 9 px left over.
     */
    fun setupDisplay(allData: List<DltData>) {
        val density = resources.displayMetrics.density
        val availW  = realContentWidth
        val availH  = realContentHeight

        val titleHeight = when (displayConfig.titleStyle) {
            "none"  -> 0
            "fancy" -> { val h = findViewById<View>(R.id.fancyTitleBar).height; if (h > 0) h else (56 * density).toInt() }
            else    -> { val h = findViewById<View>(R.id.titleBar).height;      if (h > 0) h else (50 * density).toInt() }
        }

        val rawFooterH = findViewById<View>(R.id.footerBar).height
        val actualFooterH = if (rawFooterH > 0) rawFooterH else (48 * density).toInt()

        // Must match the 0.35 factor in applyBannerConfig.
        val bannerHeight = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val contentAvailH   = availH - bannerHeight
        val recyclerAvailH  = contentAvailH - titleHeight - actualFooterH

        val fixedRows  = 2
        val headerRows = 2

        val minCellH   = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Can go negative on very short areas; the coerceAtLeast(1) below keeps at least one row.
        val maxRows    = (recyclerAvailH / minCellH - fixedRows - headerRows).coerceAtMost(MAX_DISPLAY_ROWS)

        // 优先取配置的行数，没有则自适应屏幕高度
        val displayRows = if (displayConfig.displayRows > 0) {
            minOf(displayConfig.displayRows, maxRows).coerceAtLeast(1)
        } else {
            maxRows.coerceAtLeast(1)
        }
        // At least 1 even for an empty list; loadData never passes an empty one.
        val validCount  = minOf(allData.size, displayRows).coerceAtLeast(1)
        val displayList = allData.takeLast(validCount)

        // List height reserves these two rows below the draws, on top of the two header rows.
        val freeRows = fixedRows
        val totalRows   = validCount + headerRows + freeRows
        val cellHeightPx = recyclerAvailH / totalRows
        // Remainder of the integer division, added to the header heights so the rows fill
        // recyclerAvailH exactly.
        val leftoverPx   = recyclerAvailH - totalRows * cellHeightPx

        val baseTextPx   = cellHeightPx * 0.92f
        val headerTextPx = cellHeightPx * 0.62f

        val EXTRA_COLS  = 2  // Sum + Span
        val colWeightSum = TOTAL_COLS + EXTRA_COLS
        // The issue column gets two shares of availW split into colWeightSum + 2. At 1920 px: 1920
        // / 51 × 2 ≈ 75 px, clamped to 20–80 dp. Then unitW = 1845 / 49 ≈ 37.65, Sum and Span get
        // 82 px each, and each number column (1845 − 164) / 47 ≈ 35.77 px.
        val issueColWPx = ((availW / (colWeightSum + 2.0f)) * 2f).toInt().coerceIn((20 * density).toInt(), (80 * density).toInt())
        val dataAreaW   = availW - issueColWPx

        val unitW       = dataAreaW.toFloat() / colWeightSum
        val sumColWPx   = (unitW * 2.2f).toInt()
        val spanColWPx  = (unitW * 2.2f).toInt()
        val colWidthPx  = (dataAreaW - sumColWPx - spanColWPx).toFloat() / TOTAL_COLS

        // 期号列（两行高）
        val headerIssueView = findViewById<View>(R.id.headerIssue)
        headerIssueView.layoutParams = headerIssueView.layoutParams.apply {
            // Two rows plus leftover matches the zone row (cell + leftover) stacked on the number
            // row (cell).
            width = issueColWPx; height = cellHeightPx * headerRows + leftoverPx
        }
        (headerIssueView as? TextView)?.apply {
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            // Autosizes between 8 px and 80% of the cell height (at least 10 px), stepping 1 px.
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 8, (cellHeightPx * 0.80f).toInt().coerceAtLeast(10), 1, android.util.TypedValue.COMPLEX_UNIT_PX
            )
        }

        // 和值列（两行高）
        val headerSumView = findViewById<View>(R.id.headerSum)
        headerSumView.layoutParams = headerSumView.layoutParams.apply {
            width = sumColWPx; height = cellHeightPx * headerRows + leftoverPx
        }
        (headerSumView as? TextView)?.apply {
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (cellHeightPx * 0.55f).coerceAtLeast(8f))
        }

        // 跨度列（两行高）
        val headerSpanView = findViewById<View>(R.id.headerSpan)
        headerSpanView.layoutParams = headerSpanView.layoutParams.apply {
            width = spanColWPx; height = cellHeightPx * headerRows + leftoverPx
        }
        (headerSpanView as? TextView)?.apply {
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (cellHeightPx * 0.55f).coerceAtLeast(8f))
        }

        // 区域标题行
        listOf(R.id.headerFrontZoneRow, R.id.headerBackZoneRow).forEach { id ->
            val v = findViewById<View>(id); v.layoutParams.height = cellHeightPx + leftoverPx; v.requestLayout()
        }
        // 分类标题行
        listOf(R.id.headerFront, R.id.headerBack).forEach { id ->
            val v = findViewById<View>(id); v.layoutParams.height = cellHeightPx; v.requestLayout()
        }

        // A fixed height with weight 0, so the list does not stretch into space the rows were not
        // sized for.
        val listHeightPx = cellHeightPx * (validCount + freeRows)
        recyclerView.layoutParams = (recyclerView.layoutParams as LinearLayout.LayoutParams).apply {
            height = listHeightPx; weight = 0f
        }

        createNumberHeader(headerTextPx, colWidthPx)
        // Counts cover only the displayed rows, not the whole history.
        val hotCold = calculateHotCold(displayList)
        recyclerView.adapter = DltAdapter5(
            displayList,
            hotCold.hotFront, hotCold.hotBack,
            hotCold.coldFront, hotCold.coldBack,
            baseTextPx,
            colWidthPx,
            cellHeightPx,
            issueColWPx,
            sumColWPx,
            displayConfig.showMissCount
        )

        // The bottom bar gets the same rows and cell height, so its cells line up with the grid.
        bottomBarHelper?.setup(this, displayList, cellHeightPx)
        hideLoading()
    }


    /**
     * Arrays are indexed by ball number; index 0 is never written by calculateHotCold and stays 0.
     */
    data class HotColdNumbers(
        val hotFront: IntArray,
        val hotBack: IntArray,
        val coldFront: IntArray,
        val coldBack: IntArray
    )

    /**
     * Counts how often each number appears and how many rows have passed since it last appeared.
     * With 10 rows, a number last seen at index 6 has a miss of 9 − 6 = 3, one in the last row has
     * 0, and one never seen gets 10. Values outside 1–35 or 1–12 are ignored.
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        // 热号（出现次数）及最后出现位置
        val frontFreq = IntArray(36)
        val backFreq = IntArray(13)
        val frontLastAppear = IntArray(36).apply { fill(-1) }
        val backLastAppear = IntArray(13).apply { fill(-1) }
        data.forEachIndexed { index, item ->
            item.frontNumbers.forEach {
                val n = it.toInt()
                if (n in 1..35) { frontFreq[n]++; frontLastAppear[n] = index }
            }
            item.backNumbers.forEach {
                val n = it.toInt()
                if (n in 1..12) { backFreq[n]++; backLastAppear[n] = index }
            }
        }

        // 前区冷号（遗漏值）
        val frontMiss = IntArray(36).apply {
            for (n in 1..35) this[n] = if (frontLastAppear[n] == -1) data.size else data.lastIndex - frontLastAppear[n]
        }

        // 后区冷号（遗漏值）
        val backMiss = IntArray(13).apply {
            for (n in 1..12) this[n] = if (backLastAppear[n] == -1) data.size else data.lastIndex - backLastAppear[n]
        }

        return HotColdNumbers(frontFreq, backFreq, frontMiss, backMiss)
    }

    /**
     * Squeezes each label so that "00" fills 88% of a column, clamped to 0.25–1.5. With a 35.77 px
     * column and "00" measuring 40 px, the scale is 35.77 × 0.88 / 40 ≈ 0.79. Old cells are
     * removed first, so each setupDisplay rebuilds the header.
     */
    private fun createNumberHeader(textSizePx: Float, colWidthPx: Float) {
        val hf = findViewById<LinearLayout>(R.id.headerFront)
        val hb = findViewById<LinearLayout>(R.id.headerBack)
        hf.removeAllViews(); hb.removeAllViews()
        val paint = android.graphics.Paint().apply { this.textSize = textSizePx }
        val textScaleX = (colWidthPx * 0.88f / paint.measureText("00")).coerceIn(0.25f, 1.5f)

        for (n in 1..35) {
            // Front numbers are shaded in three bands, 1–12, 13–24 and 25–35; the outer two share
            // a color.
            val bg = when (n) {
                in 1..12  -> android.graphics.Color.parseColor(COLOR_FRONT_ZONE1)
                in 13..24 -> android.graphics.Color.parseColor(COLOR_FRONT_ZONE2)
                else      -> android.graphics.Color.parseColor(COLOR_FRONT_ZONE3)
            }
            hf.addView(makeHeaderCell(n, textSizePx, textScaleX, android.graphics.Color.parseColor(COLOR_FRONT_HEADER), bg))
        }
        for (n in 1..12) {
            hb.addView(makeHeaderCell(n, textSizePx, textScaleX, android.graphics.Color.parseColor(COLOR_BACK_HEADER), android.graphics.Color.parseColor(COLOR_BACK_BG)))
        }
    }

    private fun makeHeaderCell(num: Int, textSizePx: Float, textScaleX: Float, fg: Int, bg: Int): BorderTextView =
        BorderTextView(this).apply {
            // Zero width with weight 1 splits the row equally: 35 cells in the front row, 12 in
            // the back row.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            text = num.toString(); setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setTextColor(fg); setTypeface(null, android.graphics.Typeface.NORMAL); gravity = android.view.Gravity.CENTER
            maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0)
            setBorderAndBackground(bg); setTextScaleX(textScaleX)
        }

    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades out over 300 ms, then hides the overlay and restores alpha to 1, so the next
     * showLoading appears fully opaque.
     */
    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE; overlay.alpha = 1f
        }.start()
    }
}

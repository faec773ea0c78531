/*
 * Shows a draw-history chart for the "dlt" lottery key. Numbered header cells for 35 front and 12
 * back columns sit above a RecyclerView that cannot scroll and whose rows are sized to fill the
 * measured content area exactly. loadData first shows a cached JSON list, then fetches fresh rows
 * and banner image URLs on the IO dispatcher, rewrites the cache, and redraws only when the
 * fetched list differs from the cached one. Row sizes need the content size, so data that arrives
 * before the first global layout waits in pendingData until the layout listener draws it.
 * calculateHotCold turns the shown rows into per-number counts and gaps, which go with the
 * computed sizes to DltAdapter4; the same rows and row height go to the bottom bar helper.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.DltAdapter4
import com.example.zoushitu.R
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.view.DltGridItemDecoration4

import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity4 : BaseLotteryActivity() {
    
    companion object {
        private const val TAG = "DltActivity4"
        private const val LOTTERY_KEY = "dlt"
        /**
         * Column counts for the two zones. setupDisplay divides the width left after the issue
         * column by TOTAL_COLS (47) to get one cell width, and createNumberHeader builds one
         * header cell per column.
         */
        private const val FRONT_COLS = 35
        private const val BACK_COLS  = 12
        private const val TOTAL_COLS = FRONT_COLS + BACK_COLS
        private const val COLOR_FRONT_HEADER  = "#1A237E"
        private const val COLOR_BACK_HEADER   = "#BF360C"
        private const val COLOR_FRONT_BG      = "#EEF2FF"
        private const val COLOR_BACK_BG       = "#FFF8E1"
        /**
         * MIN_ROW_HEIGHT_DP sets how many rows fit automatically; MAX_DISPLAY_ROWS caps that
         * automatic count at 40 even on tall screens.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val MAX_DISPLAY_ROWS  = 40
    }

    override val lotteryKey = LOTTERY_KEY

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var recyclerView: RecyclerView
    private var bottomBarHelper: com.example.zoushitu.util.DltBottomBarHelper? = null
    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: android.widget.TextView? = null

    /**
     * Filled once by the global layout listener; setupDisplay sizes every row and cell from these,
     * so it must not run while isLayoutMeasured is false.
     */
    var realContentWidth: Int = 0
    var realContentHeight: Int = 0
    var isLayoutMeasured: Boolean = false
    var bannerImgs: List<String>? = null
    /**
     * Holds sorted rows that loadData produced before layout was measured; the layout listener
     * draws them once and clears the field.
     */
    var pendingData: List<DltData>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView; without an active local license the activity finishes and
        // none of the views below are looked up.
        if (!checkAuth()) { finish(); return }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_dlt4)
        setupQrOverlay()
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay is found before anything else loads so it covers the screen until
        // setupDisplay or an error path calls hideLoading.
        showLoading("数据加载中…")
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        applyTitleStyle()
        recyclerView = findViewById(R.id.recyclerView)
        // Vertical scrolling is disabled because setupDisplay gives the list a fixed height that
        // holds exactly the rows it chose to show.
        val lm = object : androidx.recyclerview.widget.LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.layoutManager = lm
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(DltGridItemDecoration4(this, FRONT_COLS, BACK_COLS))
        bottomBarHelper = com.example.zoushitu.util.DltBottomBarHelper(
            this,
            findViewById(R.id.footerBar),
            this
        )
        applyRecommendVisibility()
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Sizes are only known after layout. The listener removes itself on the first pass with a
        // non-zero width and height, so the banner and pending data are handled once; later size
        // changes are not tracked.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    if (w > 0 && h > 0) {
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        realContentWidth = w
                        realContentHeight = h
                        isLayoutMeasured = true
                        applyBannerConfig()
                        pendingData?.let { setupDisplay(it); pendingData = null }
                    }
                }
            }
        )
        // Started after the listener is registered; whichever finishes first, the cache read or
        // the layout, the other path picks up the result through isLayoutMeasured or pendingData.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The helper is released and nulled so that a late setupDisplay call skips it through the
        // safe call.
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        com.example.zoushitu.util.AutoRefreshHelper.cancel()
    }

    /**
     * Called from the layout listener, usually before the network response has set bannerImgs, so
     * in half mode it often only sizes the flipper; loadData loads the images later.
     */
    private fun applyBannerConfig() {
        val flipper = findViewById<android.widget.ViewFlipper?>(R.id.bannerFlipper) ?: return
        val isHalfMode = displayConfig.screenMode == "half"
        if (isHalfMode) {
            // 高度 = 内容区高度 × 35%
            val bannerHeightPx = (realContentHeight * 0.35f).toInt()
            // Weight is zeroed so the explicit pixel height wins over any weight set in the
            // layout; in the other branch the zero height and weight take the flipper out of the
            // column.
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeightPx
            lp.weight = 0f
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeightPx, bannerImgs=${bannerImgs?.size}")
            
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(flipper)
            }
        } else {
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            flipper.layoutParams = lp
        }
    }

    data class HotColdNumbers(
        val hotFront: IntArray,
        val hotBack: IntArray,
        val coldFront: IntArray,
        val coldBack: IntArray
    )

    /**
     * Frequency arrays are indexed by the ball number itself, so index 0 stays unused and numbers
     * outside 1..35 or 1..12 are skipped. The last-appearance arrays start at -1 to mark numbers
     * never drawn in the list.
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        val frontFreq = IntArray(36)
        val backFreq = IntArray(13)
        val frontLastAppear = IntArray(36) { -1 }
        val backLastAppear = IntArray(13) { -1 }
        
        /**
         * data is sorted oldest first, so the last index written for a number is its most recent
         * draw.
         */
        for ((i, item) in data.withIndex()) {
            item.frontNumbers.forEach {
                val n = it.toInt()
                if (n in 1..35) {
                    frontFreq[n]++
                    frontLastAppear[n] = i
                }
            }
            item.backNumbers.forEach {
                val n = it.toInt()
                if (n in 1..12) {
                    backFreq[n]++
                    backLastAppear[n] = i
                }
            }
        }
        
        val totalIssues = data.size
        val coldFront = IntArray(36)
        val coldBack = IntArray(13)
        
        /**
         * A gap counts issues since the number last appeared. Example: with 15 issues and a number
         * last seen at index 12, the gap is 15 - 1 - 12 = 2; a number seen in the newest row gets
         * 0, and one never seen gets 15.
         */
        for (i in 1..35) {
            coldFront[i] = if (frontLastAppear[i] == -1) totalIssues else (totalIssues - 1 - frontLastAppear[i])
        }
        for (i in 1..12) {
            coldBack[i] = if (backLastAppear[i] == -1) totalIssues else (totalIssues - 1 - backLastAppear[i])
        }
        
        return HotColdNumbers(frontFreq, backFreq, coldFront, coldBack)
    }

    /**
     * With no URLs, a single dark placeholder is added only when the flipper is empty, so repeated
     * calls do not stack placeholders.
     */
    private fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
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
        // The same images already shown stay; the placeholder or other images are replaced.
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // The URL list stored in the tag is compared with List equality, so a new response holding
        // the same URLs in the same order skips the rebuild.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs
        for (url in imgs) {
            val iv = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            // Each image is added to the flipper at once and filled in by Glide later, with
            // framework colors shown while loading and on error.
            com.bumptech.glide.Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // Flipping is started only with two or more images, switching every 4000 ms with fade
        // animations.
        if (flipper.childCount > 1) {
            flipper.inAnimation = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
            flipper.outAnimation = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun applyTitleStyle() {
        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        val headerFront   = findViewById<LinearLayout>(R.id.headerFrontZoneRow)
        val headerBack    = findViewById<LinearLayout>(R.id.headerBackZoneRow)
        val headerIssue   = findViewById<View>(R.id.headerIssue)
        val style = displayConfig.titleStyle
        // The "none" style hides only the plain title bar; the fancy bar is left as the layout
        // defines it. The other two styles start a clock on their own date view and hand the job
        // to setClockJob.
        when (style) {
            "none" -> { titleBar.visibility = View.GONE }
            "fancy" -> {
                titleBar.visibility = View.GONE
                fancyTitleBar.visibility = View.VISIBLE
                findViewById<android.widget.TextView>(R.id.tvFancyStyleInfo)?.text = "样式4"
                applyFancyZoneRows(headerFront, headerBack, headerIssue)
                setClockJob(com.example.zoushitu.util.ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                setClockJob(com.example.zoushitu.util.ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * Each zone row's children are replaced by one full-size centered label that states the column
     * count and picks for that zone; the issue header gets the same background so the header band
     * matches.
     */
    private fun applyFancyZoneRows(frontZoneRow: LinearLayout?, backZoneRow: LinearLayout?, headerIssue: View?) {
        val gold = 0xFFDC9510.toInt()
        headerIssue?.setBackgroundColor(gold)
        frontZoneRow?.apply {
            removeAllViews(); setBackgroundColor(gold)
            addView(TextView(context).apply {
                text = "前  区      $FRONT_COLS  选  5"
                textSize = 13f; setTextColor(0xFFFFFFFF.toInt()); paint.isFakeBoldText = true
                gravity = android.view.Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, 0x44000000); layoutParams = LinearLayout.LayoutParams(-1, -1)
            })
        }
        backZoneRow?.apply {
            removeAllViews(); setBackgroundColor(gold)
            addView(TextView(context).apply {
                text = "后  区      $BACK_COLS  选  2"
                textSize = 13f; setTextColor(0xFFFFFFFF.toInt()); paint.isFakeBoldText = true
                gravity = android.view.Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, 0x44000000); layoutParams = LinearLayout.LayoutParams(-1, -1)
            })
        }
    }

    private fun findTitleTextView(titleBar: View): TextView? {
        if (titleBar is ViewGroup) {
            for (i in 0 until titleBar.childCount) {
                val c = titleBar.getChildAt(i)
                if (c is TextView && c.id != R.id.tvDate && c.id != R.id.tvTime &&
                    c.text?.toString()?.contains("走势图") == true) return c
            }
        }
        return null
    }

    /**
     * Hides footer children by position, indexes 2 and 3, so it depends on the child order in the
     * footer layout; with two or fewer children nothing changes.
     */
    private fun applyRecommendVisibility() {
        if (!displayConfig.showRecommend) {
            val fb = findViewById<LinearLayout>(R.id.footerBar)
            if (fb.childCount > 2) {
                fb.getChildAt(2).visibility = View.GONE
                if (fb.childCount > 3) fb.getChildAt(3).visibility = View.GONE
            }
        }
    }

    // 先显示缓存数据，再拉取最新数据并写回缓存
    fun loadData() {
        val activity = this
        val cacheKey = lotteryKey
        lifecycleScope.launch {
            val gson = com.google.gson.Gson()
            
            val cachedList = withContext(Dispatchers.IO) {
                try {
                    // Any failure here, whether the cache file is missing or the JSON is bad,
                    // yields null and leaves the network fetch to decide what is shown.
                    val json = openFileInput("cache_$cacheKey.json").bufferedReader().readText()
                    gson.fromJson<List<DltData>>(json, object : TypeToken<List<DltData>>() {}.type)
                } catch (e: Exception) { null }
            }
            
            if (cachedList != null) {
                val sorted = cachedList.sortedBy { it.issueNo }
                if (sorted.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@DltActivity4, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    // A cached list can arrive before the response, so in half mode the banner is
                    // filled only when the flipper is still empty; with bannerImgs still null this
                    // adds the placeholder.
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val flipper = findViewById<android.widget.ViewFlipper?>(R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
                    }
                    if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                    com.example.zoushitu.util.AutoRefreshHelper.schedule(
                        activity,
                        com.example.zoushitu.util.AutoRefreshHelper.LotteryType.DLT
                    ) { showLoading("开奖数据更新中…"); loadData() }
                }
            }
            
            try {
                val compatData = withContext(Dispatchers.IO) {
                    val code = com.example.zoushitu.util.DeviceUtil.getDeviceCode(this@DltActivity4)
                    val rsp = com.example.zoushitu.api.LotteryApi.getDltCompat(code, 50)
                    try {
                        // The image list is read through reflection from a field named imgs on the
                        // response. Any failure, or a value that is not a List, leaves bannerImgs
                        // null, and the flipper then keeps or gains the placeholder.
                        val imgsField = rsp.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = imgsField.get(rsp) as? List<String>
                    } catch (e: Exception) { bannerImgs = null }
                    rsp.list
                }
                // The raw response list is written back unsorted; the next run sorts it after
                // reading.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter()
                        .use { it.write(gson.toJson(compatData)) }
                }
                // The fetched banners load whether or not the list changed.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val flipper = findViewById<android.widget.ViewFlipper?>(R.id.bannerFlipper)
                    if (flipper != null) loadBannerImages(flipper)
                }
                // Compares the unsorted response with the unsorted cached list using List
                // equality, so an unchanged response leaves the screen as the cache drew it, with
                // no second setupDisplay call.
                if (compatData != cachedList) {
                    val sorted = compatData.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@DltActivity4, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                        com.example.zoushitu.util.AutoRefreshHelper.schedule(
                            activity,
                            com.example.zoushitu.util.AutoRefreshHelper.LotteryType.DLT
                        ) { showLoading("开奖数据更新中…"); loadData() }
                    }
                }
            } catch (e: Exception) {
                // A network or cache-write failure is reported only when no cache was read;
                // otherwise the cached rows stay on screen.
                if (cachedList == null) {
                    hideLoading()
                    Toast.makeText(this@DltActivity4, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun checkAuth(): Boolean {
        val local = AuthManager.getLocalLicense(this)
        return local != null && local.status == "active"
    }

    /**
     * Divides the measured height into equal rows. Example at density 2 with availableH 1000:
     * minRowHPx 52, 1000 / 52 = 19, minus 4 gives 15 rows. totalRows is 19, rowH is 52 and remainH
     * is 12. The header gets 2*52 + 12 = 116 and the list 17*52 = 884, which adds up to exactly
     * 1000.
     */
    fun setupDisplay(allData: List<DltData>) {
        val density = resources.displayMetrics.density
        val screenW = realContentWidth
        val screenH = realContentHeight
        val titleStyle = displayConfig.titleStyle
        // Before the bars have been laid out their height is 0, so fixed dp estimates stand in: 56
        // for the fancy bar, 50 for the plain bar and 48 for the footer.
        val titleH = when {
            titleStyle == "none" -> 0
            titleStyle == "fancy" -> findViewById<View>(R.id.fancyTitleBar).let {
                if (it.height > 0) it.height else (56 * density).toInt()
            }
            else -> findViewById<View>(R.id.titleBar).let {
                if (it.height > 0) it.height else (50 * density).toInt()
            }
        }
        val footerBar = findViewById<View>(R.id.footerBar)
        val footerH = if (footerBar.height > 0) footerBar.height else (48 * density).toInt()
        val contentH = screenH - titleH - footerH
        // Uses the same 35% of realContentHeight that applyBannerConfig gives the flipper, so the
        // rows fit under the banner.
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val availableH = screenH - bannerH - titleH - footerH
        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        val extraRows = 2 + 2
        val autoMaxDataRows = minOf((availableH / minRowHPx) - extraRows, MAX_DISPLAY_ROWS)
        val configRows = displayConfig.displayRows
        // A configured row count above zero can only lower the automatic count. Every path is
        // clamped to at least 1, so a screen that is too short still shows one row.
        val maxDataRows = if (configRows > 0) minOf(configRows, autoMaxDataRows).coerceAtLeast(1)
                          else autoMaxDataRows.coerceAtLeast(1)
        val displayCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // takeLast keeps the newest rows because allData is sorted by issue number ascending.
        val data = allData.takeLast(displayCount)
        val totalRows = 2 + 1 + displayCount + 1
        val rowH = availableH / totalRows
        val remainH = availableH - rowH * totalRows
        // The issue column is about two of 49 equal widths. Example: width 1920 gives 78 px, kept
        // within 20 to 80 dp; the remaining 1842 px divided by 47 gives cells of about 39.2 px.
        val issueW = ((screenW / 49f) * 2f).toInt()
            .coerceIn((20 * density).toInt(), (80 * density).toInt())
        val numCellW = (screenW - issueW) / TOTAL_COLS.toFloat()
        val numSizePx = rowH * 0.92f
        val headerSizePx = rowH * 0.62f
        findViewById<View>(R.id.headerIssue).also { v ->
            v.layoutParams.width = issueW
            // The issue header spans both header rows plus the rounding remainder, matching the
            // zone row (rowH + remainH) stacked on the number row (rowH).
            v.layoutParams.height = rowH * 2 + remainH
            v.layoutParams = v.layoutParams
            if (v is android.widget.TextView) {
                v.includeFontPadding = false; v.setPadding(0, 0, 0, 0)
                androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    v, 8, (rowH * 0.8f).toInt().coerceAtLeast(10), 1,
                    android.util.TypedValue.COMPLEX_UNIT_PX
                )
            }
        }
        listOf(R.id.headerFrontZoneRow, R.id.headerBackZoneRow).forEach { id ->
            findViewById<View>(id).also { v ->
                v.layoutParams.height = rowH + remainH; v.requestLayout()
            }
        }
        listOf(R.id.headerFront, R.id.headerBack).forEach { id ->
            findViewById<View>(id).also { v -> v.layoutParams.height = rowH; v.requestLayout() }
        }
        val rvLp = recyclerView.layoutParams as LinearLayout.LayoutParams
        // The list height holds the data rows plus two further rows of rowH each; weight is zeroed
        // so this fixed height is used.
        rvLp.height = (displayCount + 2) * rowH; rvLp.weight = 0f; recyclerView.layoutParams = rvLp
        createNumberHeader(headerSizePx, numCellW)
        // Hot and cold values come from the shown rows only, not the whole fetched list.
        val hotCold = calculateHotCold(data)
        val adapter = DltAdapter4(data, hotCold.hotFront, hotCold.hotBack, hotCold.coldFront, hotCold.coldBack, numSizePx, numCellW, rowH, issueW, displayConfig.showMissCount)
        recyclerView.adapter = adapter
        bottomBarHelper?.setup(this, data, rowH)
        hideLoading()
    }

    private fun createNumberHeader(textSizePx: Float, cellWidthPx: Float) {
        val hf = findViewById<LinearLayout>(R.id.headerFront)
        val hb = findViewById<LinearLayout>(R.id.headerBack)
        hf.removeAllViews(); hb.removeAllViews()
        // Squeezes the widest two-digit label to 95% of a cell. Example: a 39.2 px cell and a "00"
        // width of 30 px give a scale of 1.24, clamped to the range 0.25 to 1.5.
        val sx = android.graphics.Paint().apply { textSize = textSizePx }.let { p ->
            (0.95f * cellWidthPx / p.measureText("00")).coerceIn(0.25f, 1.5f)
        }
        (1..FRONT_COLS).forEach { hf.addView(makeHeaderCell(it, textSizePx, sx, Color.parseColor(COLOR_FRONT_HEADER), Color.parseColor(COLOR_FRONT_BG))) }
        (1..BACK_COLS).forEach { hb.addView(makeHeaderCell(it, textSizePx, sx, Color.parseColor(COLOR_BACK_HEADER), Color.parseColor(COLOR_BACK_BG))) }
    }

    /**
     * Zero width with weight 1 makes every cell in a row share the row width equally: 35 cells in
     * the front row and 12 in the back row.
     */
    private fun makeHeaderCell(n: Int, size: Float, sx: Float, textColor: Int, bgColor: Int) =
        com.example.zoushitu.view.BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            text = n.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
            setTextColor(textColor); setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
            setPadding(0, 0, 0, 0); setBorderAndBackground(bgColor); textScaleX = sx
        }

    fun showLoading(hint: String = "数据加载中…") { loadingOverlay?.visibility = View.VISIBLE; tvLoadingHint?.text = hint }
    /**
     * After the 300 ms fade the overlay is set to GONE and its alpha is reset to 1, so the next
     * showLoading shows it fully opaque.
     */
    fun hideLoading() { loadingOverlay?.let { it.animate().alpha(0f).setDuration(300).withEndAction { it.visibility = View.GONE; it.alpha = 1f }.start() } }
}

/*
 * Shows a landscape trend chart for an 80-number draw keyed "kl8": a two-row header of eight zones
 * of ten numbers, one grid row per recent draw drawn by KL8Adapter, and a footer with sales, prize
 * pool and twenty recommended numbers. onCreate checks the local license, binds the views and
 * registers a one-shot layout listener that records the real content size, then starts loadData.
 * loadData shows cached draws first, then fetches fresh ones, and can schedule itself again
 * through AutoRefreshHelper. Data and layout can become ready in either order, so items wait in
 * pendingData until the size is known. setupDisplay then splits the measured height into equal
 * rows, rebuilds the header and passes per-number frequency and miss counts to the adapter, while
 * updateFooterInfo fills the footer from the raw list.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.KL8Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.KL8Data
import com.example.zoushitu.data.KL8Item
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KL8Activity : BaseLotteryActivity() {

    /**
     * Also names the cache file, so loadData reads and writes "cache_kl8.json".
     */
    override val lotteryKey = "kl8"
    companion object {
        private const val TAG = "KL8Activity"
        private const val NUM_ZONES = 8
        private const val CELLS_PER_ZONE = 10
        /**
         * Acts as the weight sum of the header's middle area and as the divisor for cell width, so
         * each number gets one eightieth of the grid width.
         */
        const val TOTAL_WEIGHT = NUM_ZONES * CELLS_PER_ZONE  // 80
        /**
         * Zone zi covers ZONE_START[zi] to ZONE_START[zi] + 9; for example, index 2 covers 21..30.
         */
        val ZONE_START = intArrayOf(1, 11, 21, 31, 41, 51, 61, 71)

        /**
         * Text colors alternate red and blue by zone index; createCircledNumberView reuses them to
         * fill each recommended ball with its zone's color.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0")
        )
        /**
         * Backgrounds alternate white and light blue in step with ZONE_COLORS, so neighbouring
         * zones stay distinct.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF")
        )

        // Layout constants
        private const val MIN_ROW_HEIGHT_DP = 16
        /**
         * Caps only the row count computed from the height; a positive configured displayRows is
         * used as is.
         */
        private const val MAX_DISPLAY_ROWS = 30
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvCountdown: TextView
    private lateinit var tvPrizePool: TextView
    private lateinit var tvSales: TextView
    private lateinit var layoutRecommend: LinearLayout
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    /**
     * Nullable, so showLoading and hideLoading do nothing when the layout lacks an overlay.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private var titleBar: View? = null

    /**
     * Items are kept sorted by ascending issue, so the newest draw is last.
     */
    private var currentItems: List<KL8Item> = emptyList()
    private var rawDataList: List<KL8Data> = emptyList()

    private var realContentWidth: Int = 0
    private var realContentHeight: Int = 0
    private var isLayoutMeasured = false
    /**
     * Holds items that arrive before the first measured layout; the layout listener displays them
     * and clears this field.
     */
    private var pendingData: List<KL8Item>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locks the activity to landscape so the 80-column grid gets the wide axis.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_kl8)
        setupQrOverlay()

        // The early return matters: finish() alone would let onCreate go on to bind views and
        // start loading.
        if (!checkAuth()) { finish(); return }

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays visible until setupDisplay or an error path calls hideLoading.
        showLoading("数据加载中…")

        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        tvPrizePool = findViewById(R.id.tvPrizePool)
        tvSales = findViewById(R.id.tvSales)
        layoutRecommend = findViewById(R.id.layoutRecommend)
        recyclerView = findViewById(R.id.recyclerView)
        // Stops users from scrolling by drag, because setupDisplay sizes the rows to fit the area.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        applyDisplayConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Global layout can fire before the view has a size, so the listener keeps waiting until
        // both width and height are positive.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    // Removed at once so later layout passes, such as those triggered by
                    // setupDisplay resizing views, do not overwrite the recorded size.
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    // Flushes data that loadData parked while the size was still unknown.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                }
            }
        })

        loadData()
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.KL8)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the AutoRefreshHelper.schedule calls in loadData.
        AutoRefreshHelper.cancel()
    }
    /**
     * Returns true only for a stored license whose status is exactly "active"; a missing license
     * or any other status shows a toast and returns false.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        return if (license != null && license.status == "active") true
        else { Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show(); false }
    }
    /**
     * Any titleStyle other than "fancy" or "none" gets the standard bar. Each bar shown starts its
     * own clock in its date view, and "none" starts no clock.
     */
    private fun applyDisplayConfig() {
        val titleStyle = getDisplayConfig().titleStyle
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        if (titleStyle == "fancy") {
            titleBar?.visibility = View.GONE
            fancyTitleBar?.visibility = View.VISIBLE
            val tvFancyStyleInfo = findViewById<TextView>(R.id.tvFancyStyleInfo)
            tvFancyStyleInfo?.text = "样式1"
            val tvDateFan = findViewById<TextView>(R.id.tvDate_fan)
            setClockJob(ClockTextHelper.start(this@KL8Activity, tvDateFan))
        } else if (titleStyle == "none") {
            titleBar?.visibility = View.GONE
            fancyTitleBar?.visibility = View.GONE
        } else {
            titleBar?.visibility = View.VISIBLE
            fancyTitleBar?.visibility = View.GONE
            setClockJob(ClockTextHelper.start(this@KL8Activity, tvDate))
        }

        val screenMode = getDisplayConfig().screenMode
        // A "half" screenMode undoes the FLAG_FULLSCREEN added in onCreate; every other value adds
        // it again.
        if (screenMode == "half") {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // Apply the recommended-number display switch
        val tvRecommendLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        if (getDisplayConfig().showRecommend) {
            tvRecommendLabel?.visibility = View.VISIBLE
            layoutRecommend.visibility = View.VISIBLE
        } else {
            tvRecommendLabel?.visibility = View.GONE
            layoutRecommend.visibility = View.GONE
            // Clear recommended number content
            layoutRecommend.removeAllViews()
        }

        Log.d(TAG, "✅ 已应用: showRecommend=${getDisplayConfig().showRecommend}, showMiss=${getDisplayConfig().showMissCount}")
    }

    /**
     * Runs two phases in one coroutine. The cached list is shown at once, then the network list
     * replaces it only if it differs. A missing or unreadable cache yields null and is treated as
     * no cache.
     */
    private fun loadData() {
        lifecycleScope.launch {
            val gson = Gson()
            var cachedData: List<KL8Data>? = null

            // 1. Read the cache (off the UI thread)
            cachedData = withContext(Dispatchers.IO) {
                try {
                    openFileInput("cache_${lotteryKey}.json").bufferedReader().readText().let { json ->
                        val type = TypeToken.getParameterized(
                            List::class.java, KL8Data::class.java
                        ).type
                        gson.fromJson<List<KL8Data>>(json, type)
                    }
                } catch (e: Exception) { null }
            }

            // Shows the cached draws without waiting for the network.
            cachedData?.also { cached ->
                val items = cached.map { it.toKL8Item() }.sortedBy { it.issue }
                // return@also leaves only the cache branch, so the network fetch below still runs.
                if (items.isEmpty()) { hideLoading(); Toast.makeText(this@KL8Activity, "暂无数据", Toast.LENGTH_SHORT).show(); return@also }
                rawDataList = cached
                currentItems = items
                if (isLayoutMeasured) setupDisplay(items) else pendingData = items
                updateFooterInfo(cached, items)
                // The refresh callback shows the overlay and calls loadData again, so each refresh
                // repeats both the cache and network phases.
                AutoRefreshHelper.schedule(this@KL8Activity, AutoRefreshHelper.LotteryType.KL8) { showLoading("开奖数据更新中…"); loadData() }
            }

            // 2. Fetch fresh data (IO thread)
            try {
                // Asks for at most 50 draws, which bounds both the cache and the recommendation
                // window.
                val fresh = withContext(Dispatchers.IO) { val dc=DeviceUtil.getDeviceCode(this@KL8Activity); LotteryApi.getKL8Compat(dc, limit = 50).list }
                withContext(Dispatchers.IO) {
                    // Mode 0 is Context.MODE_PRIVATE, so the cache is overwritten even when the
                    // fresh list equals the cached one.
                    openFileOutput("cache_${lotteryKey}.json", 0).bufferedWriter().use { it.write(gson.toJson(fresh)) }
                }
                // Compared with List equality, element by element, so an unchanged result leaves
                // the cached display and its refresh schedule in place.
                if (fresh != cachedData) {
                    val items = fresh.map { it.toKL8Item() }.sortedBy { it.issue }
                    // return@launch ends the whole coroutine here.
                    if (items.isEmpty()) { hideLoading(); Toast.makeText(this@KL8Activity, "暂无数据", Toast.LENGTH_SHORT).show(); return@launch }
                    rawDataList = fresh
                    currentItems = items
                    if (isLayoutMeasured) setupDisplay(items) else pendingData = items
                    updateFooterInfo(fresh, items)
                    AutoRefreshHelper.schedule(this@KL8Activity, AutoRefreshHelper.LotteryType.KL8) { showLoading("开奖数据更新中…"); loadData() }
                }
            } catch (e: Exception) {
                // With a cache present, a failed fetch is silent and the cached chart stays on
                // screen.
                if (cachedData == null) { hideLoading(); Toast.makeText(this@KL8Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Example with density 2, content 2000x1000, a 100 px title and an 88 px footer: availableH is
     * 812, minRowHPx is 32, maxDataRows is min(25 - 4, 30) = 21, totalRows is 25, rowH is 32 and
     * extra is 12; issueW is 60 and cellW is 1940 / 80 = 24.25.
     */
    private fun setupDisplay(allData: List<KL8Item>) {
        val screenW = realContentWidth
        val screenH = realContentHeight
        val dp = resources.displayMetrics.density

        // Title bar and footer bar heights (normal title or fancy title)
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // Uses measured bar heights when available and falls back to 50 dp or 56 dp when a visible
        // bar has not been laid out yet.
        val titleH = when {
            titleBar.visibility != View.GONE -> 
                if (titleBar.height > 0) titleBar.height else (50 * dp).toInt()
            fancyTitleBar?.visibility == View.VISIBLE -> 
                if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * dp).toInt()
            else -> 0
        }
        val footerBar = findViewById<View>(R.id.footerBar)
        val footerH = if (footerBar.height > 0) footerBar.height else (44 * dp).toInt()

        // Height left after the title and footer bars
        val availableH = screenH - titleH - footerH

        // Maximum number of data rows that fit at the minimum row height
        val minRowHPx = (MIN_ROW_HEIGHT_DP * dp).toInt()
        // Subtracts 2 for the header rows and 2 for the extra rows the data area gets below.
        val maxDataRows = if (getDisplayConfig().displayRows > 0) getDisplayConfig().displayRows else minOf(availableH / minRowHPx - 2 - 2, MAX_DISPLAY_ROWS)

        // coerceAtLeast(1) keeps at least one row when the available height is small or even
        // negative.
        val dataRows = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // Items are sorted by ascending issue, so takeLast keeps the newest draws.
        val finalData = allData.takeLast(dataRows)

        // Total rows = data rows + 4 (two of them form the header)
        val totalRows = dataRows + 2 + 2
        val rowH = availableH / totalRows
        val extra = availableH - rowH * totalRows  // Remaining pixels, given to the header

        // Issue column and number cell widths
        val issueW = (screenW * 0.03f).toInt().coerceIn((24 * dp).toInt(), (50 * dp).toInt())
        val gridW = screenW - issueW
        val cellW = gridW / TOTAL_WEIGHT.toFloat()

        // Text sizes
        val dataTextSize = rowH * 0.92f
        val headerTextSize = rowH * 0.62f

        Log.d(TAG, "screen=${screenW}x${screenH} rows=$totalRows rowH=$rowH showMiss=${getDisplayConfig().showMissCount} showRec=${getDisplayConfig().showRecommend}")

        // Header
        createHeader(headerTextSize, cellW, issueW, rowH, extra)

        // Data rows
        val hotCold = calculateHotCold(finalData)
        recyclerView.adapter = KL8Adapter(finalData, hotCold, dataTextSize, cellW, rowH, issueW, getDisplayConfig().showMissCount)

        // Fix the height of the data area (data rows + 2 rows)
        val dataAreaH = (dataRows + 2) * rowH
        val frame = findViewById<FrameLayout>(R.id.dataFrame)
        frame.layoutParams = (frame.layoutParams as LinearLayout.LayoutParams).also {
            it.height = dataAreaH
            it.weight = 0f
        }
        val rv = recyclerView.layoutParams as FrameLayout.LayoutParams
        rv.height = dataAreaH
        recyclerView.layoutParams = rv

        // Scroll to the last (newest) issue
        recyclerView.post { recyclerView.scrollToPosition(finalData.size - 1) }
        hideLoading()

    }

    // ==================== Header ====================
    // Header height is two rows plus the leftover pixels
    private fun createHeader(
        headerTextSize: Float,
        cellW: Float,
        issueW: Int,
        rowH: Int,
        extra: Int
    ) {
        val headerH = rowH * 2 + extra
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // The existing params object is changed in place, and requestLayout makes the change take
        // effect.
        headerContainer.layoutParams.height = headerH
        headerContainer.requestLayout()

        // Issue column: fixed width, no weight
        val tvIssue = findViewById<TextView>(R.id.headerIssue)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueW
            height = LinearLayout.LayoutParams.MATCH_PARENT
            weight = 0f
        }; tvIssue.setIncludeFontPadding(false); tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize)
        tvIssue.gravity = Gravity.CENTER; tvIssue.setTextColor(Color.parseColor("#333333"))
        tvIssue.setTypeface(null, Typeface.NORMAL)
        tvIssue.background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, Color.parseColor("#AAAAAA")) }
        tvIssue.requestLayout()

        // Middle area: one weight unit per number
        val headerMiddle = findViewById<LinearLayout>(R.id.headerMiddle)
        (headerMiddle.layoutParams as LinearLayout.LayoutParams).apply {
            // Width 0 with weight 80 gives the middle area all the width left after the fixed
            // issue column.
            width = 0
            weight = TOTAL_WEIGHT.toFloat()
        }
        headerMiddle.requestLayout()

        // Zone-name row takes the leftover pixels
        val zoneRow = findViewById<LinearLayout>(R.id.headerZoneNameRow)
        zoneRow.layoutParams.height = rowH + extra
        zoneRow.requestLayout()

        // Number row
        val numRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        numRow.layoutParams.height = rowH
        numRow.requestLayout()

        // One text scale for all zones, measured on a two-digit number ("00"),
        // so that wide numbers do not overlap the cell borders
        val dummyPaint = Paint().apply {
            this.textSize = headerTextSize
            this.typeface = Typeface.DEFAULT_BOLD
        }
        val maxAllowedW = cellW * 0.92f
        val widest2DigitPx = dummyPaint.measureText("00")
        val fixedScaleX = (maxAllowedW / widest2DigitPx).coerceIn(0.2f, 2.0f)

        // Zone-name cells: background color and border
        for (zi in 0 until NUM_ZONES) {
            // Children that are not BorderTextView are skipped rather than causing a failure.
            val tv = zoneRow.getChildAt(zi) as? BorderTextView ?: continue
            tv.background = GradientDrawable().apply {
                setColor(ZONE_BG_COLORS[zi])
                setStroke(1, Color.parseColor("#CCCCCC"))
            }
        }

        // Number cells: 10 per zone, all with the same text scale
        val headerNumIds = intArrayOf(
            R.id.headerNums1, R.id.headerNums2, R.id.headerNums3, R.id.headerNums4,
            R.id.headerNums5, R.id.headerNums6, R.id.headerNums7, R.id.headerNums8
        )

        for (zi in 0 until NUM_ZONES) {
            val numContainer = findViewById<LinearLayout>(headerNumIds[zi])
            // Cleared first because setupDisplay runs again on every data change, and old cells
            // would otherwise pile up.
            numContainer.removeAllViews()
            val color = ZONE_COLORS[zi]; val bgColor = ZONE_BG_COLORS[zi]
            val start = ZONE_START[zi]

            for (i in 0 until CELLS_PER_ZONE) {
                val tv = android.widget.TextView(this).apply {
                    // Each cell has weight 1 inside its zone container, so the ten cells share the
                    // zone width equally.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = (start + i).toString()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize)
                    setTextColor(color)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    setSingleLine(true)
                    setIncludeFontPadding(false)
                    setPadding(0, 0, 0, 0)
                    setTypeface(null, Typeface.NORMAL)
                    textScaleX = fixedScaleX   // same scale in every zone
                    background = GradientDrawable().apply {
                        setColor(bgColor)
                        setStroke(1, Color.parseColor("#CCCCCC"))
                    }
                }
                numContainer.addView(tv)
            }
        }
    }

    // ==================== Hot / cold numbers ====================
    data class HotColdNumbers(val hotNums: IntArray, val coldNums: IntArray)

    /**
     * Arrays have 81 slots so number n uses index n, with slot 0 unused. hotNums holds each
     * number's count in the window, and coldNums holds draws since it last appeared. Example with
     * 21 rows: a number last seen at index 17 gets 20 - 17 = 3, and one never seen gets 21. Values
     * outside 1..80 are ignored.
     */
    private fun calculateHotCold(data: List<KL8Item>): HotColdNumbers {
        val freq = IntArray(81)
        val last = IntArray(81) { -1 }
        data.forEachIndexed { i, item -> item.nums.forEach { n -> val n_int = n.toInt(); if (n_int in 1..80) { freq[n_int]++; last[n_int] = i } } }

        val last_idx = data.size - 1
        val cold_nums = IntArray(81)
        for (num in 1..80){
            cold_nums[num] = if (last[num] == -1) data.size else (last_idx - last[num])
        }
        return HotColdNumbers(freq, cold_nums)
    }

    /**
     * Receives all loaded items, not only the displayed rows, so recommendations use the whole
     * fetched window.
     */
    private fun updateFooterInfo(rawList: List<KL8Data>, items: List<KL8Item> ) {
        runOnUiThread {
            updateSales(rawList)
            updatePrizePool(rawList)

            // Show or clear the recommended numbers according to the configuration switch
            if (getDisplayConfig().showRecommend) {
                displayRecommendedNumbers(items)
            } else {
                layoutRecommend.removeAllViews()
            }
        }
    }

    private fun updateSales(list: List<KL8Data>) {
        // The newest draw (by issue) with positive sales is used; zero or negative entries are
        // skipped.
        val lastWithSales = list.sortedByDescending { it.issue_no }.firstOrNull { it.sales > 0 }
        tvSales.text = "全国销售额：" + formatSalesAmount(lastWithSales?.sales ?: 0L)
    }

    /**
     * Examples: 123,456,789 gives "1.23亿元"; 56,789 gives "6万元" because %.0f rounds 5.6789; 800
     * gives "800元"; zero or less gives "--".
     */
    private fun formatSalesAmount(sales: Long): String {
        return when {
            sales >= 100_000_000 -> "%.2f亿元".format(sales / 100_000_000.0)
            sales >= 10_000 -> "%.0f万元".format(sales / 10_000.0)
            sales > 0 -> "${sales}元"
            else -> "--"
        }
    }

    /**
     * Uses the newest issue with a positive pool. The amount is always shown in units of
     * 100,000,000, so 250,000,000 reads "2.50亿元".
     */
    private fun updatePrizePool(list: List<KL8Data>) {
        val lastWithPool = list.sortedByDescending { it.issue_no }.firstOrNull { it.actualPrizePool > 0 }
        val pool = lastWithPool?.actualPrizePool ?: 0.0
        tvPrizePool.text = if (pool > 0) "奖池奖金：%.2f亿元".format(pool / 100_000_000.0) else "奖池奖金：--"
    }

    // ==================== Recommended numbers ====================
    // Score = 50% frequency + 30% recency-weighted frequency + 20% miss length; top 20, sorted
    private fun generateRecommendedNumbers(items: List<KL8Item>): List<Int> {
        val total = items.size
        if (total == 0) return (1..20).toList()

        val freq = IntArray(81)
        val hotScore = DoubleArray(81)
        val lastPos = IntArray(81) { -1 }
        items.forEachIndexed { idx, item ->
            val weight = 1.0 + 2.0 * idx / total
            item.nums.forEach { n ->
                n.toInt().takeIf { it in 1..80 }?.let { num ->
                    freq[num]++
                    hotScore[num] += weight
                    lastPos[num] = idx
                }
            }
        }
        val missScore = DoubleArray(81)
        for (n in 1..80) missScore[n] = if (lastPos[n] >= 0) (total - 1 - lastPos[n]).toDouble() / total else 1.0

        val maxFreq = freq.maxOrNull()?.toDouble()?.coerceAtLeast(1.0) ?: 1.0
        val maxHot = hotScore.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0

        // sortedByDescending is stable, so among equal scores the lower numbers win. The top 20
        // are then returned in ascending order.
        return (1..80).map { n ->
            Pair(n, 0.5 * (freq[n] / maxFreq) + 0.3 * (hotScore[n] / maxHot) + 0.2 * missScore[n])
        }
            .sortedByDescending { it.second }
            .take(20).map { it.first }.sorted()
    }

    /**
     * The circle diameter is 98% of half the footer height, clamped to 14..20 dp. A footer not yet
     * laid out has height 0 and gets 14 dp.
     */
    private fun displayRecommendedNumbers(items: List<KL8Item>) {
        layoutRecommend.removeAllViews()
        val numbers = generateRecommendedNumbers(items)
        val dp = resources.displayMetrics.density

        // Circle size follows half the footer height, limited to 14..20 dp
        val footerH = findViewById<View>(R.id.footerBar).height
        val lineHeight = footerH / 2
        val circleSize = (lineHeight * 0.98f).toInt().coerceIn((14 * dp).toInt(), (20 * dp).toInt())

        val marginPx = (1 * dp).toInt()

        numbers.forEach { num ->
            layoutRecommend.addView(createCircledNumberView(num, circleSize, marginPx))
        }
    }
    private fun createCircledNumberView(number: Int, sizePx: Int, marginPx: Int): TextView {
        // Numbers 1..10 map to zone 0 and 71..80 to zone 7; the clamp keeps any other value inside
        // the color array.
        val colorIndex = ((number - 1) / 10).coerceIn(0, 7)
        val bgColor = ZONE_COLORS[colorIndex]
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                setMargins(marginPx, 0, marginPx, 0)
            }
            gravity = Gravity.CENTER; text = number.toString()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * 0.62f)
            setTypeface(null, Typeface.NORMAL); setIncludeFontPadding(false); setPadding(0, 0, 0, 0)

            // Two- and three-digit labels are squeezed horizontally when their measured width
            // exceeds 82% of the diameter.
            if (number >= 10) {
                val p = Paint().apply { textSize = sizePx * 0.52f; typeface = Typeface.DEFAULT_BOLD }
                val tw = p.measureText(number.toString())
                val maxW = sizePx * 0.82f
                if (tw > maxW) { textScaleX = maxW / tw }
            }
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(bgColor) }
        }
    }
    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades out over 300 ms, then hides the overlay and restores alpha to 1 so the next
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

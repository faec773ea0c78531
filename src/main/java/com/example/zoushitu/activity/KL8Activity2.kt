/*
 * Shows a landscape grid of recent KL8 draws across 80 numbered cells in 8 zones of 10, with a
 * two-row header, per-number hit and gap statistics handed to KL8Adapter2, and a footer with
 * sales, prize pool and 20 recommended numbers. onCreate checks the local license, binds views,
 * applies display settings and registers a one-shot layout listener that records the content size.
 * loadData first applies a JSON cache and then a network result, and each accepted list goes
 * either straight to setupDisplay or, before the size is known, into pendingData for the listener
 * to apply. setupDisplay derives one row height from the measured height and uses it to size the
 * header, the adapter cells and the data frame. AutoRefreshHelper callbacks re-enter loadData, and
 * onDestroy cancels them.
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
import com.example.zoushitu.adapter.KL8Adapter2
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

/**
 * lotteryKey is "kl8", which names the cache file "cache_kl8.json" read and written by loadData.
 */
class KL8Activity2 : BaseLotteryActivity() {
    override val lotteryKey = LOTTERY_KEY

    private lateinit var recyclerView      : RecyclerView
    private lateinit var tvSales           : TextView
    private lateinit var tvTime            : TextView
    private lateinit var tvDate            : TextView
    private lateinit var tvCountdown       : TextView
    private lateinit var tvPrizePool       : TextView
    private lateinit var layoutRecommend   : LinearLayout

    private var rawDataList     : List<KL8Data> = emptyList()
    private var currentItems    : List<KL8Item> = emptyList()
    /**
     * The width and height are filled once by the global layout listener; isLayoutMeasured guards
     * every setupDisplay call, and pendingData holds the latest items that arrived before
     * measurement.
     */
    private var realContentWidth  = 0
    private var realContentHeight = 0
    private var isLayoutMeasured  = false
    private var pendingData       : List<KL8Item>? = null
    private var loadingOverlay    : FrameLayout? = null
    private var tvLoadingHint     : TextView? = null
    private var titleBar          : View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces landscape and keeps the screen on; the fullscreen flag set here may be cleared
        // again by applyDisplayConfig when screenMode is "half".
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_kl8_2)

        // 二维码浮层
        setupQrOverlay()

        // The QR overlay is set up before this check, but on a failed license the activity
        // finishes before any view binding, loading or countdown starts.
        if (!checkAuth()) { finish(); return }

        // 加载遮罩（数据就绪后淡出）
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        titleBar = findViewById(R.id.titleBar)
        tvDate          = findViewById(R.id.tvDate)
        tvTime          = findViewById(R.id.tvTime)
        tvCountdown     = findViewById(R.id.tvCountdown)
        tvPrizePool     = findViewById(R.id.tvPrizePool)
        tvSales         = findViewById(R.id.tvSales)
        layoutRecommend = findViewById(R.id.layoutRecommend)
        recyclerView    = findViewById(R.id.recyclerView)

        // The user cannot drag the list; instead the number of rows is chosen in setupDisplay so
        // that all of them fit the measured height.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        // The adapter is replaced as a whole on each setupDisplay call, so fixed size and no item
        // animator avoid change animations between data sets.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // Title bar visibility must be settled before the first layout, because setupDisplay reads
        // which bar is visible and its height.
        applyDisplayConfig()

        val rootContent = findViewById<LinearLayout>(R.id.contentLayout)
        // Fires on each layout pass until the content has a nonzero size, then removes itself, so
        // the size is captured only once and later resizes are not picked up; any items parked by
        // loadData are applied at that moment.
        rootContent.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = rootContent.width; val h = rootContent.height
                    if (w > 0 && h > 0) {
                        rootContent.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        realContentWidth  = w; realContentHeight = h; isLayoutMeasured = true
                        pendingData?.let { setupDisplay(it); pendingData = null }
                    }
                }
            }
        )

        loadData()
        LotteryCountdownHelper.start(this, tvCountdown,
            LotteryCountdownHelper.LotteryType.KL8)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scheduled refresh so its callback cannot call showLoading and loadData after
        // the activity is destroyed.
        AutoRefreshHelper.cancel()
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // Passes only when a license exists and its status is exactly "active"; any other status
        // shows a long toast and returns false.
        return if (license != null && license.status == "active") true
        else { Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show(); false }
    }

    private fun applyDisplayConfig() {
        val normalBar = findViewById<View?>(R.id.titleBar)
        val fancyBar  = findViewById<View?>(R.id.fancyTitleBar)
        val style = getDisplayConfig().titleStyle
        // "fancy" shows the second bar and runs the clock in tvDate_fan, "none" hides both bars
        // and starts no clock, and any other value, unknown ones included, shows the normal bar
        // with the clock in tvDate.
        when {
            style == "fancy" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility  = View.VISIBLE
                // 样式2信息标签
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式2"
                // 样式2用 tvDate_fan 显示时钟
                val tvDateFan = findViewById<TextView>(R.id.tvDate_fan)
                setClockJob(ClockTextHelper.start(this, tvDateFan))
            }
            style == "none" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility  = View.GONE
            }
            else -> {
                normalBar?.visibility = View.VISIBLE
                fancyBar?.visibility  = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
        // Only "half" leaves the status bar visible; every other screenMode re-adds the fullscreen
        // flag set in onCreate.
        if (getDisplayConfig().screenMode == "half")
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // 推荐栏显示控制
        val tvRecommendLabel = findViewById<TextView?>(R.id.tvRecommendLabel)
        // Only the label is toggled here; the recommended numbers themselves are filled by
        // updateFooterInfo, and only when showRecommend is true.
        tvRecommendLabel?.visibility = if (getDisplayConfig().showRecommend) View.VISIBLE else View.GONE
    }

    // ==================== 数据加载（缓存 + 后台刷新） ====================
    private fun loadData() {
        val gson  = Gson()
        val key   = lotteryKey

        // Two steps run in order on the main thread, with file and network work moved to the IO
        // dispatcher: apply the cache if present, then fetch, rewrite the cache and apply the
        // fresh list only if it differs.
        lifecycleScope.launch {
            // Step1: 读缓存（如有）
            val cached: List<KL8Data>? = withContext(Dispatchers.IO) {
                // Any failure, such as a missing file or malformed JSON, yields null and simply
                // skips the cache step.
                try {
                    val fis = openFileInput("cache_${key}.json")
                    val json = fis.bufferedReader().readText()
                    val type = TypeToken
                        .getParameterized(List::class.java, KL8Data::class.java).type
                    gson.fromJson(json, type)
                } catch (e: Exception) { null }
            }

            if (cached != null) {
                // Sorting ascending by issue puts the newest draw last, which setupDisplay relies
                // on through takeLast and the final scroll position.
                val cachedItems = cached.map { it.toKL8Item() }.sortedBy { it.issue }
                if (cachedItems.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity2, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    rawDataList  = cached
                    currentItems = cachedItems
                    if (isLayoutMeasured) setupDisplay(cachedItems)
                    else pendingData = cachedItems
                    updateFooterInfo(cached, cachedItems)
                    // The refresh callback shows the overlay again and restarts loadData, which
                    // reapplies the cache and then fetches again.
                    AutoRefreshHelper.schedule(this@KL8Activity2, AutoRefreshHelper.LotteryType.KL8) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                }
            }

            // Step2: 后台刷新，写缓存
            try {
                val fresh = withContext(Dispatchers.IO) {
                    // Requests at most 50 records; the cache is overwritten before comparing, so a
                    // later launch starts from this response.
                    LotteryApi.getKL8Compat(DeviceUtil.getDeviceCode(this@KL8Activity2), limit = 50).list
                }
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_${key}.json", Context.MODE_PRIVATE)
                        .bufferedWriter().use { it.write(gson.toJson(fresh)) }
                }
                // List equality compares elements with KL8Data equals; when the cache is null this
                // always differs, and when the lists are equal the cached display and its refresh
                // schedule are left as they are.
                if (fresh != cached) {
                    val freshItems = fresh.map { it.toKL8Item() }.sortedBy { it.issue }
                    if (freshItems.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@KL8Activity2, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        rawDataList  = fresh
                        currentItems = freshItems
                        if (isLayoutMeasured) setupDisplay(freshItems)
                        else pendingData = freshItems
                        updateFooterInfo(fresh, freshItems)
                        AutoRefreshHelper.schedule(this@KL8Activity2, AutoRefreshHelper.LotteryType.KL8) {
                            showLoading("开奖数据更新中…")
                            loadData()
                        }
                    }
                }
            } catch (e: Exception) {
                // A network or cache-write failure is reported only when nothing was shown from
                // cache; otherwise the cached view stays silently.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity2, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ==================== 核心布局算法 ====================
    private fun setupDisplay(allData: List<KL8Item>) {
        // Sizes come from the one-time measurement of contentLayout, so this must run only after
        // isLayoutMeasured is true.
        val screenW = realContentWidth; val screenH = realContentHeight
        val density = resources.displayMetrics.density

        // 标题栏根据可见性取高度（都不可见时为0）
        val titleBar     = findViewById<View>(R.id.titleBar)
        val fancyBar     = findViewById<View?>(R.id.fancyTitleBar)
        val titleVisible = titleBar.visibility != View.GONE
        val fancyVisible = fancyBar?.visibility == View.VISIBLE
        // Uses the real bar height once laid out, otherwise 50dp for the normal bar or 56dp for
        // the second bar; an INVISIBLE normal bar still counts, because only GONE is excluded.
        val titleH = when {
            titleVisible -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyVisible -> if ((fancyBar?.height ?: 0) > 0) fancyBar!!.height else (56 * density).toInt()
            else         -> 0
        }
        val footerH = findViewById<View>(R.id.footerBar).let {
            if (it.height > 0) it.height else (44 * density).toInt()
        }
        // availH is split between the two header rows and the data frame below.
        val availH = screenH - titleH - footerH

        val minRowHPx  = (MIN_ROW_HEIGHT_DP * density).toInt()
        // resolveMaxDataRows receives the configured row count, the available height, the minimum
        // row height in pixels, 4 reserved rows and the cap of 30.
        val maxDataRows = resolveMaxDataRows(
            getDisplayConfig().displayRows, availH, minRowHPx,
            4, MAX_DISPLAY_ROWS)
        // At least one row is kept even for an empty list; takeLast keeps the newest draws because
        // the list is sorted ascending.
        val dataCount  = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val displayData = allData.takeLast(dataCount)
        // The 4 extra rows are the 2 header rows plus the 2 rows the data frame gets beyond
        // dataCount.
        val totalRows  = dataCount + 4

        // For example availH 1000 with 20 data rows gives 24 rows, rowH 41 and remainder 16, and
        // the header absorbs that remainder so nothing is left unused.
        val rowH        = availH / totalRows
        val remainder   = availH - rowH * totalRows
        // The issue column takes 3% of the width clamped to 24..50dp; at 1920px and density 2 it
        // is 57px, leaving 1863px, or about 23.3px per cell.
        val issueW      = (screenW * 0.03f).toInt().coerceIn((24*density).toInt(), (50*density).toInt())
        val dataFrameW  = screenW - issueW
        val cellW       = dataFrameW.toFloat() / TOTAL_CELLS
        // Cell digits use 92% of the row height and header digits 62%; the header compensates for
        // width with textScaleX.
        val cellTextPx  = rowH * 0.92f
        val headerTextPx = rowH * 0.62f

        Log.d(TAG, "screen=${screenW}x${screenH} availH=$availH " +
                "rows=$totalRows rowH=$rowH issueW=$issueW cellW=$cellW dataCount=$dataCount")
        createHeader(headerTextPx, cellW, issueW, rowH, remainder)

        val hotCold = calculateHotCold(displayData)
        recyclerView.adapter = KL8Adapter2(
            displayData, hotCold, cellTextPx, cellW, rowH, issueW,
            getDisplayConfig().showMissCount)

        // Header plus this frame add up to availH exactly: (2·rowH + remainder) + (dataCount +
        // 2)·rowH. A weight of 0 makes LinearLayout honour the fixed height.
        val dataAreaH = (dataCount + 2) * rowH
        findViewById<FrameLayout>(R.id.dataFrame).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { height = dataAreaH; weight = 0f }
        }
        recyclerView.apply { layoutParams = (layoutParams as FrameLayout.LayoutParams).apply { height = dataAreaH } }
        // Posted so the scroll runs after the new adapter's layout, leaving the newest row at the
        // bottom in view.
        recyclerView.post { recyclerView.scrollToPosition(displayData.size - 1) }
        hideLoading()
    }

    // ==================== 标题区（2行） ====================
    private fun createHeader(textPx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        // The zone-name row takes rowH plus the remainder, so the header's two rows fill exactly
        // headerH.
        val headerH = 2 * rowH + remainder
        findViewById<LinearLayout>(R.id.headerContainer).apply {
            layoutParams.height = headerH; requestLayout()
        }

        findViewById<TextView>(R.id.headerIssue).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueW; height = LinearLayout.LayoutParams.MATCH_PARENT; weight = 0f
            }
            includeFontPadding = false; setPadding(0,0,0,0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
            gravity = Gravity.CENTER; setTextColor(Color.parseColor("#333333")); setTypeface(null, Typeface.BOLD)
            background = GradientDrawable().apply {
                setColor(Color.WHITE); setStroke(1, Color.parseColor("#AAAAAA"))
            }
            requestLayout()
        }

        findViewById<LinearLayout>(R.id.headerMiddle).apply {
            // Width 0 with a weight lets this block share the row's width by weight beside the
            // issue column, which has a fixed issueW and weight 0.
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = TOTAL_CELLS.toFloat() }
            requestLayout()
        }

        findViewById<LinearLayout>(R.id.headerZoneNameRow).apply {
            layoutParams.height = rowH + remainder; requestLayout()
        }
        findViewById<LinearLayout>(R.id.headerNumberRow).apply {
            layoutParams.height = rowH; requestLayout()
        }

        // 用更宽的"00"测量，确保两位数也能等宽显示
        val textPaint = Paint().apply { this.textSize = textPx; typeface = Typeface.DEFAULT_BOLD }
        // One scale, measured on "00", is used for every number cell so all of them look equally
        // wide; for example cellW 23.3 and a "00" width of 40px give 21.4/40 ≈ 0.54, clamped to
        // 0.2..2.0.
        val zoneNameScaleX = ((cellW * 0.92f) / textPaint.measureText("00")).coerceIn(0.2f, 2.0f)

        val zoneNameRow = findViewById<LinearLayout>(R.id.headerZoneNameRow)
        for (i in 0 until zoneNameRow.childCount) {
            val tv = zoneNameRow.getChildAt(i)
            // Only BorderTextView children among the first 8 get a zone background, each drawn
            // with the dark left boundary.
            if (tv is BorderTextView && i < NUM_ZONES)
                tv.background = cellBg(ZONE_BG_COLORS[i], isZoneBoundary = true)
        }

        var zIdx = 0
        val numViews = intArrayOf(R.id.headerNums1, R.id.headerNums2, R.id.headerNums3, R.id.headerNums4,
            R.id.headerNums5, R.id.headerNums6, R.id.headerNums7, R.id.headerNums8)
        for (viewId in numViews) {
            val rowView   = findViewById<LinearLayout>(viewId)
            // Cells are rebuilt on every call, so removing the old ones stops repeated
            // setupDisplay calls from stacking duplicate cells.
            rowView.removeAllViews()
            val textColor = ZONE_COLORS[zIdx]
            val bgColor   = ZONE_BG_COLORS[zIdx]
            val startNum  = ZONE_START[zIdx]
            for (i in 0 until CELLS_PER_ZONE) {
                // Only the first cell of each zone, for example 31 in the fourth zone, gets the
                // dark left edge that marks the zone boundary.
                val isZb = (i == 0)
                TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = "${startNum + i}"
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                    setTextColor(textColor); gravity = Gravity.CENTER
                    maxLines = 1; isSingleLine = true
                    includeFontPadding = false; setPadding(0, 0, 0, 0)
                    setTypeface(null, Typeface.BOLD)
                    this.textScaleX = zoneNameScaleX
                    background = cellBg(bgColor, isZb)
                }.let { rowView.addView(it) }
            }
            zIdx++
        }
    }

    /**
     * A plain cell is its fill with a 1px grid stroke. A boundary cell puts a dark full-size layer
     * under that cell, inset 1px from the left, so a 1px dark strip shows on the left edge.
     */
    private fun cellBg(fill: Int, isZoneBoundary: Boolean = false): Drawable {
        val normal = GradientDrawable().apply {
            setColor(fill); setStroke(1, colorGrid)
        }
        if (!isZoneBoundary) return normal
        val dark = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(dark, normal)).apply {
            setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * Both arrays are indexed by number 1..80, and index 0 is unused.
     */
    data class HotColdNumbers(val hotNums: IntArray, val coldNums: IntArray)

    private fun calculateHotCold(data: List<KL8Item>): HotColdNumbers {
        /**
         * hotNums counts how often each number appears; coldNums counts draws since its last hit,
         * or data.size if it never appeared. With 20 draws and a last hit at index 17, the value
         * is 19 − 17 = 2. Values outside 1..80 are ignored.
         */
        val freq = IntArray(TOTAL_WEIGHT + 1); val last = IntArray(TOTAL_WEIGHT + 1) { -1 }
        data.forEachIndexed { i, item -> item.nums.forEach { n ->
            val ni = n.toInt(); if (ni in 1..TOTAL_WEIGHT) { freq[ni]++; last[ni] = i }
        }}
        val maxIdx = data.size - 1
        return HotColdNumbers(freq, IntArray(TOTAL_WEIGHT + 1) { if (it == 0) 0 else if (last[it] == -1) data.size else maxIdx - last[it] })
    }

    // ==================== 底部动态信息区 ====================
    private fun updateFooterInfo(rawList: List<KL8Data>, items: List<KL8Item>) {
        // Callers already run on the main thread, where runOnUiThread executes the block at once.
        runOnUiThread {
            updateSales(rawList); updatePrizePool(rawList)
            if (getDisplayConfig().showRecommend) displayRecommendedNumbers(items)
        }
    }

    // 从最新一期取销售额（最后非0值）
    private fun updateSales(list: List<KL8Data>) {
        // Takes the newest positive value (by issue). When all values are zero the
        // label shows "--".
        val latestSalesRaw = list.sortedByDescending { it.issue_no }.firstOrNull { it.sales > 0 }?.sales ?: 0L
        tvSales.text = "全国销售额：${formatSalesAmount(latestSalesRaw)}"
    }

    // 销售额格式化：元 → 亿元/万元
    private fun formatSalesAmount(sales: Long): String = when {
        // For example 123456789 becomes "1.23亿元", and 56789 becomes "6万元" because %.0f rounds
        // 5.6789.
        sales >= 1_0000_0000L -> "%.2f亿元".format(sales / 1_0000_0000.0)
        sales >= 1_0000L      -> "%.0f万元".format(sales / 1_0000.0)
        sales > 0L            -> "${sales}元"
        else                  -> "--"
    }

    // 从最新一期取奖池（最后非0值）
    private fun updatePrizePool(list: List<KL8Data>) {
        // The newest positive pool is shown in units of 1e8 with two decimals, so 250000000
        // becomes "2.50亿元"; if none is positive the label shows "--".
        val pool = list.sortedByDescending { it.issue_no }.firstOrNull { it.actualPrizePool > 0 }?.actualPrizePool ?: 0.0
        tvPrizePool.text = if (pool > 0) "奖池奖金：%.2f亿元".format(pool / 1_0000_0000.0) else "奖池奖金：--"
    }

    /**
     * Each number is scored as 0.5 × normalized frequency + 0.3 × normalized recency-weighted
     * count + 0.2 × overdue fraction; the top 20 are returned in ascending order, and an empty
     * list returns 1..20.
     */
    private fun generateRecommendedNumbers(items: List<KL8Item>): List<Int> {
        val totalDraws = items.size
        if (totalDraws == 0) return (1..20).toList()

        val globalFreq    = IntArray(TOTAL_WEIGHT + 1)
        val recencyWeight = DoubleArray(TOTAL_WEIGHT + 1)
        val lastSeen      = IntArray(TOTAL_WEIGHT + 1) { -1 }

        items.forEachIndexed { idx, item ->
            val w = 1.0 + (idx.toDouble() / totalDraws) * 2.0
            item.nums.forEach { n ->
                val ni = n.toInt()
                if (ni in 1..TOTAL_WEIGHT) { globalFreq[ni]++; recencyWeight[ni] += w; lastSeen[ni] = idx }
            }
        }
        // Draws since the last hit divided by the total, so with 50 draws and a last hit at index
        // 40 the score is 9/50 = 0.18; a number never seen scores 1.0.
        val overdueScore = DoubleArray(TOTAL_WEIGHT + 1) { i ->
            if (i == 0) 0.0 else if (lastSeen[i] >= 0) (totalDraws - 1 - lastSeen[i]).toDouble() / totalDraws else 1.0
        }
        // The maxima are forced to at least 1, so the divisions below never divide by zero.
        val maxFreq = globalFreq.maxOrNull()?.toDouble()?.coerceAtLeast(1.0) ?: 1.0
        val maxRec  = recencyWeight.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
        val scored  = (1..TOTAL_WEIGHT).map { n ->
            val nf = globalFreq[n].toDouble() / maxFreq
            val nr = recencyWeight[n] / maxRec; val no = overdueScore[n]
            n to (0.5 * nf + 0.3 * nr + 0.2 * no)
        }
        // The stable descending sort keeps ascending number order among equal scores, so lower
        // numbers win ties for the 20 slots.
        return scored.sortedByDescending { it.second }.take(20).map { it.first }.sorted()
    }

    private fun displayRecommendedNumbers(items: List<KL8Item>) {
        layoutRecommend.removeAllViews()
        val recommended = generateRecommendedNumbers(items)
        val density  = resources.displayMetrics.density
        // Half of the footer height sets the circle size; before the footer is laid out this is 0,
        // and the clamp to 14..20dp keeps the circles visible.
        val footerRowH = findViewById<View>(R.id.footerBar).height / 2
        val sizePx   = (footerRowH * 0.98f).toInt().coerceIn((14 * density).toInt(), (20 * density).toInt())
        val marginPx = (1 * density).toInt()
        for (num in recommended) layoutRecommend.addView(createCircledNumberView(num, sizePx, marginPx))
    }

    private fun createCircledNumberView(number: Int, sizePx: Int, marginPx: Int): TextView {
        // The zone index is (number − 1) / 10 clamped to 0..7, so 37 maps to zone 3 and takes that
        // zone's text colour as its circle fill.
        val zone   = ((number - 1) / CELLS_PER_ZONE).coerceIn(0, NUM_ZONES - 1)
        val bgColor = ZONE_COLORS[zone]
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply { setMargins(marginPx, 0, marginPx, 0) }
            gravity    = Gravity.CENTER
            text       = number.toString()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * 0.62f)
            setTypeface(null, Typeface.BOLD)
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // 两位数字号缩放，确保不溢出圆区
            if (number >= 10) {
                val paint  = Paint().apply { textSize = sizePx * 0.52f; typeface = Typeface.DEFAULT_BOLD }
                val textW  = paint.measureText(number.toString())
                val maxW   = sizePx * 0.82f
                if (textW > maxW) textScaleX = maxW / textW
            }
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(bgColor)
            }
        }
    }

    // ==================== 加载遮罩 ====================
    private fun showLoading(hint: String = "数据加载中…") {
        // The overlay opacity is already 1 here, because hideLoading restores alpha at the end of
        // its fade.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300ms, then sets the overlay to GONE and resets alpha so the next
        // showLoading is fully opaque.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE; overlay.alpha = 1f
        }.start()
    }


    companion object {
        private const val TAG = "KL8Activity2"
        private const val LOTTERY_KEY = "kl8"
        private const val NUM_ZONES = 8
        private const val CELLS_PER_ZONE = 10
        private const val TOTAL_CELLS = NUM_ZONES * CELLS_PER_ZONE   // 80
        /**
         * TOTAL_WEIGHT equals the 80 cells and sizes every per-number array, so numbers 1..80
         * index them directly.
         */
        const val TOTAL_WEIGHT = TOTAL_CELLS
        private const val MAX_DISPLAY_ROWS = 30
        private const val MIN_ROW_HEIGHT_DP = 16
        private val colorGrid = Color.parseColor("#CCCCCC")
        private val colorGridDark = Color.parseColor("#333333")
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0")
        )
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF")
        )
        /**
         * The start number of each zone; each header row shows startNum to startNum + 9.
         */
        val ZONE_START = intArrayOf(1, 11, 21, 31, 41, 51, 61, 71)
        val ZONE_NAMES = arrayOf("一区(01-10)","二区(11-20)","三区(21-30)","四区(31-40)",
            "五区(41-50)","六区(51-60)","七区(61-70)","八区(71-80)")

    }
}

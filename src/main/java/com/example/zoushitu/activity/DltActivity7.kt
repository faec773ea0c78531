/*
 * Shows a full-screen trend chart for the "dlt" lottery: a header, data rows drawn by
 * DltStyle7Adapter with grid lines from DltStyle7GridItemDecoration, and a bottom bar from
 * DltBottomBarHelper. onCreate checks the local license, builds the views and starts loadData.
 * loadData shows cached JSON first, then fetches fresh rows and writes them back to the cache.
 * Rows are only drawn once the content area has a measured size; data that arrives earlier waits
 * in pendingData. setupDisplay then divides the height into whole rows and the width into columns,
 * and passes those pixel sizes to the header views, adapter and bottom bar.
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
import com.example.zoushitu.adapter.DltStyle7Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltStyle7GridItemDecoration

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity7 : BaseLotteryActivity() {

    /**
     * The label and range arrays are parallel: the label at index i describes the range at index
     * i, and both hold SUM_INTERVAL_COLS (12) entries.
     */
    companion object {
        private const val TAG = "DltStyle7Activity"
        private const val LOTTERY_KEY = "dlt"
        /**
         * Example: with a distribution column 47.67 px wide, an info column is 47.67 * 1.8 ≈ 85.8
         * px.
         */
        private const val INFO_COL_FACTOR = 1.8f  // 信息列宽度系数（= 1.8 * 单个分布列）
        private const val FRONT_ZONE_SIZE = 5
        private const val BACK_ZONE_SIZE = 4
        private const val FRONT_ZONE_COUNT = 7   // 1-35 分7区
        private const val BACK_ZONE_COUNT = 3    // 1-12 分3区
        // 分布区总列数
        private const val EFFECTIVE_COLS = 38.6f

        // 默认数值（后备）
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Upper limit on data rows however tall the screen is; loadData also asks the API for 50
         * rows.
         */
        private const val MAX_DISPLAY_ROWS = 50

        // 总面板子列数
        private const val SUM_INTERVAL_COLS = 12
        private const val SUM_FORM_COLS = 3
        private const val SUM_TAIL_DIST_COLS = 10

        // 总和区间常量
        val SUM_INTERVAL_LABELS =
            arrayOf("15-50", "51-60", "61-70", "71-80", "81-90", "91-100",
                "101-110", "111-120", "121-130", "131-140", "141-150", "151-165")

        /**
         * The ranges cover 15..165 with no gaps. A front-zone sum outside them is mapped to index
         * 0 by getSumIntervalIndex.
         */
        private val SUM_INTERVAL_RANGES = arrayOf(
            15..50, 51..60, 61..70, 71..80, 81..90, 91..100,
            101..110, 111..120, 121..130, 131..140, 141..150, 151..165)
    }

    /**
     * Also names the cache file, which becomes cache_dlt.json.
     */
    override val lotteryKey = LOTTERY_KEY

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Pixel size of contentLayout, set once by the global layout listener in onCreate.
     * setupDisplay and applyBannerConfig size everything from these values, so they are only
     * usable once isLayoutMeasured is true.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    private var isLayoutMeasured = false

    private var bannerImgs: List<String>? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Holds a sorted list that loadData produced before layout was measured. The layout listener
     * draws it once and then clears it.
     */
    private var pendingData: List<DltData>? = null

    private var bottomBarHelper: DltBottomBarHelper? = null

    /**
     * A license counts as valid only when it exists and its status is exactly "active". Otherwise
     * a toast is shown and false is returned.
     */
    private fun checkAuth(): Boolean {
        val local = AuthManager.getLocalLicense(this)
        return if (local != null && local.status == "active") true else {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show(); false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs before setContentView, so an unlicensed launch finishes without inflating
        // any views.
        if (!checkAuth()) { finish(); return }
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN or android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

        )
        setContentView(R.layout.activity_dlt_style7)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)

        // Scrolling is turned off because setupDisplay sizes the rows so that every displayed row
        // fits the available height exactly.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        applyTitleConfig()
        applyRecommendConfig()
        bottomBarHelper = DltBottomBarHelper(this, findViewById(R.id.footerBar), this)

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Layout can pass several times with zero size. The listener waits for a non-zero width
        // and height, then removes itself so the measurement is taken only once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width; val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w; realContentHeight = h
                    isLayoutMeasured = true
                    applyBannerConfig()
                    Log.d(TAG, "✅ 实际尺寸: ${w}x${h}")
                    applyBannerConfig()
                    // Draws any data that loadData delivered before this point, because
                    // setupDisplay needs realContentWidth and realContentHeight.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                }
            }
        })
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy(); bottomBarHelper = null
        // Clears pending handler callbacks and cancels the auto refresh, so a scheduled loadData
        // cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    private fun applyTitleConfig() {
        val normalBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        // "none" hides both title bars and starts no clock. "fancy" drives the clock into
        // tvDate_fan. Any other value uses the normal bar and tvDate.
        when (displayConfig.titleStyle) {
            "none" -> {
                normalBar.visibility = View.GONE
                fancyBar.visibility = View.GONE
            }
            "fancy" -> {
                normalBar.visibility = View.GONE
                fancyBar.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式7"
                clockJob = ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan))
            }
            else -> {
                normalBar.visibility = View.VISIBLE
                fancyBar.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    private fun applyRecommendConfig() {
        val row = findViewById<View>(R.id.recommendRow)
        row?.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    private fun applyBannerConfig() {
        val banner = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        // The banner takes 35% of the measured content height in "half" mode. setupDisplay
        // subtracts the same 35% when it works out the row space, so the two factors must stay
        // equal.
        if (displayConfig.screenMode == "half") {
            val targetH = (realContentHeight * 0.35f).toInt()
            (banner.layoutParams as LinearLayout.LayoutParams).apply {
                // Weight is set to 0 so that the LinearLayout uses the fixed pixel height instead
                // of sharing out the leftover space.
                height = targetH; weight = 0f
            }.also { banner.layoutParams = it }
            banner.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $targetH, bannerImgs=${bannerImgs?.size}")
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(banner)
            }
        } else {
            banner.visibility = View.GONE
            (banner.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f
            }.also { banner.layoutParams = it }
        }
    }

    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=${bannerImgs}, childCount=${flipper.childCount}")

        // With no URLs, a single dark placeholder is added, but only if the flipper is empty.
        // Repeated calls therefore never stack placeholders.
        if (bannerImgs.isNullOrEmpty()) {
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

        // 已显示同一组图片则跳过；占位图或旧图片则换掉
        if (flipper.tag == bannerImgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = bannerImgs

        bannerImgs!!.forEach { url ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // Flipping starts only when there are at least two images, changing every 4000 ms with a
        // fade.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun loadData() {
        val key = lotteryKey
        val gson = Gson()

        lifecycleScope.launch {
            // A) 先读缓存（协程 IO）
            val cached = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_${key}.json")
                        .bufferedReader().readText()
                    val type = TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    gson.fromJson<List<DltData>>(json, type)
                } catch (e: Exception) { null }
            }

            // B) 有缓存立即展示
            cached?.sortedBy { it.issueNo }?.let { list ->
                if (list.isEmpty()) { hideLoading(); Toast.makeText(this@DltActivity7, "暂无数据", Toast.LENGTH_SHORT).show() }
                else {
                    if (isLayoutMeasured && displayConfig.screenMode=="half") {
                        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
                    }
                    if (isLayoutMeasured) setupDisplay(list) else pendingData = list
                    // Registers a refresh callback that shows the loading overlay and calls
                    // loadData again, so each refresh repeats the cache-then-network sequence.
                    AutoRefreshHelper.schedule(this@DltActivity7, AutoRefreshHelper.LotteryType.DLT) { showLoading("开奖数据更新中…"); loadData() }
                }
            }

            // C) 再发起网络请求（协程 IO）
            try {
                val fresh = withContext(Dispatchers.IO) {
                    // Asks for 50 rows for this device. The call runs inside the IO context, and
                    // any exception it throws is caught by the outer catch.
                    val response = LotteryApi.getDltCompat(DeviceUtil.getDeviceCode(this@DltActivity7), 50)
                    try {
                        // 通过反射读取响应中的 imgs 字段
                        val field = response.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        bannerImgs = field.get(response) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }
                    response.list
                }

                // D) 写回新缓存
                withContext(Dispatchers.IO) {
                    // The raw response list overwrites the cache file, so the next launch shows
                    // this data immediately.
                    openFileOutput("cache_${key}.json", MODE_PRIVATE)
                        .bufferedWriter().use { it.write(gson.toJson(fresh)) }
                }

                // Banner 每次请求成功都加载，数据未变也加载
                if (isLayoutMeasured && displayConfig.screenMode=="half") {
                    val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (flipper != null) loadBannerImages(flipper)
                }
                // E) 比较差异，有变化才刷新 UI
                if (fresh != cached) {
                    val sorted = fresh.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) { hideLoading(); Toast.makeText(this@DltActivity7, "暂无数据", Toast.LENGTH_SHORT).show() }
                    else {
                        if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                        AutoRefreshHelper.schedule(this@DltActivity7, AutoRefreshHelper.LotteryType.DLT) { showLoading("开奖数据更新中…"); loadData() }
                    }
                }
            } catch (e: Exception) {
                // Network or cache-write errors only show up when there was no cache. Otherwise
                // the cached screen stays in place without a message.
                if (cached == null) { hideLoading(); Toast.makeText(this@DltActivity7, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Returns the index of the first range that contains sum. Example: a sum of 87 falls in 81..90
     * and gives index 4, while a sum of 10 or 170 matches no range and gives 0.
     */
    fun getSumIntervalIndex(sum: Int): Int {
        SUM_INTERVAL_RANGES.forEachIndexed { i, range -> if (sum in range) return i }
        return 0
    }

    private fun setupDisplay(allData: List<DltData>) {
        val screenW = realContentWidth
        val screenH = realContentHeight

        val bannerH = if (displayConfig.screenMode == "half")
            (realContentHeight * 0.35f).toInt() else 0

        // Uses the title bar's measured height when it is greater than 0, and falls back to 50 dp
        // when it has not been laid out yet. The footer falls back to 66 dp in the same way.
        val titleH = if (displayConfig.titleStyle == "none") {
            0
        } else {
            val titleView = if (displayConfig.titleStyle == "fancy")
                findViewById<View>(R.id.fancyTitleBar) else findViewById<View>(R.id.titleBar)
            titleView.height.takeIf { it > 0 } ?: (50 * resources.displayMetrics.density).toInt()
        }

        val dp = resources.displayMetrics.density
        val footerH = findViewById<View>(R.id.footerBar).height
            .takeIf { it > 0 } ?: (66 * dp).toInt()
        val minRowHPx = (MIN_ROW_HEIGHT_DP * dp).toInt()

        val headerRows = 2
        val statRows = 2
        // Two header rows and two statistics rows are always present in addition to the data rows.
        val totalFixedRows = headerRows + statRows

        val rawAvailableH = screenH - bannerH - titleH - footerH
        // The height is forced up to at least five minimum rows, so there is always room for the
        // four fixed rows plus one data row.
        val availableH = rawAvailableH.coerceAtLeast(minRowHPx * (totalFixedRows + 1))

        // Example: at a density of 1 with an available height of 884 px, 884 / 26 = 34 rows fit,
        // and 34 - 4 = 30 of them are data rows. A configured displayRows of 0 or less means "as
        // many as fit", and a positive value is clamped to 1..30.
        val maxFitRows = (availableH / minRowHPx) - totalFixedRows
        val maxAllowedByDisplay = maxFitRows.coerceAtMost(MAX_DISPLAY_ROWS)
        val maxDataRows = if (displayConfig.displayRows > 0) {
            displayConfig.displayRows.coerceAtMost(maxAllowedByDisplay).coerceAtLeast(1)
        } else {
            maxAllowedByDisplay.coerceAtLeast(1)
        }

        val displayDataRows = allData.size.coerceAtMost(maxDataRows).coerceAtLeast(1)
        // Keeps the newest rows, because allData is sorted by ascending issueNo.
        val displayData = allData.takeLast(displayDataRows)

        val totalRows = displayDataRows + totalFixedRows
        // Example: 20 data rows gives 24 total rows, so rowH = 884 / 24 = 36 and remainderH = 884
        // - 864 = 20. The remainder is added to the header heights so that the rows fill
        // availableH exactly.
        val fillRowH = availableH / totalRows
        val remainderH = availableH - fillRowH * totalRows
        val rowH = fillRowH

        // Example: with screenW 1920, 1920 / 40.6 * 2 ≈ 94 px, which the 20–80 dp clamp reduces to
        // 80 px at density 1. The remaining 1840 px / 38.6 then gives distColW ≈ 47.67 px.
        val issueColW = ((screenW / 40.6f * 2f).toInt())
            .coerceIn((20 * dp).toInt(), (80 * dp).toInt())
        val distTotalW = screenW - issueColW
        val distColW = distTotalW / EFFECTIVE_COLS
        val infoColW = distColW * INFO_COL_FACTOR   // 单个分布列的1.8倍

        val contentTextSize = rowH * 0.92f          // 数据行文字
        val subHeaderTextSize = rowH * 0.62f        // ✅ 表头文字随行高缩放

        Log.d(TAG, "screenW=$screenW availH=$availableH dataRows=$displayDataRows rowH=$rowH")

        // ---- 期号列 ----
        findViewById<View>(R.id.headerIssue).apply {
            // The issue header spans both header rows plus the leftover pixels, so it lines up
            // with headerContainer.
            layoutParams = layoutParams.also { it.width = issueColW; it.height = rowH * 2 + remainderH }
            (this as? TextView)?.apply {
                includeFontPadding = false; setPadding(0, 0, 0, 0)
                // The text auto-sizes between 8 px and 80% of the row height, with a minimum upper
                // bound of 10 px.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, 8, (rowH * 0.8f).toInt().coerceAtLeast(10), 1, TypedValue.COMPLEX_UNIT_PX)
            }
        }

        // ---- 表头容器高度 ----
        findViewById<View>(R.id.headerContainer).apply {
            layoutParams.height = rowH * headerRows + remainderH
            requestLayout()
        }

        // ---- RecyclerView 高度（数据行 + 统计行） ----
        (recyclerView.layoutParams as LinearLayout.LayoutParams).apply {
            // The list gets exactly the data rows plus the two statistics rows. With scrolling
            // disabled, any extra row would be clipped.
            height = rowH * (displayDataRows + statRows); weight = 0f
        }.also { recyclerView.layoutParams = it }

        // ---- 子表头（使用动态字体）----
        createSumIntervalHeader(subHeaderTextSize)
        createSumTailHeader(subHeaderTextSize)

        // ---- 热冷号 & 各列数据 ----
        val hotCold = calculateHotCold(displayData)
        // Each row's front numbers are summed. The interval index, amplitude and last digit are
        // all derived from this sum, in the same row order as displayData.
        val sums = displayData.map { it.frontNumbers.sum() }
        val sumIntervalIdxs = IntArray(displayData.size) { getSumIntervalIndex(sums[it]) }
        // The amplitude is the absolute change from the previous shown row, and the first row has
        // 0. Example: sums of 87 and then 72 give an amplitude of 15 for the second row. The last
        // digit of 87 is 7.
        val sumAmplitudes = IntArray(displayData.size) { i ->
            if (i == 0) 0 else abs(sums[i] - sums[i - 1])
        }
        val tailValues = IntArray(displayData.size) { sums[it] % 10 }

        // 刷新时先移除旧的网格装饰，避免重复叠加
        while (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
        recyclerView.addItemDecoration(DltStyle7GridItemDecoration(this, displayData.size, tailValues))

        recyclerView.adapter = DltStyle7Adapter(
            data = displayData,
            hotFront = hotCold.hotFront,
            hotBack = hotCold.hotBack,
            coldFront = hotCold.coldFront,
            coldBack = hotCold.coldBack,
            cellTextSizePx = contentTextSize,
            distCellWidthPx = distColW,
            infoCellWidthPx = infoColW,
            rowHeightPx = rowH,
            issueColumnWidthPx = issueColW,
            frontSums = sums.toIntArray(),
            frontSpans = IntArray(displayData.size) { displayData[it].frontNumbers.sorted().let { s -> if (s.isNotEmpty()) s.last() - s.first() else 0 } },
            sumIntervalIndices = sumIntervalIdxs,
            amplitudes = sumAmplitudes,
            sumTails = tailValues,
            showMissCount = displayConfig.showMissCount
        )

        if (displayConfig.showRecommend) {
            bottomBarHelper?.setup(this, displayData, rowH)
        } else {
            bottomBarHelper?.setupWithoutRecommend(this, displayData, rowH)
        }
        hideLoading()
    }

    /**
     * Counts how often each number appears in the shown rows and the last row index where it
     * appeared. Front numbers must lie in 0..35 and back numbers in 0..12, or the array indexing
     * throws.
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        val frontFreq = IntArray(36)
        val backFreq = IntArray(13)
        val frontLast = IntArray(36) { -1 }
        val backLast = IntArray(13) { -1 }

        data.forEachIndexed { idx, item ->
            item.frontNumbers.forEach { frontFreq[it]++; frontLast[it] = idx }
            item.backNumbers.forEach { backFreq[it]++; backLast[it] = idx }
        }

        val hotFront = mutableSetOf<Int>()
        val coldFront = mutableSetOf<Int>()
        // Splits the front numbers 1..35 into 7 zones of 5, for example 1..5, 6..10 and so on up
        // to 31..35, and picks one hot and one cold number per zone.
        for (z in 0..6) {
            val zn = (z * FRONT_ZONE_SIZE + 1..(z + 1) * FRONT_ZONE_SIZE).toList()
            // Hot means the highest frequency, and a tie goes to the number that appeared latest.
            // Example: in 1..5 with frequencies 3,5,5,0,2, whichever of 2 and 3 has the larger
            // last index is chosen.
            hotFront += zn.sortedWith(compareByDescending<Int> { frontFreq[it] }.thenByDescending { frontLast[it] }).first()
            // Cold means the lowest frequency, and a tie goes to the number seen earliest. A
            // number that never appeared has a last index of -1, so it is chosen first among
            // equals.
            coldFront += zn.sortedWith(compareBy<Int> { frontFreq[it] }.thenBy { frontLast[it] }).first()
        }

        val hotBack = mutableSetOf<Int>()
        val coldBack = mutableSetOf<Int>()
        // Back numbers 1..12 form 3 zones of 4 (1..4, 5..8, 9..12) and follow the same hot and
        // cold rules.
        for (z in 0..2) {
            val zn = (z * BACK_ZONE_SIZE + 1..(z + 1) * BACK_ZONE_SIZE).toList()
            hotBack += zn.sortedWith(compareByDescending<Int> { backFreq[it] }.thenByDescending { backLast[it] }).first()
            coldBack += zn.sortedWith(compareBy<Int> { backFreq[it] }.thenBy { backLast[it] }).first()
        }

        return HotColdNumbers(hotFront, hotBack, coldFront, coldBack)
    }

    /**
     * Holds one hot and one cold number per zone: seven of each for the front area and three of
     * each for the back area.
     */
    data class HotColdNumbers(
        val hotFront: Set<Int>, val hotBack: Set<Int>,
        val coldFront: Set<Int>, val coldBack: Set<Int>
    )

    private fun createSumIntervalHeader(textSize: Float) {
        val layout = findViewById<LinearLayout>(R.id.headerSumIntervalNumbers)
        /**
         * Existing views are removed first, so this method can run on every refresh.
         */
        layout.removeAllViews()
        val paint = Paint().apply { this.textSize = textSize }

        repeat(SUM_INTERVAL_COLS) { i ->
            val tv = BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = SUM_INTERVAL_LABELS[i]
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.75f)
                setTextColor(Color.parseColor("#D32F2F"))
                setTypeface(null, Typeface.NORMAL)
                gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0)
                setBorderAndBackground(Color.parseColor(if (i % 2 == 0) "#FFFFFF" else "#E3F2FD"))
            }
            // The label is measured at the full textSize and horizontally scaled to fit 85% of one
            // column, clamped to 0.2–1.5. Example: with a layout width of 600, 600 / 12 * 0.85 =
            // 42.5, and a label 50 px wide gets a textScaleX of 0.85. Before layout the width is
            // 0, so a fallback of 30 px is used.
            val textWidth = paint.measureText(SUM_INTERVAL_LABELS[i])
            val availableWidth = layout.width.toFloat() / SUM_INTERVAL_COLS * 0.85f
            tv.textScaleX = ((availableWidth.takeIf { it > 0f } ?: 30f) / textWidth).coerceIn(0.2f, 1.5f)
            layout.addView(tv)
        }
    }

    private fun createSumTailHeader(textSize: Float) {
        val layout = findViewById<LinearLayout>(R.id.headerSumTailNumbers)
        layout.removeAllViews()
        // Builds columns for tail digits 0 to 9, with alternating white and light blue backgrounds
        // like the interval header.
        repeat(SUM_TAIL_DIST_COLS) { i ->
            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = i.toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                setTextColor(Color.parseColor("#D32F2F"))
                setTypeface(null, Typeface.NORMAL)
                gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0)
                setBorderAndBackground(Color.parseColor(if (i % 2 == 0) "#FFFFFF" else "#E3F2FD"))
            }.also { layout.addView(it) }
        }

    }

    /**
     * Shows a dialog that cannot be cancelled; its only button finishes the activity. The dialog
     * is posted to the UI thread, so it can be called from a background thread.
     */
    private fun showLicenseDialog(expireTime: String?) {
        runOnUiThread {
            val deviceCode = DeviceUtil.getDeviceCode(this)
            AlertDialog.Builder(this)
                .setTitle("授权已过期")
                .setMessage("您的试用期已结束\n\n设备码: $deviceCode\n到期时间: ${expireTime ?: "未知"}\n\n请联系管理员续费")
                .setPositiveButton("退出") { _, _ -> finish() }
                .setCancelable(false).show()
        }
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }
    /**
     * The overlay fades out over 300 ms, then becomes GONE and has its alpha reset to 1. The reset
     * means the next showLoading shows it fully opaque.
     */
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE; overlay.alpha = 1f
        }.start()
    }
}

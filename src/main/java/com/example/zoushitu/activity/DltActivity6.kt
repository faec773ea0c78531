/*
 * Shows a full-screen trend chart for the "dlt" draws, refusing to open without an active local
 * license. Data flows from a JSON cache file, then from LotteryApi, into setupDisplay, which sizes
 * rows to fit the measured content area and hands an adapter the hot/cold, miss and highlight
 * tables derived from the draws. The global layout listener in onCreate and the loadData coroutine
 * share realContentWidth/Height, isLayoutMeasured and pendingData: whichever finishes second
 * triggers the display, because setupDisplay needs the measured size. Each successful load
 * schedules an AutoRefreshHelper callback that shows the loading overlay and calls loadData again.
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
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.DltStyle6Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltStyle6GridItemDecoration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity6 : BaseLotteryActivity() {

    /**
     * Also names the cache file, so this activity reads and writes "cache_dlt.json".
     */
    override val lotteryKey: String = LOTTERY_KEY

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var recyclerView: RecyclerView
    private var bottomBarHelper: DltBottomBarHelper? = null
    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * Written once by the layout listener in onCreate and then read by applyBannerConfig and
     * setupDisplay; both stay 0 until the content layout has a positive size.
     */
    internal var realContentWidth = 0
    internal var realContentHeight = 0
    /**
     * Holds sorted draws that loadData produced before the layout was measured; the layout
     * listener displays them and clears this field.
     */
    internal var pendingData: List<DltData>? = null
    internal var isLayoutMeasured = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set in loadData from the response's "imgs" field, or null if that field can't be read;
     * applyBannerConfig and loadBannerImages read it.
     */
    private var bannerImgs: List<String>? = null

    companion object {
        private const val TAG = "DltStyle6Activity"
        private const val LOTTERY_KEY = "dlt"
        /**
         * Divisor that splits the width left after the issue column into distance-cell widths; the
         * issue column itself takes two units of 51.2 in setupDisplay.
         */
        private const val EFFECTIVE_COLS = 49.2f
        /**
         * Info cells are drawn 1.8 times as wide as a distance cell.
         */
        private const val INFO_COL_FACTOR = 1.8f
        private const val DIST_COLS = 35
        private const val INFO_COLS = 4

        /**
         * Floor for a row's height; setupDisplay derives the maximum number of rows from it.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val MAX_DISPLAY_ROWS = 50
        private const val BACK_WIN_COLS = 2
        private const val FRONT_WIN_COLS = 5

        /**
         * Seven front zones of five cover balls 1–35 and three back zones of four cover 1–12;
         * calculateHotCold picks one hot and one cold ball per zone, and createDistHeader
         * alternates the header colour per front zone.
         */
        private const val FRONT_ZONE_SIZE = 5
        private const val FRONT_ZONE_COUNT = 7
        private const val BACK_ZONE_SIZE = 4
        private const val BACK_ZONE_COUNT = 3

        private const val COLOR_WHITE = "#FFFFFF"
        private const val COLOR_BLUE = "#E3F2FD"
        private const val COLOR_FRONT = "#D32F2F"
        private const val COLOR_BACK = "#1976D2"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // checkAuth has already shown its toast; returning before setContentView means no views or
        // listeners are created for an unlicensed device.
        if (!checkAuth()) { finish(); return }

        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_dlt_style6)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay has to be found before showLoading, which does nothing while these fields
        // are null.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)

        // Vertical scrolling is disabled, so every row must fit on screen; setupDisplay computes
        // row heights and the recycler height for that reason.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }

        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(DltStyle6GridItemDecoration(this))
        applyTitleConfig()
        applyRecommendConfig()

        // 初始化底部栏控制器
        val footerBar = findViewById<View>(R.id.footerBar)
        bottomBarHelper = DltBottomBarHelper(this, footerBar, this)

        // 测量contentLayout的实际尺寸
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Layout passes can report a zero size, so the listener stays registered until both
        // dimensions are positive, then removes itself so the measurement and banner sizing run
        // only once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    applyBannerConfig()
                    Log.d(TAG, "✅ 实际尺寸: ${w}x${h}")

                    applyBannerConfig()

                    // Flushes data that loadData finished before this first measured layout.
                    pendingData?.let { data -> setupDisplay(data); pendingData = null }
                }
            }
        })

        // Launched after the listener is registered, so whether the data or the measurement
        // arrives first, one of the two paths calls setupDisplay.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        handler.removeCallbacksAndMessages(null)
        // Pairs with the AutoRefreshHelper.schedule calls in loadData, so the reload callback is
        // cancelled when the activity goes away.
        AutoRefreshHelper.cancel()
    }

    /**
     * Shows at most one of the two title bars based on displayConfig.titleStyle ("fancy", "none",
     * or anything else for the plain bar), and starts the clock on the visible bar's date view;
     * setupDisplay later reads the height of the same bar.
     */
    private fun applyTitleConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar.visibility = View.GONE; fancyTitleBar.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式6"
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> { titleBar.visibility = View.GONE; fancyTitleBar.visibility = View.GONE }
            else -> { titleBar.visibility = View.VISIBLE; fancyTitleBar.visibility = View.GONE; setClockJob(ClockTextHelper.start(this, tvDate)) }
        }
    }

    /**
     * The same showRecommend flag decides in setupDisplay which bottom-bar setup is used.
     */
    private fun applyRecommendConfig() {
        val recommendRow = findViewById<View>(R.id.recommendRow)
        if (!displayConfig.showRecommend) { recommendRow?.visibility = View.GONE }
        else { recommendRow?.visibility = View.VISIBLE }
    }

    /**
     * In "half" screen mode the banner gets 35% of the measured content height, e.g. 1000 px gives
     * 350 px; weight 0 keeps it from taking a share of the remaining space. setupDisplay subtracts
     * the same 35%, so the two formulas must stay in step.
     */
    internal fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalfMode = displayConfig.screenMode == "half"

        if (isHalfMode) {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // On the first layout pass the network reply has usually not arrived yet, so images
            // are loaded here only if they are already known; loadData loads them after each
            // successful request.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            bannerFlipper.visibility = View.GONE
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0; lp.weight = 0f
            bannerFlipper.layoutParams = lp
        }
    }

    /**
     * With no URLs, a single dark placeholder is added, and only to an empty flipper. Otherwise
     * the flipper's tag remembers the URL list it shows; since List equality compares elements,
     * the same URLs leave the views alone, while a placeholder or different URLs are replaced by
     * one CENTER_CROP ImageView per URL filled by Glide.
     */
    internal fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                flipper.addView(android.widget.ImageView(this).apply {
                    setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                })
            }
            return
        }

        // A flipper already showing these images is left as is, so repeated calls do not
        // duplicate them; a placeholder or other images are replaced.
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping is stopped before the children are removed so the flipper does not animate
        // views that are being taken away.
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
            com.bumptech.glide.Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // Rotation starts only with two or more images, fading every 4000 ms; a single image stays
        // still.
        if (flipper.childCount > 1) {
            flipper.inAnimation = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
            flipper.outAnimation = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Cache first, then network. A cached list is shown immediately, the fresh list is written
     * back to the cache, and the screen is rebuilt only when the fresh list differs from the
     * cached one. Data that arrives before layout is measured is parked in pendingData.
     */
    internal fun loadData() {
        lifecycleScope.launch {
            val gson = Gson()

            // Step 1: 先读本地缓存，有则立即显示
            val cachedData = withContext(Dispatchers.IO) {
                // Any failure here, such as a missing file or malformed JSON, yields null and is
                // treated as no cache.
                try {
                    val file = openFileInput("cache_$lotteryKey.json")
                    val json = file.bufferedReader().readText()
                    val type = object : TypeToken<List<DltData>>() {}.type
                    @Suppress("UNCHECKED_CAST")
                    gson.fromJson(json, type) as? List<DltData>
                } catch (e: Exception) { null }
            }

            if (cachedData != null) {
                // Sorted ascending by issueNo, so setupDisplay's takeLast keeps the highest issue
                // numbers.
                val sorted = cachedData.sortedBy { it.issueNo }
                if (sorted.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@DltActivity6, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    if (isLayoutMeasured) {
                        if (displayConfig.screenMode == "half") {
                            val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                            // On a first run bannerImgs is still null at this point, so this only
                            // adds the dark placeholder until the network step fills it.
                            if (flipper != null && flipper.childCount == 0) {
                                loadBannerImages(flipper)
                            }
                        }
                        setupDisplay(sorted)
                    } else {
                        pendingData = sorted
                    }
                    // The callback shows the overlay and runs this whole method again, cache read
                    // included.
                    AutoRefreshHelper.schedule(this@DltActivity6, AutoRefreshHelper.LotteryType.DLT) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                }
            }

            // Step 2: 后台请求接口
            try {
                val fresh = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@DltActivity6)
                    // Requests with the same 50 used as MAX_DISPLAY_ROWS.
                    val resp = LotteryApi.getDltCompat(deviceCode, 50)
                    try {
                        // The images are read by reflection from a field named "imgs"; if it is
                        // missing or not a list, bannerImgs becomes null and the banner keeps its
                        // placeholder.
                        val imgsField = resp.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = imgsField.get(resp) as? List<String>
                    } catch (_: Exception) { bannerImgs = null }
                    resp.list
                }

                // Step 3: 写入缓存
                withContext(Dispatchers.IO) {
                    // The list is stored exactly as received; sorting is done on every read.
                    openFileOutput("cache_$lotteryKey.json", MODE_PRIVATE).bufferedWriter().use {
                        it.write(gson.toJson(fresh))
                    }
                }

                // Banner 每次请求成功都加载，数据未变也加载
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (flipper != null) {
                        loadBannerImages(flipper)
                    }
                }

                // Step 4: 对比显示
                if (fresh != cachedData) {
                    val sorted = fresh.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@DltActivity6, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured) {
                            setupDisplay(sorted)
                        } else {
                            pendingData = sorted
                        }
                        AutoRefreshHelper.schedule(this@DltActivity6, AutoRefreshHelper.LotteryType.DLT) {
                            showLoading("开奖数据更新中…")
                            loadData()
                        }
                    }
                }

            } catch (e: Exception) {
                // With a cache already on screen, a network or cache-write failure is silent; only
                // a first load with no cache reports an error.
                if (cachedData == null) {
                    hideLoading()
                    Toast.makeText(this@DltActivity6,
                        "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A null license or any status other than "active" fails.
        if (license != null && license.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    // ========== 连号高亮数据结构 ==========

    /**
     * 连号高亮矩阵
     * true 表示该位置的号码属于连号（参与连号的至少3个号码）
     */
    private fun calculateHighlightMatrix(data: List<DltData>): Array<BooleanArray> {
        // Rows follow the draw order and columns are ball numbers 1–35 (slot 0 unused), so front
        // numbers must lie in 1..35.
        val rows = data.size
        val matrix = Array(rows) { BooleanArray(36) { false } }

        // 计算每一期的连号
        for (row in 0 until rows) {
            // Horizontal pass: runs of at least three consecutive numbers in one draw are marked.
            // For example, [3,4,5,9,10] marks 3, 4 and 5, while the run 9,10 is only two long.
            val sorted = data[row].frontNumbers.sorted()
            var i = 0
            while (i < sorted.size) {
                var j = i
                // 找连续段
                while (j < sorted.size - 1 && sorted[j + 1] == sorted[j] + 1) {
                    j++
                }
                // 连续段长度 >= 3，标记这些号码
                if (j - i + 1 >= 3) {
                    for (k in i..j) {
                        matrix[row][sorted[k]] = true
                    }
                }
                i = j + 1
            }
        }

        // 计算每一列的连号（纵向连续）
        for (col in 1..35) {
            var startRow = -1
            for (row in 0 until rows) {
                if (col in data[row].frontNumbers) {
                    if (startRow == -1) {
                        startRow = row
                    }
                } else {
                    if (startRow != -1 && row - startRow >= 3) {
                        // 纵向连续段长度 >= 3，标记
                        for (r in startRow until row) {
                            matrix[r][col] = true
                        }
                    }
                    startRow = -1
                }
            }
            // 处理最后连续段
            if (startRow != -1 && rows - startRow >= 3) {
                for (r in startRow until rows) {
                    matrix[r][col] = true
                }
            }
        }

        return matrix
    }

    // ========== 遗漏计算 ==========

    private fun calculateMissMatrix(data: List<DltData>): List<IntArray> {
        val missData = mutableListOf<IntArray>()
        // Carried across rows, so each row holds the number of draws since the ball last appeared,
        // counted from the first displayed row. A ball absent, absent, then drawn reads 1, 2, 0.
        val missCount = IntArray(36)

        for (item in data) {
            val rowMiss = IntArray(36)
            for (num in 1..35) {
                if (num in item.frontNumbers) {
                    missCount[num] = 0
                    rowMiss[num] = 0
                } else {
                    missCount[num]++
                    rowMiss[num] = missCount[num]
                }
            }
            missData.add(rowMiss)
        }

        return missData
    }

    // ========== 核心显示 ==========

    internal fun setupDisplay(allData: List<DltData>) {
        val screenW = realContentWidth
        val screenH = realContentHeight

        // Must match the banner height set in applyBannerConfig.
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        val titleH = if (displayConfig.titleStyle == "none") 0 else {
            val titleView = if (displayConfig.titleStyle == "fancy")
                findViewById<View>(R.id.fancyTitleBar)
            else
                findViewById<View>(R.id.titleBar)
            // Before the bar has been laid out its height reads 0, so a 50 dp estimate is used
            // instead.
            var h = titleView.height
            if (h <= 0) {
                val metrics = resources.displayMetrics
                h = (50f * metrics.density).toInt()
            }
            h
        }

        val footerH = findViewById<View>(R.id.footerBar).height.let { rawH ->
            if (rawH <= 0) {
                val metrics = resources.displayMetrics
                (48f * metrics.density).toInt()  // 默认48dp
            } else rawH
        }
        val density = resources.displayMetrics.density
        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        val fixedRows = 2
        val headerRows = 2
        // Two fixed rows, two header rows and at least one data row; contentH is floored to that
        // many minimum-height rows.
        val minRequired = fixedRows + headerRows + 1

        val rawContentH = screenH - bannerH - titleH - footerH
        val contentH = rawContentH.coerceAtLeast(minRowHPx * minRequired)

        // Example: contentH 1000 at density 2 gives 52 px minimum rows, 1000/52=19, minus 4 leaves
        // 15 data rows, then capped by 50 and by a positive displayRows setting.
        val maxByHeight = contentH / minRowHPx - fixedRows - headerRows
        val maxAllowed = minOf(maxByHeight, MAX_DISPLAY_ROWS)
        val actualMaxRows = if (displayConfig.displayRows > 0) {
            minOf(displayConfig.displayRows, maxAllowed).coerceAtLeast(1)
        } else {
            maxAllowed.coerceAtLeast(1)
        }

        // Never below 1, even for an empty list; the callers in this activity only pass non-empty
        // lists.
        val dataCount = minOf(allData.size, actualMaxRows).coerceAtLeast(1)
        val displayData = allData.takeLast(dataCount)

        val totalRows = dataCount + fixedRows + headerRows
        // With 15 data rows, 19 rows share 1000 px: 52 px each, leaving 12 px, which goes to the
        // header so the rows fill contentH exactly.
        val rowHeight = contentH / totalRows
        val leftover = contentH - rowHeight * totalRows

        // Two units of 51.2, e.g. 1920 px gives 75 px, kept between 20 dp and 80 dp.
        val rawIssueW = (screenW / 51.2f * 2f).toInt()
            .coerceIn((20 * density).toInt(), (80 * density).toInt())
        val issueW = rawIssueW
        val remainW = screenW - issueW
        val distCellW = remainW / EFFECTIVE_COLS
        val infoCellW = distCellW * INFO_COL_FACTOR
        val redBallSizePx = rowHeight * 0.92f
        val headerTextSizePx = rowHeight * 0.62f

        Log.d(TAG, "screenW=$screenW screenH=$screenH bannerH=$bannerH availH=$contentH dataRows=$dataCount " +
                "rowH=$rowHeight issueW=$issueW distCellW=$distCellW infoCellW=$infoCellW")

        val headerIssue = findViewById<View>(R.id.headerIssue)
        headerIssue.layoutParams = headerIssue.layoutParams.apply {
            // Spans both header rows plus the leftover, matching headerTopRow (row + leftover) and
            // the number row below it.
            width = issueW; height = rowHeight * 2 + leftover
        }
        (headerIssue as? TextView)?.let { tv ->
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
            val autoSize = (rowHeight * 0.8f).toInt().coerceAtLeast(10)
            // Text shrinks from 80% of the row height (at least 10 px) down to 8 px to fit the
            // cell.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                tv, 8, autoSize, 1, TypedValue.COMPLEX_UNIT_PX
            )
        }

        findViewById<View>(R.id.headerTopRow).apply {
            layoutParams.height = rowHeight + leftover; requestLayout()
        }
        (findViewById<LinearLayout>(R.id.headerDistNumbers)?.parent as? View)?.apply {
            layoutParams.height = rowHeight; requestLayout()
        }

        recyclerView.layoutParams = (recyclerView.layoutParams as LinearLayout.LayoutParams).apply {
            // Room for the data rows plus the two fixed rows; with scrolling disabled, this height
            // has to hold all of them.
            height = (dataCount + fixedRows) * rowHeight
            weight = 0f
        }

        createDistHeader(headerTextSizePx, distCellW)

        // Destructuring follows the constructor order of HotColdNumbers, so reordering its fields
        // would swap the sets.
        val (hotFront, hotBack, coldFront, coldBack) = calculateHotCold(displayData)
        val missData = if (displayConfig.showMissCount) calculateMissMatrix(displayData) else null
        val highlightMatrix = calculateHighlightMatrix(displayData)

        recyclerView.adapter = DltStyle6Adapter(
            data = displayData,
            hotFront = hotFront, hotBack = hotBack,
            coldFront = coldFront, coldBack = coldBack,
            cellTextSizePx = redBallSizePx, distCellWidthPx = distCellW,
            infoCellWidthPx = infoCellW, rowHeightPx = rowHeight,
            issueColumnWidthPx = issueW, showMissCount = displayConfig.showMissCount,
            frontMissMatrix = missData, highlightMatrix = highlightMatrix
        )

        if (displayConfig.showRecommend) bottomBarHelper?.setup(this, displayData, rowHeight)
        else { bottomBarHelper?.setupWithoutRecommend(this, displayData, rowHeight) }

        hideLoading()
    }

    data class HotColdNumbers(
        val hotFront: Set<Int>,
        val hotBack: Set<Int>,
        val coldFront: Set<Int>,
        val coldBack: Set<Int>
    )

    /**
     * Frequencies and last-appearance indexes are indexed by ball number; -1 means never drawn in
     * the list.
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        val frontFreq = IntArray(36) { 0 }
        val backFreq = IntArray(13) { 0 }
        val frontLastAppear = IntArray(36) { -1 }
        val backLastAppear = IntArray(13) { -1 }

        var recordIndex = 0
        for (item in data) {
            val idx = recordIndex++
            for (num in item.frontNumbers) {
                frontFreq[num]++; frontLastAppear[num] = idx
            }
            for (num in item.backNumbers) {
                backFreq[num]++; backLastAppear[num] = idx
            }
        }

        val hotFront = mutableSetOf<Int>()
        val coldFront = mutableSetOf<Int>()
        for (zone in 0 until FRONT_ZONE_COUNT) {
            val start = zone * FRONT_ZONE_SIZE + 1
            val nums = (start until start + FRONT_ZONE_SIZE).toList()
            // Per zone, hot is the ball with the highest frequency, ties going to the most recent
            // appearance; cold is the lowest frequency, ties going to the oldest or never-drawn
            // ball. The stable sort leaves any remaining tie to the lowest number. For zone 1–5
            // with frequencies 3,5,5,0,1, where 2 last appears at row 8 and 3 at row 12, hot is 3
            // and cold is 4.
            hotFront.add(nums.sortedWith(
                compareByDescending<Int> { frontFreq[it] }.thenByDescending { frontLastAppear[it] }
            ).first())
            coldFront.add(nums.sortedWith(
                compareBy<Int> { frontFreq[it] }.thenBy { frontLastAppear[it] }
            ).first())
        }

        val hotBack = mutableSetOf<Int>()
        val coldBack = mutableSetOf<Int>()
        for (zone in 0 until BACK_ZONE_COUNT) {
            val start = zone * BACK_ZONE_SIZE + 1
            val nums = (start until start + BACK_ZONE_SIZE).toList()
            hotBack.add(nums.sortedWith(
                compareByDescending<Int> { backFreq[it] }.thenByDescending { backLastAppear[it] }
            ).first())
            coldBack.add(nums.sortedWith(
                compareBy<Int> { backFreq[it] }.thenBy { backLastAppear[it] }
            ).first())
        }

        return HotColdNumbers(hotFront, hotBack, coldFront, coldBack)
    }

    private fun createDistHeader(textSizePx: Float, cellWidthPx: Float) {
        val headerDist = findViewById<LinearLayout>(R.id.headerDistNumbers)
        // Cleared first so repeated setupDisplay calls do not stack headers.
        headerDist.removeAllViews()
        val p = Paint().apply { textSize = textSizePx }
        val ref = p.measureText("00")
        // Squeezes the text horizontally so "00" fills 95% of a cell. If "00" measures 40 px in a
        // 30 px cell, the scale is 0.7125; the value is kept within 0.25–1.5.
        val scaleX = (cellWidthPx * 0.95f / ref).coerceIn(0.25f, 1.5f)
        for (num in 1..35) {
            val zoneIdx = (num - 1) / FRONT_ZONE_SIZE
            // Zones 0, 2, 4 and 6 (balls 1–5, 11–15, 21–25, 31–35) are white and the others blue.
            val bg = if (zoneIdx % 2 == 0) Color.parseColor(COLOR_WHITE)
            else Color.parseColor(COLOR_BLUE)
            headerDist.addView(BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = "$num"; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTextColor(Color.parseColor(COLOR_FRONT))
                setTypeface(null, Typeface.NORMAL)
                gravity = Gravity.CENTER; maxLines = 1
                includeFontPadding = false; setPadding(0, 0, 0, 0)
                setBorderAndBackground(bg); textScaleX = scaleX
            })
        }
    }

    /**
     * Posted to the UI thread. The dialog cannot be dismissed except by its one button, which
     * finishes the activity; a null expiry time shows the fallback text.
     */
    private fun showLicenseDialog(expireTime: String?) {
        runOnUiThread {
            val deviceCode = DeviceUtil.getDeviceCode(this)
            AlertDialog.Builder(this).apply {
                setTitle("授权已过期")
                setMessage("您的试用期已结束\n\n设备码: $deviceCode\n到期时间: ${expireTime ?: "未知"}\n\n请联系管理员续费")
                setCancelable(false)
                setPositiveButton("退出") { _, _ -> finish() }
            }.show()
        }
    }

    internal fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }
    internal fun hideLoading() {
        // Fades out over 300 ms, then hides the overlay and restores alpha to 1 so the next
        // showLoading appears fully opaque.
        loadingOverlay?.apply { animate().alpha(0f).setDuration(300).withEndAction { visibility = View.GONE; alpha = 1f }.start() }
    }
}

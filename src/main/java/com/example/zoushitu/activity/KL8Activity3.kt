/*
 * Shows a landscape, full-screen trend table for the kl8 draws in which every displayed draw fits
 * on one screen with no scrolling. onCreate checks the licence, applies the title-bar and
 * screen-mode settings, waits for the first non-zero measurement of contentLayout, and starts
 * loadData. loadData renders the cached draws first, then fetches the latest list and renders
 * again only when it differs. Until the layout has been measured, rendering goes through
 * pendingData. setupDisplay splits the available height into equal row units, builds the 80-cell
 * header and hands the newest rows plus their per-number frequency and miss statistics to
 * KL8Adapter3. The footer shows sales, the prize pool and 20 scored recommended numbers.
 */
package com.example.zoushitu.activity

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
import com.example.zoushitu.adapter.KL8Adapter3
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
 * 快乐8 — 横屏单屏走势
 */
class KL8Activity3 : BaseLotteryActivity() {

    /**
     * Supplies the key for the cache file name, so the cache is read from and written to
     * "cache_kl8.json".
     */
    override val lotteryKey = LOTTERY_KEY

    companion object {
        private const val TAG = "KL8Activity3"

        /**
         * The three zone arrays are shared with KL8Activity2 and are indexed by zone 0 to 7, so
         * each must hold at least NUM_ZONES entries.
         */
        val ZONE_START = KL8Activity2.ZONE_START
        val ZONE_COLORS = KL8Activity2.ZONE_COLORS
        val ZONE_BG_COLORS = KL8Activity2.ZONE_BG_COLORS
        /**
         * 8 zones of 10 cells give the 80 header cells, which match the 01-80 range of
         * TOTAL_WEIGHT.
         */
        private const val NUM_ZONES = 8
        private const val CELLS_PER_ZONE = 10

        /**
         * The header's middle area and the slot width both divide the width by this value, so the
         * header cells and the adapter's cells line up.
         */
        const val TOTAL_WEIGHT = 80   // 01-80

        private const val LOTTERY_KEY = "kl8"

        // 最多显示期数
        private const val MAX_DISPLAY_ROWS = 30
        /**
         * This is the smallest row height in dp that resolveMaxDataRows is asked to respect,
         * converted to pixels in setupDisplay. MAX_DISPLAY_ROWS is the upper bound passed
         * alongside it.
         */
        private const val MIN_ROW_HEIGHT_DP = 16

        /**
         * The light colour is the 1px outline of every header cell. The dark colour is the
         * separator stripe drawn on the first cell of each zone.
         */
        private val colorGrid = Color.parseColor("#CCCCCC")
        private val colorGridDark = Color.parseColor("#333333")
    }

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var tvPrizePool: TextView
    private lateinit var tvSales: TextView
    private lateinit var layoutRecommend: LinearLayout

    private lateinit var recyclerView: RecyclerView
    /**
     * Both loading views are nullable, so showLoading and hideLoading quietly do nothing if the
     * layout lacks them.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    // 记录 contentLayout 真实尺寸，供所有渲染函数统一使用
    private var realContentWidth = 0
    private var realContentHeight = 0
    /**
     * Becomes true only once the global-layout listener has seen a non-zero size. Before that,
     * loadData parks its rows in pendingData and does not call setupDisplay with zero dimensions.
     */
    private var isLayoutMeasured = false
    /**
     * Holds only the most recent rows, because a later load overwrites an earlier one that has not
     * yet been drawn.
     */
    private var pendingData: List<KL8Item>? = null
    private lateinit var titleBar: View
    private var currentItems: List<KL8Item> = emptyList()
    // 原始开奖数据 (含销售额/奖池)
    private var rawDataList: List<KL8Data> = emptyList()

    /**
     * The order matters here. The layout must be set before the views are looked up. The licence
     * check must end the activity before any loading or timers start. The listener must be
     * registered before loadData, so that data arriving early is drawn once the size is known.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_kl8_3)
        // This runs before the licence check, so the overlay is set up even when the activity is
        // about to finish.
        setupQrOverlay()

        if (!checkAuth()) { finish(); return }

        // 初始化加载动画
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

        // 禁用 RecyclerView 内部滚动，动态拉伸高度
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            // Vertical scrolling is disabled because setupDisplay sizes the rows so that all
            // displayed draws fit exactly in the frame.
            override fun canScrollVertically() = false
        }
        // 性能优化：固定尺寸 + 禁用动画
        recyclerView.setHasFixedSize(true)
        // With a null animator, replacing the adapter on every refresh redraws the rows at once,
        // with no item animations.
        recyclerView.itemAnimator = null

        // 应用显示配置
        applyDisplayConfig()

        // 测量 contentLayout 真实尺寸（冷启动时可能仍为 0，监听确保拿到真实尺寸）
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The listener removes itself after the first non-zero measurement. Later size changes,
        // such as toggling the status bar, therefore do not update realContentWidth or
        // realContentHeight.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    pendingData?.let { data ->
                        setupDisplay(data)
                        pendingData = null
                    }
                }
            }
        })

        // The countdown on the next line is started independently of loadData and does not wait
        // for it.
        loadData()

        // 启动倒计时
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.KL8)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scheduled reload registered in loadData, so no further loadData runs after
        // the activity is destroyed.
        AutoRefreshHelper.cancel()
        clockJob?.cancel(); clockJob = null
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A missing licence counts as failure in the same way as any status other than "active".
        // onCreate then calls finish.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun applyDisplayConfig() {
        val normalBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)

        // The clock is started only for the "fancy" style and the default style, each on that
        // bar's own date view. With "none" both bars are hidden and clockJob stays as it was.
        when (getDisplayConfig().titleStyle) {
            "fancy" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式3"
                clockJob = ClockTextHelper.start(this,
                    findViewById<TextView>(R.id.tvDate_fan))
            }
            "none" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility = View.GONE
            }
            else -> {
                normalBar?.visibility = View.VISIBLE
                fancyBar?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }

        // 半屏模式：关闭 FULLSCREEN，恢复状态栏显示
        if (getDisplayConfig().screenMode == "half") {
            // Half-screen mode clears the fullscreen flag that onCreate set, so the status bar
            // shows. Any other mode sets the flag again.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // 控制推荐号码标签的显示
        val tvRecommendLabel = findViewById<TextView?>(R.id.tvRecommendLabel)
        // This follows the same showRecommend setting that updateFooterInfo checks before drawing
        // the recommended circles.
        tvRecommendLabel?.visibility = if (getDisplayConfig().showRecommend) View.VISIBLE else View.GONE
}

    /**
     * Runs in two phases inside one coroutine on the main dispatcher. Disk and network work switch
     * to IO, and all view updates stay on the main thread. The scheduled auto-refresh calls this
     * same method again, after showing the loading overlay.
     */
    private fun loadData() {

        lifecycleScope.launch {
            val gson = Gson()
            // 第一步：读缓存并立刻渲染（读盘放后台）
            val cached: List<KL8Data>? = withContext(Dispatchers.IO) {
                try {
                    // Any failure, such as no cache file yet or malformed JSON, turns into null.
                    // This makes the method behave as a first launch.
                    openFileInput("cache_$lotteryKey.json")
                        .bufferedReader().use { it.readText() }
                        .let {
                            val type = object : TypeToken<List<KL8Data>>() {}.type
                            gson.fromJson(it, type)
                        }
                } catch (_: Exception) { null }
            }

            // 有缓存则先渲染
            if (cached != null) {
                // Sorting by issue puts the oldest draw first. setupDisplay's takeLast then keeps
                // the newest draws, and the adapter shows them top to bottom in time order.
                val items = cached.map { it.toKL8Item() }.sortedBy { it.issue }
                // A cache that parses to an empty list only hides the loader. rawDataList and the
                // screen keep whatever they had.
                if (items.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity3, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    // rawDataList keeps the unmapped records because the footer's sales and
                    // prize-pool fields are read from them, not from the mapped items.
                    rawDataList = cached
                    currentItems = items
                    if (isLayoutMeasured) {
                        setupDisplay(items)
                    } else {
                        pendingData = items
                    }
                    updateFooterInfo(cached, items)
                    // The refresh is scheduled again after each successful render, whether from
                    // the cache or from the network.
                    AutoRefreshHelper.schedule(this@KL8Activity3, AutoRefreshHelper.LotteryType.KL8) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                }
            }

            // 第二步：后台拉取最新数据并写缓存
            try {
                val result = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@KL8Activity3)
                    // At most 50 draws are requested. All of them feed the recommendation scoring,
                    // even though only the rows that fit are drawn.
                    LotteryApi.getKL8Compat(deviceCode, limit = 50).list
                }

                // 写缓存（后台）
                withContext(Dispatchers.IO) {
                    // The cache file is overwritten with every successful response, even when the
                    // content is unchanged.
                    openFileOutput("cache_$lotteryKey.json", MODE_PRIVATE)
                        .bufferedWriter().use {
                            it.write(gson.toJson(result))
                        }
                }

                // The two lists are compared with List equality, element by element. When the
                // fetched list equals the cache, the screen that was already drawn from the cache
                // is left as it is.
                if (result != cached) {
                    val newItems = result.map { it.toKL8Item() }.sortedBy { it.issue }
                    if (newItems.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@KL8Activity3, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        rawDataList = result
                        currentItems = newItems
                        if (isLayoutMeasured) {
                            setupDisplay(newItems)
                        } else {
                            pendingData = newItems
                        }
                        updateFooterInfo(result, newItems)
                        AutoRefreshHelper.schedule(this@KL8Activity3, AutoRefreshHelper.LotteryType.KL8) {
                            showLoading("开奖数据更新中…")
                            loadData()
                        }
                    }
                }
            } catch (e: Exception) {
                // API 失败：有缓存就正常用，没缓存才提示
                if (cached == null) {
                    // A failure, whether in the fetch or in the cache write, shows a toast only
                    // when there was no usable cache. Otherwise the cached screen stays on display
                    // without comment.
                    hideLoading()
                    Toast.makeText(this@KL8Activity3, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
// ==================== 核心渲染 ====================

    private fun setupDisplay(allData: List<KL8Item>) {
        // 1. 使用 contentLayout 的真实尺寸
        val screenW = realContentWidth
        // These are the values captured by the global-layout listener, so they are non-zero
        // whenever this runs through the normal paths.
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        // 2. 获取标题栏和页脚高度（像素）
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // When a bar has not been laid out yet, its height is taken as a fixed 50 dp for the
        // normal bar or 56 dp for the fancy bar. The normal bar counts unless it is GONE, so an
        // INVISIBLE bar still takes space.
        val titleH = if (titleBar.visibility != View.GONE) {
            if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
        } else if (fancyTitleBar?.visibility == View.VISIBLE) {
            if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
        } else 0
        // The footer gets the same fallback, 44 dp, until it has a measured height.
        val footerH = findViewById<View>(R.id.footerBar).let {
            if (it.height > 0) it.height else (44 * density).toInt()
        }

        // 3. 【核心】单位均分公式（表头 1单位 + n数据 + 预留 2单位）
        val availableH = screenH - titleH - footerH
        val minRowH = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Three units are set aside in the cap: one for the header and two for the spare space
        // under the data.
        val maxDataRows = resolveMaxDataRows(
            getDisplayConfig().displayRows, availableH,
            minRowH, 3, MAX_DISPLAY_ROWS
        )
        // This is at least 1, even if allData were empty. loadData, however, only calls this with
        // non-empty lists.
        val dataRows = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // 只显示最近的 dataRows 期
        val finalData = allData.takeLast(dataRows)
        val totalRows = dataRows + 3 // 预留2单位（向下拉伸）+ 表头1单位
        // Integer division, for example availableH 610 and totalRows 30, gives baseRowH 20. The
        // remainder of 10 px is added to the header, so it is 30 px tall and the total fills
        // exactly.
        val baseRowH = availableH / totalRows
        // 计算余数像素，确保总高度刚好铺满
        val remainder = availableH - (baseRowH * totalRows)

        // 4. 计算期号列宽、格子宽度与字号
        val issueW = (screenW * 0.03f).toInt().coerceIn((24 * density).toInt(), (50 * density).toInt())
        // The issue column is 3% of the width, clamped to 24-50 dp. For example, width 1920 at
        // density 2 gives 57 px, which lies within 48-100 px. That leaves 1863 px, or about 23.29
        // px for each of the 80 slots.
        val middleW = screenW - issueW
        val slotW = middleW.toFloat() / TOTAL_WEIGHT
        // Text sizes follow the row height: 0.92 × 20 px gives 18.4 px digits, and the header uses
        // 0.62 × 20 px, which is 12.4 px.
        val numberTextPx = baseRowH * 0.92f     // 01-80 主数字大字号（几乎占满格子高度）
        val headerTextPx = baseRowH * 0.62f     // 表头缩小，不喧宾夺主

        Log.d(TAG, "screen=${screenW}x${screenH} availH=$availableH rows=$totalRows rowH=$baseRowH issueW=$issueW cellW=$slotW dataCount=$dataRows")

        // 5. 先生成表头
        createHeader(headerTextPx, slotW, issueW, baseRowH, remainder)

        // 6. 再生成数据区
        val hotColdData = calculateHotCold(finalData)
        // A new adapter is created on each render, carrying the display geometry, the statistics
        // computed from the same rows, and the showMissCount setting.
        recyclerView.adapter = KL8Adapter3(
            finalData, hotColdData, numberTextPx, slotW,
            baseRowH, issueW, getDisplayConfig().showMissCount
        )

        // 7. 动态调整 dataFrame 高度（数据 + 2单位缓冲）
        val dataFrameH = (dataRows + 2) * baseRowH
        // The frame is given a fixed height, (dataRows + 2) units, and its weight is cleared. With
        // the header's 1 unit plus the remainder, the column adds up to availableH.
        findViewById<FrameLayout>(R.id.dataFrame).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.height = dataFrameH
            lp.weight = 0f
            layoutParams = lp
        }
        recyclerView.apply {
            val lp = layoutParams as FrameLayout.LayoutParams
            lp.height = dataFrameH
            layoutParams = lp
            // Posted, so that it runs after the new adapter's layout pass, pointing at the newest
            // (last) row.
            post { scrollToPosition(finalData.size - 1) }
        }
        // The loader hides only after the header, adapter and heights are all in place.
        hideLoading()
    }

    private fun createHeader(headerTextPx: Float, slotW: Float, issueW: Int, baseRowH: Int, remainder: Int) {
        // 表头高度 = 1单位 + 余数像素，确保总高度铺满
        val headerH = baseRowH + remainder
        // The container and the number row are both set to headerH, which is one unit plus the
        // leftover pixels from setupDisplay.
        findViewById<LinearLayout>(R.id.headerContainer).apply {
            layoutParams.height = headerH
            requestLayout()
        }
        // 期号表头（纯白底，1px 单线边框）
        findViewById<TextView>(R.id.headerIssue).apply {
            // The issue header gets the same fixed width as the adapter's issue column, and its
            // weight is cleared so that the width holds.
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = issueW; lp.height = LinearLayout.LayoutParams.MATCH_PARENT; lp.weight = 0f
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextPx)
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#333333"))
            setTypeface(null, Typeface.BOLD)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            requestLayout()
        }
        // 中间区域权重 80
        findViewById<LinearLayout>(R.id.headerMiddle).apply {
            // A weight of 80 over a zero width lets the middle area take everything left after the
            // issue column, matching middleW in setupDisplay.
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = 0; lp.weight = TOTAL_WEIGHT.toFloat()
            requestLayout()
        }
        findViewById<LinearLayout>(R.id.headerNumberRow).apply {
            layoutParams.height = headerH
            requestLayout()
        }
        // 按格子宽度计算表头数字的统一水平缩放
        val tempPaint = Paint().apply {
            textSize = headerTextPx
            typeface = Typeface.DEFAULT_BOLD
        }
        // One scale factor is derived from the width of "00" and applied to every header number,
        // so 1-9 and 10-80 are stretched alike. For example, a 21.4 px target over a 14 px
        // measurement gives 1.53, within the 0.2-2.0 clamp.
        val standardTextW = tempPaint.measureText("00")
        // 数字占据格子宽度 92%
        val targetContentW = slotW * 0.92f
        // 水平缩放限制在 0.2 ~ 2.0
        val uniformScaleX = (targetContentW / standardTextW).coerceIn(0.2f, 2.0f)

        // The eight containers correspond in order to zone indices 0-7 of the shared colour and
        // start arrays.
        val containerIds = intArrayOf(
            R.id.headerNums1, R.id.headerNums2, R.id.headerNums3, R.id.headerNums4,
            R.id.headerNums5, R.id.headerNums6, R.id.headerNums7, R.id.headerNums8
        )
        // Existing views are removed first, so calling this again on a refresh does not add cells
        // on top of the old ones.
        containerIds.forEachIndexed { zoneIdx, cid ->
            findViewById<LinearLayout>(cid).apply {
                removeAllViews()
                val fillColor = ZONE_COLORS[zoneIdx]
                val bgColor = ZONE_BG_COLORS[zoneIdx]
                val startNum = ZONE_START[zoneIdx]

                repeat(CELLS_PER_ZONE) { cellIdx ->
                    val target = startNum + cellIdx
                    // Only the first cell of each zone gets the dark left stripe, which marks
                    // where one zone ends and the next begins.
                    val isFirstInZone = cellIdx == 0

                    // Each cell has a weight of 1 inside its zone, so the 10 cells share the
                    // zone's width equally.
                    val tv = TextView(this@KL8Activity3).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
                        )
                        text = target.toString()
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextPx)
                        setTextColor(fillColor)  // 彩色文字
                        gravity = Gravity.CENTER
                        maxLines = 1
                        setSingleLine(true)
                        includeFontPadding = false
                        setPadding(0, 0, 0, 0)
                        setTypeface(null, Typeface.BOLD)
                        textScaleX = uniformScaleX
                        // 区域底色，区首格左侧加深色分隔线
                        background = cellBg(bgColor, darkLeft = isFirstInZone)
                    }
                    addView(tv)
                }
            }
        }
    }

    /**
     * 创建格子背景
     * 统一 1px 灰色描边；每区首格左侧额外加 1px 深色分隔线
     */
    private fun cellBg(fillColor: Int, darkLeft: Boolean = false): Drawable {
        // Stroke widths here are in raw pixels, not dp, so the lines stay 1 px on every density.
        val base = GradientDrawable().apply {
            setColor(fillColor)
            setStroke(1, colorGrid)
        }
        // Cells that are not the first in their zone use the plain outlined rectangle.
        if (!darkLeft) return base

        val leftStroke = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        // The dark layer sits underneath. The coloured cell on top is inset by 1 px on the left,
        // so a 1 px dark line shows at the left edge.
        val layers = arrayOf(leftStroke, base)
        return LayerDrawable(layers).apply {
            setLayerInset(0, 0, 0, 0, 0)  // 左侧深色块靠齐
            setLayerInset(1, 1, 0, 0, 0)  // 彩色底向右偏移1px（左缝）
        }
    }

    // ==================== 工具方法 ====================

    private fun calculateHotCold(data: List<KL8Item>): HotColdNumbers {
        // Both arrays are indexed directly by ball number 1-80, and slot 0 is unused. missMap
        // keeps the index of the last row containing each number, with -1 meaning it was never
        // drawn.
        val freqMap = IntArray(81)
        val missMap = IntArray(81) { -1 }
        // Values outside 1-80 are skipped rather than causing an out-of-range error.
        data.forEachIndexed { index, item ->
            item.nums.forEach { n ->
                if (n in 1..80) {
                    freqMap[n]++
                    missMap[n] = index
                }
            }
        }
        // Rows are in ascending order, so the miss count is the number of rows since the last hit.
        // With 30 rows, a number last seen at index 27 gets 29 - 27 = 2, one seen in the final row
        // gets 0, and one never seen gets 30.
        val totalPeriods = data.size - 1
        return HotColdNumbers(
            hotNums = freqMap,
            coldNums = IntArray(81).apply {
                (1..80).forEach { n ->
                    this[n] = if (missMap[n] == -1) data.size else totalPeriods - missMap[n]
                }
            }
        )
    }

    /**
     * Both arrays are indexed by ball number. Because the properties are arrays, the generated
     * equals and hashCode compare array references, not contents.
     */
    data class HotColdNumbers(val hotNums: IntArray, val coldNums: IntArray)

    // ==================== 数据统计 ====================

    private fun updateFooterInfo(rawList: List<KL8Data>, items: List<KL8Item>) {
        // 通过单次 runOnUiThread 批量更新底栏
        runOnUiThread {
            // Runs straight away when already on the main thread, which it is when called from
            // loadData's coroutine.
            updateSales(rawList)
            updatePrizePool(rawList)
            // Recommendations are built from all loaded items, up to 50, not only the rows being
            // displayed.
            if (getDisplayConfig().showRecommend) {
                displayRecommendedNumbers(items)
            }
        }
    }

    private fun updateSales(list: List<KL8Data>) {
        // This takes the newest draw (by issue) with positive sales, whatever the received order.
        // It is 0 if none has sales, which shows "--".
        val latestSales = list.sortedByDescending { it.issue_no }.firstOrNull { it.sales > 0 }?.sales ?: 0L
        // The negative case maps to "--" in the same way as zero.
        val display = formatSalesAmount(latestSales)
        tvSales.text = "全国销售额：$display"
    }

    private fun formatSalesAmount(sales: Long): String {
        return when {
            // For example, 1,234,567,890 becomes "12.35亿元", 56,780,000 becomes "5678万元", and 9,999
            // becomes "9999元". String.format uses the default locale for its digits.
            sales >= 100000000L -> String.format("%.2f亿元", sales / 100000000.0)
            sales >= 10000L -> String.format("%.0f万元", sales / 10000.0)
            sales > 0L -> "${sales}元"
            else -> "--"
        }
    }

    private fun updatePrizePool(list: List<KL8Data>) {
        // Like the sales figure, this takes the newest issue with a positive pool. The pool is a
        // Double in yuan, so 250,000,000 shows as "2.50亿元".
        val pool = list.sortedByDescending { it.issue_no }.firstOrNull { it.actualPrizePool > 0 }?.actualPrizePool ?: 0.0
        val display = if (pool > 0) {
            String.format("奖池奖金：%.2f亿元", pool / 100000000.0)
        } else {
            "奖池奖金：--"
        }
        tvPrizePool.text = display
    }

    private fun generateRecommendedNumbers(items: List<KL8Item>): List<Int> {
        // With no items the result is simply 1 to 20, without any scoring.
        val total = items.size
        if (total == 0) return (1..20).toList()

        val frequency = IntArray(81)
        val recencyWeight = DoubleArray(81)
        val missCount = IntArray(81) { -1 }

        // Rows are ascending by issue, so the weight grows from 1.0 for the oldest row to just
        // under 3.0 for the newest. Each appearance adds its row's weight to recencyWeight.
        items.forEachIndexed { index, item ->
            val weight = 1.0 + (index * 2.0 / total)
            for (n in item.nums) {
                if (n in 1..80) {
                    frequency[n]++
                    recencyWeight[n] += weight
                    missCount[n] = index
                }
            }
        }

        val omissionScore = DoubleArray(81)
        // The omission score is the share of rows since the last hit. With 30 rows, a hit at index
        // 29 gives 0, one at index 0 gives 29/30, and a number never drawn gets 1.0.
        for (n in 1..80) {
            omissionScore[n] = if (missCount[n] >= 0)
                (total - 1 - missCount[n]).toDouble() / total else 1.0
        }

        // Both maxima are taken to be at least 1, so the normalised scores stay finite when
        // nothing was counted.
        val maxFreq = frequency.maxOrNull()?.toDouble()?.coerceAtLeast(1.0) ?: 1.0
        val maxRecency = recencyWeight.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0

        // The score is 50% frequency, 30% recency and 20% omission. Sorting is stable, so ties
        // keep the lower number. The top 20 are returned in ascending order for display.
        return (1..80)
            .map { n ->
                val freqScore = frequency[n].toDouble() / maxFreq
                val recencyScore = recencyWeight[n] / maxRecency
                val missScore = omissionScore[n]
                Pair(n, 0.5 * freqScore + 0.3 * recencyScore + 0.2 * missScore)
            }
            .sortedByDescending { it.second }
            .take(20)
            .map { it.first }
            .sorted()
    }

    private fun displayRecommendedNumbers(items: List<KL8Item>) {
        // Old circles are removed first, so a refresh replaces them instead of adding to them.
        layoutRecommend.removeAllViews()
        val recommended = generateRecommendedNumbers(items)
        val density = resources.displayMetrics.density
        // If the footer has not been measured yet, the height is 0 and the clamp puts the circles
        // at 14 dp. Otherwise they are 98% of half the footer height, at most 20 dp.
        val halfH = findViewById<View>(R.id.footerBar).height / 2
        val circleSize = (halfH * 0.98f).toInt().coerceIn((14 * density).toInt(), (20 * density).toInt())
        val margin = (1 * density).toInt()

        recommended.forEach { num ->
            layoutRecommend.addView(createCircledNumberView(num, circleSize, margin))
        }
    }

    private fun createCircledNumberView(number: Int, sizePx: Int, marginPx: Int): TextView {
        // The zone is (number - 1) / 10, so 35 falls in zone 3, coloured like its header zone. The
        // clamp keeps out-of-range numbers within the 8 colours.
        val zoneIdx = ((number - 1) / 10).coerceIn(0, NUM_ZONES - 1)
        val fillColor = ZONE_COLORS[zoneIdx]

        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                setMargins(marginPx, 0, marginPx, 0)
            }
            gravity = Gravity.CENTER
            text = number.toString()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * 0.62f)
            setTypeface(null, Typeface.BOLD)
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // For two-digit numbers, the text is measured at 52% of the circle size and compressed
            // horizontally only if it is wider than 82% of the circle. For example, a 40 px circle
            // allows 32.8 px.
            if (number >= 10) {
                // 双位数字自适应压缩，确保不溢出
                val paint = Paint().apply {
                    textSize = sizePx * 0.52f
                    typeface = Typeface.DEFAULT_BOLD
                }
                val textW = paint.measureText(number.toString())
                val maxW = sizePx * 0.82f
                if (textW > maxW) {
                    textScaleX = maxW / textW
                }
            }
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(fillColor)
            }
        }
    }
    // ==================== 加载动画 ====================

    private fun showLoading(hint: String = "数据加载中…") {
        // The hint text is replaced on every call, so a refresh shows its own message rather than
        // the startup one.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // The overlay fades over 300 ms, then is set to GONE. Alpha is reset to 1, so the next
        // showLoading is fully visible straight away.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

}

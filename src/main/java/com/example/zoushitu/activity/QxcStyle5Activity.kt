/*
 * Shows a full-screen draw-history trend table whose first six positions take digits 0–9 and whose
 * seventh takes 0–14, sized so every row fits the measured content area without scrolling.
 * onCreate checks the license, wires the views, registers a one-shot layout listener that records
 * the content size, and then calls loadData. loadData draws the cached JSON at once, then fetches
 * fresh data, rewrites the cache and redraws if it changed. Data that arrives before the size is
 * known waits in pendingData until the listener draws it. setupDisplay splits the height into
 * equal rows, builds the header, computes hot and cold digits per position and feeds the adapter,
 * while QxcLineView draws over the RecyclerView.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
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
import com.example.zoushitu.adapter.QxcStyle5Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.QxcBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QxcLineView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QxcStyle5Activity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "QxcStyle5Activity"
        private const val LOTTERY_KEY = "qxc"
        /**
         * Lower bound on row height; setupDisplay divides the available height by this, in pixels,
         * to cap how many rows can fit.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Upper bound on data rows however tall the screen is; a configured row count can only
         * lower it further.
         */
        private const val MAX_DISPLAY_ROWS = 40

        /**
         * Text colour per position, indexed by header row 0..6, so it needs exactly one entry for
         * each of the seven header rows.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2"),
            Color.parseColor("#E91E63"),
            Color.parseColor("#FF6F00")
        )

        const val COLOR_WHITE_BG = "#FFFFFF"
        const val COLOR_BLUE_BG = "#E3F2FD"
        const val COLOR_PURPLE_BG = "#F3E5F5"

        /**
         * Background per position: the first six alternate between two colours and the seventh
         * uses a third, so neighbouring positions stand apart.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor(COLOR_WHITE_BG),
            Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_WHITE_BG),
            Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_WHITE_BG),
            Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_PURPLE_BG)
        )
    }

    /**
     * Also names the cache file, giving "cache_qxc.json".
     */
    override val lotteryKey: String = LOTTERY_KEY

    private val api: LotteryApi = LotteryApi.service
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: QxcLineView

    // 底部栏助手
    private var bottomBarHelper: QxcBottomBarHelper? = null

    /**
     * Width and height of contentLayout, set once by the layout listener; setupDisplay and
     * applyBannerConfig size everything from them, so they are zero until isLayoutMeasured is
     * true.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    private var isLayoutMeasured = false
    /**
     * Newest sorted list that arrived before measurement; the layout listener draws it and clears
     * it, and a later arrival simply overwrites an earlier one.
     */
    private var pendingData: List<QxcData>? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    // banner图片URL
    private var bannerImgs: List<String>? = null

    /**
     * One entry per position, seven in all, as filled by calculateHotCold.
     */
    data class HotColdNumbers(
        val hotDigits: IntArray,
        val coldDigits: IntArray
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        /**
         * Runs before setContentView, so an unlicensed start finishes without inflating or looking
         * up any view.
         */
        if (!checkAuth()) {
            finish()
            return
        }
        // 样式5使用 activity_qxc.xml 布局
        setContentView(R.layout.activity_qxc)

        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvTime.text = "样式5"

        // ★ 标题配置：根据显示设置决定标题栏样式
        applyTitleConfig()

        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        /**
         * Vertical scrolling is turned off, so the user cannot drag the table; scrollToPosition in
         * setupDisplay still moves it from code.
         */
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        /**
         * With no item animator, replacing the adapter shows the new rows at once rather than
         * animating them, which keeps the overlay lines in step with the rows.
         */
        recyclerView.itemAnimator = null

        /**
         * The line view reads row positions from the RecyclerView, so any scroll, including the
         * one made from code in setupDisplay, must trigger a redraw.
         */
        lineView.setRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // 根据showRecommend隐藏底部推荐区
        applyRecommendVisibility()

        // 等待contentLayout测量出实际尺寸
        val contentLayout = findViewById<android.widget.LinearLayout>(R.id.contentLayout)
        /**
         * A global layout pass can report zero size before the views settle, so the listener keeps
         * waiting until both sides are positive, then removes itself; the size is therefore
         * captured only once.
         */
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
                        // 布局测量完成后，展示测量前已到达的数据
                        pendingData?.let {
                            setupDisplay(it)
                            pendingData = null
                        }
                        // 按屏幕模式设置banner尺寸
                        applyBannerConfig()
                    }
                }
            }
        )

        /**
         * Usually starts before the layout listener fires, which is why results may have to wait
         * in pendingData.
         */
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        // Stops the scheduled refresh so its callback cannot call loadData after the activity is
        // gone.
        AutoRefreshHelper.cancel()
    }

    // ════════════════════════════════════════════════════════════════
    // ★ 标题配置：根据显示设置切换标题栏样式
    // ════════════════════════════════════════════════════════════════

    private fun applyTitleConfig() {
        val titleBar = findViewById<android.view.View>(R.id.titleBar)
        val fancyTitleBar = findViewById<android.view.View>(R.id.fancyTitleBar)

        // "fancy" and "none" are matched by name, and any other value falls through to the normal
        // bar; setupDisplay later reads the visibility set here to work out the title height.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = android.view.View.GONE
                fancyTitleBar?.visibility = android.view.View.VISIBLE
                // 花哨标题栏显示样式信息
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式5"
                // 启动花式标题栏的时钟
                val tvDateFan = findViewById<TextView>(R.id.tvDate_fan)
                setClockJob(ClockTextHelper.start(this, tvDateFan))
            }
            "none" -> {
                titleBar?.visibility = android.view.View.GONE
                fancyTitleBar?.visibility = android.view.View.GONE
            }
            else -> { // "normal"
                titleBar?.visibility = android.view.View.VISIBLE
                fancyTitleBar?.visibility = android.view.View.GONE
                // 普通标题栏启动日期时钟
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    // ★ 广告图配置：根据screenMode显示/隐藏
    // ════════════════════════════════════════════════════════════════

    private fun applyBannerConfig() {
        // Returns quietly when the layout has no banner flipper.
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return

        val isHalfMode = displayConfig.screenMode == "half"

        if (isHalfMode) {
            // 半屏模式：按比例35%设置banner高度
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val bannerParams = bannerFlipper.layoutParams as android.widget.LinearLayout.LayoutParams
            bannerParams.height = bannerHeight
            // Weight is set to zero so that the fixed height is not overridden by a share of the
            // remaining space.
            bannerParams.weight = 0f
            bannerFlipper.layoutParams = bannerParams
            bannerFlipper.visibility = android.view.View.VISIBLE

            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            // 加载图片
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // 全屏模式：隐藏banner
            bannerFlipper.visibility = android.view.View.GONE
            val bannerParams = bannerFlipper.layoutParams as android.widget.LinearLayout.LayoutParams
            bannerParams.height = 0
            bannerParams.weight = 0f
            bannerFlipper.layoutParams = bannerParams
        }
    }

    // 加载banner图片
    private fun loadBannerImages(bannerFlipper: ViewFlipper) {
        // Rebuilds the flipper from bannerImgs, adding one ImageView per URL, unless the same list
        // is already shown.
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${bannerFlipper.childCount}")

        // The placeholder stays until a call with images, which replaces it below.
        if (bannerImgs.isNullOrEmpty()) {
            // 没有图片，显示深色背景占位
            if (bannerFlipper.childCount == 0) {
                val imageView = android.widget.ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                bannerFlipper.addView(imageView)
            }
            return
        }

        // 检查是否已加载同一组图片；占位图或旧图片则换掉
        if (bannerFlipper.tag == bannerImgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping is stopped before the children are removed and set again only if more than one
        // image is added.
        bannerFlipper.stopFlipping()
        bannerFlipper.removeAllViews()
        // The tag is set before the loads start, so the next call with the same URLs skips
        // rebuilding even while images are still downloading.
        bannerFlipper.tag = bannerImgs

        // 逐张加载图片
        bannerImgs!!.forEach { imgUrl ->
            val imageView = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            bannerFlipper.addView(imageView)

            // 使用Glide加载图片
            Glide.with(this)
                .load(imgUrl)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imageView)

            Log.d(TAG, "Glide加载图片: $imgUrl")
        }

        // 启动轮播
        if (bannerFlipper.childCount > 1) {
            bannerFlipper.setInAnimation(this, android.R.anim.fade_in)
            bannerFlipper.setOutAnimation(this, android.R.anim.fade_out)
            bannerFlipper.flipInterval = 4000
            bannerFlipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${bannerFlipper.childCount} 张")
        }
    }

    // ════════════════════════════════════════════════════════════════
    // ★ 底部推荐号码区：根据showRecommend显示/隐藏
    // ════════════════════════════════════════════════════════════════

    private fun applyRecommendVisibility() {
        // Only the third and fourth children of the footer are hidden, and each is checked to
        // exist first, so a shorter footer is left as it is.
        if (!displayConfig.showRecommend) {
            // 隐藏底部栏第3、4个子视图
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) {
                footerBar.getChildAt(2).visibility = android.view.View.GONE
                if (footerBar.childCount > 3) {
                    footerBar.getChildAt(3).visibility = android.view.View.GONE
                }
            }
        }
    }

    /**
     * Only a stored license whose status is exactly "active" passes; a missing license and any
     * other status both show the toast and fail.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        return if (license != null && license.status == "active") {
            true
        } else {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            false
        }
    }

    /**
     * Runs two stages in one coroutine: the cache is shown first, then the network result replaces
     * it. Each successful stage may reschedule the refresh, whose callback calls loadData again
     * and so repeats both stages.
     */
    private fun loadData() {
        lifecycleScope.launch {
            val gson = Gson()

            // ── ① 读本地缓存，立即展示 ─────────────────────────────────────
            val localCache: List<QxcData>? = withContext(Dispatchers.IO) {
                try {
                    val text = openFileInput("cache_${lotteryKey}.json")
                        .bufferedReader().readText()
                    // The parameterized type makes Gson build QxcData objects rather than generic
                    // maps.
                    val type = TypeToken.getParameterized(List::class.java, QxcData::class.java).type
                    gson.fromJson<List<QxcData>>(text, type)
                } catch (_: Exception) { null }
            }

            if (localCache != null) {
                // Sorted ascending by issueNo, so the oldest draw comes first and setupDisplay's
                // takeLast keeps the newest rows.
                val sortedCache = localCache.sortedBy { it.issueNo }
                // An empty cache stops here without scheduling a refresh; the network stage below
                // still runs.
                if (sortedCache.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@QxcStyle5Activity, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    // 半屏模式下先加载banner图片
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (bannerFlipper != null && bannerFlipper.childCount == 0) {
                            loadBannerImages(bannerFlipper)
                        }
                    }
                    if (isLayoutMeasured) {
                        setupDisplay(sortedCache)
                    } else {
                        pendingData = sortedCache
                    }
                    // The callback shows the overlay with an update hint before reloading, and
                    // setupDisplay hides it again once the new data is drawn.
                    AutoRefreshHelper.schedule(this@QxcStyle5Activity, AutoRefreshHelper.LotteryType.QXC) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                }
            }

            // ── ② 静默网络更新 ──────────────────────────────────────────────
            try {
                // Runs on the IO dispatcher; any exception here or in the cache write jumps to the
                // catch at the end.
                val freshData = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@QxcStyle5Activity)
                    val resp = LotteryApi.getQxcCompat(deviceCode, 50)

                    // 通过反射从响应中读取轮播图
                    try {
                        // Reads a field named "imgs" by reflection; if the field is absent or not
                        // a list, the banner list becomes null.
                        val field = resp.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        bannerImgs = field.get(resp) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }

                    resp.list
                }

                // The cache stores the server's order; the cache stage sorts it when it reads it
                // back.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_${lotteryKey}.json", MODE_PRIVATE).bufferedWriter().use {
                        it.write(gson.toJson(freshData))
                    }
                }

                // 半屏模式下每次请求成功都加载banner图片，数据未变也加载
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (bannerFlipper != null) {
                        loadBannerImages(bannerFlipper)
                    }
                }
                // Redraws only when the fetched list differs from the cached one. When the cache
                // was null they always differ; when they are equal, the refresh scheduled by the
                // cache stage stays in place.
                if (freshData != localCache) {
                    val sortedData = freshData.sortedBy { it.issueNo }
                    if (sortedData.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@QxcStyle5Activity, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured) {
                            setupDisplay(sortedData)
                        } else {
                            pendingData = sortedData
                        }
                        AutoRefreshHelper.schedule(this@QxcStyle5Activity, AutoRefreshHelper.LotteryType.QXC) {
                            showLoading("开奖数据更新中…")
                            loadData()
                        }
                    }
                }

            } catch (e: Exception) {
                // Once cached data is on screen, a failed fetch leaves it showing without a
                // message.
                if (localCache == null) {
                    hideLoading()
                    Toast.makeText(this@QxcStyle5Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Sizes the header, data rows and stat rows from the measured content area. Example at density
     * 2: a height of 1000, a title of 100 and a footer of 44 give availH 856, a capacity of 856/52
     * = 16 rows, and 16 − 4 = 12 data rows.
     */
    private fun setupDisplay(allData: List<QxcData>) {
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        val titleBar     = findViewById<android.view.View>(R.id.titleBar)
        val fancyTitleBar = findViewById<android.view.View>(R.id.fancyTitleBar)
        // 根据可见的标题栏计算高度
        val titleH = when {
            titleBar.visibility != android.view.View.GONE ->
                if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitleBar != null && fancyTitleBar.visibility == android.view.View.VISIBLE ->
                if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            else -> 0
        }
        // 底部栏尚未测量时按 22dp 计算
        val footerBar    = findViewById<android.view.View>(R.id.footerBar)
        val footerH      = if (footerBar.height > 0) footerBar.height else (22 * density).toInt()

        // 半屏模式预留banner高度
        val isHalfMode = displayConfig.screenMode == "half"
        val bannerH = if (isHalfMode) (realContentHeight * 0.35f).toInt() else 0
        val availH  = screenH - bannerH - titleH - footerH
        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()

        // 表头 2 行 + 统计 2 行，其余高度按最小行高容纳数据行
        val headerRows = 2
        val statRows = 2
        // On a very short screen this can drop to zero or below; the coerceAtLeast calls below
        // keep at least one row.
        val autoMaxDataRows = minOf(availH / minRowHPx - headerRows - statRows, MAX_DISPLAY_ROWS)

        val cfgRows = displayConfig.displayRows
        val maxDataRows = when {
            // A positive configured count can lower the row count but never raise it above what
            // fits.
            cfgRows > 0 -> minOf(cfgRows, autoMaxDataRows).coerceAtLeast(1)
            else -> autoMaxDataRows.coerceAtLeast(1)
        }

        val actualDataRows = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // Keeps the newest rows, because the input is sorted oldest first.
        val displayData = allData.takeLast(actualDataRows)

        // 表头、数据行、统计行均分可用高度，余数补给表头
        val totalRowsForH = headerRows + actualDataRows + statRows
        // In the example, 856 / (2 + 12 + 2) = 53 px per row, leaving 856 − 848 = 8 px that
        // createHeader adds to the header.
        val rowHeight = availH / totalRowsForH
        val headerRemainder = availH - rowHeight * totalRowsForH

        Log.d(TAG, "★ Style5 配置: rows=$cfgRows(实际=$actualDataRows) screen=${displayConfig.screenMode}")

        // The issue column takes 4% of the width, clamped to between 20 and 60 dp; a width of 1920
        // at density 2 gives 76 px.
        val issueW = (screenW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        // 数字区共 75 列（6×10 + 15）
        val cellW = (screenW - issueW) / 75f

        // 字体大小按行高计算
        val numSizePx = rowHeight * 0.88f
        val headerTextPx = rowHeight * 0.60f

        createHeader(headerTextPx, cellW, issueW, rowHeight, headerRemainder)

        // 分别计算7个位置的热冷数字
        val hotColdData = calculateHotCold(displayData)

        recyclerView.adapter = QxcStyle5Adapter(
            displayData, hotColdData.hotDigits, hotColdData.coldDigits,
            numSizePx, cellW, rowHeight, issueW,
            displayConfig.showMissCount
        ) { lineView.invalidate() }

        // 底部栏
        bottomBarHelper = QxcBottomBarHelper(this, findViewById<View>(R.id.footerBar), this)
        // The bottom bar is given the full list, not only the displayed rows, together with the
        // same row height.
        bottomBarHelper?.setup(allData, rowHeight)

        // dataFrame 容纳数据行和统计行
        val dataFrameHeight = rowHeight * (actualDataRows + statRows)
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val dataFrameParams = dataFrame.layoutParams as LinearLayout.LayoutParams
        dataFrameParams.height = dataFrameHeight
        dataFrameParams.weight = 0f  // 防止 weight=1 覆盖显式高度
        dataFrame.layoutParams = dataFrameParams

        val recyclerParams = recyclerView.layoutParams as FrameLayout.LayoutParams
        recyclerParams.height = dataFrameHeight
        recyclerView.layoutParams = recyclerParams
        val lineParams = lineView.layoutParams as FrameLayout.LayoutParams
        // The line layer covers only the data rows, so lines are not drawn over the stat rows
        // below them.
        lineParams.height = rowHeight * actualDataRows
        lineView.layoutParams = lineParams

        // The first post runs after the size changes above are queued and scrolls to the newest
        // row; the second waits once more, so the line view reads rows that are already in place.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        hideLoading()
    }

    /**
     * Sizes the two-row header to match the data grid and rebuilds the seven position rows of
     * number cells.
     */
    private fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, row1Height: Int, remainder: Int) {
        // 期号表头占两行高度，余数并入表头
        val headerHeight = row1Height * 2 + remainder
        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        (headerIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueW
            height = headerHeight
            weight = 0f
        }
        // 去掉字体预留边距和内边距
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)
        headerIssue.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        headerIssue.requestLayout()
        // 中间数字区按权重占满剩余宽度
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // Expects the second child of the header container to be a LinearLayout; any other view
        // type makes this cast throw.
        val headerMiddle = headerContainer.getChildAt(1) as LinearLayout
        (headerMiddle.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = 1f
        }
        headerMiddle.requestLayout()
        // 顶栏两行分别设置高度，余数补到第一行
        val headerPositionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        // The remainder goes to the first row, so the two rows add up to the issue cell's height.
        headerPositionRow.layoutParams.height = row1Height + remainder
        headerPositionRow.requestLayout()
        val headerNumberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        headerNumberRow.layoutParams.height = row1Height
        headerNumberRow.requestLayout()

        // 个位数与两位数分别计算 textScaleX，使数字宽度适配单元格
        val headerPaint = Paint().apply {
            textSize = textSizePx
            typeface = Typeface.DEFAULT
        }
        // One-digit and two-digit labels are scaled separately. For example, a target of 24.6 ×
        // 0.88 ≈ 21.6 px against a measured width of 30 px for "14" gives a scale of 0.72, clamped
        // to between 0.3 and 2.0.
        val headerWidthSrn = headerPaint.measureText("0")
        val headerWidthVi  = headerPaint.measureText("14")
        val targetNumW = cellW * 0.88f  // 留 0.12 水平 padding
        val scaleXHeaderSrn = (targetNumW / headerWidthSrn).coerceIn(0.3f, 2.0f)
        val scaleXHeaderVi  = (targetNumW / headerWidthVi ).coerceIn(0.3f, 2.0f)

        val rows = arrayOf(
            findViewById<LinearLayout>(R.id.header1),
            findViewById<LinearLayout>(R.id.header2),
            findViewById<LinearLayout>(R.id.header3),
            findViewById<LinearLayout>(R.id.header4),
            findViewById<LinearLayout>(R.id.header5),
            findViewById<LinearLayout>(R.id.header6),
            findViewById<LinearLayout>(R.id.header7)
        )

        // Rows 0 to 5 get ten cells for 0–9 and row 6 gets fifteen for 0–14, 75 in all. Each cell
        // has weight 1, so the cells share the middle width equally.
        rows.forEachIndexed { i, row ->
            row.removeAllViews()
            val maxDigit = if (i == 6) 14 else 9
            for (d in 0..maxDigit) {
                val scale = if (d >= 10) scaleXHeaderVi else scaleXHeaderSrn
                val tv = makeHeaderCell(
                    d, textSizePx, scale,
                    POSITION_COLORS[i], POSITION_BG_COLORS[i], d == 0
                )
                row.addView(tv)
            }
        }
    }

    /**
     * Builds one header cell; when darkLeft is true, a dark line one pixel wide marks the left
     * edge, which is used for each row's digit 0.
     */
    private fun makeHeaderCell(
        number: Int,
        sizePx: Float,
        textScale: Float,
        color: Int,
        bg: Int,
        darkLeft: Boolean = false
    ): BorderTextView {
        val borderColor = Color.parseColor("#CCCCCC")
        val darkColor = Color.parseColor("#333333")
        return BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            text = number.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
            setTextColor(color)
            setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setBorderAndBackground(bg)
            textScaleX = textScale
            val cellBackground = GradientDrawable().apply {
                setColor(bg)
                setStroke(1, borderColor)
            }
            // 首列左侧叠加 1px 深色分隔线
            background = if (!darkLeft) {
                cellBackground
            } else {
                // The dark layer fills the cell and the cell layer is inset one pixel from the
                // left, so only a one-pixel dark strip shows.
                LayerDrawable(
                    arrayOf(
                        GradientDrawable().apply { setColor(darkColor) },
                        cellBackground
                    )
                ).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            }
        }
    }

    /**
     * 计算各位置的热号与冷号
     * 热号：出现次数最多，次数相同取最近出现的；冷号：出现次数最少，次数相同取更早出现（或未出现）的
     * 数字范围：前6位 0-9，后1位 0-14
     */
    private fun calculateHotCold(data: List<QxcData>): HotColdNumbers {
        // 最大数字限制：前6位是0-9（10个数字），后1位是0-14（15个数字）
        val maxDigits = intArrayOf(9, 9, 9, 9, 9, 9, 14)
        val counts = Array(7) { IntArray(maxDigits[it] + 1) }
        // 记录每个数字最后出现的索引（批内位置，0=最左/最旧，size-1=最右/最新）
        val lastSeenIndex = Array(7) { IntArray(maxDigits[it] + 1) { -1 } }

        // 遍历所有数据，统计每个位置的数字频次
        data.forEachIndexed { index, item ->
            for (i in 0 until 7) {
                // Each item needs at least seven numbers; values outside the position's range are
                // skipped and count toward no digit.
                val digit = item.numbers[i].toInt()
                if (digit in 0..maxDigits[i]) {
                    counts[i][digit]++
                    lastSeenIndex[i][digit] = index
                }
            }
        }

        val hotDigits = IntArray(7)
        val coldDigits = IntArray(7)

        for (i in 0 until 7) {
            // Digits never seen keep index −1, so among equal counts they sort as the oldest.
            // Example: if 3 and 7 both appear four times, last at rows 9 and 5, then 3 is hot.
            // Kotlin's sortedWith is stable, so a full tie picks the smaller digit.
            val range = 0..maxDigits[i]
            // 最热：频次最多，相同则取 lastSeenIndex 更大（上期优先）
            hotDigits[i] = range.sortedWith(
                compareByDescending<Int> { counts[i][it] }
                    .thenByDescending { lastSeenIndex[i][it] }
            ).first()
            // 最冷：频次最少，相同则取 lastSeenIndex 更小
            coldDigits[i] = range.sortedWith(
                compareBy<Int> { counts[i][it] }
                    .thenBy { lastSeenIndex[i][it] }
            ).first()
        }

        return HotColdNumbers(hotDigits, coldDigits)
    }

    /**
     * Resets the hint each time, because the refresh callback passes a different text than the
     * first load.
     */
    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        loadingOverlay?.let { v ->
            v.animate().alpha(0f).setDuration(300).withEndAction {
                v.visibility = android.view.View.GONE
                v.alpha = 1f
            }.start()
        }
    }
}

/*
 * Shows a seven-position lottery history as a fixed, non-scrolling grid: a left issue column and
 * 75 digit columns (six zones of 0-9 and a seventh of 0-14), with a two-row header and a line
 * overlay drawn over the data rows. onCreate checks the local license, wires the views, waits for
 * the first layout pass with a non-zero size to record the content size, and calls loadData.
 * loadData shows a cached JSON list first, then fetches fresh data, rewrites the cache, and
 * redraws only when the list differs. Data that arrives before measurement is parked in
 * pendingData and replayed by the layout listener. setupDisplay derives the row count, row height
 * and cell width from the measured size, then builds the header, adapter, bottom bar and line
 * view.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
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
import com.example.zoushitu.adapter.QxcStyle6Adapter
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

/**
 * 七星彩 - 样式6（表格风格）
 *
 * 特点：
 *  - 左侧固定期号列
 *  - 号码按7个区域（位置）分列显示（前6区 0-9，第7区 0-14，共75列）
 *  - 每个区域有不同颜色
 *  - 顶部两行表头：位置行 + 数字行
 */
class QxcStyle6Activity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "QxcStyle6Activity"
        private const val LOTTERY_KEY = "qxc"
        /**
         * Upper limit on data rows, applied after the height-based row count.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Smallest row height used to work out how many rows fit. It is converted to pixels with
         * the display density.
         */
        private const val MIN_ROW_HEIGHT_DP = 26

        /** 区域颜色（用于表头数字颜色） */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),  // 区域1 红
            Color.parseColor("#1976D2"),  // 区域2 蓝
            Color.parseColor("#388E3C"),  // 区域3 绿
            Color.parseColor("#F57C00"),  // 区域4 橙
            Color.parseColor("#7B1FA2"),  // 区域5 紫
            Color.parseColor("#E91E63"),  // 区域6 粉
            Color.parseColor("#FF6F00")   // 区域7 深橙
        )

        /**
         * 位置列头部数字的固定背景色：
         * - 第7区（数组下标6）：浅紫
         * - 其余六列：白色
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),  // 区域1 白
            Color.parseColor("#FFFFFF"),  // 区域2 白
            Color.parseColor("#FFFFFF"),  // 区域3 白
            Color.parseColor("#FFFFFF"),  // 区域4 白
            Color.parseColor("#FFFFFF"),  // 区域5 白
            Color.parseColor("#FFFFFF"),  // 区域6 白
            Color.parseColor("#F3E5F5")   // 第7区 浅紫
        )
        const val COLOR_WHITE_BG  = "#FFFFFF"
        const val COLOR_PURPLE_BG = "#F3E5F5"
    }

    /**
     * Also names the cache file, cache_qxc.json, that loadData reads and writes.
     */
    override val lotteryKey = LOTTERY_KEY
    private val api = LotteryApi.service

    /**
     * Nullable because it is only created inside setupDisplay.
     */
    private var bottomBarHelper: QxcBottomBarHelper? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView

    // 折线视图
    private lateinit var lineView: QxcLineView

    /** 首次布局测量完成标记，通过 ViewTreeObserver 保证 getWidth/getHeight 有效 */
    var isLayoutMeasured = false
    /**
     * Sorted list that arrived before the content size was known. The layout listener consumes it
     * once and then sets it back to null.
     */
    var pendingData: List<QxcData>? = null
    /**
     * Set once by the layout listener. setupDisplay and applyBannerConfig size everything from
     * these two values, not from the screen.
     */
    var realContentWidth = 0
    var realContentHeight = 0   // 真实内容面板高度，用于 half 模式计算 banner 高度
    /**
     * Filled by loadData from the response's imgs field. It is null when that field is missing or
     * is not a list.
     */
    var bannerImgs: List<String>? = null   // 后端下发的轮播图列表

    // ==================== 加载遮罩 ====================
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    // ==================== 生命周期 ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // An absent license, or any status other than exactly "active", ends the activity before
        // any layout is set, so nothing below runs.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_qxc_style6)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // Stays visible until setupDisplay finishes, or until loadData hides it on empty data or a
        // network error.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvTime.text = "样式6"

        applyTitleConfig()

        recyclerView = findViewById(R.id.recyclerView)
        lineView     = findViewById(R.id.lineView)

        // 禁止 RecyclerView 滚动
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        // No item animator, so replacing the adapter on a refresh redraws the rows without change
        // animations.
        recyclerView.itemAnimator = null

        // 将 RecyclerView 引用传给 lineView（用于同步滚动）
        lineView.setRecyclerView(recyclerView)

        // 监听滚动变化，同步刷新折线
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Any change in scroll offset redraws the overlay, so the lines follow the rows.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // showRecommend 关闭时隐藏 footerBar 第3、4个子项
        applyRecommendVisibility()

        // 通过 ViewTreeObserver 确保拿到真实像素宽高
        val content = findViewById<LinearLayout>(R.id.contentLayout)
        // The listener runs on every layout pass until both dimensions are positive. It then
        // removes itself, so measurement and the pending replay happen only once.
        content.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = content.width
                val h = content.height
                if (w > 0 && h > 0) {
                    content.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true
                    // setupDisplay computes the banner height from realContentHeight itself, so
                    // running it before applyBannerConfig does not change the table size.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                    // 布局测量完成后再根据 screenMode 决定 banner 可见性
                    applyBannerConfig()
                }
            }
        })

        // Usually starts before measurement, which is why loadData may fill pendingData instead of
        // drawing.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        // Pairs with the AutoRefreshHelper.schedule calls in loadData, so no reload is left queued
        // for this activity.
        AutoRefreshHelper.cancel()
    }

    // ==================== 标题样式（读 DisplayConfig.titleStyle）====================

    private fun applyTitleConfig() {
        val normalBar = findViewById<View?>(R.id.titleBar)
        val fancyBar  = findViewById<View?>(R.id.fancyTitleBar)
        // "fancy" shows the fancy bar with its own clock, "none" hides both bars with no clock,
        // and any other value shows the plain bar with the clock in tvDate.
        when (getDisplayConfig().titleStyle) {
            "fancy" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility  = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式6"
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
            }
            "none" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility  = View.GONE
            }
            else -> {
                normalBar?.visibility = View.VISIBLE
                fancyBar?.visibility  = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    // ==================== Banner 轮播（半屏模式）====================

    /** showRecommend 关闭时隐藏 footerBar 的第3、4个子项（index=2、3） */
    private fun applyRecommendVisibility() {
        // When showRecommend is true, nothing is hidden. A footer with fewer than three or four
        // children is tolerated.
        if (getDisplayConfig().showRecommend) return
        val footer = findViewById<LinearLayout>(R.id.footerBar)
        if (footer.childCount > 2) {
            footer.getChildAt(2).visibility = View.GONE
            if (footer.childCount > 3) footer.getChildAt(3).visibility = View.GONE
        }
    }

    /**
     * 布局测量完成后调用：根据 screenMode 控制 bannerFlipper 可见性。
     * 轮播图启动由 loadBannerImages() 负责。
     */
    fun applyBannerConfig() {
        // Returns quietly if the layout has no bannerFlipper.
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf = getDisplayConfig().screenMode == "half"
        if (isHalf) {
            // bannerFlipper 固定占内容区 35%
            val bannerH = (realContentHeight * 0.35f).toInt()
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerH
            lp.weight = 0f
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            // 若后端已返回 imgs，立即加载
            if (!bannerImgs.isNullOrEmpty()) {
                // Images are loaded here only if a fetch has already filled bannerImgs. Otherwise
                // loadData loads them after its fetch succeeds.
                loadBannerImages(flipper)
            }
        } else {
            // In full mode the banner is hidden and given zero height and weight, so it takes no
            // space from the table.
            flipper.visibility = View.GONE
            // 高度清零
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            flipper.layoutParams = lp
        }
    }

    /**
     * 往 bannerFlipper 填图并启动轮播。
     * 无图片时显示占位图，保证半屏模式下 banner 区不留空。
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs

        // 无图片：显示深色占位，防止 half 模式下 banner 区域空白
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                flipper.addView(android.widget.ImageView(this).apply {
                    setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                })
            }
            return
        }

        // 已显示同一组图片则直接返回（防止重复添加）；占位图或旧图片则换掉
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        flipper.stopFlipping()
        // Removes the old children, including the placeholder. The tag is then set to the new list
        // before the images load.
        flipper.removeAllViews()
        flipper.tag = imgs

        imgs.forEach { url ->
            val iv = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(iv)
            // Glide loads each image asynchronously into its own view. The view shows black while
            // loading and dark gray on failure.
            Glide.with(this).load(url).placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // With a single image, flipping is never started and the image stays static. Otherwise
        // slides change every 4000 ms with a fade.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.setFlipInterval(4000)
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ==================== 鉴权 ====================

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    // ==================== 数据加载 ====================

    fun loadData() {
        // Runs in lifecycleScope, so the whole load, including the network call, is cancelled when
        // the activity is destroyed.
        lifecycleScope.launch {
            val gson = Gson()

            // Any read or parse failure, such as a missing file on the first launch, becomes null,
            // meaning no cache.
            val cached = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_$lotteryKey.json")
                        .bufferedReader().readText()
                    gson.fromJson<List<QxcData>>(
                        json, object : TypeToken<List<QxcData>>() {}.type)
                } catch (_: Exception) { null }
            }

            if (cached != null) {
                // Sorted ascending by issueNo, so the takeLast call in setupDisplay keeps the
                // newest issues.
                val sorted = cached.sortedBy { it.issueNo }
                // An empty cached list hides the overlay and shows a toast, but the network fetch
                // below still runs.
                if (sorted.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@QxcStyle6Activity, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    // 布局已测量且 half 模式：确保 banner 加载（防 applyBannerConfig 时数据还没到）
                    if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                        findViewById<ViewFlipper>(R.id.bannerFlipper)
                            ?.let { if (it.childCount == 0) loadBannerImages(it) }
                    }
                    if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                    // Queues the next reload. Its callback shows the overlay again and reruns
                    // loadData, which repeats the cache-then-network sequence.
                    AutoRefreshHelper.schedule(this@QxcStyle6Activity, AutoRefreshHelper.LotteryType.QXC) {
                        showLoading("开奖数据更新中…"); loadData()
                    }
                }
            }

            // The fetch runs even when a cached table is already shown.
            try {
                val fresh = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@QxcStyle6Activity)
                    val resp = LotteryApi.getQxcCompat(deviceCode, 50)
                    // 通过反射从兼容对象读取 imgs
                    try {
                        // Reads a field named imgs by reflection, so any response class that
                        // declares it works. A missing field, or a value that is not a List,
                        // leaves bannerImgs null.
                        val imgsField = resp.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = imgsField.get(resp) as? List<String>
                    } catch (_: Exception) { bannerImgs = null }
                    val list = resp.list
                    // The cache is overwritten before anything is displayed, so the next start
                    // shows this list immediately.
                    openFileOutput("cache_$lotteryKey.json", MODE_PRIVATE).bufferedWriter()
                        .use { it.write(gson.toJson(list)) }
                    list
                }
                // 每次请求成功都加载 banner 图片（替换占位图），数据未变也加载
                if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)
                        ?.let { loadBannerImages(it) }
                }
                // Compared with equals. When it equals the cache, the cached table stays and the
                // reload already scheduled above is kept. With no cache, any fetched list counts
                // as different.
                if (fresh != cached) {
                    val sorted = fresh.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@QxcStyle6Activity, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                        AutoRefreshHelper.schedule(this@QxcStyle6Activity, AutoRefreshHelper.LotteryType.QXC) {
                            showLoading("开奖数据更新中…"); loadData()
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors, including cache-write failures, are reported only when no cache was
                // shown. Otherwise the cached table simply remains.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@QxcStyle6Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ==================== 显示设置 ====================

    fun setupDisplay(allData: List<QxcData>) {
        // Uses the measured content size, so this must only run once isLayoutMeasured is true.
        val screenWidth  = realContentWidth
        val screenHeight = realContentHeight

        val density = resources.displayMetrics.density

        // ── 测量实际各区域高度（像素）──
        // 标题栏：跟随可见的那个（titleBar 或 fancyTitleBar）
        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // Uses a bar's measured height once it has been laid out, and 50 dp or 56 dp before that.
        // It is 0 when titleStyle is "none".
        val titleBarH = when {
            titleBar.visibility != View.GONE ->
                if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE ->
                if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            else -> 0
        }
        val footerBar  = findViewById<View>(R.id.footerBar)
        // Before the footer is measured, a 22 dp height is assumed.
        val footerBarH = if (footerBar.height > 0) footerBar.height
        else (22 * density).toInt()   // compact 版

        // half 模式：banner 固定占内容区 35%（与 applyBannerConfig 的 lp.height 保持一致）
        val isHalf    = getDisplayConfig().screenMode == "half"
        // Same formula as applyBannerConfig, so the table fits exactly into the space the banner
        // leaves.
        val bannerH   = if (isHalf) (realContentHeight * 0.35f).toInt() else 0

        // 数据表格可用高度 = 总内容区 - bannerZone(0/35%) - 标题 - footer
        val tableH    = screenHeight - bannerH - titleBarH - footerBarH

        // 根据实际表格高度计算最大可显示rows
        // 每行至少26dp，最多40行
        val minRowHeightDp = MIN_ROW_HEIGHT_DP
        val minRowHeightPx = (minRowHeightDp * density).toInt()
        // Example: tableH 1000 px at density 2 gives minRowHeightPx 52, and 1000/52 = 19, minus 4
        // = 15 rows. On a very short table this can be zero or negative; coerceAtLeast(1) below
        // lifts it to 1.
        val maxRowsAvailable = tableH / minRowHeightPx - 2 - 2  // -2是表头，-2是统计行
        val maxDataRowsByHeight = minOf(maxRowsAvailable, MAX_DISPLAY_ROWS)
        
        // 从配置获取displayRows，<=0 表示自动模式
        val configDisplayRows = getDisplayConfig().displayRows
        // A configured row count is used only when it is below the height limit.
        val maxDataRows = if (configDisplayRows > 0) {
            // 显式配置：使用配置值，但不超过高度计算的最大值
            minOf(configDisplayRows, maxDataRowsByHeight).coerceAtLeast(1)
        } else {
            // 自动模式：根据高度计算最大可容纳行数
            maxDataRowsByHeight.coerceAtLeast(1)
        }
        
        val dataRows = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // allData is sorted ascending, so this keeps the newest dataRows issues.
        val displayData = allData.takeLast(dataRows)

        // rows = 数据行 + 头部2行 + 统计行2行
        val totalRows = 4 + dataRows

        // 使用整数除法计算基础行高，余数由表头第一行吸收
        val baseRowH = tableH / totalRows
        // Example: 1000/19 gives a baseRowH of 52 and a remainder of 12. 52 × 19 + 12 = 1000, so
        // the first header row absorbs the leftover pixels and the table fills tableH exactly.
        val remainder = tableH - baseRowH * totalRows

        Log.d(TAG, "★ Style6 配置: rows=$configDisplayRows(实际=$dataRows) screen=${getDisplayConfig().screenMode}")

        // Issue column width is 4% of the width, clamped to 20-60 dp. Example: 1920 px gives 76
        // px, inside the 40-120 px limits at density 2.
        val issueColWidth = (screenWidth * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())

        // 单元格宽度 = 可用宽度 / 75列
        val totalContentCols = 75f  // 10×6+15
        // Kept as a float so fractional widths are not lost. Example: (1920 − 76) / 75 ≈ 24.59 px
        // per column.
        val cellWidth = (screenWidth - issueColWidth) / totalContentCols
        // textSize 按行高的 88% 动态计算
        val textSizePx = baseRowH * 0.88f
        // headerTextSize 按行高的 60% 动态计算
        val headerTextSizePx = baseRowH * 0.60f

        createHeader(headerTextSizePx, cellWidth, issueColWidth, baseRowH, remainder)

        val hotCold = calculateHotCold(displayData)
        val adapter = QxcStyle6Adapter(
            data = displayData,
            hotDigits = hotCold.hotDigits,
            coldDigits = hotCold.coldDigits,
            cellTextSizePx = textSizePx,
            cellWidthPx = cellWidth,
            rowHeightPx = baseRowH,
            issueColumnWidthPx = issueColWidth,
            showMissCount = getDisplayConfig().showMissCount,
            onDataChanged = { lineView.invalidate() }   // 仅标记重绘
        )
        recyclerView.adapter = adapter
        
        // A new helper is built on each call. It receives the full allData, not only the displayed
        // rows.
        bottomBarHelper = QxcBottomBarHelper(this, findViewById(R.id.footerBar), this)
        bottomBarHelper?.setup(allData, baseRowH)

        // dataFrame 高度 = 数据行 + 统计行2行
        val dataFrameH = baseRowH * dataRows + baseRowH * 2
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            height = dataFrameH; weight = 0f
        }.let { dataFrame.layoutParams = it }
        // RecyclerView 统一固定高度
        (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = dataFrameH
        }.let { recyclerView.layoutParams = it }
        // lineView 高度 = dataRows * baseRowH
        (lineView.layoutParams as FrameLayout.LayoutParams).apply {
            // Covers only the data rows at the top of the frame, so no lines are drawn over the
            // two statistics rows.
            height = baseRowH * dataRows
        }.let { lineView.layoutParams = it }

        // adapter 绑定完成后滚到最底（显示最新期号）
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            // 再等一帧确保 RecyclerView 已完成布局，然后设置折线数据
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        // Called right away, before the posted line data is drawn.
        hideLoading()
    }

    // ==================== 表头 ====================

    /**
     * 设置两行表头：
     *  - 期号列合并两行，宽度为 issueColWidth
     *  - 第一行（位置行）高度 rowHeight + remainder，第二行（数字行）高度 rowHeight
     *  - header1~header7 填入数字格：前6区 0-9，第7区 0-14，颜色取各区域颜色
     */
    private fun createHeader(textSizePx: Float,
                             cellWidth: Float, issueColWidth: Int, rowHeight: Int, remainder: Int = 0) {
        // 期号列两行合并，高度 = rowHeight*2 + 余量
        findViewById<TextView>(R.id.headerIssue).apply {
            // 使用固定像素高度
            val issueColHeight = rowHeight * 2 + remainder
            // Spans both header rows: rowHeight × 2 + remainder, which is 116 px in the 52 px
            // example.
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width  = issueColWidth
                height = issueColHeight
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // 白底灰色边框
            val bg = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            background = bg
            requestLayout()
        }

        // headerContainer 的第2个子 view（下标1），weight=1 吃剩余宽度
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        (headerContainer.getChildAt(1) as LinearLayout).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width  = 0
                weight = 1f
            }
            requestLayout()
        }

        // 第一行（位置行）
        findViewById<LinearLayout>(R.id.headerPositionRow).apply {
            // The params are changed in place, and requestLayout makes the new height take effect.
            layoutParams.height = rowHeight + remainder  // 吸收余数像素
            requestLayout()
        }
        // 第二行（数字行）
        findViewById<LinearLayout>(R.id.headerNumberRow).apply {
            layoutParams.height = rowHeight
            requestLayout()
        }

        // 计算单数字和双数字的 scaleX，让表头字符填满格宽
        val paint = Paint().apply { this.textSize = textSizePx; typeface = Typeface.DEFAULT }
        val singleW = paint.measureText("0")   // 单数字原始宽
        val doubleW = paint.measureText("14")  // 双数字原始宽
        val targetW = cellWidth * 0.88f
        // Example: a 24.59 px cell gives a target of 21.64 px. If "0" measured 17 px, sx1 ≈ 1.27;
        // if "14" measured 34 px, sx2 ≈ 0.64. Both values are clamped to 0.3-2.0.
        val headerSx1 = (targetW / singleW).coerceIn(0.3f, 2.0f)   // 基于原始宽度计算
        val headerSx2 = (targetW / doubleW).coerceIn(0.3f, 2.0f)

        val headerRows = listOf(
            findViewById<LinearLayout>(R.id.header1),
            findViewById<LinearLayout>(R.id.header2),
            findViewById<LinearLayout>(R.id.header3),
            findViewById<LinearLayout>(R.id.header4),
            findViewById<LinearLayout>(R.id.header5),
            findViewById<LinearLayout>(R.id.header6),
            findViewById<LinearLayout>(R.id.header7)
        )
        // Index 6 is the seventh zone, with 15 cells (0-14); the others have 10. That makes 75
        // cells in total, matching totalContentCols.
        headerRows.forEachIndexed { col, row ->
            row.removeAllViews()
            val numCount = if (col == 6) 15 else 10
            for (i in 0 until numCount) {
                val sx = if (i >= 10) headerSx2 else headerSx1
                // Only cell 0 of each zone gets the dark left bar, marking where each zone starts.
                row.addView(makeHeaderCell(i, textSizePx, sx, POSITION_COLORS[col], POSITION_BG_COLORS[col], i == 0))
            }
        }
    }

    /**
     * 创建一个表头数字格子。
     * scaleX：单数字 sx1、双数字 sx2，由调用方基于 cellWidth 动态计算，确保填满格宽。
     * @param darkLeft true 时左侧加深色竖条（每区域起始列）
     */
    private fun makeHeaderCell(number: Int, sizePx: Float, scaleX: Float, color: Int, defaultBg: Int, darkLeft: Boolean = false): BorderTextView {
        val borderColor   = Color.parseColor("#CCCCCC")
        val darkLeftColor = Color.parseColor("#333333")
        return BorderTextView(this).apply {
            // Width 0 with weight 1 splits each zone's row evenly among its cells.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            text = number.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
            setTextColor(color)
            setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // 表头无高亮，固定背景
            setBorderAndBackground(defaultBg)
            // 设置单/双数字对应的 scaleX（填满格宽）
            this.textScaleX = scaleX
            // 背景：darkLeft 时用 LayerDrawable（深色竖条 + 底色矩形叠加）
            background = if (!darkLeft) {
                android.graphics.drawable.GradientDrawable().apply {
                    setColor(defaultBg)
                    setStroke(1, borderColor)
                }
            } else {
                val inner = android.graphics.drawable.GradientDrawable().apply {
                    setColor(defaultBg); setStroke(1, borderColor)
                }
                val darkBar = android.graphics.drawable.GradientDrawable().apply {
                    setColor(darkLeftColor)
                }
                val layers = arrayOf<android.graphics.drawable.Drawable>(darkBar, inner)
                android.graphics.drawable.LayerDrawable(layers).apply {
                    setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
                }
            }
        }
    }

    // ==================== 热冷计算 ====================

    data class HotColdNumbers(val hotDigits: IntArray, val coldDigits: IntArray)

    /**
     * For each position, counts how often each digit appears in the displayed rows and records the
     * last row index where it appears (-1 if it never does). Out-of-range digits are ignored.
     */
    private fun calculateHotCold(data: List<QxcData>): HotColdNumbers {
        // 7个位置各自的数字范围
        val posRanges = intArrayOf(9, 9, 9, 9, 9, 9, 14)
        val freq    = Array(7) { p -> IntArray(posRanges[p] + 1) }
        val lastIdx = Array(7) { p -> IntArray(posRanges[p] + 1) { -1 } }
        data.forEachIndexed { idx, entry ->
            for (p in 0..6) {
                val digit = entry.numbers[p].toInt()
                if (digit in 0..posRanges[p]) {
                    freq[p][digit]++
                    lastIdx[p][digit] = idx
                }
            }
        }
        val hotDigits  = IntArray(7)
        val coldDigits = IntArray(7)
        for (p in 0..6) {
            val range = (0..posRanges[p]).toList()
            // Hot digit: the highest count, with ties going to the most recent appearance and
            // then, by stable sort, the smallest digit. Example: 3 and 7 both appear 4 times, last
            // at rows 10 and 12, so 7 is hot.
            hotDigits[p]  = range.sortedWith(
                compareByDescending<Int> { freq[p][it] }.thenByDescending { lastIdx[p][it] }
            ).first()
            // Cold digit: the lowest count, with ties going to the oldest appearance. Never-seen
            // digits have index -1 and win, and among them the smallest digit is chosen.
            coldDigits[p] = range.sortedWith(
                compareBy<Int> { freq[p][it] }.thenBy { lastIdx[p][it] }
            ).first()
        }
        return HotColdNumbers(hotDigits, coldDigits)
    }

    // ==================== 加载遮罩控制 ====================

    fun showLoading(hint: String = "数据加载中…") {
        // hideLoading resets alpha to 1 at the end of its fade, so the overlay shows fully again
        // here.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        // Fades out over 300 ms. It then sets the overlay to GONE and restores its alpha, ready
        // for the next showLoading.
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }
}

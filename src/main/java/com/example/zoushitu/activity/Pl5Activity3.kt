/*
 * Shows a five-digit lottery trend chart, first from a local cache and then from the network,
 * sized so that a computed number of equal rows fills the measured content area. onCreate checks
 * the local license, ties a non-scrolling RecyclerView to Pl5LineView, and waits for the content
 * layout's first non-zero measurement. loadData can finish before or after that measurement, so
 * its rows wait in pendingData until isLayoutMeasured is true. setupDisplay derives row height and
 * column widths from realContentWidth/Height, rebuilds the header and passes the same sizes to
 * Pl5Adapter3 and the bottom bar. In half-screen mode a ViewFlipper banner takes 35% of the
 * content height.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.Pl5Adapter3
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl5BottomBarHelper
import com.example.zoushitu.view.Pl5LineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 排列五走势图 - 样式3
 */
class Pl5Activity3 : BaseLotteryActivity() {

    /**
     * LOTTERY_KEY also names the cache file, so this screen reads and writes cache_pl5.json.
     */
    companion object {
        private const val LOTTERY_KEY = "pl5"
        /**
         * Upper bound on data rows, passed to resolveMaxDataRows as its cap.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Minimum row height in dp, converted to px in setupDisplay; at density 2 it becomes 52px.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val TAG = "Pl5Activity3"
        /**
         * Text colour per digit position, indexed 0..4 in the same order as the header containers
         * (万, 千, 佰, 拾, 个); both header builders index it directly, so it must keep five entries.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2")
        )
        /**
         * Cell background per position, indexed like POSITION_COLORS; only the last two positions
         * get a tinted background.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#FFF8E1"),
            Color.parseColor("#FFF8E1")
        )
    }

    /**
     * Fixed key handed to the base class and used in the cache file name.
     */
    override val lotteryKey: String = LOTTERY_KEY

    /**
     * lateinit fields are only assigned after the license check passes, so no other method may run
     * on a finished, unlicensed instance.
     */
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl5LineView
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private var bottomBarHelper: Pl5BottomBarHelper? = null
    private var titleBar: View? = null  // 标题栏引用

    // 真实可用内容区域（contentLayout 的实际尺寸）
    var realContentWidth: Int = 0
        private set
    var realContentHeight: Int = 0
        private set
    /**
     * Becomes true only after a non-zero measurement; loadData uses it to choose between rendering
     * now and parking data.
     */
    var isLayoutMeasured = false
        private set
    /**
     * Sorted rows waiting for the first measurement; the layout listener renders them and then
     * clears this field.
     */
    var pendingData: List<PlData>? = null

    private val handler = Handler(Looper.getMainLooper())
    
    // 缓存布局计算结果
    private var cachedRowH = 0
    private var cachedCellW = 0f
    private var cachedCellTextPx = 0f
    private var cachedIssueColW = 0
    private var cachedSumSpanColW = 0
    private var cachedLotteryNumTotalW = 0
    
    // Banner 图片列表
    var bannerImgs: List<String>? = null

    /**
     * Passes only when a local license exists and its status is exactly "active"; a missing
     * license counts as a failure.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        return license != null && license.status == "active"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 保持屏幕常亮并全屏显示
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or 
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        
        // Runs after the window flags are set but before setContentView, so an unlicensed launch
        // finishes without inflating the layout or starting any data load.
        if (!checkAuth()) {
            finish()
            return
        }

        setContentView(R.layout.activity_pl5_trend3)
        
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        
        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        // 禁用 RecyclerView 自身滚动
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // 绑定连线视图和 RecyclerView
        lineView.setRecyclerView(recyclerView)
        // Any scroll shifts row positions, so the connecting lines are redrawn to stay on top of
        // the matching cells.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // 初始化底部功能栏
        bottomBarHelper = Pl5BottomBarHelper(this, findViewById(R.id.footerBar), this)

        // Must run after tvDate is assigned, because the default title style starts a clock on it.
        applyDisplayConfig()

        // 等待布局渲染完成，获取精确尺寸
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The first layout passes can report 0×0, so the listener keeps waiting until both sides
        // are positive and then removes itself, which makes its body run at most once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    
                    // 使用 contentLayout 的实际尺寸
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    
                    // 有数据立即渲染
                    pendingData?.let { setupDisplay(it); pendingData = null }
                    
                    // 应用Banner配置（现在realContentHeight已计算完成）
                    applyBannerConfig()
                }
            }
        })

        // Starts loading without waiting for measurement; pendingData carries the result across
        // that gap.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the bottom bar and cancels the shared refresh timer, so the refresh callback
        // cannot call loadData on a destroyed activity.
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }
    
    /**
     * 应用Banner配置（仅半屏模式）
     */
    fun applyBannerConfig() {
        // Returns quietly if the layout has no banner view.
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf = displayConfig.screenMode == "half"
        
        // In half mode the banner gets a fixed height instead of a weight; e.g. realContentHeight
        // 1000 gives 350px, the same value setupDisplay subtracts as bannerH.
        if (isHalf) {
            // 1. 设置高度（35%区域）
            val targetHeight = (realContentHeight * 0.35f).toInt()
            
            // 2. 修改 LayoutParams，使用固定高度而不是weight
            bannerFlipper.layoutParams = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = targetHeight
                weight = 0f // 移除权重，使用固定高度
            }
            
            bannerFlipper.visibility = View.VISIBLE
            
            android.util.Log.d(TAG, "Banner高度设置: $targetHeight, bannerImgs=${bannerImgs?.size}")

            // 3. 有图片时加载图片
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
            
        } else {
            // Outside half mode the banner is hidden and its height and weight are zeroed, so it
            // takes no space from the chart.
            bannerFlipper.visibility = View.GONE
            
            // 重置 LayoutParams
            bannerFlipper.layoutParams = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0
                weight = 0f
            }
        }
    }
    
    /**
     * 加载Banner图片到 ViewFlipper
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        // Fills the flipper with one ImageView per URL, or with a single solid placeholder when
        // there are no URLs.
        android.util.Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        
        // The placeholder is added only to an empty flipper, so repeated calls with no images do
        // not stack placeholders.
        if (bannerImgs.isNullOrEmpty()) {
            // 如果没有图片，显示一个占位图 (纯色)
            if (flipper.childCount == 0) {
                val iv = ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                flipper.addView(iv)
            }
            return
        }

        // 检查是否已经显示同一组图片（避免重复加载）；占位图或旧图片则换掉
        if (flipper.tag == bannerImgs) {
            android.util.Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping stops before the children are cleared, then the new list becomes the tag before
        // the new views are added.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = bannerImgs

        // Each URL gets its own full-size, centre-cropped ImageView; Glide shows black while
        // loading and dark grey on error.
        bannerImgs!!.forEach { imgUrl ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            
            Glide.with(this)
                .load(imgUrl)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            
            android.util.Log.d(TAG, "Glide加载图片: $imgUrl")
        }
        
        // 启动轮播
        if (flipper.childCount > 1) {
            // 设置淡入淡出动画
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            
            flipper.flipInterval = 4000
            flipper.startFlipping()
            
            android.util.Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Fades the overlay out over 300 ms, then hides it and restores alpha to 1, because
     * showLoading only changes visibility and would otherwise show a transparent overlay.
     */
    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    // ==================== 显示配置应用 ====================
    private fun applyDisplayConfig() {
        // Views are looked up as nullable, so a layout without one of them skips that part of the
        // config.
        val tvRecommendLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        val titleBar = findViewById<View?>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)

        // 1. 应用标题风格（普通/花色/隐藏）
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式3"

                // 启动花色标题时钟 tvDate_fan
                val tvDateFan = findViewById<TextView>(R.id.tvDate_fan)
                val job = ClockTextHelper.start(this, tvDateFan)
                setClockJob(job)
            }
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE

                // 启动普通标题时钟 tvDate
                val job = ClockTextHelper.start(this, tvDate)
                setClockJob(job)
            }
        }

        // 2. 应用屏幕模式
        if (displayConfig.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d(TAG, "  屏幕模式: 半屏")
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d(TAG, "  屏幕模式: 全屏")
        }

        // 3. 应用推荐号码显示
        if (tvRecommendLabel != null) {
            if (displayConfig.showRecommend) {
                tvRecommendLabel.visibility = View.VISIBLE
                Log.d(TAG, "  推荐奖号: 显示")
            } else {
                tvRecommendLabel.visibility = View.GONE
                Log.d(TAG, "  推荐奖号: 隐藏")
            }
        }

        // A displayRows value of 0 is logged as automatic fitting.
        Log.d(TAG, "  显示期数: ${if (displayConfig.displayRows == 0) "自适配" else "${displayConfig.displayRows}期"}")
        Log.d(TAG, "  显示遗漏: ${displayConfig.showMissCount}")
    }

    // ==================== 数据加载 ====================
    fun loadData() {
        lifecycleScope.launch {
            val gson = Gson()

            // ① 优先读缓存，有就立即显示
            val cached: List<PlData>? = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_$lotteryKey.json")
                        .bufferedReader().readText()
                    gson.fromJson(
                        json,
                        TypeToken.getParameterized(
                            List::class.java, PlData::class.java
                        ).type
                    ) as List<PlData>?
                } catch (e: Exception) { null }
            }

            if (cached != null) {
                // Rows are sorted ascending by issueNo, so takeLast in setupDisplay keeps the
                // newest issues.
                val sorted = cached.sortedBy { it.issueNo }
                // An empty cache only removes the loading overlay; no refresh is scheduled on this
                // path.
                if (sorted.isEmpty()) {
                    hideLoading()
                } else {
                    // 半屏模式下先加载 Banner 图片
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        findViewById<ViewFlipper>(R.id.bannerFlipper)?.let {
                            if (it.childCount == 0) {
                                loadBannerImages(it)
                            }
                        }
                    }
                    // 布局未完成时暂存到 pendingData，等待测量完成后再渲染
                    if (isLayoutMeasured) {
                        setupDisplay(sorted)
                    } else {
                        pendingData = sorted
                    }
                    
                    // 首屏数据渲染后，启动/重置自动刷新定时器
                    AutoRefreshHelper.schedule(
                        activity = this@Pl5Activity3,
                        type     = AutoRefreshHelper.LotteryType.PL
                    ) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                }
            }

            // ② 从网络获取最新数据
            try {
                // The network call, the device code lookup and the reflective read of the private
                // "imgs" field all run on the IO dispatcher; any failure to read the field leaves
                // bannerImgs null instead of ending the load.
                val result = withContext(Dispatchers.IO) {
                    // 获取设备编码
                    val deviceCode = DeviceUtil.getDeviceCode(this@Pl5Activity3)
                    val response = LotteryApi.getPlCompat(deviceCode, "pl", 50)
                    
                    // 提取图片字段
                    try {
                        val field = response.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        bannerImgs = field.get(response) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }
                    
                    response.list
                }
                // The cache file is rewritten before the comparison below, so it holds the latest
                // network list even when nothing is redrawn.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_$lotteryKey.json", MODE_PRIVATE)
                        .bufferedWriter().use { it.write(gson.toJson(result)) }
                }
                // 半屏模式下先加载 Banner 图片（数据没变也加载）
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let {
                        loadBannerImages(it)
                    }
                }
                // Compares the lists with List equality against the cached copy; when they match,
                // the cached render and its timer stay in place.
                if (result == cached) return@launch  // 数据没变，不重绘
                val sorted = result.sortedBy { it.issueNo }
                if (sorted.isEmpty()) {
                    hideLoading()
                    return@launch
                }
                if (isLayoutMeasured) {
                    setupDisplay(sorted)
                } else {
                    pendingData = sorted
                }

                // 网络数据渲染后，重置自动刷新定时器
                AutoRefreshHelper.schedule(
                    activity = this@Pl5Activity3,
                    type     = AutoRefreshHelper.LotteryType.PL
                ) {
                    showLoading("开奖数据更新中…")
                    loadData()
                }

            } catch (e: Exception) {
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@Pl5Activity3, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Only sets visibility and text; hideLoading restores alpha, so the overlay shows fully
     * opaque.
     */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Sizes everything from the measured content area. Example: height 1000 in half mode with
     * banner 350, title 50 and footer 66 gives rvH 534; 30 data rows plus 4 reserved rows gives
     * 534/34 = 15px per row, with a remainder of 24.
     */
    fun setupDisplay(allData: List<PlData>) {
        val dm = resources.displayMetrics
        val density = dm.density

        // ==================== 尺寸基准 ====================
        // 直接使用 realContentWidth/Height，它是 contentLayout 的实际尺寸
        val w = realContentWidth
        // Both values must already be measured; with zeros, rvH goes negative and every size
        // derived from it breaks.
        val h = realContentHeight 
        val titleBar = findViewById<View?>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)
        // The title height is the bar's measured height, or 50dp (normal) or 56dp (fancy) when the
        // bar has not been laid out yet, and 0 when both bars are hidden.
        val titleH = when {
            titleBar?.visibility != android.view.View.GONE ->
                if (titleBar!!.height > 0) titleBar.height else (50*density).toInt()
            fancyTitleBar?.visibility == android.view.View.VISIBLE ->
                if (fancyTitleBar!!.height > 0) fancyTitleBar.height else (56*density).toInt()
            else -> 0  // 隐藏标题栏
        }
        // Falls back to 66dp when the footer has not been measured.
        val footerH = findViewById<View>(R.id.footerBar).height.takeIf { it > 0 } ?: (66*density).toInt()

        // 半屏模式下，预先计算Banner高度（在applyBannerConfig之前）
        val bannerH = if (displayConfig.screenMode == "half") {
            (realContentHeight * 0.35f).toInt()
        } else {
            0  // 全屏模式：无Banner
        }
        
        // RecyclerView 可用高度 = contentLayout - Banner - 标题栏 - 底部
        val rvH = h - bannerH - titleH - footerH

        val minRowLogicHeight = MIN_ROW_HEIGHT_DP * density  // 逻辑像素 最小行高
        val minRowPx = minRowLogicHeight.toInt()

        // ==================== 数据量 ====================
        val headerRows = 4  // 数据行之外预留的行数
        val currentMaxRows = MAX_DISPLAY_ROWS

        // 最大可放得下的数据行数（留 headerRows 给非数据区域）
        val maxDataRows = resolveMaxDataRows(
            displayConfig.displayRows, rvH, minRowPx, headerRows, currentMaxRows
        )
        
        // Uses the smaller of the available rows and the allowed rows, but at least one, so a
        // single row is still drawn when space is short.
        val dataCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val displayData = allData.takeLast(dataCount)

        // ==================== rowH 计算 ====================
        // 总行数 = 数据行 + 预留行
        val totalRows = dataCount + headerRows
        // Integer division leaves a remainder (24 in the example); that remainder goes into the
        // header's first row, so header plus data frame add up to exactly rvH.
        val baseRowH = rvH / totalRows
        val factoryRem = rvH - baseRowH * totalRows
        val rowH = baseRowH

        // ==================== 列宽 ====================
        val issueW = (w * 0.04f).toInt().coerceIn(
            (20*density).toInt(), (60*density).toInt()
        )
        // Sum and span columns are 3% each (57 at width 1920), and the winning-number column is
        // 2.8 times that (159).
        val sumW = (w * 0.03f).toInt()  // 合、跨列
        val lnW = (sumW * 2.8f).toInt()  // 奖号列（总）
        // The remaining width holds 5 positions × 10 digits = 50 equal cells; e.g. 1920-60-159-114
        // = 1587, giving 31.74px per cell.
        val gridW = w - issueW - lnW - sumW * 2
        val cellW = gridW / 50f

        // ==================== 字号 ====================
        // 行高映射：数据行字号设为行高的88%
        val cellTxt = rowH * 0.88f
        val hTxtPx = rowH * 0.7f
        
        // 缓存计算结果
        cachedIssueColW = issueW
        cachedSumSpanColW = sumW
        cachedLotteryNumTotalW = lnW
        cachedCellW = cellW
        cachedCellTextPx = cellTxt
        cachedRowH = rowH

        // ==================== 在各个容器内部处理列宽和行高 ====================
        createHeader(hTxtPx, cellW, issueW, lnW, sumW, rowH, factoryRem)
        
        // 计算各位置的冷热号
        val hotCold = calculateHotCold(displayData)

        // A new adapter is built on every render; its callback redraws the lines whenever the
        // adapter asks for it.
        recyclerView.adapter = Pl5Adapter3(
            displayData, hotCold.hotDigits, hotCold.coldDigits,
            cellTxt, cellW, rowH, issueW, lnW, sumW,
            displayConfig.showMissCount
        ) { lineView.invalidate() }

        // ==================== 设置 dataFrame 高度 ====================
        // dataFrame 高度 = (数据行数 + 2) × 行高
        val totalDataFrameH = rowH * (dataCount + 2)
        val dataFrame = findViewById<android.widget.FrameLayout>(R.id.dataFrame)
        dataFrame.layoutParams = (dataFrame.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
            height = totalDataFrameH
            weight = 0f
        }
        
        // recyclerView 高度与 dataFrame 一致
        (recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams).apply {
            height = totalDataFrameH
        }

        // ==================== lineView 高度绑定 ====================
        // lineView高度 = 数据行数 × rowH（与 recyclerView 内容对齐）
        (lineView.layoutParams as android.widget.FrameLayout.LayoutParams).apply {
            height = rowH * dataCount
        }

        // The nested posts run after the new adapter has laid out and scrolled to the newest row,
        // so the line view reads final row positions.
        recyclerView.post {
            // 滚动到最新一期
            recyclerView.scrollToPosition(displayData.size - 1)
            // 滚动完成后再设置 lineView 数据（用完成后的真实位置）
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        // 底部功能栏应用 rowH 对齐
        bottomBarHelper?.setup(displayData, rowH)

        hideLoading()
        
        Log.d(TAG, "✅ setupDisplay 完成: 数据${dataCount}行, 行高${rowH}px, 遗漏=${displayConfig.showMissCount}")
    }

    /**
     * Rebuilds the two-row header. The first row is rowH + remainder and the second is rowH, so
     * together they fill totalHeaderHeight; the issue, number and sum/span headers span both rows.
     */
    private fun createHeader(
        textSizePx: Float,
        cellW: Float,
        issueW: Int,
        lotteryNumW: Int,
        sumSpanW: Int,
        rowH: Int,
        remainder: Int
    ) {
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        val headerPositionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        val headerNumberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        
        // 2行头部 = 2 × rowH + remainder
        val totalHeaderHeight = rowH * 2 + remainder

        // 边框色
        val borderColor = Color.parseColor("#CCCCCC")
        // Each LayerDrawable here draws the dark colour in full and insets the white layer 1px
        // from the left, which leaves a 1px dark line on the left edge.
        val borderColorDark = Color.parseColor("#333333")  // 深色边框

        // 期号表头
        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        headerIssue.layoutParams = (headerIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueW
            weight = 0f
            height = totalHeaderHeight
        }
        headerIssue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)

        // 奖号列标题
        val headerLotteryNums = findViewById<LinearLayout>(R.id.headerLotteryNums)
        headerLotteryNums.layoutParams = (headerLotteryNums.layoutParams as LinearLayout.LayoutParams).apply {
            width = lotteryNumW
            weight = 0f
            height = totalHeaderHeight
        }
        // 奖号列标题 TextView 高度也要同步
        val lotteryTitle = headerLotteryNums.getChildAt(0)
        if (lotteryTitle != null) {
            lotteryTitle.layoutParams = (lotteryTitle.layoutParams as LinearLayout.LayoutParams).apply {
                height = rowH + remainder  // 标题行高度
            }
        }

        // 5位号码表头（1-5位）- 横排单行
        val headerNumRow = findViewById<LinearLayout>(R.id.headerNumRow)
        headerNumRow.layoutParams = (headerNumRow.layoutParams as LinearLayout.LayoutParams).apply {
            height = rowH
        }
        fillHeaderNumRow(headerNumRow, textSizePx, borderColor)

        // 合/跨表头
        val headerSum = findViewById<View>(R.id.headerSum)
        val headerSpan = findViewById<View>(R.id.headerSpan)
        headerSum.layoutParams = (headerSum.layoutParams  as LinearLayout.LayoutParams).apply {
            width = sumSpanW
            weight = 0f
            height = totalHeaderHeight
        }
        headerSum.background = LayerDrawable(
            arrayOf(GradientDrawable().apply { setColor(borderColorDark) },
                    GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, borderColor) })
        ).apply { setLayerInset(0,0,0,0,0); setLayerInset(1,1,0,0,0) }
        headerSpan.layoutParams = (headerSpan.layoutParams as LinearLayout.LayoutParams).apply {
            width = sumSpanW
            weight = 0f
            height = totalHeaderHeight
        }
        headerSpan.background = LayerDrawable(
            arrayOf(GradientDrawable().apply { setColor(borderColorDark) },
                    GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, borderColor) })
        ).apply { setLayerInset(0,0,0,0,0); setLayerInset(1,1,0,0,0) }

        // 设置位置行和数字行的高度
        headerPositionRow.layoutParams = (headerPositionRow.layoutParams as LinearLayout.LayoutParams).apply {
            height = rowH + remainder  // 位置行
        }
        headerNumberRow.layoutParams = (headerNumberRow.layoutParams as LinearLayout.LayoutParams).apply {
            height = rowH  // 数字行
        }

        // 动态生成位置表头（万千佰拾个）- 包含数字0-9，放在各自容器中
        val positions = listOf(R.id.headerWan, R.id.headerQian, R.id.headerBai, R.id.headerShi, R.id.headerGe)
        // Each container is cleared first, so repeated renders do not add more cells. Ten
        // equal-weight cells per position match the ten grid cells per position in the data rows.
        positions.forEachIndexed { idx, viewId ->
            val container = findViewById<LinearLayout>(viewId)
            container.removeAllViews()
            val color = POSITION_COLORS[idx]
            val bgColor = POSITION_BG_COLORS[idx]

            for (num in 0..9) {
                val isZero = (num == 0)
                val cellText = TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    gravity = Gravity.CENTER
                    text = num.toString()
                    setTextColor(color)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                    setTypeface(null, Typeface.NORMAL)
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                }
                // 按位置背景色绘制，数字0的单元格左侧加深色分隔线
                val bgDrawable = GradientDrawable().apply {
                    setColor(bgColor)
                    setStroke(1, borderColor)
                }

                // Only the digit-0 cell gets the dark left line, which marks the boundary between
                // position groups.
                cellText.background = if (isZero) {
                    LayerDrawable(arrayOf(
                        GradientDrawable().apply { setColor(borderColorDark) },
                        bgDrawable
                    )).apply { setLayerInset(0,0,0,0,0); setLayerInset(1,1,0,0,0) }
                } else {
                    bgDrawable
                }
                container.addView(cellText)
            }
        }

        // 设置头部容器高度
        headerContainer.layoutParams = (headerContainer.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
            height = totalHeaderHeight
            weight = 0f
        }
    }

    /**
     * 填充头部第1行（1位、2位...5位）- 横排单行
     */
    private fun fillHeaderNumRow(
        headerNumRow: LinearLayout,
        textSizePx: Float,
        borderColor: Int
    ) {
        // Cleared before refilling so repeated renders keep exactly five equal-weight cells,
        // coloured by position.
        headerNumRow.removeAllViews()

        val labels = arrayOf("1", "2", "3", "4", "5")
        for (i in 0 until 5) {
            val cellText = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = labels[i]
                gravity = Gravity.CENTER
                setTextColor(POSITION_COLORS[i])
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTypeface(null, Typeface.NORMAL)
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setStroke(1, borderColor)
                }
            }
            headerNumRow.addView(cellText)
        }
    }
    
    /**
     * 计算冷热号码
     * 统计每个位置（万千佰拾个）的号码频率
     */
    private fun calculateHotCold(data: List<PlData>): HotColdNumbers {
        // Counts each digit's occurrences per position and remembers its last row index, with -1
        // for digits not seen; each item must have at least five numbers, each from 0 to 9.
        val freq = Array(5) { IntArray(10) }
        val lastSeen = Array(5) { IntArray(10) { -1 } }

        data.forEachIndexed { idx, item ->
            for (i in 0 until 5) {
                val n = item.numbers[i]
                freq[i][n]++
                lastSeen[i][n] = idx
            }
        }

        // 热号：出现频率最高，同频时取最近出现的
        val hot = IntArray(5) { pos ->
            (0..9).sortedWith(
                compareByDescending<Int> { freq[pos][it] }.thenByDescending { lastSeen[pos][it] }
            ).first()
        }
        
        // 冷号：出现频率最低，同频时取最久没出现的
        val cold = IntArray(5) { pos ->
            (0..9).sortedWith(
                compareBy<Int> { freq[pos][it] }.thenBy { lastSeen[pos][it] }
            ).first()
        }
        
        return HotColdNumbers(hotDigits = hot, coldDigits = cold)
    }

    // 冷热号码封装
    data class HotColdNumbers(
        val hotDigits: IntArray,
        val coldDigits: IntArray
    )
}

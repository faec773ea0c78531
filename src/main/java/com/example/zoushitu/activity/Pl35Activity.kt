/*
 * Shows a trend table of recent draws for the key "pl", with an optional title bar, a banner area
 * and a bottom trend bar. onCreate checks the license, loads the display config, shows a loading
 * overlay and binds views. It then registers a one-time size listener before loadData starts, so
 * data that arrives before the content area is measured waits in pendingData. loadData renders
 * cached data first and then network data. renderData divides the measured pixels into equal rows
 * and weighted columns, builds a fresh adapter, header and line overlay, and hides the overlay.
 * onResume rereads the config and redraws only when it has changed.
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
import com.example.zoushitu.adapter.Pl35Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35LineView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 排列35走势图 Activity
 *
 * 核心原则：先完整测量 contentLayout 真实像素，再用实测值做布局和渲染。
 * 所有尺寸基于 realContentWidth / realContentHeight，不依赖 dp 估算。
 */
class Pl35Activity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "Pl35Activity"
        const val EXTRA_LOTTERY_KEY = "lottery_key"
        private const val DEFAULT_KEY = "pl"
    }

    /**
     * With DEFAULT_KEY this is "pl", so DisplayPrefs reads the "pl" config, loadData uses the file
     * cache_pl.json, and initHeader's pl5 check compares against this value.
     */
    override val lotteryKey: String = DEFAULT_KEY

    // 广告图列表（HALF 模式轮播）
    private var bannerImgs: List<String>? = null

    // 实测屏幕内容区尺寸（px），contentLayout 首次布局完成后赋值
    internal var realContentWidth  = 0
    /**
     * Both values stay 0 until the global layout listener sees a positive size. renderData and
     * applyBannerConfig size everything from these values, so calling them earlier would give zero
     * heights and widths.
     */
    internal var realContentHeight = 0

    // 是否已完成测量
    private var isLayoutMeasured = false
    // 测量前缓存的数据（等测量完成后再渲染）
    internal var pendingData: List<PlData>? = null

    /**
     * These lateinit views are assigned in bindViews, which must run before initRecyclerView,
     * applyTitleConfig or renderData touches them.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl35LineView
    private lateinit var tvDate: TextView

    // 底部走势栏辅助类
    private var bottomBarHelper: Pl35BottomBarHelper? = null

    /**
     * Replaced on every renderData call. It stays unassigned until the first render, which is why
     * onResume and rebuildAdapter check isInitialized.
     */
    private lateinit var adapter: Pl35Adapter
    private val handler = Handler(Looper.getMainLooper())

    // Loading 遮罩
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The license check runs before setContentView, so a failed check finishes the activity
        // without inflating the layout or loading data.
        if (!checkAuth()) { finish(); return }

        // 全屏 + 屏幕常亮
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_pl35)
        setupQrOverlay()
        // ★ 读取配置并记录快照（用于 onResume 时只在变更时刷新）
        displayConfig = DisplayPrefs.load(this, lotteryKey)
        // A copy is kept so that onResume compares against the values as they were loaded here.
        lastConfigSnapshot = displayConfig.copy()
        Log.d(TAG, "onCreate → lotteryKey=$lotteryKey, displayConfig=$displayConfig")

        // ★ 初始化 Loading 遮罩
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays visible until renderData, an empty result or the error path in
        // loadData calls hideLoading.
        showLoading("数据加载中…")

        // bindViews must come first because the normal title style passes tvDate to the clock
        // helper. initRecyclerView registers the measurement listener before loadData, so cached
        // data can be parked in pendingData and drawn once the size is known.
        bindViews()
        applyRecommendConfig()  // ★ 根据配置显示/隐藏推荐行
        applyTitleConfig()      // ★ 根据配置显示标准/花哨标题栏/无标题栏
        initRecyclerView()
        loadData()
    }

    // 上次读取的配置快照（用于 onResume 时只在变更时刷新）
    private var lastConfigSnapshot: DisplayConfig? = null

    override fun onResume() {
        super.onResume()
        // ★ 只在配置真正变更时才重绘（含标题栏和推荐行）
        val fresh = DisplayPrefs.load(this, lotteryKey)
        Log.d(TAG, "onResume → fresh=$fresh, last=$lastConfigSnapshot")
        // A null snapshot skips the refresh. DisplayConfig is compared with data-class equality,
        // so any field change, such as titleStyle going from "normal" to "fancy", takes this path,
        // while an unchanged config leaves the screen as it is.
        if (lastConfigSnapshot != null && fresh != lastConfigSnapshot) {
            Log.d(TAG, "⚡ 配置已变更")
            displayConfig = fresh
            lastConfigSnapshot = fresh.copy()
            applyTitleConfig()
            applyRecommendConfig()
            // The banner height is 35% of realContentHeight, so it is reapplied only after that
            // value has been measured.
            if (isLayoutMeasured) applyBannerConfig()
            // 只重建 Adapter，数据保留在 adapter.currentList
            if (::adapter.isInitialized) {
                val oldData = adapter.getCurrentList()
                // ★ 保存旧 adapter 的 hot/cold，避免重建后丢失
                val (oldHot, oldCold) = adapter.getHotCold()
                rebuildAdapter()
                // ★ 重建后恢复 hot/cold 数据
                adapter.setHotCold(oldHot, oldCold)
                // Submits the same rows to the new adapter again after the restored hot and cold
                // values are set.
                if (oldData.isNotEmpty()) {
                    adapter.submitList(oldData)
                }
            }
        }
    }

    /** 根据 titleStyle 配置显示/隐藏标准标题栏、花哨标题栏或无标题栏 */
    private fun applyTitleConfig() {
        val normalTitle = findViewById<View>(R.id.titleBar)
        val fancyTitle  = findViewById<View>(R.id.fancyTitleBar)
        // "fancy" shows the fancy bar, "none" hides both bars, and any other value shows the
        // normal bar. Only the fancy and normal branches start a clock, each on its own date
        // TextView, and the returned job is stored in clockJob.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                normalTitle?.visibility = View.GONE
                fancyTitle?.visibility  = View.VISIBLE
                // ─── 使用硬件层绘制 ───
                fancyTitle?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                // ─── 显示样式信息 ───
                val tvFancyStyleInfo = findViewById<TextView>(R.id.tvFancyStyleInfo)
                tvFancyStyleInfo?.text = "样式1"
                // ─── 启动时钟 ───
                clockJob = ClockTextHelper.start(this, findViewById(R.id.tvDate_fan))
            }
            "none" -> {
                normalTitle?.visibility = View.GONE
                fancyTitle?.visibility  = View.GONE
            }
            else -> {  // "normal" 或 null
                normalTitle?.visibility = View.VISIBLE
                fancyTitle?.visibility  = View.GONE
                // ─── 启动时钟 ───
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
        Log.d(TAG, "applyTitleConfig → titleStyle=${displayConfig.titleStyle}")
    }

    /** 根据 showRecommend 配置显示/隐藏推荐行 */
    private fun applyRecommendConfig() {
        // If the layout has no recommendRow, this method does nothing.
        val recommendRow = findViewById<View>(R.id.recommendRow) ?: return
        recommendRow.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
        Log.d(TAG, "applyRecommendConfig → showRecommend=${displayConfig.showRecommend}")
    }

    /** 重建 Adapter（仅在 onResume 时配置变更时调用，保留数据） */
    private fun rebuildAdapter() {
        // Returns without rendering when no adapter exists yet or it holds no rows. In that case
        // the next normal render applies the new config.
        if (!::adapter.isInitialized) return
        
        // 获取旧的 adapter 数据
        val oldData = adapter.getCurrentList()
        if (oldData.isEmpty()) return
        
        // 重新渲染数据（会新建 Adapter）
        renderData(oldData)
        
        Log.d(TAG, "✅ Adapter 已重建, showMissCount=${displayConfig.showMissCount}")
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A missing license, or any status other than "active", shows a toast and returns false,
        // which makes onCreate finish.
        return if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            false
        } else true
    }

    /**
     * The h2 containers are the second-row header holders that initHeader fills with number cells.
     */
    private fun bindViews() {
        recyclerView  = findViewById(R.id.recyclerView)
        lineView      = findViewById(R.id.lineView)
        tvDate        = findViewById(R.id.tvDate)
        h2LotteryNums = findViewById(R.id.h2_lottery_nums)
        h2DistNums    = findViewById(R.id.h2_dist_nums)
        h2Pos1Nums = findViewById(R.id.h2_pos1_nums)
        h2Pos2Nums = findViewById(R.id.h2_pos2_nums)
        h2Pos3Nums = findViewById(R.id.h2_pos3_nums)
        h2Pos4Nums = findViewById(R.id.h2_pos4_nums)
        h2Pos5Nums = findViewById(R.id.h2_pos5_nums)
    }

    private fun initRecyclerView() {
        // Vertical scrolling is turned off because renderData sizes the list to hold exactly the
        // visible rows.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(false)

        // 监听 contentLayout 布局完成，测量真实像素尺寸
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The listener runs on every layout pass until the content area has a nonzero size, then
        // removes itself. The size is therefore captured once, and later size changes are not
        // measured again.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    if (w > 0 && h > 0) {
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        realContentWidth  = w
                        realContentHeight = h
                        isLayoutMeasured  = true
                        Log.d(TAG, "✅ contentLayout尺寸: ${w}x${h}")
                        // ★ 测量完成后，按 screenMode 设置 Banner 高度
                        applyBannerConfig()
                        // 测量完成后，渲染缓存的数据
                        pendingData?.let {
                            // Data that loaded before measurement is rendered here. pendingData is
                            // then cleared so those rows are not drawn a second time.
                            renderData(it)
                            pendingData = null
                        }
                    }
                }
            }
        )

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // lineView is redrawn on every scroll offset change so that it follows the rows.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { lineView.invalidate() }
        })

        // 初始化底部走势栏辅助类
        bottomBarHelper = Pl35BottomBarHelper(this, findViewById(R.id.footerBar), this)
    }

    /**
     * ★ 根据 screenMode 显示/隐藏 Banner 区域
     * HALF 模式：显示 bannerFlipper（广告图轮播），高度为内容区的 35%
     * 其他模式：完全隐藏，高度=0，不占用任何空间
     */
    internal fun applyBannerConfig() {
        // Returns quietly when the layout has no bannerFlipper.
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        
        // Example: with realContentHeight 1000 in "half" mode the banner is 350 px. renderData
        // subtracts the same 35%, so the banner and the table add up to the content height.
        if (displayConfig.screenMode == "half") {
            // HALF模式：显示Banner
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            // ★ 重要：清除 weight，确保高度不被 weight 覆盖
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = bannerHeight
            params.weight = 0f  // ★ 清除 weight，否则高度设置无效！
            bannerFlipper.layoutParams = params
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // Images load only when the network supplied a list; otherwise the flipper keeps its
            // current children.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // FULL模式：完全隐藏
            bannerFlipper.visibility = View.GONE
            // ★ 重要：高度设 0 + weight=0
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            // Any mode other than "half" gets zero height and zero weight, so the GONE flipper
            // takes up no space.
            params.height = 0
            params.weight = 0f
            bannerFlipper.layoutParams = params
        }
    }

    /**
     * 加载广告图（使用 Glide）
     */
    internal fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=${bannerImgs}, childCount=${flipper.childCount}")
        // 无图时显示深色占位
        if (bannerImgs.isNullOrEmpty()) {
            // With no image list, one dark placeholder is added. The childCount check stops
            // repeated calls from stacking more placeholders.
            if (flipper.childCount == 0) {
                val placeholder = android.widget.ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                }
                flipper.addView(placeholder)
            }
            return
        }

        // ★ 如果已显示同一组广告图，不再重复加载；占位图或旧图片则换掉
        if (flipper.tag == bannerImgs) {
            // The tag holds the last list that was loaded, and List equality compares contents.
            // The same URLs fetched again are skipped, while a placeholder (which has no tag) or a
            // different list falls through and is replaced.
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping stops and the old children are removed before the new tag is stored, so old and
        // new images are never mixed.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = bannerImgs

        // 使用 Glide 加载图片
        val images = bannerImgs ?: return
        for (imgUrl in images) {
            val imageView = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(imageView)
            
            // Each ImageView is added first and then filled asynchronously: black while loading,
            // dark gray if the load fails.
            Glide.with(this)
                .load(imgUrl)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imageView)
            
            Log.d(TAG, "Glide加载图片: $imgUrl")
        }

        // 自动轮播（≥2张）
        if (flipper.childCount > 1) {
            // Only two or more children rotate, with a fade every 4000 ms; a single image stays
            // still.
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.setFlipInterval(4000)
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }


    private fun loadData() {
        val key = lotteryKey
        // Runs in lifecycleScope, so the coroutine ends with the activity. UI work stays on the
        // main thread, while file and network work moves to Dispatchers.IO.
        lifecycleScope.launch {
            val gson = Gson()
            
            // ★ 先加载本地缓存（无网也能显示）
            var cachedData: List<PlData>? = null
            // Any read or parse failure, including a missing file on first launch, gives null, and
            // the screen waits for the network.
            cachedData = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_${key}.json").bufferedReader().readText()
                    // The parameterized type makes Gson build PlData elements rather than untyped
                    // maps.
                    val type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
                    gson.fromJson<List<PlData>>(json, type)
                } catch (e: Exception) {
                    null
                }
            }
            
            // 缓存存在时，立即渲染
            cachedData?.let {
                // Sorted ascending by issueNo so that takeLast in renderData keeps the newest
                // issues and computeCold treats the last index as the latest draw.
                val data = it.sortedBy { d -> d.issueNo }
                // An empty cache hides the overlay and skips rendering. cachedData is still
                // non-null, so the network-error toast below is not shown.
                if (data.isEmpty()) { hideLoading(); return@let }
                // ★ 应用 Banner 配置
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    // Fills only an empty flipper. If bannerImgs has not been set yet, this adds
                    // the dark placeholder.
                    val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (bannerFlipper != null && bannerFlipper.childCount == 0) {
                        loadBannerImages(bannerFlipper)
                    }
                }
                // Before measurement the rows wait in pendingData. The refresh scheduled just
                // below shows the overlay and reruns loadData, which repeats the whole
                // cache-then-network cycle.
                if (isLayoutMeasured) renderData(data) else pendingData = data
                // ★ 调度开奖时间自动刷新
                AutoRefreshHelper.schedule(
                    this@Pl35Activity,
                    AutoRefreshHelper.LotteryType.PL
                ) { showLoading("开奖数据更新中…"); loadData() }
            }
            
            // 尝试从网络加载最新数据
            var gotData = false
            // Becomes true only after the network list has been fetched, written to the cache and
            // handled.
            try {
                val newData = withContext(Dispatchers.IO) {
                    val did = DeviceUtil.getDeviceCode(this@Pl35Activity)
                    // Requests the "pl" list with a count of 50 under this device's code.
                    val data = LotteryApi.getPlCompat(did, "pl", 50)
                    // 通过反射读取广告图字段
                    try {
                        // The image list is read by reflection from a field named imgs. If the
                        // field is absent or cannot be read as a list, bannerImgs becomes null.
                        @Suppress("UNCHECKED_CAST")
                        val imgs = data.javaClass.getDeclaredField("imgs")?.let { field ->
                            field.isAccessible = true
                            field.get(data) as? List<String>
                        }
                        bannerImgs = imgs
                    } catch (e: Exception) {
                        bannerImgs = null
                    }
                    data.list
                }
                
                // ★ 保存到本地缓存
                withContext(Dispatchers.IO) {
                    // Overwrites the cache with the network list in private app storage. A write
                    // failure jumps to the catch below, so gotData stays false.
                    openFileOutput("cache_${key}.json", MODE_PRIVATE).bufferedWriter().use {
                        it.write(gson.toJson(newData))
                    }
                }
                
                // ★ 应用 Banner 配置（数据未变也加载）
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    // Runs even when the rows are unchanged, so a newly fetched image list
                    // replaces the placeholder. loadBannerImages itself skips an identical list.
                    val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (bannerFlipper != null) {
                        loadBannerImages(bannerFlipper)
                    }
                }
                // 如果网络数据与缓存不同，更新显示
                if (newData != cachedData) {
                    // Uses list equality: if the network returns exactly the cached items, the
                    // cached render stays and no second render or schedule happens.
                    val data = newData.sortedBy { it.issueNo }
                    // Empty network data returns from the whole coroutine, which also skips the
                    // error check at the end.
                    if (data.isEmpty()) { hideLoading(); return@launch }
                    if (isLayoutMeasured) renderData(data) else pendingData = data
                    // ★ 调度开奖时间自动刷新
                    AutoRefreshHelper.schedule(
                        this@Pl35Activity,
                        AutoRefreshHelper.LotteryType.PL
                    ) { showLoading("开奖数据更新中…"); loadData() }
                }
                gotData = true
            } catch (e: Exception) {
                // 网络失败，不显示Toast（缓存已显示）
            }
            
            // 网络和缓存都失败才拦截
            if (!gotData && cachedData == null) {
                // The toast appears only when both the cache and the network gave nothing. A
                // network failure after a cached render stays silent.
                hideLoading()
                Toast.makeText(this@Pl35Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ★ 统一渲染（一步到位：每行精确像素，无重叠）
    internal fun renderData(allData: List<PlData>) {
        // Must run only after measurement. The title height uses the measured bar, or 56dp for
        // fancy and 50dp otherwise when the bar is not laid out yet; the footer falls back to
        // 48dp.
        val density = resources.displayMetrics.density

        // ★ 使用 realContentHeight（contentLayout 实测高度）
        //    扣除各固定区域实测高度，剩余空间均分给所有行
        val screenH = realContentHeight
        val screenW = realContentWidth

        // Banner 高度（FULL=0，HALF=35%）
        val bannerH = if (displayConfig.screenMode == "half")
            (realContentHeight * 0.35f).toInt()
        else 0

        // 标题栏实测高度
        val titleH = when (displayConfig.titleStyle) {
            "none" -> 0
            "fancy" -> findViewById<View>(R.id.fancyTitleBar).height
                .let { if (it > 0) it else (56 * density).toInt() }
            else -> findViewById<View>(R.id.titleBar).height
                .let { if (it > 0) it else (50 * density).toInt() }
        }

        // 底部导航栏实测高度（未测得时取 48dp）
        val footerH = findViewById<View>(R.id.footerBar).height
            .let { if (it > 0) it else (48 * density).toInt() }

        // 可用数据+表头区域高度
        val availableH = screenH - bannerH - titleH - footerH

        // 根据 displayRows 计算最大数据行数
        val maxDataRows = resolveMaxDataRows(
            displayConfig.displayRows,
            availableH,
            (26 * density).toInt(),
            4,
            35
        )
        // resolveMaxDataRows receives the available height, a 26dp row height and the bounds 4 and
        // 35. The result is then capped by the data size and kept at one row or more, and takeLast
        // keeps the newest issues.
        val visibleDataRows = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val displayData = allData.takeLast(visibleDataRows)

        // rowH 用总行数（数据行 + 4）均分，余数加到表头
        val totalRows = visibleDataRows + 4
        // Example: availableH 552 with 30 rows gives totalRows 34, rowH 16 and remainder 8. The
        // header gets 2×16+8=40 and the data frame gets (30+2)×16=512, which sum to 552 with
        // nothing left over.
        val rowH = availableH / totalRows
        val remainder = availableH - rowH * totalRows
        Log.d(TAG, "availableH=$availableH totalRows=$totalRows rowH=$rowH remainder=$remainder")

        // ★ 设置 Header layoutParams（2行：期号行 + 号码/分布行）
        // Header 实际高度 = rowH*2 + remainder
        val headerLayout = findViewById<View>(R.id.headerLayout)
        headerLayout?.let { hl ->
            val lp = hl.layoutParams as LinearLayout.LayoutParams
            lp.height = rowH * 2 + remainder
            lp.weight = 0f
            hl.requestLayout()
        }

        // ★ 设置 dataFrame 高度
        val dataFrame = findViewById<View>(R.id.dataFrame)
        // The data frame holds the visible rows plus the other two of the four extra rows. The
        // RecyclerView is given the same height, and its params are cast to FrameLayout params.
        val rvHeight = (visibleDataRows + 2) * rowH
        dataFrame?.let { df ->
            val lp = df.layoutParams as LinearLayout.LayoutParams
            lp.height = rvHeight
            lp.weight = 0f
            df.requestLayout()
        }
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).also {
            it.height = rvHeight
        }

        // 计算各列宽度（像素）
        val totalWeight    = 65.5f
        // Example: screenW 1310 gives issue 50, count 100, sum 40 and span 40, so fixed is 230.
        // The remaining 1080 px divided by 60 gives 18 px per number column, kept as a float so
        // the column edges do not drift.
        val issueColWidth  = (screenW * 2.5f / totalWeight).toInt()
        val numCountWidth  = (screenW * 5f / totalWeight).toInt()
        val sumColWidth    = (screenW * 2f / totalWeight).toInt()
        val spanColWidth   = (screenW * 2f / totalWeight).toInt()
        val fixedWidth     = issueColWidth + numCountWidth + sumColWidth + spanColWidth
        val availableWidth = screenW - fixedWidth
        val numColWidth    = availableWidth / 60f  // float，精确列宽

        // With rowH 16 the text size is 14.72 px.
        val textSize   = rowH * 0.92f  // float，精确字号

        // The sum and span columns share the larger of their two widths. The last argument is a
        // callback that redraws lineView.
        adapter = Pl35Adapter(
            this,
            textSize,
            numColWidth,
            rowH,
            issueColWidth,
            numCountWidth,
            maxOf(sumColWidth, spanColWidth),
            displayConfig.showMissCount  // ★ 从 displayConfig 读取
        ) { lineView.invalidate() }
        recyclerView.adapter = adapter
        // Because the adapter is new on every render, lineView is pointed at the RecyclerView and
        // set to combined mode each time.
        lineView.setRecyclerView(recyclerView)
        lineView.isCombinedMode = true

        // ★ 初始化表头（2行）
        initHeader(textSize, issueColWidth, numCountWidth, maxOf(sumColWidth, spanColWidth))

        // 计算热冷号
        val hot = computeHot(allData)
        // Hot and cold come from the full list, not just the visible rows.
        val cold = computeCold(allData)

        adapter.setHotCold(hot, cold)
        adapter.submitList(displayData)
        lineView.setData(displayData)

        // Posting delays the redraw until the RecyclerView has laid out the new rows.
        recyclerView.post { lineView.invalidate() }

        // 刷新底部走势栏
        bottomBarHelper?.setup(allData)

        // ★ 数据加载完成，淡出 Loading 遮罩
        hideLoading()
    }

    // 热号：各位置各数字的出现次数
    private fun computeHot(data: List<PlData>): Array<IntArray> {
        // Only positions 0..4 and digits 0..9 are counted; anything else is ignored. Example:
        // draws [3,1,4] and [3,5,9] give count[0][3]=2.
        val count = Array(5) { IntArray(10) }
        for (pl in data) {
            for (pos in pl.numbers.indices) {
                if (pos < 5) {
                    val n = pl.numbers[pos]
                    if (n in 0..9) count[pos][n]++
                }
            }
        }
        return count
    }

    // 冷号：各位置各数字距最近一次出现的间隔期数（从未出现则为总期数）
    private fun computeCold(data: List<PlData>): Array<IntArray> {
        // -1 marks a digit never seen. Each match overwrites the slot with the later index, so the
        // last occurrence is what remains.
        val cold = Array(5) { IntArray(10) { -1 } }
        data.forEachIndexed { idx, pl ->
            for (pos in pl.numbers.indices) {
                if (pos < 5) {
                    val n = pl.numbers[pos]
                    if (n in 0..9) cold[pos][n] = idx
                }
            }
        }
        val lastIdx = data.size - 1
        val interval = Array(5) { IntArray(10) }
        for (pos in 0..4) {
            for (n in 0..9) {
                // Example: with three issues, a digit last seen at index 1 gets 2−1=1, one seen in
                // the latest issue gets 0, and one never seen gets 3. An empty list gives 0
                // everywhere.
                interval[pos][n] = if (cold[pos][n] == -1) data.size
                else lastIdx - cold[pos][n]
            }
        }
        return interval
    }

    /**
     * Runs on every render. The first call builds the second-row number cells and backgrounds;
     * later calls only apply new widths and text sizes.
     */
    private fun initHeader(textSize: Float, issueColW: Int, numContainerW: Int, sumSpanW: Int) {
        fun dp(v: Float) = v * resources.displayMetrics.density
        // Example: textSize 14.72 at density 2 gives 14.72−12=2.72, which is raised to the 12 px
        // floor.
        val hTextSize = (textSize - dp(6f)).coerceAtLeast(dp(6f))  // 缩小6dp，上下留空隙

        // 第一行：期号（固定宽）+ 号码（固定宽，5列）+ 分布tab（weight=1）+ 和（固定宽）+ 跨（固定宽）
        findViewById<View>(R.id.headerIssue)?.let { v ->
            (v.layoutParams as? LinearLayout.LayoutParams)?.also { it.width = issueColW; it.weight = 0f }
            if (v is TextView) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, hTextSize)
        }
        // ★ 号码 tab（合并5列，固定宽度）
        findViewById<View>(R.id.headerLotteryContainer)?.let { v ->
            (v.layoutParams as? LinearLayout.LayoutParams)?.also { it.width = numContainerW; it.weight = 0f }
        }
        findViewById<TextView>(R.id.h1_lottery_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, hTextSize)

        // ★ 分布tab（weight=1，占满剩余宽度）
        findViewById<View>(R.id.headerDistContainer)?.let { v ->
            (v.layoutParams as? LinearLayout.LayoutParams)?.also { it.width = 0; it.weight = 1f }
        }
        findViewById<TextView>(R.id.h1_dist_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, hTextSize)

        // The sum and span headers get the shared width. Their layered border background is built
        // only on the first call.
        listOf(R.id.headerSum, R.id.headerSpan).forEach { id ->
            findViewById<View>(id)?.let { v ->
                (v.layoutParams as? LinearLayout.LayoutParams)?.also { it.width = sumSpanW; it.weight = 0f }
                if (!headerInitialized) {
                    val darkBar = android.graphics.drawable.GradientDrawable()
                        .apply { setColor(colorGridDark) }
                    val lightFill = android.graphics.drawable.GradientDrawable()
                        .apply { setColor(android.graphics.Color.WHITE); setStroke(1, colorGrid) }
                    // Insetting the white layer by 1 px on the left exposes 1 px of the dark layer
                    // beneath it, which draws a dark left border.
                    v.background = android.graphics.drawable.LayerDrawable(arrayOf(darkBar, lightFill)).also {
                        it.setLayerInset(0, 0, 0, 0, 0)
                        it.setLayerInset(1, 1, 0, 0, 0)
                    }
                }
                if (v is TextView) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, hTextSize)
            }
        }

        // 5个位置格设 width=0、weight=1，按比例均分
        listOf(R.id.headerPos1Container, R.id.headerPos2Container, R.id.headerPos3Container,
               R.id.headerPos4Container, R.id.headerPos5Container).forEach { id ->
            findViewById<View>(id)?.let { v ->
                (v.layoutParams as? LinearLayout.LayoutParams)?.also { it.width = 0; it.weight = 1f }
            }
        }
        // 位置标签文字字号
        listOf(R.id.h1_pos1_label, R.id.h1_pos2_label, R.id.h1_pos3_label,
               R.id.h1_pos4_label, R.id.h1_pos5_label).forEach { id ->
            findViewById<TextView>(id)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, hTextSize)
        }


        // 分布tab文字：根据彩种 key 切换标签
        val isPl5 = lotteryKey == "pl5" || lotteryKey.contains("pl5")
        // The label reads pl5 only when lotteryKey contains "pl5"; otherwise it uses the pl3
        // label.
        val distLabel = if (isPl5) "排列5分布" else "排列3分布"
        findViewById<TextView>(R.id.h1_dist_label)?.text = distLabel


        // ★ 第二行数字：只在首次创建时添加子 View，刷新时只更新字号
        if (!headerInitialized) {
            // 号码列：1~5
            h2LotteryNums.removeAllViews()
            // Only the first cell of each group gets the dark left line, which marks where each
            // group starts.
            for (i in 0..4) {
                h2LotteryNums.addView(makeHeaderCell("${i + 1}", colorNumText, Color.WHITE, hTextSize, i==0))
            }
            // 分布列：0~9（蓝色）
            h2DistNums.removeAllViews()
            for (i in 0..9) {
                h2DistNums.addView(makeHeaderCell("$i", colorDistText, colorDistCell, hTextSize, i==0))
            }
            // 各位置列：0~9（各自颜色区）
            val posHolders = arrayOf(h2Pos1Nums, h2Pos2Nums, h2Pos3Nums, h2Pos4Nums, h2Pos5Nums)
            posHolders.forEachIndexed { posIdx, holder ->
                holder.removeAllViews()
                for (i in 0..9) {
                    holder.addView(makeHeaderCell("$i", colorPosText[posIdx], colorPosCell[posIdx], hTextSize, i==0))
                }
            }
            // Each holder is cleared before it is filled, so the flag marks a complete,
            // non-duplicated set of cells.
            headerInitialized = true
            Log.d("Pl35Activity", "✅ 表头子 View 首次创建完成")
        } else {
            // 后续刷新：只更新已有 TextView 的字号
            for (i in 0 until h2LotteryNums.childCount) {
                (h2LotteryNums.getChildAt(i) as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, hTextSize)
            }
            // Later renders change only the text size; the number of cells, their text and their
            // colors stay as first built.
            for (i in 0 until h2DistNums.childCount) {
                (h2DistNums.getChildAt(i) as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, hTextSize)
            }
            for (holder in arrayOf(h2Pos1Nums, h2Pos2Nums, h2Pos3Nums, h2Pos4Nums, h2Pos5Nums)) {
                for (i in 0 until holder.childCount) {
                    (holder.getChildAt(i) as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, hTextSize)
                }
            }
            Log.d("Pl35Activity", "✅ 表头字号已更新（跳过 View 重建）")
        }
    }

    // ─── 颜色常量 ─────────────────
    private val colorNumText  = Color.parseColor("#333333")
    private val colorDistText = Color.parseColor("#1565C0")
    private val colorDistCell = Color.parseColor("#E3F2FD")
    /**
     * Indexed by position 0..4 in initHeader, so this array and colorPosCell must each hold five
     * entries.
     */
    private val colorPosText  = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
        Color.parseColor("#7B1FA2"), Color.parseColor("#E65100"),
        Color.parseColor("#00796B")
    )
    private val colorPosCell  = intArrayOf(
        Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"),
        Color.parseColor("#F3E5F5"), Color.parseColor("#FBE9E7"),
        Color.parseColor("#E0F2F1")
    )
    private val colorGrid     = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")  // 左侧竖线颜色

    /**
     * The flag belongs to this activity instance, so a recreated activity builds the header cells
     * again.
     */
    private var headerInitialized = false
    private lateinit var h2LotteryNums: LinearLayout
    private lateinit var h2DistNums:    LinearLayout
    private lateinit var h2Pos1Nums:    LinearLayout
    private lateinit var h2Pos2Nums:    LinearLayout
    private lateinit var h2Pos3Nums:    LinearLayout
    private lateinit var h2Pos4Nums:    LinearLayout
    private lateinit var h2Pos5Nums:    LinearLayout

    // ★ 清理资源
    override fun onDestroy() {
        // Destroys the bottom bar helper, drops any messages left on the handler, and cancels the
        // auto refresh scheduled in loadData.
        super.onDestroy()
        
        // 清理底部走势栏辅助类
        bottomBarHelper?.destroy()
        
        // 清理 Handler
        handler.removeCallbacksAndMessages(null)
        
        // 清理补发调度器
        com.example.zoushitu.util.AutoRefreshHelper.cancel()
    }

    // ★ 显示/隐藏 Loading 遮罩
    private fun showLoading(hint: String = "数据加载中…") {
        // Only visibility and text are set here; this relies on hideLoading having reset alpha to
        // 1.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }
    private fun hideLoading() {
        loadingOverlay?.let { overlay ->
            overlay.animate().alpha(0f).setDuration(300).withEndAction {
                overlay.visibility = View.GONE
                // Restoring alpha after the fade lets the next showLoading show the overlay fully
                // opaque.
                overlay.alpha = 1f
            }.start()
        }
    }

    /**
     * ★ 创建表头单元格（统一样式，1px 网格描边）
     * darkLeft=true：用 LayerDrawable 在左侧叠 1px 深色竖线
     */
    private fun makeHeaderCell(
        text: String,
        textColor: Int,
        bgColor: Int,
        textSizePx: Float,
        darkLeft: Boolean = false
    ): TextView {
        return TextView(this).apply {
            // Zero width with weight 1 gives every cell in a holder an equal share; for example,
            // ten number cells each get a tenth.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setTypeface(null, Typeface.NORMAL)
            // Turning off font padding lets the text fit inside short rows.
            includeFontPadding = false
            // ★ 背景色 + 1px 网格描边
            val fill = GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, colorGrid)
            }
            background = if (!darkLeft) fill
            else LayerDrawable(arrayOf(
                GradientDrawable().apply { setColor(colorGridDark) },  // 1px 深灰竖线
                fill
            )).also { it.setLayerInset(0, 0, 0, 0, 0); it.setLayerInset(1, 1, 0, 0, 0) }
        }
    }
}

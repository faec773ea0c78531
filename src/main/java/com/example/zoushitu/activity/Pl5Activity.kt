/*
 * Shows a Pl5 draw history as a fixed grid sized to fit the screen, with an issue column, fifty
 * digit cells (five positions of ten digits), sum and span columns, and a line overlay drawn over
 * the rows. loadData shows the cached list first, then fetches from LotteryApi, writes the result
 * back to the cache file, and redraws only when the result differs. Data that arrives before the
 * global layout listener has recorded the real content size waits in pendingData, because
 * setupDisplay derives every row height, column width and text size from that size. setupDisplay
 * sizes the header through createHeader, picks a hot and a cold digit for each position, builds
 * the Pl5Adapter, and sets the heights of the data frame, the RecyclerView and the line view. The
 * display config chooses the title bar style and full or half screen; half screen adds a banner
 * that takes 35% of the height.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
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
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.Pl5Adapter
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
 * ==========================================
 * 排列5 — Excel 风格网格
 * ==========================================
 */
class Pl5Activity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "Pl5Activity"
        
        // 排列5配置
        private const val LOTTERY_KEY = "pl5"
        
        // 行高最小 dp
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val MAX_DISPLAY_ROWS = 40      // ✅ 最多40期
        
        // ✅ 五个位置对应的颜色（万、千、百、十、个）
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),   // 万位 - 深红
            Color.parseColor("#1976D2"),   // 千位 - 深蓝
            Color.parseColor("#388E3C"),   // 百位 - 深绿
            Color.parseColor("#F57C00"),   // 十位 - 橙色
            Color.parseColor("#7B1FA2")    // 个位 - 紫色
        )
        
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),   // 万位 - 白
            Color.parseColor("#E3F2FD"),   // 千位 - 浅蓝
            Color.parseColor("#FFFFFF"),   // 百位 - 白
            Color.parseColor("#E3F2FD"),   // 十位 - 浅蓝
            Color.parseColor("#FFFFFF")    // 个位 - 白
        )


    }

    /**
     * The key also names the cache file, so this screen reads and writes cache_pl5.json.
     */
    override val lotteryKey: String = LOTTERY_KEY

    /**
     * This and the other cached sizes below are written only by setupDisplay, each time the grid
     * is rebuilt.
     */
    private var cachedRowH = 0
    /**
     * Stays false until the layout listener first sees a non-zero size of contentLayout. onData
     * checks it to choose between drawing now and parking the list in pendingData.
     */
    private var isLayoutMeasured = false
    /**
     * Holds only the latest sorted list that arrived before measuring, so a later arrival replaces
     * an earlier one. It is cleared once the layout listener has displayed it.
     */
    private var pendingData: List<PlData>? = null
    /**
     * Set on the IO dispatcher from the network response and read on the main thread by
     * applyBannerConfig and loadBannerImages. It is null when the response has no readable imgs
     * list.
     */
    private var bannerImgs: List<String>? = null

    // 底部栏辅助类
    private var bottomBarHelper: Pl5BottomBarHelper? = null

    private var cachedIssueColW = 0
    private var cachedSumSpanColW = 0
    private var cachedCellW = 0f
    private var cachedCellTextPx = 0f
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private var titleBar: View? = null

    /**
     * Size of contentLayout in px, recorded once by the layout listener. Every height and width in
     * setupDisplay and the banner height are fractions of these two values.
     */
    private var realContentHeight = 0
    private var realContentWidth = 0

    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl5LineView

    private val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // applyDisplayConfig later clears the fullscreen flag again when the screen mode is
        // "half".
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        
        // The license is checked before setContentView, so an unlicensed start finishes without
        // inflating the layout or starting any loading.
        if (!checkAuth()) { finish(); return }
        
        setContentView(R.layout.activity_pl5)
        setupQrOverlay()  // ✅ 初始化QR浮窗

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        titleBar       = findViewById(R.id.titleBar)
        tvDate         = findViewById(R.id.tvDate)
        tvTime         = findViewById(R.id.tvTime)
        recyclerView   = findViewById(R.id.recyclerView)
        lineView       = findViewById(R.id.lineView)

        // The table is sized so every shown row fits on screen. Blocking vertical drags keeps rows
        // from moving out from under the line overlay, while the code can still position the list
        // with scrollToPosition.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        // The scroll listener below redraws lineView on every scroll, so its lines follow the rows
        // of this list.
        lineView.setRecyclerView(recyclerView)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { lineView.invalidate() }
        })

        // ✅ 初始化底部栏辅助类
        val footerBar = findViewById<View>(R.id.footerBar)
        // The helper is released in onDestroy.
        bottomBarHelper = Pl5BottomBarHelper(this, footerBar, this)

        // Runs before the first layout pass, so the title bar visibility and the window flags are
        // already in place when contentLayout is measured.
        applyDisplayConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                // Only the first layout with a non-zero width and height counts. The listener
                // removes itself, so later size changes do not resize the grid.
                override fun onGlobalLayout() {
                    val w = contentLayout.width; val h = contentLayout.height
                    if (w > 0 && h > 0) {
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        realContentWidth = w; realContentHeight = h
                        isLayoutMeasured = true
                        // A list that came from the cache or the network before measuring is drawn
                        // now.
                        pendingData?.let { setupDisplay(it); pendingData = null }
                        // The banner is configured here, not in onCreate, because its height
                        // depends on realContentHeight.
                        applyBannerConfig()
                    }
                }
            }
        )

        // Loading starts at once and runs alongside the first layout pass; pendingData joins the
        // two paths.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        // Stops any scheduled refresh, so the loadData callback cannot run after the activity is
        // gone.
        AutoRefreshHelper.cancel()
    }

    /**
     * Passes only when a local license exists and its status is exactly "active". A missing
     * license returns false.
     */
    private fun checkAuth(): Boolean {
        val lic = AuthManager.getLocalLicense(this)
        return lic != null && lic.status == "active"
    }

    // 按屏幕模式设置 banner 高度与显示
    private fun applyBannerConfig() {
        // Returns quietly if the layout has no banner view.
        val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return
        val cfg = displayConfig
        
        // In half mode the banner takes 35% of the measured height, e.g. realContentHeight 1000
        // gives bannerH 350. Setting weight to 0 makes that height fixed instead of shared.
        if (cfg.screenMode == "half") {
            // ✅ 半屏模式：显示 banner
            val bannerH = (realContentHeight * 0.35f).toInt()
            
            // ✅ 关键：设置 banner 的高度和 weight
            flipper.layoutParams = (flipper.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                height = bannerH
                weight = 0f  // banner 不需要 weight
            }
            flipper.visibility = View.VISIBLE
            
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            
            // 加载图片
            if (!bannerImgs.isNullOrEmpty()) {
                // With no URLs yet, nothing is added here. onData or the fetch in loadData fills
                // the flipper once the URLs arrive.
                loadBannerImages(flipper)
            }
        } else {
            // ✅ 全屏模式：隐藏 banner
            flipper.visibility = View.GONE
            // In full mode the banner takes no height at all.
            flipper.layoutParams = (flipper.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                height = 0
                weight = 0f
            }
        }
    }

    // 向轮播控件填充 banner 图片
    private fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        // Fills the flipper with one ImageView per URL, or with a single dark placeholder when
        // there are no URLs.
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        
        val imgs = bannerImgs
        
        // The placeholder is added only to an empty flipper, so repeated calls without URLs do not
        // stack placeholders.
        if (imgs.isNullOrEmpty()) {
            // ✅ 没有图片时，添加默认图
            if (flipper.childCount == 0) {
                val imgView = ImageView(this).apply {
                    setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                    layoutParams = android.view.ViewGroup.LayoutParams(-1, -1)
                }
                flipper.addView(imgView)
            }
            return
        }
        
        // ✅ 如果已经显示同一组图片，不再重复添加；占位图或旧图片则换掉
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping stops before the old children are removed, and the new list is stored as the
        // tag for the next comparison.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs
        
        // ✅ 使用 Glide 加载图片
        imgs.forEach { url ->
            val imgView = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(-1, -1)
            }
            flipper.addView(imgView)
            
            // Glide.with(this) ties each request to the activity lifecycle. The view shows black
            // while loading and dark gray if the load fails.
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imgView)
            
            Log.d(TAG, "Glide加载图片: $url")
        }
        
        // ✅ 只有多张图片时才启动轮播
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.setFlipInterval(4000)
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ═══════════════════════════════════════
    // 隐藏 loading（数据显示完毕后调用）
    // ═══════════════════════════════════════
    private fun hideLoading() {
        // Fades the overlay out over 300 ms, then hides it and restores alpha to 1. showLoading
        // only sets it visible, so without that reset it would come back invisible.
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f
            }
            .start()
    }

    // ═══════════════════════════════════════
    // ✅ 应用显示配置
    // ═══════════════════════════════════════
    private fun applyDisplayConfig() {
        // Title style "fancy" shows the fancy bar with its clock, and "none" hides both bars and
        // starts no clock. Any other value shows the normal bar with a clock on tvDate.
        val normalBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        
        when (displayConfig.titleStyle) {
            "fancy" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility = View.VISIBLE
                
                // 样式信息
                val tvStyleInfo = findViewById<TextView?>(R.id.tvFancyStyleInfo)
                tvStyleInfo?.text = "样式1"
                
                // 启动时钟（传入花哨模式的 tvDate）
                val tvDateFancy = findViewById<TextView>(R.id.tvDate_fan)
                // The job returned by ClockTextHelper is handed to setClockJob.
                val timeJob = ClockTextHelper.start(this, tvDateFancy)
                setClockJob(timeJob)
            }
            "none" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility = View.GONE
            }
            else -> {
                // "normal" 默认
                normalBar?.visibility = View.VISIBLE
                fancyBar?.visibility = View.GONE
                
                // 启动时钟（使用普通模式的 tvDate）
                val timeJob = ClockTextHelper.start(this, tvDate)
                setClockJob(timeJob)
            }
        }

        // 2. 屏幕模式（全屏/半屏）
        if (displayConfig.screenMode == "half") {
            // Undoes the FLAG_FULLSCREEN set in onCreate, so half mode keeps the system status
            // bar.
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            android.util.Log.d(TAG, "  屏幕模式: 半屏")
        } else {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            android.util.Log.d(TAG, "  屏幕模式: 全屏")
        }

        // 3. 推荐奖号显示/隐藏
        val tvRecommendLabel = findViewById<TextView?>(R.id.tvRecommendLabel)
        // The recommendation label is optional in the layout, so it is only toggled when present.
        if (tvRecommendLabel != null) {
            if (displayConfig.showRecommend) {
                tvRecommendLabel.visibility = View.VISIBLE
                android.util.Log.d(TAG, "  推荐奖号: 显示")
            } else {
                tvRecommendLabel.visibility = View.GONE
                android.util.Log.d(TAG, "  推荐奖号: 隐藏")
            }
        }

        // 4. 显示期数（日志记录，具体在 setupDisplay 中使用）
        val rowText = if (displayConfig.displayRows == 0) "自适配" else "${displayConfig.displayRows}期"
        // A displayRows of 0 is logged as auto; setupDisplay passes the raw value to
        // resolveMaxDataRows.
        android.util.Log.d(TAG, "  显示期数: $rowText")

        // 5. 显示遗漏值（日志记录，具体在 Adapter 中使用）
        android.util.Log.d(TAG, "  显示遗漏: ${displayConfig.showMissCount}")
    }

    // 先显示本地缓存，再拉取网络数据并写回缓存，数据有变化时刷新
    private fun loadData() {
        // The cache file and the network request share the lottery key, so the two sources stay
        // matched.
        val cacheKey = lotteryKey

        // Sorting by issueNo ascending puts the newest issue last, which setupDisplay relies on
        // when it keeps the tail. An empty list only hides the loading overlay and schedules no
        // auto refresh.
        val onData: (List<PlData>) -> Unit = { list ->
            val sorted = list.sortedBy { it.issueNo }

            if (sorted.isEmpty()) {
                hideLoading()
            } else {
                // Banner URLs come with the network response. That can be after applyBannerConfig
                // ran with no images, so an empty flipper gets them (or the placeholder) here, and
                // the fetch loads them again below.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    // Banner 已显示，但还没加载图片，现在加载
                    val flipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                    // Fills only an empty flipper. A flipper that already has images is left to
                    // the fetch step below.
                    if (flipper != null && flipper.childCount == 0) {
                        loadBannerImages(flipper)
                    }
                }

                // Draws now if the size is known, otherwise parks the list for the layout
                // listener.
                if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted

                // The refresh callback shows the overlay and calls loadData again, which schedules
                // the next refresh from its own onData.
                AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.PL) {
                    showLoading("开奖数据更新中…")
                    loadData()
                }
            }
        }

        // Runs in lifecycleScope, so the coroutine is cancelled with the activity.
        lifecycleScope.launch {
            val gson = Gson()

            // Any failure while reading, such as a missing file or malformed JSON, yields null,
            // and the cache step is skipped.
            val cachedList: List<PlData>? = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_$cacheKey.json").bufferedReader().readText()
                    val type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
                    gson.fromJson<List<PlData>>(json, type)
                } catch (e: Exception) {
                    null
                }
            }

            // Cached data is drawn first, so the screen fills before the network answers.
            if (cachedList != null) onData(cachedList)

            try {
                val freshData = withContext(Dispatchers.IO) {
                    // Asks for 50 issues. setupDisplay later keeps only as many of the newest as
                    // fit.
                    val resp = LotteryApi.getPlCompat(deviceCode = DeviceUtil.getDeviceCode(this@Pl5Activity), type = "pl", limit = 50)

                    try {
                        // imgs is read by reflection. If the field is missing or is not a list,
                        // bannerImgs becomes null and the list is still returned.
                        val imgField = resp.javaClass.getDeclaredField("imgs")
                        imgField.isAccessible = true
                        bannerImgs = imgField.get(resp) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }

                    resp.list
                }

                // The fresh list is written to the cache even when it equals the cached one.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter().use {
                        it.write(gson.toJson(freshData))
                    }
                }

                // The fetched banners load whether or not the list changed.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    // Banners load whether or not the list changed. The tag check in
                    // loadBannerImages prevents rebuilding when the URLs are the same.
                    findViewById<ViewFlipper?>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                }

                // List equality compares elements with PlData.equals. When they match, the grid is
                // not rebuilt and no second refresh is scheduled from here.
                if (freshData != cachedList) onData(freshData)
            } catch (e: Exception) {
                // Failures from the fetch or the cache write land here. The user sees an error
                // only when nothing was shown from the cache.
                if (cachedList == null) {
                    hideLoading()
                    Toast.makeText(this@Pl5Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ═══════════════════════════════════════
    // 显示 loading
    // ═══════════════════════════════════════
    private fun showLoading(hint: String = "数据加载中…") {
        // The overlay is shown at once, with no fade in.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Splits the measured content height into rows and the width into columns. Example at density
     * 2 on a 1920x1000 area in full mode, with unmeasured bars: title 100, footer 132, so
     * availableForTable = 1000 - 100 - 132 = 768. With 10 issues, totalRows = 14, baseRowH = 768 /
     * 14 = 54 and remainderPx = 768 - 756 = 12.
     */
    private fun setupDisplay(allData: List<PlData>) {
        val density   = resources.displayMetrics.density
        val availableW = realContentWidth
        val availableH = realContentHeight

        // ① 动态测量 titleBar 实际高度
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)
        
        // The normal bar is checked first. Each bar uses its measured height, or 50 dp (normal) or
        // 56 dp (fancy) when it has not been laid out yet. Zero is used when both are hidden.
        val titleBarH = when {
            titleBar.visibility != View.GONE -> {
                if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            }
            fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE -> {
                if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            }
            else -> 0
        }

        // ② 动态测量 footer 实际高度
        val footerBarView = findViewById<View>(R.id.footerBar)
        // Falls back to 66 dp when the footer has no height yet.
        val footerBarH = if (footerBarView.height > 0) footerBarView.height else (66 * density).toInt()

        // ✅ Banner高度：半屏占35%，全屏占0
        val bannerH = if (displayConfig.screenMode == "half") {
            (realContentHeight * 0.35f).toInt()
        } else {
            // Same 35% rule as applyBannerConfig, so the table leaves room for the banner in half
            // mode.
            0
        }

        val totalTopHeight = bannerH + titleBarH
        val availableForTable = availableH - totalTopHeight - footerBarH
        // The minimum row height, the four non-data rows, MAX_DISPLAY_ROWS and
        // displayConfig.displayRows go to resolveMaxDataRows, which returns the number of issues
        // to show.
        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()

        // ④ 根据配置和可用空间计算安全期数
        val safeRowCount = resolveMaxDataRows(
            displayRows      = displayConfig.displayRows,
            availableH       = availableForTable,
            minRowHeightPx   = minRowHPx,
            headerRows       = 4,
            maxDisplayRows   = MAX_DISPLAY_ROWS
        )

        Log.d(TAG, "  安全期数: $safeRowCount")

        // ⑤ 期数数据
        val dataCount = minOf(allData.size, safeRowCount).coerceAtLeast(1)
        // takeLast keeps the newest issues, because the list is sorted ascending. coerceAtLeast(1)
        // forces at least one row even if the computed count is 0.
        val displayData = allData.takeLast(dataCount)

        // ⑥ 均分表格行高
        val totalRows   = 1 + 1 + 2 + dataCount
        // Four extra rows sit above the data rows. The leftover pixels from the integer division
        // go to the header, so the header and the table use all of availableForTable.
        val baseRowH    = availableForTable / totalRows
        val remainderPx = availableForTable - baseRowH * totalRows

        // ⑦ 列宽计算
        val issueW   = (availableW * 0.04f).toInt()
            .coerceIn((20 * density).toInt(), (60 * density).toInt())
        // Example: a width of 1920 at density 2 gives issueW = 76 (within the 40..120 clamp),
        // sumSpanW = 57 and gridW = 1920 - 76 - 114 = 1730, so cellW = 34.6 across 50 cells.
        val sumSpanW = (availableW * 0.03f).toInt()
        val gridW    = availableW - issueW - sumSpanW * 2
        val cellW    = gridW / 50f

        // 字号
        val numTextPx  = baseRowH * 0.88f
        // Text sizes scale with the row height, e.g. baseRowH 54 gives 47.52 px for digits and
        // 37.8 px for the header.
        val headerSzPx = baseRowH * 0.70f

        // 缓存尺寸
        cachedIssueColW   = issueW
        cachedSumSpanColW = sumSpanW
        cachedCellW       = cellW
        cachedCellTextPx  = numTextPx
        // setupDisplay rewrites every cached size on each call.
        cachedRowH        = baseRowH

        // ⑧ 创建表头
        createHeader(headerSzPx, cellW, issueW, sumSpanW, baseRowH, remainderPx)

        // ⑨ 计算热冷码
        val hotCold = calculateHotCold(displayData)

        // ⑩ 设置 Adapter
        recyclerView.adapter = Pl5Adapter(
            data            = displayData,
            hotDigits       = hotCold.hotDigits,
            coldDigits      = hotCold.coldDigits,
            cellTextSizePx  = numTextPx,
            cellWidthPx     = cellW,
            rowHeightPx     = baseRowH,
            issueColumnWidthPx   = issueW,
            sumSpanColumnWidthPx = sumSpanW,
            showMissCount   = displayConfig.showMissCount,
            onDataChanged   = { lineView.invalidate() }
        )

        // ⑪ 更新表格区域高度
        val tableAreaH = baseRowH * (dataCount + 2)
        
        // The data frame gets dataCount + 2 rows, e.g. 54 * 12 = 648. Added to the header's 120,
        // that is the full 768 from the example above.
        findViewById<FrameLayout>(R.id.dataFrame).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                height = tableAreaH
                weight = 0f
            }
        }

        (recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams)
            .apply { height = tableAreaH }
        (lineView.layoutParams as android.widget.FrameLayout.LayoutParams)
            .apply { height = baseRowH * dataCount }

        // ⑫ 滚动到最后一行，然后初始化连线
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        // ⑬ 更新底部栏
        bottomBarHelper?.setup(displayData, baseRowH)

        // Called on every successful rebuild, including ones triggered by auto refresh.
        hideLoading()
        
        Log.d(TAG, "✅ setupDisplay 完成: 数据${dataCount}行, 行高${baseRowH}px, 遗漏=${displayConfig.showMissCount}")
    }

    /**
     * Sizes the fixed header to two rows plus the remainder, and rebuilds the five groups of ten
     * digit cells in the position colours.
     */
    private fun createHeader(
        textSizePx: Float,
        cellW: Float,
        issueW: Int,
        sumSpanW: Int,
        rowH: Int,
        remainderPx: Int
    ) {
        val headerContainer     = findViewById<LinearLayout>(R.id.headerContainer)
        val headerPositionRow   = findViewById<LinearLayout>(R.id.headerPositionRow)
        val headerNumberRow = findViewById<LinearLayout>(R.id.headerNumberRow)

        // The upper position row takes the remainder pixels, e.g. 54 + 12 = 66 over a 54 px number
        // row, for 120 in total.
        val headerH = rowH + rowH + remainderPx

        // ✅ 统一边框颜色
        val borderColor = Color.parseColor("#CCCCCC")      // 网格线
        val darkBg = Color.parseColor("#333333")            // 深色背景

        // ① 期号列
        findViewById<TextView>(R.id.headerIssue).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueW; weight = 0f; height = headerH
            }
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
        }

        // ✅ ② 合计列 - 深色背景 + 边框
        findViewById<View>(R.id.headerSum).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanW; weight = 0f; height = headerH
            }
            
            // A dark layer sits under a white layer that is inset by 1 px on the left only. That
            // leaves a 1 px dark line on the left edge next to the grey stroke.
            background = LayerDrawable(arrayOf(
                GradientDrawable().apply {
                    setColor(darkBg)
                },
                GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setStroke(1, borderColor)
                }
            )).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, 1, 0, 0, 0)
            }
        }

        // ✅ ③ 跨度列 - 深色背景 + 边框
        findViewById<View>(R.id.headerSpan).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanW; weight = 0f; height = headerH
            }
            
            background = LayerDrawable(arrayOf(
                GradientDrawable().apply {
                    setColor(darkBg)
                },
                GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setStroke(1, borderColor)
                }
            )).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, 1, 0, 0, 0)
            }
        }

        // ④ 位置行
        headerPositionRow.layoutParams =
            (headerPositionRow.layoutParams as LinearLayout.LayoutParams).apply { height = rowH + remainderPx }

        // ⑤ 号码行（0-9）
        headerNumberRow.layoutParams =
            (headerNumberRow.layoutParams as LinearLayout.LayoutParams).apply { height = rowH }

        // ✅ ⑥ 填充"万"列 - 0列左侧加深色分隔，其余按位置底色
        val wanLayout = findViewById<LinearLayout>(R.id.headerWan)
        // Clearing first keeps repeated setupDisplay calls from appending a second set of ten
        // cells.
        wanLayout.removeAllViews()
        
        for (i in 0..9) {
            val tv = TextView(this).apply {
                // With zero width and weight 1, the ten cells split the group's width equally.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                gravity = Gravity.CENTER
                text = "$i"
                setTextColor(POSITION_COLORS[0])  // 万位颜色
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTypeface(null, android.graphics.Typeface.NORMAL)
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                
                // ✅ 0列加深色分隔
                background = if (i == 0) {
                    // Only digit 0 gets the inset dark layer, which marks the left edge of each
                    // position group. The other cells use a plain fill with a grey stroke.
                    LayerDrawable(arrayOf(
                        GradientDrawable().apply {
                            setColor(darkBg)
                        },
                        GradientDrawable().apply {
                            setColor(Pl5Adapter.POSITION_BG_COLORS[0])
                            setStroke(1, borderColor)
                        }
                    )).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, 1, 0, 0, 0)
                    }
                } else {
                    GradientDrawable().apply {
                        setColor(Pl5Adapter.POSITION_BG_COLORS[0])
                        setStroke(1, borderColor)
                    }
                }
            }
            wanLayout.addView(tv)
        }

        // ✅ ⑦ 填充"千"列
        val qianLayout = findViewById<LinearLayout>(R.id.headerQian)
        // Same cell recipe as the group above, with colour index 1. Each group clears its old
        // cells first.
        qianLayout.removeAllViews()

        for (i in 0..9) {
            val tv = android.widget.TextView(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    0,
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    1f
                )
                gravity = android.view.Gravity.CENTER
                text = "$i"
                setTextColor(POSITION_COLORS[1]) // 千位颜色
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTypeface(null, android.graphics.Typeface.NORMAL)
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = if (i == 0) {
                    LayerDrawable(arrayOf(
                        GradientDrawable().apply {
                            setColor(darkBg)
                        },
                        GradientDrawable().apply {
                            setColor(Pl5Adapter.POSITION_BG_COLORS[1])
                            setStroke(1, borderColor)
                        }
                    )).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, 1, 0, 0, 0)
                    }
                } else {
                    GradientDrawable().apply {
                        setColor(Pl5Adapter.POSITION_BG_COLORS[1])
                        setStroke(1, borderColor)
                    }
                }
            }
            qianLayout.addView(tv)
        }

        // ✅ ⑧ 填充"百"列
        val baiLayout = findViewById<LinearLayout>(R.id.headerBai)
        // Same recipe with colour index 2.
        baiLayout.removeAllViews()

        for (i in 0..9) {
            val tv = android.widget.TextView(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    0,
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    1f
                )
                gravity = android.view.Gravity.CENTER
                text = "$i"
                setTextColor(POSITION_COLORS[2]) // 百位颜色
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTypeface(null, android.graphics.Typeface.NORMAL)
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = if (i == 0) {
                    LayerDrawable(arrayOf(
                        GradientDrawable().apply {
                            setColor(darkBg)
                        },
                        GradientDrawable().apply {
                            setColor(Pl5Adapter.POSITION_BG_COLORS[2])
                            setStroke(1, borderColor)
                        }
                    )).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, 1, 0, 0, 0)
                    }
                } else {
                    GradientDrawable().apply {
                        setColor(Pl5Adapter.POSITION_BG_COLORS[2])
                        setStroke(1, borderColor)
                    }
                }
            }
            baiLayout.addView(tv)
        }

        // ✅ ⑨ 填充"十"列
        val shiLayout = findViewById<LinearLayout>(R.id.headerShi)
        // Same recipe with colour index 3.
        shiLayout.removeAllViews()

        for (i in 0..9) {
            val tv = android.widget.TextView(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    0,
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    1f
                )
                gravity = android.view.Gravity.CENTER
                text = "$i"
                setTextColor(POSITION_COLORS[3]) // 十位颜色
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTypeface(null, android.graphics.Typeface.NORMAL)
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = if (i == 0) {
                    LayerDrawable(arrayOf(
                        GradientDrawable().apply {
                            setColor(darkBg)
                        },
                        GradientDrawable().apply {
                            setColor(Pl5Adapter.POSITION_BG_COLORS[3])
                            setStroke(1, borderColor)
                        }
                    )).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, 1, 0, 0, 0)
                    }
                } else {
                    GradientDrawable().apply {
                        setColor(Pl5Adapter.POSITION_BG_COLORS[3])
                        setStroke(1, borderColor)
                    }
                }
            }
            shiLayout.addView(tv)
        }

        // ✅ ⑩ 填充"个"列
        val geLayout = findViewById<LinearLayout>(R.id.headerGe)
        // Same recipe with colour index 4.
        geLayout.removeAllViews()

        for (i in 0..9) {
            val tv = android.widget.TextView(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    0,
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    1f
                )
                gravity = android.view.Gravity.CENTER
                text = "$i"
                setTextColor(POSITION_COLORS[4]) // 个位颜色
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTypeface(null, android.graphics.Typeface.NORMAL)
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = if (i == 0) {
                    LayerDrawable(arrayOf(
                        GradientDrawable().apply {
                            setColor(darkBg)
                        },
                        GradientDrawable().apply {
                            setColor(Pl5Adapter.POSITION_BG_COLORS[4])
                            setStroke(1, borderColor)
                        }
                    )).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, 1, 0, 0, 0)
                    }
                } else {
                    GradientDrawable().apply {
                        setColor(Pl5Adapter.POSITION_BG_COLORS[4])
                        setStroke(1, borderColor)
                    }
                }
            }
            geLayout.addView(tv)
        }

        // ⑪ 表头总高
        headerContainer.layoutParams = (headerContainer.layoutParams as LinearLayout.LayoutParams).apply {
            // Weight 0 keeps the container at exactly two rows plus the remainder.
            height = headerH
            weight = 0f
        }
    }

    // ═══════════════════════════════════════
    // 计算热冷码
    // ═══════════════════════════════════════
    private fun calculateHotCold(data: List<PlData>): HotColdNumbers {
        // posCount counts how often each digit appears at each position. posLast records the last
        // index where it appeared, or -1 if it never did. Each entry of numbers must be in 0..9
        // and there must be at least five, or the array access throws.
        val posCount = Array(5) { IntArray(10) }
        val posLast = Array(5) { IntArray(10) { -1 } }

        data.forEachIndexed { idx, pl ->
            for (pos in 0 until 5) {
                val num = pl.numbers[pos]
                posCount[pos][num]++
                posLast[pos][num] = idx
            }
        }

        val hotDigits = IntArray(5)
        for (texPos in 0..4) {
            // The hot digit has the highest count, with ties going to the most recent one.
            // Example: 3,7,3,7 gives both digits a count of 2, but 7 was seen last at index 3, so
            // 7 is hot.
            hotDigits[texPos] = (0..9)
                .sortedWith(compareByDescending<Int> { posCount[texPos][it] }
                    .thenByDescending { posLast[texPos][it] })
                .first()
        }

        val coldDigits = IntArray(5)
        for (pos in 0..4) {
            // The cold digit has the lowest count, with ties going to the one seen longest ago. A
            // digit never seen has count 0 and last index -1. The sort is stable, so among digits
            // that tie on both, the smallest digit wins.
            coldDigits[pos] = (0..9)
                .sortedWith(compareBy<Int> { posCount[pos][it] }
                    .thenBy { posLast[pos][it] })
                .first()
        }

        return HotColdNumbers(hotDigits = hotDigits, coldDigits = coldDigits)
    }

    /**
     * Holds one digit per position for the adapter. The fields are IntArrays, so the generated
     * equals compares array references, not contents.
     */
    data class HotColdNumbers(
        val hotDigits: IntArray,
        val coldDigits: IntArray
    )
}

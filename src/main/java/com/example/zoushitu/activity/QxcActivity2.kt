/*
 * Shows a lottery trend table, with a line overlay and an optional banner, sized to fill the
 * measured content area, after checking for an active local license. onCreate wires the views,
 * registers a one-shot layout listener and starts loadData. loadData draws cached data first, then
 * fetches, caches and redraws fresh data only when it differs. Data that arrives before the layout
 * is measured waits in pendingData until the listener renders it. setupDisplay turns the measured
 * size into row height and column widths, rebuilds the header through createHeader, attaches a new
 * adapter and footer helper, then scrolls to the last row and passes the visible rows to lineView.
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
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QxcTrendAdapter2
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.QxcBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QxcLineView2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 七星彩走势图 Activity2
 */
class QxcActivity2 : BaseLotteryActivity() {

    /**
     * Besides identifying the lottery, this key names the cache file, giving "cache_qxc.json" in
     * loadData.
     */
    override val lotteryKey: String get() = LOTTERY_KEY

    companion object {
        private const val TAG = "QxcActivity2"
        private const val LOTTERY_KEY = "qxc"
        /**
         * The minimum row height sets how many rows fit automatically, and MAX_DISPLAY_ROWS caps
         * that count however tall the screen is.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val MAX_DISPLAY_ROWS = 40

        // 各位置的标题颜色
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),  // 位置1 红
            Color.parseColor("#1976D2"),  // 位置2 蓝
            Color.parseColor("#388E3C"),  // 位置3 绿
            Color.parseColor("#F57C00"),  // 位置4 橙
            Color.parseColor("#7B1FA2"),  // 位置5 紫
            Color.parseColor("#E91E63"),  // 位置6 粉
            Color.parseColor("#FF6F00")   // 位置7 深橙
        )

        // 奇偶单元格淡色背景
        val OE_BG_COLORS = arrayOf(
            Color.parseColor("#FFF8E1"),  // 位置1 淡黄
            Color.parseColor("#E3F2FD"),  // 位置2 淡蓝
            Color.parseColor("#E8F5E9"),  // 位置3 淡绿
            Color.parseColor("#FFF3E0"),  // 位置4 淡橙
            Color.parseColor("#F3E5F5"),  // 位置5 淡紫
            Color.parseColor("#FCE4EC")   // 位置6 淡红
        )
    }

    // ── 控件 ──
    private lateinit var tvDate: TextView
    /**
     * These views are nullable and updated with safe calls, so showLoading and hideLoading do
     * nothing when the layout lacks them.
     */
    private var tvTime: TextView? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: QxcLineView2
    /**
     * A new helper is created on every setupDisplay call, and only the current one is destroyed in
     * onDestroy.
     */
    private var bottomBarHelper: QxcBottomBarHelper? = null

    // ── 布局测量 ──
    var isLayoutMeasured = false
    /**
     * Both sizes stay 0 until the layout listener records them, so the size calculations must run
     * only after isLayoutMeasured is true.
     */
    var realContentHeight = 0
    var realContentWidth = 0
    /**
     * Holds already sorted data that arrived before measurement; the layout listener renders it
     * once and then clears it.
     */
    var pendingData: List<QxcData>? = null

    // ── Banner ──
    var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        window.addFlags(0x0400 or 0x0080)
        // The license check runs before setContentView, so on failure the activity finishes
        // without inflating or looking up any view.
        if (!checkAuth()) { finish(); return }
        setContentView(R.layout.activity_qxc_2)

        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay finishes, or until loadData hits the empty-data
        // or network-error branch.
        showLoading("数据加载中…")
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)

        applyTitleConfig()
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        // 禁用 RecyclerView 自身滚动
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Blocking vertical scrolling ignores user drags, and setupDisplay positions the list
        // through scrollToPosition instead.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        // The recycler's height is set explicitly in setupDisplay and not from its content, which
        // fits the fixed-size hint; disabling the item animator keeps rows from animating while
        // the overlay draws over them.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        // lineView draws over the list, so every scroll shift triggers a redraw to keep the lines
        // aligned with the rows.
        lineView.setRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // 隐藏底部"推荐"模块
        applyRecommendVisibility()

        // The first layout passes may report zero size, so the listener waits for real dimensions
        // and then removes itself so it runs only once. It then records the size and renders any
        // pending data, and only after that sizes the banner. setupDisplay computes the banner
        // height itself and does not depend on the flipper.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w <= 0 || h <= 0) return
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                realContentWidth = w
                realContentHeight = h
                isLayoutMeasured = true
                pendingData?.let { setupDisplay(it); pendingData = null }
                applyBannerConfig()
            }
        })

        // Loading starts in parallel with the first layout; pendingData covers the case where data
        // comes back first.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }

    // ─── Banner 管理 ───────────────────────────────────────────────────────

    /** 在布局测量完成后调用，确定 Banner 高度 */
    fun applyBannerConfig() {
        // Without a flipper in the layout there is nothing to size, so the method returns.
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf = displayConfig.screenMode == "half"

        if (isHalf) {
            // 按实际内容高度的 35% 计算 Banner 高度
            val bannerH = (realContentHeight * 0.35f).toInt()
            (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                // Weight is zeroed so the parent uses the fixed height instead of sharing space by
                // weight; for example, a 1000 px content height gives a 350 px banner.
                height = bannerH; weight = 0f
            }.also { flipper.layoutParams = it }
            flipper.visibility = View.VISIBLE
            android.util.Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")

            // 如果 bannerImgs 已经加载，立即开始轮播
            if (!bannerImgs.isNullOrEmpty()) {
                // When the image list is not known yet, loadData calls loadBannerImages later,
                // after the network response.
                loadBannerImages(flipper)
            }
        } else {
            // Outside half mode, the banner is hidden and given zero height so it takes no space
            // from the table.
            flipper.visibility = View.GONE
            (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f
            }.also { flipper.layoutParams = it }
        }
    }

    /** 布局完成后加载并启动轮播（只在 bannerImgs 有值且尚未显示这组图片时加载，占位图或旧图片被替换）*/
    fun loadBannerImages(flipper: ViewFlipper) {
        // The field is read once into a local, because loadData assigns it on an IO thread.
        val imgs = bannerImgs
        android.util.Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")

        // With no image list, a single dark placeholder is added, and only to an empty flipper, so
        // repeated calls never stack placeholders.
        if (imgs.isNullOrEmpty()) {
            // 无 banner：只添加占位（不需要 Glide）
            if (flipper.childCount == 0) {
                android.widget.ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }.also { flipper.addView(it) }
            }
            return
        }

        // Several paths call this method. The tag check keeps the same images from being added
        // twice; a placeholder or other images are replaced.
        if (flipper.tag == imgs) {
            android.util.Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping is stopped and the old views are removed before rebuilding. The tag is set to
        // the list itself, and since List equality compares contents, a later call with an equal
        // list hits the early return above.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs

        imgs.forEach { url ->
            android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
            }.also { iv ->
                flipper.addView(iv)
                // `this` here is the activity, so each Glide request is bound to the activity
                // lifecycle; black shows while loading and dark gray on error.
                com.bumptech.glide.Glide.with(this)
                    .load(url)
                    .placeholder(android.R.color.black)
                    .error(android.R.color.darker_gray)
                    .into(iv)
                android.util.Log.d(TAG, "Glide加载图片: $url")
            }
        }

        // One image stays static; two or more cross-fade every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.inAnimation = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
            flipper.outAnimation = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            android.util.Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ─── 标题配置 ─────────────────────────────────────────────────────────

    private fun applyTitleConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        // "fancy" shows the alternate bar with a clock on tvDate_fan, "none" hides both bars
        // without a clock, and any other value shows the default bar with a clock on tvDate.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式2"
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyBar?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /** 隐藏底部信息栏里的"推荐"模块（index=2 和 index=3 的子控件） */
    private fun applyRecommendVisibility() {
        // When the recommend module is enabled nothing is hidden; the child-count checks below
        // avoid index errors in a footer with fewer children.
        if (displayConfig.showRecommend) return
        val footerBar = findViewById<LinearLayout>(R.id.footerBar)
        if (footerBar.childCount > 2) {
            footerBar.getChildAt(2).visibility = View.GONE
            if (footerBar.childCount > 3) footerBar.getChildAt(3).visibility = View.GONE
        }
    }

    // ─── 鉴权 ─────────────────────────────────────────────────────────────

    private fun checkAuth(): Boolean {
        val lic = AuthManager.getLocalLicense(this)
        // Access requires both a stored license and a status of exactly "active"; a missing
        // license counts as failure.
        return lic != null && lic.status == "active"
    }

    // ─── 数据加载（先读缓存，再请求网络并更新缓存） ─────────────────────────

    fun loadData() {
        // The coroutine is bound to the activity lifecycle. File and network work switch to
        // Dispatchers.IO and every view update runs back on the main thread.
        lifecycleScope.launch {
            val gson = Gson()
            // Any read or parse failure, including a missing cache file, yields null, and the rest
            // of the method treats that as having no cache.
            val cached = withContext(Dispatchers.IO) {
                try {
                    openFileInput("cache_${lotteryKey}.json").use {
                        gson.fromJson<List<QxcData>>(
                            it.bufferedReader().readText(),
                            TypeToken.getParameterized(List::class.java, QxcData::class.java).type
                        )
                    }
                } catch (e: Exception) { null }
            }

            if (cached != null) {
                // Rows are sorted ascending by issueNo, and setupDisplay keeps the tail with
                // takeLast, so the highest issue numbers are the ones shown.
                val sorted = cached.sortedBy { it.issueNo }
                if (sorted.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@QxcActivity2, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    // Banner：确保在 setupDisplay 之前已启动
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        // On a first run bannerImgs is usually still null here, so this call adds
                        // the placeholder; the empty-child check leaves an existing banner alone.
                        findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { f ->
                            if (f.childCount == 0) loadBannerImages(f)
                        }
                    }
                    if (isLayoutMeasured) {
                        setupDisplay(sorted)
                    } else {
                        pendingData = sorted
                    }
                    // The refresh callback shows the overlay and re-runs the whole method, cache
                    // read included.
                    AutoRefreshHelper.schedule(this@QxcActivity2, AutoRefreshHelper.LotteryType.QXC) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                }
            }

            // A network failure after cached data was drawn is silent, and the cached table stays
            // on screen.
            try {
                val freshList = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@QxcActivity2)
                    val response = LotteryApi.getQxcCompat(deviceCode, 50)
                    try {
                        // The image list is read reflectively from a field named "imgs". A missing
                        // field, an access error or a non-list value all leave bannerImgs null;
                        // list elements are not type-checked.
                        val field = response.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = field.get(response) as? List<String>
                    } catch (e: Exception) { bannerImgs = null }
                    response.list
                }
                // The cache is overwritten before the comparison below, so the next launch starts
                // from the newest response even when nothing is redrawn.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_${lotteryKey}.json", MODE_PRIVATE).bufferedWriter().use {
                        it.write(gson.toJson(freshList))
                    }
                }
                // Banner：每次请求成功都加载，数据未变也加载
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    // This runs after every successful request; the tag check inside
                    // loadBannerImages skips rebuilding when the list is unchanged.
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { f ->
                        loadBannerImages(f)
                    }
                }
                // List equality compares QxcData elements one by one, so an unchanged response
                // skips the redraw. A null cache always differs, so the first run without a cache
                // always draws here.
                if (freshList != cached) {
                    val sorted = freshList.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@QxcActivity2, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured) {
                            setupDisplay(sorted)
                        } else {
                            pendingData = sorted
                        }
                        AutoRefreshHelper.schedule(this@QxcActivity2, AutoRefreshHelper.LotteryType.QXC) {
                            showLoading("开奖数据更新中…")
                            loadData()
                        }
                    }
                }
            } catch (e: Exception) {
                // The error toast appears only when there was no cache, because otherwise a table
                // is already showing.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@QxcActivity2, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ─── 主布局计算 ─────────────────────────────────────────────────────────

    fun setupDisplay(allData: List<QxcData>) {
        // These are the sizes recorded by the layout listener, so calling this method before
        // measurement would compute every size from zero.
        val screenW = realContentWidth
        val screenH = realContentHeight
        val dp = resources.displayMetrics.density

        // 1. 标题栏高度（titleBar 或 fancyTitleBar）
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // A bar that has not been laid out reports height 0, so fixed fallbacks of 50 dp and 56 dp
        // are used; when both bars are hidden the title takes no space.
        val titleH = when {
            titleBar.visibility != View.GONE ->
                if (titleBar.height > 0) titleBar.height else (50 * dp).toInt()
            fancyTitleBar?.visibility == View.VISIBLE ->
                if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * dp).toInt()
            else -> 0
        }

        // 2. 底部信息栏高度
        val footerBar = findViewById<View>(R.id.footerBar)
        val footerH = if (footerBar.height > 0) footerBar.height else (22 * dp).toInt()

        // 3. Banner 高度（仅计算，不加载图片）— 内容高度的 35%
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        val headerFixedCount = 2
        // The four fixed rows are the two header rows plus the two statistics rows that follow the
        // data.
        val totalFixed = headerFixedCount + 2

        // 4. 计算最大可用数据行数
        val availableH = screenH - bannerH - titleH - footerH
        val minRowH = (MIN_ROW_HEIGHT_DP * dp).toInt()
        // Example: with density 2, an 800 px content height, no banner, a 100 px title and a 44 px
        // footer, availableH is 656. Rows are 52 px minimum, and 656 / 52 = 12, minus the 4 fixed
        // rows, gives 8; that is below 40, so up to 8 data rows fit.
        val autoMaxDataRows = minOf(availableH / minRowH - totalFixed, MAX_DISPLAY_ROWS)
        val cfgDisplayRows = displayConfig.displayRows
        // A positive configured count can lower the number of rows but never raise it above what
        // fits. Either way at least one row is kept.
        val maxDataRows = if (cfgDisplayRows > 0) minOf(cfgDisplayRows, autoMaxDataRows).coerceAtLeast(1)
                          else autoMaxDataRows.coerceAtLeast(1)

        // The count is at least 1 even for an empty list, and takeLast keeps the newest rows.
        val dataCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val displayData = allData.takeLast(dataCount)

        val totalRows = dataCount + headerFixedCount + 2
        // Integer division leaves a remainder that createHeader adds to the first header row;
        // continuing the example, 656 / 12 = 54 px rows with 8 px left over.
        val rowH = availableH / totalRows
        val extraH = availableH - rowH * totalRows

        Log.d(TAG, "★ 配置: showMissCount=${displayConfig.showMissCount} rows=$cfgDisplayRows(实际=$dataCount) screen=${displayConfig.screenMode}")

        // 5. 列宽 - 按屏幕比例动态适配
        val issueW = (screenW * 0.035f).toInt().coerceIn((18 * dp).toInt(), (50 * dp).toInt())
        // posW = 和值、跨度、比 各列的宽度
        val posW = (screenW * 0.028f).toInt().coerceIn((16 * dp).toInt(), (40 * dp).toInt())
        val sixPosW = (posW * 2.8f).toInt()  // 位置分组列：posW 的 2.8 倍
        // The 45 cells are the 15 number columns of position 7 plus five cells for each of the six
        // odd/even positions, which createHeader splits into two halves of 2.5 cells. Example:
        // (1600 − 56 − 123 − 132) / 45 ≈ 28.6 px per cell.
        val cellW = ((screenW - issueW - sixPosW - posW * 3) / 45f)

        // Font sizes follow the row height; 54 px rows give about 47.5 px cell text and 32.4 px
        // header text.
        val cellFontPx = rowH * 0.88f
        val headerFontPx = rowH * 0.60f

        // 6. 更新表头
        createHeader(headerFontPx, cellW, issueW, sixPosW, posW, rowH, extraH)

        // 7. 适配 Adapter
        val adapter = QxcTrendAdapter2(
            displayData,
            cellFontPx,
            cellW,
            rowH,
            issueW,
            sixPosW,
            posW,
            displayConfig.showMissCount,
            { lineView.invalidate() }
        )
        // Each call installs a new adapter built from the current sizes, and its callback redraws
        // the line overlay.
        recyclerView.adapter = adapter

        // 8. 设置底部信息栏
        bottomBarHelper = QxcBottomBarHelper(this, findViewById(R.id.footerBar), this@QxcActivity2)
        // The footer helper is given the full data list, not just the rows shown, together with
        // the computed row height.
        bottomBarHelper?.setup(allData, rowH)

        // 9. 同步尺寸与滚动到底
        val dataAreaH = rowH * (dataCount + 2)  // 实际数据区域高度 = 数据行 + 2统计行
        // The data frame and the recycler both get the height of the data rows plus the two
        // statistics rows; lineView gets only the data-row height.
        findViewById<FrameLayout>(R.id.dataFrame).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                height = dataAreaH
                weight = 0f
            }.also { layoutParams = it }
        }
        (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = dataAreaH
        }.also { recyclerView.layoutParams = it }
        (lineView.layoutParams as FrameLayout.LayoutParams).apply {
            height = rowH * dataCount
        }.also { lineView.layoutParams = it }
        // The first post runs after the new heights are laid out and scrolls to the last row. The
        // nested post waits one more pass so lineView gets its data and redraws after the scroll
        // is applied.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        // The overlay starts fading right away, before the posted scroll and overlay update have
        // run.
        hideLoading()
    }

    // ─── 表头渲染（奇偶标识填满单元格，无白边）─────────────────────────────

    private fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, sixPosW: Int, posW: Int, rowH: Int, extraH: Int) {
        // Two row heights plus the division remainder; in the example that is 54 + 54 + 8 = 116
        // px.
        val headerTotalH = rowH + rowH + extraH
        val colGrid  = Color.parseColor("#CCCCCC")
        val colGridD = Color.parseColor("#333333")

        // 单列（期号）
        findViewById<TextView>(R.id.headerIssue).apply {
            // Each fixed column is given an explicit width and the full header height, with weight
            // 0 so the LinearLayout does not resize it.
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width  = issueW
                height = headerTotalH
                weight = 0f
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            requestLayout()
        }

        // 位置分组（居中显示）- 宽度是 posW 的 2.8 倍
        val headerNums = findViewById<TextView>(R.id.headerNums)
        headerNums.layoutParams = (headerNums.layoutParams as LinearLayout.LayoutParams).apply {
            width  = sixPosW
            height = headerTotalH
            weight = 0f
        }
        headerNums.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        headerNums.gravity = Gravity.CENTER
        headerNums.requestLayout()

        // 和值（居中显示）- posW 宽度
        val headerSum = findViewById<TextView>(R.id.headerSum)
        headerSum.layoutParams = (headerSum.layoutParams as LinearLayout.LayoutParams).apply {
            width  = posW
            height = headerTotalH
            weight = 0f
        }
        headerSum.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        headerSum.gravity = Gravity.CENTER
        headerSum.requestLayout()

        // 跨度（居中显示）- posW 宽度
        val headerSpan = findViewById<TextView>(R.id.headerSpan)
        headerSpan.layoutParams = (headerSpan.layoutParams as LinearLayout.LayoutParams).apply {
            width  = posW
            height = headerTotalH
            weight = 0f
        }
        headerSpan.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        headerSpan.gravity = Gravity.CENTER
        headerSpan.requestLayout()

        // 比（居中显示）- posW 宽度
        val headerRatio = findViewById<TextView>(R.id.headerRatio)
        headerRatio.layoutParams = (headerRatio.layoutParams as LinearLayout.LayoutParams).apply {
            width  = posW
            height = headerTotalH
            weight = 0f
        }
        headerRatio.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        headerRatio.gravity = Gravity.CENTER
        headerRatio.requestLayout()

        // 表头行容器高度
        findViewById<LinearLayout>(R.id.headerContainer).apply {
            layoutParams.height = headerTotalH
            requestLayout()
        }

        // 第1行：位置标题行
        findViewById<LinearLayout>(R.id.headerPositionRow).apply {
            // The remainder from the row-height division goes into the title row, so the header
            // and data rows add up exactly to the available height.
            layoutParams.height = rowH + extraH
            requestLayout()
        }

        // 第2行：奇偶标识
        findViewById<LinearLayout>(R.id.headerSubRow).apply {
            layoutParams.height = rowH
            requestLayout()
        }

        // ── 位置1-6：奇偶标识填满单元格，无白边 ──
        val oeHeaderIds = arrayOf(
            R.id.headerOE1, R.id.headerOE2, R.id.headerOE3, R.id.headerOE4,
            R.id.headerOE5, R.id.headerOE6
        )
        // Odd and even labels go into positions 1 to 6, and position 7 uses number labels instead.
        val oddText = "奇"; val evenText = "偶"

        // 预计算奇/偶文字 scaleX（基于 cellW，每个奇/偶约占 2.5 格）
        val oePaint = Paint().apply { textSize = textSizePx; typeface = Typeface.DEFAULT_BOLD }
        val oeTextW = oePaint.measureText(oddText)
        val oeCellApprox = cellW * 5f / 2f
        // The text is stretched to 75% of a half-cell of 2.5 cells, clamped to 0.3–2.0. Example: a
        // 28.6 px cell gives a 71.6 px half-cell and a 53.7 px target; with 32 px text that scales
        // to about 1.68.
        val oeScaleX = (oeCellApprox * 0.75f / oeTextW).coerceIn(0.3f, 2.0f)

        // The loop bounds match the six container ids and the six background colors.
        for (i in 0..5) {
            val container = findViewById<LinearLayout>(oeHeaderIds[i])
            // The containers are cleared first, so repeated setupDisplay calls do not duplicate
            // the odd/even cells.
            container.removeAllViews()
            val bgCol = OE_BG_COLORS[i]
            val redCol = POSITION_COLORS[i]

            // 奇格：左侧深色边线
            BorderTextView(this).apply {
                // Zero width with weight 1 splits the container evenly between the two labels; a
                // height of -1 is MATCH_PARENT.
                layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
                text = oddText; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx); setTextColor(Color.parseColor("#D32F2F")); setTypeface(null, Typeface.NORMAL); gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0); textScaleX = oeScaleX
                val gOdd = GradientDrawable().apply { setColor(bgCol); setStroke(1, colGrid) }
                val gDark = GradientDrawable().apply { setColor(colGridD) }
                // The dark layer fills the cell and the light layer is inset 1 px from the left,
                // leaving a 1 px dark line on the left edge.
                val layerOdd = LayerDrawable(arrayOf(gDark, gOdd)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
                background = layerOdd
            }.also { container.addView(it) }
            // 偶格：标准边框
            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
                text = evenText; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx); setTextColor(Color.parseColor("#1976D2")); setTypeface(null, Typeface.NORMAL); gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0); textScaleX = oeScaleX
                background = GradientDrawable().apply { setColor(bgCol); setStroke(1, colGrid) }
            }.also { container.addView(it) }
        }

        // ── 位置7：无奇偶标识，0-14 号码列（第一列左边框加深）──
        val header7Container = findViewById<LinearLayout>(R.id.header7)
        // This is cleared for the same reason as the odd/even containers, so refreshes do not add
        // duplicate cells.
        header7Container.removeAllViews()

        // 计算一位数和两位数文字 scaleX
        val singlePaint7 = Paint().apply { textSize = textSizePx; typeface = Typeface.DEFAULT_BOLD }
        val singleTextW = singlePaint7.measureText("0")
        val doubleTextW = singlePaint7.measureText("14")
        val cellTargetW7 = cellW * 0.88f
        val singleScaleX7 = (cellTargetW7 / singleTextW).coerceIn(0.3f, 2.0f)
        // The labels are scaled to 88% of a cell, so two-digit labels shrink more; for example, a
        // 25.2 px target with a 40 px "14" gives 0.63.
        val doubleScaleX7 = (cellTargetW7 / doubleTextW).coerceIn(0.3f, 2.0f)

        val posColor7 = Color.parseColor("#FF6F00")
        val bgColor7   = Color.parseColor("#F3E5F5")
        // Fifteen labels, 0 through 14, matching the 15 columns counted in cellW.
        val positions = (0..14).toList()

        positions.forEachIndexed { i, pos ->
            val isDoubleDigit = pos >= 10
            val cellScaleX = if (isDoubleDigit) doubleScaleX7 else singleScaleX7
            val isFirstCol = (i == 0)
            // Only the first column gets the layered background with a dark left line, which
            // separates position 7 from position 6.
            val bg7 = if (isFirstCol) {
                val gd = GradientDrawable().apply { setColor(bgColor7); setStroke(1, colGrid) }
                val gd2 = GradientDrawable().apply { setColor(colGridD) }
                LayerDrawable(arrayOf(gd2, gd)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else {
                GradientDrawable().apply { setColor(bgColor7); setStroke(1, colGrid) }
            }

            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
                text = pos.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx); setTextColor(posColor7); setTypeface(null, Typeface.NORMAL); gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0); textScaleX = cellScaleX
                background = bg7
            }.also { header7Container.addView(it) }
        }
        // 位置7合并两行（不需要奇偶行，第一个子控件高度=rowH+extraH）
        ((header7Container.parent as? LinearLayout)?.let {
            // Nothing is resized when the parent is not a LinearLayout or has fewer than two
            // children.
            if (it.childCount >= 2) {
                it.getChildAt(0).layoutParams.height = rowH + extraH  // "位置"标题占两行
                header7Container.layoutParams.height = rowH
            }
        })
    }

    /**
     * Shows the overlay at once; the hint text changes with the trigger, such as the initial load
     * or an auto-refresh.
     */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        loadingOverlay?.let { overlay ->
            overlay.animate().alpha(0f).setDuration(300).withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f
            }.start()
        }
    }
}

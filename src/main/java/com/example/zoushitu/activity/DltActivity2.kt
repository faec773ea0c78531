/*
 * Shows a draw-history chart for the "dlt" lottery: after a license check it builds a fixed grid
 * of 35 front and 12 back number columns and fills it first from a private JSON cache, then from a
 * network fetch. The fetch rewrites the cache and redraws only when the list differs from the
 * cached one. Sizing depends on the measured content area, so data that arrives before the first
 * usable layout pass is parked in pendingData and drawn by the layout listener. setupDisplay
 * splits the free height evenly among header, data and system rows, then derives cell widths and
 * text sizes. It hands the newest draws and their hot/cold counts to the adapter and the bottom
 * bar. In "half" screen mode a banner flipper takes 35% of the height, and each successful load
 * schedules an auto-refresh that reruns loadData.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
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
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.DltAdapter2
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltGridItemDecoration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every layout choice (screen mode, title style, row count, miss-count and recommend flags) is
 * read from displayConfig, so a changed setting only takes effect the next time setupDisplay or
 * the matching apply method runs.
 */
class DltActivity2 : BaseLotteryActivity() {

    /**
     * Also names the cache file: loadData reads and writes cache_dlt.json under this key.
     */
    override val lotteryKey: String = "dlt"

    companion object {
        private const val TAG             = "DltActivity2"
        /**
         * These counts match the header cells built in createHeader (1..35 and 1..12), and
         * setupDisplay divides the grid width by their sum, 47, to get one cell width.
         */
        private const val FRONT_COLS      = 35
        private const val BACK_COLS       = 12
        private const val TOTAL_COLS      = FRONT_COLS + BACK_COLS
        /**
         * Lower bound per row, used only to cap how many draws fit; at density 2 it is 52 px.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Caps the rows shown even when a larger count is configured, and is also the draw count
         * requested from getDltCompat.
         */
        private const val MAX_DISPLAY_ROWS  = 50   // ✅ 最多显示50期

        /**
         * Front header numbers use the dark color and back ones the blue; white and light blue
         * alternate as cell backgrounds in groups of 5 (front) and 4 (back).
         */
        private const val COLOR_FRONT = "#1A1A1A"
        private const val COLOR_BACK  = "#1565C0"
        private const val COLOR_WHITE = "#FFFFFF"
        private const val COLOR_BLUE  = "#E3F2FD"
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    /**
     * Nullable so onDestroy can release it; the later ?. calls in setupDisplay then do nothing.
     */
    private var bottomBarHelper: DltBottomBarHelper? = null

    data class NumberStats(
        val frontFreq: IntArray,
        val backFreq: IntArray,
        val frontMaxStreak: IntArray,
        val backMaxStreak: IntArray
    )

    // 热冷号统计结果（基于当前显示的数据）
    data class HotColdNumbers(
        val hotFront: IntArray,
        val hotBack: IntArray,
        val coldFront: IntArray,
        val coldBack: IntArray
    )

    /**
     * Hides the footer children at index 2 and, if present, 3 when recommendations are off. It
     * goes by child position, so reordering the footer layout changes which views disappear; with
     * fewer than three children nothing is hidden.
     */
    private fun applyRecommendVisibility() {
        if (!displayConfig.showRecommend) {
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) {
                footerBar.getChildAt(2).visibility = View.GONE
                if (footerBar.childCount > 3) footerBar.getChildAt(3).visibility = View.GONE
            }
        }
    }

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Measured size of contentLayout, zero until the first layout pass with a positive size;
     * applyBannerConfig and setupDisplay compute every height and width from these.
     */
    private var realContentWidth:  Int     = 0
    private var realContentHeight: Int     = 0
    /**
     * Decides whether loadData renders at once or parks the list in pendingData.
     */
    private var isLayoutMeasured:  Boolean = false
    /**
     * Newest sorted list waiting for measurement; a later arrival overwrites an earlier one, so
     * only the last list is drawn.
     */
    private var pendingData:       List<DltData>? = null

    // Banner 图片列表（从 API 获取）
    private var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The license check runs before setContentView; on failure the activity finishes without
        // inflating views, so no lateinit view field is ever read.
        if (!checkAuth()) { finish(); return }

        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_dlt2)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay finishes or an empty or failed load calls
        // hideLoading.
        showLoading("数据加载中…")

        tvDate        = findViewById(R.id.tvDate)
        tvTime        = findViewById(R.id.tvTime)
        // Must follow the tvDate assignment, because the default title style starts the clock on
        // tvDate.
        applyTitleStyle()

        recyclerView = findViewById(R.id.recyclerView)
        // Vertical scrolling is disabled because setupDisplay sizes the list to exactly fit its
        // rows, so the chart behaves as a static grid.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(
            DltGridItemDecoration(this, FRONT_COLS, BACK_COLS, 5, 4)
        )

        bottomBarHelper = DltBottomBarHelper(this, findViewById(R.id.footerBar), this)
        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Waits for the first layout pass that gives a positive size, then unregisters itself.
        // Measurement and banner setup happen once, and later size changes are not picked up.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    // Zero-size passes are ignored and the listener stays registered for the next
                    // pass.
                    if (w <= 0 || h <= 0) return
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true

                    // ✅ 根据实测尺寸精确配置 Banner 高度
                    applyBannerConfig()

                    // Draws data that loadData delivered before the layout was measured.
                    pendingData?.let {
                        setupDisplay(it)
                        pendingData = null
                    }
                }
            }
        )

        // Runs alongside the first layout pass; whichever of the two finishes later triggers the
        // first render.
        loadData()
    }

    /**
     * Releases the bottom bar helper and calls AutoRefreshHelper.cancel, the counterpart of the
     * schedule calls made in loadData.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        AutoRefreshHelper.cancel()
    }

    // 根据实测内容高度配置 Banner 尺寸，已有图片时加载
    private fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return

        // In half mode the banner gets 35% of the measured height (1000 px gives 350). Weight 0
        // makes that fixed height win, and setupDisplay subtracts the same 35% so the rows fill
        // the rest.
        if (displayConfig.screenMode == "half") {
            val bannerHeight = (realContentHeight * 0.35f).toInt()

            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = View.VISIBLE

            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            // 如果已有 bannerImgs，立即加载图片
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // Any other mode collapses the banner to zero height so the grid gets the full space.
            bannerFlipper.visibility = View.GONE
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
        }
    }

    // 为每张 Banner 图片添加 ImageView，多张时启动轮播
    private fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")

        // With no URLs a single dark placeholder is added; the childCount check keeps repeated
        // calls from stacking placeholders.
        if (imgs.isNullOrEmpty()) {
            // 没有图片，显示深色占位
            if (flipper.childCount == 0) {
                val placeholder = ImageView(this).apply {
                    setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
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
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping stops before the children are removed, and the tag is updated before the new
        // views are added.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs

        // 为每张图片创建 ImageView 并通过 Glide 加载
        imgs.forEach { url ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)

            // Glide ties each load to this activity; a cell shows black while loading and dark
            // gray on error.
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)

            Log.d(TAG, "Glide加载图片: $url")
        }

        // 多张图片时启动轮播
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Three styles: "none" hides the standard bar and starts no clock; "fancy" swaps to the fancy
     * bar with gold zone rows and runs the clock in tvDate_fan; any other value shows the standard
     * bar and runs the clock in tvDate. setupDisplay picks the title height by the same value.
     */
    private fun applyTitleStyle() {
        val titleBar        = findViewById<View>(R.id.titleBar)
        val fancyTitleBar   = findViewById<View>(R.id.fancyTitleBar)
        val headerFrontZone = findViewById<LinearLayout>(R.id.headerFrontZoneRow)
        val headerBackZone  = findViewById<LinearLayout>(R.id.headerBackZoneRow)
        val headerIssue     = findViewById<View>(R.id.headerIssue)
        when (displayConfig.titleStyle) {
            "none" -> { titleBar.visibility = View.GONE }
            "fancy" -> {
                titleBar.visibility = View.GONE
                fancyTitleBar.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式2"
                applyFancyZoneRows(
                    frontZoneRow = headerFrontZone,
                    backZoneRow = headerBackZone,
                    headerIssue = headerIssue
                )
                // ★ 使用 fancyTitleBar 内部的日期 TextView
                val tvDateFan = findViewById<TextView>(R.id.tvDate_fan)
                setClockJob(ClockTextHelper.start(this, tvDateFan))
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }


    /**
     * Replaces each zone row's contents with one centered white label on a gold background and
     * paints headerIssue gold; null views are skipped.
     */
    private fun applyFancyZoneRows(frontZoneRow: LinearLayout?, backZoneRow: LinearLayout?, headerIssue: View?) {
        val goldColor = 0xFFDC9510.toInt()
        headerIssue?.setBackgroundColor(goldColor)
        frontZoneRow?.apply {
            removeAllViews()
            setBackgroundColor(goldColor)
            addView(TextView(context).apply {
                text = "前  区      35  选  5"
                textSize = 13f
                setTextColor(android.graphics.Color.WHITE)
                paint.isFakeBoldText = true
                gravity = android.view.Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, android.graphics.Color.TRANSPARENT)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            })
        }
        backZoneRow?.apply {
            removeAllViews()
            setBackgroundColor(goldColor)
            addView(TextView(context).apply {
                text = "后  区      12  选  2"
                textSize = 13f
                setTextColor(android.graphics.Color.WHITE)
                paint.isFakeBoldText = true
                gravity = android.view.Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, 0x44000000)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            })
        }
    }



    /**
     * Searches only direct children for a TextView, other than the date and time views, whose text
     * contains "走势图". It returns null if titleBar is not a ViewGroup or nothing matches.
     */
    private fun findTitleTextView(titleBar: View): TextView? {
        if (titleBar is ViewGroup) {
            for (i in 0 until titleBar.childCount) {
                val child = titleBar.getChildAt(i)
                if (child is TextView && child.id != R.id.tvDate && child.id != R.id.tvTime) {
                    if (child.text?.toString()?.contains("走势图") == true) return child
                }
            }
        }
        return null
    }

    /**
     * Two phases in one coroutine: the cached list is shown first if present, then the network
     * result replaces it. Both phases may call setupDisplay and schedule the auto-refresh.
     */
    private fun loadData() {
        val activity = this
        val cacheKey = lotteryKey
        lifecycleScope.launch {
            val gson = Gson()

            // Any failure while reading the cache, such as a missing file or bad JSON, yields null
            // and is treated as having no cache.
            val cachedData: List<DltData>? = withContext(Dispatchers.IO) {
                try {
                    val json = activity.openFileInput("cache_$cacheKey.json")
                        .bufferedReader().readText()
                    val type = TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    gson.fromJson<List<DltData>>(json, type)
                } catch (e: Exception) {
                    null
                }
            }

            if (cachedData != null) {
                // Sorted ascending by issueNo so that takeLast in setupDisplay keeps the highest
                // issue numbers.
                val sorted = cachedData.sortedBy { it.issueNo }
                // An empty cached list only hides the overlay and shows a toast; no refresh is
                // scheduled from this branch.
                if (sorted.isEmpty()) {
                    hideLoading()
                    Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    // On the cache path the banner is filled only while the flipper is empty,
                    // using bannerImgs from an earlier fetch or the placeholder when there are
                    // none.
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { flipper ->
                            if (flipper.childCount == 0) loadBannerImages(flipper)
                        }
                    }
                    if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted

                    // ★★★ 挂载自动刷新定时器，触发时重新加载数据
                    AutoRefreshHelper.schedule(
                        activity,
                        AutoRefreshHelper.LotteryType.DLT
                    ) {
                        showLoading("开奖数据更新中…")
                        loadData()  // 重新执行 loadData()
                    }
                }
            }

            // The network phase always runs, even when the cache was already drawn.
            try {
                val freshData: List<DltData> = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(activity)
                    val resp = LotteryApi.getDltCompat(
                        deviceCode,
                        MAX_DISPLAY_ROWS
                    )

                    // 尝试读取 banner 图片列表
                    try {
                        // imgs is read by reflection from the response's declared field. If that
                        // field is missing or of another type, bannerImgs stays null and the
                        // banner shows the placeholder.
                        val imgsField = resp.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = imgsField.get(resp) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }

                    resp.list
                }

                // The cache is rewritten with the unsorted fresh list on every successful fetch,
                // before the comparison below.
                withContext(Dispatchers.IO) {
                    activity.openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE)
                        .bufferedWriter().use { it.write(gson.toJson(freshData)) }
                }

                // The fetched banners show whether or not the draws changed.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                }
                // List equality compares elements through DltData's equals, and both sides are in
                // unsorted fetch order. With no cache (null) this is always true, so the first
                // fetch always draws.
                if (freshData != cachedData) {
                    val sorted = freshData.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) {
                        hideLoading()
                        Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                        // ★★★ 挂载自动刷新定时器，触发时重新加载数据
                        AutoRefreshHelper.schedule(
                            activity,
                            AutoRefreshHelper.LotteryType.DLT
                        ) {
                            showLoading("开奖数据更新中…")
                            loadData()  // 重新执行 loadData()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure in this block, whether fetch, cache write or redraw, is reported
                // only when nothing came from the cache; otherwise the cached chart stays up
                // silently.
                if (cachedData == null) {
                    hideLoading()
                    Toast.makeText(activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * A missing local license fails, and only the status "active" passes.
     */
    private fun checkAuth(): Boolean {
        val lic = AuthManager.getLocalLicense(this) ?: return false
        return lic.status == "active"
    }

    // ── 核心：根据显示配置动态计算尺寸并分配到固定坑位 ────────────────────────
    private fun setupDisplay(allData: List<DltData>) {
        // Worked example: h=2000, density 2, full mode, title 100, footer 96 gives remainingH
        // 1804. Then 1804/52=34, minus 4 gives 30 rows, and 34 physical rows make rowHeightPx 53
        // with remainder 2.
        val w  = realContentWidth
        val h  = realContentHeight
        val dp = resources.displayMetrics.density

        // 根据 screenMode 计算 bannerHeight
        val bannerHeight = if (displayConfig.screenMode == "half") {
            (realContentHeight * 0.35f).toInt()
        } else 0

        // Unmeasured bars (height 0) fall back to 56 dp (fancy) or 50 dp; "none" counts as zero.
        val titleBarHeight = when (displayConfig.titleStyle) {
            "none"  -> 0
            "fancy" -> findViewById<View>(R.id.fancyTitleBar).height.takeIf { it > 0 } ?: (56 * dp).toInt()
            else    -> findViewById<View>(R.id.titleBar).height.takeIf { it > 0 } ?: (50 * dp).toInt()
        }

        val footerH       = findViewById<View>(R.id.footerBar).height.takeIf { it > 0 } ?: (48 * dp).toInt()
        // Uses the same 35% banner share that applyBannerConfig applied.
        val remainingH    = h - bannerHeight - titleBarHeight - footerH
        val minRowHeightP = (MIN_ROW_HEIGHT_DP * dp).toInt()
        val headerRows    = 2
        val systemRows    = 2

        // 自动计算时，最多显示 MAX_DISPLAY_ROWS（50期）
        val maxDataRows = minOf(
            (remainingH / minRowHeightP) - systemRows - headerRows,
            MAX_DISPLAY_ROWS
        )

        // A positive displayRows is a requested count, still capped by what fits and by 50; zero
        // or less means automatic. Either way at least one row remains.
        val rows     = displayConfig.displayRows
        // 即使 rows 配置了，也不超过 MAX_DISPLAY_ROWS（50期）
        val dataRows = if (rows > 0) minOf(rows, maxDataRows, MAX_DISPLAY_ROWS).coerceAtLeast(1)
        else maxDataRows.coerceAtLeast(1)

        // 实际显示期数不超过已有数据量
        val dataCount = minOf(allData.size, dataRows).coerceAtLeast(1)

        // 只显示最后 dataCount 期
        val displayData = allData.takeLast(dataCount)

        // Integer division leaves up to totalPhysRows-1 spare pixels. Those go to the zone rows
        // and headerIssue, so the header column (2r+remainder) plus the list ((dataCount+2)r) adds
        // up exactly to remainingH.
        val totalPhysRows = dataCount + systemRows + headerRows
        val rowHeightPx   = remainingH / totalPhysRows
        val remainder     = remainingH - rowHeightPx * totalPhysRows

        // About two 49ths of the width, clamped to 20–80 dp: w=1880 gives 76 px, so gridWidth 1804
        // and cellWidth about 38.4.
        val issueColWidth = (w.toFloat() / 49f * 2f).toInt().coerceIn((20 * dp).toInt(), (80 * dp).toInt())
        val gridWidth     = w - issueColWidth
        val cellWidth     = gridWidth.toFloat() / (BACK_COLS + FRONT_COLS)

        // Text sizes scale with the row height: 53 px gives about 48.8 px cells and 32.9 px
        // headers.
        val cellTextPx   = rowHeightPx * 0.92f
        val headerTextPx = rowHeightPx * 0.62f

        // showMissCount 传递给 Adapter
        Log.d(TAG, "★ 配置: showMissCount=${displayConfig.showMissCount} rows=$rows(实际=$dataCount) screen=${displayConfig.screenMode}")

        findViewById<View>(R.id.headerIssue).apply {
            layoutParams = layoutParams.also {
                it.width  = issueColWidth
                // Spans both header rows plus the remainder. Auto-size runs from 8 px up to 80% of
                // a row (at least 10) in 1 px steps.
                it.height = rowHeightPx * 2 + remainder   // ★ 覆盖前两行表头
            }
            (this as? TextView)?.apply {
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, 8, (rowHeightPx * 0.8f).toInt().coerceAtLeast(10), 1,
                    TypedValue.COMPLEX_UNIT_PX
                )
            }
        }

        listOf(R.id.headerFrontZoneRow, R.id.headerBackZoneRow).forEach { id ->
            findViewById<View>(id).apply {
                layoutParams.height = rowHeightPx + remainder
                requestLayout()
            }
        }

        listOf(R.id.headerFront, R.id.headerBack).forEach { id ->
            findViewById<View>(id).apply {
                layoutParams.height = rowHeightPx
                requestLayout()
            }
        }

        // Sized for the data rows plus the two system rows; weight 0 stops the parent from
        // stretching it.
        recyclerView.layoutParams = (recyclerView.layoutParams as LinearLayout.LayoutParams).apply {
            height = (dataCount + systemRows) * rowHeightPx
            weight = 0f
        }

        createHeader(headerTextPx, cellWidth)

        // Stats use only displayData, so hot and cold reflect the visible window and not the whole
        // fetched list.
        val stats = calculateHotCold(displayData)

        // 把热冷号统计传给 Adapter，showMissCount 为 true 时显示遗漏值
        recyclerView.adapter = DltAdapter2(
            displayData,
            stats.hotFront,
            stats.hotBack,
            stats.coldFront,
            stats.coldBack,
            cellTextPx,
            cellWidth,
            rowHeightPx,
            issueColWidth,
            displayConfig.showMissCount
        )

        // The bottom bar gets the same draws and row height so its rows line up with the grid.
        bottomBarHelper?.setup(this, displayData, rowHeightPx)  // ★ rowHeightPx 传入

        hideLoading()
    }

    // 热号为各号码出现次数，冷号为距最近一次出现的期数
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        // Arrays are sized 36 and 13 so numbers index them directly; index 0 stays 0, and values
        // outside 1..35 or 1..12 are ignored.
        val frontFreq = IntArray(36); val backFreq = IntArray(13)
        val frontLastAppear = IntArray(36) { -1 }
        val backLastAppear  = IntArray(13) { -1 }
        data.forEachIndexed { index, lottery ->
            lottery.frontNumbers.forEach { n -> val i = n.toInt(); if (i in 1 until 36) { frontFreq[i]++; frontLastAppear[i] = index } }
            lottery.backNumbers .forEach { n -> val i = n.toInt(); if (i in 1 until 13) { backFreq[i]++;  backLastAppear[i]  = index } }
        }
        // With 30 draws lastIdx is 29: a number last seen at index 26 gets 3, one in the latest
        // draw gets 0, and one never seen gets 30.
        val lastIdx = data.size - 1
        return HotColdNumbers(
            hotFront = frontFreq,
            hotBack  = backFreq,
            coldFront = IntArray(36) { i -> if (i == 0) 0 else frontLastAppear[i].let { if (it == -1) data.size else lastIdx - it } },
            coldBack  = IntArray(13) { i -> if (i == 0) 0 else backLastAppear[i].let  { if (it == -1) data.size else lastIdx - it } }
        )
    }

    private fun createHeader(textSizePx: Float, cellWidthPx: Float) {
        val headerFront = findViewById<LinearLayout>(R.id.headerFront)
        val headerBack  = findViewById<LinearLayout>(R.id.headerBack)
        // Both rows are cleared so each setupDisplay call rebuilds the cells instead of appending
        // to them.
        headerFront.removeAllViews(); headerBack.removeAllViews()

        // 用最宽的 "00" 量一下宽度，把它缩放到填满一个格子宽度的 88%
        val probe = Paint().also { it.textSize = textSizePx }
        val maxDigitWidth = probe.measureText("00")
        // "00" is measured at the header text size and scaled to fill 88% of a cell, clamped to
        // 0.25–1.5. For example, a 38.4 px cell and a 36 px measure give about 0.94.
        val scaleX = (cellWidthPx * 0.88f / maxDigitWidth).coerceIn(0.25f, 1.5f)

        // ((i-1)/5)%2 alternates backgrounds: 1–5 white, 6–10 light blue, and so on; the back row
        // switches every 4 numbers.
        for (i in 1..35) headerFront.addView(makeHeaderCell(i, textSizePx, scaleX, Color.parseColor(COLOR_FRONT), if (((i - 1) / 5) % 2 == 0) Color.parseColor(COLOR_WHITE) else Color.parseColor(COLOR_BLUE)))
        for (i in 1..12) headerBack.addView(makeHeaderCell(i, textSizePx, scaleX, Color.parseColor(COLOR_BACK), if (((i - 1) / 4) % 2 == 0) Color.parseColor(COLOR_WHITE) else Color.parseColor(COLOR_BLUE)))
    }

    /**
     * Weight 1 with zero width makes every cell share the row equally. The size is set in px so
     * the row-derived value is used unchanged.
     */
    private fun makeHeaderCell(number: Int, sizePx: Float, scaleX: Float, color: Int, bg: Int) =
        BorderTextView(this).also { cell ->
            cell.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            cell.text          = number.toString()
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)   // ★ 直接用 px
            cell.setTextColor(color); cell.setTypeface(null, Typeface.NORMAL)
            cell.gravity       = android.view.Gravity.CENTER
            cell.maxLines      = 1; cell.includeFontPadding = false
            cell.setPadding(0, 0, 0, 0)                            // ★ 去掉内边距
            cell.setBorderAndBackground(bg)
            cell.textScaleX    = scaleX                            // ★ 横向缩放，避免溢出
        }

    /**
     * The dialog cannot be cancelled, and its only button finishes the activity. runOnUiThread
     * lets any thread call it.
     */
    private fun showLicenseDialog(expireTime: String?) {
        val activity = this
        runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle("授权已过期")
                .setMessage("您的试用期已结束\n\n设备码: ${DeviceUtil.getDeviceCode(activity)}\n到期时间: ${expireTime ?: "未知"}\n\n请联系管理员续费")
                .setCancelable(false)
                .setPositiveButton("退出") { _, _ -> activity.finish() }
                .show()
        }
    }

    /**
     * The fade in hideLoading restores alpha to 1 when it ends, so the overlay reappears fully
     * opaque.
     */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text        = hint
    }

    /**
     * Fades out over 300 ms, then sets the overlay to GONE and resets alpha for the next
     * showLoading.
     */
    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300)
            .withEndAction { overlay.visibility = View.GONE; overlay.alpha = 1f }
            .start()
    }
}

/*
 * Shows a lottery trend chart: after a license check it builds a non-scrolling grid sized to the
 * measured content area, with two header rows, data rows and two stat rows, a footer bar and, in
 * half-screen mode, a banner carousel. Rows come first from a cached JSON file and then from the
 * network, and each result goes through setupDisplay. setupDisplay derives row height and column
 * widths, then gives the newest rows and their per-number counts and misses to the adapter. Layout
 * measurement and data can arrive in either order, so pendingData holds rows until the global
 * layout listener records the content size. Title style, screen mode, row count, recommend
 * visibility and miss counts all come from getDisplayConfig.
 */
package com.example.zoushitu.activity

import android.content.Context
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.DltAdapter3
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltGridItemDecoration3
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 大乐透走势活动 - 样式3
 * 大乐透：前区35个号码(选5)，后区12个号码(选2)
 */
class DltActivity3 : BaseLotteryActivity() {

    /**
     * Forms the cache file name "cache_dlt.json" in loadData.
     */
    override val lotteryKey = "dlt"

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView

    private var bottomBarHelper: DltBottomBarHelper? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private var tvTime: TextView? = null

    /**
     * The size of contentLayout, recorded once by the layout listener and zero before that.
     * setupDisplay and applyBannerConfig read these values, so they only run once isLayoutMeasured
     * is true.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    private var isLayoutMeasured = false
    /**
     * Sorted rows that arrived before measurement; the layout listener draws them and clears this
     * field.
     */
    private var pendingData: List<DltData>? = null
    /**
     * Set from the network response in loadData; stays null when the response has no readable imgs
     * field.
     */
    private var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The license check runs before any layout is inflated, so an unlicensed start closes
        // without building views.
        if (!checkAuth()) { finish(); return }

        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_dlt3)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)

        // Must follow the tvDate lookup, because the default title branch starts the clock on
        // tvDate, which is lateinit.
        applyTitleStyle()

        recyclerView = findViewById(R.id.recyclerView)
        // Rows are sized so that every one fits on screen, so vertical scrolling is turned off.
        val lm = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.layoutManager = lm
        recyclerView.setHasFixedSize(true)
        // With no item animator, replacing the adapter on refresh redraws the rows without change
        // animations.
        recyclerView.itemAnimator = null
        // The 5 and 4 are the same group sizes that createNumberHeader uses to stripe the front
        // and back headers.
        recyclerView.addItemDecoration(
            DltGridItemDecoration3(this, FRONT_COLS, BACK_COLS, 5, 4)
        )

        // 初始化底部信息栏
        bottomBarHelper = DltBottomBarHelper(this, findViewById(R.id.footerBar), this)

        // 应用荐号可见性配置
        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                // Early layout passes can report a zero size; the listener stays registered until
                // both sides are positive.
                if (w <= 0 || h <= 0) return
                // Removed after the first valid size, so later passes, including those triggered
                // by setupDisplay resizing views, do not rerun the banner setup or the display.
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                realContentWidth = w
                realContentHeight = h
                isLayoutMeasured = true

                // 应用Banner配置
                applyBannerConfig()

                // Draws rows that loadData finished before the layout was measured.
                pendingData?.let { setupDisplay(it); pendingData = null }
            }
        })

        // The load may finish before or after measurement; pendingData covers the first case.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        // Stops the scheduled refresh that loadData registers, so it no longer calls back into
        // this activity.
        AutoRefreshHelper.cancel()
    }

    /** 应用Banner配置 */
    private fun applyBannerConfig() {
        // Returns quietly when the layout has no bannerFlipper.
        val bannerFlipper = findViewById<ViewFlipper?>(R.id.bannerFlipper) ?: return
        val config = getDisplayConfig()

        // Half mode makes the banner 35% of the content height, e.g. 1000 px gives 350 px.
        // setupDisplay uses the same factor, so the grid subtracts exactly this height.
        if (config.screenMode == "half") {
            // 半屏模式：设置Banner高度为内容区35%
            val bannerHeightPx = (realContentHeight * 0.35f).toInt()
            val bannerParams = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            bannerParams.height = bannerHeightPx
            bannerParams.weight = 0f
            bannerFlipper.layoutParams = bannerParams
            bannerFlipper.visibility = View.VISIBLE

            // 加载Banner图片
            Log.d("DltActivity3", "Banner高度设置: $bannerHeightPx, bannerImgs=${bannerImgs?.size}")
            // If the URLs have not arrived yet, loadData calls loadBannerImages again after the
            // network response.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // 全屏模式：隐藏Banner
            bannerFlipper.visibility = View.GONE
            // Height 0 with weight 0 makes the hidden banner take no space in the LinearLayout.
            val bannerParams = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            bannerParams.height = 0
            bannerParams.weight = 0f
            bannerFlipper.layoutParams = bannerParams
        }
    }

    /** 加载Banner图片到ViewFlipper */
    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d("DltActivity3", "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        // With no URLs, one dark placeholder is added. The childCount check keeps repeated calls
        // from stacking placeholders.
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val iv = ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(iv)
            }
            return
        }

        // 已显示同一组图片则跳过；占位图或旧图片则换掉
        if (flipper.tag == imgs) {
            Log.d("DltActivity3", "Banner已加载，跳过")
            return
        }
        // Flipping is stopped before the children are removed and rebuilt.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs

        for (url in imgs) {
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            // Glide ties the request to this activity; each image shows black while loading and
            // dark gray on error.
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d("DltActivity3", "Glide加载图片: $url")
        }

        // 设置轮播动画
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d("DltActivity3", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /** 根据 titleStyle 配置选择标题栏布局 */
    private fun applyTitleStyle() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)

        // 花式标题栏的三个元素（headerIssue 用于期号占满双行）
        val fancyFrontZone = findViewById<LinearLayout>(R.id.headerFrontZoneRow)
        val fancyBackZone = findViewById<LinearLayout>(R.id.headerBackZoneRow)
        val headerIssue = findViewById<View>(R.id.headerIssue)

        // "none" hides only the plain bar and starts no clock. "fancy" swaps to the fancy bar with
        // its own date view. Any other value shows the plain bar with the clock on tvDate.
        when (getDisplayConfig().titleStyle) {
            "none" -> { titleBar.visibility = View.GONE }
            "fancy" -> {
                titleBar.visibility = View.GONE
                fancyBar.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式3"

                applyFancyZoneRows(fancyFrontZone, fancyBackZone, headerIssue)

                val tvDateFan = findViewById<TextView>(R.id.tvDate_fan)
                // The job returned by ClockTextHelper is kept in clockJob, which is declared
                // outside this file.
                clockJob = ClockTextHelper.start(this, tvDateFan)
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyBar?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    /** 花式标题栏：前区/后区标题行使用金色背景与居中说明文字 */
    private fun applyFancyZoneRows(
        frontRow: LinearLayout?, backRow: LinearLayout?, issue: View?
    ) {
        // 统一背景色
        val goldColor = 0xFFDC9510.toInt()
        issue?.setBackgroundColor(goldColor)
        frontRow?.let { row ->
            row.removeAllViews()
            row.setBackgroundColor(goldColor)
            val tv = TextView(row.context).apply {
                text = "前  区      35  选  5"
                // The single-argument setTextSize is in sp.
                setTextSize(13f)
                setTextColor(0xFFFFFFFF.toInt())
                paint.isFakeBoldText = true
                gravity = Gravity.CENTER
                // Shadow with radius 2, offset 1,1, in translucent black, so white text stays
                // legible on gold.
                setShadowLayer(2f, 1f, 1f, 0x44000000)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            }
            row.addView(tv)
        }

        backRow?.let { row ->
            row.removeAllViews()
            row.setBackgroundColor(goldColor)
            val tv = TextView(row.context).apply {
                text = "后  区      12  选  2"
                setTextSize(13f)
                setTextColor(0xFFFFFFFF.toInt())
                paint.isFakeBoldText = true
                gravity = Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, 0x44000000)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            }
            row.addView(tv)
        }
    }

    /**
     * Scans only the direct children of titleBar and skips the date and time views. Returns the
     * first TextView whose text contains "走势图", or null if titleBar is not a ViewGroup or has no
     * match.
     */
    private fun findTitleTextView(titleBar: View): TextView? {
        val rootGroup = titleBar as? ViewGroup ?: return null
        for (i in 0 until rootGroup.childCount) {
            val child = rootGroup.getChildAt(i)
            if (child is TextView && child.id != R.id.tvDate && child.id != R.id.tvTime) {
                if (child.text?.toString()?.contains("走势图") == true) return child
            }
        }
        return null
    }

    private fun applyRecommendVisibility() {
        val config = getDisplayConfig()
        // When recommendations are off, the third and fourth footer children are hidden. Each
        // index is guarded by childCount, so shorter footers are left as they are.
        if (!config.showRecommend) {
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) {
                footerBar.getChildAt(2).visibility = View.GONE
                if (footerBar.childCount > 3) footerBar.getChildAt(3).visibility = View.GONE
            }
        }
    }

    private fun loadData() {
        lifecycleScope.launch {
            val gson = Gson()

            // Any read or parse failure, such as no cache file on first launch, gives null, and
            // only the network stage then fills the screen.
            val cachedData = withContext(Dispatchers.IO) {
                try {
                    val cacheKey = "cache_${lotteryKey}.json"
                    val json = openFileInput(cacheKey).bufferedReader().readText()
                    // Gson needs an explicit parameterized type because List<DltData> loses its
                    // element type at runtime.
                    val t = TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    gson.fromJson<List<DltData>>(json, t)
                } catch (e: Exception) { null }
            }

            if (cachedData != null) {
                // Ascending by issueNo, so takeLast in setupDisplay keeps the newest issues.
                val ordered = cachedData.sortedBy { it.issueNo }
                if (ordered.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@DltActivity3, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    // 先加载Banner
                    if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                        val bannerFlipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                        if (bannerFlipper != null && bannerFlipper.childCount == 0) {
                            loadBannerImages(bannerFlipper)
                        }
                    }
                    if (isLayoutMeasured) setupDisplay(ordered) else pendingData = ordered
                    // Each scheduled refresh shows the overlay and reruns loadData, which repeats
                    // the cache-then-network cycle.
                    AutoRefreshHelper.schedule(this@DltActivity3, AutoRefreshHelper.LotteryType.DLT) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                }
            }

            try {
                val freshData = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@DltActivity3)
                    // Requests 50 issues, identified by the device code.
                    val response = LotteryApi.getDltCompat(deviceCode, 50)
                    // 提取Banner图片列表
                    bannerImgs = try {
                        // The image list is read through reflection on a field named imgs. A
                        // missing field or a wrong type gives null, and the cast does not check
                        // element types.
                        val field = response::class.java.getDeclaredField("imgs")
                        field.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        field.get(response) as? List<String>
                    } catch (e: Exception) {
                        null
                    }
                    response.list
                }

                // Overwrites the cache with the fresh list. An exception here, like one from the
                // request, goes to the catch below.
                withContext(Dispatchers.IO) {
                    val cacheKey = "cache_${lotteryKey}.json"
                    openFileOutput(cacheKey, Context.MODE_PRIVATE).bufferedWriter().use {
                        it.write(gson.toJson(freshData))
                    }
                }

                // 加载Banner（数据未变也加载）
                if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                    val bannerFlipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                    if (bannerFlipper != null) {
                        loadBannerImages(bannerFlipper)
                    }
                }
                // List equality compares element by element using DltData.equals. When the lists
                // match, the cached display and the refresh scheduled in the cache branch stay as
                // they are.
                if (freshData != cachedData) {
                    val ordered = freshData.sortedBy { it.issueNo }
                    if (ordered.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@DltActivity3, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured) setupDisplay(ordered) else pendingData = ordered
                        AutoRefreshHelper.schedule(this@DltActivity3, AutoRefreshHelper.LotteryType.DLT) {
                            showLoading("开奖数据更新中…")
                            loadData()
                        }
                    }
                }

            } catch (e: Exception) {
                // With cached rows already on screen, a network or cache-write failure is silent;
                // a toast appears only when nothing was shown.
                if (cachedData == null) {
                    hideLoading()
                    Toast.makeText(this@DltActivity3, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Only a stored license whose status is "active" passes; a missing license fails.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        return license != null && license.status == "active"
    }

    /**
     * Fits the grid into the measured area. Example: density 2, contentH 1000, full screen, with
     * the title and footer not yet laid out, gives title 100 and footer 96. availableH is then
     * 804. The row count is min(804/52 - 4, 40) = 11 rows, so fixedRows is 15, cellH is 53 and
     * headerRemH is 9.
     */
    private fun setupDisplay(allData: List<DltData>) {
        val density = resources.displayMetrics.density
        val contentW = realContentWidth
        val contentH = realContentHeight

        // 标题栏高度（动态测量）
        val titleHeightPx = when (getDisplayConfig().titleStyle) {
            "none"  -> 0
            "fancy" -> findViewById<View>(R.id.fancyTitleBar).height.let { if (it > 0) it else (56 * density).toInt() }
            else    -> findViewById<View>(R.id.titleBar).height.let { if (it > 0) it else (50 * density).toInt() }
        }

        // 底部栏高度
        val footerHeightPx = findViewById<View>(R.id.footerBar).height.let { if (it > 0) it else (48 * density).toInt() }

        // Banner高度（半屏模式占35%，全屏模式隐藏）
        val bannerHeightPx = if (getDisplayConfig().screenMode == "half") {
            (realContentHeight * 0.35f).toInt()
        } else {
            0
        }

        // 可用高度 = 屏幕高度 - Banner - 标题栏 - 底部栏
        val availableH = contentH - bannerHeightPx - titleHeightPx - footerHeightPx

        // 最大行数计算：(可用高度 / 最小行高) - 统计行数 - 头部行数，最多40行
        val minRowHeightPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        val statRows = 2  // 统计行(2行)
        val headerRows = 2  // 头部(2行)
        // Integer division floors the row count, and a short screen can make it zero or negative.
        // Both cases are raised to at least 1 below.
        val autoMaxRows = minOf(availableH / minRowHeightPx - statRows - headerRows, MAX_DISPLAY_ROWS)

        // 根据用户配置的显示行数限制实际显示行数（displayRows<=0时用全屏自适应）
        val displayRows = getDisplayConfig().displayRows
        // A positive displayRows can only lower the count, never exceed what fits on screen; zero
        // or less means fit as many rows as possible.
        val maxDataRows = if (displayRows > 0) {
            minOf(displayRows, autoMaxRows).coerceAtLeast(1)
        } else {
            autoMaxRows.coerceAtLeast(1)
        }
        // The adapter gets no more rows than the data holds. Callers skip empty lists, so takeLast
        // always has rows to return.
        val actualRows = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val dataList = allData.takeLast(actualRows)

        // 总行数 = 数据行 + 统计行 + 头部行
        val fixedRows = actualRows + statRows + headerRows

        // cellH is floored. The leftover pixels, fewer than fixedRows, go to the header rows so
        // the grid fills availableH exactly, as in 804 - 53*15 = 9.
        val cellH = availableH / fixedRows
        val headerRemH = availableH - cellH * fixedRows

        // 期号列宽：按2/49比例，最小20dp、最大80dp
        val minZoneWidthPx = (20 * density).toInt()
        val maxZoneWidthPx = (80 * density).toInt()
        // The issue column is 2/49 of the width, kept between 20 and 80 dp. For example, 1600 px
        // at density 2 gives 65 px, which stays within 40 to 160.
        var zoneW = (contentW / 49f * 2f).toInt()
        zoneW = zoneW.coerceIn(minZoneWidthPx, maxZoneWidthPx)

        val dataW = contentW - zoneW
        // Width per number column as a float over 35 front plus 12 back columns, e.g. (1600 - 65)
        // / 47 ≈ 32.66 px.
        val numW = dataW.toFloat() / TOTAL_COLS

        // 数字字号
        val numTextPx = cellH * 0.92f
        // 表头号码字号
        val headerIssueTextPx = cellH * 0.62f

        Log.d("DltActivity3", "★ 配置: showMissCount=${getDisplayConfig().showMissCount} rows=$displayRows(实际=$actualRows) screen=${getDisplayConfig().screenMode}")

        // 更新头部标题行高度（填满剩余空间）
        val headerIssue = findViewById<View>(R.id.headerIssue)
        val issueLp = headerIssue.layoutParams
        issueLp.width = zoneW
        // The issue cell spans both header rows plus the leftover pixels, e.g. 53*2 + 9 = 115 px.
        issueLp.height = cellH * 2 + headerRemH
        headerIssue.layoutParams = issueLp

        // 保证期号文字不溢出：禁止额外行内留白，自动缩放填满框体
        if (headerIssue is TextView) {
            headerIssue.includeFontPadding = false
            headerIssue.setPadding(0, 0, 0, 0)
            // Text auto-sizes in px steps of 1, from 8 up to 80% of cellH, but never below a
            // maximum of 10.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                headerIssue, 8,
                (cellH * 0.80f).toInt().coerceAtLeast(10),
                1, TypedValue.COMPLEX_UNIT_PX
            )
        }

        // Zone rows take cellH plus the leftover and number rows take cellH, so the two header
        // rows together match the issue cell's height.
        for (rowId in listOf(R.id.headerFrontZoneRow, R.id.headerBackZoneRow)) {
            val row = findViewById<View>(rowId)
            row.layoutParams.height = cellH + headerRemH
            // requestLayout is needed because the layout params are changed in place rather than
            // reassigned.
            row.requestLayout()
        }
        for (hId in listOf(R.id.headerFront, R.id.headerBack)) {
            val row = findViewById<View>(hId)
            row.layoutParams.height = cellH
            row.requestLayout()
        }

        // RecyclerView = 数据行 + 统计行
        val recyclerParams = recyclerView.layoutParams as LinearLayout.LayoutParams
        // Data rows plus two stat rows, e.g. 13 * 53 = 689 px. Weight 0 keeps the LinearLayout
        // from stretching it.
        recyclerParams.height = (actualRows + statRows) * cellH
        recyclerParams.weight = 0f
        recyclerView.layoutParams = recyclerParams

        createNumberHeader(headerIssueTextPx, numW)

        // 计算热冷号（使用显示的数据）
        val hotCold = calculateHotCold(dataList)

        // A new adapter is built on every call, including each refresh.
        recyclerView.adapter = DltAdapter3(
            dataList,
            hotCold.hotFront, hotCold.hotBack,
            hotCold.coldFront, hotCold.coldBack,
            numTextPx, numW,
            cellH, zoneW,
            getDisplayConfig().showMissCount
        )

        // 更新底部信息栏
        bottomBarHelper?.setup(this, dataList, cellH)

        // Called last, so the overlay fades only after the grid and footer are set up.
        hideLoading()
    }

    /**
     * 一次遍历统计前区（1-35）和后区（1-12）各号码的出现次数与遗漏期数
     * 遗漏期数：距最后一期的期数，从未出现则记为总期数
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        // Sized 36 and 13 so that a number indexes its own slot; index 0 is unused.
        val frontCount = IntArray(36)
        val backCount = IntArray(13)
        // -1 marks a number that has not appeared in any row.
        val frontLast = IntArray(36) { -1 }
        val backLast = IntArray(13) { -1 }

        for (i in data.indices) {
            data[i].frontNumbers.forEach { n ->
                if (n in 1..35) {
                    frontCount[n]++
                    frontLast[n] = i
                }
            }
            data[i].backNumbers.forEach { n ->
                if (n in 1..12) {
                    backCount[n]++
                    backLast[n] = i
                }
            }
        }

        // Miss is the distance from the last row. With 11 rows, a number last seen in row 7 has a
        // miss of 3, one in the last row has 0, and one never seen has 11.
        val lastIdx = data.size - 1
        val coldFront = IntArray(36)
        for (n in 1..35) {
            coldFront[n] = if (frontLast[n] == -1) data.size else lastIdx - frontLast[n]
        }
        val coldBack = IntArray(13)
        for (n in 1..12) {
            coldBack[n] = if (backLast[n] == -1) data.size else lastIdx - backLast[n]
        }

        return HotColdNumbers(frontCount, backCount, coldFront, coldBack)
    }

    /**
     * All four arrays are indexed by ball number with slot 0 unused. The hot arrays hold counts
     * and the cold arrays hold misses.
     */
    data class HotColdNumbers(
        val hotFront: IntArray,
        val hotBack: IntArray,
        val coldFront: IntArray,
        val coldBack: IntArray
    )

    private fun createNumberHeader(textSizePx: Float, cellWidthPx: Float) {
        val hf = findViewById<LinearLayout>(R.id.headerFront)
        val hb = findViewById<LinearLayout>(R.id.headerBack)
        /**
         * Both header rows are cleared first, so each setupDisplay rebuilds them without
         * duplicates.
         */
        hf.removeAllViews(); hb.removeAllViews()

        val gridBgEven = Color.parseColor(COLOR_WHITE)
        val gridBgOdd = Color.parseColor(COLOR_STRIPE)
        val p = Paint().apply { this.textSize = textSizePx }
        /**
         * Horizontal scale that fits "00" into 95% of a cell, kept within 0.25 to 1.5. For
         * example, a 32 px cell with "00" measuring 40 px gives 30.4 / 40 = 0.76.
         */
        val calcScale = ((cellWidthPx * 0.95f) / p.measureText("00")).coerceIn(0.25f, 1.50f)

        // 前区
        for (num in 1..35) {
            // Front stripes alternate in groups of five: 1–5 white, 6–10 striped, and so on.
            val group = (num - 1) / 5
            val bg = if (group % 2 == 0) gridBgEven else gridBgOdd
            hf.addView(makeHeaderCell(num, textSizePx, calcScale, Color.parseColor(COLOR_FRONT_HEADER), bg))
        }
        // 后区
        for (num in 1..12) {
            val group = (num - 1) / 4
            // Back groups of four start on the stripe: 1–4 striped, 5–8 white, 9–12 striped.
            val bg = if (group % 2 == 0) gridBgOdd else gridBgEven
            hb.addView(makeHeaderCell(num, textSizePx, calcScale, Color.parseColor(COLOR_BACK_HEADER), bg))
        }
    }

    private fun makeHeaderCell(num: Int, sizePx: Float, scaleX: Float, color: Int, bg: Int) =
        BorderTextView(this).apply {
            // Zero width with weight 1 makes every cell share its row equally: 35 in front and 12
            // in back.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            text = num.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
            setTextColor(color); setTypeface(null, Typeface.NORMAL); gravity = Gravity.CENTER
            maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0)
            setBorderAndBackground(bg)
            setTextScaleX(scaleX)
        }

    private fun showLoading(hint: String = "数据加载中…") {
        // Shows the overlay at once with the given hint; hideLoading later restores full opacity
        // for the next call.
        loadingOverlay?.visibility = View.VISIBLE; tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        // Fades out over 300 ms, then hides the overlay and resets alpha to 1 so the next
        // showLoading appears opaque.
        loadingOverlay?.let { it.animate().alpha(0f).setDuration(300).withEndAction {
            it.visibility = View.GONE; it.alpha = 1f
        }.start() }
    }

    companion object {
        private const val TAG = "DltActivity3"
        private const val FRONT_COLS = 35; private const val BACK_COLS = 12
        /**
         * TOTAL_COLS is FRONT_COLS plus BACK_COLS (35 + 12). MAX_DISPLAY_ROWS caps the number of
         * rows that fit on screen.
         */
        private const val TOTAL_COLS = 47; private const val MAX_DISPLAY_ROWS = 40
        /**
         * Minimum row height in dp, multiplied by density in setupDisplay to give the row count
         * that fits.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val LOTTERY_KEY = "dlt"
        private const val COLOR_WHITE = "#FFFFFF"
        private const val COLOR_STRIPE = "#E3F2FD"
        private const val COLOR_FRONT_HEADER = "#1A1A1A"
        private const val COLOR_BACK_HEADER = "#1565C0"
    }
}

/*
 * Shows a full-screen, non-scrolling trend table for the "pl" key: a license check gates the
 * screen, then the layout is sized so that a title bar, an optional banner, a two-row header, the
 * data rows, two hot/cold rows and a footer fill the measured content height exactly. Data comes
 * from a cached JSON file first and then from LotteryApi; either list is sorted by issueNo and
 * passed to setupDisplay. setupDisplay feeds the adapter, the line overlay, the header cells and
 * the bottom bar. setupDisplay needs the content size from the first global layout, so a list that
 * arrives earlier waits in pendingData. After each non-empty load, AutoRefreshHelper is scheduled
 * to call loadData again.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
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
import com.example.zoushitu.R
import com.example.zoushitu.adapter.Pl35Style7Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35Style7LineView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PL 样式7
 *
 * 布局：activity_pl35_style7.xml
 */
class Pl35Style7Activity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "Pl35Style7"
        /**
         * Row count requested from the API on each network load.
         */
        private const val MAX_DISPLAY_ROWS  = 50
        /**
         * Minimum row height used only when the display config sets no row count; see
         * setupDisplay.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val HOT_COLD_ROWS     = 2   // 底栏冷热各2行
        private const val LOTTERY_KEY       = "pl"
        private const val HEADER_ROWS       = 2   // header 固定两格
    }

    /**
     * Also names the cache file, so the cached list lives in "cache_pl.json".
     */
    override val lotteryKey: String = LOTTERY_KEY

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl35Style7LineView
    private lateinit var tvDate: TextView
    private lateinit var adapter: Pl35Style7Adapter
    // header 第二行各区
    private lateinit var h2LotteryNums:       LinearLayout  // 开奖号码区（5格）
    private lateinit var h2DistNums:          LinearLayout  // 分布区（10格）
    private lateinit var h2Pl3FormNums:       LinearLayout  // PL3形态区（3格）
    private lateinit var h2Pl3SpanTrendNums:  LinearLayout  // PL3跨度趋势（10格）
    private lateinit var h2Pl5DistNums:       LinearLayout  // PL5分布（10格）
    private lateinit var h2Pl5SpanTrendNums:  LinearLayout  // PL5跨度趋势（10格）
    private lateinit var h2Pl5SumTailNums:    LinearLayout  // PL5和尾（10格）
    /**
     * Created in onCreate before loadData, because setupDisplay calls setup on it and onDestroy
     * releases it.
     */
    private var bottomBarHelper: Pl35BottomBarHelper? = null
    private var headerLayout: LinearLayout? = null
    private var dataFrame: View? = null

    // 加载遮罩
    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Filled on the IO thread from the network response's "imgs" field; it stays null when that
     * field is missing or unreadable, and the banner then shows a plain placeholder.
     */
    private var bannerImgs: List<String>? = null

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades the overlay out over 300 ms instead of hiding it at once.
     */
    private fun hideLoading() {
        loadingOverlay?.animate()
            ?.alpha(0f)
            ?.setDuration(300)
            ?.withEndAction {
                loadingOverlay?.visibility = View.GONE
                // Alpha is reset after hiding so that the next showLoading (for example before an
                // auto refresh) shows the overlay fully opaque again.
                loadingOverlay?.alpha = 1f
            }
            ?.start()
    }


    /**
     * A non-empty sorted list that arrived before the content size was known; the global layout
     * listener renders it once and clears it.
     */
    private var pendingData: List<PlData>? = null
    /**
     * Measured size of contentLayout in px; every height and width in setupDisplay is derived from
     * these two values.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    private var isLayoutMeasured = false

    /**
     * Light grid stroke for header cells; colorGridDark is the 1px dark separator drawn on their
     * left edge.
     */
    private val colorGrid     = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")
    /**
     * Any callbacks queued on this main-thread handler are removed in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy, so the device code is read on first use, inside the IO block of the first network
     * request.
     */
    private val deviceCode: String by lazy { DeviceUtil.getDeviceCode(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stops before any layout is set or data is loaded when no active license is stored
        // locally.
        if (!checkAuth()) { finish(); return }

        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        setContentView(R.layout.activity_pl35_style7)
        setupQrOverlay()
        loadingOverlay  = findViewById(R.id.loadingOverlay)
        tvLoadingHint   = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")
        Log.d(TAG, "显示配置: ${getDisplayConfig()}")
        // Must run before applyTitleConfig, whose default branch uses the lateinit tvDate.
        bindViews()

        applyTitleConfig()
        applyRecommendConfig()

        // Vertical scrolling is disabled because setupDisplay sizes every row so that the whole
        // list fits the frame.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(false)
        // No item animator, so a refreshed list is redrawn without change animations over the line
        // overlay.
        recyclerView.itemAnimator = null

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Waits for the first layout pass that gives contentLayout a non-zero size, then removes
        // itself so the size is captured only once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true
                    Log.d(TAG, "✅ 实际尺寸: ${w}x${h}")

                    // Banner sizing needs realContentHeight, so it runs only after the
                    // measurement.
                    applyBannerConfig()

                    // Renders data that arrived before the measurement; later loads call
                    // setupDisplay directly because isLayoutMeasured is now true.
                    pendingData?.let {
                        setupDisplay(it)
                        pendingData = null
                    }
                }
            }
        })

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Keeps the line overlay in step with the rows if they ever move.
                lineView.invalidate()
            }
        })

        bottomBarHelper = Pl35BottomBarHelper(this, findViewById(R.id.footerBar), this)
        loadData()
    }

    /**
     * In "half" mode the banner takes a fixed 35% of the content height with zero weight, for
     * example 350 px out of 1000 px; any other mode collapses it to zero height. setupDisplay
     * subtracts the same 35%, so both formulas must stay equal.
     */
    private fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf = getDisplayConfig().screenMode == "half"

        if (isHalf) {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            // Images are loaded here only if a network response has already provided them;
            // otherwise loadData loads them later.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            bannerFlipper.visibility = View.GONE
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
        }
    }


    /**
     * With no image list, one dark placeholder is added, and only while the flipper is empty. With
     * images, one center-cropped ImageView per URL is filled through Glide.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        if (bannerImgs.isNullOrEmpty()) {
            // The placeholder is added only to an empty flipper, so repeated calls without images
            // do not stack placeholders.
            if (flipper.childCount == 0) {
                val iv = ImageView(this)
                iv.setBackgroundColor(Color.parseColor("#1A1A2E"))
                iv.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(iv)
            }
            return
        }
        // Images are added only once. A later call with these images present does nothing; a
        // placeholder or other images are replaced.
        if (flipper.tag == bannerImgs) { Log.d(TAG, "Banner已加载，跳过"); return }
        // Flipping stops before the children are removed, so the old animation does not run over
        // the rebuilt set of views.
        flipper.stopFlipping()
        flipper.removeAllViews()
        // The tag records which list is shown; the check above compares it with the current list
        // using List equality.
        flipper.tag = bannerImgs
        bannerImgs!!.forEach { url ->
            val iv = ImageView(this)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            flipper.addView(iv)
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // Rotation every 4 s with fades starts only when there are at least two images; a single
        // image stays still.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * "fancy" shows the fancy bar and a clock in tvDate_fan, "none" hides both bars with no clock,
     * and any other value shows the normal bar with a clock in tvDate. The clock job is handed to
     * setClockJob.
     */
    private fun applyTitleConfig() {
        val normalBar = findViewById<View>(R.id.titleBar)
        val fancyBar  = findViewById<View>(R.id.fancyTitleBar)
        when (getDisplayConfig().titleStyle) {
            "fancy" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility  = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式7"
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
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

    private fun applyRecommendConfig() {
        findViewById<View>(R.id.recommendRow)?.visibility =
            if (getDisplayConfig().showRecommend) View.VISIBLE else View.GONE
    }

    /**
     * Access is granted only when a stored license exists and its status is exactly "active";
     * otherwise a toast is shown and false is returned.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        return if (license != null && license.status == "active") true
        else { Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show(); false }
    }

    private fun bindViews() {
        recyclerView = findViewById(R.id.recyclerView)
        lineView     = findViewById(R.id.lineView)
        tvDate       = findViewById(R.id.tvDate)
        headerLayout = findViewById(R.id.headerLayout)
        dataFrame    = findViewById(R.id.dataFrame)
        h2LotteryNums       = findViewById(R.id.h2_lottery_nums)
        h2DistNums          = findViewById(R.id.h2_dist_nums)
        h2Pl3FormNums       = findViewById(R.id.h2_pl3form_nums)
        h2Pl3SpanTrendNums  = findViewById(R.id.h2_pl3spantrend_nums)
        h2Pl5DistNums       = findViewById(R.id.h2_pl5dist_nums)
        h2Pl5SpanTrendNums  = findViewById(R.id.h2_pl5spantrend_nums)
        h2Pl5SumTailNums    = findViewById(R.id.h2_pl5sumtail_nums)
    }

    /**
     * Splits the measured content height into rows. Example with density 2, height 1000 px, half
     * mode, fancy bar 112 px and footer 96 px: available = 1000-350-112-96 = 442; auto rows =
     * 442/52 - 4 = 4; totalRows = 4+2+2 = 8; rowH = 55; remainder = 2; header = 112 px and
     * recycler = 330 px, which add up to 442.
     */
    private fun setupDisplay(allData: List<PlData>) {
        val density  = resources.displayMetrics.density
        val isHalf   = getDisplayConfig().screenMode == "half"

        // Must equal the banner height set in applyBannerConfig, or the rows would overflow or
        // leave a gap.
        val bannerH = if (isHalf) (realContentHeight * 0.35f).toInt() else 0
        // fancyTitleBar 约56dp
        val titleH = when (getDisplayConfig().titleStyle) {
            "none"  -> 0
            "fancy" -> findViewById<View>(R.id.fancyTitleBar)?.height?.takeIf { it > 0 } ?: (56 * density).toInt()
            else    -> findViewById<View>(R.id.titleBar)?.height?.takeIf { it > 0 } ?: (50 * density).toInt()
        }
        // Measured bar heights are used when they exist; 56 dp, 50 dp or 48 dp are the fallbacks
        // before those bars have been laid out.
        val footerH  = findViewById<View>(R.id.footerBar)?.height?.takeIf { it > 0 } ?: (48 * density).toInt()

        val screenW     = realContentWidth
        val available   = realContentHeight - bannerH - titleH - footerH

        // Returns before any view is touched or hideLoading runs, so the loading overlay stays
        // visible in that case.
        if (screenW == 0 || available == 0) return

        // A configured positive row count is used as is. Otherwise the count is the number of
        // minimum-height rows that fit, minus 4, capped at 35.
        val maxDataRows = if (getDisplayConfig().displayRows > 0) {
            getDisplayConfig().displayRows
        } else {
            ((available / (MIN_ROW_HEIGHT_DP * density).toInt()) - 4).coerceAtMost(35)
        }
        // At least one row is always shown. Callers pass only non-empty lists, so first() and
        // last() below have an element.
        val dataCount   = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // Lists are sorted by issueNo ascending, so takeLast keeps the newest issues.
        val displayData = allData.takeLast(dataCount)
        Log.d(TAG, "✅ 显示范围: ${displayData.first().issueNo} → ${displayData.last().issueNo}, " +
                "共${dataCount}期 (可用高度=${available}px)")

        val totalRows = dataCount + HEADER_ROWS + HOT_COLD_ROWS
        val rowH      = available / totalRows
        // Integer division leaves up to totalRows-1 px unused; the header absorbs them so that
        // header plus rows fill the available height exactly.
        val remainder = available - rowH * totalRows

        findViewById<View>(R.id.headerLayout)?.let { view ->
            (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.height = rowH * HEADER_ROWS + remainder
                it.weight = 0f
            }
        }
        findViewById<View>(R.id.headerLayout)?.requestLayout()

        // The data frame also holds the two hot/cold rows, so its height counts them as well as
        // the data rows.
        val rvH = rowH * (dataCount + HOT_COLD_ROWS)
        findViewById<View>(R.id.dataFrame)?.let { view ->
            (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.height = rvH
                it.weight = 0f
            }
        }
        findViewById<View>(R.id.dataFrame)?.requestLayout()

        // recyclerView 显式设置高度
        (recyclerView.layoutParams as? android.widget.FrameLayout.LayoutParams)?.let {
            it.height = rvH
            recyclerView.layoutParams = it
        }

        // 各列宽度（px）
        val totalWeight   = 76.5f
        val issueW        = (screenW * 2.5f / totalWeight).toInt()
        val numContainerW = (screenW * 5.0f / totalWeight).toInt()
        val singleColW    = (screenW * 2.0f / totalWeight).toInt()
        val formW         = (screenW * 3.0f / totalWeight).toInt()

        val fixedW = issueW + numContainerW + singleColW * 8 + formW
        val numW   = (screenW - fixedW) / 50.0f
        // Data text fills 92% of the row height; initHeader derives the header text size from it.
        val textSize = rowH * 0.92f

        // Hot and cold digits are counted over the whole list, not only the rows on screen.
        val hotList  = computeHotCold(allData, isHot = true)
        val coldList = computeHotCold(allData, isHot = false)

        // A new adapter is built on every call, since the sizes can change between loads; row
        // changes trigger a redraw of the line overlay.
        adapter = Pl35Style7Adapter(
            this, textSize, numW, rowH,
            issueW, numContainerW, singleColW, formW
        ) { lineView.invalidate() }
        adapter.setHotCold(hotList, coldList)
        adapter.submitList(displayData)
        recyclerView.adapter = adapter
        // The overlay gets the recycler first and then the same displayed slice, so its points
        // match the visible rows.
        lineView.setRecyclerView(recyclerView)
        lineView.setData(displayData)
        initHeader(textSize, issueW, numContainerW, singleColW, formW)

        // 底部栏
        bottomBarHelper?.setup(allData)

        // 数据渲染完成，隐藏加载遮罩
        hideLoading()
    }

    /**
     * Reads the cache on the IO thread and renders it at once, then fetches from the network,
     * rewrites the cache and renders again only if the list differs. A missing or unparsable cache
     * gives null and is treated as no cache.
     */
    private fun loadData() {
        lifecycleScope.launch {
            val key  = lotteryKey
            val gson = Gson()

            val cached = withContext(Dispatchers.IO) {
                try {
                    val file = "cache_$key.json"
                    val json = openFileInput(file).bufferedReader().readText()
                    val type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
                    gson.fromJson<List<PlData>>(json, type)
                } catch (e: Exception) { null }
            }

            cached?.sortedBy { it.issueNo }?.let {
                if (it.isEmpty()) {
                    // An empty cached list only removes the overlay; no refresh is scheduled on
                    // this path.
                    hideLoading()
                } else {
                    // 半屏模式下加载轮播图片
                    if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                        val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0) {
                            loadBannerImages(flipper)
                        }
                    }
                    if (isLayoutMeasured) setupDisplay(it) else pendingData = it
                    // Each scheduled refresh shows the overlay and reruns this whole method, cache
                    // read included.
                    AutoRefreshHelper.schedule(this@Pl35Style7Activity, AutoRefreshHelper.LotteryType.PL) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                }
            }

            try {
                val resp = withContext(Dispatchers.IO) {
                    // Requests up to MAX_DISPLAY_ROWS issues for this device.
                    val r = LotteryApi.getPlCompat(deviceCode, LOTTERY_KEY, MAX_DISPLAY_ROWS)
                    try {
                        // The image list is read through reflection from a field named "imgs"; any
                        // failure, such as a missing field or a wrong type, sets bannerImgs to
                        // null.
                        val f = r.javaClass.getDeclaredField("imgs")
                        f.isAccessible = true
                        bannerImgs = f.get(r) as? List<String>
                    } catch (e: Exception) { bannerImgs = null }
                    r.list
                }
                // The list is written unsorted, as returned; every read sorts it again.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_$key.json", Context.MODE_PRIVATE).bufferedWriter()
                        .use { it.write(gson.toJson(resp)) }
                }
                // 半屏模式下每次请求成功都加载轮播图片，数据未变也加载
                if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                    val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                    if (flipper != null) {
                        loadBannerImages(flipper)
                    }
                }
                // Compared with List equality before sorting. When the lists are equal, the cached
                // rendering and its scheduled refresh remain.
                if (resp != cached) {
                    resp.sortedBy { it.issueNo }.let {
                        if (it.isEmpty()) {
                            hideLoading()
                        } else {
                            if (isLayoutMeasured) setupDisplay(it) else pendingData = it
                            AutoRefreshHelper.schedule(this@Pl35Style7Activity, AutoRefreshHelper.LotteryType.PL) {
                                showLoading("开奖数据更新中…")
                                loadData()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure of the request or of the cache write is silent when cached data
                // exists; a toast is shown only when there was no cache.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@Pl35Style7Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Sets header widths to the same pixel columns the adapter uses, and rebuilds the second-row
     * cells. Header text is 6 dp smaller than the data text, with a floor of 6 dp; with density 2
     * and textSize 50.6 px, that gives 38.6 px.
     */
    private fun initHeader(
        textSize: Float,
        issueW: Int,
        numContainerW: Int,
        singleColW: Int,
        formW: Int
    ) {
        val metrics = resources.displayMetrics
        val density = metrics.density

        // 表头字比数据字小 6dp，最小 6dp
        val sp  = density
        val headerTextPx = (textSize - 6 * sp).coerceAtLeast(6 * sp)

        // 期数列
        findViewById<View>(R.id.headerIssue)?.let { view ->
            (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.width  = issueW
                it.weight = 0f
            }
            // headerIssue 是 TextView，直接设字体
            (view as? android.widget.TextView)?.let {
                it.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, headerTextPx)
                it.setTypeface(null, android.graphics.Typeface.NORMAL)
            }
        }

        // 开奖号码容器
        findViewById<View>(R.id.headerLotteryContainer)?.let { view ->
            (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.width  = numContainerW
                it.weight = 0f   // 固定宽度，不用flex
            }
        }
        findViewById<android.widget.TextView>(R.id.h1_lottery_label)?.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_PX, headerTextPx
        )

        // 分布容器（weight平分）
        findViewById<View>(R.id.headerDistContainer)?.let { view ->
            (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.width  = 0
                // The distribution container and the four containers set below share the leftover
                // width equally, matching the fifty numW digit cells of the rows.
                it.weight = 1f   // 平分
            }
        }
        findViewById<android.widget.TextView>(R.id.h1_dist_label)?.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_PX, headerTextPx
        )

        // 独立单列（PL3和值、跨度、大小、单双；PL5和值、跨度、大小、单双）
        val singleColIds = listOf(
            R.id.headerSum,       R.id.headerSpan,     R.id.headerPl3SmallBig,
            R.id.headerPl3OddEven, R.id.headerPl5Sum,  R.id.headerPl5Span,
            R.id.headerPl5SmallBig, R.id.headerPl5OddEven
        )
        // Each single column gets a fixed width and a two-layer background: a full-size dark layer
        // under a white layer inset 1 px on the left, which leaves a 1 px dark line on that edge.
        singleColIds.forEach { id ->
            findViewById<View>(id)?.let { view ->
                (view.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                    lp.width  = singleColW
                    lp.weight = 0f
                }
                // 白底，左侧留1px深色分隔线
                val cellBg = android.graphics.drawable.GradientDrawable().apply {
                    setColor(colorGridDark)
                }
                val borderBg = android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setStroke(1, colorGrid)
                }
                val layered = android.graphics.drawable.LayerDrawable(
                    arrayOf(cellBg, borderBg)
                )
                layered.setLayerInset(0, 0, 0, 0, 0)
                layered.setLayerInset(1, 1, 0, 0, 0)
                view.background = layered
                (view as? android.widget.TextView)?.let {
                    it.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, headerTextPx)
                }
            }
        }

        // PL3形态（3格）
        findViewById<View>(R.id.headerPl3FormContainer)?.let { view ->
            (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.width  = formW
                it.weight = 0f
            }
        }
        findViewById<android.widget.TextView>(R.id.h1_pl3form_label)?.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_PX, headerTextPx
        )

        // PL3跨度趋势、PL5分布、PL5跨度趋势、PL5和尾容器（weight=1，平分剩余宽度）
        val weightIds = listOf(
            R.id.headerPl3SpanTrendContainer,
            R.id.headerPl5DistContainer,
            R.id.headerPl5SpanTrendContainer,
            R.id.headerPl5SumTailContainer
        )
        weightIds.forEach { id ->
            findViewById<View>(id)?.let { view ->
                (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                    it.width  = 0
                    it.weight = 1f
                }
            }
        }
        // 各标签文字大小同步
        val labelIds = listOf(
            R.id.h1_pl3spantrend_label, R.id.h1_pl5dist_label,
            R.id.h1_pl5spantrend_label, R.id.h1_pl5sumtail_label
        )
        labelIds.forEach { id ->
            findViewById<android.widget.TextView>(id)?.setTextSize(
                android.util.TypedValue.COMPLEX_UNIT_PX, headerTextPx
            )
        }

        // 动态填充数字到各 LinearLayout 子格
        h2LotteryNums.removeAllViews()
        // The lottery-number header is labelled 1 to 5; each other group is labelled 0 to 9. Only
        // the first cell of a group gets the dark left edge.
        repeat(5) { i ->
            h2LotteryNums.addView(makeHeaderCell((i + 1).toString(), Color.parseColor("#333333"), Color.WHITE, headerTextPx, darkLeft = (i == 0)))
        }
        h2DistNums.removeAllViews()
        repeat(10) { i ->
            h2DistNums.addView(makeHeaderCell(i.toString(), Color.parseColor("#1565C0"), Color.WHITE, headerTextPx, darkLeft = (i == 0)))
        }
        h2Pl3FormNums.removeAllViews()
        val formLabels = listOf("组六", "组三", "豹子")
        val formColors = listOf(
            Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"),
            Color.parseColor("#D32F2F")
        )
        formLabels.forEachIndexed { i, label ->
            h2Pl3FormNums.addView(makeHeaderCell(label, formColors[i], Color.WHITE, headerTextPx * 0.75f, darkLeft = (i == 0)))
        }
        h2Pl3SpanTrendNums.removeAllViews()
        repeat(10) { i ->
            h2Pl3SpanTrendNums.addView(makeHeaderCell(i.toString(), Color.parseColor("#1565C0"), Color.WHITE, headerTextPx, darkLeft = (i == 0)))
        }
        h2Pl5DistNums.removeAllViews()
        repeat(10) { i ->
            h2Pl5DistNums.addView(makeHeaderCell(i.toString(), Color.parseColor("#2E7D32"), Color.WHITE, headerTextPx, darkLeft = (i == 0)))
        }
        h2Pl5SpanTrendNums.removeAllViews()
        repeat(10) { i ->
            h2Pl5SpanTrendNums.addView(makeHeaderCell(i.toString(), Color.parseColor("#388E3C"), Color.WHITE, headerTextPx, darkLeft = (i == 0)))
        }
        h2Pl5SumTailNums.removeAllViews()
        repeat(10) { i ->
            h2Pl5SumTailNums.addView(makeHeaderCell(i.toString(), Color.parseColor("#E65100"), Color.WHITE, headerTextPx, darkLeft = (i == 0)))
        }
    }

    /**
     * 创建 header 格子
     */
    private fun makeHeaderCell(text: String, textColor: Int, bgColor: Int, textSizePx: Float, darkLeft: Boolean = false): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            this.text = text
            gravity = android.view.Gravity.CENTER
            setTextColor(textColor)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setTypeface(null, android.graphics.Typeface.NORMAL)
            includeFontPadding = false
            val cellBg = android.graphics.drawable.GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, colorGrid)
            }
            background = if (darkLeft) {
                val darkBg = android.graphics.drawable.GradientDrawable().apply { setColor(colorGridDark) }
                android.graphics.drawable.LayerDrawable(arrayOf(darkBg, cellBg)).apply {
                    setLayerInset(0, 0, 0, 0, 0)  // 全尺寸：黑色铺底
                    setLayerInset(1, 1, 0, 0, 0)  // 白色缺左边1px，露出黑色边框
                }
            } else cellBg
        }
    }

    /**
     * Returns one digit per position 0 to 4. It counts how often each digit 0 to 9 appears there,
     * skipping entries with too few numbers, and keeps the highest count (hot) or the lowest
     * (cold). Ties keep the smaller digit because the comparison is strict; with counts of 5 for
     * both 3 and 7 and fewer for the rest, hot is 3.
     */
    private fun computeHotCold(data: List<PlData>, isHot: Boolean): List<Int> {
        return (0..4).map { posIdx ->
            val counter = IntArray(10)
            data.forEach { p -> if (p.numbers.size > posIdx) counter[p.numbers[posIdx]]++ }
            var best = 0
            for (i in 1..9) {
                if (isHot) { if (counter[best] < counter[i]) best = i }
                else        { if (counter[best] > counter[i]) best = i }
            }
            best
        }
    }

    /**
     * Releases the bottom bar, clears queued handler callbacks and cancels the pending auto
     * refresh, so no reload runs after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }
}

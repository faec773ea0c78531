/*
 * Shows a full-screen, non-scrolling trend chart for the "pl" lottery. onCreate checks the local
 * license, shows a loading overlay, binds the views and registers a one-shot layout listener that
 * records the real size of contentLayout. loadData draws the JSON cache first, then fetches fresh
 * records from LotteryApi, rewrites the cache and redraws only when the list differs from the
 * cache. applyData turns the measured size into row height, column widths and font size, rebuilds
 * the adapter and header to match, and gives the shown rows to the line overlay and all rows to
 * the bottom bar. Data that arrives before the size is known waits in pendingData until the layout
 * listener draws it.
 */
package com.example.zoushitu.activity

import android.content.Context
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
import com.example.zoushitu.R
import com.example.zoushitu.adapter.Pl35Style6Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35Style6LineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 排列三/五走势图 样式6
 */
class Pl35Style6Activity : BaseLotteryActivity() {
    companion object {
        private const val TAG = "Pl35Activity6"
    }

    /**
     * Also names the cache file, so loadData reads and writes "cache_pl.json".
     */
    override val lotteryKey = "pl"

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl35Style6LineView
    private lateinit var adapter: Pl35Style6Adapter
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Computed on first use, which happens inside loadData's IO block when the API is called.
     */
    private val deviceCode: String by lazy { DeviceUtil.getDeviceCode(this) }

    // 日期时间统一由 ClockTextHelper 协程驱动
    private lateinit var tvDate: TextView

    /**
     * Second header row of the grid; initHeader clears and refills each of these on every
     * applyData, so repeated refreshes never stack duplicate cells.
     */
    private lateinit var h2LotteryNums: LinearLayout
    private lateinit var h2DistNums: LinearLayout
    private lateinit var h2Pl3PatternNums: LinearLayout
    private lateinit var h2Pl3SpanNums: LinearLayout
    private lateinit var h2Pl5DistNums: LinearLayout
    private lateinit var h2Pl5SpanNums: LinearLayout
    private lateinit var h2SumTailNums: LinearLayout

    /**
     * Light colour is the 1px stroke of every header cell; the dark one shows only as the 1px left
     * divider made by the layered backgrounds.
     */
    private val colorGrid = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")

    // 实际内容区尺寸（contentLayout 布局完成后取得，用于半屏banner高度和动态行高计算）
    var realContentHeight = 0
    var realContentWidth = 0
    /**
     * Gate for applyData: until the layout listener sets this, data is stashed in pendingData
     * instead of drawn.
     */
    var isLayoutMeasured = false

    private var bottomBarHelper: Pl35BottomBarHelper? = null
    private var lastConfigSnapshot: DisplayConfig? = null

    /**
     * Filled by reflection after each successful network fetch; it stays null before that, so the
     * banner only gets a plain placeholder.
     */
    private var bannerImgs: List<String>? = null

    // 加载等待遮罩
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    // 布局未测量完成时暂存的数据
    private var pendingData: List<PlData>? = null
    private var isAdapterReady = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing before setContentView means no views are bound and no data is loaded for an
        // unlicensed device.
        if (!checkAuth()) { finish(); return }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_pl35_style6)
        setupQrOverlay()
        lastConfigSnapshot = displayConfig.copy()

        // 开奖等待动画 view
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // 启动时先显示等待动画，等loadData返回再隐藏
        showLoading("数据加载中…")

        // bindViews must come before the title and header code that read the lateinit views;
        // loadData goes last, and any data it returns before measurement is stashed rather than
        // lost.
        bindViews()
        initRecyclerView()
        applyTitleConfig()
        applyRecommendConfig()
        loadData()
    }


    // ==================== 标题样式初始化 ====================
    private fun applyTitleConfig() {
        val titleBar      = findViewById<View?>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)
        // These three cases must stay in step with the titleH branches in applyData, which
        // subtract the height of whichever bar is visible here.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式6"
                // The fancy bar has its own date view, so the clock drives tvDate_fan instead of
                // tvDate; "none" starts no clock at all.
                clockJob = ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)) }
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    // ==================== 主推号码控制 ====================
    private fun applyRecommendConfig() {
        findViewById<View?>(R.id.recommendRow)?.visibility =
            if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A missing license and any status other than "active" are both treated as expired.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * Must run before initHeader, which reads the h2 containers and would throw on unset lateinit
     * fields.
     */
    private fun bindViews() {
        recyclerView      = findViewById(R.id.recyclerView)
        lineView          = findViewById(R.id.lineView)
        tvDate            = findViewById(R.id.tvDate)
        h2LotteryNums     = findViewById(R.id.h2_lottery_nums)
        h2DistNums        = findViewById(R.id.h2_dist_nums)
        h2Pl3PatternNums  = findViewById(R.id.h2_pl3pattern_nums)
        h2Pl3SpanNums     = findViewById(R.id.h2_pl3span_nums)
        h2Pl5DistNums     = findViewById(R.id.h2_pl5dist_nums)
        h2Pl5SpanNums     = findViewById(R.id.h2_pl5span_nums)
        h2SumTailNums     = findViewById(R.id.h2_sumtail_nums)
    }

    // textSizePx：与adapter一致，表头字号在此基础上缩小6dp
    // issueW/numContainerW：与adapter一致，保证表头与数据列对齐
    private fun initHeader(textSizePx: Float, issueW: Int, numContainerW: Int, sumSpanW: Int) {
        val density = resources.displayMetrics.density
        // Example at density 2 with textSizePx 47.84: 47.84 − 12 = 35.84 px; the floor keeps
        // header text at 6dp (12 px) even for very short rows.
        val headerSizePx = (textSizePx - 6f * density).coerceAtLeast(6f * density)

        // ── 期号：固定宽度 ──
        findViewById<View>(R.id.headerIssue)?.let { view ->
            (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                // Weight 0 with a fixed width keeps this column at exactly the adapter's issue
                // width, so header and data columns line up.
                it.width = issueW; it.weight = 0f
            }
            (view as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSizePx)
        }

        // ── 开奖号码(5格)：固定宽度 ──
        findViewById<View>(R.id.headerLotteryContainer)?.let { view ->
            (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.width = numContainerW; it.weight = 0f
            }
        }
        findViewById<TextView>(R.id.h1_lottery_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSizePx)

        // ── 号码分布(10格)：weight=1 ──
        findViewById<View>(R.id.headerDistContainer)?.let { view ->
            (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                // Width 0 with weight 1 lets this group take a share of whatever width the fixed
                // columns leave.
                it.width = 0; it.weight = 1f
            }
        }
        findViewById<TextView>(R.id.h1_dist_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSizePx)

        // ── 固定列(sum/span/大小单双×2/和值/跨度/大小/单双) ──
        val fixedColIds = listOf(
            R.id.headerSum, R.id.headerSpan,
            R.id.headerPl3SmallBig, R.id.headerPl3OddEven,
            R.id.headerPl5Sum, R.id.headerPl5Span,
            R.id.headerPl5SmallBig, R.id.headerPl5OddEven
        )
        // The eight fixed columns get the same width as their data cells.
        for (id in fixedColIds) {
            findViewById<View>(id)?.let { view ->
                (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                    it.width = sumSpanW; it.weight = 0f
                }
                // 白色背景 + 左侧深色分割线
                view.background = LayerDrawable(arrayOf(
                    GradientDrawable().apply { setColor(colorGridDark) },
                    GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, colorGrid) }
                )).apply {
                    // The dark bottom layer fills the cell and the white top layer is inset 1px
                    // from the left, so a 1px dark line shows as a left divider.
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
                (view as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSizePx)
            }
        }

        // ── 其余容器列：weight=1 ──
        val flexContainerIds = listOf(
            R.id.headerPl3PatternContainer, R.id.headerPl3SpanContainer,
            R.id.headerPl5DistContainer, R.id.headerPl5SpanContainer,
            R.id.headerSumTailContainer
        )
        // These five groups, like the distribution group, split the leftover width by equal
        // weight.
        for (id in flexContainerIds) {
            findViewById<View>(id)?.let { view ->
                (view.layoutParams as? LinearLayout.LayoutParams)?.let {
                    it.width = 0; it.weight = 1f
                }
            }
        }
        for (id in listOf(R.id.h1_pl3pattern_label, R.id.h1_pl3span_label,
            R.id.h1_pl5dist_label, R.id.h1_pl5span_label, R.id.h1_sumtail_label)) {
            findViewById<TextView>(id)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSizePx)
        }

        // ── h2数字行 ──

        h2LotteryNums.removeAllViews()
        // Positions are labelled 1–5; only the first cell of each group gets the dark left
        // divider.
        repeat(5) { i -> h2LotteryNums.addView(makeHeaderCell("${i+1}", Color.parseColor("#333333"), Color.WHITE, headerSizePx, i == 0)) }

        h2DistNums.removeAllViews()
        repeat(10) { i -> h2DistNums.addView(makeHeaderCell("$i", Color.parseColor("#1565C0"), Color.parseColor("#E3F2FD"), headerSizePx, i == 0)) }

        h2Pl3PatternNums.removeAllViews()
        // The three pattern labels get their own colours and are drawn at 85% of the header size.
        for ((i, txt) in listOf("组6","组3","豹子").withIndex()) {
            val c = listOf(Color.parseColor("#388E3C"), Color.parseColor("#E65100"), Color.parseColor("#D32F2F"))[i]
            h2Pl3PatternNums.addView(makeHeaderCell(txt, c, Color.WHITE, headerSizePx * 0.85f, i == 0))
        }

        h2Pl3SpanNums.removeAllViews()
        repeat(10) { i -> h2Pl3SpanNums.addView(makeHeaderCell("$i", Color.parseColor("#1565C0"), Color.parseColor("#E3F2FD"), headerSizePx, i == 0)) }

        h2Pl5DistNums.removeAllViews()
        repeat(10) { i -> h2Pl5DistNums.addView(makeHeaderCell("$i", Color.parseColor("#D32F2F"), Color.parseColor("#FFEBEE"), headerSizePx, i == 0)) }

        h2Pl5SpanNums.removeAllViews()
        repeat(10) { i -> h2Pl5SpanNums.addView(makeHeaderCell("$i", Color.parseColor("#7B1FA2"), Color.parseColor("#F3E5F5"), headerSizePx, i == 0)) }

        h2SumTailNums.removeAllViews()
        repeat(10) { i -> h2SumTailNums.addView(makeHeaderCell("$i", Color.parseColor("#E65100"), Color.parseColor("#FBE9E7"), headerSizePx, i == 0)) }
    }

    /**
     * Width 0 with weight 1 makes every cell in a group an equal share of the group's width;
     * isFirst adds the same 1px dark left edge as the fixed columns.
     */
    private fun makeHeaderCell(
        text: String, color: Int, bgColor: Int,
        textSizePx: Float, isFirst: Boolean = false
    ): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setTypeface(null, Typeface.NORMAL)
            includeFontPadding = false
            maxLines = 1
            isSingleLine = true
            val bg = GradientDrawable().apply { setColor(bgColor); setStroke(1, colorGrid) }
            background = if (isFirst) {
                LayerDrawable(arrayOf(
                    GradientDrawable().apply { setColor(colorGridDark) },
                    bg
                )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
            } else bg
        }
    }

    private fun initRecyclerView() {
        // Vertical scrolling is turned off because applyData sizes the rows so the whole list fits
        // the data area.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(false)

        // 用 OnGlobalLayoutListener 等contentLayout真正绘制完成再采集尺寸
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // View sizes are 0 until layout has run, so the size is read from the first global layout
        // that reports a real width and height.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    // While either side is still 0 the listener stays registered and tries again
                    // on the next layout pass.
                    if (w <= 0 || h <= 0) return
                    // Removing the listener first makes the rest run once, even though the banner
                    // and data changes below trigger more layouts.
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    // Must be set before applyData below; otherwise applyData would stash the
                    // pending data again and it would never be drawn.
                    isLayoutMeasured  = true
                    applyBannerConfig()
                    isAdapterReady = true
                    // 如果 loadData 已经拿到数据，现在补绘
                    pendingData?.let {
                        applyData(it)
                        pendingData = null
                    }
                }
            }
        )

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // The line overlay is drawn over the rows, so it is redrawn whenever the list
                // reports movement.
                lineView.invalidate()
            }
        })
        // applyData later calls setup on this helper with the full data set, and onDestroy
        // destroys it.
        bottomBarHelper = Pl35BottomBarHelper(this, findViewById(R.id.footerBar), this)
    }

    private fun applyBannerConfig() {
        val banner = findViewById<ViewFlipper?>(R.id.bannerFlipper) ?: return
        val isHalf = displayConfig.screenMode == "half"
        if (isHalf) {
            // 半屏：用35%实测高度算出banner高度
            val targetH = (realContentHeight * 0.35f).toInt()
            (banner.layoutParams as LinearLayout.LayoutParams).apply {
                // Weight 0 keeps LinearLayout from stretching the banner; e.g. a 2000 px content
                // height gives a 700 px banner.
                height = targetH; weight = 0f
            }.let { banner.layoutParams = it }
            banner.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $targetH, bannerImgs=${bannerImgs?.size}")
            // 有图片才加载
            if (!bannerImgs.isNullOrEmpty()) {
                // Without images the flipper is left as it is here; loadData adds a placeholder or
                // the images later.
                loadBannerImages(banner)
            }
        } else {
            // Outside half mode the banner is hidden with zero height, and applyData counts 0 for
            // it.
            banner.visibility = View.GONE
            (banner.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f
            }.let { banner.layoutParams = it }
        }
    }

    /**
     * Called from applyBannerConfig and from both loadData paths, so it may run many times with
     * the same or changed image list.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            // 无图片：显示纯色占位，保证Banner区域可见
            if (flipper.childCount == 0) {
                // The placeholder is added only to an empty flipper, so repeated calls without
                // images keep a single dark slide.
                flipper.addView(ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                })
            }
            return
        }
        // Images are added only once. Another call while these images show would otherwise
        // duplicate every slide; a placeholder or other images are replaced.
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping is stopped before the old slides are removed so it never flips through an
        // emptied flipper; it restarts below only for two or more images.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs
        // Each URL gets a new full-size ImageView, and Glide loads into the child just added
        // (index childCount − 1), showing black while loading and dark gray on error.
        imgs.forEach { url ->
            flipper.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP  // 填满宽高，裁掉多余
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            })
            // 加载到刚加入的 ImageView
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(flipper.getChildAt(flipper.childCount - 1) as ImageView)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // 多张才轮播
        if (flipper.childCount > 1) {
            // A single image stays static; two or more rotate every 4000 ms with fades.
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun setupAdapter() {
        val totalW = recyclerView.width
        val availableH = recyclerView.height
        if (totalW == 0 || availableH == 0) return
        val density = resources.displayMetrics.density
        val maxRows = 35
        val rowH = (availableH / maxRows).coerceAtLeast((16 * density).toInt())
        // 期号2.5 + 开奖号码5 + 8个固定列各2 + 53格号码列
        val totalWeight = 71.5f
        val issueW = (totalW * 2.5f / totalWeight).toInt()
        val numContainerW = (totalW * 5f / totalWeight).toInt()
        val sumSpanW = (totalW * 2f / totalWeight).toInt()
        val fixedW = issueW + numContainerW + sumSpanW * 8
        val gridTotal = totalW - fixedW
        val cellW = gridTotal / 53f
        val textSizePx = 0.92f * rowH
        adapter = Pl35Style6Adapter(this, textSizePx, cellW, rowH,
            issueW, numContainerW, sumSpanW) {
            lineView.invalidate()
        }
        recyclerView.adapter = adapter
        lineView.setRecyclerView(recyclerView)
        initHeader(textSizePx, issueW, numContainerW, sumSpanW)
        isAdapterReady = true
        pendingData?.let {
            pendingData = null
            applyData(it)
        }
    }

    /**
     * Sizes the whole screen from the measured content area, then rebuilds the adapter, header and
     * overlay for the newest rows, so it runs again on every cache load and every changed fetch.
     */
    private fun applyData(allData: List<PlData>) {
        // The stashed list is drawn later by the layout listener; only the latest stash is kept.
        if (!isLayoutMeasured) {
            Log.w(TAG, "布局未测量完成，数据暂存")
            pendingData = allData
            return
        }
        val density = resources.displayMetrics.density

        // ── 1. 实测各区域高度 ──
        val bannerH = if (displayConfig.screenMode == "half")
            (realContentHeight * 0.35f).toInt() else 0
        // A bar that has not been laid out yet reports height 0, so fixed defaults (56dp fancy,
        // 50dp plain) stand in.
        val titleH: Int = when (displayConfig.titleStyle) {
            "none"  -> 0
            "fancy" -> findViewById<View>(R.id.fancyTitleBar)?.height?.takeIf { it > 0 } ?: (56 * density).toInt()
            else    -> findViewById<View>(R.id.titleBar)?.height?.takeIf { it > 0 } ?: (50 * density).toInt()
        }
        // 底栏实测高度，未测得时用 48dp
        val footerH = findViewById<View>(R.id.footerBar)?.height
            ?.takeIf { it > 0 } ?: (48 * density).toInt()
        // 可用高度 = 内容区总高 - banner - 标题栏 - 底栏
        val totalH = realContentHeight - bannerH - titleH - footerH

        // ── 2. 确定数据行数 ──
        // displayRows > 0 时用配置行数，否则按 26dp 行高估算（最多35行）
        val fixedRows = if (displayConfig.displayRows > 0)
            // Example without a configured count: totalH 1000 px at density 2 gives 1000 / 52 − 4
            // = 15 rows; a short area can give 0 or less, which the line below raises to 1.
            displayConfig.displayRows
        else
            (totalH / (26 * density).toInt() - 4).coerceAtMost(35)

        // 实际绘制的数据条数：按真实数据，不超过上限，至少1条
        val dataSize   = allData.size.coerceAtMost(fixedRows).coerceAtLeast(1)
        // 只绘制最新 dataSize 条
        val displayData = allData.takeLast(dataSize)
        // 总行数 = 数据行 + 表头2行 + 数据区额外2行
        val totalRows  = dataSize + 4
        // Example: totalH 1000 and 15 data rows give 19 rows of 52 px with 12 px left over; the
        // header gets 2 × 52 + 12 = 116 and the data area 17 × 52 = 884, together exactly 1000.
        val rowH       = totalH / totalRows
        // The integer-division remainder goes to the header so header and data area fill totalH
        // with no gap.
        val remainder  = totalH - rowH * totalRows
        // headerLayout 高度 = 2行 + 余量
        findViewById<View>(R.id.headerLayout)?.let {
            (it.layoutParams as LinearLayout.LayoutParams).apply {
                height = rowH * 2 + remainder; weight = 0f
            }
            it.requestLayout()
        }
        // 数据区高度 = (数据行 + 2) × 行高
        val rvH = (dataSize + 2) * rowH
        // The frame and the RecyclerView are both set to rvH, so the list's bounds match the frame
        // that holds it.
        findViewById<View>(R.id.dataFrame)?.let {
            (it.layoutParams as LinearLayout.LayoutParams).apply {
                height = rvH; weight = 0f
            }
            it.requestLayout()
        }
        (recyclerView.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.height = rvH; recyclerView.layoutParams = lp
        }

        // ── 4. 动态列宽 ──
        // 期号 = totalW*2.5/65.5；和值/跨度 = totalW*2/65.5；开奖号码 = totalW*5/65.5
        val dataWeight      = 65.5f
        val issueWidth      = (realContentWidth * 2.5f / dataWeight).toInt()
        val numLotteryWidth = (realContentWidth * 5f / dataWeight).toInt()
        val sumSpan         = (realContentWidth * 2f / dataWeight).toInt()
        val fixedWidth      = issueWidth + numLotteryWidth + sumSpan * 8
        // Example for width 1310: issue 50, lottery 100 and eight sum/span columns of 40 each give
        // a fixed 470. That leaves (1310 − 470) / 60 = 14 px per number cell.
        val numSpanWidth    = (realContentWidth - fixedWidth) / 60f  // 剩余宽度分给60格号码列

        // ── 5. 字号 = rowH × 0.92 ──
        val textSizePx = rowH.toFloat() * 0.92f

        // ── 6. 创建/更新 adapter ──
        adapter = Pl35Style6Adapter(this, textSizePx, numSpanWidth, rowH,
            issueWidth, numLotteryWidth, maxOf(sumSpan, sumSpan)) {
            // The adapter is given this callback, which only redraws the line overlay.
            lineView.invalidate()
        }
        // A new adapter replaces the old one on every call, so all rows are rebuilt with the new
        // row height and widths; the header is rebuilt with the same widths right after.
        recyclerView.adapter = adapter
        lineView.setRecyclerView(recyclerView)
        initHeader(textSizePx, issueWidth, numLotteryWidth, sumSpan)

        // ── 7. 热号/冷号计算 + 传入adapter + 提交数据 ──
        // 热冷号基于完整数据（allData），不随显示条数变
        val hotNums  = computeHotCold(allData, isHot = true)
        // One hot and one cold digit per position, computed over all rows rather than only the
        // shown ones.
        val coldNums = computeHotCold(allData, isHot = false)
        adapter.setHotCold(hotNums, coldNums)
        adapter.submitList(displayData)
        // The overlay gets the same trimmed list as the adapter, so its points match the visible
        // rows.
        lineView.setData(displayData)
        // Posting queues the redraw behind the layout requested above, so the lines are drawn from
        // laid-out rows.
        recyclerView.post { lineView.invalidate() }
        // 底栏用全部数据统计，不受显示条数限制
        bottomBarHelper?.setup(allData)
        // Hides the overlay after every draw, including refreshes started by auto-refresh.
        runOnUiThread { hideLoading() }
    }

    /**
     * Runs at start and again from each auto-refresh callback, which shows the overlay first; the
     * cache path and network path may each call applyData once.
     */
    private fun loadData() {
        val gson  = Gson()
        lifecycleScope.launch {
            // ── 1. 先读缓存（IO线程，主线程显示）──
            val cached = withContext(Dispatchers.IO) {
                try {
                    // A missing file or bad JSON yields null, handled the same as having no cache.
                    val json = openFileInput("cache_${lotteryKey}.json")
                        .bufferedReader().readText()
                    gson.fromJson<List<PlData>>(
                        json, TypeToken.getParameterized(List::class.java, PlData::class.java).type
                    )
                } catch (e: Exception) { null }
            }
            if (cached != null) {
                // Sorted ascending by issue number, so takeLast in applyData picks the highest
                // issues.
                val sorted = cached.sortedBy { it.issueNo }
                if (sorted.isEmpty()) {
                    // 缓存为空：隐藏等待动画
                    hideLoading()
                } else {
                    // bannerImgs is usually still null here, so this only puts the placeholder
                    // into an empty flipper before the fetch.
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val flipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
                    }
                    if (isLayoutMeasured) {
                        applyData(sorted)
                    } else {
                        pendingData = sorted
                    }
                    // 安排自动刷新
                    AutoRefreshHelper.schedule(this@Pl35Style6Activity, AutoRefreshHelper.LotteryType.PL) { showLoading("开奖数据更新中…"); loadData() }
                }
            }

            // ── 2. 再拉最新，有变化才更新UI ──
            try {
                val freshList = withContext(Dispatchers.IO) {
                    // Asks for 50 records; the display row limit in applyData cuts this further.
                    val resp = LotteryApi.getPlCompat(deviceCode, "pl", 50)
                    try {
                        // The image list is read from the "imgs" field by reflection; any failure
                        // leaves the banner with no images.
                        val field = resp::class.java.getDeclaredField("imgs")
                        field.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = field.get(resp) as? List<String>
                    } catch (e: Exception) { bannerImgs = null }
                    resp.list
                }
                withContext(Dispatchers.IO) {
                    // The cache is overwritten before the comparison below, so the next start
                    // draws this list straight away.
                    openFileOutput("cache_${lotteryKey}.json", Context.MODE_PRIVATE)
                        .bufferedWriter().use { it.write(gson.toJson(freshList)) }
                }
                // Banner 每次拉取成功都加载，数据未变也加载
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val flipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                    if (flipper != null) loadBannerImages(flipper)
                }
                // Compared with the list as parsed from the cache, before sorting; when they are
                // equal the screen drawn from the cache stays as it is.
                if (freshList != cached) {
                    val sorted = freshList.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) {
                        // 新数据为空：隐藏等待动画
                        hideLoading()
                    } else {
                        if (isLayoutMeasured) {
                            applyData(sorted)
                        } else {
                            pendingData = sorted
                        }
                        AutoRefreshHelper.schedule(this@Pl35Style6Activity, AutoRefreshHelper.LotteryType.PL) { showLoading("开奖数据更新中…"); loadData() }
                    }
                }
                // 数据没变则不刷新页面
            } catch (e: Exception) {
                // 网络失败且无缓存才提示
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@Pl35Style6Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** 计算每位的热号/冷号，isHot=true取出现最多的号码，false取出现最少的号码 */
    private fun computeHotCold(data: List<PlData>, isHot: Boolean): List<Int> {
        // Counts digits 0–9 at each of the five positions; rows with fewer numbers are skipped,
        // and each number must be 0–9 to index counts. Ties go to the lowest digit, e.g. counts
        // where 3 and 7 both lead give hot 3; with no data every count is 0, so both hot and cold
        // are 0.
        return (0..4).map { colIdx ->
            val counts = IntArray(10)
            data.forEach { item ->
                if (item.numbers.size > colIdx) counts[item.numbers[colIdx]]++
            }
            if (isHot)
                counts.indices.maxByOrNull { counts[it] } ?: 0
            else
                counts.indices.minByOrNull { counts[it] } ?: 9
        }
    }

    /**
     * Stopping the bottom bar, queued handler work and auto-refresh keeps loadData and UI updates
     * from running after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    /** 显示等待动画及提示文字 */
    private fun showLoading(hint: String = "数据加载中…") {
        // Also called by the auto-refresh callback, which changes the hint text before reloading.
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /** 隐藏等待动画，显示正常界面 */
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then hides the overlay and restores alpha to 1 so the next
        // showLoading appears fully opaque.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = android.view.View.GONE
            overlay.alpha = 1f
        }.start()
    }
}

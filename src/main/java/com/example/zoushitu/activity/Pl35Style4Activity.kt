/*
 * Shows a full-screen trend chart of recent draws. On create it checks the local license, binds
 * the header and list views, applies the title and recommend settings, then starts loading data.
 * Data comes first from a JSON cache file and then from the network; each source is sorted by
 * issue number and passed to applyData, and the network result also rewrites the cache. applyData
 * runs only after the content layout has a measured size; until then the list waits in pendingData
 * and the global-layout listener replays it. Each render splits the measured height into equal
 * rows and the width into fixed pixel columns, builds a new adapter, sizes the two-row header to
 * match and feeds the same rows to the line overlay.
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
import android.view.WindowManager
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
import com.example.zoushitu.adapter.Pl35Style4Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35Style4LineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 排列3/5 样式4：号码历史走势图
 *
 * 表头结构（两行）：
 *   第1行：期号 | 排列3 | 分布 | 位置1 | 位置2 | 位置3 | 位置4 | 位置5 | 和值 | 跨度
 *   第2行：排1~排5 | 分布0~9 | 0~9 × 五位
 */
class Pl35Style4Activity : BaseLotteryActivity() {

    /**
     * Looked up in onCreate; showLoading and hideLoading do nothing if the layout has no such
     * view.
     */
    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: android.widget.TextView? = null

    companion object {
        private const val LOTTERY_KEY = "pl"
        private const val TAG = "Pl35Activity4"
    }

    /**
     * Also names the cache file, so this screen reads and writes "cache_pl.json".
     */
    override val lotteryKey = LOTTERY_KEY

    private lateinit var recyclerView: androidx.recyclerview.widget.RecyclerView
    
    /**
     * Overlay drawn over the RecyclerView; it is redrawn on scroll, through the adapter callback
     * and after each submitList.
     */
    private lateinit var lineView: Pl35Style4LineView
    private lateinit var adapter:  Pl35Style4Adapter
    private var bottomBarHelper: Pl35BottomBarHelper? = null
    private lateinit var tvDate: TextView
    /**
     * Second header row containers; initHeader clears and refills them on every applyData, so
     * cells never pile up.
     */
    private lateinit var h2LotteryNums: LinearLayout
    private lateinit var h2DistNums: LinearLayout
    private lateinit var h2Pos1Nums: LinearLayout
    private lateinit var h2Pos2Nums: LinearLayout
    private lateinit var h2Pos3Nums: LinearLayout
    private lateinit var h2Pos4Nums: LinearLayout
    private lateinit var h2Pos5Nums: LinearLayout

    /**
     * colorGrid is the 1px cell stroke; colorGridDark fills the 1px strip on the left edge of the
     * first cell in each header group.
     */
    private val colorGrid = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")

    private val handler = Handler(Looper.getMainLooper())
    private var lastConfigSnapshot: com.example.zoushitu.data.DisplayConfig? = null
    var isAdapterReady = false
    /**
     * Holds the newest list received before layout measurement; the global-layout listener renders
     * it once and clears it, so only the latest list survives.
     */
    var pendingData: List<PlData>? = null
    /**
     * Set once by the layout listener together with realContentWidth and realContentHeight, which
     * every size in applyData is derived from.
     */
    var isLayoutMeasured = false
    var realContentWidth = 0
    var realContentHeight = 0
    /**
     * Filled from the network response in loadData; stays null until a response has an "imgs"
     * list.
     */
    var bannerImgs: List<String>? = null
    /**
     * Computed on the first network request and reused by every later refresh.
     */
    val deviceCode: String by lazy { DeviceUtil.getDeviceCode(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so on failure the activity finishes without binding any view
        // or starting a load.
        if (!checkAuth()) { finish(); return }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The layout must be set before any findViewById below; loadingOverlay and the views bound
        // afterwards all come from it.
        setContentView(R.layout.activity_pl35_style4)
        setupQrOverlay()
        lastConfigSnapshot = displayConfig.copy()
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until applyData finishes or loadData finds empty data or a network
        // error with no cache.
        showLoading("数据加载中…")
        // bindViews must come first because initRecyclerView and applyTitleConfig use the lateinit
        // views it assigns.
        bindViews()
        initRecyclerView()
        applyTitleConfig()
        applyRecommendConfig()
        loadData()
    }

    /**
     * Returns true only when a local license exists and its status is exactly "active"; otherwise
     * it shows a toast and returns false.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun bindViews() {
        recyclerView = findViewById(R.id.recyclerView)
        lineView  = findViewById(R.id.lineView)
        tvDate    = findViewById(R.id.tvDate)
        h2LotteryNums = findViewById(R.id.h2_lottery_nums)
        h2DistNums    = findViewById(R.id.h2_dist_nums)
        h2Pos1Nums    = findViewById(R.id.h2_pos1_nums)
        h2Pos2Nums    = findViewById(R.id.h2_pos2_nums)
        h2Pos3Nums    = findViewById(R.id.h2_pos3_nums)
        h2Pos4Nums    = findViewById(R.id.h2_pos4_nums)
        h2Pos5Nums    = findViewById(R.id.h2_pos5_nums)
    }

    /**
     * 动态构建两行表头
     * 第一行：合并单元格带标签，第二行：正常单元格
     */
    private fun initHeader(textSizePx: Float, issueW: Int, numContainerW: Int, sumSpanW: Int) {
        // For example, with textSizePx 30 and density 2 the header size is 30 - 12 = 18px;
        // anything below 12px is raised to 12px.
        val density = resources.displayMetrics.density
        // 表头字号比数据字号小 6dp，最小 6dp
        val headerFontSize = (textSizePx - density * 6).coerceAtLeast(6 * density)

        // 期号列
        findViewById<android.view.View>(R.id.headerIssue)?.let { v ->
            (v.layoutParams as? android.widget.LinearLayout.LayoutParams)?.apply { width = issueW; weight = 0f }
            // Fixed widths with weight 0 make the header columns match the pixel widths the
            // adapter gives its rows.
            if (v is android.widget.TextView) v.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, headerFontSize)
        }

        // 排列3合并容器 + 标签
        findViewById<android.view.View>(R.id.headerLotteryContainer)?.let { v ->
            (v.layoutParams as? android.widget.LinearLayout.LayoutParams)?.apply { width = numContainerW; weight = 0f }
        }
        findViewById<android.widget.TextView>(R.id.h1_lottery_label)?.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, headerFontSize)

        // 分布合并容器（weight=1，填满剩余）+ 标签
        findViewById<android.view.View>(R.id.headerDistContainer)?.let { v ->
            (v.layoutParams as? android.widget.LinearLayout.LayoutParams)?.apply { width = 0; weight = 1f }
        }
        findViewById<android.widget.TextView>(R.id.h1_dist_label)?.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, headerFontSize)

        // 和值 / 跨度
        listOf(R.id.headerSum, R.id.headerSpan).forEach { id ->
            findViewById<android.view.View>(id)?.let { v ->
                (v.layoutParams as? android.widget.LinearLayout.LayoutParams)?.apply { width = sumSpanW; weight = 0f }
                // The dark layer fills the whole view and the light layer is inset 1px from the
                // left, so a 1px dark line shows at the left edge.
                val darkPart = android.graphics.drawable.GradientDrawable().apply { setColor(colorGridDark) }
                val lightPart = android.graphics.drawable.GradientDrawable().apply { setColor(android.graphics.Color.WHITE); setStroke(1, colorGrid) }
                val layer = android.graphics.drawable.LayerDrawable(arrayOf(darkPart, lightPart)).apply {
                    setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
                }
                v.background = layer
                if (v is TextView) v.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, headerFontSize)
            }
        }

        // 位置1~5合并容器：weight=1等分，标签设小字号
        listOf(R.id.headerPos1Container, R.id.headerPos2Container, R.id.headerPos3Container, R.id.headerPos4Container, R.id.headerPos5Container).forEach { id ->
            findViewById<android.view.View>(id)?.let { v ->
                (v.layoutParams as? android.widget.LinearLayout.LayoutParams)?.apply { width = 0; weight = 1f }
            }
        }
        listOf(R.id.h1_pos1_label, R.id.h1_pos2_label, R.id.h1_pos3_label, R.id.h1_pos4_label, R.id.h1_pos5_label).forEach { id ->
            findViewById<android.widget.TextView>(id)?.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, headerFontSize)
        }

        // 第二行
        h2LotteryNums.removeAllViews()
        // Five cells numbered 1 to 5; the first three share one text colour and the last two
        // another, and only the first gets the dark left edge.
        for (i in 0 until 5) {
            val numColor = if (i < 3) Color.parseColor("#D32F2F") else Color.parseColor("#1976D2")
            h2LotteryNums.addView(makeHeaderCell((i + 1).toString(), numColor, Color.WHITE, headerFontSize, darkLeft = i == 0))
        }

        h2DistNums.removeAllViews()
        // Ten cells for the digits 0 to 9; the first one carries the dark divider that separates
        // this group from the previous one.
        for (i in 0 until 10) {
            h2DistNums.addView(makeHeaderCell(i.toString(), Color.parseColor("#7B1FA2"), Color.parseColor("#F3E5F5"), headerFontSize, darkLeft = i == 0))
        }

        // Positions 1 to 3 share one colour pair and positions 4 and 5 another, matching the split
        // used for the lottery cells.
        val posColors = intArrayOf(Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#1976D2"))
        val posBg = intArrayOf(Color.parseColor("#FFEBEE"), Color.parseColor("#FFEBEE"), Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"), Color.parseColor("#E3F2FD"))
        listOf(h2Pos1Nums, h2Pos2Nums, h2Pos3Nums, h2Pos4Nums, h2Pos5Nums).forEachIndexed { pos, layout ->
            layout.removeAllViews()
            for (i in 0 until 10) {
                layout.addView(makeHeaderCell(i.toString(), posColors[pos], posBg[pos], headerFontSize, darkLeft = i == 0))
            }
        }
    }

    /**
     * Picks one of three header layouts; a clock job is started only for "fancy" and the default
     * style, so "none" runs no clock.
     */
    private fun applyTitleConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyBar?.visibility = View.VISIBLE
                val extraView = findViewById<android.widget.TextView?>(R.id.tvFancyStyleInfo)
                extraView?.text = "样式4"
                val tvDateFan = findViewById<View>(R.id.tvDate_fan) as android.widget.TextView
                setClockJob(ClockTextHelper.start(this, tvDateFan))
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

    /**
     * Shows the recommend row only when showRecommend is on; otherwise it is GONE and takes no
     * space.
     */
    private fun applyRecommendConfig() {
        findViewById<View>(R.id.recommendRow)
            ?.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    /**
     * Width 0 with weight 1 lets every cell in a row container share its width equally; darkLeft
     * swaps in the layered background with a 1px dark left strip.
     */
    private fun makeHeaderCell(
        text: String,
        textColor: Int,
        bgColor: Int,
        textSize: Float,
        darkLeft: Boolean = false
    ): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
            )
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface(null, Typeface.NORMAL)
            // Removing font padding keeps digits centred in rows as short as the computed rowH.
            includeFontPadding = false
            background = if (darkLeft) {
                val darkPart = GradientDrawable().apply { setColor(colorGridDark) }
                val lightPart = GradientDrawable().apply { setColor(bgColor); setStroke(1, colorGrid) }
                LayerDrawable(arrayOf(darkPart, lightPart)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else {
                GradientDrawable().apply {
                    setColor(bgColor)
                    setStroke(1, colorGrid)
                }
            }
        }
    }

    private fun initRecyclerView() {
        // Vertical scrolling is turned off because applyData sizes the list so every displayed row
        // fits on screen.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        // RecyclerView 非固定大小，高度由 applyData 动态设置
        recyclerView.setHasFixedSize(false)

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Waits until contentLayout has a non-zero width and height, since all row and column
        // sizes depend on it.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    // Removing itself first means the measurement, banner setup and pending replay
                    // happen only once.
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    // Needs realContentHeight, so it runs only after the size is stored.
                    applyBannerConfig()
                    isAdapterReady = true
                    // Replays a list that arrived before measurement; loadData stores data here
                    // when isLayoutMeasured is still false.
                    pendingData?.let {
                        applyData(it)
                        pendingData = null
                    }
                }
            }
        })

        // The overlay's lines follow row positions, so any scroll offset change triggers a redraw.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        bottomBarHelper = Pl35BottomBarHelper(this, findViewById(R.id.footerBar), this)
    }

    /** 根据 screenMode 动态调整 Banner 高度 */
    fun applyBannerConfig() {
        // In half mode the banner takes 35% of the content height, for example 1000px gives 350px;
        // otherwise it is hidden with height 0.
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf  = displayConfig.screenMode == "half"

        if (isHalf) {
            val ch = (realContentHeight * 0.35f).toInt()
            (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = ch; weight = 0f
            }.let { flipper.layoutParams = it }
            flipper.visibility = View.VISIBLE
            Log.d("Pl35Activity4", "Banner高度设置: $ch, bannerImgs=${bannerImgs?.size}")
            if (!bannerImgs.isNullOrEmpty()) {
                // Images load here only if bannerImgs is already known; otherwise loadData loads
                // them after the network response.
                loadBannerImages(flipper)
            }
        } else {
            flipper.visibility = View.GONE
            (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f
            }.let { flipper.layoutParams = it }
        }
    }

    /** 加载 Banner 广告图，支持多张轮播（只加载一次） */
    fun loadBannerImages(flipper: ViewFlipper) {
        Log.d("Pl35Activity4", "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                flipper.addView(android.widget.ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                })
            }
            return
        }
        // A flipper already showing these images is left alone, so repeated calls do not add
        // duplicates; a placeholder or other images are replaced.
        if (flipper.tag == imgs) {
            Log.d("Pl35Activity4", "Banner已加载，跳过")
            return  // 已加载过，不重复添加
        }
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs
        imgs.forEach { url ->
            val iv = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(iv)
            // Each ImageView shows a black placeholder while loading and a grey colour if Glide
            // fails.
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d("Pl35Activity4", "Glide加载图片: $url")
        }
        // Rotation starts only with two or more images, fading every 4000 ms; a single image just
        // stays shown.
        if (flipper.childCount > 1) {
            flipper.inAnimation  = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
            flipper.outAnimation = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d("Pl35Activity4", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Renders a list sorted by ascending issue number; called before measurement it only stores
     * the list in pendingData.
     */
    fun applyData(allData: List<PlData>) {
        if (!isLayoutMeasured) {
            Log.w("Pl35Activity4", "布局未测量完成，数据暂存")
            pendingData = allData
            return
        }

        val density = resources.displayMetrics.density
        val displayHeight = realContentHeight

        // ── 第一步：固定尺寸（dp/px 换算）──
        // Banner 高度
        val bannerHeight = if (displayConfig.screenMode == "half")
            (realContentHeight * 0.35f).toInt() else 0

        // TitleBar 高度（实测）
        val titleBarHeight = when (displayConfig.titleStyle) {
            "none"  -> 0
            "fancy" -> findViewById<View>(R.id.fancyTitleBar)?.height
                           ?.takeIf { it > 0 } ?: (56 * density).toInt()
            else    -> findViewById<View>(R.id.titleBar)?.height
                           ?.takeIf { it > 0 } ?: (50 * density).toInt()
        }

        // BottomBar 高度（实测，兜底 48dp）
        val bottomBarHeight = findViewById<View>(R.id.footerBar)?.height
            ?.takeIf { it > 0 } ?: (48 * density).toInt()

        // ── 第二步：可用高度 ──
        val availableH = displayHeight - bannerHeight - titleBarHeight - bottomBarHeight

        // ── 第三步：行数决策 ──
        // 设置里指定了 displayRows → 使用用户指定值；否则自动计算（最多35期）
        val maxDataRows = if (displayConfig.displayRows > 0) {
            displayConfig.displayRows  // 用户直接指定
        } else {
            // 自动计算：按 26dp 估算行高，预留4行
            (availableH / (26 * density).toInt() - 4).coerceAtMost(35)
        }
        // At least one row is planned, so the row height divides by a non-zero count even for an
        // empty list.
        val dataCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // The list is sorted ascending, so takeLast keeps the newest draws.
        val displayData = allData.takeLast(dataCount)

        // ── 第四步：精确分配高度 ──
        // 2行表头 + 数据区 dataCount+2 行，总共 dataCount+4 行
        val totalRows = dataCount + 4
        // Example: availableH 506 and dataCount 5 give 9 rows, rowH 56 and remainder 2, so the
        // header gets 114px and the data area 392px, adding up to 506.
        val rowH = availableH / totalRows          // 每行精确高度（整除）
        val remainder = availableH - rowH * totalRows  // 余量（0~totalRows-1 px）

        // 表头区：2行（cellH=rowH 各）+ 余量全归表头
        findViewById<android.view.View>(R.id.headerLayout)?.let { v ->
            (v.layoutParams as LinearLayout.LayoutParams).apply {
                height = rowH * 2 + remainder
                weight = 0f
            }
            v.requestLayout()
        }

        // 数据区：(期数 + 2) × rowH（不含余量）
        val rvHeight = (dataCount + 2) * rowH
        findViewById<android.view.View>(R.id.dataFrame)?.let { v ->
            (v.layoutParams as LinearLayout.LayoutParams).apply {
                height = rvHeight
                weight = 0f
            }
            v.requestLayout()
        }
        // The RecyclerView gets the same height as its frame, but only when its parent gives it
        // FrameLayout params.
        recyclerView.let { rv ->
            val lp = rv.layoutParams as? android.widget.FrameLayout.LayoutParams
            if (lp != null) {
                lp.height = rvHeight
                rv.layoutParams = lp
            }
        }

        // ── 第五步：列宽（固定像素）──
        // 期号 2.5 / 号码 5 / 和值 2 / 跨度 2（总权重 65.5），其余宽度按 60 格均分
        val totalWeight = 65.5f
        // Example at 1920px: issueW 73, numContainerW 146, sumW 58, and cellW = (1920 - 73 - 146 -
        // 116) / 60 ≈ 26.4px for each of the 60 digit cells.
        val issueW        = (realContentWidth * 2.5f / totalWeight).toInt()
        val numContainerW = (realContentWidth * 5f / totalWeight).toInt()
        val sumW          = (realContentWidth * 2f / totalWeight).toInt()
        val cellW         = (realContentWidth - issueW - numContainerW - sumW * 2) / 60f
        // 字号：行高的92%（自适应，密集时字小，宽松时字大）
        val textSizePx  = rowH * 0.92f
        // 收集热码/冷码
        val hotList  = computeHotCold(allData, true)
        val coldList = computeHotCold(allData, false)

        // A new adapter is built on every render so it picks up the new sizes; its callback
        // redraws the overlay.
        adapter = Pl35Style4Adapter(
            this,
            textSizePx,
            cellW,
            rowH,
            issueW,
            numContainerW,
            maxOf(sumW, sumW)
        ) {
            lineView.invalidate()
        }
        recyclerView.adapter = adapter
        lineView.setRecyclerView(recyclerView)
        lineView.isCombinedMode = true
        // The header is built with the same widths and text size as the rows, so its columns line
        // up with the data cells.
        initHeader(textSizePx, issueW, numContainerW, sumW)

        // 传入热码/冷码
        adapter.setHotCold(hotList, coldList)
        adapter.submitList(displayData)
        lineView.setData(displayData)
        // Posting waits until the RecyclerView has laid out the new rows before the overlay
        // redraws.
        recyclerView.post { lineView.invalidate() }

        // The bottom bar gets the full list rather than only the displayed rows.
        bottomBarHelper?.setup(allData)

        // 数据加载完成，隐藏 loading overlay（主线程执行）
        runOnUiThread { hideLoading() }
    }

    /**
     * Runs in lifecycleScope, so the load is cancelled when the activity is destroyed; it is also
     * re-run by the auto-refresh callback.
     */
    fun loadData() {
        lifecycleScope.launch {
            val gson = Gson()
            // 1. 先读本地缓存并渲染
            val cached = withContext(Dispatchers.IO) {
                try {
                    // Any failure to open or parse the cache yields null, which counts the same as
                    // having no cache.
                    openFileInput("cache_$lotteryKey.json")
                        .bufferedReader().readText()
                        .let { gson.fromJson<List<PlData>>(it, TypeToken.getParameterized(List::class.java, PlData::class.java).type) }
                } catch (e: Exception) { null }
            }
            if (cached != null) {
                // Sorting by issueNo is what makes takeLast in applyData select the newest draws.
                val sorted = cached.sortedBy { it.issueNo }
                if (sorted.isNotEmpty()) {
                    // Loads the banner from the cache path only if the flipper is still empty and
                    // layout is already measured.
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
                    }
                    // After rendering it schedules auto-refresh, whose callback shows the overlay
                    // with an update hint and calls loadData again.
                    if (isLayoutMeasured) applyData(sorted) else pendingData = sorted
                    // 启动定时刷新
                    com.example.zoushitu.util.AutoRefreshHelper.schedule(
                        this@Pl35Style4Activity,
                        com.example.zoushitu.util.AutoRefreshHelper.LotteryType.PL
                    ) { showLoading("开奖数据更新中…"); loadData() }
                } else hideLoading()
            }
            // 2. 再拉网络并写入缓存，有变化才重新渲染
            try {
                // The request and the reflection read both run on the IO dispatcher; bannerImgs is
                // assigned there.
                val fresh = withContext(Dispatchers.IO) {
                    val response = LotteryApi.getPlCompat(deviceCode, LOTTERY_KEY, 50)
                    // 通过反射读取响应中的 Banner 图片列表
                    bannerImgs = try {
                        // Reads the declared "imgs" field directly; a missing field, access
                        // failure or wrong type gives null.
                        val field = response.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        field.get(response) as? List<String>
                    } catch (e: Exception) { null }
                    response.list
                }
                // The cache is rewritten before the comparison, so the next launch starts from the
                // latest response.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_$lotteryKey.json", Context.MODE_PRIVATE)
                        .bufferedWriter().use { w -> w.write(gson.toJson(fresh)) }
                }
                // Banner 每次请求成功都加载，数据未变也加载
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                    if (flipper != null) loadBannerImages(flipper)
                }
                // Uses List equality on the unsorted lists; when they match, the cached render
                // stays and no new render or schedule happens.
                if (fresh == cached) return@launch
                
                val sorted = fresh.sortedBy { it.issueNo }
                // An empty response hides the overlay and leaves whatever was already on screen.
                if (sorted.isEmpty()) hideLoading()
                else {
                    if (isLayoutMeasured) applyData(sorted) else pendingData = sorted
                    com.example.zoushitu.util.AutoRefreshHelper.schedule(
                        this@Pl35Style4Activity,
                        com.example.zoushitu.util.AutoRefreshHelper.LotteryType.PL
                    ) { showLoading("开奖数据更新中…"); loadData() }
                }
            } catch (e: Exception) {
                // With a cache already shown, a network error stays silent; without one, the
                // overlay is removed and a toast explains the failure.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@Pl35Style4Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * 计算每个位置的热码（最多）和冷码（最少）
     * isHot=true → 返回各位频次最高的数字
     * isHot=false → 返回各位频次最低的数字
     */
    private fun computeHotCold(data: List<PlData>, isHot: Boolean): List<Int> {
        // Counts each digit at positions 0 to 4; digits must be 0 to 9 because they index a
        // ten-slot array, and shorter number lists skip the missing positions.
        val result = mutableListOf<Int>()
        for (pos in 0..4) {
            val freq = IntArray(10)
            data.forEach { item ->
                if (item.numbers.size > pos) freq[item.numbers[pos]]++
            }
            // Ties go to the smallest digit. Example: values 3, 3, 7 give hot 3 and cold 0, since
            // digit 0 never appears; empty data gives 0 for both.
            val best = if (isHot) freq.indices.maxByOrNull { freq[it] } ?: 0
                       else       freq.indices.minByOrNull { freq[it] } ?: 9
            result.add(best)
        }
        return result
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the bottom bar and cancels auto-refresh, so no scheduled loadData runs after
        // the activity is gone.
        bottomBarHelper?.destroy()
        handler.removeCallbacksAndMessages(null)
        com.example.zoushitu.util.AutoRefreshHelper.cancel()  // 取消自动刷新任务
    }

    /** 显示 loading 遮罩（下载数据时调用） */
    fun showLoading(hint: String = "数据加载中…") {
        // Each call replaces the hint text, so one overlay serves both the first load and later
        // updates.
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /** 渲染完成后隐藏 loading 遮罩 */
    fun hideLoading() {
        // Fades out over 300 ms, then sets GONE and restores alpha to 1 so the next showLoading
        // appears fully opaque.
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300)
            .withEndAction {
                overlay.visibility = android.view.View.GONE
                overlay.alpha = 1f
            }.start()
    }
}

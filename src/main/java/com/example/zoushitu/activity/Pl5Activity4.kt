/*
 * Shows a five-position lottery trend chart: a header, a RecyclerView of draw rows with a
 * Pl5LineView4 drawn over it, a footer bar and, in half-screen mode, an image banner. onCreate
 * checks the local license, wires the views and waits for the first global layout pass to record
 * the content area's width and height, then lays out anything left in pendingData. setupDisplay
 * splits that measured height into equal rows and the width into issue, number, sum/span and two
 * trend areas. It then builds the header to the same sizes and passes them, with the hot and cold
 * values from calculateHotCold, to Pl5Adapter4. Title, banner and fullscreen state follow the
 * display config's titleStyle and screenMode.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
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
import android.widget.ViewFlipper

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.Pl5Adapter4
import com.example.zoushitu.R
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.Pl5BottomBarHelper
import com.example.zoushitu.view.Pl5LineView4
import kotlinx.coroutines.launch

/**
 * 排列5走势图主页面 - 样式4
 */
class Pl5Activity4 : BaseLotteryActivity() {

    companion object {
        private const val TAG = "Pl5Activity4"
        /**
         * Minimum row height in dp; setupDisplay multiplies it by the screen density before
         * passing it to resolveMaxDataRows.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Upper bound on data rows passed to resolveMaxDataRows.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * One trend column per possible sum of five digits, 0 through 45, matching the coerceIn(0,
         * 45) in calculateHotCold.
         */
        private const val SUM_COLUMNS = 46
        /**
         * One trend column per possible span of five digits, 0 through 9.
         */
        private const val SPAN_COLUMNS = 10
        /**
         * Colours for the five number positions, indexed 0 to 4; fillHeaderNumRow colours header
         * label "1" with index 0 and so on.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2")
        )
        /**
         * Passed through lotteryKey to loadDataWithCache when data is requested.
         */
        private const val LOTTERY_KEY = "pl5"
    }

    override val lotteryKey: String = LOTTERY_KEY

    /**
     * Read from the layout but not used later; setupDisplay looks up R.id.titleBar again.
     */
    private var titleBar: View? = null
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView4: Pl5LineView4
    private var bottomBarHelper: Pl5BottomBarHelper? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Width and height of contentLayout in pixels, written once by the first global layout
     * callback; both stay 0 until then, which would leave no height for rows or banner.
     */
    var realContentHeight = 0
    var realContentWidth = 0
    /**
     * Guards the one-time measurement so a second layout callback cannot overwrite the recorded
     * size or replay data twice.
     */
    var isLayoutMeasured = false
    /**
     * Data held until the content size is known; the layout callback passes it to setupDisplay and
     * then clears it.
     */
    var pendingData: List<PlData>? = null
    /**
     * Banner image URLs read by applyBannerConfig and loadBannerImages; null or empty means no
     * banner images.
     */
    var bannerImgs: List<String>? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fullscreen is set first; applyDisplayConfig clears it again later when screenMode is
        // "half".
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // Without an active local license the activity closes before any layout is inflated, so
        // none of the lateinit views below are assigned.
        if (!checkAuth()) {
            finish()
            return
        }
        setContentView(R.layout.activity_pl5_trend4)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)

        titleBar     = findViewById(R.id.titleBar)
        tvDate       = findViewById(R.id.tvDate)
        tvTime       = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)
        lineView4    = findViewById(R.id.lineView4)

        // A LinearLayoutManager subclass whose canScrollVertically always returns true.
        val layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = true
        }
        recyclerView.layoutManager = layoutManager

        // The list's height is set explicitly in setupDisplay, so adapter changes do not need to
        // resize it.
        recyclerView.setHasFixedSize(true)
        // With no item animator, row changes are applied at once with no animated movement.
        recyclerView.itemAnimator = null

        lineView4.setRecyclerView(recyclerView)

        // Every scroll, in either direction, invalidates the line view so it is redrawn after each
        // scroll step.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView4.invalidate()
            }
        })

        val footerBar = findViewById<View>(R.id.footerBar)
        bottomBarHelper = Pl5BottomBarHelper(this, footerBar, this)

        applyDisplayConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Sizing depends on real pixel dimensions, which exist only after the first layout pass,
        // so banner setup and pending data wait for this callback.
        val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on the first call so later layout passes, including those caused by
                // setupDisplay changing heights, do not run this again.
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (!isLayoutMeasured) {
                    isLayoutMeasured = true
                    realContentWidth = contentLayout.width
                    realContentHeight = contentLayout.height
                    applyBannerConfig()

                    pendingData?.let { data ->
                        setupDisplay(data)
                        pendingData = null
                    }
                }
            }
        }
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // Loading starts in parallel with layout; whichever finishes last does the final layout,
        // because setupDisplay needs the measured size.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the bottom bar helper and cancels AutoRefreshHelper when the activity is
        // destroyed.
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }

    internal fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val dc = getDisplayConfig()
        // In half mode the banner takes 35% of the measured content height; for example 1000 px
        // gives a 350 px banner. setupDisplay subtracts the same amount from the row height
        // budget.
        if (dc.screenMode == "half") {
            val bannerH = (realContentHeight * 0.35f).toInt()
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerH
            // Weight is cleared so the fixed height is used as is, both here and in the collapsed
            // branch.
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            // Images are loaded only when URLs exist; with none the banner keeps whatever views it
            // already has.
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(bannerFlipper)
        } else {
            bannerFlipper.visibility = View.GONE
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
        }
    }

    internal fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")

        // With no URLs a single dark placeholder is added, and only if the flipper is still empty,
        // so repeated calls add no extra placeholders.
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val placeholderImg = ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(placeholderImg)
            }
            return
        }

        // A later call with the images already shown returns; a placeholder or other images are
        // replaced.
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping stops before the old children are removed, so it does not run while the flipper
        // is empty or half filled.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs

        imgs.forEach { url ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            // Each ImageView is added before Glide fills it; black shows while loading and dark
            // grey if loading fails.
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // A single image stays still; two or more fade into each other every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    internal fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then hides the overlay and resets alpha to 1, so the next
        // showLoading makes it visible at full opacity.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // False when no license is stored or its status is anything other than "active".
        return license != null && license.status == "active"
    }

    private fun applyDisplayConfig() {
        val normalBar = findViewById<View>(R.id.titleBar)
        val fancyBar  = findViewById<View>(R.id.fancyTitleBar)
        val dc = getDisplayConfig()
        // "fancy" shows the fancy bar with its own clock, "none" hides both bars and starts no
        // clock, and any other value shows the normal bar with a clock on tvDate.
        if (dc.titleStyle == "fancy") {
            normalBar?.visibility = View.GONE
            fancyBar?.visibility  = View.VISIBLE
            val tvStyleInfo = findViewById<TextView>(R.id.tvFancyStyleInfo)
            tvStyleInfo?.text = "样式4"
            setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
        } else if (dc.titleStyle == "none") {
            normalBar?.visibility = View.GONE
            fancyBar?.visibility  = View.GONE
        } else {
            normalBar?.visibility = View.VISIBLE
            fancyBar?.visibility  = View.GONE
            setClockJob(ClockTextHelper.start(this, tvDate))
        }
        // Only "half" leaves the status bar visible; every other mode keeps the window fullscreen.
        if (dc.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // The recommend label is shown only when showRecommend is set.
        findViewById<TextView>(R.id.tvRecommendLabel)?.visibility =
            if (dc.showRecommend) View.VISIBLE else View.GONE
    }

    internal fun loadData() {
        // Runs on lifecycleScope, so the coroutine is cancelled when the activity is destroyed.
        lifecycleScope.launch { loadDataWithCache(this@Pl5Activity4, lotteryKey) }
    }

    internal fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    // ================== 核心显示逻辑 ==================

    /**
     * 设置显示内容（自适应高度），和值走势 46 列，跨度走势 10 列
     */
    internal fun setupDisplay(allData: List<PlData>) {
        // Everything below is in pixels; dp constants are turned into pixels with this density.
        val density = resources.displayMetrics.density
        val screenW = realContentWidth
        val screenH = realContentHeight

        // The title bar heights come from the views when they have been laid out, otherwise from
        // 50 dp for the normal bar or 56 dp for the fancy one; a hidden bar takes no height.
        val titleH = findViewById<View>(R.id.titleBar).let { tb ->
            if (tb.visibility != View.GONE) {
                if (tb.height > 0) tb.height else (50 * density).toInt()
            } else {
                val fb = findViewById<View>(R.id.fancyTitleBar)
                if (fb != null && fb.visibility == View.VISIBLE)
                    if (fb.height > 0) fb.height else (56 * density).toInt()
                else 0
            }
        }
        // Falls back to 66 dp if the footer has not been laid out yet.
        val footerH = findViewById<View>(R.id.footerBar).let {
            if (it.height > 0) it.height else (66 * density).toInt()
        }
        // Same 35% banner height as applyBannerConfig, so the table does not overlap the banner.
        val bannerH = if (getDisplayConfig().screenMode == "half")
            (realContentHeight * 0.35f).toInt() else 0

        val availH = screenH - bannerH - titleH - footerH
        val minRowH = (MIN_ROW_HEIGHT_DP * density).toInt()
        // The row limit depends on the configured row count, the available height, the minimum row
        // height in pixels, the 4 extra table rows and the 40-row cap.
        val maxDataRows = resolveMaxDataRows(getDisplayConfig().displayRows, availH, minRowH, 4, MAX_DISPLAY_ROWS)
        // The count is never below 1, so totalRows is at least 5 and the division below is by a
        // non-zero number.
        val dataDisplayCount = allData.size.coerceAtMost(maxDataRows).coerceAtLeast(1)
        // Keeps only the last entries of the list; the list is later scrolled to the last of them.
        val displayData = allData.takeLast(dataDisplayCount)
        val totalRows = dataDisplayCount + 4 // 两行表头 + 两行统计
        // Integer division gives equal rows; for example availH 1000 with 30 data rows gives 34
        // rows of 29 px and leaves 14 px of remainder.
        val baseRowH = availH / totalRows
        val rowH = baseRowH
        // createHeader adds this remainder to the header's top row, so header plus data and
        // statistics rows together come to exactly availH.
        val remainder = availH - (rowH * totalRows) // 多余像素用于补足全屏

        // ===== 计算固定区域宽度 =====
        val indexW       = (screenW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        val hotColdW     = (screenW * 0.03f).toInt()   // 和值列和跨度列同宽
        // The drawn-number area is 2.8 sum-column widths; continuing the example, hotColdW 57
        // gives 159 px.
        val lotteryTotalW = (hotColdW * 2.8f).toInt()
        // The trend area gets what remains after the issue, number, sum and span columns: 1920 -
        // 76 - 159 - 114 = 1571 px in the example.
        val trendTotalW   = screenW - indexW - lotteryTotalW - hotColdW * 2

        // ===== 特殊列分配（依据算法总列数按比例分配趋势区宽度）=====
        val sumColumns  = SUM_COLUMNS.toFloat()    // 46
        val spanColumns = SPAN_COLUMNS.toFloat()   // 10
        // The trend area is split in proportion to column count, 46 to 10, so all trend cells are
        // about the same width: 1571 gives 1290 px for sums and 281 px for spans.
        val sumTrendW  = (trendTotalW * sumColumns / (sumColumns + spanColumns)).toInt()
        val spanTrendW = trendTotalW - sumTrendW

        // Float cell widths, here about 28.04 and 28.1 px, are passed to the adapter so that
        // rounding does not add up across 46 columns.
        val sumColW  = sumTrendW / sumColumns
        val spanColW = spanTrendW / spanColumns

        // Data text fills 88% of the row height and header text 70%, so text scales with the row.
        val dataTextSize   = rowH * 0.88f
        val headerTextSize = rowH * 0.70f

        createHeader(headerTextSize, indexW, lotteryTotalW, hotColdW, sumTrendW, spanTrendW, rowH, remainder)

        // Hot and cold values are computed from the displayed rows only, not from the whole list.
        val hot = calculateHotCold(displayData)
        recyclerView.adapter = Pl5Adapter4(
            data             = displayData,
            hotDigits        = hot.hotDigits,
            coldDigits       = hot.coldDigits,
            hotSumValue      = hot.hotSum,
            coldSumValue     = hot.coldSum,
            hotSpanValue     = hot.hotSpan,
            coldSpanValue    = hot.coldSpan,
            cellTextSizePx   = dataTextSize,
            sumCellWidthPx   = sumColW,
            spanCellWidthPx  = spanColW,
            rowHeightPx      = rowH,
            issueColumnWidthPx     = indexW,
            lotteryNumTotalWidthPx = lotteryTotalW,
            sumSpanColumnWidthPx   = hotColdW,
            sumTrendWidthPx  = sumTrendW,
            spanTrendWidthPx = spanTrendW,
            showMissCount    = getDisplayConfig().showMissCount,
            onDataChanged    = { lineView4.invalidate() }
        )

        // The list covers the data rows plus two statistics rows; the line overlay covers only the
        // data rows above them.
        val dataH = (dataDisplayCount + 2) * rowH

        findViewById<FrameLayout>(R.id.dataFrame).apply {
            val lp = this.layoutParams as LinearLayout.LayoutParams
            lp.height = dataH; lp.weight = 0f; this.layoutParams = lp
        }
        (recyclerView.layoutParams as FrameLayout.LayoutParams).height = dataH
        (lineView4.layoutParams as FrameLayout.LayoutParams).height = rowH * dataDisplayCount

        // The overlay is told how many rows it spans.
        lineView4.setDataSize(displayData.size)

        // Scrolling waits until after the new adapter and heights are laid out, and the overlay is
        // invalidated one more frame later, after the scroll has been applied.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post { lineView4.invalidate() }
        }

        bottomBarHelper?.setup(displayData, rowH)
        // The loading overlay fades out only once the table has been built.
        hideLoading()

        Log.d(TAG, "✅ setupDisplay: ${dataDisplayCount}行, 行高${rowH}px, " +
                "和值走势${sumTrendW}px(${SUM_COLUMNS}列), 跨度走势${spanTrendW}px(${SPAN_COLUMNS}列)")
    }

    /**
     * 创建表头（期号 + 开奖号码 + 和值/跨度 + 走势名称 + 走势数字）
     * spanTrendW 对应跨度数字行，sumTrendW 对应和值数字行
     */
    private fun createHeader(
        headerTextSize: Float,
        indexW: Int,
        lotteryNumsW: Int,
        hotColdW: Int,
        sumTrendW: Int,
        spanTrendW: Int,
        rowH: Int,
        remainder: Int
    ) {
        // The header takes two rows plus the leftover pixels; in the example that is 2 * 29 + 14 =
        // 72 px.
        val headerRowH = rowH * 2 + remainder

        val gridColor  = Color.parseColor("#CCCCCC")
        val darkCellBg = Color.parseColor("#333333")

        // 1. 期号列（第1行和第2行合并，高度 = headerRowH）
        findViewById<TextView>(R.id.headerIssue).apply {
            val lp = this.layoutParams as LinearLayout.LayoutParams
            lp.width = indexW; lp.weight = 0f; lp.height = headerRowH
            this.layoutParams = lp
            setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize)
        }

        // 2. 开奖号码区（标题行高 = rowH + remainder，数字行高 = rowH）
        findViewById<LinearLayout>(R.id.headerLotteryNums).apply {
            val lp = this.layoutParams as LinearLayout.LayoutParams
            lp.width = lotteryNumsW; lp.weight = 0f; lp.height = headerRowH
            this.layoutParams = lp
            // The title above the digit row takes the extra pixels, so the digit row stays exactly
            // rowH high and lines up with the trend number row beside it.
            getChildAt(0)?.let { title ->
                val tlp = title.layoutParams as LinearLayout.LayoutParams
                tlp.height = rowH + remainder
                title.layoutParams = tlp
            }
        }
        findViewById<LinearLayout>(R.id.headerNumRow).apply {
            val lp = this.layoutParams as LinearLayout.LayoutParams
            lp.height = rowH
            this.layoutParams = lp
        }
        // The five position labels are rebuilt each time setupDisplay runs.
        fillHeaderNumRow(findViewById(R.id.headerNumRow), headerTextSize, gridColor)

        // 3. 和值列
        findViewById<View>(R.id.headerSum).apply {
            val lp = this.layoutParams as LinearLayout.LayoutParams
            lp.width = hotColdW; lp.weight = 0f; lp.height = headerRowH
            this.layoutParams = lp
            // Two layers: a dark fill, then a white fill with a grid stroke inset 1 px from the
            // left, which leaves a 1 px dark line on the left edge.
            val bg = GradientDrawable().apply { setColor(darkCellBg) }
            val topBorder = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, gridColor) }
            val layer = LayerDrawable(arrayOf(bg, topBorder))
            layer.setLayerInset(0, 0, 0, 0, 0)
            layer.setLayerInset(1, 1, 0, 0, 0)
            this.background = layer
        }

        // 4. 跨度列
        findViewById<View>(R.id.headerSpan).apply {
            val lp = this.layoutParams as LinearLayout.LayoutParams
            lp.width = hotColdW; lp.weight = 0f; lp.height = headerRowH
            this.layoutParams = lp
            val bg = GradientDrawable().apply { setColor(darkCellBg) }
            val topBorder = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, gridColor) }
            val layer = LayerDrawable(arrayOf(bg, topBorder))
            layer.setLayerInset(0, 0, 0, 0, 0)
            layer.setLayerInset(1, 1, 0, 0, 0)
            this.background = layer
        }

        // 5. 走势图容器（整体高度 = headerRowH，其中走势名称行高 = rowH+remainder，走势数字行高 = rowH）
        (findViewById<LinearLayout>(R.id.headerTrendNameRow).parent as LinearLayout).apply {
            val lp = this.layoutParams as LinearLayout.LayoutParams
            lp.width = sumTrendW + spanTrendW
            lp.weight = 0f
            lp.height = headerRowH
            this.layoutParams = lp
        }
        // 走势名称行高度 = rowH + remainder
        val trendNameRow = findViewById<LinearLayout>(R.id.headerTrendNameRow)
        val nameLp = trendNameRow.layoutParams as LinearLayout.LayoutParams
        nameLp.height = rowH + remainder
        trendNameRow.layoutParams = nameLp
        // 走势数字行高度 = rowH
        findViewById<LinearLayout>(R.id.headerTrendNumberRow).apply {
            val lp = this.layoutParams as LinearLayout.LayoutParams
            lp.height = rowH
            this.layoutParams = lp
        }

        // 和值走势区：46个单元格
        findViewById<LinearLayout>(R.id.headerSumTrend).apply {
            val lp = this.layoutParams as LinearLayout.LayoutParams
            lp.width = sumTrendW; lp.weight = 0f
            this.layoutParams = lp
            // Cells are removed before being added, so calling setupDisplay again does not
            // duplicate the 46 columns.
            this.removeAllViews()
            val numTextSize = headerTextSize * 0.75f
            val sumHeaderBg = Color.parseColor("#FFFFFF")
            // Column width used only to decide text scaling; the cells themselves share the width
            // through equal weights.
            val colW = sumTrendW.toFloat() / SUM_COLUMNS
            for (i in 0 until SUM_COLUMNS) {
                val isFirst   = (i == 0)
                val cellColor = Color.parseColor("#D32F2F")
                this.addView(TextView(this@Pl5Activity4).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    gravity = Gravity.CENTER; text = i.toString()
                    setTextColor(cellColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, numTextSize)
                    setTypeface(null, Typeface.NORMAL); maxLines = 1; includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    val paint = Paint().apply { textSize = numTextSize }
                    val digitWidth = paint.measureText(i.toString())
                    val maxAllowedWidth = colW * 0.88f
                    // Labels wider than 88% of a column are narrowed horizontally; with a 28 px
                    // column a label wider than about 24.6 px is scaled down to that width.
                    if (digitWidth > maxAllowedWidth && digitWidth > 0f) {
                        textScaleX = maxAllowedWidth / digitWidth
                    }
                    val bg = GradientDrawable().apply { setColor(sumHeaderBg); setStroke(1, gridColor) }
                    // Only the first cell gets the dark 1 px left edge, marking where the sum
                    // trend area begins.
                    background = if (isFirst) {
                        LayerDrawable(arrayOf(
                            GradientDrawable().apply { setColor(darkCellBg) },
                            bg
                        )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
                    } else bg
                })
            }
        }

        // 跨度走势区：10个单元格
        findViewById<LinearLayout>(R.id.headerSpanTrend).apply {
            val lp = this.layoutParams as LinearLayout.LayoutParams
            lp.width = spanTrendW; lp.weight = 0f
            this.layoutParams = lp
            this.removeAllViews()
            val spanHeaderBg = Color.parseColor("#FFF8E1")
            for (i in 0 until SPAN_COLUMNS) {
                val isFirst   = (i == 0)
                val cellColor = Color.parseColor("#1976D2")
                this.addView(TextView(this@Pl5Activity4).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    gravity = Gravity.CENTER; text = i.toString()
                    setTextColor(cellColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize)
                    setTypeface(null, Typeface.NORMAL); maxLines = 1; includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    val bg = GradientDrawable().apply { setColor(spanHeaderBg); setStroke(1, gridColor) }
                    // As in the sum area, the first span cell gets a dark 1 px left edge that
                    // separates it from the last sum column.
                    background = if (isFirst) {
                        LayerDrawable(arrayOf(
                            GradientDrawable().apply { setColor(darkCellBg) },
                            bg
                        )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
                    } else bg
                })
            }
        }

        // 表头容器整体高度 = headerRowH
        findViewById<LinearLayout>(R.id.headerContainer).apply {
            // The container is set to the same total height as the columns inside it.
            val lp = this.layoutParams as LinearLayout.LayoutParams
            lp.height = headerRowH; lp.weight = 0f
            this.layoutParams = lp
        }
    }

    /**
     * Clears the row and adds five equal-weight cells labelled 1 to 5, each coloured with the
     * matching POSITION_COLORS entry.
     */
    private fun fillHeaderNumRow(parent: LinearLayout, textSizePx: Float, gridColor: Int) {
        parent.removeAllViews()
        arrayOf("1", "2", "3", "4", "5").forEachIndexed { index, num ->
            parent.addView(TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = num; gravity = Gravity.CENTER; setTextColor(POSITION_COLORS[index])
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTypeface(null, Typeface.NORMAL); includeFontPadding = false; setPadding(0, 0, 0, 0)
                background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, gridColor) }
            })
        }
    }

    // ==================== 热码/冷码/和值热冷/跨度热冷计算 ====================

    data class HotColdAll(
        val hotDigits: IntArray,
        val coldDigits: IntArray,
        val hotSum: Int,
        val coldSum: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )

    /**
     * Counts how often each value occurs and the last row index at which it occurred, then sorts
     * the candidates to pick the hot one (most frequent, ties going to the later last occurrence)
     * and the cold one (least frequent, ties going to the earlier last occurrence).
     */
    private fun calculateHotCold(data: List<PlData>): HotColdAll {
        val digitFreq = Array(5) { IntArray(10) }
        /**
         * -1 marks a value that never occurred; in the cold ordering it sorts before any
         * occurrence, so among unseen values the sort's stability picks the smallest one.
         */
        val digitLastAppear = Array(5) { IntArray(10) { -1 } }
        data.forEachIndexed { idx, pl ->
            for (pos in 0 until 5) {
                // Each number is used directly as an index into a 10-slot array, so values are
                // expected to be 0 to 9 and each row must have at least five numbers.
                val d = pl.numbers[pos]
                digitFreq[pos][d]++
                digitLastAppear[pos][d] = idx
            }
        }
        val hotDigits = IntArray(5)
        for (pos in 0 until 5) {
            // For example, if digits 3 and 7 each occur 4 times at one position and 7 last occurs
            // at a higher index, 7 is the hot digit.
            val sorted = (0..9).sortedWith(
                compareByDescending<Int> { digitFreq[pos][it] }
                    .thenByDescending { digitLastAppear[pos][it] }
            )
            hotDigits[pos] = sorted.first()
        }
        val coldDigits = IntArray(5)
        for (pos in 0 until 5) {
            // Zero-count digits come first; with empty data every count is 0 and every last index
            // -1, so both hot and cold fall back to 0.
            val sorted = (0..9).sortedWith(
                compareBy<Int> { digitFreq[pos][it] }
                    .thenBy { digitLastAppear[pos][it] }
            )
            coldDigits[pos] = sorted.first()
        }

        val sumFreq = IntArray(46)
        val sumLastAppear = IntArray(46) { -1 }
        data.forEachIndexed { idx, pl ->
            val sum = pl.numbers.sum().coerceIn(0, 45)
            sumFreq[sum]++
            sumLastAppear[sum] = idx
        }
        val hotSum = (0..45).sortedWith(
            compareByDescending<Int> { sumFreq[it] }
                .thenByDescending { sumLastAppear[it] }
        ).first()
        val coldSum = (0..45).sortedWith(
            compareBy<Int> { sumFreq[it] }
                .thenBy { sumLastAppear[it] }
        ).first()

        val spanFreq = IntArray(10)
        val spanLastAppear = IntArray(10) { -1 }
        data.forEachIndexed { idx, pl ->
            val span = (pl.numbers.maxOrNull() ?: 0) - (pl.numbers.minOrNull() ?: 0)
            val spanIdx = span.coerceIn(0, 9)
            spanFreq[spanIdx]++
            spanLastAppear[spanIdx] = idx
        }
        val hotSpan = (0..9).sortedWith(
            compareByDescending<Int> { spanFreq[it] }
                .thenByDescending { spanLastAppear[it] }
        ).first()
        val coldSpan = (0..9).sortedWith(
            compareBy<Int> { spanFreq[it] }
                .thenBy { spanLastAppear[it] }
        ).first()

        return HotColdAll(hotDigits, coldDigits, hotSum, coldSum, hotSpan, coldSpan)
    }
}

/*
 * Activity that draws a five-digit draw history as a trend table sized to exactly fill the
 * screen's content area. onCreate checks the local license, wires the views and applies the title
 * and screen options, then waits for the first global layout to record the content size.
 * setupDisplay then turns that size into one row height and a set of column widths. It builds the
 * header from them and hands the same numbers to the adapter and the bottom bar. realContentWidth
 * and realContentHeight stay 0 until that first layout, so setupDisplay only yields usable sizes
 * after it; the line overlay is redrawn whenever the list scrolls or the adapter calls back.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.Pl5Adapter5
import com.example.zoushitu.R
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.Pl5BottomBarHelper
import com.example.zoushitu.view.Pl5LineView5
import kotlinx.coroutines.launch

/**
 * Each setupDisplay call replaces the adapter and rebuilds the header cells, so the screen can be
 * redrawn with new data without recreating the activity.
 */
class Pl5Activity5 : BaseLotteryActivity() {

    /**
     * Passed to loadDataWithCache in loadData to select which lottery's data is loaded.
     */
    override val lotteryKey: String = "pl5"

    private val handler = Handler(Looper.getMainLooper())
    
    // 底部功能栏辅助类
    private var bottomBarHelper: Pl5BottomBarHelper? = null

    /**
     * Assigned in onCreate; its adapter is replaced on every setupDisplay call.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Overlay drawn above the data rows; it reads row positions from recyclerView, so it must be
     * invalidated whenever the rows move or rebind.
     */
    private lateinit var lineView5: Pl5LineView5
    
    // 加载状态
    private var loadingOverlay: FrameLayout? = null
    /**
     * Text shown on the loading overlay; set by showLoading.
     */
    private var tvLoadingHint: TextView? = null

    // 标题栏控件
    private var titleBar: View? = null
    /**
     * Clock target when the title style is the normal one.
     */
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null

    /**
     * The window flags, the license check, the view lookups, applyDisplayConfig and then the
     * layout listener run in this order. This way title visibility and the fullscreen flag are
     * final before the content area is measured.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Screen stays on for unattended display; applyDisplayConfig later clears FLAG_FULLSCREEN
        // again in half-screen mode.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Without an active license the activity closes before any layout is inflated, so the
        // lateinit views are never assigned; onDestroy only touches nullable or static members.
        if (!checkAuth()) {
            finish()
            return
        }

        setContentView(R.layout.activity_pl5_trend5)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)

        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)

        recyclerView = findViewById(R.id.recyclerView)
        lineView5 = findViewById(R.id.lineView5)

        // 行数按屏幕高度固定，列表不需手动滚动
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            // Row count is chosen so every row fits, so manual vertical scrolling is turned off.
            override fun canScrollVertically(): Boolean = false
        }
        // With a fixed size and no item animator, replacing the adapter or the data does not
        // animate rows, so the line overlay stays aligned with them.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // Gives the overlay access to the list so it can locate the visible rows when it draws.
        lineView5.setRecyclerView(recyclerView)

        // Any programmatic scroll, such as the scrollToPosition in setupDisplay, also redraws the
        // lines so they follow the rows.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView5.invalidate()
            }
        })

        // 初始化底部功能栏
        val footerBar = findViewById<View>(R.id.footerBar)
        // Bottom bar helper; it is later fed the shown rows and the row height by setupDisplay and
        // released in onDestroy.
        bottomBarHelper = Pl5BottomBarHelper(this, footerBar, this)

        // Runs before the layout listener fires, so hidden title bars and the fullscreen state are
        // already reflected in the measured content size.
        applyDisplayConfig()

        // 通过 contentLayout 拿真实内容区尺寸，不含 NavigationBar/StatusBar
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // One-shot listener: it removes itself on the first call, so the height changes that
        // setupDisplay makes later do not trigger it again.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                realContentWidth = contentLayout.width
                realContentHeight = contentLayout.height
                isLayoutMeasured = true
                applyBannerConfig()
                // If pendingData already holds rows at this point, they are drawn now with the
                // measured size; otherwise nothing is drawn here.
                pendingData?.let { setupDisplay(it) }
            }
        })

        loadData()
    }

    /**
     * Releases the bottom bar and cancels the shared auto-refresh; both calls are reached even
     * when onCreate finished early after a failed license check.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 释放底部功能栏
        bottomBarHelper?.destroy()
        // 取消自动刷新
        AutoRefreshHelper.cancel()
    }

    /**
     * True only when a local license exists and its status is exactly "active"; any other status,
     * or no license, fails.
     */
    private fun checkAuth(): Boolean {
        val l = AuthManager.getLocalLicense(this)
        return l != null && l.status == "active"
    }

    // ==================== Banner/广告 轮播配置 ====================
    var bannerImgs: List<String>? = null
    // 内容区尺寸
    var realContentWidth = 0
    /**
     * Both stay 0 until the first global layout sets them; setupDisplay reads them directly.
     */
    var realContentHeight = 0
    /**
     * Rows waiting to be drawn; the layout listener passes them to setupDisplay once sizes are
     * known.
     */
    var pendingData: List<PlData>? = null
    /**
     * Set to true in the layout listener together with the content size.
     */
    var isLayoutMeasured = false

    /**
     * Half-screen mode gives the flipper a fixed 35% of the content height with weight 0: for a
     * 1000 px content area that is 350 px. Any other mode hides it and zeroes its height. It
     * returns early if the layout has no bannerFlipper.
     */
    private fun applyBannerConfig() {
        val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalfScreen = displayConfig.screenMode == "half"
        if (isHalfScreen) {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val lp = flipper.layoutParams as android.widget.LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            android.util.Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // Images are loaded only for a non-empty list, so from here an empty list leaves the
            // flipper blank rather than adding the dark placeholder.
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as android.widget.LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            flipper.layoutParams = lp
        }
    }

    /**
     * With no images it adds a single dark ImageView, and only when the flipper is empty. With
     * images it rebuilds the flipper unless its tag already equals the list; List equality is by
     * content, so an equal new list also counts as loaded.
     */
    fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        android.util.Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            // 无广告图：显示深色背景
            if (flipper.childCount == 0) {
                val iv = android.widget.ImageView(this)
                iv.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                iv.layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(iv)
            }
            return
        }
        // Once the flipper shows these images, later calls add nothing. A placeholder or a
        // changed bannerImgs list is replaced.
        if (flipper.tag == imgs) {
            android.util.Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping stops before the old children are removed; the tag is set before the new views
        // are added so a repeated call with the same list returns early.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs
        imgs.forEach { url ->
            val iv = android.widget.ImageView(this)
            iv.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            flipper.addView(iv)
            // Glide is bound to this activity, so loads follow its lifecycle; black shows while
            // loading and dark gray on failure.
            com.bumptech.glide.Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            android.util.Log.d(TAG, "Glide加载图片: $url")
        }
        // A single image is shown statically; two or more fade in and out every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            android.util.Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Fades the overlay out over 300 ms, then hides it and restores alpha to 1. A later
     * showLoading, which only sets it visible, then shows it fully opaque.
     */
    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    /**
     * Titles: "fancy" shows the fancy bar with a clock in tvDate_fan, "none" hides both bars and
     * starts no clock, and any other value shows the normal bar with a clock in tvDate.
     */
    private fun applyDisplayConfig() {
        val tvNormal = findViewById<View>(R.id.titleBar)
        val titleFan = findViewById<View>(R.id.fancyTitleBar)

        when (displayConfig.titleStyle) {
            "fancy" -> {
                tvNormal?.visibility = View.GONE
                titleFan?.visibility = View.VISIBLE
                // Label shown in the fancy title bar.
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式5"
                val tvDateFan = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = ClockTextHelper.start(this, tvDateFan)
            }
            "none" -> {
                tvNormal?.visibility = View.GONE
                titleFan?.visibility = View.GONE
            }
            else -> { // "normal"
                tvNormal?.visibility = View.VISIBLE
                titleFan?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }

        // 半屏模式退出全屏，否则保持全屏
        if (displayConfig.screenMode == "half") {
            // Half-screen mode leaves fullscreen so the status bar shows; any other mode keeps it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        val tvLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        // Recommendation label follows the showRecommend option.
        tvLabel?.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    /**
     * The load runs in lifecycleScope, so it is cancelled when the activity is destroyed.
     */
    fun loadData() {
        // 布局未测量完成时先缓存数据，待 onGlobalLayout 后再绘制
        lifecycleScope.launch { loadDataWithCache(this@Pl5Activity5, lotteryKey) }
    }

    /**
     * Shows the overlay with the given hint; the default is the generic loading text.
     */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Worked example at density 2 with a 1920×1080 content area in full mode: a 100 px title and a
     * 132 px footer leave a 848 px table area. Eleven data rows give 15 rows in total, so rowH is
     * 848 / 15 = 56 and 8 px remain. For widths, the label column is 76 px, the sum column 57 px,
     * and the number column 159 px. That leaves 1571 px, split into 1290 px for the 46 sum cells
     * and 281 px for the 10 tail cells.
     */
    fun setupDisplay(allData: List<PlData>) {
        val density = resources.displayMetrics.density
        // 内容区真实尺寸（由 onGlobalLayout 测得）
        val screenW = realContentWidth
        val screenH = realContentHeight

        // 1. 标题栏高度（兼容fancy/normal/none三种样式）
        val tbView = findViewById<View>(R.id.titleBar)
        val tfView = findViewById<View>(R.id.fancyTitleBar)
        // A visible bar that has not been measured yet (height 0) falls back to 50dp for the
        // normal bar or 56dp for the fancy one; with both hidden the title takes no height.
        val titleBarH = when {
            tbView.visibility != View.GONE -> tbView.height.takeIf { it > 0 } ?: (50 * density).toInt()
            tfView?.visibility == View.VISIBLE -> tfView.height.takeIf { it > 0 } ?: (56 * density).toInt()
            else -> 0
        }

        // 2. 底部功能栏高度
        val footerH = findViewById<View>(R.id.footerBar).height.takeIf { it > 0 } ?: (66 * density).toInt()

        // 3. Banner 高度（半屏35%，全屏0）
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        // 4. 表格可用高度（只减实际占用）
        val tableAreaH = screenH - bannerH - titleBarH - footerH

        // 5. 行高计算：可用高度均分给全部行（数据+4个标注行）
        val minRowH = (26 * density).toInt()
        // Takes the configured row count, the table height, the minimum row height, the 4 extra
        // rows and a cap of 40; its result caps how many data rows are shown.
        val maxDataRows = resolveMaxDataRows(displayConfig.displayRows, tableAreaH, minRowH, 4, 40)
        // At least 1 row is reserved even when allData is empty; dataToShow is then empty while
        // the heights are computed for 5 rows.
        val dataRows = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // Keeps the last dataRows entries of allData.
        val dataToShow = allData.takeLast(dataRows)
        // Four rows beyond the data: two for the header (rowH * 2 + remainder in createHeader) and
        // two more inside dataFrame (actualDataFrameH = (dataRows + 2) * rowH).
        val totalRows = dataRows + 4
        val rowH = tableAreaH / totalRows
        // Integer-division leftover, given to the header's top cells so the header and data
        // heights add back up to tableAreaH.
        val remainder = tableAreaH - rowH * totalRows

        // 6. 期号列占宽4%，限制在 20dp~60dp
        val minLabelColW = (20 * density).toInt()
        val maxLabelColW = (60 * density).toInt()
        // 4% of the width, clamped to 20dp–60dp: 1920 px at density 2 gives 76 px, inside 40–120.
        val labelColW = (screenW * 0.04f).toInt().coerceIn(minLabelColW, maxLabelColW)  // 期号4%

        // 7. 和值/和尾列各占3%，开奖号码列为其2.8倍
        val hotColdW = (screenW * 0.03f).toInt()    // 和值/和尾列各3%
        // Sum and tail columns are 3% each (57 px at 1920), and the number column is 2.8 times
        // that (159 px).
        val numColW_calc = (hotColdW * 2.8f).toInt()

        // 剩余宽度用于和值走势 + 和尾走势
        val contentW = screenW - labelColW - numColW_calc - hotColdW * 2
        // Everything left after the four fixed columns goes to the two trend areas.
        val rightSides = contentW  // 和值 + 和尾走势总宽
        
        // 按46:10比例分配（和值46列+和尾10列）
        val sumColW = (rightSides * 46f / 56).toInt()
        // Split 46:56 so each of the 46 sum cells and 10 tail cells gets about the same width:
        // 1571 px gives 1290 and 281.
        val sumTailColW = rightSides - sumColW
        // The per-cell widths are kept as floats so the adapter can place values without
        // accumulating rounding errors across 46 columns.
        val singleCellW = sumColW.toFloat() / 46        // 单个和值刻度宽（46列均等）
        val singleTailW = sumTailColW / 10.0f           // 单个和尾刻度宽（10列均等）

        // 字体比例随行高动态调整
        val textSizePx = rowH * 0.88f
        // Row text is 0.88 of the row height and header text 0.70, so the text scales with the row
        // height.
        val headerTextSizePx = rowH * 0.70f  // 标注行字体略小
        // The header receives the same widths and the remainder so its cells line up with the row
        // cells below.
        createHeader(
            textSizePx = headerTextSizePx,
            labelColW, numColW_calc, hotColdW, sumColW, sumTailColW, rowH, remainder
        )

        // Hot and cold values are computed over the shown rows only, not over all of allData.
        val hotColdAll = calculateHotCold(dataToShow)

        // The trailing lambda is a callback that redraws the line overlay whenever the adapter
        // invokes it.
        recyclerView.adapter = Pl5Adapter5(
            dataToShow,
            hotColdAll.hotDigits, hotColdAll.coldDigits,
            hotColdAll.hotSum, hotColdAll.coldSum,
            hotColdAll.hotSumTail, hotColdAll.coldSumTail,
            textSizePx, singleCellW, singleTailW,
            rowH, labelColW, numColW_calc, hotColdW, sumColW, sumTailColW,
            displayConfig.showMissCount  // 是否显示遗漏次数
        ) {
            lineView5.invalidate()
        }

        // ===== 高度设置：锁定固定行高，禁止 weight 均分拉高 =====
        val actualDataFrameH = (dataRows + 2) * rowH

        // dataFrame：weight=0，锁定高度
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            // Weight 0 with an exact height stops the parent LinearLayout from stretching the
            // frame beyond the computed rows.
            height = actualDataFrameH
            weight = 0f
        }.also { dataFrame.layoutParams = it }
        // RecyclerView：填满 dataFrame，精确高度
        (recyclerView.layoutParams as FrameLayout.LayoutParams).height = actualDataFrameH
        // lineView5：只覆盖数据行，避免盖住头部和标注行
        (lineView5.layoutParams as FrameLayout.LayoutParams).height = rowH * dataRows
        // The overlay covers only rowH * dataRows and learns how many rows it has to connect.
        lineView5.setDataSize(dataToShow.size)

        // 8. 末尾对齐
        recyclerView.post {
            // Posted so the scroll happens after the new adapter's layout; the inner post redraws
            // the lines once the scroll has been applied.
            recyclerView.scrollToPosition(dataToShow.size - 1)
            recyclerView.post {
                lineView5.invalidate()
            }
        }

        // 9. 底部辅助栏
        bottomBarHelper?.setup(dataToShow, rowH)

        // Hidden only after the layout parameters and adapter are set.
        hideLoading()
        android.util.Log.d(TAG, "✅ setupDisplay: ${dataRows}行, 行高${rowH}px, " +
            "和值走势${sumColW}px(46列), 和尾走势${sumTailColW}px(10列)")
    }

    /**
     * The issue, number, sum and tail columns each span headerTotalH. Inside the number and trend
     * columns the top cell gets rowH + remainder and the lower row gets rowH, so each column adds
     * up to exactly headerTotalH.
     */
    private fun createHeader(
        textSizePx: Float,
        labelColW: Int, numColW: Int, hotColdW: Int,
        sumColW: Int, sumTailW: Int, rowH: Int, remainder: Int
    ) {
        // 表头总高度（2行行高 + 余数）
        val headerTotalH = rowH * 2 + remainder

        // 颜色定义
        val COLOR_GRID = Color.parseColor("#CCCCCC")      // 统一表格框细线
        // Dark color used for the 1 px left separator lines.
        val COLOR_GRID_DARK = Color.parseColor("#333333") // 左侧深色分隔线

        // ===== 期号：占满表头两行 =====
        val issueTv = findViewById<TextView>(R.id.headerIssue)
        (issueTv.layoutParams as LinearLayout.LayoutParams).apply {
            width = labelColW; weight = 0f; height = headerTotalH
        }.also { issueTv.layoutParams = it }
        issueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)

        // ===== 开奖号码 =====
        val lotteryNums = findViewById<LinearLayout>(R.id.headerLotteryNums)
        (lotteryNums.layoutParams as LinearLayout.LayoutParams).apply {
            width = numColW; weight = 0f; height = headerTotalH
        }.also { lotteryNums.layoutParams = it }
        // The first child is the title cell above the digit row; its height plus numRow's rowH
        // equals headerTotalH.
        lotteryNums.getChildAt(0)?.let { tv ->
            (tv.layoutParams as LinearLayout.LayoutParams).apply {
                height = rowH + remainder
            }.also { tv.layoutParams = it }
        }
        val numRow = findViewById<LinearLayout>(R.id.headerNumRow)
        (numRow.layoutParams as LinearLayout.LayoutParams).apply {
            height = rowH
        }.also { numRow.layoutParams = it }
        fillHeaderNumRow(numRow, textSizePx, COLOR_GRID)

        // ===== 和值列 =====
        val sumView = findViewById<View>(R.id.headerSum)
        (sumView.layoutParams as LinearLayout.LayoutParams).apply {
            width = hotColdW; weight = 0f; height = headerTotalH
        }.also { sumView.layoutParams = it }
        // The dark layer fills the whole cell while the white stroked layer is inset 1 px on the
        // left, which leaves a 1 px dark line at the left edge.
        val sumBg = android.graphics.drawable.LayerDrawable(arrayOf(
            android.graphics.drawable.GradientDrawable().apply { setColor(COLOR_GRID_DARK) },
            android.graphics.drawable.GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, COLOR_GRID) }
        )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
        sumView.background = sumBg

        // ===== 和尾列 =====
        val sumTailView = findViewById<View>(R.id.headerSumTail)
        (sumTailView.layoutParams as LinearLayout.LayoutParams).apply {
            width = hotColdW; weight = 0f; height = headerTotalH
        }.also { sumTailView.layoutParams = it }
        val sumTailBg = android.graphics.drawable.LayerDrawable(arrayOf(
            android.graphics.drawable.GradientDrawable().apply { setColor(COLOR_GRID_DARK) },
            android.graphics.drawable.GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, COLOR_GRID) }
        )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
        sumTailView.background = sumTailBg

        // ===== 走势名称行 =====
        val trendNameRow = findViewById<LinearLayout>(R.id.headerTrendNameRow)
        (trendNameRow.layoutParams as LinearLayout.LayoutParams).apply {
            // Takes the remainder, matching the number column's title cell.
            height = rowH + remainder
        }.also { trendNameRow.layoutParams = it }

        // ===== 和值走势数字行：46个独立TextView（每个单元格完整边框）=====
        val sumCols = findViewById<LinearLayout>(R.id.headerTrendNumberRow)
        (sumCols.layoutParams as LinearLayout.LayoutParams).apply {
            height = rowH
        }.also { sumCols.layoutParams = it }
        findViewById<LinearLayout>(R.id.headerSumTrend).let { container ->
            (container.layoutParams as LinearLayout.LayoutParams).apply {
                width = sumColW; weight = 0f
            }.also { container.layoutParams = it }
            // Cleared first so repeated setupDisplay calls do not add another 46 cells each time.
            container.removeAllViews()
            val sumTextSize = textSizePx * 0.75f  // 46列字体略小
            val sumBgColor = Color.parseColor("#FFFFFF")  // 白底
            // 46 cells cover sums 0 to 45, the largest sum of five digits being 5 × 9.
            for (i in 0 until 46) {
                val isFirst = i == 0
                container.addView(TextView(this).apply {
                    // Width 0 with weight 1 gives each cell an equal share of sumColW.
                    layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
                    gravity = Gravity.CENTER
                    text = i.toString()
                    setTextColor(Color.parseColor("#D32F2F"))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, sumTextSize)
                    setTypeface(null, android.graphics.Typeface.NORMAL)
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)

                    // 字体自适应：确保数字在格子内完整显示（每格=sumColW/46）
                    val cellW = sumColW.toFloat() / 46
                    val paint = android.graphics.Paint().apply { textSize = sumTextSize }
                    val numW = paint.measureText(i.toString())
                    val available = cellW * 0.88f
                    // Only squeezes horizontally, with no change to the text size: if "45"
                    // measures 30 px in a 28.04 px cell (24.68 px usable), textScaleX becomes
                    // 24.68 / 30 ≈ 0.82.
                    if (numW > available && numW > 0f) {
                        textScaleX = available / numW
                    }

                    // Only the first cell gets the dark left separator, using the same layering as
                    // the sum column.
                    background = if (isFirst) {
                        val cellFill = android.graphics.drawable.GradientDrawable().apply {
                            setColor(sumBgColor); setStroke(1, COLOR_GRID)
                        }
                        val line = android.graphics.drawable.GradientDrawable().apply {
                            setColor(COLOR_GRID_DARK)
                        }
                        android.graphics.drawable.LayerDrawable(arrayOf(line, cellFill)).apply {
                            setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
                        }
                    } else {
                        android.graphics.drawable.GradientDrawable().apply {
                            setColor(sumBgColor); setStroke(1, COLOR_GRID)
                        }
                    }
                })
            }
        }

        // ===== 和尾走势数字行：10个独立TextView =====
        findViewById<LinearLayout>(R.id.headerSumTailTrend).let { container ->
            (container.layoutParams as LinearLayout.LayoutParams).apply {
                width = sumTailW; weight = 0f
            }.also { container.layoutParams = it }
            // Cleared first, as in the sum row, so repeated setups do not add cells again.
            container.removeAllViews()
            val sumTailBgColor = Color.parseColor("#FFF8E1")  // 和尾背景色（淡黄）
            // Ten cells for tail digits 0 to 9.
            for (i in 0 until 10) {
                val isFirst = i == 0
                container.addView(TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
                    gravity = Gravity.CENTER
                    text = i.toString()
                    setTextColor(Color.parseColor("#1976D2"))
                    // Unlike the sum row, tail cells use the full header text size with no width
                    // check.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                    setTypeface(null, android.graphics.Typeface.NORMAL)
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = if (isFirst) {
                        val cellFill = android.graphics.drawable.GradientDrawable().apply {
                            setColor(sumTailBgColor); setStroke(1, COLOR_GRID)
                        }
                        val line = android.graphics.drawable.GradientDrawable().apply {
                            setColor(COLOR_GRID_DARK)
                        }
                        android.graphics.drawable.LayerDrawable(arrayOf(line, cellFill)).apply {
                            setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
                        }
                    } else {
                        android.graphics.drawable.GradientDrawable().apply {
                            setColor(sumTailBgColor); setStroke(1, COLOR_GRID)
                        }
                    }
                })
            }
        }

        // ===== 走势列：和值走势+和尾走势 合并容器 =====
        (trendNameRow.parent as LinearLayout).let { trendParent ->
            (trendParent.layoutParams as LinearLayout.LayoutParams).apply {
                // Width equals both trend containers together, so the name row above spans both.
                width = sumColW + sumTailW; weight = 0f; height = headerTotalH
            }.also { trendParent.layoutParams = it }
        }

        // ===== headerContainer 高度 = 表头总高度 =====
        // headerContainer 也要锁定高度，防止 weight 残留干扰
        (findViewById<LinearLayout>(R.id.headerContainer).layoutParams as LinearLayout.LayoutParams).apply {
            // Locked to headerTotalH with weight 0 so the container does not stretch beyond the
            // computed header.
            height = headerTotalH; weight = 0f
        }.also { findViewById<LinearLayout>(R.id.headerContainer).layoutParams = it }
    }

    /**
     * Rebuilds five equal cells labelled 1 to 5; cell i takes POSITION_COLORS[i].
     */
    private fun fillHeaderNumRow(
        headerNumRow: LinearLayout,
        textSizePx: Float,
        COLOR_GRID: Int
    ) {
        headerNumRow.removeAllViews()
        val posNames = arrayOf("1", "2", "3", "4", "5")
        for (i in 0 until 5) {
            headerNumRow.addView(TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, -1, 1f) // -1=MATCH_PARENT
                text = posNames[i]
                gravity = Gravity.CENTER
                setTextColor(POSITION_COLORS[i])
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTypeface(null, android.graphics.Typeface.NORMAL)
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = GradientDrawable().apply {
                    setColor(Color.WHITE); setStroke(1, COLOR_GRID)
                }
            })
        }
    }

    /**
     * Hot and cold values for each of the five digit positions, for the sum and for the sum's last
     * digit.
     */
    data class HotColdAll(
        val hotDigits: IntArray, val coldDigits: IntArray,
        val hotSum: Int, val coldSum: Int,
        val hotSumTail: Int, val coldSumTail: Int
    )

    /**
     * For each position, hot is the most frequent digit, with ties going to the one seen latest,
     * and cold is the least frequent, with ties going to the one seen earliest. Unseen digits keep
     * last index -1, so among those a stable sort picks the smallest. Example: digits 3, 5, 3 make
     * 3 hot and 0 cold. Each item needs at least five numbers in 0..9, or the array indexing
     * fails.
     */
    private fun calculateHotCold(data: List<PlData>): HotColdAll {
        val digMax = 10
        val digFreq = Array(5) { IntArray(digMax) }
        val digLast = Array(5) { IntArray(digMax) { -1 } }
        data.forEachIndexed { idx, item ->
            for (pos in 0 until 5) {
                val d = item.numbers[pos]
                digFreq[pos][d]++; digLast[pos][d] = idx
            }
        }
        val hotDigits = IntArray(5) { pos ->
            (0..9).sortedWith(compareByDescending<Int> { digFreq[pos][it] }.thenByDescending { digLast[pos][it] }).first()
        }
        val coldDigits = IntArray(5) { pos ->
            (0..9).sortedWith(compareBy<Int> { digFreq[pos][it] }.thenBy { digLast[pos][it] }).first()
        }

        val sumFreq = IntArray(46)
        val sumLast = IntArray(46) { -1 }
        data.forEachIndexed { idx, item ->
            val s = item.numbers.sum().coerceIn(0, 45)
            sumFreq[s]++; sumLast[s] = idx
        }
        val hotSum = (0..45).sortedWith(compareByDescending<Int> { sumFreq[it] }.thenByDescending { sumLast[it] }).first()
        val coldSum = (0..45).sortedWith(compareBy<Int> { sumFreq[it] }.thenBy { sumLast[it] }).first()

        val sumTailMax = 10
        val sumTailFreq = IntArray(sumTailMax)
        val sumTailLast = IntArray(sumTailMax) { -1 }
        data.forEachIndexed { idx, item ->
            val st = (item.numbers.sum() % 10).coerceIn(0, 9)
            sumTailFreq[st]++; sumTailLast[st] = idx
        }
        /**
         * Same tie rules as for the position digits.
         */
        val hotSumTail = (0..9).sortedWith(compareByDescending<Int> { sumTailFreq[it] }.thenByDescending { sumTailLast[it] }).first()
        val coldSumTail = (0..9).sortedWith(compareBy<Int> { sumTailFreq[it] }.thenBy { sumTailLast[it] }).first()

        return HotColdAll(hotDigits, coldDigits, hotSum, coldSum, hotSumTail, coldSumTail)
    }

    companion object {
        /**
         * Tag for this activity's debug logs.
         */
        private const val TAG = "Pl5Activity5"
        private const val LOTTERY_KEY = "pl5"
        private const val MAX_DISPLAY_ROWS = 40
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val SUM_COLUMNS = 46
        private const val SUMTAIL_COLUMNS = 10
        /**
         * One color per digit position, indexed 0 to 4; fillHeaderNumRow colors the header cells
         * with it.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"), Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2")
        )
    }
}

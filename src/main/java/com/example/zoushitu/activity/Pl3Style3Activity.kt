/*
 * Draws a fixed-height, non-scrolling trend chart of recent pick-3 draws. It has an issue column,
 * six narrow columns and forty 0-9 digit cells: one block each for the three positions and one for
 * the sum tail. onCreate checks the license, wires up the views and calls loadData, whose
 * loadWithCache extension passes sorted lists to setupDisplay. Real sizes exist only after layout,
 * so a list that arrives earlier waits in pendingData until the measured width and height are
 * stored. setupDisplay derives row height and column widths from those sizes, rebuilds the header
 * with createHeader and digitRow, computes hot and cold statistics for a new adapter, and gives
 * the rows to the line view and the footer helper.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.Pl3Style3Adapter
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.Pl3BottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.PlLine3Style3View

import kotlinx.coroutines.launch

/**
 * 排三 - 样式3：和尾走势（百/十/个 0-9 走势 + 和尾走势，豹子红、对子橙）
 */
class Pl3Style3Activity : BaseLotteryActivity() {

    /**
     * Passed to loadWithCache as the cache key, so this chart's cached draws are stored in
     * cache_pl3.json.
     */
    override val lotteryKey = "pl3"

    companion object {
        private const val TAG = "Pl3Style3Activity"
        /**
         * Upper bound on data rows, whatever the screen height or configured row count.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Smallest row height, used only to estimate how many rows fit. The real row height comes
         * from dividing the available height.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
    }

    private lateinit var tvDate: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Stays null when onCreate stops at the license check, which is why onDestroy calls destroy
     * through a safe call.
     */
    private var bottomBarHelper: Pl3BottomBarHelper? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * Public because loadWithCache is an extension function and can only reach non-private
     * members. Holds a sorted list that arrived before the layout was measured.
     */
    var pendingData: List<PlData>? = null
    /**
     * Once true, setupDisplay can run. Before that, realContentWidth and realContentHeight are
     * still 0 and every size derived from them would be wrong.
     */
    var isLayoutMeasured = false
    /**
     * Measured width of contentLayout in px. Every column width in setupDisplay is a share of it.
     */
    var realContentWidth = 0
    var realContentHeight = 0
    /**
     * Written from the network response in loadWithCache. loadBannerImages compares it by list
     * equality with the flipper's tag to avoid reloading the same images.
     */
    var bannerImgs: List<*>? = null  // Banner图片列表，从云端获取

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Without an active local license the activity closes before any view is set up.
        if (!checkAuth()) { finish(); return }
        setContentView(R.layout.activity_pl3_style3)
        setupQrOverlay()

        // 获取加载层控件
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay is shown before any data work. setupDisplay, an empty list or a failed load
        // with no cache hides it again.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        // Must come after tvDate is assigned, because the default title style starts the clock on
        // tvDate, a lateinit field that throws if read while unset.
        applyTitleStyle()
        recyclerView = findViewById(R.id.recyclerView)
        // 禁止RecyclerView滑动
        recyclerView.layoutManager = ContentLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        // With no item animator, rows appear at once without change animations when a refresh
        // swaps in a new adapter.
        recyclerView.itemAnimator = null
        // The footer helper is only created here. It gets rows and a row height later, in
        // setupDisplay.
        bottomBarHelper = Pl3BottomBarHelper(this, findViewById(R.id.footerBar), this)
        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Real sizes are only known after layout. The listener removes itself on the first
        // non-zero size, so it runs once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(ContentLayoutListener(contentLayout, this))

        // Starts the cache-then-network load. If data comes back before layout, it waits in
        // pendingData.
        loadData()
    }

    /**
     * Tears down the footer helper and the auto-refresh scheduled by loadWithCache.
     */
    override fun onDestroy() { super.onDestroy(); bottomBarHelper?.destroy(); AutoRefreshHelper.cancel() }

    /** 应用Banner配置（在Layout测量完成后调用） */

    fun applyBannerConfig() {
        // Returns without doing anything when the layout has no bannerFlipper.
        val viewFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            // In half mode the banner takes 35% of the measured content height and loses its
            // weight, so the rows get the rest.
            val h = (realContentHeight * 0.35f).toInt()
            val p = viewFlipper.layoutParams as LinearLayout.LayoutParams
            p.height = h
            p.weight = 0f
            viewFlipper.layoutParams = p
            viewFlipper.visibility = View.VISIBLE

            Log.d(TAG, "Banner高度设置: $h, bannerImgs=${bannerImgs?.size}")

            // 加载Banner图片
            if (!bannerImgs.isNullOrEmpty()) {
                // Images load here only if a fetch has already filled bannerImgs. Otherwise
                // loadWithCache loads them after its own fetch.
                loadBannerImages(viewFlipper)
            }
        } else {
            // Any mode other than "half" hides the flipper and zeroes its height and weight, so it
            // takes no room in contentLayout.
            viewFlipper.visibility = View.GONE
            val p = viewFlipper.layoutParams as LinearLayout.LayoutParams
            p.height = 0
            p.weight = 0f
            viewFlipper.layoutParams = p
        }
    }

    /** 加载Banner图片 */

    fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        // Copied to a local because bannerImgs is a mutable property, so the null check would not
        // smart-cast it for the code below.
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            // Without images, one dark placeholder is added only if the flipper is empty.
            if (flipper.childCount == 0) {
                val iv = ImageView(this)
                iv.setBackgroundColor(Color.parseColor("#1A1A2E"))
                iv.layoutParams = ViewGroup.LayoutParams(-1, -1)
                flipper.addView(iv)
            }
            return
        }

        // 防止重复加载：已显示同一组图片则跳过，占位图或旧图片则换掉
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Stops the rotation and drops the placeholder or the previous images before the new set
        // is added. The tag then records which list is shown, so the same list is skipped next
        // time.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs

        // 使用Glide加载网络图片
        imgs.forEach { url ->
            val iv = ImageView(this)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = ViewGroup.LayoutParams(-1, -1)
            flipper.addView(iv)
            // Each view is added before Glide fills it, so the flipper's children follow the URL
            // order even while images are loading. Black shows during loading and dark gray on
            // error.
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // Flipping starts only when there are at least two images, switching every 4000 ms with a
        // fade.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /** 应用标题风格 */

    private fun applyTitleStyle() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitle = findViewById<View>(R.id.fancyTitleBar)
        val titleStyle = displayConfig.titleStyle
        // Leads to exactly one of three states: the fancy title with its own clock, no title and
        // no clock, or the plain title with the clock on tvDate.
        when (titleStyle) {
            "fancy" -> {
                // 隐藏普通标题，显示fancy标题
                titleBar?.visibility = View.GONE
                fancyTitle?.visibility = View.VISIBLE
                // 更新fancyTitle中的标签为"样式3"
                val tvStyleInfo = findViewById<TextView>(R.id.tvFancyStyleInfo)
                tvStyleInfo?.text = "样式3"
                // 启动fancyTitle的时钟（使用tvDate_fan字段）
                val tvDateFan = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = ClockTextHelper.start(this, tvDateFan)
            }
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitle?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitle?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    /** 根据软件配置控制推荐区域显示/隐藏 */
    private fun applyRecommendVisibility() {
        // Footer children at index 2 and 3 are hidden by position, so the footer layout order
        // matters here.
        if (!displayConfig.showRecommend) {
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) {
                footerBar.getChildAt(2).visibility = View.GONE
                if (footerBar.childCount > 3) footerBar.getChildAt(3).visibility = View.GONE
            }
        }
    }

    /**
     * Licensed only when a local license exists and its status is exactly "active". A missing
     * license or any other status fails.
     */
    private fun checkAuth(): Boolean {
        val info = AuthManager.getLocalLicense(this)
        return info != null && info.status == "active"
    }

    /** 缓存优先，再取网络（Pl3Style3ActivityLoadWithCache.kt） */
    fun loadData() {
        // Runs in lifecycleScope, so the load is tied to this activity's lifecycle. The
        // auto-refresh callback in loadWithCache calls this method again.
        lifecycleScope.launch { loadWithCache(lotteryKey) }
    }

    /**
     * Runs only after measuring, either directly from loadWithCache or from pendingData once sizes
     * are known. Each call rebuilds the header, adapter and container heights from scratch.
     */
    fun setupDisplay(allData: List<PlData>) {
        val sw = realContentWidth
        val sh = realContentHeight
        val density = resources.displayMetrics.density

        // 标题高度（考虑fancyTitle）
        val titleH = run {
            val tb = findViewById<View>(R.id.titleBar)
            val ft = findViewById<View>(R.id.fancyTitleBar)
            // Before the first layout the bars report height 0, so fixed dp estimates are used
            // instead: 50 for the title, 56 for the fancy title and 48 for the footer.
            if (tb.visibility != View.GONE) { if (tb.height > 0) tb.height else (50 * density).toInt() }
            else if (ft != null && ft.visibility == View.VISIBLE) { if (ft.height > 0) ft.height else (56 * density).toInt() }
            else 0
        }
        val fH = findViewById<View>(R.id.footerBar).let { v -> if (v.height > 0) v.height else (48 * density).toInt() }

        // Banner高度
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        // 可用高度
        val avail = sh - bannerH - titleH - fH
        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()

        // 自动计算最大行数
        val autoMaxRows = ((avail / minRowHPx) - 2 - 2).coerceAtMost(MAX_DISPLAY_ROWS)
        val configRows = displayConfig.displayRows

        // 实际显示行数：优先用配置行数，但不能超过自动计算的最大值
        // 这样确保：1) 配置少行时每行够高来充满界面；2) 配置多行时如果放不下则最多显示到自动计算的行数
        val dataRows = if (configRows > 0) minOf(configRows, autoMaxRows).coerceAtLeast(1) else autoMaxRows.coerceAtLeast(1)

        // Never more rows than draws exist. takeLast keeps the newest draws because loadWithCache
        // sorts the list by issue number, oldest first.
        val dataCount = minOf(allData.size, dataRows).coerceAtLeast(1)
        val displayData = allData.takeLast(dataCount)
        // The 4 extra rows are the 2-row header plus the 2 rows that dataHeight adds below the
        // data, so all the rows together fill avail.
        val totalRows = dataCount + 2 + 2
        // Integer division. In the 13-row example, 884 / 17 gives 52 px with rem 0.
        val rowH = avail / totalRows
        // Pixels left over from the integer division go to the header. For example, 900 px over 17
        // rows gives rowH 52 and rem 16.
        val rem = avail - rowH * totalRows

        Log.d(TAG, "★ 配置: showMissCount=${displayConfig.showMissCount} rows=$configRows(实际=$dataCount) screen=${displayConfig.screenMode}")

        // 列宽
        val issueW = (sw * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        // Each of the six fixed columns (百, 十, 个, sum, sum tail and span, sized in createHeader)
        // is 2.8% of the width within 16..40 dp. That is 53 px in the same example, so totalFixedW
        // is 318.
        val coW = (sw * 0.028f).toInt().coerceIn((16 * density).toInt(), (40 * density).toInt())
        val totalFixedW = coW * 6
        // Everything left after the issue column and the fixed columns goes to digit cells. In the
        // example, 1920 - 67 - 318 = 1535 px, so cellW is about 38.4 px.
        val numColW = sw - issueW - totalFixedW
        // There are 40 numbered cells: 百, 十, 个 and the sum tail, 0..9 each, matching the header
        // groups in createHeader.
        val cellW = numColW / 40f

        // 按行高比例计算字号
        val cellTextPx = rowH * 0.88f
        // Font sizes follow rowH. At 52 px, cells get 45.76 px text and the header 31.2 px.
        val headerTextPx = rowH * 0.60f

        // The header is rebuilt on every call with the same rowH, rem and widths that the adapter
        // receives, so header and data columns line up.
        createHeader(headerTextPx, cellW, issueW, coW, rowH, rem)

        // Statistics cover displayData only, so hot and cold values describe the visible rows, not
        // the whole fetched list.
        val trend = calculateHotCold(displayData)

        // 创建Adapter
        val adapter = Pl3Style3Adapter(
            displayData, trend, cellTextPx, cellW, rowH, issueW, coW, displayConfig.showMissCount
        ) { findViewById<PlLine3Style3View>(R.id.lineView)?.invalidate() }
        recyclerView.adapter = adapter

        // 设置数据区容器高度（固定，不能超过配置高度）
        val dataHeight = (dataCount + 2) * rowH
        // The frame holds the data rows plus two more rows. Together with the header's 2 * rowH +
        // rem, the total is exactly avail: 104 + 0 + 15 * 52 = 884.
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        dataFrame.layoutParams = (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            height = dataHeight
            weight = 0f  // 禁用权重
        }
        // 同步设置RecyclerView的高度，与dataFrame保持一致
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = dataHeight
        }

        // 滚动到最后（显示最新数据）

        recyclerView.post {
            // Posted so the scroll and line view setup run after the new adapter has been laid
            // out. The line view reads row positions from the RecyclerView.
            recyclerView.scrollToPosition(displayData.size - 1)

            // 设置LineView并实时同步位置
            findViewById<PlLine3Style3View>(R.id.lineView)?.apply {
                setRecyclerView(this@Pl3Style3Activity.recyclerView)
                setData(displayData)
                post { invalidate() }
            }
        }

        // The footer helper gets the same rows and row height as the chart.
        bottomBarHelper?.setup(displayData, rowH)

        // Called last, so the overlay fades only after the header, adapter and heights are all
        // set.
        hideLoading()
    }  // end setupDisplay

    /** 初始化头部视图 */

    private fun createHeader(
        headerPx: Float,
        cellW: Float,
        issueW: Int,
        coW: Int,
        rowH: Int,
        rem: Int
    ) {
        // 总高度 = 2行 + 余数
        val totalH = rowH * 2 + rem

        // 第一行头部：高度 = 总高度
        val headI = findViewById<BorderTextView>(R.id.headerIssue)
        (headI.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueW
            // Every tall header cell gets totalH, so the leftover rem pixels go to the header and
            // not to the data rows.
            height = totalH
            weight = 0f
        }
        // The newline stacks the two characters in the narrow issue column.
        headI.text = "期\n号"
        headI.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerPx)
        headI.gravity = Gravity.CENTER
        headI.includeFontPadding = false
        headI.setPadding(0, 0, 0, 0)
        headI.requestLayout()

        // 百十个列表头 - 第一行，高度 = 总高度，颜色调整
        listOf(
            R.id.headerNum1Label to Pair("百", "#D32F2F"),
            R.id.headerNum2Label to Pair("十", "#1976D2"),
            R.id.headerNum3Label to Pair("个", "#7B1FA2")
        ).forEach { (id, st) ->
            val v = findViewById<BorderTextView>(id)
            (v.layoutParams as LinearLayout.LayoutParams).apply {
                // The same coW is passed to the adapter, which keeps these header cells as wide as
                // the fixed columns in each row.
                width = coW
                height = totalH
                weight = 0f
            }
            v.text = st.first
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerPx)
            v.setTextColor(Color.parseColor(st.second))
            v.gravity = Gravity.CENTER
            v.includeFontPadding = false
            v.setPadding(0, 0, 0, 0)
            v.requestLayout()
        }

        // 和值列表头 - 第一行，橙色文字
        (findViewById<BorderTextView>(R.id.headerSumLabel).layoutParams as LinearLayout.LayoutParams).apply {
            width = coW
            height = totalH
            weight = 0f
        }
        findViewById<BorderTextView>(R.id.headerSumLabel).apply {
            text = "和\n值"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, headerPx)
            setTextColor(Color.parseColor("#FF6D00"))
            gravity = Gravity.CENTER
            requestLayout()
        }

        (findViewById<BorderTextView>(R.id.headerSumTailLabel).layoutParams as LinearLayout.LayoutParams).apply {
            width = coW
            height = totalH
            weight = 0f
        }
        findViewById<BorderTextView>(R.id.headerSumTailLabel).apply {
            text = "和\n尾"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, headerPx)
            setTextColor(Color.parseColor("#00796B"))
            gravity = Gravity.CENTER
            requestLayout()
        }

        (findViewById<BorderTextView>(R.id.headerSpanLabel).layoutParams as LinearLayout.LayoutParams).apply {
            width = coW
            height = totalH
            weight = 0f
        }
        findViewById<BorderTextView>(R.id.headerSpanLabel).apply {
            text = "跨\n度"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, headerPx)
            setTextColor(Color.parseColor("#388E3C"))
            gravity = Gravity.CENTER
            requestLayout()
        }

        // 总容器 headerContainer: 高度 = 总高度
        findViewById<LinearLayout>(R.id.headerContainer).apply {
            // Height is set on the existing layoutParams without a cast, so this works whatever
            // the container's parent type is.
            layoutParams.height = totalH
            requestLayout()
        }
        // 百/十/个 0-9 表头：标签行 rowH + rem，号码行 rowH
        val posLabels = listOf("百位", "十位", "个位")
        val posColors = listOf("#D32F2F", "#1976D2", "#7B1FA2").map { Color.parseColor(it) }
        val posBgColors = listOf("#FFFFFF", "#E3F2FD", "#FFFFFF").map { Color.parseColor(it) }
        listOf(
            R.id.h1_pos1_label to R.id.h2_pos1_nums,
            R.id.h1_pos2_label to R.id.h2_pos2_nums,
            R.id.h1_pos3_label to R.id.h2_pos3_nums
        ).forEachIndexed { pos, (labelId, numsId) ->
            findViewById<TextView>(labelId).apply {
                // The label row takes rowH + rem and the number row takes rowH, so each stacked
                // group adds up to totalH, the height of the tall headers beside it.
                layoutParams.height = rowH + rem
                text = posLabels[pos]
                setTextSize(TypedValue.COMPLEX_UNIT_PX, headerPx)
                setTextColor(posColors[pos])
                gravity = Gravity.CENTER
                requestLayout()
            }
            findViewById<LinearLayout>(numsId).apply {
                layoutParams.height = rowH
                // digitRow clears the row before filling it, so repeated refreshes do not add
                // extra cells.
                digitRow(this, headerPx, cellW, posColors[pos], posBgColors[pos])
            }
        }

        // 和尾走势表头的标签行与号码行
        findViewById<LinearLayout>(R.id.headerSumTailTrendLabelRow).apply {
            layoutParams.height = rowH + rem
            requestLayout()
        }
        // The sum-tail group is the fourth 0..9 block and completes the 40 cells counted in
        // setupDisplay. Its rows use the same rowH + rem and rowH split.
        findViewById<LinearLayout>(R.id.headerSumTailTrendNumberRow).apply {
            layoutParams.height = rowH
            requestLayout()
        }
        // 和尾遗漏头部：青绿色文字、青绿色背景
        digitRow(findViewById(R.id.headerSumTailTrend), headerPx, cellW,
            Color.parseColor("#00796B"), Color.parseColor("#E0F2F1"))
    }  // end createHeader

    /** 表头一组 0-9 号码格（首格左侧深色边线）；每次刷新先清空再重建 */
    private fun digitRow(row: LinearLayout, headerPx: Float, cellW: Float, textColor: Int, bgColor: Int) {
        val borderColor = Color.parseColor("#CCCCCC")
        val darkBorderColor = Color.parseColor("#333333")
        row.removeAllViews()
        val paint = Paint().apply {
            textSize = headerPx
            typeface = Typeface.DEFAULT_BOLD
        }
        // Width of a bold "0" at header size. It is scaled to 88% of cellW so digits fill narrow
        // cells. Example: cellW 38.4 gives a target of 33.8, and a 20 px digit gives scaleX 1.69,
        // inside the 0.3..2 clamp.
        val oneDigitW = paint.measureText("0")
        val targetW = cellW * 0.88f
        val headerScaleX = (targetW / oneDigitW).coerceIn(0.3f, 2f)

        for (value in 0 until 10) {
            val border = GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, borderColor)
            }
            // The first cell lays its bordered background over a dark layer inset 1 px from the
            // left. This leaves a 1 px dark line that separates one digit group from the next.
            val bg: Drawable = if (value == 0) {
                LayerDrawable(arrayOf(
                    GradientDrawable().apply { setColor(darkBorderColor) },
                    border
                )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
            } else {
                border
            }

            BorderTextView(this).apply {
                // Equal weights with zero width split the row evenly, so cellW affects only the
                // text scale, not the cell width.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = value.toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, headerPx)
                setTextColor(textColor)
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = bg
                textScaleX = headerScaleX
            }.also { row.addView(it) }
        }
    }

    /**
     * Counts digits per position, sums, sum tails and spans over the shown rows, and packs the
     * most and least frequent values into the adapter's statistics object.
     */
    private fun calculateHotCold(data: List<PlData>): Pl3Style3Adapter.HotColdPl3S3 {
        // Count of each digit 0..9 for each of the three positions.
        val posF = Array(3) { IntArray(10) }
        // Holds the last index where each digit appeared; -1 means it never appeared in the shown
        // data.
        val posL = Array(3) { IntArray(10) { -1 } }
        // 28 buckets, one for each sum 0..27.
        val sumF = IntArray(28)
        val stF = IntArray(10)
        val spF = IntArray(10)  // 跨度频率统计

        // idx follows displayData from oldest to newest, so a larger idx means a more recent draw.
        data.forEachIndexed { idx, item ->
            val nums = item.pl3Numbers
            for (pos in 0 until 3) {
                val num = nums[pos]
                // Digits outside 0..9 are left out of the counts.
                if (num in 0..9) { posF[pos][num]++; posL[pos][num] = idx }
            }
            // Sum and span are clamped into their array range, so out-of-range values count toward
            // the end buckets.
            sumF[item.pl3Sum.coerceIn(0, 27)]++
            stF[item.pl3SumTail]++
            spF[item.pl3Span.coerceIn(0, 9)]++  // 统计跨度
        }

        // 热码：频率降序，最近出现优先
        val h = IntArray(3) { pos -> (0..9).sortedWith(compareByDescending<Int> { posF[pos][it] }.thenByDescending { posL[pos][it] }).first() }
        // 冷码：频率升序，最近出现靠后，号码升序
        val c = IntArray(3) { pos -> (0..9).sortedWith(compareBy<Int> { posF[pos][it] }.thenBy { posL[pos][it] }).first() }

        // 和尾热3冷3
        val st3Top = (0..9).sortedWith(compareByDescending<Int> { stF[it] }).take(3).toSet()
        // Both sorts are stable and use counts only, so ties keep digit order. With all counts
        // zero, both sets are {0, 1, 2}, and the two sets can overlap.
        val st3Bot = (0..9).sortedWith(compareBy<Int> { stF[it] }).take(3).toSet()

        // 和值、和尾出现最多与最少的值
        val sumZhishu = (0..27).maxByOrNull { sumF[it] } ?: 0
        // minByOrNull and maxByOrNull return the first extreme, so ties go to the smallest value.
        // With no data, every result is 0.
        val sumZhongshu = (0..27).minByOrNull { sumF[it] } ?: 0
        val sumTailZhishu = (0..9).maxByOrNull { stF[it] } ?: 0
        val sumTailZhongshu = (0..9).minByOrNull { stF[it] } ?: 0

        // 跨度出现最多与最少的值
        val spanZhishu = (0..9).maxByOrNull { spF[it] } ?: 0
        val spanZhongshu = (0..9).minByOrNull { spF[it] } ?: 0

        // h and c hold one digit per position. Hot sorts by count descending, then latest index;
        // cold sorts by count ascending, then earliest index, so a digit never seen (index -1)
        // wins cold. Example: digits 3 and 7 both seen 5 times, last at rows 10 and 12, make 7
        // hot.
        return Pl3Style3Adapter.HotColdPl3S3(h, c, st3Top, st3Bot,
            sumZhishu, sumZhongshu, sumTailZhishu, sumTailZhongshu, spanZhishu, spanZhongshu)
    }

    // ==================== 加载动画 ====================

    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        // Returns at once when the layout had no loading overlay.
        val overlay = loadingOverlay ?: return
        // Alpha is reset to 1 after the fade so the next showLoading makes the overlay visible at
        // full opacity.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }
}

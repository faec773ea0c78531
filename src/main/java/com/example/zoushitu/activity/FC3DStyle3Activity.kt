/*
 * Shows a trend table of recent three-digit draws, with a header row, a row list, a line overlay,
 * a footer summary, per-position recommendations and an optional image banner. onCreate checks the
 * local license, shows a loading overlay and waits for the first global layout with a non-zero
 * size to record the real content size. Only then can setupDisplay turn that size into row heights
 * and cell widths, and it also renders any pendingData stored before that pass. setupDisplay sizes
 * the header, adapter, data frame and line layer from one shared baseRowH, so their heights add up
 * to the available area. updateFooterInfo works independently from raw draw records to fill the
 * prize, sales and recommendation texts.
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
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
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
import com.example.zoushitu.adapter.FC3DStyle3Adapter
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.data.FC3DItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.FC3DStyle3LineView
import kotlinx.coroutines.launch

class FC3DStyle3Activity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "FC3DStyle3Activity"
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val LOTTERY_KEY = "fc3d"
        /**
         * Caps only the row count estimated from screen height; a positive
         * displayConfig.displayRows is used as given.
         */
        private const val MAX_DISPLAY_ROWS = 40


// ================================================================
// ★★★ 各部分宽度比例 ★★★
//
// 说明：这些数值是相对权重，实际宽度 = (权重/总权重) × 总宽度
// ================================================================

        /** 每个号码格子的宽度权重 */
        const val NUM_WEIGHT = 1.0f

        /** 总权重 */
        const val TOTAL_WEIGHT = 51

        /** 每个中文列的相对权重 */
        const val SUM_WEIGHT = 2.0f                 // 和值
        /**
         * Header weights add up to TOTAL_WEIGHT: 3 for the draw-number column, 40 for the four
         * ten-digit zones and 2 each for the four label columns, so 3 + 40 + 8 = 51.
         */
        const val SPAN_WEIGHT = 2.0f                // 跨度
        const val RATIO_WEIGHT = 2.0f               // 大小比/奇偶比

        /**
         * Indexes 0 to 3 colour the four digit zones built in createHeader; indexes 4 and 5 serve
         * only as backgrounds of the sum and span labels.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"),
            Color.parseColor("#388E3C"), Color.parseColor("#FF6D00"), Color.parseColor("#00796B")
        )
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5"),
            Color.parseColor("#E8F5E9"), Color.parseColor("#FFF3E0"), Color.parseColor("#E0F2F1")
        )
        /**
         * Indexed directly by a digit, so callers must pass a value from 0 to 9.
         */
        val CIRCLED = arrayOf("⓪","①","②","③","④","⑤","⑥","⑦","⑧","⑨")
    }

    override val lotteryKey: String = "fc3d"

    // ========== View ==========
    private var tvTime: TextView? = null
    private var tvSales: TextView? = null
    private lateinit var tvDate: TextView

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: FC3DStyle3LineView
    private var titleBar: View? = null

    // 真实可用区域尺寸（扣除所有系统UI）
    private var realContentWidth = 0
    private var realContentHeight = 0
    /**
     * Set once by the first global layout pass with a non-zero size; until then realContentWidth
     * and realContentHeight stay 0.
     */
    var isLayoutMeasured = false
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // The check runs before setContentView, so a failed check finishes the activity without
        // inflating or loading anything.
        if (!checkAuth()) {
            finish()
            return
        }

        setContentView(R.layout.activity_fc3d_style3)

        setupQrOverlay()  // ★ 添加二维码

        // These must be looked up before showLoading, which silently does nothing while both
        // fields are still null.
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)

        // ★ 遮住数据，等布局测量完再展示
        showLoading()

        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvSales = findViewById(R.id.fc_sales)
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        // Users cannot scroll the table; its position is set only by the scrollToPosition call in
        // setupDisplay.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // 连线同步滚动
        lineView.setRecyclerView(recyclerView)
        // The overlay is drawn separately from the rows, so every scroll offset change must redraw
        // it to keep the lines on their cells.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        applyDisplayConfig()

        val rootLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The listener skips passes that report a zero width or height and removes itself after
        // the first valid one, so the size is recorded only once.
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (rootLayout.width <= 0 || rootLayout.height <= 0) return
                rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // 记录真实可用区域尺寸
                realContentWidth = rootLayout.width
                realContentHeight = rootLayout.height
                isLayoutMeasured = true
                applyBannerConfig()
                // Data that arrived before measurement is cleared before it is rendered, so it is
                // not rendered a second time.
                pendingData?.let {
                    pendingData = null
                    setupDisplay(it)
                }
            }
        })

        // ★ 倒计时
        val tvCountdown = findViewById<TextView>(R.id.tvCountdown)
        // The countdown starts right away and does not depend on the layout measurement.
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.FC3D)

        loadData()
    }

    /**
     * Needs realContentWidth and realContentHeight from the first layout pass; with zeros every
     * derived height would be zero or negative.
     */
    fun setupDisplay(allData: List<FC3DItem>) {
        val cw = realContentWidth; val ch = realContentHeight
        val dm = resources.displayMetrics; val density = dm.density

        val titleBar = findViewById<View>(R.id.titleBar)
        var titleBarH = 0
        // Before the bars are measured their height reads 0, so fixed dp estimates stand in: 50dp
        // for the plain title, 56dp for the fancy title and 44dp for the footer.
        if (titleBar.visibility != View.GONE) {
            titleBarH = if (titleBar.height > 0) titleBar.height
            else (50 * density).toInt()
        } else {
            // ★ 检查 titleStyle
            val fancyBar = findViewById<View>(R.id.fancyTitleBar)
            if (fancyBar != null && fancyBar.visibility == View.VISIBLE) {
                // 吉祥喜庆样式
                titleBarH = if (fancyBar.height > 0) fancyBar.height
                else (56 * density).toInt() // fancy 样式稍高
            }
        }
        val footerBar = findViewById<View>(R.id.footerBar)
        val footerH = if (footerBar.height > 0) footerBar.height
        else (44 * density).toInt()

// ★★★ banner高度独立计算 ★★★
        val bannerH: Int
        // Uses the same 35% of realContentHeight that applyBannerConfig gives the flipper, so the
        // table leaves exactly the banner's height free.
        if (displayConfig.screenMode == "half") {
            bannerH = (realContentHeight * 0.35f).toInt()
            // banner是LinearLayout的独立子视图，已经在LinearLayout中占位
            // 数据表格的可用高度 = 总高度 - banner高度 - 标题 - 底栏
        } else {
            bannerH = 0
        }

// 数据表格可用区域
        val dataAvailH = ch - bannerH - titleBarH - footerH

        // 根据可用高度计算能显示多少期
        val minRowHeight = (MIN_ROW_HEIGHT_DP * density).toInt()
        val availForRows = dataAvailH
        // Four extra rows are kept for the two header rows and the two rows at the bottom of the
        // data frame; a small screen can make this zero or negative, which the coerceAtLeast below
        // raises to 1.
        val estimatedRows = (availForRows / minRowHeight - 4).coerceAtMost(MAX_DISPLAY_ROWS)
        val maxRows = if (displayConfig.displayRows > 0) displayConfig.displayRows else estimatedRows
        // Example at density 2 with 812px available: minRowHeight 52, 812 / 52 = 15, minus 4 gives
        // 11 rows, so with 30 draws only the latest 11 are shown.
        val actualRows = minOf(allData.size, maxRows).coerceAtLeast(1)

        // 只取最新actualRows期
        val displayedData = allData.takeLast(actualRows)
        val totalRows = actualRows + 4
        // Continuing the example: 15 total rows give baseRowH 54 and 812 - 810 = 2px left over,
        // which createHeader adds to the first header row so the heights fill the area exactly.
        val baseRowH = dataAvailH / totalRows
        val remainerH = dataAvailH - baseRowH * totalRows

        // Example: a width of 1920 gives 67px, which falls inside the 36 to 100px range at density
        // 2; leftW 1853 divided by 51 weights makes cellW about 36.3px.
        val issueW = (cw * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        val leftW = cw - issueW
        val cellW = leftW.toFloat() / TOTAL_WEIGHT  // ★★★ 使用权重计算 ★★★
        val textSizePx = baseRowH * 0.7f
        val headerTextSizePx = (baseRowH * 0.65f)

        // The header takes 2 rows plus the leftover pixels and the data frame takes actualRows + 2
        // rows, which together equal dataAvailH.
        createHeader(headerTextSizePx, cellW, issueW, baseRowH, remainerH)

        val hotCold = calculateHotCold(displayedData)
        recyclerView.adapter = FC3DStyle3Adapter(
            displayedData, hotCold, textSizePx, cellW, baseRowH, issueW, displayConfig.showMissCount
        ) { lineView.invalidate() }

        // 设置数据区高度
        val dataFrameH = baseRowH * (actualRows + 2)
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        dataFrame.layoutParams = (dataFrame.layoutParams as LinearLayout.LayoutParams).apply { height = dataFrameH; weight = 0f }

        val rvLp = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvLp.height = dataFrameH
        recyclerView.layoutParams = rvLp

        // 设置连线层高度
        val lp = lineView.layoutParams as FrameLayout.LayoutParams
        lp.height = baseRowH * actualRows
        lineView.layoutParams = lp

        // 滚动到底部 → 配置连线数据 → 首次绘制
        recyclerView.post {
            recyclerView.scrollToPosition(displayedData.size - 1)
            recyclerView.post {
                lineView.setData(displayedData)
                lineView.invalidate()
            }
        }

        // Fades out the overlay shown in onCreate now that the table has its final sizes.
        hideLoading()  // ★ 数据准备好了，显示表格
    }

    /**
     * Position arrays are indexed [position][digit]. The hot values are counts and the cold values
     * are draws since last seen. The sum and span fields hold the most and least frequent value.
     */
    data class HotColdNumbers(
        val hotPos: Array<IntArray>,
        val coldPos: Array<IntArray>,
        val hotZuXuan: IntArray,
        val coldZuXuan: IntArray,
        val hotSum: Int, val coldSum: Int, val hotSpan: Int, val coldSpan: Int
    )

    /**
     * All heights derive from baseRowH, so the header rows line up with the adapter rows built
     * with the same value.
     */
    private fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, baseRowH: Int, remainerH: Int) {
        val step4H = baseRowH * 2 + remainerH  // 第1行(位置)+第2行(号码)

        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        /**
         * Total height is two rows plus the leftover pixels, which matches positionRow + numberRow
         * set below.
         */
        headerContainer.layoutParams.height = step4H
        headerContainer.requestLayout()

        // 期号列：占满高度
        val headerIssue = findViewById<BorderTextView>(R.id.headerIssue)
        (headerIssue.layoutParams as LinearLayout.LayoutParams).apply { width = issueW; height = ViewGroup.LayoutParams.MATCH_PARENT; weight = 0f }
        headerIssue.includeFontPadding = false
        /**
         * Leftover padding would shrink the text area and move the label off the centre of the
         * full-height column.
         */
        headerIssue.setPadding(0, 0, 0, 0)  // ★★★ 强制清除BorderTextView可能残留的padding ★★★
        headerIssue.requestLayout()

        // 开奖号码列：占满高度
        val lotteryNumCol = findViewById<BorderTextView>(R.id.headerLotteryNum)
        (lotteryNumCol.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 3f; height = ViewGroup.LayoutParams.MATCH_PARENT }
        lotteryNumCol.setBorderAndBackground(Color.WHITE)
        lotteryNumCol.requestLayout()

        // 中间区域
        val headerMiddle = findViewById<LinearLayout>(R.id.headerMiddle)
        (headerMiddle.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 40f }
        headerMiddle.requestLayout()

        // 和值/跨度/大小比/奇偶比：占满第1+2行高度
        val headerSumLabel = findViewById<BorderTextView>(R.id.headerSumLabel)
        (headerSumLabel.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = SUM_WEIGHT; height = ViewGroup.LayoutParams.MATCH_PARENT }
        headerSumLabel.setBorderAndBackground(ZONE_BG_COLORS[4])
        headerSumLabel.requestLayout()

        val headerSpanLabel = findViewById<BorderTextView>(R.id.headerSpanLabel)
        (headerSpanLabel.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = SPAN_WEIGHT; height = ViewGroup.LayoutParams.MATCH_PARENT }
        headerSpanLabel.setBorderAndBackground(ZONE_BG_COLORS[5])
        headerSpanLabel.requestLayout()

        val headerBigSmall = findViewById<BorderTextView>(R.id.headerBigSmall)
        (headerBigSmall.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = RATIO_WEIGHT; height = ViewGroup.LayoutParams.MATCH_PARENT }
        headerBigSmall.setBorderAndBackground(Color.WHITE)
        headerBigSmall.requestLayout()

        val headerOddEven = findViewById<BorderTextView>(R.id.headerOddEven)
        (headerOddEven.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = RATIO_WEIGHT; height = ViewGroup.LayoutParams.MATCH_PARENT }
        headerOddEven.setBorderAndBackground(Color.WHITE)
        headerOddEven.requestLayout()

        // ★★★ headerPositionRow + headerNumberRow: 中间区域的第1+2行 ★★★
        val positionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        /**
         * The first row absorbs the leftover pixels so the number row keeps exactly baseRowH, like
         * the data rows.
         */
        positionRow.layoutParams.height = baseRowH + remainerH
        positionRow.requestLayout()
        val numberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        numberRow.layoutParams.height = baseRowH
        numberRow.requestLayout()

        val headerIds = intArrayOf(R.id.header1, R.id.header2, R.id.header3, R.id.headerZuXuan)

        val measurePaint = Paint()
        measurePaint.textSize = textSizePx
        val digitWidth = measurePaint.measureText("0")
        /**
         * Scales the digit so it fills 88% of the cell. Example: cellW 36.3 and a digit 20px wide
         * give 1.6. The result is clamped to between 0.3 and 2.0.
         */
        val maxScaleX = (cellW * 0.88f) / digitWidth
        val fixedTextScaleX = maxScaleX.coerceIn(0.3f, 2.0f)

        /**
         * Each call clears and rebuilds all four zones, so repeated setupDisplay calls do not pile
         * up cells.
         */
        headerIds.forEachIndexed { zoneIdx, headerId ->
            val row = findViewById<LinearLayout>(headerId)
            row.removeAllViews()
            val numColor = ZONE_COLORS[zoneIdx]
            val cellBg = ZONE_BG_COLORS[zoneIdx]
            val numBorderColor = Color.parseColor("#CCCCCC")
            val blackColor = Color.parseColor("#333333")

            for (n in 0..9) {
                val isFirst = n == 0
                // The first cell of a zone has a dark layer under it with the top layer inset 1px
                // from the left, which leaves a 1px dark line marking the zone boundary.
                val bgDrawable = if (isFirst) {
                    val shadow = GradientDrawable().apply { setColor(blackColor) }
                    LayerDrawable(arrayOf(shadow, GradientDrawable().apply { setColor(cellBg); setStroke(1, numBorderColor) })).apply {
                        setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
                    }
                } else {
                    GradientDrawable().apply { setColor(cellBg); setStroke(1, numBorderColor) }
                }
                val cell = BorderTextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = n.toString()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                    setTextColor(numColor)  // ★★★ 彩色号码 ★★★
                    gravity = Gravity.CENTER
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)  // ★★★ 显式清除padding ★★★
                    background = bgDrawable
                    textScaleX = fixedTextScaleX
                }
                row.addView(cell)
            }
        }
    }

    /**
     * All counts cover only the displayed draws, and the returned index is that draw's position in
     * the list, with 0 as the oldest.
     */
    private fun calculateHotCold(data: List<FC3DItem>): HotColdNumbers {
        val hotPos = Array(3) { IntArray(10) { 0 } }; val posLast = Array(3) { IntArray(10) { -1 } }
        val hotZu = IntArray(10) { 0 }; val zuLast = IntArray(10) { -1 }
        val sumCnt = IntArray(28) { 0 }; val spCnt = IntArray(10) { 0 }
        data.forEachIndexed { idx, d ->
            for (p in 0..2) { val v=d.nums.getOrNull(p)?:continue; if(v in 0..9){hotPos[p][v]++;posLast[p][v]=idx} }
            // The set counts a repeated digit once per draw for the combined count.
            d.nums.toSet().forEach { n -> if(n in 0..9){hotZu[n]++;zuLast[n]=idx} }
            // Three digits from 0 to 9 sum to at most 27, hence 28 buckets; the clamp guards
            // malformed input.
            sumCnt[(d.nums.sum()).coerceIn(0,27)]++
            val sp=(d.nums.let{it.maxOrNull()?:0}-d.nums.let{it.minOrNull()?:0}).coerceIn(0,9); spCnt[sp]++
        }
        val last = data.size-1
        // Draws since the digit last appeared. Example: 10 draws, last seen at index 7, gives 9 -
        // 7 = 2; a digit never seen gets the full size, 10.
        val coldPos = Array(3) { p -> IntArray(10){n->if(posLast[p][n]==-1) data.size else last-posLast[p][n]} }
        val coldZu = IntArray(10){n->if(zuLast[n]==-1) data.size else last-zuLast[n]}
        // maxByOrNull and minByOrNull keep the first of equal counts, so ties go to the smaller
        // value, and a value with zero occurrences counts as the least frequent.
        return HotColdNumbers(hotPos,coldPos,hotZu,coldZu,
            (0..27).maxByOrNull{sumCnt[it]}?:0, (0..27).minByOrNull{sumCnt[it]}?:0,
            (0..9).maxByOrNull{spCnt[it]}?:0, (0..9).minByOrNull{spCnt[it]}?:0)
    }

    // ========== 加载动画 ==========
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        // Alpha is reset to 1 after hiding so a later showLoading shows the overlay fully opaque.
        loadingOverlay?.animate()?.alpha(0f)?.setDuration(300)?.withEndAction {
            loadingOverlay?.visibility = View.GONE
            loadingOverlay?.alpha = 1f
        }?.start()
    }

    // ========== 底栏信息 ==========
    fun updateFooterInfo(rawList: List<FC3DData>) {
        // Sorting descending puts the newest issue first, so firstOrNull gives the latest draw and
        // the latest draw with sales.
        val sorted = rawList.sortedByDescending { it.issueNo }
        // An empty list leaves the footer, sales and recommendation texts unchanged.
        val latest = sorted.firstOrNull() ?: return
        val latestItem = latest.toFC3DItem()

        // Keeps the last three digits without leading zeros: an issue ending in 005 shows 5, and
        // one ending in 000 shows 0.
        val issueStr = latest.issueNo.toString().takeLast(3).trimStart('0').let { if (it.isEmpty()) "0" else it }
        val sum = latestItem.nums.sum()
        val maxNum = latestItem.nums.maxOrNull() ?: 0
        val minNum = latestItem.nums.minOrNull() ?: 0
        val span = maxNum - minNum
        val freq = latestItem.nums.groupBy { it }.mapValues { it.value.size }
        // The highest count of any digit decides the label: 2 gives the pair label, 3 the triple
        // label, and distinct digits none.
        val dupCnt = freq.values.maxOrNull() ?: 0
        val typeLabel = when (dupCnt) {
            2 -> "对子"
            3 -> "豹子"
            else -> ""
        }

        val tvPrize = findViewById<TextView>(R.id.tvPrizeInfo)
        val spannableStr = SpannableStringBuilder()
        spannableStr.append("第${issueStr}期 开奖号码: ")
        val nums = latestItem.nums.joinToString(" ")
        val numsStart = spannableStr.length
        spannableStr.append(nums)
        // Repeated numbers and their label are both drawn bold in red.
        if (dupCnt >= 2) {
            spannableStr.setSpan(ForegroundColorSpan(Color.parseColor("#D32F2F")), numsStart, spannableStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStr.setSpan(StyleSpan(Typeface.BOLD), numsStart, spannableStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (typeLabel.isNotEmpty()) {
            val typeStart = spannableStr.length
            spannableStr.append(" ($typeLabel)")
            spannableStr.setSpan(ForegroundColorSpan(Color.parseColor("#D32F2F")), typeStart, spannableStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableStr.setSpan(StyleSpan(Typeface.BOLD), typeStart, spannableStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        spannableStr.append("  和值:" + sum + " 跨度:" + span)
        tvPrize.text = spannableStr

        val tvSales = findViewById<TextView>(R.id.fc_sales)
        // Skips newer draws with no sales figure and uses the newest draw that has one, or clears
        // the text if no draw has one.
        val salesItem = sorted.firstOrNull { it.sales > 0 }
        if (salesItem != null) {
            val sales = salesItem.sales
            tvSales.text = when {
                // Example: 123456789 becomes 1.23 in units of 1_0000_0000, and 56780 becomes 6 in
                // units of 1_0000 because %.0f rounds 5.678.
                sales >= 1_0000_0000 -> String.format("本期销售额：%.2f亿元", sales / 1_0000_0000)
                sales >= 1_0000 -> String.format("本期销售额：%.0f万元", sales / 1_0000)
                else -> String.format("本期销售额：%.0f元", sales)
            }
        } else { tvSales.text = "" }

        // Recommendations use ascending order because calculateRecommend measures missing counts
        // from the end of the list.
        val dataList = rawList.sortedBy { it.issueNo }.map { it.toFC3DItem() }
        val recommend = calculateRecommend(dataList)
        // 下期期号 = 最新期号 + 1
        val lastIssueNo = (rawList.maxOfOrNull { it.issueNo } ?: 0).toString().takeLast(3).trimStart('0')
            .let { if (it.isEmpty()) "0" else it }
        // Adds one to the trimmed three-digit suffix, so an issue ending in 120 gives 121.
        val nextIssueNo = lastIssueNo.toInt() + 1
        displayRecommend(recommend, nextIssueNo)
    }

    /**
     * Returns three digits for each of the three positions; an empty history yields 0, 1, 2 for
     * each.
     */
    private fun calculateRecommend(data: List<FC3DItem>): Array<IntArray> {
        if (data.isEmpty()) return Array(3) { intArrayOf(0, 1, 2) }
        val posFreq = Array(3) { IntArray(10) { 0 } }
        // Starts each digit at the full history size, which is kept for digits that never appear
        // at that position.
        val posMissing = Array(3) { IntArray(10) { data.size } }
        data.forEachIndexed { index, item ->
            for (pos in 0..2) {
                val num = item.nums.getOrNull(pos) ?: continue
                if (num in 0..9) {
                    posFreq[pos][num]++
                    posMissing[pos][num] = (data.size - 1 - index)
                }
            }
        }
        // Score is twice the frequency plus the missing count. Example with 20 draws: a digit seen
        // 3 times, last at index 15, scores 6 + 4 = 10, while one never seen scores 20. The stable
        // sort keeps the smaller digit first on equal scores.
        return Array(3) { pos ->
            (0..9).map { num -> Pair(num, posFreq[pos][num] * 2 + posMissing[pos][num]) }
                .sortedByDescending { it.second }
                .let { sorted -> intArrayOf(sorted[0].first, sorted[1].first, sorted[2].first) }
        }
    }

    private fun displayRecommend(recommend: Array<IntArray>, nextIssueNo: Int) {
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)
        val posColors = intArrayOf(Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"))
        val posNames = arrayOf("百位", "十位", "个位")
        val sb = SpannableStringBuilder()
        // 第XXX期推荐
        val issPrefix = "第${nextIssueNo}期推荐  "
        sb.append(issPrefix)
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, issPrefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, issPrefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        for (pos in 0..2) {
            if (pos > 0) sb.append("  ")
            val labelStart = sb.length; sb.append("${posNames[pos]} ")
            sb.setSpan(ForegroundColorSpan(posColors[pos]), labelStart, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(StyleSpan(Typeface.BOLD), labelStart, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Shows the three picks in ascending digit order, not in score order.
            recommend[pos].sorted().forEach { num ->
                val s = sb.length; sb.append(CIRCLED[num])
                sb.setSpan(ForegroundColorSpan(posColors[pos]), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(StyleSpan(Typeface.BOLD), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(RelativeSizeSpan(1.15f), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        tvRecommend.text = sb
    }

    private fun formatSalesAmount(sales: Double): String = when {
        sales >= 1_0000_0000 -> String.format("%.2f亿元", sales / 1_0000_0000)
        sales >= 1_0000 -> String.format("%.0f万元", sales / 1_0000)
        sales > 0 -> String.format("%.0f元", sales)
        else -> "--"
    }

    // ========== 生命周期 ==========
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * Runs before the layout listener, so the bar visibility it sets is already in place when
     * setupDisplay reads the title bar heights.
     */
    private fun applyDisplayConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        // ★ 根据 titleStyle 选择标题栏显示
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                // 填充样式名
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式3"
                // ★ 用 ClockTextHelper 启动实时时钟
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                // ★ 用 ClockTextHelper 启动实时时钟
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
        // Half mode gives up the fullscreen flag that onCreate added; any other mode sets it
        // again.
        if (displayConfig.screenMode == "half") window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        findViewById<TextView>(R.id.tvRecommendLabel)?.visibility =
            if (!displayConfig.showRecommend) View.GONE else View.VISIBLE
    }

    /**
     * Cancels the auto refresh when the activity is destroyed.
     */
    override fun onDestroy() { super.onDestroy(); AutoRefreshHelper.cancel() }

    // ========== ★★★ 轮播图相关属性 ★★★ ==========
    var bannerImgs: List<String>? = null
    var pendingData: List<FC3DItem>? = null  // 待显示的数据

    /**
     * Called from the layout listener, after realContentHeight is known, because the banner height
     * is 35% of it.
     */
    fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode != "half") {
            flipper.visibility = View.GONE
            // In other modes the flipper gets zero height and weight so it takes no space from the
            // table.
            flipper.layoutParams = (flipper.layoutParams as LinearLayout.LayoutParams).apply { height = 0; weight = 0f }; return
        }
        val bH = (realContentHeight * 0.35f).toInt()
        flipper.layoutParams = (flipper.layoutParams as LinearLayout.LayoutParams).apply { height = bH; weight = 0f }; flipper.visibility = View.VISIBLE
        android.util.Log.d("FC3DStyle3Activity", "Banner高度设置: $bH, bannerImgs=${bannerImgs?.size}")
        // Images are loaded only when a list is present, so the dark placeholder branch of
        // loadBannerImages is reached only from other callers.
        if (!bannerImgs.isNullOrEmpty()) {
            loadBannerImages(flipper)
        }
    }

    fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        android.util.Log.d("FC3DStyle3Activity", "loadBannerImages 调用, imgs=${imgs}, childCount=${flipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            // 没图片：确保有黑底ImageView
            if (flipper.childCount == 0) {
                flipper.addView(ImageView(this@FC3DStyle3Activity).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                })
            }
            return
        }

        // ★★★ 只加载一次：flipper已显示同一组图片就跳过，占位图或旧图片则换掉 ★★★
        if (flipper.tag == imgs) {
            android.util.Log.d("FC3DStyle3Activity", "Banner已加载，跳过")
            return
        }
        // Flipping stops before the children are removed, and any placeholder goes along with the
        // old images.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs

        imgs.forEach { url ->
            val iv = ImageView(this@FC3DStyle3Activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(iv)
            Glide.with(this@FC3DStyle3Activity)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            android.util.Log.d("FC3DStyle3Activity", "Glide加载图片: $url")
        }
        // A single image stays static; with two or more, the flipper cross-fades every 4000ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this@FC3DStyle3Activity, android.R.anim.fade_in)
            flipper.setOutAnimation(this@FC3DStyle3Activity, android.R.anim.fade_out)
            flipper.flipInterval = 4000; flipper.startFlipping()
            android.util.Log.d("FC3DStyle3Activity", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * The refresh runs in lifecycleScope, so it is cancelled when the activity is destroyed.
     */
    fun loadData() {
        lifecycleScope.launch { FC3DCacheRefresh(this@FC3DStyle3Activity, lotteryKey).run() }
    }
}

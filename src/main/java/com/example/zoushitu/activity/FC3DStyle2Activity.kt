/*
 * Builds a full-screen trend chart for a three-digit draw, with a title bar, an optional banner, a
 * header grid, a RecyclerView of draws overlaid by a line view, and a footer showing the latest
 * result and recommended digits for the next issue. onCreate checks the local license, wires the
 * views and starts loading. The first global layout records the real content size, and
 * setupDisplay derives every row height, cell width and text size from that size. Data stored in
 * pendingData before that measurement is drawn once the measurement arrives. updateFooterInfo
 * works from the raw list and fills the footer and the recommendation label.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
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
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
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
import com.example.zoushitu.adapter.FC3DStyleBAdapter
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.data.FC3DItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.FC3DStyleBLineView
import kotlinx.coroutines.launch

/**
 * The layout needs the measured content size: realContentWidth and realContentHeight stay 0 until
 * the first global layout, so banner and row sizes computed earlier would come out as 0.
 */
class FC3DStyle2Activity : BaseLotteryActivity() {

    override val lotteryKey: String = LOTTERY_KEY

    private lateinit var tvDate: TextView
    private var titleBar: View? = null
    private var tvTime: TextView? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: FC3DStyleBLineView
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * Posts to the main looper, so callbacks run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set once by the global layout listener. While it is false, data that arrives is expected to
     * be parked in pendingData instead of being laid out.
     */
    var isLayoutMeasured = false
    private var realContentWidth = 0
    private var realContentHeight = 0
    /**
     * Holds data that arrived before measurement. The layout listener consumes it once and clears
     * it so it is not drawn twice.
     */
    var pendingData: List<FC3DItem>? = null
    /**
     * Banner URLs read by applyBannerConfig and loadBannerImages. If it is null or empty, only a
     * dark placeholder is shown.
     */
    var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Exits before setContentView when the license check fails, so no later view lookup runs.
        if (!checkAuth()) { finish(); return }
        setContentView(R.layout.activity_fc3d_style2)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays visible until setupDisplay calls hideLoading.
        showLoading("数据加载中…")

        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        // Rows are sized to fill the screen exactly, so user scrolling is turned off. Only the
        // programmatic scroll in setupDisplay moves the list.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        lineView.setRecyclerView(recyclerView)

        // The line view draws over the list, so it must redraw whenever the list offset changes,
        // for example after scrollToPosition.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        applyDisplayConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The guard and the removal together make this body run once. Banner height and pending
        // data both depend on the size captured here.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (isLayoutMeasured) return
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                realContentWidth = contentLayout.width
                realContentHeight = contentLayout.height

                isLayoutMeasured = true
                // Banner configuration must wait until now because its height is 35% of
                // realContentHeight.
                applyBannerConfig()
                pendingData?.let { data ->
                    pendingData = null
                    setupDisplay(data)
                }
            }
        })

        // Drives the countdown TextView for the FC3D draw type.
        LotteryCountdownHelper.start(this, findViewById(R.id.tvCountdown), LotteryCountdownHelper.LotteryType.FC3D)

        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // AutoRefreshHelper is cancelled through a shared object, not through this instance.
        AutoRefreshHelper.cancel()
    }

    /**
     * Returns false when there is no local license or when its status is anything other than
     * "active", and shows a long toast in that case.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * In half-screen mode the banner gets a fixed height of 35% of the measured content height,
     * with its weight cleared. For example, a content height of 1000 px gives 350 px. In any other
     * mode the banner is hidden and its height is set to 0.
     */
    private fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalfScreen = displayConfig.screenMode == "half"
        if (isHalfScreen) {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            bannerFlipper.layoutParams = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = bannerHeight
                weight = 0f
            }
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // Images load only for a non-empty list. With null or an empty list, the flipper keeps
            // whatever children it already has.
            bannerImgs?.let { if (it.isNotEmpty()) loadBannerImages(bannerFlipper) }
        } else {
            bannerFlipper.visibility = View.GONE
            bannerFlipper.layoutParams = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f
            }
        }
    }

    /**
     * Images are added only once. If the flipper already shows these images, a later call returns
     * without adding more; a placeholder or other images are replaced.
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        // Adds the dark placeholder only when the flipper is empty, so repeated calls do not stack
        // placeholders.
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val imageView = ImageView(this)
                imageView.setBackgroundColor(Color.parseColor("#1A1A2E"))
                imageView.layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(imageView)
            }
            return
        }
        // The tag holds the last loaded list, and list equality compares contents. A new list with
        // the same URLs in the same order is therefore also skipped.
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Stops flipping before removing children so the flipper does not animate views that are
        // being removed.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs
        imgs.forEach { url ->
            val imageView = ImageView(this)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            flipper.addView(imageView)
            // Each image shows black while loading and dark gray if loading fails.
            Glide.with(this).load(url).placeholder(android.R.color.black).error(android.R.color.darker_gray).into(imageView)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // A single image stays static. Cross-fading every 4000 ms starts only when there are two
        // or more images.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun applyDisplayConfig() {
        val normalBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        // "fancy" shows the decorated bar and runs the clock on its own date view. "none" hides
        // both bars and starts no clock. Any other value shows the normal bar with the clock on
        // tvDate.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式2"
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility = View.GONE
            }
            else -> {
                normalBar?.visibility = View.VISIBLE
                fancyBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
        // onCreate always adds FLAG_FULLSCREEN, so half-screen mode must clear it explicitly here.
        if (displayConfig.screenMode == "half") {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d(TAG, "  屏幕模式: 半屏")
        } else {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d(TAG, "  屏幕模式: 全屏")
        }
        val tvRecommendLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        // The recommendation label is optional in the layout, so it is toggled only when it
        // exists.
        if (tvRecommendLabel != null) {
            tvRecommendLabel.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
            Log.d(TAG, "  推荐奖号: ${displayConfig.showRecommend}")
        }
        Log.d(TAG, "  显示期数: ${if (displayConfig.displayRows == 0) "自适配" else "${displayConfig.displayRows}期"}")
        Log.d(TAG, "  显示遗漏: ${displayConfig.showMissCount}")
    }

    fun loadData() {
        lifecycleScope.launch { loadFC3DWithCache(lotteryKey) }
    }

    /**
     * Footer text comes from the draw with the highest issueNo. Example: nums 3 7 3 give a sum of
     * 13 and a span of 7 − 3 = 4. The most frequent digit appears twice, so the numbers turn red
     * and bold and the pair label is added.
     */
    fun updateFooterInfo(rawList: List<FC3DData>) {
        val sortedDesc = rawList.sortedByDescending { it.issueNo }
        // With an empty list the footer is left unchanged and no recommendation is computed.
        val latestRaw = sortedDesc.firstOrNull() ?: return
        val latestItem = latestRaw.toFC3DItem()

        // Keeps the last three digits without leading zeros. For example, issue 1234056 gives
        // "056", which becomes "56". A tail of "000" becomes an empty string and falls back to
        // "0".
        val issueNum = latestRaw.issueNo.toString().takeLast(3).trimStart('0').ifEmpty { "0" }
        val sum = latestItem.nums.sum()
        val span = (latestItem.nums.maxOrNull() ?: 0) - (latestItem.nums.minOrNull() ?: 0)

        // Counts repeats of the most frequent digit: 3 means all three digits are equal, 2 means a
        // pair, and 1 gives no label.
        val maxZhubo = latestItem.nums.groupingBy { it }.eachCount().values.maxOrNull() ?: 0
        val zhuboLabel = when (maxZhubo) {
            3 -> "豹子"
            2 -> "对子"
            else -> ""
        }

        val tvPrizeInfo = findViewById<TextView>(R.id.tvPrizeInfo)
        val ssb = SpannableStringBuilder()
        ssb.append("第${issueNum}期 开奖号码: ")
        val prizeStart = ssb.length
        ssb.append(latestItem.nums.joinToString(" "))
        if (maxZhubo >= 2) {
            ssb.setSpan(ForegroundColorSpan(Color.parseColor("#D32F2F")), prizeStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), prizeStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (zhuboLabel.isNotEmpty()) {
            val labelStart = ssb.length
            ssb.append(" ($zhuboLabel)")
            ssb.setSpan(ForegroundColorSpan(Color.parseColor("#D32F2F")), labelStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), labelStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        ssb.append("  和值:$sum 跨度:$span")
        tvPrizeInfo.text = ssb

        val tvSales = findViewById<TextView>(R.id.fc_sales)
        // Sales come from the newest draw with positive sales, which can be older than the draw
        // shown above it. If no draw has sales, the text is cleared.
        val latestWithSales = sortedDesc.firstOrNull { it.sales > 0 }
        if (latestWithSales != null) {
            val sales = latestWithSales.sales
            tvSales.text = when {
                // Scales by 100,000,000 with two decimals, or by 10,000 with none. For example,
                // 235,000,000 shows as 2.35, and 58,000 becomes 5.8, which rounds to 6.
                sales >= 1_0000_0000 -> String.format("本期销售额：%.2f亿元", sales / 1_0000_0000.0)
                sales >= 1_0000 -> String.format("本期销售额：%.0f万元", sales / 1_0000.0)
                else -> String.format("本期销售额：%.0f元", sales)
            }
        } else { tvSales.text = "" }

        // The recommendation uses the whole history sorted oldest first, so the index order
        // matches what calculateRecommend expects.
        val allItems = rawList.sortedBy { it.issueNo }.map { it.toFC3DItem() }
        val recommendNums = calculateRecommend(allItems)
        val maxIssueNo = rawList.maxOfOrNull { it.issueNo } ?: 0
        // The next issue number is the short form of the highest issue plus one. For example,
        // "056" gives 57, and "999" gives 1000 because the number never wraps.
        val nextIssueNum = maxIssueNo.toString().takeLast(3).trimStart('0').ifEmpty { "0" }.toInt() + 1
        displayRecommend(recommendNums, nextIssueNum)
    }

    /**
     * Shows the three digits for each position in ascending order as circled glyphs, colored per
     * position. CIRCLED is indexed by digit, so every entry in recommend must be in 0..9, which
     * calculateRecommend ensures.
     */
    private fun displayRecommend(recommend: Array<IntArray>, nextIssueNo: Int) {
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)
        val positionColors = intArrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2")
        )
        val posLabels = arrayOf("百位", "十位", "个位")
        val ssb = SpannableStringBuilder()

        val prefix = "第${nextIssueNo}期推荐  "
        ssb.append(prefix)
        ssb.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        for (pos in 0 until 3) {
            if (pos > 0) ssb.append("  ")
            val labelStart = ssb.length
            ssb.append("${posLabels[pos]} ")
            ssb.setSpan(ForegroundColorSpan(positionColors[pos]), labelStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), labelStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            for (num in recommend[pos].sorted()) {
                val numStart = ssb.length
                ssb.append(CIRCLED[num])
                ssb.setSpan(ForegroundColorSpan(positionColors[pos]), numStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(StyleSpan(Typeface.BOLD), numStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(RelativeSizeSpan(1.15f), numStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        tvRecommend.text = ssb
    }

    /**
     * Splits the space left after the banner, title and footer into equal rows. Example:
     * availableH 1000 with 30 visible draws gives totalRows 34, rowH 29 and remainder 14.
     */
    fun setupDisplay(allData: List<FC3DItem>) {
        val contentW = realContentWidth
        val contentH = realContentHeight
        val density = resources.displayMetrics.density

        val isHalfScreen = displayConfig.screenMode == "half"
        val bannerH = if (isHalfScreen) (realContentHeight * 0.35f).toInt() else 0
        // Uses the measured bar height when layout has run, and otherwise falls back to 50 dp for
        // the normal bar or 56 dp for the fancy bar.
        val titleH = Unit.let {
            val normalBar = findViewById<View>(R.id.titleBar)
            val fancyBar = findViewById<View>(R.id.fancyTitleBar)
            if (normalBar.visibility != View.GONE) {
                if (normalBar.height > 0) normalBar.height else (50 * density).toInt()
            } else if (fancyBar != null && fancyBar.visibility == View.VISIBLE) {
                if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
            } else 0
        }
        val footerH = findViewById<View>(R.id.footerBar).let { if (it.height > 0) it.height else (60 * density).toInt() }
        val availableH = contentH - bannerH - titleH - footerH

        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        // 4 extra rows: two header rows plus the two trailing rows of the list
        val maxDataRows = resolveMaxDataRows(displayConfig.displayRows, availableH, minRowHPx, 4, MAX_DISPLAY_ROWS)
        // At least one row is always sized, so an empty list still gets a layout with one blank
        // data row.
        val visibleCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val displayData = allData.takeLast(visibleCount)
        val totalRows = visibleCount + 4
        val rowH = availableH / totalRows
        val remainder = availableH - rowH * totalRows
        // The issue column takes 3.5% of the width, clamped to 18–50 dp. Example: 1920 px at
        // density 1.5 gives 67 px. The remaining 1853 px divided by 48 weight units gives cellW of
        // about 38.6 px.
        val issueW = (contentW * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        val cellTotalW = contentW - issueW
        val cellW = cellTotalW.toFloat() / TOTAL_WEIGHT
        val cellTxtPx = rowH * 0.70f
        val headerTxtPx = rowH * 0.65f

        Log.d(TAG, "screen=${contentW}x${contentH} rows=$totalRows rowH=$rowH cellW=$cellW")

        // The header receives the remainder pixels, so header plus list fill availableH exactly.
        // In the example, 2×29+14 = 72 and (30+2)×29 = 928, which add up to 1000.
        createHeader(headerTxtPx, cellW, issueW, rowH, remainder)
        val hotColdData = calculateHotCold(displayData)
        recyclerView.adapter = FC3DStyleBAdapter(
            displayData, hotColdData, cellTxtPx, cellW, rowH, issueW, displayConfig.showMissCount
        ) { lineView.invalidate() }

        // The list covers the data rows plus the two trailing rows, while the line view covers
        // only the data rows.
        val recyclerTotalH = (visibleCount + 2) * rowH
        val dataFrame = findViewById<android.widget.FrameLayout>(R.id.dataFrame)
        dataFrame.layoutParams = (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            height = recyclerTotalH; weight = 0f
        }
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply { height = recyclerTotalH }
        lineView.layoutParams = (lineView.layoutParams as FrameLayout.LayoutParams).apply { height = rowH * visibleCount }

        // The first post waits for the new adapter to lay out, and the nested post waits for the
        // scroll to settle. The line view gets its data only after both, so it reads final row
        // positions.
        recyclerView.post {
            // Position size+1 is the last row when the list holds the data rows followed by the
            // two trailing rows.
            recyclerView.scrollToPosition(displayData.size + 1)
            recyclerView.post { lineView.setData(displayData); lineView.invalidate() }
        }
        hideLoading()
        Log.d(TAG, "✅ setupDisplay 完成: 数据${visibleCount}行, 行高${rowH}px, 遗漏=${displayConfig.showMissCount}")
    }

    /**
     * The header is two rows tall plus the leftover pixels, and the upper position row absorbs
     * those pixels. The digit columns share the 40 weight units of headerMiddle, and the prize,
     * sum and span labels use 4, 2 and 2, for a total of 48.
     */
    private fun createHeader(textPx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        data class HeaderZone(val id: Int, val color: Int, val bg: Int)

        val headerTotalH = rowH * 2 + remainder
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        headerContainer.layoutParams.height = headerTotalH
        headerContainer.requestLayout()

        val headerIssue = findViewById<BorderTextView>(R.id.headerIssue)
        (headerIssue.layoutParams as LinearLayout.LayoutParams).apply { width = issueW; height = LinearLayout.LayoutParams.MATCH_PARENT; weight = 0f }
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)
        headerIssue.requestLayout()

        val headerPrizeNum = findViewById<BorderTextView>(R.id.headerPrizeNum)
        (headerPrizeNum.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = PRIZE_NUM_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT }
        headerPrizeNum.setBorderAndBackground(Color.WHITE)
        headerPrizeNum.requestLayout()

        val headerSumLabel = findViewById<BorderTextView>(R.id.headerSumLabel)
        (headerSumLabel.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = SUM_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT }
        headerSumLabel.setBorderAndBackground(Color.parseColor("#FFF3E0"))
        headerSumLabel.requestLayout()

        val headerSpanLabel = findViewById<BorderTextView>(R.id.headerSpanLabel)
        (headerSpanLabel.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = SPAN_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT }
        headerSpanLabel.setBorderAndBackground(Color.parseColor("#E0F2F1"))
        headerSpanLabel.requestLayout()

        val headerMiddle = findViewById<LinearLayout>(R.id.headerMiddle)
        (headerMiddle.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 40f }
        headerMiddle.requestLayout()

        val headerPositionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        headerPositionRow.layoutParams.height = rowH + remainder
        headerPositionRow.requestLayout()
        val headerNumberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        headerNumberRow.layoutParams.height = rowH
        headerNumberRow.requestLayout()

        // Stretches or squeezes glyphs horizontally so the width of "0" fills 88% of a cell,
        // clamped to 0.3–2.0.
        val testPaint = Paint().apply { this.textSize = textPx }
        val zeroWidth = testPaint.measureText("0")
        val targetWidth = cellW * 0.88f
        val usx = (targetWidth / zeroWidth).coerceIn(0.3f, 2.0f)

        val gridColor = Color.parseColor("#CCCCCC")
        val bgGridColor = Color.parseColor("#333333")
        val zones = listOf(
            HeaderZone(R.id.headerDist, COLOR_DIST, COLOR_DIST_BG),
            HeaderZone(R.id.header1, ZONE_COLORS[0], ZONE_BG_COLORS[0]),
            HeaderZone(R.id.header2, ZONE_COLORS[1], ZONE_BG_COLORS[1]),
            HeaderZone(R.id.header3, ZONE_COLORS[2], ZONE_BG_COLORS[2])
        )

        // Each of the four zones is rebuilt from scratch with ten cells, digits 0 to 9. Removing
        // the old views first lets repeated calls avoid duplicating cells.
        zones.forEach { zone ->
            val container = findViewById<LinearLayout>(zone.id)
            container.removeAllViews()
            for (i in 0..9) {
                val cellBgColor = zone.bg
                val cellDrawable = GradientDrawable().apply {
                    setColor(cellBgColor)
                    setStroke(1, gridColor)
                }
                // The first cell of each zone gets a dark 1px left edge as a separator
                val bgDrawable: Drawable = if (i == 0) {
                    val blackRect = GradientDrawable().apply {
                        setColor(bgGridColor)
                    }
                    val layered = LayerDrawable(arrayOf(blackRect, cellDrawable))
                    layered.setLayerInset(0, 0, 0, 0, 0)
                    // Insetting the top layer by 1 px on the left leaves one column of the dark
                    // layer visible.
                    layered.setLayerInset(1, 1, 0, 0, 0)
                    layered
                } else { cellDrawable }

                val txt = BorderTextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    text = i.toString()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                    setTextColor(zone.color)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = bgDrawable
                    textScaleX = usx
                }
                container.addView(txt)
            }
        }
    }

    /**
     * Counts over data in index order. A digit's miss value is how many items come after its last
     * occurrence. Example: with 10 items and a last occurrence at index 6, the miss is 9 − 6 = 3.
     * A digit that never appears gets data.size.
     */
    private fun calculateHotCold(data: List<FC3DItem>): HotColdNumbers {
        val posCount = Array(3) { IntArray(10) }
        val posLast = Array(3) { IntArray(10) { -1 } }
        val zuxCount = IntArray(10)
        val zuxLast = IntArray(10) { -1 }
        val sumCount = IntArray(28)
        val spanCount = IntArray(10)
        data.forEachIndexed { idx, item ->
            for (pos in 0..2) { val num = item.nums.getOrNull(pos) ?: continue; if (num in 0..9) { posCount[pos][num]++; posLast[pos][num] = idx } }
            // Converting to a set means a digit repeated within one draw is counted only once for
            // that draw.
            item.nums.toSet().forEach { num -> if (num in 0..9) { zuxCount[num]++; zuxLast[num] = idx } }
            // Three digits give a sum in 0..27 and a span in 0..9. Clamping keeps any malformed
            // item inside the arrays.
            sumCount[item.nums.sum().coerceIn(0, 27)]++
            spanCount[((item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)).coerceIn(0, 9)]++
        }
        val lastIdx = data.size - 1
        val missPos = Array(3) { pos -> IntArray(10) { num -> if (posLast[pos][num] == -1) data.size else lastIdx - posLast[pos][num] } }
        val missZux = IntArray(10) { num -> if (zuxLast[num] == -1) data.size else lastIdx - zuxLast[num] }
        // On ties, maxByOrNull and minByOrNull return the first value in range, so the lowest sum
        // or span wins.
        val hotSum = (0..27).maxByOrNull { sumCount[it] } ?: 0
        val coldSum = (0..27).minByOrNull { sumCount[it] } ?: 0
        val hotSpan = (0..9).maxByOrNull { spanCount[it] } ?: 0
        val coldSpan = (0..9).minByOrNull { spanCount[it] } ?: 0
        return HotColdNumbers(posCount, missPos, zuxCount, missZux, hotSum, coldSum, hotSpan, coldSpan)
    }

    /**
     * Scores each digit per position as frequency × 2 plus its gap since the last draw, with the
     * newest draw counting as gap 0. Example: over 10 draws, a digit seen twice with its last
     * appearance at index 7 scores 2×2 + 2 = 6. An unseen digit scores 0 + 10 = 10.
     */
    private fun calculateRecommend(data: List<FC3DItem>): Array<IntArray> {
        // With no history, every position falls back to 0, 1 and 2.
        if (data.isEmpty()) return Array(3) { intArrayOf(0, 1, 2) }
        val posFreq = Array(3) { IntArray(10) }
        val posLast = Array(3) { IntArray(10) { data.size } }
        data.forEachIndexed { idx, item ->
            for (pos in 0..2) { val num = item.nums.getOrNull(pos) ?: continue; if (num in 0..9) { posFreq[pos][num]++; posLast[pos][num] = data.size - 1 - idx } }
        }
        return Array(3) { pos ->
            val scores = (0..9).map { num -> num to (posFreq[pos][num] * 2 + posLast[pos][num]) }
            // The sort is stable, so tied scores keep the lower digit first.
            val top3 = scores.sortedByDescending { it.second }
            intArrayOf(top3[0].first, top3[1].first, top3[2].first)
        }
    }

    fun showLoading(msg: String = "数据加载中…") { loadingOverlay?.visibility = View.VISIBLE; tvLoadingHint?.text = msg }
    /**
     * The overlay fades out over 300 ms and then becomes GONE with its alpha reset to 1, so a
     * later showLoading shows it fully opaque.
     */
    fun hideLoading() { loadingOverlay?.let { ov -> ov.animate().alpha(0f).setDuration(300).withEndAction { ov.visibility = View.GONE; ov.alpha = 1f }.start() } }

    /**
     * Built by calculateHotCold: hotPos and hotZuXuan hold occurrence counts, coldPos and
     * coldZuXuan hold miss values, and the four Ints are the most and least frequent sum and span.
     */
    data class HotColdNumbers(
        val hotPos: Array<IntArray>, val coldPos: Array<IntArray>,
        val hotZuXuan: IntArray, val coldZuXuan: IntArray,
        val hotSum: Int, val coldSum: Int, val hotSpan: Int, val coldSpan: Int
    )

    companion object {
        private const val LOTTERY_KEY = "fc3d"
        private const val TAG = "FC3DStyleBActivity"
        /**
         * Upper limit on data rows, passed to resolveMaxDataRows.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Minimum row height in dp, converted to pixels before the row limit is resolved.
         */
        private const val MIN_ROW_HEIGHT_DP = 26

        const val PRIZE_NUM_WEIGHT = 4f
        const val SPAN_WEIGHT = 2f
        const val SUM_WEIGHT = 2f
        /**
         * Must equal the digit-area weight of 40 plus 4, 2 and 2, so that cellW matches one weight
         * unit of the header.
         */
        const val TOTAL_WEIGHT = 48

        val COLOR_DIST = Color.parseColor("#388E3C")
        val COLOR_DIST_BG = Color.parseColor("#E8F5E9")
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2")
        )
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5")
        )
        /**
         * Indexed by digit 0–9 when recommendations are displayed.
         */
        val CIRCLED = arrayOf("⓪","①","②","③","④","⑤","⑥","⑦","⑧","⑨")
    }
}

/*
 * Shows a full-screen FC3D trend chart: a license check, then a header of digit columns, a
 * RecyclerView of draw rows with a line overlay, an optional image banner, and a footer with the
 * latest draw, sales and a next-issue pick. onCreate wires the views and applies the display
 * config, then waits for the first global layout of contentLayout to record realContentWidth and
 * realContentHeight. setupDisplay depends on those two sizes. It divides the measured height into
 * equal rows, builds the header with createHeader, computes hot and cold figures for the shown
 * rows and hands everything to FC3DStyle4Adapter. updateFooterInfo works from the raw draw list
 * and feeds calculateRecommend into displayRecommend, while rows left in pendingData before
 * measurement are replayed once the layout is known.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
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
import com.example.zoushitu.adapter.FC3DStyle4Adapter
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.data.FC3DItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.Fc3dCountdownHelper
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.FC3DStyle4LineView
import kotlinx.coroutines.launch

class FC3DStyle4Activity : BaseLotteryActivity() {

    /**
     * Key handed to loadWithCache in loadData.
     */
    override val lotteryKey = "fc3d"

    companion object {
        private const val TAG = "FC3DStyle4Activity"
        private const val LOTTERY_KEY = "fc3d"
        const val SUM_WEIGHT = 2f
        const val SPAN_WEIGHT = 2f
        const val RATIO_WEIGHT = 2f
        /**
         * One column unit is the content width divided by this. The weights createHeader gives its
         * header cells are 3, four times 2, and 40 for the digit zones, which add up to 51. So one
         * header weight unit and colUnitWidth describe the same width when the header spans the
         * same content width.
         */
        const val TOTAL_WEIGHT = 51

        /**
         * Indexed by zone: createHeader colours the digits of its four zones with entries 0 to 3.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#FF6D00"),
            Color.parseColor("#00796B")
        )
        /**
         * Pale backgrounds paired with ZONE_COLORS. createHeader uses entries 0 to 3 for the zone
         * cells, and 4 and 5 for the sum and span tabs.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5"),
            Color.parseColor("#E8F5E9"),
            Color.parseColor("#FFF3E0"),
            Color.parseColor("#E0F2F1")
        )
        /**
         * Indexed by a digit in displayRecommend; calculateRecommend only returns digits from
         * 0..9, so every index is in range.
         */
        val CIRCLED = arrayOf(
            "⓪","①","②","③","④","⑤","⑥","⑦","⑧","⑨"
        )
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val MAX_DISPLAY_ROWS = 40
    }

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvSales: TextView

    /**
     * Set once by the first global layout of contentLayout and zero before that. setupDisplay and
     * applyBannerConfig size everything from these values, so they need the measurement to have
     * happened first.
     */
    var realContentWidth: Int = 0
    var realContentHeight: Int = 0
    /**
     * Guards the layout listener so the measurement and the replay of pendingData happen at most
     * once.
     */
    var isLayoutMeasured = false

    private lateinit var lineView: FC3DStyle4LineView
    private var titleBar: View? = null

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * Banner image URLs; loadBannerImages compares this list with the flipper's tag to avoid
     * rebuilding the same set.
     */
    var bannerImgs: List<String>? = null
    /**
     * Holds rows received before the layout was measured; the layout listener clears it and passes
     * it to setupDisplay.
     */
    var pendingData: List<FC3DItem>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen awake and starts fullscreen; applyDisplayConfig clears the fullscreen
        // flag again in half screen mode.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Runs before setContentView, so a failed license check finishes the activity without
        // inflating or touching any view.
        if (!checkAuth()) {
            finish()
            return
        }
        setContentView(R.layout.activity_fc3d_style4)

        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay ends with hideLoading.
        showLoading("数据加载中…")

        titleBar = findViewById(R.id.titleBar)

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvSales = findViewById(R.id.fc_sales)
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)
        val layoutManager = object : LinearLayoutManager(this) {}
        recyclerView.layoutManager = layoutManager
        // The list's height is set explicitly in setupDisplay, so adapter changes never resize it.
        recyclerView.setHasFixedSize(true)
        // Rows change in place without animation.
        recyclerView.itemAnimator = null

        // lineView is given the list to follow, and each scroll step invalidates it so the overlay
        // is redrawn for the new row positions.
        lineView.setRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // Applied before the first layout pass, so the title bar visibility and fullscreen flag
        // already hold when contentLayout is measured.
        applyDisplayConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removes itself on the first callback. Together with isLayoutMeasured, this
                    // means the sizes are read only once, so later size changes are not picked up.
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (isLayoutMeasured) return
                    isLayoutMeasured = true
                    realContentWidth = contentLayout.width
                    realContentHeight = contentLayout.height
                    Log.e(
                        "FC3D_LAYOUT",
                        "实际显示尺寸: 实际显示宽度=$realContentWidth, 实际显示高度=$realContentHeight"
                    )

                    // Needs realContentHeight, so it can only run after the measurement above.
                    applyBannerConfig()

                    // Data that arrived before the layout was measured is shown now
                    pendingData?.let {
                        // Cleared before use so the same rows are not shown twice.
                        pendingData = null
                        setupDisplay(it)
                    }
                }
            }
        )

        // Loading starts without waiting for the measurement above.
        loadData()

        val tvCountdown = findViewById<TextView>(R.id.tvCountdown)
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.FC3D)

    }


    override fun onDestroy() {
        super.onDestroy()
        Fc3dCountdownHelper.stop()
        AutoRefreshHelper.cancel()
    }

    /**
     * In half mode the banner takes a fixed 35% of the measured content height with weight 0; for
     * example, 1000 px gives 350 px, and setupDisplay subtracts the same amount. Otherwise it is
     * hidden with zero height. Reassigning layoutParams makes the view lay out again with the new
     * values.
     */
    fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf = getDisplayConfig().screenMode == "half"
        if (isHalf) {
            val bannerH = (realContentHeight * 0.35f).toInt()
            (bannerFlipper.layoutParams as LinearLayout.LayoutParams).height = bannerH
            (bannerFlipper.layoutParams as LinearLayout.LayoutParams).weight = 0f
            bannerFlipper.layoutParams = bannerFlipper.layoutParams
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            // Images are loaded only when URLs are known; otherwise the flipper is left as it is.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            bannerFlipper.visibility = View.GONE
            (bannerFlipper.layoutParams as LinearLayout.LayoutParams).height = 0
            (bannerFlipper.layoutParams as LinearLayout.LayoutParams).weight = 0f
            bannerFlipper.layoutParams = bannerFlipper.layoutParams
        }
    }

    /**
     * With no URLs, a single dark placeholder is added, and only if the flipper is empty. With
     * URLs, the list is compared with the flipper's tag by value, so the same URLs in the same
     * order are skipped. Any other list, or the placeholder, is replaced by one CENTER_CROP
     * ImageView per URL loaded through Glide.
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val placeholder = ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(placeholder)
            }
        } else {
            // 已显示同一组图片则跳过；占位图或旧图片则换掉
            if (flipper.tag == imgs) {
                Log.d(TAG, "Banner已加载，跳过")
                return
            }
            // Flipping is stopped before the children are removed, then the tag records which list
            // is now shown.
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
                // Glide shows black while loading and dark gray on failure; the view is already in
                // the flipper, so it keeps its slot either way.
                Glide.with(this).load(url)
                    .placeholder(android.R.color.black)
                    .error(android.R.color.darker_gray)
                    .into(iv)
                Log.d(TAG, "Glide加载图片: $url")
            }
            // A single image stays still; two or more fade in turn every 4000 ms.
            if (flipper.childCount > 1) {
                flipper.setInAnimation(this, android.R.anim.fade_in)
                flipper.setOutAnimation(this, android.R.anim.fade_out)
                flipper.setFlipInterval(4000)
                flipper.startFlipping()
                Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
            }
        }
    }

    /**
     * Only a local license whose status is "active" passes; a null license or any other status
     * shows a toast and fails.
     */
    private fun checkAuth(): Boolean {
        val localData = AuthManager.getLocalLicense(this)
        if (localData?.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    /**
     * Picks one of three title modes. "fancy" shows the fancy bar with its own clock, "none" hides
     * both bars and starts no clock, and any other value shows the normal bar with the clock in
     * tvDate. The started clock job is kept in clockJob.
     */
    private fun applyDisplayConfig() {
        val normalBar = findViewById<View>(R.id.titleBar)
        val fancyBar  = findViewById<View>(R.id.fancyTitleBar)
        val style = getDisplayConfig().titleStyle
        if (style == "fancy") {
            normalBar?.visibility = View.GONE
            fancyBar?.visibility  = View.VISIBLE
            findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式4"
            val tvDate_fan = findViewById<TextView>(R.id.tvDate_fan)
            clockJob = ClockTextHelper.start(this, tvDate_fan)
        } else if (style == "none") {
            normalBar?.visibility = View.GONE
            fancyBar?.visibility  = View.GONE
        } else {
            normalBar?.visibility = View.VISIBLE
            fancyBar?.visibility  = View.GONE
            clockJob = ClockTextHelper.start(this, tvDate)
        }

        // Half screen mode leaves the status bar visible; every other mode keeps fullscreen.
        if (getDisplayConfig().screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        val tvRecommendLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        tvRecommendLabel?.visibility = if (getDisplayConfig().showRecommend) View.VISIBLE else View.GONE
    }

    /**
     * The coroutine runs in lifecycleScope, so it is cancelled when the activity is destroyed.
     */
    fun loadData() {
        lifecycleScope.launch { loadWithCache(lotteryKey) }
    }
    /**
     * Draws are sorted newest first, and an empty list returns before any text changes. The issue
     * number shows its last three digits without leading zeros, so 1234005 becomes 5 and 1234000
     * becomes 0. For digits 3 3 7 the sum is 13, the span is 7 − 3 = 4, and the highest repeat
     * count of 2 marks a pair.
     */
    fun updateFooterInfo(allData: List<FC3DData>) {
        val sorted = allData.sortedByDescending { it.issueNo }
        val latest = sorted.firstOrNull() ?: return

        val num = latest.toFC3DItem()
        val qishu = latest.issueNo.toString().takeLast(3).trimStart('0').ifEmpty { "0" }
        val sum = num.nums.sum()
        val span = (num.nums.maxOrNull() ?: 0) - (num.nums.minOrNull() ?: 0)

        val dupCount = num.nums.groupingBy { it }.eachCount().values.maxOrNull() ?: 0
        // A count of 3 means all digits are equal, 2 means a pair, and 1 gets no label.
        val kindText = when (dupCount) { 3 -> "豹子"; 2 -> "对子"; else -> "" }

        val tvPrizeInfo = findViewById<TextView>(R.id.tvPrizeInfo)
        val ssb = SpannableStringBuilder()
        ssb.append("第${qishu}期 开奖号码: ")
        val numStart = ssb.length
        val allNumsStr = num.nums.joinToString(" ")
        ssb.append(allNumsStr)
        // Pairs and triples show their digits in bold red, followed by the label in the same
        // style.
        if (dupCount >= 2) {
            ssb.setSpan(
                ForegroundColorSpan(Color.parseColor("#D32F2F")),
                numStart, ssb.length,
                SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ssb.setSpan(StyleSpan(android.graphics.Typeface.BOLD), numStart, ssb.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (kindText.isNotEmpty()) {
            val tStart = ssb.length
            ssb.append(" ($kindText)")
            ssb.setSpan(ForegroundColorSpan(Color.parseColor("#D32F2F")), tStart, ssb.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(android.graphics.Typeface.BOLD), tStart, ssb.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        ssb.append("  和值:$sum 跨度:$span")
        tvPrizeInfo.text = ssb

        val tvSales = findViewById<TextView>(R.id.fc_sales)
        // Sales come from the newest draw with a positive value, which may be older than the
        // latest draw; with none, the text is cleared.
        val firstWithSales = sorted.find { it.sales > 0 }
        if (firstWithSales != null) {
            val salesVal = firstWithSales.sales
            // Values of 100,000,000 and up are shown with two decimals in units of 100,000,000, so
            // 250,000,000 shows as 2.50. From 10,000 up, values are shown in units of 10,000 with
            // no decimals, so 120,000 shows as 12. Smaller values are shown as they are.
            val salesText = when {
                salesVal >= 100000000 -> "本期销售额：%.2f亿元".format(salesVal / 100000000)
                salesVal >= 10000 -> "本期销售额：%.0f万元".format(salesVal / 10000)
                else -> "本期销售额：%.0f元".format(salesVal)
            }
            tvSales.text = salesText
        } else {
            tvSales.text = ""
        }

        // The recommendation works on oldest-first items, since calculateRecommend reads the list
        // index as time.
        val apiData = allData.sortedBy { it.issueNo }.map { it.toFC3DItem() }
        val recommend = calculateRecommend(apiData)
        val currentMaxIssue = allData.maxOfOrNull { it.issueNo } ?: "0"
        val currentQishu = currentMaxIssue.toString().takeLast(3).trimStart('0')
        // The next issue is the last three digits plus one, so 152 gives 153 and 999 gives 1000,
        // with no wrap.
        val nextIssue = (currentQishu.ifEmpty { "0" }.toInt() + 1)
        displayRecommend(recommend, nextIssue)
    }

    /**
     * Scores each digit per position as 2 × frequency + draws since it last appeared, and returns
     * the three highest-scoring digits for each of the three positions. The list must be oldest
     * first: the item at index i sets the gap to size − 1 − i, so the newest draw gives 0 and a
     * digit never seen keeps size. For example, with 10 draws and digit 4 seen 3 times, last at
     * index 6, the score is 3×2 + 3 = 9. An empty list yields 0, 1, 2 for every position.
     */
    private fun calculateRecommend(data: List<FC3DItem>): Array<IntArray> {
        if (data.isEmpty()) return Array(3) { intArrayOf(0, 1, 2) }

        val posFreq = Array(3) { IntArray(10) }
        val posMissing = Array(3) { IntArray(10) { data.size } }

        data.forEachIndexed { index, item ->
            for (i in 0..2) {
                // Items with fewer than three digits skip the missing positions; digits outside
                // 0..9 are ignored.
                val num = item.nums.getOrNull(i) ?: continue
                if (num in 0..9) {
                    posFreq[i][num]++
                    posMissing[i][num] = data.size - 1 - index
                }
            }
        }

        val result = Array(3) { IntArray(3) }
        for (i in 0..2) {
            // The sort is stable and the input runs from 0 to 9, so equal scores keep the smaller
            // digit first.
            val ranked = (0..9).map { num ->
                Pair(num, posFreq[i][num] * 2 + posMissing[i][num])
            }.sortedByDescending { it.second }
            result[i] = intArrayOf(ranked[0].first, ranked[1].first, ranked[2].first)
        }
        return result
    }

    /**
     * Builds one styled line: a bold title with the next issue number, then each position's label
     * in that position's colour. Each label is followed by its three digits sorted ascending,
     * drawn as bold circled numerals at 1.15 times the size.
     */
    private fun displayRecommend(recommend: Array<IntArray>, nextIssueNo: Int) {
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)
        val posColors = intArrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2")
        )
        val posLabels = arrayOf("百位", "十位", "个位")

        val ssb = SpannableStringBuilder()
        val title = "第${nextIssueNo}期推荐  "
        ssb.append(title)
        ssb.setSpan(StyleSpan(android.graphics.Typeface.BOLD), 0, title.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, title.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)

        for (pos in 0..2) {
            // Two spaces separate the position groups; the first group follows the title's own
            // trailing spaces.
            if (pos > 0) ssb.append("  ")
            val s = ssb.length
            ssb.append("${posLabels[pos]} ")
            ssb.setSpan(ForegroundColorSpan(posColors[pos]), s, ssb.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(android.graphics.Typeface.BOLD), s, ssb.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)

            val sorted = recommend[pos].sorted()
            for (n in sorted) {
                val ns = ssb.length
                ssb.append(CIRCLED[n])
                ssb.setSpan(ForegroundColorSpan(posColors[pos]), ns, ssb.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(StyleSpan(android.graphics.Typeface.BOLD), ns, ssb.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(RelativeSizeSpan(1.15f), ns, ssb.length, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        tvRecommend.text = ssb
    }

    /**
     * Sizes the whole table from the measured content area so that header and rows exactly fill
     * it, then builds the header, the adapter and the overlay. Each bar height uses the view's
     * measured height when it has one, and a dp fallback otherwise: 50 dp for the normal bar, 56
     * dp for the fancy bar and 44 dp for the footer.
     */
    fun setupDisplay(allData: List<FC3DItem>) {
        val screenWidth = realContentWidth
        val screenHeight = realContentHeight

        val density = resources.displayMetrics.density
        val barH = run {
            val normalBar = findViewById<View>(R.id.titleBar)
            val fancyBar  = findViewById<View>(R.id.fancyTitleBar)
            // The normal bar is checked first; with style "none" both bars are gone and take no
            // height.
            when {
                normalBar.visibility != View.GONE ->
                    if (normalBar.height > 0) normalBar.height else (50 * density).toInt()
                fancyBar != null && fancyBar.visibility == View.VISIBLE ->
                    if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
                else -> 0
            }
        }
        val footerH = findViewById<View>(R.id.footerBar).let {
            if (it.height > 0) it.height else (44 * density).toInt()
        }
        // Same 35% as applyBannerConfig, so the banner height subtracted here matches the one laid
        // out.
        val bannerH = if (getDisplayConfig().screenMode == "half") (screenHeight * 0.35f).toInt() else 0

        val headerRowCount = 4
        val totalHeightForRows = screenHeight - bannerH - barH - footerH

        val history = allData
        val maxRowHeight = (26 * density).toInt()
        val maxRows = resolveMaxDataRows(
            getDisplayConfig().displayRows,
            totalHeightForRows,
            maxRowHeight,
            headerRowCount,
            40
        )

        // At least one row is requested; takeLast keeps the rows at the end of the list.
        val showDataRows = minOf(history.size, maxRows).coerceAtLeast(1)
        val displayData = history.takeLast(showDataRows)

        // For example, with 906 px for rows and 30 data rows, 34 rows give baseRowHeight 26 and a
        // remainder of 22. The header gets 2 × 26 + 22 = 74 px and the list 26 × 32 = 832 px,
        // which together fill all 906 px. All leftover pixels go into the header.
        val totalRows = headerRowCount + showDataRows
        val baseRowHeight = totalHeightForRows / totalRows
        val remainder = totalHeightForRows - baseRowHeight * totalRows

        // The issue column is 3.5% of the width, clamped to 18–50 dp; for example, 1920 px at
        // density 1.5 gives 67 px, inside the 27–75 px range.
        val issueWidth = (screenWidth * 0.035f).toInt().coerceIn(
            (18 * density).toInt(), (50 * density).toInt()
        )
        val contentWidth = screenWidth - issueWidth
        // With 1853 px left, one unit is 1853 / 51 ≈ 36.3 px; createHeader fits each digit glyph
        // to one unit.
        val colUnitWidth = contentWidth.toFloat() / TOTAL_WEIGHT.toFloat()

        // Text heights follow the row height: 70% for rows, 65% for the header.
        val textSize = baseRowHeight * 0.70f
        val headerSize = baseRowHeight * 0.65f

        createHeader(headerSize, colUnitWidth, issueWidth, baseRowHeight, remainder)

        // Hot and cold figures cover only the rows on screen, not the full history.
        val hotCold = calculateHotCold(displayData)

        val adapter = FC3DStyle4Adapter(
            displayData,
            hotCold,
            textSize,
            colUnitWidth,
            baseRowHeight,
            issueWidth,
            getDisplayConfig().showMissCount
        ) {
            // The adapter's callback redraws the overlay.
            lineView.invalidate()
        }
        recyclerView.adapter = adapter

        // The list frame is the data rows plus two rows, matching the header split above; lineView
        // is as tall as the data rows alone.
        val exactRecyclerHeight = baseRowHeight * (showDataRows + 2)
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        (dataFrame.layoutParams as LinearLayout.LayoutParams).height = exactRecyclerHeight
        (dataFrame.layoutParams as LinearLayout.LayoutParams).weight = 0f
        // Weight 0 makes the frame keep this exact height instead of sharing leftover space.
        dataFrame.layoutParams = dataFrame.layoutParams
        (recyclerView.layoutParams as FrameLayout.LayoutParams).height = exactRecyclerHeight
        recyclerView.layoutParams = recyclerView.layoutParams
        (lineView.layoutParams as FrameLayout.LayoutParams).height = baseRowHeight * showDataRows
        lineView.layoutParams = lineView.layoutParams

        // The first post runs after the new adapter is laid out, so the scroll to the last row can
        // apply. The second post waits for the scrolled layout before handing the rows to
        // lineView.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        // Fades the loading overlay out once everything is set.
        hideLoading()
    }

    /**
     * Splits the header height into a position row of baseRowHeight + remainder and a number row
     * of baseRowHeight. These add up to the container's 2 × baseRowHeight + remainder. The issue
     * cell gets its fixed width, and the other cells share the rest by weight.
     */
    private fun createHeader(headerSize: Float, colUnitWidth: Float, issueWidth: Int,
                             baseRowHeight: Int, remainder: Int) {
        val headerTotalHeight = baseRowHeight * 2 + remainder

        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        headerContainer.layoutParams.height = headerTotalHeight
        headerContainer.requestLayout()

        val tvIssue = findViewById<BorderTextView>(R.id.headerIssue)
        val issueLp = tvIssue.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueWidth
        issueLp.height = LinearLayout.LayoutParams.MATCH_PARENT
        issueLp.weight = 0f
        tvIssue.setIncludeFontPadding(false)
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.requestLayout()

        val tvTab1 = findViewById<BorderTextView>(R.id.headerLotteryNum)
        val tab1Lp = tvTab1.layoutParams as LinearLayout.LayoutParams
        tab1Lp.width = 0
        tab1Lp.weight = 3f
        tab1Lp.height = LinearLayout.LayoutParams.MATCH_PARENT
        tvTab1.setBorderAndBackground(Color.WHITE)
        tvTab1.requestLayout()

        val tvTab2 = findViewById<BorderTextView>(R.id.headerSumLabel)
        val tab2Lp = tvTab2.layoutParams as LinearLayout.LayoutParams
        tab2Lp.width = 0
        tab2Lp.weight = 2f
        tab2Lp.height = LinearLayout.LayoutParams.MATCH_PARENT
        tvTab2.setBorderAndBackground(ZONE_BG_COLORS[4])
        tvTab2.requestLayout()

        val tvTab3 = findViewById<BorderTextView>(R.id.headerSpanLabel)
        val tab3Lp = tvTab3.layoutParams as LinearLayout.LayoutParams
        tab3Lp.width = 0
        tab3Lp.weight = 2f
        tab3Lp.height = LinearLayout.LayoutParams.MATCH_PARENT
        tvTab3.setBorderAndBackground(ZONE_BG_COLORS[5])
        tvTab3.requestLayout()

        val tvTab4 = findViewById<BorderTextView>(R.id.headerBigSmall)
        val tab4Lp = tvTab4.layoutParams as LinearLayout.LayoutParams
        tab4Lp.width = 0
        tab4Lp.weight = 2f
        tab4Lp.height = LinearLayout.LayoutParams.MATCH_PARENT
        tvTab4.setBorderAndBackground(Color.WHITE)
        tvTab4.requestLayout()

        val tvTab5 = findViewById<BorderTextView>(R.id.headerOddEven)
        val tab5Lp = tvTab5.layoutParams as LinearLayout.LayoutParams
        tab5Lp.width = 0
        tab5Lp.weight = 2f
        tab5Lp.height = LinearLayout.LayoutParams.MATCH_PARENT
        tvTab5.setBorderAndBackground(Color.WHITE)
        tvTab5.requestLayout()

        // Weight 40 holds the four ten-digit zones.
        findViewById<LinearLayout>(R.id.headerMiddle).let { middleLayout ->
            val middleLp = middleLayout.layoutParams as LinearLayout.LayoutParams
            middleLp.width = 0
            middleLp.weight = 40f
            middleLayout.requestLayout()
        }

        findViewById<LinearLayout>(R.id.headerPositionRow).let { posRow ->
            posRow.layoutParams.height = baseRowHeight + remainder
            posRow.requestLayout()
        }

        findViewById<LinearLayout>(R.id.headerNumberRow).let { numRow ->
            numRow.layoutParams.height = baseRowHeight
            numRow.requestLayout()
        }

        // Scales digit glyphs horizontally so a "0" at headerSize fills 88% of one column unit,
        // clamped to 0.3–2.0. For example, a 36.3 px unit and a 12 px "0" give 36.3 × 0.88 / 12 ≈
        // 2.66, which is clamped to 2.0.
        val correctCorrectProvHeader = Paint().apply {
            textSize = headerSize
        }
        val origWidthHeader = correctCorrectProvHeader.measureText("0")
        val keepMarginRatio = 0.88f
        val tmpScaleXProvHeader = ((colUnitWidth * keepMarginRatio) / origWidthHeader)
            .coerceIn(0.3f, 2.0f)

        val zuxuanColors = intArrayOf(
            ZONE_COLORS[0],
            ZONE_COLORS[1],
            ZONE_COLORS[2],
            ZONE_COLORS[3],
            ZONE_COLORS[4],
            ZONE_COLORS[5]
        )
        val zoneBgColors = intArrayOf(
            ZONE_BG_COLORS[0],
            ZONE_BG_COLORS[1],
            ZONE_BG_COLORS[2],
            ZONE_BG_COLORS[3],
            ZONE_BG_COLORS[4],
            ZONE_BG_COLORS[5]
        )

        // The zone index picks the colours: 0 to 2 for header1 to header3, and 3 for headerZuXuan.
        // Old cells are removed first, so calling this again rebuilds the header instead of
        // appending to it.
        listOf(R.id.header1, R.id.header2, R.id.header3, R.id.headerZuXuan).forEachIndexed { zoneIdx, layoutId ->
            val layout = findViewById<LinearLayout>(layoutId)
            layout.removeAllViews()

            val colorIdx = zuxuanColors[zoneIdx]
            val cellBgColor = zoneBgColors[zoneIdx]
            val cellBorderColor = Color.parseColor("#CCCCCC")
            val cellTextColor = Color.parseColor("#333333")

            for (digit in 0..9) {
                val isFirstInZone = (digit == 0)
                val cellBg = if (isFirstInZone) {
                    val fillDrawable = GradientDrawable().apply {
                        setColor(cellBgColor)
                        setStroke(1, cellBorderColor)
                    }

                    // The first cell of each zone gets a 1px dark line on its left edge
                    val strokeDrawable = GradientDrawable().apply {
                        setColor(cellTextColor)
                    }

                    // The fill layer is inset 1 px from the left, so only that strip of the dark
                    // layer beneath stays visible.
                    LayerDrawable(arrayOf<Drawable>(strokeDrawable, fillDrawable)).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, 1, 0, 0, 0)
                    }
                } else {
                    // All other cells get only the 1 px #CCCCCC frame on the zone background.
                    GradientDrawable().apply {
                        setColor(cellBgColor)
                        setStroke(1, cellBorderColor)
                    }
                }

                // Ten cells of weight 1 split the zone width evenly.
                val tv = BorderTextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
                    )
                    text = digit.toString()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize)
                    setTextColor(colorIdx)
                    gravity = android.view.Gravity.CENTER
                    maxLines = 1
                    setIncludeFontPadding(false)
                    setPadding(0, 0, 0, 0)
                    background = cellBg
                    textScaleX = tmpScaleXProvHeader
                }
                layout.addView(tv)
            }
        }
    }

    /**
     * Counts how often each digit appears in each position and records the index of its last row.
     * The last index then becomes a gap: rows since the digit was last seen, or the row count if
     * it was never seen. For example, with 30 rows and a digit last at index 25, the gap is 29 −
     * 25 = 4. Group counts take each distinct digit once per draw, so 3 3 7 adds one to 3 and one
     * to 7.
     */
    private fun calculateHotCold(data: List<FC3DItem>): HotColdNumbers {
        val posFreq = Array(3) { IntArray(10) }
        val posLast = Array(3) { IntArray(10) { -1 } }
        val zuFreq = IntArray(10)
        val zuLast = IntArray(10) { -1 }
        val sumFreq = IntArray(28)
        val spanFreq = IntArray(10)

        data.forEachIndexed { index, item ->
            for (i in 0..2) {
                val num = item.nums.getOrNull(i) ?: continue
                if (num in 0..9) {
                    posFreq[i][num]++
                    posLast[i][num] = index
                }
            }
            item.nums.toSet().forEach { num ->
                if (num in 0..9) {
                    zuFreq[num]++
                    zuLast[num] = index
                }
            }
            // Three digits give sums in 0..27 and spans in 0..9; the clamps keep stray values
            // inside the arrays.
            sumFreq[item.nums.sum().coerceIn(0, 27)]++
            val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
            spanFreq[span.coerceIn(0, 9)]++
        }

        val maxIdx = data.size - 1
        val hotPos = Array(3) { i -> IntArray(10) { posFreq[i][it] } }
        val coldPos = Array(3) { i -> IntArray(10) { if (posLast[i][it] == -1) data.size else maxIdx - posLast[i][it] } }

        val hotZu = IntArray(10) { zuFreq[it] }
        val coldZu = IntArray(10) { if (zuLast[it] == -1) data.size else maxIdx - zuLast[it] }

        // maxByOrNull and minByOrNull keep the first of equal values, so ties go to the smallest
        // sum or span. When many sums never occur, the cold sum is the smallest sum with a zero
        // count.
        val hotSum = (0..27).maxByOrNull { sumFreq[it] } ?: 0
        val coldSum = (0..27).minByOrNull { sumFreq[it] } ?: 0
        val hotSpan = (0..9).maxByOrNull { spanFreq[it] } ?: 0
        val coldSpan = (0..9).minByOrNull { spanFreq[it] } ?: 0

        return HotColdNumbers(hotPos, coldPos, hotZu, coldZu, hotSum, coldSum, hotSpan, coldSpan)
    }

    /**
     * Hot arrays hold counts per digit and cold arrays hold the gaps. As a data class with array
     * fields, its equals and hashCode compare the arrays by reference.
     */
    data class HotColdNumbers(
        val hotPos: Array<IntArray>,
        val coldPos: Array<IntArray>,
        val hotZuXuan: IntArray,
        val coldZuXuan: IntArray,
        val hotSum: Int,
        val coldSum: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )

    /**
     * Relies on hideLoading having restored alpha to 1, so the overlay shows fully opaque.
     */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades the overlay out over 300 ms, then hides it and restores alpha to 1 for the next
     * showLoading. It does nothing if the overlay was never found.
     */
    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = android.view.View.GONE
            overlay.alpha = 1f
        }.start()
    }
}

/*
 * Shows a seven-position draw history as a sized grid, with header cells, hot/cold markers, a line
 * overlay, an optional image banner and a bottom bar. onCreate checks the local license, builds
 * the views, shows a loading overlay and starts loading before the content area has a size. A
 * one-shot global layout listener records that size into realContentWidth/Height, applies the
 * banner and replays any list parked in pendingData. setupDisplay depends on those measured sizes:
 * it fits the row count and row height to the free height, builds the header, computes hot/cold
 * values over the visible rows, binds the adapter and bottom bar, and finally hides the loading
 * overlay.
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
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QxcStyle4Adapter
import com.example.zoushitu.adapter.Style4HotCold
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.QxcBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QxcStyle4LineView
import kotlinx.coroutines.launch

class QxcStyle4Activity : BaseLotteryActivity() {
    companion object {
        private const val TAG = "QxcStyle4Activity"
        private const val LOTTERY_KEY = "qxc"
        /**
         * Upper bound for the automatically fitted row count. A configured row count is also
         * capped by it, because setupDisplay takes the smaller of the configured and fitted
         * counts.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Smallest row height, in dp, used to work out how many rows fit. At density 2 it becomes
         * 52 px.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * The width left after the issue column is divided by this to get one ball cell. For
         * example, 1844 px / 50 gives cells of 36.88 px.
         */
        private const val TOTAL_WEIGHT = 50f

        /**
         * Text and background color pairs for the hewei and sum-trend header groups.
         */
        val COLOR_HEWEI = Color.parseColor("#E91E63")
        val BG_HEWEI = Color.parseColor("#E3F2FD")
        val COLOR_SUMTREND = Color.parseColor("#00796B")
        val BG_SUMTREND = Color.parseColor("#E0F2F1")
    }

    override val lotteryKey: String = LOTTERY_KEY
    /**
     * Created in setupDisplay and destroyed in onDestroy. It stays null if the display was never
     * set up.
     */
    private var bottomBarHelper: QxcBottomBarHelper? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: QxcStyle4LineView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    /**
     * Both are nullable, and every use goes through a safe call. If the layout lacks these views,
     * the loading overlay is simply skipped.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * Pixel size of contentLayout, recorded once by the layout listener. Both values stay 0 until
     * then, and setupDisplay and applyBannerConfig compute heights from them.
     */
    var realContentWidth = 0
    var realContentHeight = 0
    /**
     * Set true in the same step in which the content size is recorded.
     */
    var isLayoutMeasured = false
    /**
     * A list waiting for the content size. The layout listener clears it before passing it to
     * setupDisplay, so this path displays it at most once.
     */
    var pendingData: List<QxcData>? = null
    /**
     * Banner image URLs. While this is null or empty, half-screen mode shows the banner area
     * without loading images.
     */
    var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar and keeps the display awake for as long as this screen is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN or android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Without an active license the activity finishes before setContentView. The return keeps
        // the lateinit views below from ever being touched.
        if (!checkAuth()) { finish(); return }
        setContentView(R.layout.activity_qxc_style4)
        setupQrOverlay()
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay ends with hideLoading.
        showLoading("数据加载中…")
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        applyTitleConfig()
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)
        recyclerView.layoutManager = object : LinearLayoutManager(this@QxcStyle4Activity) {}
        // Rows change in place with no item animations.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        lineView.setRecyclerView(recyclerView)
        // Every scroll step invalidates the overlay, so its lines are redrawn in step with the
        // scrolled rows.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { lineView.invalidate() }
        })
        applyRecommendVisibility()
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Rows are sized from the real content area, so wait until it has been measured
                    if (contentLayout.width <= 0 || contentLayout.height <= 0) return
                    // The listener is removed on the first call with a non-zero size. The recorded
                    // size is therefore not updated by later layout changes.
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = contentLayout.width
                    realContentHeight = contentLayout.height
                    isLayoutMeasured = true
                    // The banner height is 35% of realContentHeight, so it can only be applied
                    // after the size above is known.
                    applyBannerConfig()
                    pendingData?.let {
                        pendingData = null
                        setupDisplay(it)
                    }
                }
            }
        )
        // Loading starts before measurement, which is why data can arrive early and wait in
        // pendingData.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        // A global cancel on the helper, not tied to this instance.
        AutoRefreshHelper.cancel()
    }

    /**
     * In "half" screen mode the banner gets a fixed height of 35% of the content height, with
     * weight 0 so it does not stretch; for example, 1000 px of content gives 350 px. In any other
     * mode it is hidden with zero height. setupDisplay subtracts the same 35%, so banner and grid
     * share the height. The method returns early if the layout has no flipper.
     */
    fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper?>(R.id.bannerFlipper) ?: return
        val showBanner = displayConfig.screenMode == "half"


        if (showBanner) {
             val bannerH = (realContentHeight * 0.35f).toInt()
             val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
             lp.height = bannerH
             lp.weight = 0f
             bannerFlipper.layoutParams = lp
             bannerFlipper.visibility = android.view.View.VISIBLE

              Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")


            // Images are loaded only when URLs are known; otherwise the flipper keeps whatever
            // children it has.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
             bannerFlipper.visibility = android.view.View.GONE
             val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
             lp.height = 0
             lp.weight = 0f
             bannerFlipper.layoutParams = lp
        }
    }

    /**
     * With no URLs, a single dark placeholder is added, but only to an empty flipper. With URLs,
     * flipper.tag remembers the list last loaded, and List equality is structural, so an equal new
     * list also skips the reload.
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        if (imgs.isNullOrEmpty()) {

            if (flipper.childCount == 0) {
                val view = android.widget.ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(view)
            }
            return
        }
        // A flipper already showing these images is left alone, so repeated calls do not
        // duplicate them; a placeholder or other images are replaced.
        if (flipper.tag == imgs) {
             Log.d(TAG, "Banner已加载，跳过")
             return
        }
        // Flipping is stopped and every child, including a placeholder, is removed before the new
        // set is added.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs

        imgs.forEach { url ->
            val iv = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            // Glide ties each request to this activity's lifecycle. It shows black while loading
            // and dark gray if a load fails.
            com.bumptech.glide.Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }


        // Rotation starts only with two or more images, fading every 4000 ms. A single image stays
        // static.
        if (flipper.childCount > 1) {
            flipper.inAnimation = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
            flipper.outAnimation = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
             Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * "fancy" shows the fancy bar with its clock in tvDate_fan. "none" hides both bars and starts
     * no clock. Any other value shows the normal bar with its clock in tvDate. Each started clock
     * job is handed to setClockJob.
     */
    private fun applyTitleConfig() {
        val normalBar = findViewById<android.view.View?>(R.id.titleBar)
        val fancyBar  = findViewById<android.view.View?>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                normalBar?.visibility = android.view.View.GONE
                fancyBar?.visibility  = android.view.View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式4"
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> {
                normalBar?.visibility = android.view.View.GONE
                fancyBar?.visibility  = android.view.View.GONE
            }
            else -> {
                normalBar?.visibility = android.view.View.VISIBLE
                fancyBar?.visibility  = android.view.View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    private fun applyRecommendVisibility() {
        // When recommendations are off, the third and fourth footer children are hidden. The
        // child-count checks guard against a footer with fewer children.
        if (!displayConfig.showRecommend) {
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) footerBar.getChildAt(2).visibility = android.view.View.GONE
            if (footerBar.childCount > 3) footerBar.getChildAt(3).visibility = android.view.View.GONE
        }
    }

    /**
     * Only a non-null license whose status is exactly "active" passes. Otherwise a toast is shown
     * and false is returned, and onCreate then finishes the activity.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license != null && license.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    fun loadData() {
        // The coroutine runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { loadWithCache(lotteryKey) }
    }

    /**
     * Fits the grid to the measured area. Example: 1080 px of content in full mode at density 2,
     * with an unmeasured title (100 px) and footer (44 px), leaves 936 px. Then 936/52 − 4 = 14
     * data rows, which is under the cap of 40. With 30 entries the last 14 are shown across 18
     * rows, giving baseRowH 52 and remainH 0.
     */
    fun setupDisplay(allData: List<QxcData>) {
        val screenW = realContentWidth
        val screenH = realContentHeight

        val density = resources.displayMetrics.density
        // The normal bar counts whenever it is not GONE, and the fancy bar only when VISIBLE. A
        // bar not yet laid out falls back to 50 dp or 56 dp.
        val titleH = when {
            findViewById<android.view.View>(R.id.titleBar).visibility != android.view.View.GONE ->
                findViewById<android.view.View>(R.id.titleBar).height.takeIf { it > 0 } ?: (50 * density).toInt()
            findViewById<android.view.View>(R.id.fancyTitleBar)?.visibility == android.view.View.VISIBLE ->
                findViewById<android.view.View>(R.id.fancyTitleBar).height.takeIf { it > 0 } ?: (56 * density).toInt()
            else -> 0
        }

        val footerH = findViewById<android.view.View>(R.id.footerBar).height.takeIf { it > 0 }
            ?: (22 * density).toInt()
        // Uses the same 35% that applyBannerConfig gives the banner.
        val bannerH = if(displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val availableH = screenH - bannerH - titleH - footerH

        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        val headerRows = 2
        val statRows = 2
        // This can be zero or negative when very little height is free; the coerceAtLeast(1) calls
        // below keep at least one row. A positive configured count can only lower the fitted
        // count.
        val autoMaxDataRows = minOf(availableH / minRowHPx - headerRows - statRows, MAX_DISPLAY_ROWS)
        val configRows = displayConfig.displayRows
        val maxDataRows = if (configRows > 0) minOf(configRows, autoMaxDataRows).coerceAtLeast(1)
                          else autoMaxDataRows.coerceAtLeast(1)
        val actualDataRows = minOf(allData.size, maxDataRows).coerceAtLeast(1)

        // Keeps the last actualDataRows entries of allData.
        val finalData = allData.takeLast(actualDataRows)

        val totalRows = actualDataRows + headerRows + statRows
        val baseRowH = availableH / totalRows
        // Integer division leaves fewer than totalRows spare pixels. createHeader adds them to the
        // header height, so the rows fill availableH exactly.
        val remainH = availableH - baseRowH * totalRows

        Log.d(TAG, "★ 配置: rows=$configRows(实际=$actualDataRows) screen=${displayConfig.screenMode}")

        // The issue column is 4% of the width, clamped to 20–60 dp. At 1920 px and density 2 that
        // gives 76 px.
        val issueColW = (screenW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        val balanceW = screenW - issueColW
        val ballCellW = balanceW / TOTAL_WEIGHT

        // Data text is 88% of the row height and header text 60%; with 52 px rows that is 45.76 px
        // and 31.2 px.
        val textSizePx = baseRowH * 0.88f
        val headerTextSizePx = baseRowH * 0.6f

        createHeader(headerTextSizePx, ballCellW, issueColW, baseRowH, remainH)

        // Hot/cold values are computed only over the rows on screen, not the whole history.
        val hotCold = calculateAllHotCold(finalData)

        val adapter = QxcStyle4Adapter(
            finalData, hotCold, textSizePx, ballCellW, baseRowH, issueColW,
            displayConfig.showMissCount
        ) {
             lineView.invalidate()
        }
        recyclerView.adapter = adapter

        // The bottom bar receives the full allData list, not just the visible slice.
        bottomBarHelper = QxcBottomBarHelper(
            this, findViewById(R.id.footerBar), this
        )
        bottomBarHelper?.setup(allData, baseRowH)

        // The data frame and RecyclerView hold the data rows plus two stat rows, while the line
        // view spans only the data rows. Reassigning layoutParams makes the new heights take
        // effect.
        val dataGridH = baseRowH * (actualDataRows + statRows)
        findViewById<FrameLayout>(R.id.dataFrame).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.height = dataGridH
            lp.weight = 0f
            layoutParams = lp
        }
        recyclerView.layoutParams.height = dataGridH
        recyclerView.layoutParams = recyclerView.layoutParams
        lineView.layoutParams.height = baseRowH * actualDataRows
        lineView.layoutParams = lineView.layoutParams

        // The first post scrolls to the newest row once the adapter is attached. The nested post
        // then gives the line view its data on a later pass, after the scroll has been applied.
        recyclerView.post {
            recyclerView.scrollToPosition(finalData.size - 1)
            recyclerView.post {
                lineView.setData(finalData)
                lineView.invalidate()
            }
        }

        hideLoading()
    }

    // Hot = most frequent, cold = least frequent; ties go to the latest / earliest last appearance
    private fun calculateAllHotCold(finalData: List<QxcData>): Style4HotCold {
        // Positions 0–5 take digits 0–9 and position 6 takes 0–14; values out of range are
        // ignored. A digit never seen has count 0 and lastPos −1, so it is picked as cold ahead of
        // any seen digit. With no rows every key ties, and the stable sort returns 0 for both hot
        // and cold.
        val hotLottery = IntArray(7)
        val coldLottery = IntArray(7)

        for (posIdx in 0 until 7) {
            val maxVal = if (posIdx < 6) 9 else 14
            val count = IntArray(maxVal + 1)
            val lastPos = IntArray(maxVal + 1) { -1 }
            finalData.forEachIndexed { dataIdx, d ->
                val v = d.numbers[posIdx]
                if (v in 0..maxVal) { count[v]++; lastPos[v] = dataIdx }
            }
            hotLottery[posIdx] = (0..maxVal).sortedWith(
                compareByDescending<Int> { count[it] }.thenByDescending { lastPos[it] }
            ).first()
            coldLottery[posIdx] = (0..maxVal).sortedWith(
                compareBy<Int> { count[it] }.thenBy { lastPos[it] }
            ).first()
        }

        // Counts, per row, whether each digit appears among the first six numbers. A digit
        // repeated within a row, such as 3 in [3,3,5,…], counts once.
        val distCount = IntArray(10)
        val distLast = IntArray(10) { -1 }
        finalData.forEachIndexed { dataIdx, d ->
            val front6 = d.numbers.take(6)
            for (i in 0..9) { if (i in front6) { distCount[i]++; distLast[i] = dataIdx } }
        }
        val hotDist  = (0..9).sortedWith(compareByDescending<Int>{distCount[it]}.thenByDescending{distLast[it]}).first()
        val coldDist = (0..9).sortedWith(compareBy<Int>{distCount[it]}.thenBy{distLast[it]}).first()

        // Sums of the first six numbers have no fixed small range, so the map-based finder is
        // used.
        val sumValues = finalData.map { it.numbers.take(6).sum() }
        val (hotSumVal, coldSumVal) = findValueHotCold(sumValues)

        // Hewei is the sum's last digit; for example, a sum of 27 gives 7.
        val heweiValues = finalData.map { it.numbers.take(6).sum() % 10 }
        val (hotHeweiVal, coldHeweiVal) = findDigitHotCold(heweiValues, 9)

        val sumTrendCols = finalData.map { QxcStyle4Adapter.sumToColumnIndex(it.numbers.take(6).sum()) }
        // Column indices are expected in 0–18; any outside that range are ignored.
        val (hotSumTrendCol, coldSumTrendCol) = findDigitHotCold(sumTrendCols, 18)

        return Style4HotCold(
            hotLottery, coldLottery,
            hotDist, coldDist,
            hotSumVal, coldSumVal,
            hotHeweiVal, coldHeweiVal,
            hotSumTrendCol, coldSumTrendCol
        )
    }

    /**
     * Uses the same count-then-last-position rule as the per-position pick. Values outside
     * 0..maxDigit are ignored, and an empty list returns (0, 0).
     */
    private fun findDigitHotCold(values: List<Int>, maxDigit: Int): Pair<Int, Int> {
        val count = IntArray(maxDigit + 1)
        val lastPos = IntArray(maxDigit + 1) { -1 }
        values.forEachIndexed { dataIdx, v ->
            if (v in 0..maxDigit) { count[v]++; lastPos[v] = dataIdx }
        }
        val hot  = (0..maxDigit).sortedWith(compareByDescending<Int>{count[it]}.thenByDescending{lastPos[it]}).first()
        val cold = (0..maxDigit).sortedWith(compareBy<Int>{count[it]}.thenBy{lastPos[it]}).first()
        return Pair(hot, cold)
    }

    /**
     * Only values that actually occurred are candidates, so cold is the least frequent value seen.
     * This differs from findDigitHotCold, where unseen digits take cold. An empty list returns (0,
     * 0).
     */
    private fun findValueHotCold(values: List<Int>): Pair<Int, Int> {
        val count = mutableMapOf<Int, Int>()
        val lastPos = mutableMapOf<Int, Int>()
        values.forEachIndexed { dataIdx, v ->
            count[v] = (count[v] ?: 0) + 1
            lastPos[v] = dataIdx
        }
        if (count.isEmpty()) return Pair(0, 0)
        val hot = count.entries.sortedWith(
            compareByDescending<Map.Entry<Int,Int>>{it.value}.thenByDescending{lastPos[it.key]}
        ).first().key
        val cold = count.entries.sortedWith(
            compareBy<Map.Entry<Int,Int>>{it.value}.thenBy{lastPos[it.key]}
        ).first().key
        return Pair(hot, cold)
    }

    private fun createHeader(textSizePx: Float, ballCellW: Float, issueW: Int, baseRowH: Int, remainH: Int) {
        // The header is two rows tall plus the leftover pixels; for example, 52 × 2 + 4 = 108 px.
        val headerH = baseRowH * 2 + remainH
        val colorGrid = Color.parseColor("#CCCCCC")

        findViewById<LinearLayout>(R.id.headerContainer).also {
            it.layoutParams.height = headerH
            it.requestLayout()
        }

        val issueCell = findViewById<TextView>(R.id.headerIssue)
        (issueCell.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueW
            height = headerH
            weight = 0f
        }
        issueCell.includeFontPadding = false
        issueCell.setPadding(0, 0, 0, 0)
        issueCell.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        issueCell.requestLayout()

        findViewById<BorderTextView>(R.id.headerSumLabel).background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, colorGrid)
        }
        findViewById<BorderTextView>(R.id.headerHeweiLabel).background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, colorGrid)
        }

        // A horizontal text scale is chosen so that a sample string fills 88% of a cell, then
        // clamped. For example, a 36.88 px cell gives 32.45 px, and "0" measuring 20 px gives a
        // scale of 1.62.
        val measurePaint = Paint().apply {
            this.textSize = textSizePx
            typeface = Typeface.DEFAULT
        }
        val w0 = measurePaint.measureText("0")
        val w14 = measurePaint.measureText("14")
        val w0_21 = measurePaint.measureText("0-21")
        val targetW = ballCellW * 0.88f
        val scaleHeader = (targetW / w0).coerceIn(0.30f, 2.0f)
        val scaleHistory = (targetW / w14).coerceIn(0.30f, 2.0f)
        val scaleTrendHeader = (targetW / w0_21).coerceIn(0.20f, 2.0f)

        val numContainer = findViewById<LinearLayout>(R.id.headerLotteryNums)
        numContainer.removeAllViews()
        // The first cell of each group gets the dark left separator: i == 1 for the seven
        // positions and i == 0 for the other groups.
        for (i in 1..7) {
            numContainer.addView(
                makeHeaderCell(i.toString(), textSizePx, scaleHeader, Color.parseColor("#333333"), Color.WHITE, i == 1)
            )
        }

        val distContainer = findViewById<LinearLayout>(R.id.headerDist)
        distContainer.removeAllViews()
        for (i in 0..9) {
            distContainer.addView(
                makeHeaderCell(i.toString(), textSizePx, scaleHeader, Color.parseColor("#333333"), Color.WHITE, i == 0)
            )
        }

        val heweiContainer = findViewById<LinearLayout>(R.id.headerHewei)
        heweiContainer.removeAllViews()
        for (i in 0..9) {
            heweiContainer.addView(
                makeHeaderCell(i.toString(), textSizePx, scaleHeader, COLOR_HEWEI, BG_HEWEI, i == 0)
            )
        }

        val sumTrendContainer = findViewById<LinearLayout>(R.id.headerSumTrend)
        sumTrendContainer.removeAllViews()
        QxcStyle4Adapter.SUM_TREND_HEADERS.forEachIndexed { i, label ->
            val scaleX = when {
                label.contains("-") -> (targetW / measurePaint.measureText(label)).coerceIn(0.20f, 2.0f)
                label.length >= 2 -> scaleHistory
                else -> scaleHeader
            }
            sumTrendContainer.addView(
                makeHeaderCell(label, textSizePx, scaleX, COLOR_SUMTREND, BG_SUMTREND, i == 0)
            )
        }
    }

    /**
     * A width of 0 with weight 1 makes every cell in a container share its width equally.
     */
    private fun makeHeaderCell(
        text: String,
        sizePx: Float,
        scaleX: Float,
        color: Int,
        bg: Int,
        darkLeft: Boolean = false
    ): BorderTextView {
        val colorGrid = Color.parseColor("#CCCCCC")
        val colorGridDark = Color.parseColor("#333333")
        return BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            this.text = text
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
            setTextColor(color)
            setTypeface(null, Typeface.NORMAL)
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setBorderAndBackground(bg)
            textScaleX = scaleX
            val newBg = GradientDrawable().apply {
                setColor(bg)
                setStroke(1, colorGrid)
            }
            // A dark layer under a 1px left inset draws a thick left separator
            background = if (!darkLeft) newBg
            else LayerDrawable(arrayOf<Drawable>(
                GradientDrawable().apply { setColor(colorGridDark) },
                newBg
            )).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, 1, 0, 0, 0)
            }
        }
    }

    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * The overlay fades out over 300 ms and then becomes GONE. Resetting alpha to 1 lets a later
     * showLoading appear at full opacity.
     */
    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                overlay.visibility = android.view.View.GONE
                overlay.alpha = 1f
            }
            .start()
    }
}

/*
 * Builds a full-screen, non-scrollable trend chart for seven-number draws. It first checks the
 * license, then inflates the layout and shows the loading overlay. A one-shot global layout
 * listener records the content area's real size. Data is loaded through loadWithCache in the
 * lifecycle scope. setupDisplay needs that measured size, so data already held in pendingData when
 * the listener fires is displayed from the listener. setupDisplay splits the free height into
 * equal rows, builds the two-row header, computes hot and cold values per column group, and sizes
 * the list, line overlay and footer to match. The line view draws over the RecyclerView and is
 * redrawn on every scroll and adapter callback.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.toColorInt
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QxcStyle3Adapter
import com.example.zoushitu.adapter.Style3HotCold
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.QxcBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QxcStyle3LineView
import kotlinx.coroutines.launch

class QxcStyle3Activity : BaseLotteryActivity() {

    /**
     * Passed by loadData to loadWithCache, which picks the data set to fetch.
     */
    override val lotteryKey = "qxc"

    private lateinit var recyclerView: RecyclerView
    /**
     * Nullable and used only through safe calls, so showLoading and hideLoading do nothing if the
     * layout lacks these views.
     */
    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private lateinit var lineView: QxcStyle3LineView

    private lateinit var tvDate: TextView

    private var tvTime: TextView? = null
    /**
     * Created in setupDisplay with the full data list and the row height, and released in
     * onDestroy.
     */
    private var bottomBarHelper: QxcBottomBarHelper? = null

    private val handler = Handler(Looper.getMainLooper())


    // ★ 多图列表
    var bannerImgs: List<String>? = null

    // ★★★ 关键标记：防止重复测量
    var isLayoutMeasured = false

    // ★★★ 子线程拉到的数据，等 listener 里尺寸算好后再用
    var pendingData: List<QxcData>? = null

    /**
     * Size of contentLayout, captured once by the global layout listener. Both stay 0 before then,
     * and every height and width in setupDisplay and applyBannerConfig is derived from them.
     */
    var realContentWidth = 0
    var realContentHeight = 0

    companion object {
        private const val TAG = "QxcStyle3Activity"
        private const val LOTTERY_KEY = "qxc"
        /**
         * Floor for the row height when estimating how many rows fit. For example, 26dp at density
         * 2 is 52px.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Upper bound on data rows, whatever the screen size allows.
         */
        private const val MAX_DISPLAY_ROWS = 40

        /**
         * Text and background colors for the header cells of the 和尾 group (COLOR_HEWEI, BG_HEWEI)
         * and the back-area group (COLOR_BACK, BG_BACK).
         */
        val COLOR_HEWEI = "#E91E63".toColorInt()
        val BG_HEWEI    = "#E3F2FD".toColorInt()
        val COLOR_BACK  = "#FF6F00".toColorInt()
        val BG_BACK     = "#F3E5F5".toColorInt()

        /**
         * The data area is divided into 46 equal units. For example, a data width of 920px gives
         * colW = 20px.
         */
        private const val TOTAL_WEIGHT = 46f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
        WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // The check runs before setContentView, so on failure none of the lateinit views are ever
        // touched.
        if (!checkAuth()) {
            finish()
            return
        }

        setContentView(R.layout.activity_qxc_style3)
        setupQrOverlay()


        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)

        tvTime = findViewById(R.id.tvTime)

        applyTitleConfig()

        recyclerView = findViewById(R.id.recyclerView)

        lineView = findViewById(R.id.lineView)

        // ★ 不可手动滚动的Manager
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        // The list's height is set explicitly in setupDisplay, not derived from its items.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // The line view reads row positions from the RecyclerView. Redrawing it on each scroll
        // keeps its lines on top of the rows they belong to.
        lineView.setRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        applyRecommendVisibility()

        val contentLayout = findViewById<android.widget.LinearLayout>(R.id.contentLayout)
        // The listener fires on every layout pass until the layout has a nonzero size. It then
        // removes itself, so the measuring, banner setup and pending display happen once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (contentLayout.width <= 0 || contentLayout.height <= 0) return
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = contentLayout.width
                    realContentHeight = contentLayout.height
                    isLayoutMeasured = true
                    // Must run after realContentHeight is set, because the banner height is 35% of
                    // it.
                    applyBannerConfig()

                    // 数据先于尺寸到达时，在这里补做显示
                    val data = pendingData
                    if (data != null) {
                        pendingData = null
                        setupDisplay(data)
                    }
                }
            }
        )

        // Started after the listener is registered, so both orders of size-then-data and
        // data-then-size are handled.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        // AutoRefreshHelper is called as a shared object, not through this instance.
        com.example.zoushitu.util.AutoRefreshHelper.cancel()
    }

    /**
     * In "half" mode the flipper gets a fixed 35% of the content height (1000px gives 350px), and
     * setupDisplay subtracts the same amount. Any other mode collapses it to height 0. Weight 0
     * makes the fixed height take effect.
     */
    fun applyBannerConfig() {
        val bannerFlipper = findViewById<android.widget.ViewFlipper?>(R.id.bannerFlipper) ?: return

        if (displayConfig.screenMode == "half") {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val params = bannerFlipper.layoutParams as android.widget.LinearLayout.LayoutParams
            params.height = bannerHeight
            params.weight = 0f
            bannerFlipper.layoutParams = params
            bannerFlipper.visibility = View.VISIBLE

            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            val imgs = bannerImgs
            // Image loading starts only when the list is non-empty.
            if (!imgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            bannerFlipper.visibility = View.GONE
            val params = bannerFlipper.layoutParams as android.widget.LinearLayout.LayoutParams
            params.height = 0
            params.weight = 0f
            bannerFlipper.layoutParams = params
        }
    }

    /**
     * With no images, one dark placeholder ImageView is added, but only if the flipper is empty,
     * so repeated calls never stack placeholders.
     */
    fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")

        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val defaultImg = android.widget.ImageView(this).apply {
                    setBackgroundColor("#1A1A2E".toColorInt())
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                flipper.addView(defaultImg)
            }
            return
        }

        // The same images are added only once; a repeated call would otherwise stack duplicate
        // children in the flipper. A placeholder or other images are replaced.
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping stops before children are removed. The tag check uses List equality, so a
        // different list holding the same URLs in the same order also counts as already loaded.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs

        // 加载所有图到ViewFlipper
        imgs.forEach { url ->
            val iv = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(iv)

            // Glide is bound to this activity, so loads follow its lifecycle. Each image shows
            // black while loading and dark gray on failure.
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)

            Log.d(TAG, "Glide加载图片: $url")
        }

        // 有2张以上图片就启动轮播
        if (flipper.childCount > 1) {
            // ★ 使用android内置动画
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            // With two or more images, each one stays 4000 ms between fade transitions.
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * "fancy" and the default style each start a clock through ClockTextHelper, and the returned
     * job goes to setClockJob. "none" hides both bars and starts no clock. setupDisplay later
     * reads these visibilities to work out the title height.
     */
    private fun applyTitleConfig() {
        val normalBar = findViewById<android.view.View>(R.id.titleBar)
        val fancyBar = findViewById<android.view.View>(R.id.fancyTitleBar)

        when (displayConfig.titleStyle) {
            "fancy" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility = View.VISIBLE

                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式3"

                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))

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
    }

    /**
     * Hides footer children at index 2 and 3 when showRecommend is off. The child-count guards
     * mean a footer with three children only loses index 2, and one with two or fewer is
     * untouched.
     */
    private fun applyRecommendVisibility() {
        if (!displayConfig.showRecommend) {
            val footerBar = findViewById<android.widget.LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) {
                footerBar.getChildAt(2).visibility = View.GONE
                if (footerBar.childCount > 3) {
                    footerBar.getChildAt(3).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Passes only when a local license exists and its status is exactly "active". A null license
     * fails, shows a toast, and onCreate then finishes.
     */
    private fun checkAuth(): Boolean {
        val local = AuthManager.getLocalLicense(this)
        if (local != null && local.status == "active") return true

        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    fun loadData() {
        // lifecycleScope cancels the coroutine when the activity is destroyed.
        lifecycleScope.launch { loadWithCache(lotteryKey) }
    }


    /**
     * Worked example: content height 1000, density 2, full mode, title bar 100px, footer 44px
     * gives availableH 856. Then 856/52 = 16, minus 4 fixed rows, is 12 auto rows. With no
     * configured rows and 30 draws, the last 12 are shown and rowH = 856/16 = 53.
     */
    fun setupDisplay(allData: List<QxcData>) {
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        // ===== 动态计算 =====
        val titleBar = findViewById<android.view.View>(R.id.titleBar)
        val fancyBar = findViewById<android.view.View>(R.id.fancyTitleBar)
        // A bar that is not yet laid out (height 0) falls back to 50dp or 56dp. In "fancy" mode
        // titleBar is GONE, so fancyBar is measured. In "none" mode both are GONE and the height
        // is 0.
        val titleH = when {
            titleBar?.visibility != android.view.View.GONE ->
                if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyBar?.visibility == android.view.View.VISIBLE ->
                if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
            else -> 0
        }
        val footerH = findViewById<android.widget.LinearLayout>(R.id.footerBar)
            .let { if (it.height > 0) it.height else (22 * density).toInt() }
        val bannerH = if (displayConfig.screenMode == "half")
            (realContentHeight * 0.35f).toInt() else 0

        val availableH = screenH - bannerH - titleH - footerH

        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        val fixedRows = 2 + 2
        // Can go negative on a short screen; for example 150/52 = 2, minus 4 is -2. The later
        // coerceAtLeast(1) guarantees at least one row.
        var autoMaxDataRows = (availableH / minRowHPx - fixedRows).coerceAtMost(MAX_DISPLAY_ROWS)

        // ★ 优先使用配置的数据行数，而不是自动计算
        val configRows = displayConfig.displayRows
        // A configured count is capped by the auto estimate, so 20 configured against 12 possible
        // gives 12.
        val maxDataRows = if (configRows > 0) {
            // 防止配置的行数超过自动计算的最大值，导致显示不下
            minOf(configRows, autoMaxDataRows).coerceAtLeast(1)
        } else {
            autoMaxDataRows.coerceAtLeast(1)
        }

        val dataCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // Keeps the last dataCount entries of the list, and the list is later scrolled to its
        // final position. With an empty list this stays empty even though dataCount is 1.
        val finalData = allData.takeLast(dataCount)
        val totalDisplay = dataCount + fixedRows
        // Integer division leaves a remainder; in the example 856 - 53*16 = 8. That remainder goes
        // to the header so header and rows fill availableH exactly.
        val rowH = availableH / totalDisplay
        val extraRemainder = availableH - (rowH * totalDisplay)

        // ★ 打印最终使用的行数
        android.util.Log.d(TAG, "★ 配置: rows=$configRows(实际=$dataCount) screen=${displayConfig.screenMode}")

        // Issue column is 4% of the width, clamped to 20dp–60dp. At width 1920 and density 2, 76px
        // lies within 40–120px and is kept, leaving dataW = 1844.
        val issueW = (screenW * 0.04f).toInt().coerceIn(
            (20 * density).toInt(),
            (60 * density).toInt()
        )
        val dataW = (screenW - issueW).toFloat()

        // ★ 数据区宽度按46份均分
        val colW = dataW / TOTAL_WEIGHT

        // 所有数据格统一文字大小：格子高度的88%
        val dataTextSize = rowH * 0.88f
        // ★ 表头数字大小：行高的60%
        val colHeaderTextSize = rowH * 0.60f

        // ★★★ 调用模块化的表头创建函数
        createHeader(colHeaderTextSize, colW, issueW, rowH, extraRemainder)

        // ===== RecyclerView =====
        val hotCold = calculateAllHotCold(finalData)

        // The last argument is a callback from the adapter that redraws the line overlay.
        recyclerView.adapter = QxcStyle3Adapter(
            finalData,
            hotCold,          // ★ 传递统一对象
            dataTextSize,
            colW,
            rowH,
            issueW,
            displayConfig.showMissCount, // ★ 传递遗漏配置
            { lineView.invalidate() }
        )

        bottomBarHelper = QxcBottomBarHelper(this, findViewById(R.id.footerBar), this)
        bottomBarHelper?.setup(allData, rowH)

        // The frame holds the data rows plus two more rows. In the example that is 53*14 = 742px,
        // and with the 114px header it fills 856.
        val totalDataAreaHeight = rowH * (dataCount + 2)
        val dataFrame = findViewById<android.widget.FrameLayout>(R.id.dataFrame)
        val dfLp = dataFrame.layoutParams as android.widget.LinearLayout.LayoutParams
        dfLp.height = totalDataAreaHeight
        dfLp.weight = 0f
        dataFrame.layoutParams = dfLp

        val recyclerLp = recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams
        recyclerLp.height = totalDataAreaHeight
        recyclerView.layoutParams = recyclerLp

        val lineViewLp = lineView.layoutParams as android.widget.FrameLayout.LayoutParams
        // The overlay covers only the data rows, 53*12 = 636px in the example.
        lineViewLp.height = rowH * dataCount
        lineView.layoutParams = lineViewLp

        // The first post waits for the new adapter's layout before scrolling to the last row. The
        // nested post waits for that scroll to be laid out before the line view gets its data and
        // draws.
        recyclerView.post {
            recyclerView.scrollToPosition(finalData.size - 1)
            recyclerView.post {
                lineView.setData(finalData)
                lineView.invalidate()
            }
        }

        hideLoading()
    }


    // ★ 计算各区域的热号与冷号
    private fun calculateAllHotCold(finalData: List<QxcData>): Style3HotCold {
        // For each of the seven positions, the first six use range 0..9 and the seventh 0..14;
        // out-of-range values are ignored. Every item must hold at least seven numbers. Hot is the
        // highest count, with ties going to the latest appearance. Cold is the lowest count with
        // the earliest last appearance, so an unseen value (-1) wins, and among several unseen
        // values the stable sort picks the smallest.
        val hotLottery = IntArray(7)
        val coldLottery = IntArray(7)
        for (pos in 0..6) {
            val maxVal = if (pos < 6) 9 else 14
            val freq = IntArray(maxVal + 1)
            val lastAppear = IntArray(maxVal + 1) { -1 }
            finalData.forEachIndexed { idx, item ->
                val v = item.numbers[pos]
                if (v in 0..maxVal) { freq[v]++; lastAppear[v] = idx }
            }
            hotLottery[pos] = (0..maxVal)
                .sortedWith(compareByDescending<Int> { freq[it] }.thenByDescending { lastAppear[it] })
                .first()
            coldLottery[pos] = (0..maxVal)
                .sortedWith(compareBy<Int> { freq[it] }.thenBy { lastAppear[it] })
                .first()
        }

        // contains counts each digit at most once per draw. For example, front six 1,1,2,5,5,5
        // adds one each to digits 1, 2 and 5.
        val distFreq = IntArray(10)
        val distLast = IntArray(10) { -1 }
        finalData.forEachIndexed { idx, item ->
            val front6 = item.numbers.take(6)
            for (d in 0..9) {
                if (front6.contains(d)) { distFreq[d]++; distLast[d] = idx }
            }
        }
        val dHot  = (0..9).sortedWith(compareByDescending<Int> { distFreq[it] }.thenByDescending { distLast[it] }).first()
        val dCold = (0..9).sortedWith(compareBy<Int> { distFreq[it] }.thenBy { distLast[it] }).first()

        // 和值：前6位之和；跨度：前6位最大值减最小值
        val sumVals = finalData.map { it.numbers.take(6).sum() }
        val (shHot, shCold) = findValueHotCold(sumVals)

        val spanVals = finalData.map {
            val f6 = it.numbers.take(6)
            (f6.maxOrNull() ?: 0) - (f6.minOrNull() ?: 0)
        }
        val (spHot, spCold) = findValueHotCold(spanVals)

        // 和尾：和值个位；后区：第7位
        val heweiVals = finalData.map { it.numbers.take(6).sum() % 10 }
        val (whHot, whCold) = findDigitHotCold(heweiVals, 9)

        val backVals = finalData.map { it.numbers[6] }
        // The seventh number uses the wider 0..14 range, matching the header's back-area columns.
        val (bkHot, bkCold) = findDigitHotCold(backVals, 14)

        // 实例化数据模型带进 Adapter
        return Style3HotCold(hotLottery, coldLottery, dHot, dCold, shHot, shCold, spHot, spCold, whHot, whCold, bkHot, bkCold)
    }

    // 0..maxDigit 范围内的热号与冷号，未出现的数字也参与比较
    private fun findDigitHotCold(values: List<Int>, maxDigit: Int): Pair<Int, Int> {
        // Every digit in 0..maxDigit takes part, so the cold result is often a digit that never
        // appeared. For digits that did appear, each last index belongs to one value only, so ties
        // cannot remain among them.
        val freq = IntArray(maxDigit + 1)
        val lastAppear = IntArray(maxDigit + 1) { -1 }
        values.forEachIndexed { idx, v ->
            if (v in 0..maxDigit) { freq[v]++; lastAppear[v] = idx }
        }
        val range = 0..maxDigit
        val hot  = range.sortedWith(compareByDescending<Int> { freq[it] }.thenByDescending { lastAppear[it] }).first()
        val cold = range.sortedWith(compareBy<Int> { freq[it] }.thenBy { lastAppear[it] }).first()
        return Pair(hot, cold)
    }

    // 只在出现过的值中找热号与冷号
    private fun findValueHotCold(values: List<Int>): Pair<Int, Int> {
        // Only values that actually occurred are ranked, and no value outside the data can be
        // returned. Because distinct values have distinct last indices, the tie-breaker always
        // settles the order. Empty input yields (0, 0).
        val freq = mutableMapOf<Int, Int>()
        val lastAppear = mutableMapOf<Int, Int>()
        values.forEachIndexed { idx, v ->
            freq[v] = (freq[v] ?: 0) + 1
            lastAppear[v] = idx
        }
        if (freq.isEmpty()) return Pair(0, 0)
        val hot  = freq.entries.sortedWith(compareByDescending<Map.Entry<Int, Int>> { it.value }.thenByDescending { lastAppear[it.key] ?: -1 }).first().key
        val cold = freq.entries.sortedWith(compareBy<Map.Entry<Int, Int>> { it.value }.thenBy { lastAppear[it.key] ?: -1 }).first().key
        return Pair(hot, cold)
    }

    // ★ 构建两行高的表头
    private fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        // Two rows plus the division remainder; in the example 53*2 + 8 = 114px. The height is
        // changed on the existing params object, and requestLayout makes it take effect.
        val totalH = rowH * 2 + remainder
        val colorGrid = "#CCCCCC".toColorInt()
        val colorGridDark = "#333333".toColorInt()

        // 强制更新 LinearLayout 头部容器高度，防止随主数据区膨胀拉伸
        val headerContainer = findViewById<android.widget.LinearLayout>(R.id.headerContainer)
        val hParams = headerContainer.layoutParams
        hParams.height = totalH

        headerContainer.requestLayout()

        // 期号列
        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        val issueParams = headerIssue.layoutParams as android.widget.LinearLayout.LayoutParams
        issueParams.width = issueW
        issueParams.height = totalH
        issueParams.weight = 0f
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)
        val issueBg = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, "#AAAAAA".toColorInt())
        }
        headerIssue.background = issueBg
        headerIssue.requestLayout()

        // 和 / 跨 双行合并标题
        val headerSumLabel = findViewById<BorderTextView>(R.id.headerSumLabel)
        headerSumLabel.background = android.graphics.drawable.GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, colorGrid) }

        val headerSpanLabel = findViewById<BorderTextView>(R.id.headerSpanLabel)
        headerSpanLabel.background = android.graphics.drawable.GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, colorGrid) }

        // 预计算数字列 scaleX，保证所有列文字大小一致
        // 文字宽度占格宽的88%，与边框留出间距
        val p = android.graphics.Paint().apply { this.textSize = textSizePx; typeface = android.graphics.Typeface.DEFAULT }
        // Text scale is set so the text fills 88% of a column unit, clamped to 0.3–2. For example,
        // with cellW 40 the target is 35.2. If "0" measures 25px the scale is 1.408; if "14"
        // measures 50px it is 0.704.
        val sw1 = p.measureText("0")
        val sw2 = p.measureText("14")
        val targetSw = cellW * 0.88f
        val scaleX1 = (targetSw / sw1).coerceIn(0.3f, 2f)
        val scaleX2 = (targetSw / sw2).coerceIn(0.3f, 2f)

        val lotteryNums = findViewById<android.widget.LinearLayout>(R.id.headerLotteryNums)
        lotteryNums.removeAllViews()
        // darkLeft is true only for the first cell of each group, so a dark line separates the
        // groups.
        for (i in 1..7) {
            lotteryNums.addView(makeHeaderCell(i.toString(), textSizePx, scaleX1, "#333333".toColorInt(), Color.WHITE, i == 1))
        }

        val innerDist = findViewById<android.widget.LinearLayout>(R.id.headerDist)
        innerDist.removeAllViews()
        for (i in 0..9) {
            innerDist.addView(makeHeaderCell(i.toString(), textSizePx, scaleX1, "#333333".toColorInt(), Color.WHITE, i == 0))
        }

        // ★ 和尾 0-9
        val headerHewei = findViewById<android.widget.LinearLayout>(R.id.headerHewei)
        headerHewei.removeAllViews()
        for (i in 0..9) {
            headerHewei.addView(makeHeaderCell(i.toString(), textSizePx, scaleX1, COLOR_HEWEI, BG_HEWEI, i == 0))
        }

        // ★ 后区 0-14，两位数使用较窄的 scaleX
        val headerBack = findViewById<android.widget.LinearLayout>(R.id.headerBack)
        headerBack.removeAllViews()
        for (i in 0..14) {
            // Only the two-digit labels 10–14 use the narrower scaleX2.
            val sx = if (i >= 10) scaleX2 else scaleX1
            headerBack.addView(makeHeaderCell(i.toString(), textSizePx, sx, COLOR_BACK, BG_BACK, i == 0))
        }
    }

    // ★ 表头格子；darkLeft 时左侧加一条深色竖线
    private fun makeHeaderCell(text: String, sizePx: Float, scaleX: Float, color: Int, bg: Int, darkLeft: Boolean = false): BorderTextView {
        // Width 0 with weight 1 makes all cells in a container share its width equally.
        val colorGrid = "#CCCCCC".toColorInt()
        val colorGridDark = "#333333".toColorInt()

        return BorderTextView(this).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            this.text = text
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
            setTextColor(color)
            setTypeface(null, android.graphics.Typeface.NORMAL)
            gravity = Gravity.CENTER
            maxLines = 1

            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setBorderAndBackground(bg)

            textScaleX = scaleX

            // 深色底层左侧露出1px，叠加浅色边框
            val drawableWhite = android.graphics.drawable.GradientDrawable().apply { setColor(bg); setStroke(1, colorGrid) }
            // The dark layer fills the cell. The light layer is inset 1px from the left, which
            // leaves a 1px dark line on that side only.
            background = if (darkLeft) {
                val drawableDark = android.graphics.drawable.GradientDrawable().apply { setColor(colorGridDark) }
                android.graphics.drawable.LayerDrawable(arrayOf(drawableDark, drawableWhite)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else {
                drawableWhite as android.graphics.drawable.Drawable
            }
        }
    }

    // ===== 启动转圈 =====
    fun showLoading(hint: String = "数据加载中…") {
        // Restores full visibility of the overlay and updates the hint text.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then hides the overlay and resets alpha to 1 so a later
        // showLoading appears fully opaque.
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f
            }.start()
    }
}

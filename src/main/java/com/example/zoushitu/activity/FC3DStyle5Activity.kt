/*
 * Shows an FC3D trend table whose rows are sized so that the header, the latest draws and two
 * spare rows exactly fill the measured content area, with a line overlay drawn over the list.
 * onCreate checks the local license, inflates the layout, shows the loading overlay, applies the
 * title and screen settings, and links the RecyclerView to the line view. A one-shot global layout
 * listener then stores the content size, applies the banner, and renders any data parked in
 * pendingData. setupDisplay reads realContentWidth and realContentHeight, so it only produces
 * usable sizes after that listener has run; it derives row height and cell width, builds the
 * header, binds the adapter with hot/cold statistics, fixes view heights and feeds the overlay
 * after scrolling to the newest row. updateFooterInfo separately fills the footer with the latest
 * draw, the sales figure and per-position recommendations.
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
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.FC3DStyle5Adapter
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.data.FC3DItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.Fc3dCountdownHelper
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.FC3DStyle5LineView

/**
 * FC3D 走势图样式5
 *
 * 页面主要区域：
 *   Banner：ViewFlipper（screenMode=half 时占内容区高度35%，否则隐藏）
 *   标题栏：titleBar / fancyTitleBar（由 titleStyle 决定）
 *   表头：开奖号码、和值、跨度、大小、奇偶、和尾列 + 和值走势(0-27) + 和尾走势(0-9)
 *   数据区：FrameLayout（RecyclerView + FC3DStyle5LineView 走势线叠放）
 *   底栏：footerBar（开奖信息、销售额、推荐号码）
 *
 * - isLayoutMeasured: contentLayout 首次布局完成后才计算布局
 * - realContentWidth/Height: contentLayout 的实际尺寸
 */
class FC3DStyle5Activity : BaseLotteryActivity() {

    /**
     * Key handed to the base class to identify this lottery.
     */
    override val lotteryKey: String = LOTTERY_KEY

    // ── 暂存轮播图数据（等Banner布局完成后再加载图片）────
    var bannerImgs: List<String>? = null

    // ── UI 控件 ───────────────────────────────────────────
    private lateinit var recyclerView: RecyclerView

    /**
     * Field set in onCreate; applyDisplayConfig and setupDisplay look the title bar up again
     * through local variables of the same name.
     */
    private var titleBar: View? = null
    private lateinit var tvDate: TextView

    private lateinit var lineView: FC3DStyle5LineView
    private var tvTime: TextView? = null
    /**
     * updateFooterInfo looks the sales view up again by the same id rather than using this field.
     */
    private var tvSales: TextView? = null

    /**
     * Nullable, so showLoading and hideLoading do nothing if the layout lacks the overlay.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    // ── 主线程 Handler ────────────────────────────────────
    private val handler = Handler(Looper.getMainLooper())

    // ── 真实可用内容区域（contentLayout 全局布局后获取）────
    var realContentWidth  = 0
    /**
     * Both stay 0 until the global layout listener sees a positive width and height;
     * applyBannerConfig and setupDisplay derive every size from them.
     */
    var realContentHeight = 0

    // ── 是否已完成首次布局（防止重复计算）─────────────────
    var isLayoutMeasured = false

    // ── 暂存待渲染数据（布局完成前缓存，避免丢失）─────────
    var pendingData: List<FC3DItem>? = null

    companion object {
        private const val TAG = "FC3DStyle5Activity"
        private const val LOTTERY_KEY = "fc3d"

        // 【和值走势】文字色与背景色
        val COLOR_SUM_TREND    = Color.parseColor("#FF6D00") // 深橙
        /**
         * Background of each sum-trend header cell; the paired text colour above tints its digits.
         */
        val COLOR_SUM_TREND_BG = Color.parseColor("#FFF3E0") // 淡橙背景

        // 【和尾走势】文字色与背景色
        val COLOR_TAIL_TREND    = Color.parseColor("#00796B") // 深绿
        /**
         * Background of each tail-trend header cell; the paired text colour above tints its
         * digits.
         */
        val COLOR_TAIL_TREND_BG = Color.parseColor("#E0F2F1") // 淡绿背景

        // 最大显示期数
        private const val MAX_DISPLAY_ROWS = 40

        // 最小行高（dp）
        private const val MIN_ROW_HEIGHT_DP = 26



        // ── 列宽虚拟比例（52.5格满格）────────────────────────────
        const val PRIZE_NUM_WEIGHT  = 4.5f

        /**
         * Covers the 28 possible sums, 0 to 27, of three digits, one cell each.
         */
        const val SUM_TREND_WEIGHT  = 28f   // 和值走势
        /**
         * One cell for each sum tail, 0 to 9.
         */
        const val TAIL_TREND_WEIGHT = 10f   // 和尾走势

        const val SUM_WEIGHT     = 2f       // 和值
        const val SPAN_WEIGHT    = 2f       // 跨度
        const val BIG_SMALL_WEIGHT = 2f     // 大小
        const val ODD_EVEN_WEIGHT  = 2f     // 奇偶
        const val SUM_TAIL_WEIGHT  = 2f     // 和尾（本列）
        /**
         * Equals 4.5 + 28 + 10 plus the five columns of 2. setupDisplay divides the grid width by
         * it, so one weight unit is one cell width, numCellW.
         */
        const val TOTAL_WEIGHT   = 52.5f    // 总格数（不含期号列）
        /** 圏码数组（⓪-⑨） */
        val CIRCLED = arrayOf("⓪", "①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨")
    }

    /** 走势热冷号数据（热号=出现最多，冷号=出现最少） */
    data class Style5HotCold(
        val hotSum: Int,           // 和值热号
        val coldSum: Int,          // 和值冷号
        val hotSpan: Int,          // 跨度热号
        val coldSpan: Int,         // 跨度冷号
        val hotSumTail: Int,       // 和尾热号
        val coldSumTail: Int,      // 和尾冷号
        val hotSumTrend: Int,      // 和值走势热号
        val coldSumTrend: Int,     // 和值走势冷号
        val hotTailTrend: Int,     // 和尾走势热号
        val coldTailTrend: Int     // 和尾走势冷号
    )

    // ── 生命周期 ──────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 全屏 + 屏幕常亮
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        /**
         * Runs before setContentView, so an unlicensed start finishes without inflating views or
         * loading data.
         */
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_fc3d_style5)
        setupQrOverlay()

        // Loading遮罩
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        /**
         * The overlay stays up until setupDisplay ends with hideLoading.
         */
        showLoading()

        // 标题栏
        titleBar  = findViewById(R.id.titleBar)
        tvDate    = findViewById(R.id.tvDate)
        tvTime    = findViewById(R.id.tvTime)
        tvSales   = findViewById(R.id.fc_sales)

        // 应用显示配置（标题风格、全屏模式、推荐提示）
        applyDisplayConfig()

        // RecyclerView
        recyclerView = findViewById(R.id.recyclerView)
        lineView     = findViewById(R.id.lineView)

        /**
         * The anonymous subclass overrides nothing, so this behaves as a plain vertical
         * LinearLayoutManager.
         */
        recyclerView.layoutManager    = object : LinearLayoutManager(this) {}
        recyclerView.setHasFixedSize(true)
        /**
         * With no item animator, rebound rows change in place instead of animating.
         */
        recyclerView.itemAnimator     = null
        lineView.setRecyclerView(recyclerView)

        // 滚动时重绘走势线（对齐数据期数网格线）
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // The overlay is a separate view stacked over the list, so it must redraw whenever
                // the rows move.
                lineView.invalidate()
            }
        })

        // ── 全局布局监听：在所有UI测量完成后通知 → 精确计算 availH ──────
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        /**
         * Called after each layout pass until the content area has a non-zero size. The listener
         * then removes itself, so the size is captured once and later layout changes are not
         * tracked.
         */
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    android.util.Log.d(TAG, "全局布局完成: w=$w h=$h isLayoutMeasured=$isLayoutMeasured")
                    // 首次布局完成
                    if (!isLayoutMeasured) {
                        // The flag limits banner setup and pending rendering to a single run.
                        isLayoutMeasured = true
                        // 应用Banner配置（需要h值来计算Banner高度）
                        applyBannerConfig()
                        // 渲染布局完成前暂存的数据
                        pendingData?.let { data ->
                            setupDisplay(data)
                            // Cleared so the parked list is rendered only once.
                            pendingData = null
                        }
                    }
                }
            }
        })

        // 加载数据
        loadData()

        // 倒计时（FC3D专用）
        val tvCountdown: TextView? = findViewById(R.id.tvCountdown)
        /**
         * The !! throws if the layout has no tvCountdown view.
         */
        LotteryCountdownHelper.start(this, tvCountdown!!, LotteryCountdownHelper.LotteryType.FC3D)

    }

    override fun onDestroy() {
        super.onDestroy()

        Fc3dCountdownHelper.stop()
        AutoRefreshHelper.cancel()
    }

    // Banner层级控制
    // ════════════════════════════════════════════════════

    /**
     * 根据screenMode控制Banner显示/隐藏
     * - screenMode=half: 显示Banner，高度为内容区的35%
     * - 其他: 隐藏Banner
     */
    fun applyBannerConfig() {
        // Returns quietly when the layout has no banner flipper.
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val shouldShow = displayConfig.screenMode == "half"

        if (shouldShow) {
            // Example: a content height of 1200 px gives a 420 px banner. setupDisplay subtracts
            // the same 35% when it computes row space.
            var bannerHeight = (realContentHeight * 0.35f).toInt()
            val params = flipper.layoutParams as LinearLayout.LayoutParams
            params.height = bannerHeight
            // Weight 0 makes the LinearLayout use the fixed height instead of sharing leftover
            // space.
            params.weight = 0f
            flipper.layoutParams = params
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // 直接在这里加载轮播图
            if (bannerImgs?.isNotEmpty() == true) {
                // Only a non-empty list triggers loading here, so an empty list leaves the flipper
                // as it is.
                loadBannerImages(flipper)
            }
        } else {
            // 隐藏Banner，不占高度
            flipper.visibility = View.GONE
            val params = flipper.layoutParams as LinearLayout.LayoutParams
            // Height 0 and weight 0, together with GONE, keep the hidden banner from taking space.
            params.height = 0
            params.weight = 0f
            flipper.layoutParams = params
        }
    }

    /**
     * Fills the flipper from bannerImgs. A null or empty list gives a dark placeholder; otherwise
     * it adds one centre-cropped ImageView per URL. It starts fading rotation when there are two
     * or more views.
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            // 没有配置图片，显示深色占位
            if (flipper.childCount == 0) {
                // Added only into an empty flipper, so repeated calls do not stack placeholders.
                val placeholder = ImageView(this)
                placeholder.setBackgroundColor(Color.parseColor("#1A1A2E"))
                placeholder.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(placeholder)
            }
            return
        }
        // 已显示同一组图片（避免重复加载）；占位图或旧图片则换掉
        if (flipper.tag == imgs) {
            // The tag holds the list last loaded. List equality compares elements, so the same
            // URLs in the same order skip reloading.
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        flipper.stopFlipping()
        // Removes the placeholder or the previous images before adding the new set.
        flipper.removeAllViews()
        // Recorded before loading, so the next call with an equal list returns early.
        flipper.tag = imgs
        // 加载轮播图
        imgs.forEach { url ->
            val iv = ImageView(this)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            flipper.addView(iv)
            // Glide ties the request to this activity; it shows black while loading and dark gray
            // on failure.
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // A single image is shown statically; two or more flip every 4000 ms with fade animations.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ═══════════════════════════════════════════════════
    // 授权检查
    // ═══════════════════════════════════════════════════

    private fun checkAuth(): Boolean {
        // Passes only when a local license exists and its status is exactly "active". Otherwise a
        // toast is shown, and onCreate then finishes the activity.
        val license = AuthManager.getLocalLicense(this)
        if (license != null && license.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    // ═══════════════════════════════════════════════════
    // 显示配置
    // ═══════════════════════════════════════════════════

    private fun applyDisplayConfig() {
        // Local lookups shadow the titleBar field; safe calls let a layout without either bar
        // pass.
        val titleBar  = findViewById<View?>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)

        // 标题栏风格切换：fancy=花式标题栏
        when {
            // "fancy" shows the fancy bar with its style label and starts a clock on that bar's
            // own date view, stored through setClockJob.
            displayConfig.titleStyle == "fancy" -> {
                titleBar?.visibility      = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式5"
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            // "none" hides both bars and starts no clock.
            displayConfig.titleStyle == "none" -> {
                titleBar?.visibility      = View.GONE
                fancyTitleBar?.visibility = View.GONE
                // none 模式不启动时钟
            }
            else -> {
                // 默认：普通标题栏
                titleBar?.visibility      = View.VISIBLE
                // Any other titleStyle falls back to the normal bar, with the clock in tvDate.
                fancyTitleBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }

        // Half-screen mode drops the fullscreen flag set in onCreate so the status bar shows;
        // other modes keep fullscreen.
        if (displayConfig.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // 推荐提示显示/隐藏
        val tvRecommendLabel = findViewById<TextView?>(R.id.tvRecommendLabel)
        tvRecommendLabel?.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE

        // Only logs. A displayRows of 0 is reported as adaptive; the row count itself is resolved
        // later in setupDisplay.
        Log.d(TAG, "  显示期数: ${if (displayConfig.displayRows == 0) "自适配" else "${displayConfig.displayRows}期"}")
        Log.d(TAG, "  显示遗漏: ${displayConfig.showMissCount}")
    }

    // ═══════════════════════════════════════════════════
    // 数据加载
    // ═══════════════════════════════════════════════════

    fun updateFooterInfo(rawList: List<FC3DData>) {
        // issueNo is a string here, so newest-first ordering is lexicographic and matches numeric
        // order only for issue numbers of equal length.
        val list = rawList.sortedByDescending { it.issueNo }
        // An empty list returns here and leaves the footer untouched.
        val latest = list.firstOrNull() ?: return
        val item = latest.toFC3DItem()

        // Keeps the last three characters without leading zeros: "7005" gives "5", and "7000"
        // gives an empty string, which becomes "0".
        val issueShort = latest.issueNo.toString().takeLast(3).trimStart('0').let { if (it.isEmpty()) "0" else it }
        val sum = item.nums.sum()

        // 跨度：最大-最小
        val maxNum = item.nums.maxOrNull() ?: 0
        val minNum = item.nums.minOrNull() ?: 0
        // Example: digits 3, 3, 8 give sum 14 and span 8 - 3 = 5.
        val span   = maxNum - minNum

        // 对子/豹子
        val digitCounts = mutableMapOf<Int, Int>()
        item.nums.forEach { d -> digitCounts[d] = (digitCounts[d] ?: 0) + 1 }
        // The highest repeat count among the digits; 3, 3, 8 gives 2.
        val maxCount = digitCounts.values.maxOrNull() ?: 0
        // A count of 3 picks the triple label and 2 the pair label; distinct digits get no label.
        val typeLabel = when (maxCount) {
            3 -> "豹子"; 2 -> "对子"; else -> ""
        }

        // 开奖号码（使用SpannableStringBuilder，对子/豹子数字变红）
        val tvPrizeInfo = findViewById<TextView>(R.id.tvPrizeInfo)
        val ssb = SpannableStringBuilder()
        ssb.append("第${issueShort}期 开奖号码: ")
        // The start offset is saved so the colour spans cover only the digits just appended.
        val numsStart = ssb.length
        val numsText = item.nums.joinToString(" ")
        ssb.append(numsText)
        // Any repeated digit makes the whole digit group red and bold.
        if (maxCount >= 2) {
            ssb.setSpan(ForegroundColorSpan(Color.parseColor("#D32F2F")), numsStart, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), numsStart, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (typeLabel.isNotEmpty()) {
            val labelStart = ssb.length
            ssb.append(" ($typeLabel)")
            ssb.setSpan(ForegroundColorSpan(Color.parseColor("#D32F2F")), labelStart, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), labelStart, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // For 3, 3, 8 in issue 5, the text runs prefix, digits, the pair label in red, then sum 14
        // and span 5.
        ssb.append("  和值:${sum} 跨度:${span}")
        tvPrizeInfo.text = ssb

        // 销售额（取最新一期有销售额的数据）
        val tvSales = findViewById<TextView>(R.id.fc_sales)
        // Takes the first entry with positive sales in newest-first order, so an older issue's
        // figure is used when the latest has none.
        val salesItem = list.firstOrNull { it.sales > 0 }
        if (salesItem != null) {
            val sale = salesItem.sales
            // sales is formatted with %.2f and %.0f, so it is a floating value. 256,000,000 shows
            // as 2.56 in units of 100 million, 35,000,000 as 3500 in units of ten thousand, and
            // 8,000 as 8000.
            tvSales.text = when {
                sale >= 100_000_000 -> "本期销售额：${"%.2f".format(sale / 100_000_000)}亿元"
                sale >= 10_000     -> "本期销售额：${"%.0f".format(sale / 10_000)}万元"
                else               -> "本期销售额：${"%.0f".format(sale)}元"
            }
        } else {
            // Cleared when no issue has sales, so an old figure does not linger.
            tvSales.text = ""
        }

        // 计算推荐号码（3个位置各3个推荐）
        val allItemsForRecommend = rawList.sortedBy { it.issueNo }.map { it.toFC3DItem() }
        // Oldest-first order is required because calculateRecommend measures misses from the end
        // of the list.
        val recommendNums = calculateRecommend(allItemsForRecommend)
        // 下期期号：最大期号后三位 +1
        val rawIssue = rawList.maxByOrNull { it.issueNo }?.issueNo ?: "0"
        val latestIssue = rawIssue.takeLast(3).trimStart('0').let { if (it.isEmpty()) "0" else it }
        // The next issue is the shortened latest number plus one: "7005" gives 6, and "7999" gives
        // 1000. toInt throws if those characters are not digits.
        val nextIssueNo = latestIssue.toInt() + 1
        displayRecommend(recommendNums, nextIssueNo)
    }

    /** 计算推荐号码：每个位置按 频率×2 + 遗漏值 评分，取分数最高的3个 */
    private fun calculateRecommend(data: List<FC3DItem>): Array<IntArray> {
        // With no history, each position recommends 0, 1 and 2.
        if (data.isEmpty()) return Array(3) { intArrayOf(0, 1, 2) }
        // 每个位置统计频率和遗漏
        val posFreq = Array(3) { IntArray(10) }
        // A digit never seen keeps data.size as its miss, the largest possible value.
        val posMissing = Array(3) { IntArray(10) { data.size } }
        // Walking from oldest to newest overwrites each miss with the distance from the newest
        // draw. With 10 draws, a digit last seen at index 6 ends with 10 - 1 - 6 = 3, and one in
        // the newest draw ends with 0.
        for ((idx, item) in data.withIndex()) {
            for (pos in 0..2) {
                // Draws with fewer than three digits skip the missing positions, and values
                // outside 0 to 9 are ignored.
                val n = item.nums.getOrNull(pos) ?: continue
                if (n in 0..9) {
                    posFreq[pos][n]++
                    posMissing[pos][n] = data.size - 1 - idx
                }
            }
        }
        // 每个位置选3个推荐号码（综合评分：频率×2 + 遗漏值，取分数最高的3个）
        val result = Array(3) { IntArray(3) }
        for (pos in 0..2) {
            // Score = frequency × 2 + miss. With 10 draws, a digit seen twice and last seen 3
            // draws ago scores 7, while a digit never seen scores 0 + 10 = 10.
            val scored = (0..9).map { n -> Pair(n, posFreq[pos][n] * 2 + posMissing[pos][n]) }
            // The sort is stable, so on tied scores the smaller digit comes first.
            val top3 = scored.sortedByDescending { it.second }.take(3).map { it.first }
            result[pos] = top3.toIntArray()
        }
        // Result rows are hundreds, tens and units, each holding three distinct digits in score
        // order.
        return result
    }

    /** 显示推荐号码提示（tvRecommendLabel）*/
    private fun displayRecommend(recommend: Array<IntArray>, nextIssueNo: Int) {
        // Builds a bold prefix with the next issue number, then, for each position, its name and
        // three circled digits in that position's colour.
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)
        val posColors = intArrayOf(
            Color.parseColor("#D32F2F"),  // 百位：红
            Color.parseColor("#1976D2"),  // 十位：蓝
            Color.parseColor("#7B1FA2")   // 个位：紫
        )
        val posNames = arrayOf("百位", "十位", "个位")
        val ssb = SpannableStringBuilder()
        val prefix = "第${nextIssueNo}期推荐  "
        ssb.append(prefix)
        ssb.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        for (pos in 0..2) {
            // Two spaces separate the position groups; the prefix already ends with two spaces.
            if (pos > 0) ssb.append("  ")
            // 位置标签（位名+1空格）
            val start = ssb.length
            ssb.append("${posNames[pos]} ")
            ssb.setSpan(ForegroundColorSpan(posColors[pos]), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // 3个推荐数字（升序，不加空格）
            val sortedNums = recommend[pos].sorted()
            for (n in sortedNums) {
                val numStart = ssb.length
                ssb.append(CIRCLED[n])
                ssb.setSpan(ForegroundColorSpan(posColors[pos]), numStart, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(StyleSpan(Typeface.BOLD), numStart, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // 圆圈符号稍大
                ssb.setSpan(RelativeSizeSpan(1.15f), numStart, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        tvRecommend.text = ssb
    }

    // ═══════════════════════════════════════════════════
    // 核心：计算行高 → 创建表头 → 创建列表 → 绑定数据
    // ═══════════════════════════════════════════════════

    fun setupDisplay(allData: List<FC3DItem>) {

        // ── 直接从realContentWidth/Height获取（在onCreate中已通过全局布局监听获取）─────
        val screenWidth  = realContentWidth
        // Both are 0 if this is called before the global layout listener has run.
        val screenHeight = realContentHeight

        val density = resources.displayMetrics.density

        // 获取标题栏高度（handle fancy模式）
        val titleBar = findViewById<View>(R.id.titleBar)
        // Uses the visible bar's measured height, or 50 dp / 56 dp when it has not been measured
        // yet. With both bars gone, nothing is reserved.
        val tbHeight: Int = if (titleBar.visibility != View.GONE) {
            if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
        } else {
            val fb = findViewById<View?>(R.id.fancyTitleBar)
            if (fb != null && fb.visibility == View.VISIBLE) {
                if (fb.height > 0) fb.height else (56 * density).toInt()
            } else 0
        }

        // The footer falls back to 44 dp before measurement. Available height = content height,
        // minus 35% in half mode, minus title and footer; for example, 1200 - 100 - 88 = 1012 px
        // in normal mode.
        val fbHeight       = findViewById<View>(R.id.footerBar).let { if (it.height > 0) it.height else (44 * density).toInt() }


        // Banner占35%，剩余高度再减去标题栏和底栏
        val myAvailH = screenHeight - (if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0) - tbHeight - fbHeight

        // 最小行高阈值
        val minRowHeightPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        // 期数解析
        val maxDataRows = resolveMaxDataRows(displayConfig.displayRows, myAvailH, minRowHeightPx, 4, MAX_DISPLAY_ROWS)
        // maxDataRows comes from resolveMaxDataRows, given the configured rows, the available
        // height, a 26 dp floor, the four non-data rows and the 40-row cap. Example: 60 draws and
        // a limit of 30 give 30. An empty list still yields 1, so at least one data row is laid
        // out; takeLast then keeps the newest draws, which sit at the end of allData.
        val displayRows = Math.min(allData.size, maxDataRows).coerceAtLeast(1)

        // 从最新期开始向前取displayRows期
        val displayData = allData.takeLast(displayRows)

        // FC3D：每期1注，直接用displayRows
        val totalRowsCount  = displayRows + 4  // 表头2行 + 数据区额外2行 + displayRows(期数行)
        // Example: 1012 px over 30 + 4 = 34 rows gives rowH 29 and leftOver 1012 - 986 = 26.
        // createHeader adds that remainder to the header's first row, so the layout sums to the
        // full height.
        val baseRowH = myAvailH / totalRowsCount
        val leftOver = myAvailH - baseRowH * totalRowsCount
        val rowH = baseRowH

        // 期号列宽：屏宽3.5%，限制在18~50dp
        val issueW = (screenWidth * 0.035f).toInt().coerceIn(
            (18 * density).toInt(), (50 * density).toInt())
        // Example at 1920 px wide and density 2: 3.5% is 67 px, inside the 36 to 100 px range,
        // leaving gridW 1853 and numCellW of about 35.3 px.
        val gridW  = screenWidth - issueW
        // 用TOTAL_WEIGHT=52.5，计算每格宽度
        val numCellW = gridW / TOTAL_WEIGHT

        // 字号按行高比例
        val cellTextSize   = rowH * 0.70f
        // Text sizes follow row height; rowH 29 gives 20.3 px cell text and 18.85 px header text.
        val headerTextSize = rowH * 0.65f

        android.util.Log.d(
            TAG,
            "screen=${screenWidth}x$screenHeight availH=$myAvailH rows=$totalRowsCount rowH=$rowH " +
            "issueW=$issueW cellW=$numCellW"
        )

        createHeader(headerTextSize, numCellW, issueW, rowH, leftOver)

        // 热冷数据在创建Adapter前计算
        // RecyclerView 绑定数据
        val style5HotCold = calculateHotCold(displayData)
        // Hot/cold values come only from the displayed rows; the last argument lets the adapter
        // redraw the line overlay.
        val adapter = FC3DStyle5Adapter(
            displayData,
            style5HotCold,
            cellTextSize,
            numCellW,
            rowH,
            issueW,
            displayConfig.showMissCount,
            { lineView.invalidate() }
        )
        recyclerView.adapter = adapter

        // ── 精确设置各组件高度（FrameLayout高度固定，RecyclerView随之）────

        // 数据区高度：数据行 + 2行
        val dataRowsH = (displayRows + 2) * rowH
        // The header (2 rows + leftOver) plus this frame ((displayRows + 2) rows) equals the
        // available height: 84 + 928 = 1012 in the example.
        findViewById<FrameLayout>(R.id.dataFrame).apply {
            val params = layoutParams as LinearLayout.LayoutParams
            params.height = dataRowsH
            params.weight = 0f
            layoutParams = params
        }
        // Gets the same fixed height as the frame, so the list does not grow with its content.
        recyclerView.apply {
            val params = layoutParams as FrameLayout.LayoutParams
            params.height = dataRowsH
            layoutParams = params
        }

        // LineView高度：数据行数×行高
        lineView.apply {
            // The overlay covers only the data rows, two rows shorter than the list: 30 × 29 = 870
            // px.
            val params = layoutParams as FrameLayout.LayoutParams
            params.height = rowH * displayRows
            layoutParams = params
        }

        // RecyclerView绑定完成后，设置lineView数据
        // 滚动到目标位置（底部显示最新期）
        val newPos = displayData.size - 1
        // The first post scrolls after the new adapter has been laid out. The second sets the
        // overlay data after that scroll's layout pass, so the overlay reads row positions that
        // are already final.
        recyclerView.post {
            // 先滚动，等布局完成后再setData
            recyclerView.scrollToPosition(newPos)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        // The overlay starts fading once the table is configured, while the line data is still
        // applied in the later posts.
        hideLoading()
        android.util.Log.d(TAG, "✅ setupDisplay 完成: 数据${displayRows}行, 行高${rowH}px")
    }

    /**
     * 创建固定表头：设置各列宽度权重、两行表头行高，并生成和值走势(0-27)与和尾走势(0-9)的表头数字
     */
    private fun createHeader(
        textSize: Float,
        cellW: Float,
        issueW: Int,
        rowH: Int,
        leftOver: Int
    ) {
        // Two rows plus the rounding remainder: 2 × 29 + 26 = 84 px.
        val headerCellH = rowH * 2 + leftOver
        // ── 1. 期号列 ──────────────────────────────────
        findViewById<LinearLayout>(R.id.headerContainer).let {
            it.layoutParams.height = headerCellH
            it.requestLayout()
        }
        // Only the issue column has a fixed pixel width. The columns below use width 0 with
        // weights, so they share the rest in proportion.
        findViewById<BorderTextView>(R.id.headerIssue).let {
            val lp = it.layoutParams as LinearLayout.LayoutParams
            lp.width  = issueW
            lp.weight = 0f
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT
            it.includeFontPadding = false
            it.setPadding(0, 0, 0, 0)
            it.requestLayout()
        }
        findViewById<BorderTextView>(R.id.headerPrize).let { tv ->
            val lp = tv.layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = PRIZE_NUM_WEIGHT
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT
            tv.setBorderAndBackground(Color.WHITE)
            tv.requestLayout()
        }
        findViewById<BorderTextView>(R.id.headerSumLabel).let { tv ->
            val lp = tv.layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = SUM_WEIGHT
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT
            tv.setBorderAndBackground(Color.parseColor("#FFF3E0"))
            tv.requestLayout()
        }
        findViewById<BorderTextView>(R.id.headerSpanLabel).let { tv ->
            val lp = tv.layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = SPAN_WEIGHT
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT
            tv.setBorderAndBackground(Color.parseColor("#E0F2F1"))
            tv.requestLayout()
        }
        findViewById<BorderTextView>(R.id.headerBigSmall).let { tv ->
            val lp = tv.layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = BIG_SMALL_WEIGHT
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT
            tv.setBorderAndBackground(Color.parseColor("#F3E5F5"))
            tv.requestLayout()
        }
        findViewById<BorderTextView>(R.id.headerOddEven).let { tv ->
            val lp = tv.layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = ODD_EVEN_WEIGHT
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT
            tv.setBorderAndBackground(Color.parseColor("#E8F5E9"))
            tv.requestLayout()
        }
        findViewById<BorderTextView>(R.id.headerSumTailLabel).let { tv ->
            val lp = tv.layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = SUM_TAIL_WEIGHT
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT
            tv.setBorderAndBackground(Color.parseColor("#FFEBEE"))
            tv.requestLayout()
        }

        // 中间走势图区域（权重38）
        findViewById<LinearLayout>(R.id.headerMiddle).let { sv ->
            val svLp = sv.layoutParams as LinearLayout.LayoutParams
            // 38 = SUM_TREND_WEIGHT + TAIL_TREND_WEIGHT. With 4.5 and five weights of 2, the
            // header weights add up to TOTAL_WEIGHT, matching the cell width used for data rows.
            svLp.width = 0
            svLp.weight = 38f
            sv.requestLayout()
        }

        // ── 第1行：走势图行（高度含leftOver） ──────────
        findViewById<LinearLayout>(R.id.headerTrendRow).let {
            // The first row absorbs leftOver, so the second row matches the data row height.
            it.layoutParams.height = rowH + leftOver
            it.requestLayout()
        }
        // ── 第2行：数字行（普通行高） ─────────────────────────
        findViewById<LinearLayout>(R.id.headerNumberRow).let {
            it.layoutParams.height = rowH
            it.requestLayout()
        }

        // ── 格子边框色 / 深色分隔线色 ──────────────────
        val cellBorderColor = Color.parseColor("#CCCCCC")
        val cellDarkColor   = Color.parseColor("#333333")

        // ── 和值走势图 ─────────────────────────
        // scaleX 使数字宽度约为格宽的88%
        val font = Paint().apply { this.textSize = textSize }
        // Width of a single digit, reused for every tail label because each is one character.
        val digitW0to9 = font.measureText("0")
        // Both equal one cell width; the 0.88 factor below sets the target label width.
        val tenXSum = cellW * 1.0f
        val tenXTail = cellW * 1.0f

        findViewById<LinearLayout>(R.id.headerSumTrendNums).let { container ->
            container.removeAllViews()
            // 28 labels, each with weight 1, fill the sum-trend area, one per sum.
            for (i in 0..27) {
                val digitStr = i.toString()
                val baseW = font.measureText(digitStr)
                val should = tenXSum * 0.88f  // 目标宽度的88%
                // Stretches or squeezes each label toward 88% of a cell. If cellW is 35.3 and "27"
                // measures 22 px, scaleX = 31.1 / 22 ≈ 1.41; the clamp bounds extreme values for
                // tiny or huge text.
                val scaleX = (should / baseW).coerceIn(0.20f, 2.0f)
                // Only the first cell gets the dark left line, separating this group from the
                // column before it.
                val dark = (i == 0)
                val bgDrawable = makeCellHeaderBg(COLOR_SUM_TREND_BG, cellBorderColor, cellDarkColor, dark)

                val tv = BorderTextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = digitStr
                    setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize)
                    setTextColor(COLOR_SUM_TREND)
                    gravity = android.view.Gravity.CENTER
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = bgDrawable as Drawable
                    this.textScaleX = scaleX
                }
                container.addView(tv)
            }
        }

        // ── 和尾走势图 ─────────────────────────
        findViewById<LinearLayout>(R.id.headerTailTrendNums).let { container ->
            container.removeAllViews()
            // Ten labels, one per sum tail, all with the same scale.
            for (i in 0..9) {
                val label = i.toString()
                // 缩放按单个数字宽度计算
                val targetW = tenXTail * 0.88f
                val scaleX  = (targetW / digitW0to9).coerceIn(0.20f, 2.0f)
                val dark = (i == 0)
                val bgDrawable = makeCellHeaderBg(COLOR_TAIL_TREND_BG, cellBorderColor, cellDarkColor, dark)
                val tv = BorderTextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
                    )
                    text = label
                    setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize)
                    setTextColor(COLOR_TAIL_TREND)
                    gravity = android.view.Gravity.CENTER
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = bgDrawable
                    setTextScaleX(scaleX)
                }
                container.addView(tv)
            }
        }
    }

    /**
     * 创建表头格子背景Drawable（底色 + 1px边框）
     * dark=true 时在左边加1px深色线
     */
    private fun makeCellHeaderBg(bgColor: Int, gridColor: Int, darkColor: Int, dark: Boolean): Drawable {
        // Fill colour with a 1 px stroke in the grid colour.
        val bg = GradientDrawable().apply { setColor(bgColor); setStroke(1, gridColor) }
        return if (dark) {
            // 深色层铺满，背景层从x=1开始，露出左侧1px深色线
            val darkLine = GradientDrawable().apply { setColor(darkColor) }
            // The dark layer fills the cell and the background layer is inset 1 px from the left,
            // so a 1 px dark strip stays visible at the left edge.
            val layers = LayerDrawable(arrayOf<Drawable>(darkLine, bg))
            layers.setLayerInset(0, 0, 0, 0, 0)          // 深色从x=0开始
            layers.setLayerInset(1, 1, 0, 0, 0)          // 背景从x=1开始，盖住深色
            layers
        } else {
            bg
        }
    }

    // ── 计算走势热冷 ───────────────────────────────

    /**
     * 计算当前数据的走势热冷号
     * - 和值：0-27 分布统计
     * - 跨度：0-9 分布统计
     * - 和尾：0-9 分布统计
     * - 和值走势/和尾走势：沿用和值、和尾的分布
     */
    private fun calculateHotCold(data: List<FC3DItem>): Style5HotCold {
        // Three digits of 0 to 9 sum to 0 to 27, hence 28 slots.
        val sumFreq    = IntArray(28)  // 0-27
        val spanFreq   = IntArray(10)  // 0-9
        val sumTailFreq = IntArray(10) // 0-9

        for (item in data) {
            // Clamped so the sum and span indexes stay inside their arrays.
            val sum = item.nums.sum().coerceIn(0, 27)
            sumFreq[sum]++

            val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
            spanFreq[span.coerceIn(0, 9)]++

            val sumTail = item.nums.sum() % 10
            // sum % 10 lies in 0 to 9 for non-negative sums.
            sumTailFreq[sumTail]++
        }

        // 热号 = 频率最高，冷号 = 频率最低
        val hotSum      = (0..27).maxByOrNull { sumFreq[it] } ?: 0
        // maxByOrNull and minByOrNull return the first extreme, so ties go to the smaller number.
        // With no data every count is 0, so both hot and cold are 0.
        val coldSum     = (0..27).minByOrNull { sumFreq[it] } ?: 0
        val hotSpan     = (0..9).maxByOrNull { spanFreq[it] } ?: 0
        val coldSpan    = (0..9).minByOrNull { spanFreq[it] } ?: 0
        val hotSumTail  = (0..9).maxByOrNull { sumTailFreq[it] } ?: 0
        val coldSumTail = (0..9).minByOrNull { sumTailFreq[it] } ?: 0

        // 和值/和尾走势热冷：沿用和值、和尾频率
        val hotSumTrend  = (0..27).maxByOrNull { sumFreq[it] } ?: 0
        // Same expressions as above, so the trend fields always equal hotSum/coldSum and
        // hotSumTail/coldSumTail.
        val coldSumTrend = (0..27).minByOrNull { sumFreq[it] } ?: 0
        val hotTailTrend = (0..9).maxByOrNull { sumTailFreq[it] } ?: 0
        val coldTailTrend = (0..9).minByOrNull { sumTailFreq[it] } ?: 0

        return Style5HotCold(
            hotSum = hotSum, coldSum = coldSum,
            hotSpan = hotSpan, coldSpan = coldSpan,
            hotSumTail = hotSumTail, coldSumTail = coldSumTail,
            hotSumTrend = hotSumTrend, coldSumTrend = coldSumTrend,
            hotTailTrend = hotTailTrend, coldTailTrend = coldTailTrend
        )
    }

    // ── Loading ────────────────────────────────────────
    /** 显示加载遮罩 */
    fun showLoading(hint: String = "数据加载中…") {
        // Makes the overlay visible with the given hint; safe calls skip both steps if the views
        // are absent.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades the overlay out over 300 ms, then hides it and restores alpha to 1, so a later
     * showLoading shows it fully opaque.
     */
    fun hideLoading() {
        loadingOverlay?.let {
            it.animate().alpha(0f).setDuration(300).withEndAction {
                it.visibility = View.GONE; it.alpha = 1f
            }.start()
        }
    }

}

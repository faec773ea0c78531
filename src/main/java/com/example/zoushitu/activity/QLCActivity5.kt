/*
 * Builds a full-screen trend chart of recent draws that shows the eight ball positions, which of
 * 11 bands the sum of the first seven balls falls in, odd/even and amplitude columns, and the last
 * digit of each sum. onCreate checks the local license, builds the header widgets and starts
 * loading; a one-shot global-layout listener records the content area's size and then flushes any
 * data stored in pendingData or pendingRawData. setupDisplay splits the measured height into equal
 * rows, builds the headers, computes hot/cold and per-draw sums, and passes them to QLCAdapter5
 * and a QlcLineDecoration. updateFooterInfo separately fills the prize, sales, pool and
 * recommendation rows.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QLCAdapter5
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.data.QLCItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QlcLineDecoration

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Several fields are public vars rather than private, so code outside this class can read or write
 * the measured size, the pending data and the banner list.
 */
class QLCActivity5 : BaseLotteryActivity() {

    /**
     * Column weights, labels and colours shared by the header builder, the adapter and the line
     * decoration; the header and grid only line up if all of them use the same values.
     */
    companion object {
        private const val TAG = "QLCActivity5"
        /**
         * An upper bound on the adaptive row count; a row count from the display settings is not
         * capped by it.
         */
        private const val MAX_DISPLAY_ROWS = 40  // 样式5最多显示40期
        private const val MIN_ROW_HEIGHT_DP = 26  // 最小行高

        // ★ 区块权重定义
        const val BALL_WEIGHT = 8.0f        // 8个球从左到右
        const val SUM_WEIGHT = 2.0f         // 和值
        const val SUM_RANGE_WEIGHT = 16.5f  // 和值区间 11列
        const val SUM_PATTERN_WEIGHT = 4.5f // 奇偶振幅 3列
        const val SUM_TAIL_WEIGHT = 1.0f    // 和值尾数
        const val TAIL_DIST_WEIGHT = 10.0f   // 尾数分布 10列
        /**
         * setupDisplay divides the grid width by the literal 42f rather than by this constant, so
         * both must be changed together.
         */
        const val TOTAL_WEIGHT = 42.0f       // 8+2+16.5+4.5+1+10 = 42

        /**
         * These counts must match the lengths of the label arrays below, because setupHeaders
         * repeats exactly 11, 3 and 10 times and indexes the arrays by loop position.
         */
        const val SUM_RANGE_COLS = 11
        const val SUM_PATTERN_COLS = 3
        const val TAIL_DIST_COLS = 10

        /**
         * The first and last bands are wider than the others; sumToRangeCol maps each sum to an
         * index into this array.
         */
        val SUM_RANGE_LABELS = arrayOf("28-60", "61-70", "71-80", "81-90", "91-100", "101-110", "111-120", "121-130", "131-140", "141-150", "151-210")
        val SUM_PATTERN_LABELS = arrayOf("奇", "偶", "振幅")
        val TAIL_DIST_LABELS = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")

        /**
         * Each foreground colour pairs with the *_BG colour of the same block: the header cells
         * use the background, and the text and connecting lines use the foreground.
         */
        val COLOR_SUM_RANGE = Color.parseColor("#D32F2F")    // 红色
        val COLOR_SUM_PATTERN = Color.parseColor("#1976D2")   // 蓝色
        val COLOR_SUM_TAIL = Color.parseColor("#00796B")      // 青色
        val COLOR_TAIL_DIST = Color.parseColor("#7B1FA2")     // 紫色

        val COLOR_SUM_RANGE_BG = Color.parseColor("#FFEBEE")
        val COLOR_SUM_PATTERN_BG = Color.parseColor("#E3F2FD")
        val COLOR_SUM_TAIL_BG = Color.parseColor("#E0F2F1")
        val COLOR_TAIL_DIST_BG = Color.parseColor("#F3E5F5")

        /**
         * Compared with Calendar.DAY_OF_WEEK, where Sunday is 1, so 2, 4 and 6 are Monday,
         * Wednesday and Friday.
         */
        val DRAW_DAYS = setOf(2, 4, 6)
        /**
         * Indexed directly by ball number in displayRecommend, which only reads indices 0 to 30.
         */
        val CIRCLED = QLCActivity.CIRCLED
        val COLOR_BALL_BG = Color.parseColor("#FFFDE7")
        val COLOR_SPECIAL_BALL_BG = Color.parseColor("#FF6D00")

        /**
         * Upper bounds checked in ascending order, so the first match wins; e.g. 95 fails every
         * test up to 90 and returns 4 ("91-100"), 60 returns 0, and anything above 150 returns 10.
         */
        fun sumToRangeCol(sum: Int): Int = when {
            sum <= 60 -> 0; sum <= 70 -> 1; sum <= 80 -> 2; sum <= 90 -> 3
            sum <= 100 -> 4; sum <= 110 -> 5; sum <= 120 -> 6; sum <= 130 -> 7
            sum <= 140 -> 8; sum <= 150 -> 9; else -> 10
        }
    }

    /**
     * Hot and cold results for one chart: the sum-range and tail sets hold column indices, and the
     * two arrays hold one ball number per position (0 to 7), or 0 where a position had no valid
     * ball.
     */
    data class HotColdInfo(
        val hotSumRangeCols: Set<Int>,
        val coldSumRangeCols: Set<Int>,
        val hotTailCols: Set<Int>,
        val coldTailCols: Set<Int>,
        val hotBallNums: IntArray,
        val coldBallNums: IntArray
    )

    /**
     * Used as the key passed to loadWithCache; the display settings are loaded under the literal
     * "qlc".
     */
    override val lotteryKey: String = "qlc"
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvCountdown: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView

    /**
     * Zero until the global-layout listener has run; setupDisplay and applyBannerConfig size
     * everything from these two values.
     */
    var realContentWidth = 0
    var realContentHeight = 0
    var isLayoutMeasured = false
    /**
     * Data that arrives before the layout has been measured is kept here and shown, then cleared,
     * by the layout listener.
     */
    var pendingData: List<QLCItem>? = null
    var pendingRawData: List<QLCData>? = null
    var bannerImgs: List<String>? = null  // 轮播图地址

    /**
     * Nullable because the layout may not contain the overlay; showLoading and hideLoading then do
     * nothing.
     */
    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * Steps run in this order: license check, display settings, content view, then widget lookups
     * that depend on that content view, and finally loadData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. 授权检查
        if (!checkAuth()) { finish(); return }

        // Must run before setContentView-dependent styling such as applyTitleStyle and
        // applyBannerConfig, which read displayConfig.
        displayConfig = DisplayPrefs.load(this, "qlc")
        // Fullscreen hides the status bar and KEEP_SCREEN_ON stops the display sleeping while the
        // chart is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN or
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_qlc5)
        setupQrOverlay()

        // ✅ loading 遮罩
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay ends with hideLoading.
        showLoading("数据加载中…")

        // 初始化顶部视图
        tvDate = findViewById(R.id.tvDate)
        tvTime     = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        tvTime.text = "样式5"

        setupLicenseInfo()
        applyTitleStyle()

        recyclerView = findViewById(R.id.recyclerView)
        // Vertical scrolling is turned off so the table stays fixed and all rows must fit the
        // computed heights; scrolling from code is still possible.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        // Row sizes come from the computed row height rather than from item content, and item
        // animations are off so a redraw replaces the whole table without transitions.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // The content area has no real size until the first layout pass, and every row height
        // depends on it.
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // 布局完成后记录内容区尺寸，再显示已缓存的数据
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Early passes can report zero size; returning without removing the listener lets
                // a later pass try again.
                if (contentLayout.width <= 0 || contentLayout.height <= 0) return
                // Removed on the first sized pass, so the measurements and the pending-data flush
                // happen only once.
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                realContentWidth = contentLayout.width
                realContentHeight = contentLayout.height
                isLayoutMeasured = true
                // The banner height is 35% of realContentHeight, so it can only be set once that
                // value is known.
                applyBannerConfig()
                // Copied into locals so each list is shown once and then cleared.
                val data = pendingData
                val rawData = pendingRawData
                if (data != null) {
                    setupDisplay(data)
                    pendingData = null
                }
                if (rawData != null) {
                    updateFooterInfo(rawData)
                    pendingRawData = null
                }
            }
        })

        // Starts loading before the layout pass has finished, which is why results may wait in the
        // pending fields.
        loadData()
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.QLC)
    }

    /**
     * Cancels the shared auto-refresh after the base class has torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        AutoRefreshHelper.cancel()  // ★ 顶部统一
    }

    // ============ Banner配置 ============
    internal fun applyBannerConfig() {
        // Returns early if the current layout has no banner view.
        val bannerFlipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return
        // Only "half" mode shows the banner; any other value hides it and gives it zero height.
        if (displayConfig.screenMode == "half") {
            // ✅ half 模式：显示轮播图，高度占35%
            val bannerH = (realContentHeight * 0.35f).toInt()
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerH
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = android.view.View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            // With no images, no placeholder is added here; loadBannerImages adds that only when
            // it is called with an empty list.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // Zero height as well as GONE, so the banner takes no space whatever weight the layout
            // declared.
            bannerFlipper.visibility = android.view.View.GONE
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0; lp.weight = 0f
            bannerFlipper.layoutParams = lp
        }
    }

    /**
     * The flipper's tag holds the last list of URLs it was filled with and is used to skip
     * reloading.
     */
    fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        // The dark placeholder is added only to an empty flipper, so repeated calls do not stack
        // placeholders.
        if (imgs.isNullOrEmpty()) {
            // 无图片：显示默认深色底
            if (flipper.childCount == 0) {
                val iv = android.widget.ImageView(this)
                iv.setBackgroundColor(Color.parseColor("#1A1A2E"))
                iv.layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(iv)
            }
            return
        }

        // ✅ 防重复加载：已显示同一组图片则跳过，占位图或旧图片则换掉
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Reached when the tag differs from the list by list equality, for example on the first
        // load or after a placeholder; flipping stops and the old children are removed before
        // rebuilding.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs

        // One ImageView per URL, in list order, with Glide showing black while loading and dark
        // grey on error.
        imgs.forEach { url ->
            val iv = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            com.bumptech.glide.Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // ✅ 多张图片时启动轮播
        if (flipper.childCount > 1) {
            // Only more than one child is animated: fade in and out, switching every 4000 ms.
            flipper.inAnimation = android.view.animation.AnimationUtils.loadAnimation(
                this, android.R.anim.fade_in)
            flipper.outAnimation = android.view.animation.AnimationUtils.loadAnimation(
                this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * "fancy" and the default style each start a clock on their own date view and hand the job to
     * setClockJob; "none" hides both bars and starts no clock.
     */
    private fun applyTitleStyle() {
        val normalBar = findViewById<android.view.View>(R.id.titleBar)
        val fancyBar  = findViewById<android.view.View>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                normalBar?.visibility = android.view.View.GONE
                fancyBar?.visibility  = android.view.View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式5"
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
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

    /**
     * Only the status "active" counts; a missing license or any other status shows a toast and
     * makes onCreate finish.
     */
    private fun checkAuth(): Boolean {
        val authed = AuthManager.getLocalLicense(this)?.status == "active"
        if (!authed) {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * Shows the license type and trims the expiry time to its date part.
     */
    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(this)
        val tvType = findViewById<TextView>(R.id.tvLicenseType)
        val tvExpire = findViewById<TextView>(R.id.tvLicenseExpire)

        if (license != null) {
            if (license.type == "vip") {
                tvType.text = "(VIP)"; tvType.setTextColor(Color.parseColor("#FFD700"))
            } else {
                tvType.text = "(试用)"; tvType.setTextColor(Color.parseColor("#FF9800"))
            }
            // Parse failures, including a null result that makes the !! throw, fall back to
            // showing the raw expiry string.
            try {
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val date = inputFormat.parse(license.expire_time)
                tvExpire.text = ":" + outputFormat.format(date!!)
            } catch (e: Exception) { tvExpire.text = ":" + license.expire_time }
        } else {
            tvType.text = "(未授权)"; tvType.setTextColor(Color.parseColor("#FF5252")); tvExpire.text = ""
        }
    }

    /**
     * Runs in lifecycleScope, so the load is cancelled when the activity is destroyed.
     */
    fun loadData() {
        lifecycleScope.launch { loadWithCache(lotteryKey) }
    }

    /**
     * Expects a list in any order; it is sorted here both newest-first for the footer and
     * oldest-first for the recommendation.
     */
    internal fun updateFooterInfo(rawList: List<QLCData>) {
        // issueNo is sorted as a string, so the newest-first order only holds while issue numbers
        // have equal length.
        val sortedRaw = rawList.sortedByDescending { it.issueNo }
        val latest = sortedRaw.firstOrNull() ?: return
        // The "draw today" marker is shown only on the days in DRAW_DAYS.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        findViewById<TextView>(R.id.tvDrawToday).visibility = if (today in DRAW_DAYS) View.VISIBLE else View.GONE
        val layoutRec = findViewById<View>(R.id.recommendRow)
        // Recommendations are computed only when enabled, and from the whole raw list rather than
        // from the rows the chart shows.
        if (displayConfig.showRecommend) {
            layoutRec?.visibility = View.VISIBLE
            // Oldest first, because calculateRecommend treats the last index as the most recent
            // draw.
            val dataList = rawList.sortedBy { it.issueNo }.map { it.toQLCItem() }
            val recommend = calculateRecommend(dataList)
            val lastIssue = sortedRaw.firstOrNull()?.issueNo ?: "0"
            // A non-numeric issue falls back to 0, which shows as "000".
            val nextIssueInt = try { lastIssue.toLong() + 1 } catch(e: Exception) { 0L }
            // Only the last three digits are shown; e.g. issue "1000" becomes 1001 and displays
            // "001", and issue "7" becomes 8 and displays "008".
            val nextIssueDisplay = nextIssueInt.toString().takeLast(3).padStart(3, '0')
            displayRecommend(recommend, nextIssueDisplay)
        } else {
            layoutRec?.visibility = View.GONE
        }

        // 开奖信息：期号 + 一等奖注数
        val displayIssue = latest.issueNo.takeLast(3).padStart(3, '0')
        // The issue label is cut to three digits the same way as the recommendation's next issue.
        val tvPrize = findViewById<TextView>(R.id.tvPrizeInfo)
        val prizeText = StringBuilder("第${displayIssue}期")
        if (latest.firstCount != null) {
            prizeText.append("一等奖${latest.firstCount}注，")
        } else {
            prizeText.append("奖金数据待公布，")
        }
        tvPrize.text = prizeText.toString()
        val tvSales = findViewById<TextView>(R.id.tvSalesInfo)
        // A sales value of zero or less hides the sales text completely, while a missing pool
        // shows "--".
        tvSales.text = if (latest.sales > 0) "销售额${formatAmount(latest.sales)}，" else ""
        val tvPool = findViewById<TextView>(R.id.tvPrizePool)
        tvPool.text = if (latest.prizePool > 0) "${formatAmount(latest.prizePool)}元" else "--"
    }

    /**
     * Builds one styled line: a bold dark prefix, then for each zone that has numbers a coloured
     * bold label and its numbers in circled form at 115% size.
     */
    private fun displayRecommend(recommend: List<Int>, nextIssue: String) {
        val tvRec = findViewById<TextView>(R.id.tvRecommendLabel)
        val zoneNames = arrayOf("一区", "二区", "三区")
        val zoneColors = intArrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2")
        )

        val ssb = android.text.SpannableStringBuilder()
        // Two trailing spaces separate the prefix from the first zone.
        val prefix = "第${nextIssue}期推荐  "
        ssb.append(prefix)
        ssb.setSpan(android.text.style.StyleSpan(Typeface.BOLD), 0, prefix.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.setSpan(android.text.style.ForegroundColorSpan(Color.parseColor("#333333")), 0, prefix.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Numbers outside 1 to 30 fall into no zone and are dropped.
        val zone1 = recommend.filter { it in 1..10 }.sorted()
        val zone2 = recommend.filter { it in 11..20 }.sorted()
        val zone3 = recommend.filter { it in 21..30 }.sorted()
        val zones = listOf(zone1, zone2, zone3)

        // Empty zones add neither a label nor a separator.
        zones.forEachIndexed { zi, nums ->
            if (nums.isEmpty()) return@forEachIndexed
            // 区间之间加空格
            if (zi > 0 && ssb.length > prefix.length) {
                ssb.append("  ")
            }
            // 区间标签（红/蓝/紫）
            val labelStart = ssb.length
            // Each span covers only the text just appended, from the recorded start to the current
            // length, so the colours of different zones do not overlap.
            ssb.append("${zoneNames[zi]} ")
            ssb.setSpan(android.text.style.ForegroundColorSpan(zoneColors[zi]), labelStart, ssb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(android.text.style.StyleSpan(Typeface.BOLD), labelStart, ssb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // 数字（同色同大，粗体醒目）
            nums.forEach { n ->
                if (n in 0..30) {
                    // The number check guards the CIRCLED lookup against an out-of-range index.
                    val numStart = ssb.length
                    ssb.append(CIRCLED[n])
                    ssb.setSpan(android.text.style.ForegroundColorSpan(zoneColors[zi]), numStart, ssb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    ssb.setSpan(android.text.style.StyleSpan(Typeface.BOLD), numStart, ssb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    ssb.setSpan(android.text.style.RelativeSizeSpan(1.15f), numStart, ssb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        tvRec.text = ssb
    }

    /**
     * Scores each number 1 to 30 as twice its frequency plus the number of draws since it last
     * appeared, then picks the top three in each zone of ten.
     */
    private fun calculateRecommend(data: List<QLCItem>): List<Int> {
        // With no history a fixed list of nine numbers, three per zone, is returned.
        if (data.isEmpty()) return listOf(3, 5, 8, 12, 15, 18, 22, 25, 28)
        val frequency = IntArray(31)
        // A number never seen keeps data.size as its gap, the largest possible value.
        val lastShown = IntArray(31) { data.size }
        // Later draws overwrite earlier ones, so the final value is the gap to the most recent
        // appearance; the newest draw gives 0.
        data.forEachIndexed { i, item -> item.nums.forEach { num ->
            if (num in 1..30) { frequency[num]++; lastShown[num] = data.size - 1 - i }
        }}
        // e.g. in 100 draws, a number seen 15 times and last seen 3 draws ago scores 15*2+3 = 33,
        // and a number never seen scores 0*2+100 = 100.
        val scores = (1..30).map { it to (frequency[it] * 2 + lastShown[it]) }
        // sortedByDescending is stable, so among equal scores the lower number is picked first.
        val z1 = scores.filter { it.first in 1..10 }.sortedByDescending { it.second }.take(3)
        val z2 = scores.filter { it.first in 11..20 }.sortedByDescending { it.second }.take(3)
        val z3 = scores.filter { it.first in 21..30 }.sortedByDescending { it.second }.take(3)
        // Always nine numbers, returned in ascending order.
        return (z1 + z2 + z3).map { it.first }.sorted()
    }

    // ============ 核心显示逻辑 ============

    internal fun setupDisplay(allData: List<QLCItem>) {
        // Needs realContentWidth and realContentHeight from the layout listener; before that both
        // are zero.
        val fullWidth = realContentWidth
        val fullHeight = realContentHeight
        val density = resources.displayMetrics.density

        // 1. 测量标题栏高度
        val normalTitle = findViewById<android.view.View>(R.id.titleBar)
        val fancyTitle  = findViewById<android.view.View>(R.id.fancyTitleBar)
        // Uses the measured height of whichever title bar is showing, or a 50 dp or 56 dp fallback
        // if it has not been laid out; a hidden bar adds nothing.
        val titleHeight = when {
            normalTitle?.visibility != android.view.View.GONE ->
                if ((normalTitle?.height ?: 0) > 0) normalTitle.height else (50 * density).toInt()
            fancyTitle?.visibility == android.view.View.VISIBLE ->
                if ((fancyTitle?.height ?: 0) > 0) fancyTitle.height else (56 * density).toInt()
            else -> 0
        }
        val footerView = findViewById<View>(R.id.footerBar)
        // The footer falls back to 60 dp when it has not been measured yet.
        var footerHeight = if (footerView.height > 0) footerView.height else (60 * density).toInt()

        // 2. 计算数据区域可用高度
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        // The banner share uses the same 35% as applyBannerConfig, so the table fills exactly what
        // is left.
        val availableHeight = fullHeight - bannerH - titleHeight - footerHeight

        // 3. 计算显示期数（配置优先，否则按最小行高自适应）
        val maxDataRows = minOf(availableHeight / (MIN_ROW_HEIGHT_DP * density).toInt() - 4, MAX_DISPLAY_ROWS)
        // Adaptive rows are the rows of at least 26 dp that fit, minus the 4 non-data rows, capped
        // at 40; e.g. 1000 px at density 2 gives 1000/52 = 19, minus 4 = 15. A row count from the
        // settings replaces this, limited only by the data size, and either result is at least 1.
        val configRows = displayConfig.displayRows
        val finalDataRows = if (configRows > 0) {
            minOf(configRows, allData.size).coerceAtLeast(1)
        } else {
            minOf(allData.size, maxDataRows).coerceAtLeast(1)
        }

        // Keeps the last finalDataRows items of the list.
        val finalData = allData.takeLast(finalDataRows)

        // 4. 等分行高：finalDataRows 数据行 + 4 行
        val totalRows = finalDataRows + 4
        // Every row, data or not, gets the same integer height; e.g. 1000 px over 19 rows gives 52
        // px.
        val baseRowHeight = availableHeight / totalRows
        // The pixels left over by integer division (1000 - 52*19 = 12) go to the header so the
        // rows fill the area exactly.
        val headerExtra = availableHeight - baseRowHeight * totalRows

        // 5. 期号列宽度（屏幕宽度的3.5%，限制在18dp~50dp）
        val issueWidth = (fullWidth * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())

        // 6. 主表格宽度和列宽
        val gridWidth = fullWidth - issueWidth
        // Width of one weight unit; a block's width is its weight times this value, e.g. a 1000 px
        // grid gives about 23.8 px per unit and 190 px for the eight balls.
        val colWidth = gridWidth / 42f  // 总权重 42

        // 7. 计算文字尺寸
        val finalTextPx = baseRowHeight * 0.75f
        // Text sizes scale with row height: 75% for cells and 65% for headers, e.g. 39 px and 33.8
        // px for 52 px rows.
        val finalHeaderTextPx = baseRowHeight * 0.65f

        // 8. 设置表头
        setupHeaders(finalHeaderTextPx, colWidth, issueWidth, baseRowHeight, headerExtra)

        // 9. 计算冷热
        val hotCold = calculateHotCold(finalData)
        // This repeats the per-position ball result already held in hotCold, in the type the
        // adapter takes.
        val ballHotCold = calculateBallPositionHotCold(finalData)

        // ★ 计算每期和值和振幅
        val sums = finalData.map { it.rawBalls.take(7).sum() }
        // The first row has amplitude 0; later rows use the absolute change from the row before,
        // e.g. sums 100, 112, 95 give 0, 12, 17.
        val amplitudes = IntArray(finalData.size) { i ->
            if (i == 0) 0 else Math.abs(sums[i] - sums[i - 1])
        }

        // 10. 设置 Adapter
        recyclerView.adapter = QLCAdapter5(
            finalData, hotCold, ballHotCold, sums.toIntArray(), amplitudes,
            finalTextPx, colWidth, baseRowHeight, issueWidth, displayConfig.showMissCount
        )

        // 11. 添加连线装饰
        while (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
        // Existing decorations are removed first so that repeated calls do not stack line sets;
        // each group joins, row to row, the column given by its lambda for the sum band and for
        // the sum's last digit.
        val decoration = QlcLineDecoration()
        // 和值区间连线
        decoration.addGroup(QlcLineDecoration.LineGroup(
            COLOR_SUM_RANGE, density * 2f, finalData.size,
            { pos -> sumToRangeCol(sums[pos]) }, R.id.layoutSumRange))
        // 和值尾数分布连线
        decoration.addGroup(QlcLineDecoration.LineGroup(
            COLOR_TAIL_DIST, density * 2f, finalData.size,
            { pos -> sums[pos] % 10 }, R.id.layoutTailDist))
        recyclerView.addItemDecoration(decoration)

        // 12. 设置数据区 FrameLayout 高度
        val frameHeight = baseRowHeight * (finalDataRows + 2)
        // The data frame holds the data rows plus two more row heights; with the two header rows
        // this uses all the rows counted in totalRows.
        val dataFrame = findViewById<android.widget.FrameLayout>(R.id.dataFrame)
        val frameParams = dataFrame.layoutParams as LinearLayout.LayoutParams
        frameParams.height = frameHeight
        frameParams.weight = 0f
        dataFrame.layoutParams = frameParams

        // The RecyclerView gets the same fixed height as its frame.
        val recyclerParams = recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams
        recyclerParams.height = frameHeight
        recyclerView.layoutParams = recyclerParams

        // 滚动到底部
        recyclerView.post {
            // Posted so it runs after the adapter change is laid out, and targets finalData.size +
            // 1, two positions past the last data item, to show the bottom of the list.
            recyclerView.scrollToPosition(finalData.size + 1)
        }
        // Fades out the loading overlay shown in onCreate.
        hideLoading()
    }

    /**
     * Rebuilds the header cells each time; the header is two rows tall plus the leftover pixels
     * from setupDisplay.
     */
    private fun setupHeaders(textPx: Float, colWidth: Float, issueWidth: Int,
                             baseRowHeight: Int, headerExtra: Int) {
        val totalHeadRows = 2
        val totalHeadHeight = baseRowHeight * totalHeadRows + headerExtra

        val borderColor = Color.parseColor("#CCCCCC")
        val bgBlack = Color.parseColor("#333333")

        // 1. 总容器高度
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // The height is set on the existing params object, so requestLayout is needed for the
        // change to apply.
        headerContainer.layoutParams.height = totalHeadHeight
        headerContainer.requestLayout()

        // 2. 期号列：固定宽度，无内边距
        val tvIssue = findViewById<BorderTextView>(R.id.headerIssue)
        // The issue column gets the same width as the issue cells in the rows.
        tvIssue.layoutParams = (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueWidth; height = LinearLayout.LayoutParams.MATCH_PARENT; weight = 0f
        }
        tvIssue.setIncludeFontPadding(false)
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.requestLayout()

        // 3. 中间层
        val middleLayout = findViewById<LinearLayout>(R.id.headerMiddle)
        // Width 0 with weight 42 lets the middle block take all the space left beside the issue
        // column.
        middleLayout.layoutParams = (middleLayout.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = TOTAL_WEIGHT
        }
        middleLayout.requestLayout()

        // 4. 球号行（8个）：首列下层加深色底，左侧露出1px分隔线
        val ballLayout = findViewById<LinearLayout>(R.id.headerBalls)
        // Old cells are removed so that repeated calls do not add duplicates; every block below
        // does the same.
        ballLayout.removeAllViews()
        val ballLabels = arrayOf("1", "2", "3", "4", "5", "6", "7", "特")
        // Eight equal-weight cells; the eighth is the special ball, with an orange background and
        // white text.
        repeat(8) { i ->
            val isSpecial = i == 7
            val ballBgColor = if (isSpecial) COLOR_SPECIAL_BALL_BG else COLOR_BALL_BG
            val ballTextColor = if (isSpecial) Color.WHITE else Color.parseColor("#333333")

            val bgBall = GradientDrawable().apply {
                setColor(ballBgColor)
                setStroke(1, borderColor)
            }
            // The first cell stacks its normal background on a dark layer inset one pixel from the
            // left, so a one-pixel dark line marks the start of the block; the other blocks use
            // the same pattern.
            val finalDrawable: android.graphics.drawable.Drawable = if (i == 0) {
                val darkLayer = GradientDrawable().apply { setColor(bgBlack) }
                android.graphics.drawable.LayerDrawable(arrayOf(darkLayer, bgBall)).apply {
                    setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
                }
            } else bgBall

            // Text sizes are in pixels because they come from row height in pixels, and font
            // padding is off so the text fits short rows.
            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = ballLabels[i]; setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(ballTextColor); setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0); background = finalDrawable
                ballLayout.addView(this)
            }
        }

        // 5. 和值区间（11列）：首列左侧加深色分隔线
        val sumRangeLayout = findViewById<LinearLayout>(R.id.headerSumRange)
        sumRangeLayout.removeAllViews()
        // Band labels such as "101-110" are long, so they use 70% text size and may wrap to two
        // lines.
        repeat(11) { i ->
            val bgRange = GradientDrawable().apply {
                setColor(COLOR_SUM_RANGE_BG); setStroke(1, borderColor)
            }
            val finalDrawable: android.graphics.drawable.Drawable = if (i == 0) {
                val darkLayer = GradientDrawable().apply { setColor(bgBlack) }
                android.graphics.drawable.LayerDrawable(arrayOf(darkLayer, bgRange)).apply {
                    setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
                }
            } else bgRange

            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = SUM_RANGE_LABELS[i]
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx * 0.7f)
                setTextColor(COLOR_SUM_RANGE); setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER; maxLines = 2; includeFontPadding = false
                setPadding(0, 0, 0, 0); background = finalDrawable
                sumRangeLayout.addView(this)
            }
        }

        // 6. 奇偶振幅（3列）：首列左侧加深色分隔线
        val sumPatternLayout = findViewById<LinearLayout>(R.id.headerSumPattern)
        // The pattern and tail blocks use full-size single-line text and differ from the ball
        // block only in their colours and labels.
        sumPatternLayout.removeAllViews()
        repeat(3) { i ->
            val bgPat = GradientDrawable().apply {
                setColor(COLOR_SUM_PATTERN_BG); setStroke(1, borderColor)
            }
            val finalDrawable: android.graphics.drawable.Drawable = if (i == 0) {
                val darkLayer = GradientDrawable().apply { setColor(bgBlack) }
                android.graphics.drawable.LayerDrawable(arrayOf(darkLayer, bgPat)).apply {
                    setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
                }
            } else bgPat

            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = SUM_PATTERN_LABELS[i]; setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(COLOR_SUM_PATTERN); setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0); background = finalDrawable
                sumPatternLayout.addView(this)
            }
        }

        // 7. 尾数分布（10列）：首列左侧加深色分隔线
        val tailDistLayout = findViewById<LinearLayout>(R.id.headerTailDist)
        tailDistLayout.removeAllViews()
        repeat(10) { i ->
            val bgTailDist = GradientDrawable().apply {
                setColor(COLOR_TAIL_DIST_BG); setStroke(1, borderColor)
            }
            val finalDrawable: android.graphics.drawable.Drawable = if (i == 0) {
                val darkLayer = GradientDrawable().apply { setColor(bgBlack) }
                android.graphics.drawable.LayerDrawable(arrayOf(darkLayer, bgTailDist)).apply {
                    setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
                }
            } else bgTailDist

            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = TAIL_DIST_LABELS[i]; setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(COLOR_TAIL_DIST); setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0); background = finalDrawable
                tailDistLayout.addView(this)
            }
        }
    }

    /**
     * Counts, over the shown draws, how often each sum band, each final digit of the sum, and each
     * ball number per position occurs.
     */
    private fun calculateHotCold(data: List<QLCItem>): HotColdInfo {
        val sumFreq = IntArray(SUM_RANGE_COLS)
        val tailFreq = IntArray(10)
        // 每个球位独立统计
        val ballFreqMap = Array(8) { mutableMapOf<Int, Int>() }

        for (item in data) {
            // The sum uses at most the first seven balls, so the special ball is left out; the
            // band and the last digit both come from this sum.
            val sum = item.rawBalls.take(7).sum()
            sumFreq[sumToRangeCol(sum)]++
            tailFreq[sum % 10]++

            // 球号统计：按位置统计
            for (i in 0 until 8) {
                // Positions missing from a draw, and numbers outside 1 to 30, are not counted.
                if (i < item.rawBalls.size) {
                    val ball = item.rawBalls[i]
                    if (ball in 1..30) {
                        ballFreqMap[i][ball] = (ballFreqMap[i][ball] ?: 0) + 1
                    }
                }
            }
        }

        // Stable descending sort of column indices by count, so equal counts keep the lower index
        // first.
        val sumSorted = sumFreq.indices.sortedByDescending { sumFreq[it] }
        val tailSorted = tailFreq.indices.sortedByDescending { tailFreq[it] }

        val hotBallNums = IntArray(8)
        val coldBallNums = IntArray(8)
        // 每个球位独立取冷热
        for (pos in 0 until 8) {
            // maxByOrNull and minByOrNull return the first extreme in insertion order
            // (mutableMapOf keeps it), so ties go to the number seen first.
            if (ballFreqMap[pos].isNotEmpty()) {
                hotBallNums[pos] = ballFreqMap[pos].maxByOrNull { it.value }?.key ?: 0
                coldBallNums[pos] = ballFreqMap[pos].minByOrNull { it.value }?.key ?: 0
            }
        }

        // Hot is the top five columns and cold the bottom five; the ten tail columns split into
        // two disjoint halves, and for the eleven sum bands the middle column is in neither set.
        return HotColdInfo(
            sumSorted.take(5).toSet(), sumSorted.takeLast(5).toSet(),
            tailSorted.take(5).toSet(), tailSorted.takeLast(5).toSet(),
            hotBallNums, coldBallNums
        )
    }

    /**
     * Computes the same per-position hot and cold numbers as calculateHotCold, looping over
     * positions first, and returns them in QLCActivity4's type.
     */
    private fun calculateBallPositionHotCold(data: List<QLCItem>): QLCActivity4.BallPositionHotCold {
        val hotNums = IntArray(8)
        val coldNums = IntArray(8)

        for (pos in 0 until 8) {
            val ballFreq = mutableMapOf<Int, Int>()
            for (item in data) {
                if (pos < item.rawBalls.size) {
                    val ball = item.rawBalls[pos]
                    if (ball in 1..30) ballFreq[ball] = (ballFreq[ball] ?: 0) + 1
                }
            }
            if (ballFreq.isNotEmpty()) {
                hotNums[pos] = ballFreq.maxByOrNull { it.value }?.key ?: 0
                coldNums[pos] = ballFreq.minByOrNull { it.value }?.key ?: 0
            }
        }
        // Positions with no valid ball keep 0 in both arrays.
        return QLCActivity4.BallPositionHotCold(hotNums, coldNums)
    }

    /**
     * e.g. 123,456,789 gives "1.23亿", 56,789 gives "5.7万", and smaller amounts are shown as whole
     * yuan with "元".
     */
    private fun formatAmount(amount: Double): String = when {
        amount >= 100000000 -> String.format(Locale.CHINA, "%.2f亿", amount / 100000000.0)
        amount >= 10000 -> String.format(Locale.CHINA, "%.1f万", amount / 10000.0)
        else -> "${amount.toLong()}元"
    }

    /**
     * Visible at once, without animation.
     */
    internal fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    internal fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then hides the overlay and restores its alpha to 1 so the next
        // showLoading is visible again.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

}

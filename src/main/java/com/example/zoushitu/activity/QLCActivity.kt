/*
 * Shows a draw-history trend chart for numbers 1–30 in three zones of ten, full screen and kept
 * awake, once the local license is found active. onCreate checks that license, loads
 * displayConfig, binds the views, hands layout measuring to QlcGlobalLayoutListener and starts
 * loading through QlcLoadWithCache. The grid is drawn by setupDisplay: it turns
 * realContentWidth/realContentHeight into a row height and a column width, builds the header
 * cells, and gives QLCAdapter the hot/cold stats and the consecutive-number highlights worked out
 * from the rows shown. updateFooterInfo fills the issue, prize, sales and recommendation texts
 * from the raw draw list. Both setupDisplay and applyBannerConfig read the measured size and
 * displayConfig, so they are only meaningful after onCreate has set displayConfig and the size
 * fields hold real values.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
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
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QLCAdapter
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.data.QLCItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Open so that a subclass can change the colours, the header labels and the style label through
 * the open properties below, while the layout and statistics code stays shared.
 */
open class QLCActivity : BaseLotteryActivity() {

    /**
     * Passed to QlcLoadWithCache as the key for this lottery; onCreate loads DisplayPrefs with the
     * same literal "qlc".
     */
    override val lotteryKey = "qlc"

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    private var tvLoadingHint: TextView? = null
    private var loadingOverlay: FrameLayout? = null

    /**
     * Pixel size of the content area, 0 until assigned; every height and width in setupDisplay and
     * the banner height in applyBannerConfig are derived from these two values.
     */
    var realContentWidth = 0
    var realContentHeight = 0
    var isLayoutMeasured = false
    open val consecutiveHitColor: Int? = null
    var pendingData: List<QLCItem>? = null
    var pendingRawData: List<QLCData>? = null

    // ⭐ Banner 图片列表
    var bannerImgs: List<String>? = null

    companion object {
        /**
         * Only indexes 0–2 are used for the zone header text; the background array's indexes 3 and
         * 4 colour the sum and span header cells.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"),
            Color.parseColor("#FF6D00"), Color.parseColor("#00796B")
        )
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5"),
            Color.parseColor("#FFF3E0"), Color.parseColor("#E0F2F1")
        )
        /**
         * First number of each zone; header cell j of zone i shows ZONE_START[i] + j, giving 1–10,
         * 11–20 and 21–30.
         */
        val ZONE_START = intArrayOf(1, 11, 21)
        /**
         * Compared with Calendar.DAY_OF_WEEK in updateFooterInfo to decide whether the draw-today
         * label is shown.
         */
        val DRAW_DAYS = setOf(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY)

        // 带圈数字，下标即号码（0-30）
        val CIRCLED = arrayOf(
            "\u24ea", "\u2460", "\u2461", "\u2462", "\u2463", "\u2464", "\u2465",
            "\u2466", "\u2467", "\u2468", "\u2469", "\u246a", "\u246b", "\u246c", "\u246d", "\u246e", "\u246f",
            "\u2470", "\u2471", "\u2472", "\u2473", "\u3251", "\u3252", "\u3253", "\u3254", "\u3255", "\u3256",
            "\u3257", "\u3258", "\u3259", "\u325a"
        )
        const val TOTAL_WEIGHT = 34
        /**
         * Layout weights of the sum and span header cells beside the 30-weight number area: 30 + 2
         * + 2 = 34, the same divisor setupDisplay uses for the cell width, so header and rows line
         * up.
         */
        const val SPAN_WEIGHT = 2f
        const val SUM_WEIGHT = 2f
    }

    /**
     * hotNums is the per-number appearance count and coldNums the per-number miss count, both
     * indexed by the number itself (index 0 unused); the sums and spans are the most and least
     * frequent values over the rows shown.
     */
    data class HotColdNumbers(
        val hotNums: IntArray, val coldNums: IntArray,
        val hotSum: Int, val coldSum: Int, val hotSpan: Int, val coldSpan: Int
    )

    /**
     * Each pair is (row index within the displayed data, number); row runs are numbers consecutive
     * inside one draw, column runs are one number repeated in consecutive draws.
     */
    data class ConsecutiveHighlights(
        val rowHighlights: Set<Pair<Int, Int>>,
        val colHighlights: Set<Pair<Int, Int>>
    )

    /**
     * The order matters: the license check comes first, displayConfig must be loaded before
     * applyTitleStyle reads it, and the loading overlay is shown before any data is requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Returning before setContentView means none of the view lookups below run for an
         * unlicensed user.
         */
        if (!checkAuth()) { finish(); return }
        displayConfig = DisplayPrefs.load(this, "qlc")

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_qlc)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        /**
         * The overlay fields are assigned just above; before that showLoading would do nothing
         * because both are null.
         */
        showLoading()

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        /**
         * The time label shows the style label, so a subclass's styleLabel appears here.
         */
        tvTime.text = styleLabel

        setupLicenseInfo()
        applyTitleStyle()


        recyclerView = findViewById(R.id.recyclerView)
        /**
         * Vertical scrolling is blocked for the user because rows are sized to fit the screen;
         * scrollToPosition in setupDisplay still moves the list from code.
         */
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        /**
         * With no item animator, replacing the adapter on refresh shows the new rows at once.
         */
        recyclerView.itemAnimator = null

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        /**
         * Measuring is left to this listener, which receives both the content layout and the
         * activity.
         */
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(QlcGlobalLayoutListener(contentLayout, this))

        loadData()
        /**
         * Drives the countdown text for this lottery type on tvCountdown.
         */
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.QLC)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels AutoRefreshHelper's pending work once the activity is destroyed.
        AutoRefreshHelper.cancel()
    }

    open val styleLabel: String = "样式1"
    /**
     * Used as the header background of zones 0–2 and passed to QLCAdapter as zoneBgColors, so the
     * header and row cells share these colours.
     */
    open val zoneBackgrounds: IntArray = intArrayOf(
        Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"),
        Color.parseColor("#F3E5F5"), Color.parseColor("#FFF3E0"), Color.parseColor("#E0F2F1")
    )
    open val hitTextColor: Int = Color.parseColor("#333333")
    open val rowConsecutiveTextColor: Int = Color.parseColor("#D32F2F")
    open val colConsecutiveTextColor: Int = Color.parseColor("#1976D2")
    open val headerZoneLabels: Array<String> = arrayOf("一区 (1-10)", "二区 (11-20)", "三区 (21-30)")
    open val useConsecutiveBg: Boolean = true

    /**
     * "fancy" shows the decorated bar and starts its clock, "none" hides both bars and starts no
     * clock, and any other value, including an unset one, shows the normal bar with its clock on
     * tvDate.
     */
    private fun applyTitleStyle() {
        val normalBar = findViewById<android.view.View>(R.id.titleBar)
        val fancyBar  = findViewById<android.view.View>(R.id.fancyTitleBar)
        val style = displayConfig.titleStyle
        when (style) {
            "fancy" -> {
                normalBar?.visibility = android.view.View.GONE
                fancyBar?.visibility  = android.view.View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = styleLabel
                clockJob = ClockTextHelper.start(this, findViewById(R.id.tvDate_fan))
            }
            "none" -> {
                normalBar?.visibility = android.view.View.GONE
                fancyBar?.visibility  = android.view.View.GONE
            }
            else -> {
                normalBar?.visibility = android.view.View.VISIBLE
                fancyBar?.visibility  = android.view.View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    /**
     * Passes only when a local license exists and its status is exactly "active"; a missing
     * license or any other status shows the toast and returns false.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license != null && license.status == "active") {
            return true
        }
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    private val handler = android.os.Handler(android.os.Looper.getMainLooper())

    /**
     * License type "vip" is shown in gold; every other type is shown as a trial, and a missing
     * license gets the unauthorised label with an empty expiry.
     */
    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(this)
        val tvType = findViewById<TextView>(R.id.tvLicenseType)
        val tvExpire = findViewById<TextView>(R.id.tvLicenseExpire)

        if (license != null) {
            val isVip = license.type == "vip"

            if (isVip) {
                tvType.text = "(VIP)"
                tvType.setTextColor(Color.parseColor("#FFD700"))
            } else {
                tvType.text = "(试用)"
                tvType.setTextColor(Color.parseColor("#FF9800"))
            }

            // The expiry is cut down to its date part; if parsing throws or gives null (the !!
            // then throws and is caught here), the raw expire_time string is shown instead.
            try {
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val date = inputFormat.parse(license.expire_time)
                tvExpire.text = ":${outputFormat.format(date!!)}"
            } catch (e: Exception) {
                tvExpire.text = ":${license.expire_time}"
            }
        } else {
            tvType.text = "(未授权)"
            tvType.setTextColor(Color.parseColor("#FF5252"))
            tvExpire.text = ""
        }
    }

    // ⭐ 应用Banner配置
    fun applyBannerConfig() {
        // Half mode gives the banner a fixed height of 35% of realContentHeight, e.g. 1080 px →
        // 378 px, and clears its weight so LinearLayout uses that height; setupDisplay subtracts
        // the same 35%, so both formulas must change together.
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
        if (flipper == null) return

        val isHalf = displayConfig.screenMode == "half"

        if (isHalf) {
            // ⭐ 使用固定高度而非weight，确保可见
            val bannerHeight = (realContentHeight * 0.35f).toInt()  // 35%高度
            val params = flipper.layoutParams as LinearLayout.LayoutParams
            params.height = bannerHeight
            params.weight = 0f  // 不使用weight
            flipper.layoutParams = params
            flipper.visibility = View.VISIBLE

            Log.d("QLCTrendActivity", "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            // With no images the flipper stays visible but empty here, since the placeholder
            // branch of loadBannerImages is not reached from this call.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(flipper)
            }
        } else {
            flipper.visibility = View.GONE
            val params = flipper.layoutParams as LinearLayout.LayoutParams
            params.height = 0
            params.weight = 0f
            flipper.layoutParams = params
        }
    }


    /**
     * An empty or null list adds one dark placeholder, and only while the flipper has no children,
     * so repeated calls add no more placeholders.
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        Log.d("QLCTrendActivity", "loadBannerImages 调用, imgs=${bannerImgs}, childCount=${flipper.childCount}")

        if (bannerImgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val imageView = ImageView(this)
                imageView.setBackgroundColor(Color.parseColor("#1A1A2E"))
                imageView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(imageView)
            }
            return
        }

        // A flipper already showing these images makes later calls return here; the dark
        // placeholder added for an empty list, or other images, are replaced.
        if (flipper.tag == bannerImgs) {
            Log.d("QLCTrendActivity", "Banner已加载，跳过")
            return
        }
        // Flipping is stopped before the children are removed, and the tag is set to the list so
        // the equality check above can skip a later call with the same URLs.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = bannerImgs

        // The list was checked to be non-empty above, so the loop adds one full-size,
        // centre-cropped view per URL.
        for (url in bannerImgs!!) {
            val imageView = ImageView(this)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            flipper.addView(imageView)

            // Glide fills each view asynchronously, showing black while it loads and dark gray if
            // the load fails.
            com.bumptech.glide.Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imageView)

            Log.d("QLCTrendActivity", "Glide加载图片: $url")
        }

        // A single image stays still; with two or more, the flipper fades between them every 4000
        // ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d("QLCTrendActivity", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ⭐ 加载数据：新数据就绪后才切换显示
    fun loadData() {
        // Launched in lifecycleScope, so the loading job is cancelled with the activity; the
        // activity is passed both as context and as the owner whose display methods can be called.
        lifecycleScope.launch { QlcLoadWithCache(this@QLCActivity, lotteryKey, this@QLCActivity).invoke() }
    }


    /**
     * Sorts by issueNo descending so the first element is the newest draw; an empty list returns
     * at once and leaves the whole footer as it was.
     */
    fun updateFooterInfo(rawList: List<QLCData>) {
        val sorted = rawList.sortedByDescending { it.issueNo }
        val latest = sorted.firstOrNull() ?: return

        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        val isDrawDay = today in DRAW_DAYS

        val tvDrawToday = findViewById<TextView>(R.id.tvDrawToday)
        tvDrawToday.visibility = if (isDrawDay) View.VISIBLE else View.GONE

        // 推荐号码区域控制
        val recommendRow = findViewById<View>(R.id.recommendRow)
        if (displayConfig.showRecommend) {
            recommendRow?.visibility = View.VISIBLE
            // Ascending order (oldest first) is what calculateRecommend expects, because it
            // measures gaps back from the last element.
            val drawItems = rawList.sortedBy { it.issueNo }.map { it.toQLCItem() }
            val recommendNums = calculateRecommend(drawItems)
            val sortedList = sorted
            val latestIssue = sortedList.firstOrNull()?.issueNo ?: "0"
            // A non-numeric issue number gives 0, which is shown as "000"; e.g. latest "25088" →
            // next 25089 → "089".
            val nextIssueNum = try { latestIssue.toLong() + 1 } catch (e: Exception) { 0L }
            val nextIssueDisplay = nextIssueNum.toString().takeLast(3).padStart(3, '0')
            displayRecommend(recommendNums, nextIssueDisplay)
        } else {
            recommendRow?.visibility = View.GONE
        }

        // Only the last three digits are shown, zero-padded, so "7" becomes "007".
        val issueDisplay = latest.issueNo.takeLast(3).padStart(3, '0')
        val tvPrizeInfo = findViewById<TextView>(R.id.tvPrizeInfo)
        val infoText = StringBuilder()
        infoText.append("第${issueDisplay}期")
        // A null firstCount means prize results are not yet published, so the placeholder text is
        // used instead of a count.
        if (latest.firstCount != null) {
            infoText.append("一等奖${latest.firstCount}注，")
        } else {
            infoText.append("奖金数据待公布，")
        }
        tvPrizeInfo.text = infoText.toString()

        val tvSales = findViewById<TextView>(R.id.tvSalesInfo)
        // Sales of zero or less clear the text, so no stale value from an earlier refresh is left.
        if (latest.sales > 0) {
            tvSales.text = "销售额${formatAmount(latest.sales)}，"
        } else {
            tvSales.text = ""
        }

        val tvPrize = findViewById<TextView>(R.id.tvPrizePool)
        if (latest.prizePool > 0) {
            val prizePoolText = formatAmount(latest.prizePool)
            tvPrize.text = "${prizePoolText}元"
        } else {
            tvPrize.text = "--"
        }
    }
    /**
     * Builds one styled line: a bold dark prefix, then for each non-empty zone the zone name and
     * its circled numbers in that zone's colour; numbers outside 1–30 fall into no zone and are
     * not shown.
     */
    private fun displayRecommend(recommendNums: List<Int>, issueNo: String) {
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)
        val zoneNames = arrayOf("一区", "二区", "三区")
        val zoneColors = intArrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2")
        )

        val ssb = SpannableStringBuilder()
        val prefix = "第${issueNo}期推荐  "
        ssb.append(prefix)
        ssb.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // 前缀为黑色
        ssb.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val zoneNumbers = listOf(
            recommendNums.filter { it in 1..10 }.sorted(),
            recommendNums.filter { it in 11..20 }.sorted(),
            recommendNums.filter { it in 21..30 }.sorted()
        )

        zoneNumbers.forEachIndexed { zoneIdx, nums ->
            if (nums.isNotEmpty()) {
                // The two-space gap goes only between zones and only once something follows the
                // prefix, so an empty first zone adds no leading gap.
                if (zoneIdx > 0 && ssb.length > prefix.length) ssb.append("  ")
                val zoneStart = ssb.length
                ssb.append("${zoneNames[zoneIdx]} ")
                ssb.setSpan(ForegroundColorSpan(zoneColors[zoneIdx]), zoneStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(StyleSpan(Typeface.BOLD), zoneStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                nums.forEach { num ->
                    val np = ssb.length
                    // ⭐ 检查索引有效性
                    if (num in 0..30) {
                        ssb.append(CIRCLED[num])
                        ssb.setSpan(ForegroundColorSpan(zoneColors[zoneIdx]), np, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        ssb.setSpan(StyleSpan(Typeface.BOLD), np, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        ssb.setSpan(RelativeSizeSpan(1.15f), np, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }
        tvRecommend.text = ssb
    }

    /**
     * Expects draws ordered oldest to newest; with no draws a fixed list of three numbers per zone
     * is returned.
     */
    private fun calculateRecommend(data: List<QLCItem>): List<Int> {
        if (data.isEmpty()) {
            return listOf(3, 5, 8, 12, 15, 18, 22, 25, 28)
        }

        // freq counts appearances; lastAppear holds how many draws have passed since the latest
        // appearance (0 means the newest draw), starting at data.size for numbers never drawn.
        val freq = IntArray(31)
        val lastAppear = IntArray(31) { data.size }

        for ((idx, item) in data.withIndex()) {
            item.nums.forEach { num ->
                if (num in 1..30) {
                    freq[num]++
                    lastAppear[num] = data.size - 1 - idx
                }
            }
        }

        // Score = 2 × count + gap; e.g. over 10 draws a number seen 3 times, last in index 7,
        // scores 3×2 + (10−1−7) = 8, while a number never seen scores 0 + 10 = 10.
        val numbers = (1..30).map { num ->
            val score = freq[num] * 2 + lastAppear[num]
            num to score
        }

        // ✅ 分区各选得分最高的3个，共9个
        val zone1 = numbers.filter { it.first in 1..10 }.sortedByDescending { it.second }.take(3)
        val zone2 = numbers.filter { it.first in 11..20 }.sortedByDescending { it.second }.take(3)
        val zone3 = numbers.filter { it.first in 21..30 }.sortedByDescending { it.second }.take(3)

        return (zone1 + zone2 + zone3).map { it.first }.sorted()
    }

    /**
     * All sizes come from realContentWidth/realContentHeight; the grid uses totalRows = shown
     * draws + 4, of which two rows form the header and the rest fill the data frame.
     */
    fun setupDisplay(allData: List<QLCItem>) {
        val sw = realContentWidth
        val sh = realContentHeight
        val density = resources.displayMetrics.density

        // 1. 计算各组件高度
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // A bar that has not been laid out yet reports height 0, so 50 dp (normal) or 56 dp
        // (fancy) is assumed; with both bars hidden the title takes no height.
        val titleH = if (titleBar.visibility != View.GONE)
            if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
        else if (fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE)
            if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
        else 0

        // Same fallback for the footer: 60 dp until it has a measured height.
        val footerH = if (findViewById<View>(R.id.footerBar).height > 0)
            findViewById<View>(R.id.footerBar).height
        else (60 * density).toInt()

        val bannerHeight = if (displayConfig.screenMode == "half")
            (realContentHeight * 0.35f).toInt()
        else 0

        val availH = sh - bannerHeight - titleH - footerH
        val minRowH = (26 * density).toInt()  // ⭐ 最小行高 dp
        // Four rows are kept back for the non-data rows; e.g. availH 900 px at density 2 gives
        // minRowH 52, 900/52 = 17, minus 4 = 13 rows, and never more than 40.
        val maxRowsPossible = minOf(availH / minRowH - 4, 40)  // ⭐ 最多 40 条数据

        // ⭐ 决定显示行数
        val config = displayConfig.displayRows
        // A configured count greater than 0 is used, capped at the data size; otherwise as many
        // rows as fit. At least 1 row is kept even for an empty list.
        val displayRows = if (config > 0) {
            minOf(config, allData.size).coerceAtLeast(1)
        } else {
            minOf(allData.size, maxRowsPossible).coerceAtLeast(1)
        }

        // takeLast keeps the newest draws when allData is ordered oldest to newest.
        val displayData = allData.takeLast(displayRows)
        val totalRows = displayRows + 4
        // Integer division leaves a remainder that createHeader adds to the zone-label row; e.g.
        // availH 900 with 17 rows gives rowH 52 and remainder 16, so the rows fill availH exactly.
        val rowH = availH / totalRows
        val remainder = availH - rowH * totalRows

        // ⭐⭐ 计算方格宽度
        val issueW = (sw * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        val lotteryAreaWidth = sw - issueW
        val cw = lotteryAreaWidth.toFloat() / 34

        // Cell text is 70% of the row height and header numbers 65%, so text scales with the
        // number of rows.
        val topTextH = rowH * 0.7f
        val midTextH = rowH * 0.65f

        Log.d("QLCTrendActivity", "screen=${sw}x${sh} availH=$availH rows=$totalRows rowH=$rowH config=$displayConfig")

        createHeader(midTextH, cw, issueW, rowH, remainder)

        // Statistics and highlights cover only the rows shown, so their row indexes match adapter
        // rows.
        val hotCold = calculateHotCold(displayData)
        val consecutiveHighlights = calculateConsecutiveHighlights(displayData)

        val adapter = QLCAdapter(
            data = displayData, hotCold = hotCold, highlights = consecutiveHighlights,
            cellTextSizePx = topTextH, cellWidthPx = cw, rowHeightPx = rowH, issueColumnWidthPx = issueW,
            showMissCount = displayConfig.showMissCount, zoneBgColors = zoneBackgrounds,
            hitTextColor = hitTextColor, rowConsecutiveTextColor = rowConsecutiveTextColor,
            colConsecutiveTextColor = colConsecutiveTextColor
        )
        recyclerView.adapter = adapter

        // The data frame takes displayRows + 2 rows; together with the two header rows this is
        // totalRows.
        val dataFrameHeight = (displayRows + 2) * rowH

        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val dataFrameParams = dataFrame.layoutParams as LinearLayout.LayoutParams
        dataFrameParams.height = dataFrameHeight
        dataFrameParams.weight = 0f
        // Weight is cleared so the frame keeps this fixed height inside its LinearLayout parent
        // instead of stretching.
        dataFrame.layoutParams = dataFrameParams

        val recyclerParams = recyclerView.layoutParams as FrameLayout.LayoutParams
        recyclerParams.height = dataFrameHeight
        recyclerView.layoutParams = recyclerParams

        // Posted so that scrolling happens after the new adapter and the height changes have been
        // laid out.
        recyclerView.post {
            // ⭐ 精确滚到数据区末尾：前两行 + 显示的数据行 - 1 行显示区
            val scrollTarget = displayData.size + 1
            recyclerView.scrollToPosition(scrollTarget)
        }

        hideLoading()
    }

    // ⭐ 计算连号高亮
    private fun calculateConsecutiveHighlights(data: List<QLCItem>): ConsecutiveHighlights {
        // Row pass: within a sorted draw, each run of three or more consecutive numbers is marked;
        // e.g. 3, 4, 5, 9 marks 3, 4 and 5 but not 9.
        val rowHighlights = mutableSetOf<Pair<Int, Int>>()
        val colHighlights = mutableSetOf<Pair<Int, Int>>()

        // ========== 第一步：计算行连号（每行内的连号）==========
        // 遍历每一行
        for ((rowIndex, item) in data.withIndex()) {
            // Sorting is required because the run check compares each number with the one before
            // it; a repeated number breaks a run because it is not previous + 1.
            val sortedNums = item.nums.sorted()

            var start = 0  // 当前连号的起始位置

            // 遍历这一行的每个号码
            for (i in 1..sortedNums.size) {
                // 条件：到达末尾 OR 当前号码与前一个号码不连续
                val isEnd = i == sortedNums.size || sortedNums[i] != sortedNums[i - 1] + 1

                // The i == size test comes first and short-circuits, so sortedNums[i] is never
                // read past the end when the final run is closed.
                if (isEnd) {
                    // 当前连号的长度
                    val length = i - start

                    // 如果连续 >= 3 个，标记为连号
                    if (length >= 3) {
                        // 标记从 start 到 i-1 的所有号码
                        for (j in start until i) {
                            rowHighlights.add(rowIndex to sortedNums[j])
                        }
                    }

                    // 更新起始位置
                    start = i
                }
            }
        }

        // ========== 第二步：计算列连号（同一号码在连续期数出现）==========
        // 遍历 1-30 每个号码
        for (num in 1..30) {
            // Column pass: for each number, rows that contain it three or more times in a row are
            // marked; start is only meaningful while length > 0.
            var start = -1          // 当前连续出现的起始行
            var length = 0          // 连续长度

            // 遍历所有期数
            for (rowIndex in data.indices) {

                // 这一期是否包含这个号码
                val contains = num in data[rowIndex].nums

                if (contains) {
                    // 第一次出现，记录起始位置
                    if (length == 0) start = rowIndex

                    // 长度增加
                    length++

                } else {
                    // 这一期没有，检查之前的连续是否 >= 3
                    if (length >= 3) {
                        // 标记从 start 开始，连续 length 期的这个号码
                        for (i in start until start + length) {
                            colHighlights.add(i to num)
                        }
                    }

                    // 重置，准备检测下一段
                    length = 0
                }
            }

            // 遍历结束后，检查最后一段
            if (length >= 3) {
                for (i in start until start + length) {
                    colHighlights.add(i to num)
                }
            }
        }

        return ConsecutiveHighlights(rowHighlights, colHighlights)
    }

    /**
     * Sizes the two header rows, the issue cell and the sum/span cells, then rebuilds the 30
     * numbered cells with one shared horizontal text scale.
     */
    private fun createHeader(
        textPx: Float,      // 文字大小（像素）
        cw: Float,          // 棋盘列宽
        issueW: Int,        // 期号列宽
        rowH: Int,          // 行高
        remainder: Int      // 余数（用于第一行）
    ) {
        // 行1：总高度 = 2行（行1高度加余数，行2正常高度）
        val totalHeaderHeight = rowH * 2 + remainder

        // 设置header容器高度
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // Two row heights plus the remainder, matching the rows setupDisplay reserved for the
        // header.
        headerContainer.layoutParams.height = totalHeaderHeight
        headerContainer.requestLayout()

        // 期号列
        val headerIssue = findViewById<BorderTextView>(R.id.headerIssue)
        // The header issue cell gets the same issueW as the adapter's issue column so that the
        // columns line up.
        val issueParams = headerIssue.layoutParams as LinearLayout.LayoutParams
        issueParams.width = issueW
        issueParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        issueParams.weight = 0f
        headerIssue.setIncludeFontPadding(false)
        headerIssue.setPadding(0, 0, 0, 0)
        headerIssue.requestLayout()

        // 行1：中间彩色区域
        val headerMiddle = findViewById<LinearLayout>(R.id.headerMiddle)
        (headerMiddle.layoutParams as LinearLayout.LayoutParams).apply {
            // Width 0 with weight 30 against the two cells of weight 2 gives the number area 30/34
            // of the width left after the issue cell, matching cw.
            width = 0
            weight = 30f
        }
        headerMiddle.requestLayout()

        // 行1：和值/跨度
        fun setupCell(id: Int, width: Float, height: Int, color: Int) {
            // The height argument is not read; each cell matches its parent's height and takes a
            // width share by weight.
            val cell = findViewById<BorderTextView>(id)
            (cell.layoutParams as LinearLayout.LayoutParams).apply {
                this.width = 0
                weight = width
                this.height = LinearLayout.LayoutParams.MATCH_PARENT
            }
            cell.setBorderAndBackground(color)
            cell.requestLayout()
        }
        setupCell(R.id.headerSumLabel, SUM_WEIGHT, rowH, ZONE_BG_COLORS[3])
        setupCell(R.id.headerSpanLabel, SPAN_WEIGHT, rowH, ZONE_BG_COLORS[4])

        // 行2：位置区域
        val headerPositionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        // The remainder pixels go to this row, so header plus data rows add up to availH.
        headerPositionRow.layoutParams.height = rowH + remainder
        headerPositionRow.requestLayout()
        // Only as many labels as there are both children and label strings are set, so a shorter
        // label array leaves the other children unchanged.
        for (j in 0 until minOf(headerPositionRow.childCount, headerZoneLabels.size)) {
            (headerPositionRow.getChildAt(j) as? TextView)?.text = headerZoneLabels[j]
        }

        // 行3：数字行
        val headerNumberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        headerNumberRow.layoutParams.height = rowH
        headerNumberRow.requestLayout()

        // 计算统一的 scaleX（基于"00"两个数字）
        val paint = Paint().apply { textSize = textPx }
        val sampleText = "00"  // 两个数字：十位和个位
        val sampleWidth = paint.measureText(sampleText)
        val availWidth = cw * 0.88f  // 留12%余量
        val uniformScaleX = (availWidth / sampleWidth).coerceIn(0.3f, 2.0f)

        intArrayOf(R.id.headerZone1, R.id.headerZone2, R.id.headerZone3).forEachIndexed { i, id ->
            val row = findViewById<LinearLayout>(id).apply { removeAllViews() }
            val textColor = ZONE_COLORS[i]
            val bgColor = zoneBackgrounds[i]
            val startNum = ZONE_START[i]
            val gridLineColor = Color.parseColor("#CCCCCC")  // 灰色
            val leftBorderColor = Color.parseColor("#333333")  // 深灰

            for (j in 0 until 10) {
                val isFirst = j == 0

                // 区域背景（带边框）
                val bgDrawable = android.graphics.drawable.GradientDrawable().apply {
                    setColor(bgColor)
                    setStroke(1, gridLineColor)  // 1px 灰色网格线
                }

                // The first cell of each zone has a dark layer drawn underneath, with the
                // background layer inset 1 px on the left, so a 1 px dark line separates the
                // zones.
                val background = if (isFirst) {
                    // 第一列：加深灰色左边框
                    val leftBorder = android.graphics.drawable.GradientDrawable().apply {
                        setColor(leftBorderColor)
                    }
                    LayerDrawable(arrayOf(leftBorder, bgDrawable)).apply {
                        setLayerInset(0, 0, 0, 0, 0)  // 左边框层：铺满
                        setLayerInset(1, 1, 0, 0, 0)  // 背景层：左侧留出 1px
                    }
                } else {
                    bgDrawable
                }

                // 使用自定义 BorderTextView
                BorderTextView(this).apply {
                    // Each zone row holds 10 cells of equal weight, so each number cell is one
                    // tenth of its zone.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = (startNum + j).toString()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                    setTextColor(textColor)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    setIncludeFontPadding(false)
                    setPadding(0, 0, 0, 0)
                    this.background = background

                    // 统一缩放
                    this.textScaleX = uniformScaleX
                }.let {
                    row.addView(it)
                }
            }
        }
    }

    /**
     * Counts over the rows shown: appearances per number, the last row index of each number (−1 if
     * never seen), how often each sum occurs, and how often each span from 0 to 29 occurs.
     */
    private fun calculateHotCold(data: List<QLCItem>): HotColdNumbers {
        val freq = IntArray(31)
        val lastAppear = IntArray(31) { -1 }
        val sumFreq = mutableMapOf<Int, Int>()
        val spanFreq = IntArray(30) { 0 }

        data.forEachIndexed { rowIdx, item ->
            item.nums.forEach { num ->
                if (num in 1..30) {
                    freq[num]++
                    lastAppear[num] = rowIdx
                }
            }
            val sum = item.nums.sum()
            sumFreq[sum] = (sumFreq[sum] ?: 0) + 1

            val maxNum = item.nums.maxOrNull() ?: 0
            val minNum = item.nums.minOrNull() ?: 0
            // Span is highest minus lowest number; e.g. 2, 9 and 30 give 28. An empty draw gives
            // 0.
            val span = maxNum - minNum
            if (span in 0..29) {
                spanFreq[span]++
            }
        }

        val totalRows = data.size

        // 计算遗漏值给 coldNums
        val missValues = IntArray(31)
        for (i in 1..30) {
            // Miss value is the number of rows since the last appearance; e.g. with 20 rows and
            // the last appearance at index 17 it is 2, and a number never seen gets 20.
            missValues[i] = if (lastAppear[i] == -1) totalRows else totalRows - 1 - lastAppear[i]
        }

        // On ties, maxByOrNull and minByOrNull return the first match: for sums the earliest
        // inserted sum, for spans the smallest span. With no rows every sum and span is 0.
        return HotColdNumbers(
            freq,
            missValues,
            sumFreq.maxByOrNull { it.value }?.key ?: 0,
            sumFreq.minByOrNull { it.value }?.key ?: 0,
            (0..29).maxByOrNull { spanFreq[it] } ?: 0,
            (0..29).minByOrNull { spanFreq[it] } ?: 0
        )
    }

    /**
     * Amounts of 100,000,000 and up are shown in 亿 with two decimals, e.g. 250000000 → "2.50亿";
     * amounts of 10,000 and up in 万 with one decimal, e.g. 56789 → "5.7万"; smaller amounts are
     * truncated to a whole number.
     */
    private fun formatAmount(amount: Double): String {
        return when {
            amount >= 100000000 -> String.format(Locale.CHINA, "%.2f亿", amount / 100000000)
            amount >= 10000 -> String.format(Locale.CHINA, "%.1f万", amount / 10000)
            else -> "${amount.toLong()}元"
        }
    }

    fun showLoading(text: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = text
    }

    /**
     * Fades the overlay out over 300 ms, then hides it and resets its alpha to 1, so the next
     * showLoading shows it fully opaque; a null overlay does nothing.
     */
    fun hideLoading() {
        loadingOverlay?.let {
            // ⭐ 淡出动画，避免闪烁
            it.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    it.visibility = View.GONE
                    it.alpha = 1f  // 重置透明度
                }
                .start()
        }
    }

}

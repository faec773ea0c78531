/*
 * Shows a full-screen, non-scrolling trend chart of recent draws for the lottery keyed "qlc". The
 * chart is sized so that the header, the draw rows and two further rows exactly fill the measured
 * content area. onCreate checks the local license, loads display prefs, shows a loading overlay,
 * sets up the title and license labels, then starts loadData and the countdown. A one-shot global
 * layout listener records the content size, applies the banner and replays any pending draw lists.
 * setupDisplay turns that size into row and cell sizes, builds the header, computes statistics and
 * hands them to QLCAdapter4. updateFooterInfo fills the prize, sales, pool and recommendation
 * texts.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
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
import com.example.zoushitu.adapter.QLCAdapter4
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
 * 七乐彩走势图Activity - 样式4（全屏自适应+屏幕比例显示控制）
 * 页面加载过程中显示loading界面
 */
class QLCActivity4 : BaseLotteryActivity() {

    /**
     * Passed to loadDataWithCache and used as the key for display prefs.
     */
    override val lotteryKey = "qlc"
    /**
     * Content-area size in pixels, stored once by the global layout listener in onCreate; both
     * stay 0 until then, so setupDisplay and applyBannerConfig only give useful sizes after that
     * point.
     */
    var realContentWidth = 0
    var realContentHeight = 0
    /**
     * Becomes true inside the layout listener, right after the two sizes above are stored.
     */
    var isLayoutMeasured = false
    /**
     * If these lists are already set when layout is measured, the listener passes them to
     * setupDisplay and updateFooterInfo; the listener does not clear them.
     */
    var pendingData: List<QLCItem>? = null
    var pendingRawData: List<QLCData>? = null
    var bannerImgs: List<String>? = null
    private var loadingOverlay: FrameLayout? = null

    private lateinit var tvDate: TextView
    private var tvLoadingHint: TextView? = null
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The license is checked before any layout is set; a missing or inactive license ends the
        // activity after a toast.
        if (!checkAuth()) {
            finish()
            return
        }

        // setupDisplay, applyBannerConfig, applyTitleStyle and updateFooterInfo all read
        // displayConfig, so it must be loaded before any of them run.
        displayConfig = DisplayPrefs.load(this, "qlc")

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_qlc2)

        // 设置二维码
        setupQrOverlay()

        // 初始化loading界面
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays visible until setupDisplay finishes and calls hideLoading.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        tvTime.text = "样式4"
        setupLicenseInfo()
        applyTitleStyle()

        recyclerView = findViewById(R.id.recyclerView)
        // Vertical scrolling is turned off because setupDisplay sizes every row so that the whole
        // list fits the data area.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        // Without an item animator, replacing the adapter on a refresh shows no change animations.
        recyclerView.itemAnimator = null

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Sizes are only known after the first layout pass. Data may already have arrived by then,
        // so the listener both measures and replays it.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first, so it runs exactly once and later layout
                    // passes do not rebuild the chart.
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // 记录内容区真实尺寸，并处理布局测量前到达的数据
                    realContentWidth = contentLayout.width
                    realContentHeight = contentLayout.height
                    isLayoutMeasured = true
                    applyBannerConfig()
                    // Banner config runs before setupDisplay so that the banner height it sets
                    // matches the one setupDisplay subtracts.
                    pendingData?.let { setupDisplay(it) }
                    pendingRawData?.let { updateFooterInfo(it) }
                }
            }
        )

        // Loading starts before the layout is measured; results that arrive early rely on the
        // pending fields above.
        loadData()
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.QLC)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Auto-refresh is cancelled whenever this activity is destroyed.
        AutoRefreshHelper.cancel()
    }

    /**
     * In "half" screen mode the banner takes a fixed 35% of the measured content height with zero
     * weight. In any other mode it is hidden and collapsed to zero height. Example: content height
     * 1000 px gives a 350 px banner.
     */
    fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            // setupDisplay uses this same 0.35 factor; if one changes, the other must change too,
            // or the rows will overflow or leave a gap.
            val bannerH = (realContentHeight * 0.35f).toInt()
            flipper.layoutParams = (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = bannerH
                weight = 0f
            }
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            flipper.visibility = View.GONE
            flipper.layoutParams = (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0
                weight = 0f
            }
        }
    }

    /**
     * Fills the flipper with one CENTER_CROP ImageView per URL, loaded through Glide with black as
     * placeholder and dark gray on error. Flipping starts only when there is more than one child.
     * With no URLs it adds a single dark placeholder, and only if the flipper is empty.
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")

        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val placeholder = android.widget.ImageView(this)
                placeholder.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                placeholder.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(placeholder)
            }
            return
        }

        // Once the flipper shows these images, later calls leave it as it is; a placeholder or
        // other images are replaced.
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Flipping is stopped before the children are removed, so the flipper never runs over an
        // empty child list.
        flipper.stopFlipping()
        flipper.removeAllViews()
        // The list is stored as the tag. The check above compares lists by content, so an equal
        // list of URLs counts as already loaded.
        flipper.tag = imgs

        for (url in imgs) {
            val iv = android.widget.ImageView(this)
            iv.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            flipper.addView(iv)
            com.bumptech.glide.Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // A single image is shown without any animation or timer; with two or more, the images
        // fade in turn every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.inAnimation = android.view.animation.AnimationUtils.loadAnimation(
                this, android.R.anim.fade_in
            )
            flipper.outAnimation = android.view.animation.AnimationUtils.loadAnimation(
                this, android.R.anim.fade_out
            )
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * "fancy" shows the fancy bar and drives its own date view, "none" hides both bars and starts
     * no clock, and any other value shows the normal bar with tvDate. setupDisplay reads these
     * visibilities to work out the title height.
     */
    private fun applyTitleStyle() {
        val normalBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式4"
                // The job returned by the clock helper is kept in clockJob; the "none" branch
                // leaves it unset.
                clockJob = ClockTextHelper.start(this, findViewById(R.id.tvDate_fan))
            }
            "none" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility = View.GONE
            }
            else -> {
                normalBar?.visibility = View.VISIBLE
                fancyBar?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    /**
     * Returns false when there is no local license or when its status is anything other than
     * "active".
     */
    private fun checkAuth(): Boolean {
        val local = AuthManager.getLocalLicense(this)
        if (local == null || local.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * VIP licenses are labelled gold and all other types orange. The expire time is cut from
     * "yyyy-MM-dd HH:mm:ss" down to the date part.
     */
    private fun setupLicenseInfo() {
        val local = AuthManager.getLocalLicense(this)
        val tvType = findViewById<TextView>(R.id.tvLicenseType)
        val tvExpire = findViewById<TextView>(R.id.tvLicenseExpire)
        if (local != null) {
            val isVip = local.type == "vip"
            tvType.text = if (isVip) "(VIP)" else "(试用)"
            tvType.setTextColor(
                if (isVip) android.graphics.Color.parseColor("#FFD700")
                else android.graphics.Color.parseColor("#FF9800")
            )
            try {
                val sdfIn = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val sdfOut = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                // A parse failure, or a null from parse hitting the !!, falls into the catch
                // below, which shows the raw expire_time instead.
                val date = sdfIn.parse(local.expire_time)
                tvExpire.text = ":${sdfOut.format(date!!)}"
            } catch (e: Exception) {
                tvExpire.text = ":${local.expire_time}"
            }
        } else {
            tvType.text = "(未授权)"
            tvType.setTextColor(android.graphics.Color.parseColor("#FF5252"))
            tvExpire.text = ""
        }
    }

    fun loadData() {
        lifecycleScope.launch { loadDataWithCache(this@QLCActivity4, lotteryKey) }
    }

    /**
     * Does nothing for an empty list. Otherwise it fills the draw-day label, the optional
     * recommendation row and the prize, sales and pool texts from the draw with the greatest
     * issueNo.
     */
    fun updateFooterInfo(rawList: List<QLCData>) {
        if (rawList.isEmpty()) return
        // issueNo is compared with its own natural ordering; the first element after a descending
        // sort is the latest issue.
        val lastItem = rawList.sortedByDescending { it.issueNo }.first()
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // DRAW_DAYS holds Calendar.DAY_OF_WEEK values, where 1 is Sunday, so 2, 4 and 6 mean
        // Monday, Wednesday and Friday.
        val isDrawDay = today in DRAW_DAYS
        findViewById<TextView>(R.id.tvDrawToday).visibility = if (isDrawDay) View.VISIBLE else View.GONE

        val recommendRow = findViewById<View>(R.id.recommendRow)
        if (displayConfig.showRecommend) {
            recommendRow?.visibility = View.VISIBLE
            // 将 rawList 转换为 itemList 供推荐算法使用
            val itemList = rawList.sortedBy { it.issueNo }.map { it.toQLCItem() }
            val firstList = calculateRecommend(itemList)
            // 计算下一期期号
            val currentIssueStr = lastItem.issueNo ?: "0"
            // A non-numeric issue number falls back to 0, and the label then reads "000".
            val nextIssueNum = try {
                currentIssueStr.toLong() + 1
            } catch (e: Exception) {
                0L
            }
            // Keeps only the last three digits, left-padded. Example: issue "1088" becomes 1089,
            // which shows as "089"; issue "9" becomes 10, which shows as "010".
            val nextIssue = nextIssueNum.toString().takeLast(3).padStart(3, '0')
            displayRecommend(firstList, nextIssue)
        } else {
            recommendRow?.visibility = View.GONE
        }

        val currentIssue = lastItem.issueNo.takeLast(3).padStart(3, '0')
        findViewById<TextView>(R.id.tvPrizeInfo).text = buildString {
            append("第${currentIssue}期")
            // The trailing full-width comma joins this text to the sales text that follows it.
            if (lastItem.firstCount != null) append("一等奖${lastItem.firstCount}注，")
            else append("奖金数据待公布，")
        }
        // Sales are left blank and the prize pool shows "--" unless the amount is positive.
        findViewById<TextView>(R.id.tvSalesInfo).text =
            if (lastItem.sales > 0) "销售额${formatAmount(lastItem.sales)}，" else ""
        findViewById<TextView>(R.id.tvPrizePool).text =
            if (lastItem.prizePool > 0) "${formatAmount(lastItem.prizePool)}元" else "--"
    }

    /**
     * 显示推荐号码（按区分组显示）
     * 推荐号码是下一期的预测，因此显示的是下一期的期号
     * @param recommend 推荐号码
     * @param nextIssue 下一期期号
     */
    private fun displayRecommend(recommend: List<Int>, nextIssue: String) {
        // Builds one spannable line: a bold title with the next issue, then each non-empty zone
        // label in its zone color, followed by that zone's numbers as bold, enlarged CIRCLED
        // glyphs.
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)

        val zoneColors = intArrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2")
        )
        val zoneLabels = arrayOf("一区", "二区", "三区")

        val ssb = SpannableStringBuilder()

        // 标题：显示下一期期号
        val title = "第${nextIssue}期推荐  "
        ssb.append(title)
        ssb.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Numbers outside 1..30 fall into none of these groups and are never shown.
        val zoneGroups = arrayOf(
            recommend.filter { it in 1..10 }.sorted(),
            recommend.filter { it in 11..20 }.sorted(),
            recommend.filter { it in 21..30 }.sorted()
        )

        for (zoneIdx in 0..2) {
            val nums = zoneGroups[zoneIdx]
            if (nums.isEmpty()) continue

            // The two-space gap is added only if something already follows the title. If zone one
            // is empty, zone two begins directly after the title's own trailing spaces.
            if (zoneIdx > 0 && ssb.length > title.length) ssb.append("  ")

            val labelStart = ssb.length
            ssb.append("${zoneLabels[zoneIdx]} ")
            ssb.setSpan(ForegroundColorSpan(zoneColors[zoneIdx]), labelStart, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), labelStart, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            for (n in nums) {
                if (n !in 0..30) continue
                val start = ssb.length
                ssb.append(CIRCLED[n])
                ssb.setSpan(ForegroundColorSpan(zoneColors[zoneIdx]), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(StyleSpan(Typeface.BOLD), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(RelativeSizeSpan(1.15f), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        tvRecommend.text = ssb
    }

    /**
     * Scores each number 1..30 as twice its frequency plus the number of draws since it last
     * appeared. It then takes the three best scores in each ten-number zone and returns those nine
     * numbers in ascending order. Empty input returns a fixed nine-number list.
     */
    private fun calculateRecommend(data: List<QLCItem>): List<Int> {
        if (data.isEmpty()) return listOf(3, 5, 8, 12, 15, 18, 22, 25, 28)
        val freq = IntArray(31)
        // Defaults to data.size, so a number that never appears gets the largest possible gap.
        // Because data is in ascending issue order, the last write holds the gap from its latest
        // appearance.
        val lastIdx = IntArray(31) { data.size }
        data.forEachIndexed { idx, item ->
            item.nums.forEach { if (it in 1..30) { freq[it]++; lastIdx[it] = data.size - 1 - idx } }
        }
        // Example with 10 draws: a number seen 3 times, last in the newest draw, scores 3*2+0 = 6.
        // A number never seen scores 0*2+10 = 10 and ranks higher.
        val scores = (1..30).map { it to (freq[it] * 2 + lastIdx[it]) }
        // sortedByDescending is stable, so when scores tie the lower number wins.
        val z1 = scores.filter { it.first in 1..10 }.sortedByDescending { it.second }.take(3)
        val z2 = scores.filter { it.first in 11..20 }.sortedByDescending { it.second }.take(3)
        val z3 = scores.filter { it.first in 21..30 }.sortedByDescending { it.second }.take(3)
        val list = mutableListOf<Int>()
        list.addAll(z1.map { it.first })
        list.addAll(z2.map { it.first })
        list.addAll(z3.map { it.first })
        return list.sorted()
    }

    /**
     * Works out row and cell sizes from the measured content size, shows the last finalDataRows
     * draws, builds the header and adapter, then sizes the data area and hides the overlay. It
     * must run after realContentWidth and realContentHeight are set.
     */
    fun setupDisplay(allData: List<QLCItem>) {
        val realWidth = realContentWidth
        val realHeight = realContentHeight

        val density = resources.displayMetrics.density
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // A bar that has not been laid out yet (height 0) is counted at 50 dp for the normal bar
        // or 56 dp for the fancy bar. The normal bar is checked first, since it is VISIBLE unless
        // hidden.
        val titleH = when {
            titleBar.visibility != View.GONE -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitleBar?.visibility == View.VISIBLE -> if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            else -> 0
        }
        // The footer falls back to 60 dp in the same way before it has been measured.
        val footerH = findViewById<View>(R.id.footerBar).let { if (it.height > 0) it.height else (60 * density).toInt() }
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        // Example at density 2 with content height 1080 px, no banner, a 100 px title and a 120 px
        // footer: 1080-0-100-120 = 860 px.
        val availableH = realHeight - bannerH - titleH - footerH
        val minRowHeightPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Rows that fit at 26 dp, minus the four non-draw rows, capped at 40. Example: 860/52 =
        // 16, and 16-4 = 12. A small or negative result is lifted to 1 below.
        val maxDataRows = minOf(availableH / minRowHeightPx - 4, MAX_DISPLAY_ROWS)
        // A positive displayRows pref replaces the fitted count but never exceeds the number of
        // draws; at least one row is always requested.
        val finalDataRows = if (displayConfig.displayRows > 0) {
            minOf(displayConfig.displayRows, allData.size).coerceAtLeast(1)
        } else {
            minOf(allData.size, maxDataRows).coerceAtLeast(1)
        }
        // takeLast keeps the newest draws if allData is in ascending order.
        val data = allData.takeLast(finalDataRows)
        // The four extra rows are the two header rows plus the two rows beyond the draws that
        // dataAreaHeight reserves.
        val totalRows = finalDataRows + 4
        // Example: 860/16 = 53 px per row, leaving extraHeight = 860-848 = 12 px, which
        // createHeader adds to the header so that the total still fills availableH.
        val rowHeight = availableH / totalRows
        val extraHeight = availableH - (rowHeight * totalRows)
        // The issue column is 3.5% of the width, kept between 18 and 50 dp. Example: 1920 px at
        // density 2 gives 67 px, which lies within 36..100.
        val issueColWidth = (realWidth * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        val gridWidth = realWidth - issueColWidth
        // One weight unit's width. The header's middle weight 38 plus SUM_WEIGHT and SPAN_WEIGHT
        // make TOTAL_WEIGHT. Example: (1920-67)/42 ≈ 44.1 px.
        val cellWidth = gridWidth.toFloat() / TOTAL_WEIGHT
        // Text sizes are in pixels and scale with row height. Example: 53 px rows give 37.1 px
        // numbers and 34.45 px header text.
        val numberTextSize = rowHeight * 0.7f
        val headerTextSize = rowHeight * 0.65f

        Log.d(TAG, "screen=${realWidth}x${realHeight} availH=$availableH rows=$totalRows rowH=$rowHeight")

        createHeader(headerTextSize, cellWidth, issueColWidth, rowHeight, extraHeight)
        val hotColdData = calculateHotCold(data)
        val consecutiveHighlights = calculateConsecutiveHighlights(data)
        val ballPositionHotCold = calculateBallPositionHotCold(data)
        recyclerView.adapter = QLCAdapter4(data, hotColdData, consecutiveHighlights, ballPositionHotCold,
            numberTextSize, cellWidth, rowHeight, issueColWidth, displayConfig.showMissCount)

        // Together with the two-row header this fills availableH except for extraHeight, which the
        // header already holds. Example: 14*53 = 742 px, plus 118 px of header, equals 860.
        val dataAreaHeight = (finalDataRows + 2) * rowHeight
        findViewById<FrameLayout>(R.id.dataFrame).layoutParams =
            (findViewById<FrameLayout>(R.id.dataFrame).layoutParams as LinearLayout.LayoutParams).apply {
                height = dataAreaHeight; weight = 0f
            }
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = dataAreaHeight
        }

        // The scroll is posted so it runs after the new adapter and heights have been laid out.
        recyclerView.post { recyclerView.scrollToPosition(data.size + 1) }
        hideLoading()
    }

    /**
     * Sets of (row index in the displayed list, number) pairs. Rows come from runs of three or
     * more consecutive numbers within one draw; columns come from the same number in three or more
     * consecutive draws.
     */
    data class ConsecutiveHighlights(
        val rowHighlights: Set<Pair<Int, Int>>,
        val colHighlights: Set<Pair<Int, Int>>
    )

    private fun calculateConsecutiveHighlights(data: List<QLCItem>): ConsecutiveHighlights {
        val rowSet = mutableSetOf<Pair<Int, Int>>()
        val colSet = mutableSetOf<Pair<Int, Int>>()

        // 行连号（3个及以上连续）
        for ((rowIdx, item) in data.withIndex()) {
            // Sorting is needed for the neighbor check. A repeated value counts as a break, since
            // n is not equal to n+1.
            val nums = item.nums.sorted()
            var streakStart = 0
            // i runs up to nums.size inclusive, so the last streak is closed in the same branch.
            // Example: sorted [3,4,5,9,12,13,20] marks 3, 4 and 5; the run 12, 13 is too short.
            for (i in 1..nums.size) {
                if (i == nums.size || nums[i] != nums[i - 1] + 1) {
                    // 判断streakStart..i-1段是否>=3
                    if (i - streakStart >= 3) {
                        for (k in streakStart until i) {
                            rowSet.add(rowIdx to nums[k])
                        }
                    }
                    streakStart = i
                }
            }
        }

        // 列连号：同一数字在连续期出现>=3次
        for (num in 1..30) {
            // For each number, runs of consecutive rows that contain it are tracked. A run is
            // recorded when it breaks, and once more after the loop for a run that reaches the
            // last row. Example: present in rows 2, 3 and 4, absent in row 5, gives (2,n), (3,n)
            // and (4,n).
            var runStart = -1
            var runLen = 0
            for (rowIdx in data.indices) {
                if (data[rowIdx].nums.contains(num)) {
                    if (runLen == 0) runStart = rowIdx
                    runLen++
                } else {
                    if (runLen >= 3) {
                        for (j in runStart until runStart + runLen) {
                            colSet.add(j to num)
                        }
                    }
                    runLen = 0
                }
            }
            if (runLen >= 3) {
                for (j in runStart until runStart + runLen) {
                    colSet.add(j to num)
                }
            }
        }

        return ConsecutiveHighlights(rowSet, colSet)
    }

    /**
     * Sets the header heights from rowHeight and extraHeight, then rebuilds the eight ball cells
     * and thirty number cells in code on each call. Every cell is a weight-1 BorderTextView
     * filling the height of its row.
     */
    private fun createHeader(textSize: Float, cellWidth: Float, issueWidth: Int, rowHeight: Int, extraHeight: Int) {
        // The issue header spans both header rows and also takes the leftover pixels from the
        // row-height division.
        val issueHeaderHeight = rowHeight * 2 + extraHeight

        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        headerContainer.layoutParams.height = issueHeaderHeight
        headerContainer.requestLayout()

        findViewById<BorderTextView>(R.id.headerIssue).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueWidth; height = LinearLayout.LayoutParams.MATCH_PARENT; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            requestLayout()
        }

        // Middle weight 38 plus the two weights of 2 below add up to TOTAL_WEIGHT, which keeps the
        // header aligned with the cellWidth given to the adapter.
        findViewById<LinearLayout>(R.id.headerMiddle).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0; weight = 38f
            }
            requestLayout()
        }

        // The sum and span labels use the fourth and fifth zone background colors.
        findViewById<BorderTextView>(R.id.headerSumLabel).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0; weight = SUM_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT
            }
            setBorderAndBackground(ZONE_BG_COLORS[3])
            requestLayout()
        }

        findViewById<BorderTextView>(R.id.headerSpanLabel).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0; weight = SPAN_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT
            }
            setBorderAndBackground(ZONE_BG_COLORS[4])
            requestLayout()
        }

        // The leftover pixels go to the position row, so the number row below stays exactly one
        // rowHeight, like the data rows.
        findViewById<LinearLayout>(R.id.headerPositionRow).apply {
            layoutParams.height = rowHeight + extraHeight
            requestLayout()
        }

        findViewById<LinearLayout>(R.id.headerNumberRow).apply {
            layoutParams.height = rowHeight
            requestLayout()
        }

        val gridColor = Color.parseColor("#CCCCCC")
        val darkGridColor = Color.parseColor("#333333")

        // Seven regular ball cells and one special cell ("特"), which gets the special background
        // and white text.
        findViewById<LinearLayout>(R.id.headerBalls).apply {
            removeAllViews()

            arrayOf("1", "2", "3", "4", "5", "6", "7", "特").forEachIndexed { index, text ->
                val isSpecial = (index == 7)
                val bgBase = if (isSpecial) COLOR_SPECIAL_BALL_BG else COLOR_BALL_BG
                val textColor = if (isSpecial) Color.WHITE else Color.parseColor("#333333")

                val baseBg = GradientDrawable()
                baseBg.setColor(bgBase)
                baseBg.setStroke(1, gridColor)

                // The first cell draws a dark layer under its content, with the content inset 1 px
                // from the left, so a 1 px dark line marks where the group starts.
                val finalBg = if (index == 0) {
                    val leftLineBg = GradientDrawable()
                    leftLineBg.setColor(darkGridColor)
                    LayerDrawable(arrayOf(leftLineBg, baseBg)).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, 1, 0, 0, 0)
                    }
                } else baseBg

                addView(BorderTextView(this@QLCActivity4).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    this.text = text
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    setTextColor(textColor); setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = finalBg
                })
            }
        }

        // 计算全局统一字体缩放，用于号码表头
        val tempPaint = Paint().apply { this.textSize = textSize }
        // One horizontal scale is worked out from the width of "00", so every number header,
        // single- or two-digit, is stretched by the same amount.
        val twoDigitWidth = tempPaint.measureText("00")
        val targetWidth = cellWidth * 0.88f
        // The scale fills 88% of a cell and is clamped to 0.3..2.0. Example: if "00" measures 50
        // px in a 44 px cell, 38.7/50 ≈ 0.77.
        val globalScaleX = (targetWidth / twoDigitWidth).coerceIn(0.3f, 2.0f)

        arrayOf(
            R.id.headerZone1 to 0,
            R.id.headerZone2 to 1,
            R.id.headerZone3 to 2
        ).forEach { (id, zone) ->
            findViewById<LinearLayout>(id).apply {
                removeAllViews()
                val zoneColor = ZONE_COLORS[zone]
                val zoneBgColor = ZONE_BG_COLORS[zone]
                val startNum = ZONE_START[zone]

                // Each zone holds ten numbers starting at ZONE_START, giving 1..10, 11..20 and
                // 21..30.
                repeat(10) { i ->
                    val isFirstColumn = (i == 0)
                    val cellBgContent = GradientDrawable()
                    cellBgContent.setColor(zoneBgColor)
                    cellBgContent.setStroke(1, gridColor)

                    // As with the ball header, the first column of each zone gets a 1 px dark left
                    // line.
                    val cellBg = if (isFirstColumn) {
                        val leftLineBg = GradientDrawable()
                        leftLineBg.setColor(darkGridColor)
                        LayerDrawable(arrayOf(leftLineBg, cellBgContent)).apply {
                            setLayerInset(0, 0, 0, 0, 0)
                            setLayerInset(1, 1, 0, 0, 0)
                        }
                    } else cellBgContent

                    addView(BorderTextView(this@QLCActivity4).apply {
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                        text = "${startNum + i}"
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                        setTextColor(zoneColor)
                        gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
                        setPadding(0, 0, 0, 0)
                        background = cellBg
                        textScaleX = globalScaleX
                    })
                }
            }
        }
    }

    /**
     * Counts how often each number 1..30 appears and how many draws ago it last appeared. It also
     * counts how often each sum and span occurs, and picks the most and least frequent ones. The
     * frequency array is passed as hotNums and the miss counts as coldNums.
     */
    private fun calculateHotCold(data: List<QLCItem>): HotColdNumbers {
        val frequency = IntArray(31)
        // -1 means not seen. Such numbers get a miss count of data.size, and on empty data every
        // miss count is 0.
        val lastAppear = IntArray(31) { -1 }
        val sumFreq = mutableMapOf<Int, Int>()
        // Spans outside 0..29 are not counted.
        val spanFreq = IntArray(30)
        data.forEachIndexed { idx, item ->
            item.nums.forEach { if (it in 1..30) { frequency[it]++; lastAppear[it] = idx } }
            val sum = item.nums.sum(); sumFreq[sum] = (sumFreq[sum] ?: 0) + 1
            val maxNum = item.nums.maxOrNull() ?: 0; val minNum = item.nums.minOrNull() ?: 0
            val span = maxNum - minNum; if (span in 0..29) spanFreq[span]++
        }
        val currentIdx = data.size - 1
        val missingCounts = IntArray(31)
        for (n in 1..30) {
            // Example with 10 draws: a number last seen at index 6 gets 9-6 = 3.
            missingCounts[n] = if (lastAppear[n] == -1) data.size else (currentIdx - lastAppear[n])
        }
        // mutableMapOf keeps insertion order, so ties go to the sum seen first. An empty list
        // gives 0 for both sums.
        val hotSum = sumFreq.maxByOrNull { it.value }?.key ?: 0
        val coldSum = sumFreq.minByOrNull { it.value }?.key ?: 0
        // Ties, including the all-zero case, resolve to the smallest span. Spans never seen count
        // as frequency 0, so they can be chosen as the cold span.
        val hotSpan = (0..29).maxByOrNull { spanFreq[it] } ?: 0
        val coldSpan = (0..29).minByOrNull { spanFreq[it] } ?: 0
        return HotColdNumbers(frequency, missingCounts, hotSum, coldSum, hotSpan, coldSpan)
    }

    data class HotColdNumbers(
        val hotNums: IntArray,
        val coldNums: IntArray,
        val hotSum: Int,
        val coldSum: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )

    /**
     * 计算各位置热号冷号（每个位置在当前显示的所有期数中出现次数最多和最少的号码）
     */
    private fun calculateBallPositionHotCold(data: List<QLCItem>): BallPositionHotCold {
        /**
         * Position 7 is the special ball. A position with no numbers in range for any draw keeps 0
         * for both hot and cold.
         */
        val hotNums = IntArray(8)
        val coldNums = IntArray(8)

        for (pos in 0 until 8) {
            val freqMap = mutableMapOf<Int, Int>()
            for (item in data) {
                if (pos < item.rawBalls.size) {
                    val num = item.rawBalls[pos]
                    if (num in 1..30) {
                        freqMap[num] = (freqMap[num] ?: 0) + 1
                    }
                }
            }
            // Both picks follow the map's insertion order on ties. With one distinct number, hot
            // and cold are the same number.
            if (freqMap.isNotEmpty()) {
                val maxFreq = freqMap.maxByOrNull { it.value }
                val minFreq = freqMap.minByOrNull { it.value }
                hotNums[pos] = maxFreq?.key ?: 0
                coldNums[pos] = minFreq?.key ?: 0
            }
        }

        return BallPositionHotCold(hotNums, coldNums)
    }

    /**
     * 位置热号冷号数据类
     * hotNums: 各位置热号（出现次数最多的号码）
     * coldNums: 各位置冷号（出现次数最少的号码）
     */
    data class BallPositionHotCold(
        val hotNums: IntArray,  // 位置热号，索引0-7对应1-7位和特别位
        val coldNums: IntArray  // 位置冷号，索引0-7对应1-7位和特别位
    )

    /**
     * Above 10^8 the amount is shown in 亿 with two decimals, above 10^4 in 万 with one decimal, and
     * otherwise as a truncated whole number with 元. Example: 123456789 gives "1.23亿", 56789 gives
     * "5.7万" and 9999.9 gives "9999元".
     */
    private fun formatAmount(amount: Double): String {
        return when {
            amount >= 100000000 -> String.format(Locale.CHINA, "%.2f亿", amount / 100000000)
            amount >= 10000 -> String.format(Locale.CHINA, "%.1f万", amount / 10000)
            else -> "${amount.toLong()}元"
        }
    }

    /**
     * Only sets visibility and text; alpha is whatever hideLoading last left, which is 1 once its
     * fade has ended.
     */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades out over 300 ms, then hides the overlay and restores alpha to 1, so a later
     * showLoading appears fully opaque.
     */
    fun hideLoading() {
        loadingOverlay?.let { o -> o.animate().alpha(0f).setDuration(300).withEndAction { o.visibility = View.GONE; o.alpha = 1f }.start() }
    }

    companion object {
        private const val TAG = "QLCActivity4"

        /**
         * Weight units across the grid: the header middle of 38 plus the sum and span weights of 2
         * each. setupDisplay divides the grid width by this value.
         */
        const val TOTAL_WEIGHT = 42
        const val BALL_WEIGHT = 8f
        const val SUM_WEIGHT = 2f
        const val SPAN_WEIGHT = 2f

        /**
         * Minimum row height used to work out how many draw rows fit; MAX_DISPLAY_ROWS caps that
         * fitted count.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val MAX_DISPLAY_ROWS = 40

        /**
         * Indexes 0..2 are the three number zones and 3..4 the sum and span columns; the
         * background array is indexed the same way.
         */
        val ZONE_COLORS = arrayOf(Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"), Color.parseColor("#FF6D00"), Color.parseColor("#00796B"))
        val ZONE_BG_COLORS = arrayOf(Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5"), Color.parseColor("#FFF3E0"), Color.parseColor("#E0F2F1"))
        val ZONE_START = intArrayOf(1, 11, 21)

        val COLOR_ROW_CONSECUTIVE = Color.parseColor("#FFF176")
        val COLOR_COL_CONSECUTIVE = Color.parseColor("#A5D6A7")
        val COLOR_BOTH_CONSECUTIVE = Color.parseColor("#FFB74D")

        /**
         * Calendar.DAY_OF_WEEK values used by updateFooterInfo.
         */
        val DRAW_DAYS = setOf(2, 4, 6)

        /**
         * Indexed directly by number in displayRecommend, so it must have an entry for every index
         * from 1 to 30.
         */
        val CIRCLED = QLCActivity.CIRCLED
        val COLOR_BALL_BG = Color.parseColor("#FFFDE7")
        val COLOR_SPECIAL_BALL_BG = Color.parseColor("#FF6D00")
    }
}

/*
 * Shows a full-screen trend chart for the "qlc" lottery key after a local license check, with a
 * title bar, an optional banner, a two-row number header, a scrolling grid of draws and a footer
 * with prize figures and a recommendation. Data is loaded through QLCCacheLoader on the lifecycle
 * scope, while the sizing needs the measured content area. A one-shot global layout listener
 * records realContentHeight and realContentWidth, applies the banner, and then replays any
 * pendingData and pendingRawData into setupDisplay and updateFooterInfo. setupDisplay splits the
 * available height into equal rows, builds the header, computes hot/cold statistics and
 * consecutive-number highlights over the shown draws, and passes all of it to QLCAdapter2.
 * updateFooterInfo fills the prize, sales and pool text, and can add a per-zone pick scored from
 * frequency and miss counts.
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
import com.example.zoushitu.adapter.QLCAdapter2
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

class QLCActivity2 : BaseLotteryActivity() {

    /**
     * The base class reads this key, and loadData passes it to the cache loader, so it must match
     * the key the cached data is stored under.
     */
    override val lotteryKey = "qlc"

    // ===== 成员变量 =====
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    /**
     * Zero until the content layout listener first sees a positive height; setupDisplay and
     * applyBannerConfig size everything from these two values.
     */
    var realContentHeight = 0; var realContentWidth = 0
    /**
     * isLayoutMeasured makes the layout listener act once; the pending lists hold data to be drawn
     * as soon as that measurement exists.
     */
    var isLayoutMeasured = false; var pendingData: List<QLCItem>? = null; var pendingRawData: List<QLCData>? = null
    /**
     * Nullable so that showLoading and hideLoading do nothing rather than fail if called before
     * the views are looked up.
     */
    private var loadingOverlay: FrameLayout? = null; private var tvLoadingHint: TextView? = null
    /**
     * Image URLs for the banner flipper; null or empty gives a single dark placeholder instead.
     */
    var bannerImgs: List<String>? = null

    /**
     * Each pair is (row index within the displayed draws, ball number): rowHighlights marks runs
     * of three or more consecutive numbers inside one draw, colHighlights marks a number that
     * appears in three or more consecutive draws.
     */
    data class ConsecutiveHighlights(val rowHighlights: Set<Pair<Int, Int>>, val colHighlights: Set<Pair<Int, Int>>)

    /**
     * hotNums[n] counts how often number n appears, and coldNums[n] is how many draws have passed
     * since it last appeared; the sum and span fields hold the most and least frequent draw sum
     * and max-minus-min span.
     */
    data class HotColdNumbers(val hotNums: IntArray, val coldNums: IntArray, val hotSum: Int, val coldSum: Int, val hotSpan: Int, val coldSpan: Int)

    /**
     * Stretches every laid-out child to at least the RecyclerView's own height once the list has
     * items and a measured size.
     */
    inner class QLCLayoutManager(context: android.content.Context) : LinearLayoutManager(context) {
        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
            // The pre-layout pass only serves change animations, so it is skipped entirely.
            if (state.isPreLayout) return
            super.onLayoutChildren(recycler, state)
            if (state.itemCount > 0 && recyclerView.height > 0) {
                val h = recyclerView.height
                for (i in 0 until childCount) { getChildAt(i)?.minimumHeight = h }
            }
        }
        /**
         * Accepting any params stops RecyclerView from replacing the item views' own layout params
         * with generated ones.
         */
        override fun checkLayoutParams(lp: RecyclerView.LayoutParams): Boolean = true
    }

    companion object {
        private const val TAG = "QLCActivity2"
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Upper bound on the row count chosen automatically from screen height; a displayRows
         * setting from the prefs is not capped by it.
         */
        private const val MAX_DISPLAY_ROWS = 40

        /**
         * The grid spans 42 weight units: 8 for the ball columns, 30 for the numbers 1–30, then 2
         * for sum and 2 for span, so one number column is gridW / 42.
         */
        const val BALL_WEIGHT = 8f; const val SUM_WEIGHT = 2f; const val SPAN_WEIGHT = 2f; const val TOTAL_WEIGHT = 42
        /**
         * Indices 0–2 color the three number zones; createHeader uses ZONE_BG_COLORS[3] and [4]
         * for the sum and span headers.
         */
        val ZONE_COLORS = arrayOf(Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"), Color.parseColor("#FF6D00"), Color.parseColor("#00796B"))
        val ZONE_BG_COLORS = arrayOf(Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5"), Color.parseColor("#FFF3E0"), Color.parseColor("#E0F2F1"))
        /**
         * First number of each zone: header labels are start + 0..9, giving 1–10, 11–20 and 21–30.
         */
        val ZONE_START = intArrayOf(1, 11, 21)
        val COLOR_ROW_CONSECUTIVE = Color.parseColor("#FFF176"); val COLOR_COL_CONSECUTIVE = Color.parseColor("#A5D6A7"); val COLOR_BOTH_CONSECUTIVE = Color.parseColor("#FFB74D")
        /**
         * Compared against Calendar.DAY_OF_WEEK to decide whether the "draw today" label is shown.
         */
        val DRAW_DAYS = setOf(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY)
        /**
         * Indexed directly by ball number, so only 0–30 are valid; displayRecommend skips anything
         * outside that range.
         */
        val CIRCLED = arrayOf("⓪","①","②","③","④","⑤","⑥","⑦","⑧","⑨","⑩","⑪","⑫","⑬","⑭","⑮","⑯","⑰","⑱","⑲","⑳","㉑","㉒","㉓","㉔","㉕","㉖","㉗","㉘","㉙","㉚")
        val COLOR_BALL_BG = Color.parseColor("#FFFDE7")
        val COLOR_SPECIAL_BALL_BG = Color.parseColor("#FF6D00")
    }

    // ===== onCreate =====
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The license is checked before any layout is inflated, so an unlicensed launch closes
        // without building views or starting loads.
        if (!checkAuth()) { finish(); return }

        // Loaded before views are set up, because the title style, banner mode, row count and
        // miss-count option are all read from it later.
        displayConfig = DisplayPrefs.load(this, "qlc")
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_qlc2)

        // 二维码浮层
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay); tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay finishes and calls hideLoading.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate); tvTime = findViewById(R.id.tvTime); tvCountdown = findViewById(R.id.tvCountdown)

        setupLicenseInfo(); applyTitleStyle()

        // This layout manager sits under the grid; item animations are turned off and the size is
        // fixed, since the adapter is replaced whole on each setupDisplay.
        recyclerView = findViewById(R.id.recyclerView); recyclerView.layoutManager = QLCActivity2OnCreateLayoutManager(this)
        recyclerView.setHasFixedSize(true); recyclerView.itemAnimator = null

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Data can arrive before this layout has a size, so sizing work waits here and runs only
        // once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (isLayoutMeasured) return
                // A zero height means the layout is not measured yet; returning keeps the listener
                // for the next pass.
                if (contentLayout.height <= 0) return
                isLayoutMeasured = true
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                realContentHeight = contentLayout.height; realContentWidth = contentLayout.width

                // The banner is sized first; setupDisplay takes the same 35 percent off the height
                // itself rather than reading the banner's view size.
                applyBannerConfig()
                // Replays data that was delivered before measurement; if nothing was pending, the
                // loader's own callbacks draw later.
                pendingData?.let { setupDisplay(it) }; pendingRawData?.let { updateFooterInfo(it) }
            }
        })

        loadData()
        LotteryCountdownHelper.start(
            this,
            tvCountdown,
            LotteryCountdownHelper.LotteryType.QLC
        )
    }

    /**
     * Stops the shared auto-refresh so it does not keep firing for a destroyed activity.
     */
    override fun onDestroy() { super.onDestroy(); AutoRefreshHelper.cancel() }

    // ===== Banner =====
    fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        // In "half" mode the banner gets a fixed 35 percent of the content height, for example 350
        // px of 1000, and zero weight so the grid keeps the rest.
        if (displayConfig.screenMode == "half") {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            bannerFlipper.layoutParams = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply { height = bannerHeight; weight = 0f }
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // Images are loaded only when URLs are already known; otherwise the flipper is shown
            // empty until called again.
            bannerImgs?.takeIf { it.isNotEmpty() }?.let { loadBannerImages(bannerFlipper) }
        } else { bannerFlipper.visibility = View.GONE; bannerFlipper.layoutParams = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply { height = 0; weight = 0f } }
    }

    fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        // Without URLs a dark placeholder is added, but only into an empty flipper, so repeated
        // calls do not stack placeholders.
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val ph = ImageView(this); ph.setBackgroundColor(Color.parseColor("#1A1A2E"))
                ph.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                flipper.addView(ph)
            }
            return
        }
        // If these images are already in the flipper, a repeated call does not add duplicates; a
        // placeholder or other images are replaced.
        if (flipper.tag == imgs) { Log.d(TAG, "Banner已加载，跳过"); return }
        // Flipping stops before the children are removed, so the flipper never animates views that
        // are being torn down.
        flipper.stopFlipping()
        flipper.removeAllViews()
        // The list is stored as the tag for the equality check on later calls.
        flipper.tag = imgs
        imgs.forEach { url ->
            val iv = ImageView(this); iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            flipper.addView(iv)
            // Glide shows black while loading and dark gray on failure, so each slot is always
            // filled.
            Glide.with(this).load(url).placeholder(android.R.color.black).error(android.R.color.darker_gray).into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // Rotation starts only with two or more images, fading between them every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.setFlipInterval(4000)
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ===== 标题样式 =====
    private fun applyTitleStyle() {
        val normalBar = findViewById<View>(R.id.titleBar); val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        // "fancy" shows the alternate bar with its own clock, "none" hides both bars, and any
        // other value uses the normal bar with the clock in tvDate.
        when (displayConfig.titleStyle) {
            "fancy" -> { normalBar?.visibility = View.GONE; fancyBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式2"
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan))) }
            "none" -> { normalBar?.visibility = View.GONE; fancyBar?.visibility = View.GONE }
            else -> { normalBar?.visibility = View.VISIBLE; fancyBar?.visibility = View.GONE; setClockJob(ClockTextHelper.start(this, tvDate)) }
        }
    }

    // ===== 授权检查 =====
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // Only a stored license whose status is exactly "active" passes; a missing license shows
        // the toast and fails.
        return if (license != null && license.status == "active") true
        else { Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show(); false }
    }

    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(this)
        val tvType = findViewById<TextView>(R.id.tvLicenseType); val tvExpire = findViewById<TextView>(R.id.tvLicenseExpire)
        if (license != null) {
            val isVip = license.type == "vip"; tvType.text = if (isVip) "(VIP)" else "(试用)"
            tvType.setTextColor(if (isVip) Color.parseColor("#FFD700") else Color.parseColor("#FF9800"))
            // The expiry is cut from "yyyy-MM-dd HH:mm:ss" down to the date; if parsing fails the
            // raw string is shown after the colon instead.
            try { val inFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA); val outFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA); tvExpire.text = ":" + outFmt.format(inFmt.parse(license.expire_time)!!) }
            catch (e: Exception) { tvExpire.text = ":" + license.expire_time }
        } else { tvType.text = "(未授权)"; tvType.setTextColor(Color.parseColor("#FF5252")); tvExpire.text = "" }
    }

    fun loadData() {
        // Launched in lifecycleScope, so the load is cancelled along with the activity.
        lifecycleScope.launch { QLCCacheLoader(this@QLCActivity2, lotteryKey, this@QLCActivity2).load() }
    }

    // ===== updateFooterInfo =====
    fun updateFooterInfo(rawList: List<QLCData>) {
        // issueNo is compared as a string, so "latest" is the largest issue in text order.
        val sorted = rawList.sortedByDescending { it.issueNo }
        val latest = sorted.firstOrNull() ?: return
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); val isDrawDay = today in DRAW_DAYS
        findViewById<TextView>(R.id.tvDrawToday).visibility = if (isDrawDay) View.VISIBLE else View.GONE
        val recommendRow = findViewById<View>(R.id.recommendRow)
        if (displayConfig.showRecommend) {
            recommendRow?.visibility = View.VISIBLE
            // Items are given oldest first, because calculateRecommend derives miss counts from
            // list positions.
            val itemList = rawList.sortedBy { it.issueNo }.map { it.toQLCItem() }; val recommend = calculateRecommend(itemList)
            // A non-numeric latest issue gives 0, so the header then reads "000"; otherwise "123"
            // becomes 124.
            val latestIssue = sorted.firstOrNull()?.issueNo ?: "0"; val nextIssueNum = try { latestIssue.toLong() + 1 } catch (e: Exception) { 0L }
            // 下一期期号取后3位显示
            val nextIssueDisplay = nextIssueNum.toString().takeLast(3).padStart(3, '0')
            displayRecommend(recommend, nextIssueDisplay)
        } else { recommendRow?.visibility = View.GONE }

        // Only the last three digits of the issue are shown, left-padded with zeros.
        val shortIssue = latest.issueNo.takeLast(3).padStart(3, '0'); val tvPrizeInfo = findViewById<TextView>(R.id.tvPrizeInfo)
        val sb = StringBuilder("第${shortIssue}期")
        // A null first-prize count means results are not out yet, so the pending text is shown
        // instead.
        if (latest.firstCount != null) sb.append("一等奖${latest.firstCount}注，") else sb.append("奖金数据待公布，")
        tvPrizeInfo.text = sb.toString()
        val tvSalesInfo = findViewById<TextView>(R.id.tvSalesInfo)
        // Sales of zero or less leave the text empty rather than printing a zero amount.
        if (latest.sales > 0) { val salesText = formatAmount(latest.sales); tvSalesInfo.text = "销售额${salesText}，" } else { tvSalesInfo.text = "" }
        val tvPrizePool = findViewById<TextView>(R.id.tvPrizePool)
        if (latest.prizePool > 0) { tvPrizePool.text = formatAmount(latest.prizePool) + "元" } else { tvPrizePool.text = "--" }
    }

    // ===== displayRecommend =====
    private fun displayRecommend(recommend: List<Int>, nextIssue: String) {
        // Builds one styled line: a bold prefix with the issue, then for each zone a colored label
        // and circled numbers.
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel); val zoneLabels = arrayOf("一区", "二区", "三区"); val zoneColors = intArrayOf(Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"))
        val ssb = SpannableStringBuilder(); val prefix = "第${nextIssue}期推荐  "; ssb.append(prefix)
        ssb.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); ssb.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The picks are split by range into the three zones; numbers outside 1–30 fall into none
        // of them.
        val zone1 = recommend.filter { it in 1..10 }.sorted(); val zone2 = recommend.filter { it in 11..20 }.sorted(); val zone3 = recommend.filter { it in 21..30 }.sorted(); val grouped = listOf(zone1, zone2, zone3)
        for (zoneIdx in 0..2) {
            val nums = grouped[zoneIdx]; if (nums.isEmpty()) continue
            // A gap is added only between zones that actually print, never right after the prefix.
            if (zoneIdx > 0 && ssb.length > prefix.length) ssb.append("  ")
            val labelStart = ssb.length; ssb.append("${zoneLabels[zoneIdx]} ")
            ssb.setSpan(ForegroundColorSpan(zoneColors[zoneIdx]), labelStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), labelStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            for (num in nums) { if (num !in 0..30) continue; val symbol = CIRCLED[num]; val s = ssb.length; ssb.append(symbol)
                ssb.setSpan(ForegroundColorSpan(zoneColors[zoneIdx]), s, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(StyleSpan(Typeface.BOLD), s, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(RelativeSizeSpan(1.15f), s, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        tvRecommend.text = ssb
    }

    // 评分 = 出现次数×2 + 遗漏期数，每区取前3
    private fun calculateRecommend(data: List<QLCItem>): List<Int> {
        // Without data a fixed set of three numbers per zone is returned, so the row is never
        // empty.
        if (data.isEmpty()) return listOf(3,5,8,12,15,18,22,25,28)
        // Numbers that never appear keep a miss count equal to the number of draws.
        val freq = IntArray(31); val missing = IntArray(31) { data.size }
        // The miss count is the number of later draws after the last appearance: with 10 draws and
        // a last hit at index 7 it is 2.
        data.forEachIndexed { index, item -> item.nums.forEach { if (it in 1..30) { freq[it]++; missing[it] = data.size - 1 - index } } }
        val scores = (1..30).map { it to (freq[it] * 2 + missing[it]) }
        // Ties keep the lower number first, so the result is stable; for example freq 3 and miss 2
        // give score 8.
        val zone1 = scores.filter { it.first in 1..10 }.sortedWith(compareByDescending<Pair<Int,Int>>{it.second}.thenBy{it.first}).take(3)
        val zone2 = scores.filter { it.first in 11..20 }.sortedWith(compareByDescending<Pair<Int,Int>>{it.second}.thenBy{it.first}).take(3)
        val zone3 = scores.filter { it.first in 21..30 }.sortedWith(compareByDescending<Pair<Int,Int>>{it.second}.thenBy{it.first}).take(3)
        // Up to nine numbers, three per zone, in ascending order.
        return (zone1 + zone2 + zone3).map { it.first }.sorted()
    }

    // ===== setupDisplay =====
    fun setupDisplay(allData: List<QLCItem>) {
        // Uses the measured content size, so it must run after the layout listener has set the
        // real dimensions.
        val screenW = realContentWidth; val screenH = realContentHeight; val density = resources.displayMetrics.density
        val titleBar = findViewById<View>(R.id.titleBar); val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        val titleH = when {
            // Bars that are not laid out yet use fallback heights of 50 dp (normal) or 56 dp
            // (fancy); the normal bar is checked first whenever it is not GONE.
            titleBar.visibility != View.GONE -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyBar?.visibility == View.VISIBLE -> if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
            else -> 0
        }
        val footerH = findViewById<View>(R.id.footerBar).let { if (it.height > 0) it.height else (60 * density).toInt() }
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0; val availableH = screenH - bannerH - titleH - footerH
        // Rows are estimated at 26 dp, minus 4 rows reserved for the header and data frame
        // padding: 1040 px at density 2 gives 1040/52 − 4 = 16, capped at 40.
        val maxDataRows = minOf(availableH / (26*density).toInt() - 4, MAX_DISPLAY_ROWS)
        // A positive displayRows setting overrides the estimate but cannot exceed the data size;
        // the count is always at least 1.
        val dataCount = if (displayConfig.displayRows > 0) minOf(displayConfig.displayRows, allData.size).coerceAtLeast(1) else minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // The last dataCount items are kept, and the height is split evenly over them plus 4: 1010
        // px over 20 rows gives rowH 50 and a remainder of 10 that the header absorbs.
        val finalData = allData.takeLast(dataCount); val totalRows = dataCount + 4; val rowH = availableH / totalRows; val remainder = availableH - rowH * totalRows
        // The issue column is 3.5 percent of the width clamped to 18–50 dp; for example 1920 px at
        // density 2 gives 67 px inside 36–100.
        val issueColW = (screenW * 0.035f).toInt().coerceIn((18*density).toInt(), (50*density).toInt()); val gridW = screenW - issueColW; val cellW = gridW.toFloat() / TOTAL_WEIGHT

        // Text sizes scale with the row height so the grid fits any row count: 70 percent for
        // cells and 65 percent for the header.
        val cellTextPx = 0.70f * rowH; val headerTextPx = rowH * 0.65f

        Log.d(TAG, "screen=${screenW}x${screenH} availH=$availableH rows=$totalRows rowH=$rowH config=${displayConfig}")

        createHeader(headerTextPx, cellW, issueColW, rowH, remainder)

        // 计算冷热与连号
        val hotCold = calculateHotCold(finalData)
        val highlights = calculateConsecutiveHighlights(finalData)

        recyclerView.adapter = QLCAdapter2(finalData, hotCold, highlights, cellTextPx, cellW, rowH, issueColW, displayConfig.showMissCount)

        // The data frame takes dataCount + 2 rows; the header takes the other two rows plus the
        // leftover pixels.
        val dataFrameH = (dataCount + 2) * rowH
        findViewById<FrameLayout>(R.id.dataFrame).layoutParams = (findViewById<FrameLayout>(R.id.dataFrame).layoutParams as LinearLayout.LayoutParams).apply { height = dataFrameH; weight = 0f }
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply { height = dataFrameH }

        // Posting lets the new adapter and sizes lay out before the scroll is applied.
        recyclerView.post { recyclerView.scrollToPosition(finalData.size + 1) }
        hideLoading()
    }

    // ===== 连号高亮 =====
    private fun calculateConsecutiveHighlights(data: List<QLCItem>): ConsecutiveHighlights {
        // Sets remove duplicate cells, and a cell can sit in both sets when both rules match it.
        val rowSet = LinkedHashSet<Pair<Int, Int>>(); val colSet = LinkedHashSet<Pair<Int, Int>>()
        for ((dataIdx, item) in data.withIndex()) { val sorted = item.nums.sorted(); var start = 0
            // i runs one past the end so the last run is also checked: for 3,4,5,9 the break at 9
            // closes a run of three, so 3, 4 and 5 are marked.
            for (i in 1..sorted.size) {
                if (i < sorted.size && sorted[i] == sorted[i-1] + 1) continue
                if (i - start >= 3) { for (j in start until i) rowSet.add(Pair(dataIdx, sorted[j])) }
                start = i }
        }
        // Each number is scanned down the rows, counting how many consecutive draws contain it.
        for (num in 1..30) { var runStart = -1; var runLen = 0
            for (dataIdx in data.indices) {
                if (data[dataIdx].nums.contains(num)) { if (runLen == 0) runStart = dataIdx; runLen++ }
                else { if (runLen >= 3) for (j in 0 until runLen) colSet.add(Pair(runStart + j, num)); runLen = 0 }
            }
            // Flushes a run that continues to the last row, which the loop above never closes.
            if (runLen >= 3) for (j in 0 until runLen) colSet.add(Pair(runStart + j, num))
        }
        return ConsecutiveHighlights(rowSet, colSet)
    }

    // ===== createHeader =====
    private fun createHeader(textPx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        // The two header rows take rowH each, and the position row also takes the remainder, so
        // the header and data frame fill availableH exactly.
        val headerH = rowH * 2 + remainder
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        headerContainer.layoutParams.height = headerH; headerContainer.requestLayout()
        val headerIssue = findViewById<BorderTextView>(R.id.headerIssue)
        headerIssue.layoutParams = (headerIssue.layoutParams as LinearLayout.LayoutParams).apply { width = issueW; height = LinearLayout.LayoutParams.MATCH_PARENT; weight = 0f }
        headerIssue.setIncludeFontPadding(false); headerIssue.setPadding(0, 0, 0, 0); headerIssue.requestLayout()
        val headerMiddle = findViewById<LinearLayout>(R.id.headerMiddle)
        // Weight 38 equals 8 ball columns plus 30 number columns, matching the per-cell weight of
        // 1 used in the rows.
        headerMiddle.layoutParams = (headerMiddle.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = BALL_WEIGHT + 30f }
        headerMiddle.requestLayout()
        findViewById<BorderTextView>(R.id.headerSumLabel).apply { layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = SUM_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT }; setBorderAndBackground(ZONE_BG_COLORS[3]); requestLayout() }
        findViewById<BorderTextView>(R.id.headerSpanLabel).apply { layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = SPAN_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT }; setBorderAndBackground(ZONE_BG_COLORS[4]); requestLayout() }
        findViewById<LinearLayout>(R.id.headerPositionRow).apply { layoutParams.height = rowH + remainder; requestLayout() }
        findViewById<LinearLayout>(R.id.headerNumberRow).apply { layoutParams.height = rowH; requestLayout() }

        // 球区表头
        val headerBalls = findViewById<LinearLayout>(R.id.headerBalls); headerBalls.removeAllViews()
        // cgd is drawn as a 1 px left edge on the first cell of each group; the last ball label
        // marks the special ball.
        val cg = Color.parseColor("#CCCCCC"); val cgd = Color.parseColor("#333333"); val labels = arrayOf("1","2","3","4","5","6","7","特")
        for (i in 0..7) {
            val isSpecial = i == 7; val bg = if (isSpecial) COLOR_SPECIAL_BALL_BG else COLOR_BALL_BG
            val tc = if (isSpecial) Color.WHITE else Color.parseColor("#333333")
            val sq1 = GradientDrawable().apply { setColor(bg); setStroke(1, cg) }
            // A dark bottom layer with the top layer inset 1 px on the left leaves a dark line
            // only on the left edge.
            val bgD = if (i == 0) LayerDrawable(arrayOf(GradientDrawable().apply { setColor(cgd) }, sq1)).apply { setLayerInset(0, 0,0,0,0); setLayerInset(1, 1,0,0,0) } else sq1
            headerBalls.addView(BorderTextView(this).apply { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f); text = labels[i]; setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx); setTextColor(tc); setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER; maxLines = 1; setIncludeFontPadding(false); setPadding(0, 0, 0, 0); background = bgD })
        }

        // 区域表头（统一 textScaleX）
        val p = Paint().apply { this.textSize = textPx }; val doubleW = p.measureText("00")
        val targetW = cellW * 0.88f; val uniformScaleX = (targetW / doubleW).coerceIn(0.3f, 2.0f)

        val zoneLayouts = listOf(R.id.headerZone1, R.id.headerZone2, R.id.headerZone3)
        zoneLayouts.forEachIndexed { zoneIdx, zoneId ->
            val zl = findViewById<LinearLayout>(zoneId); zl.removeAllViews(); val zc = ZONE_COLORS[zoneIdx]; val zb = ZONE_BG_COLORS[zoneIdx]; val start = ZONE_START[zoneIdx]
            // The first cell of each zone gets the same dark left edge to separate the zones.
            for (n in 0..9) { val isF = n == 0; val sq1 = GradientDrawable().apply { setColor(zb); setStroke(1, cg) }
                val bgD = if (isF) LayerDrawable(arrayOf(GradientDrawable().apply { setColor(cgd) }, sq1)).apply { setLayerInset(0, 0,0,0,0); setLayerInset(1, 1,0,0,0) } else sq1
                zl.addView(BorderTextView(this).apply { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f); text = "${start+n}"; setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx); setTextColor(zc); gravity = Gravity.CENTER; maxLines = 1; setIncludeFontPadding(false); setPadding(0, 0, 0, 0); background = bgD; textScaleX = uniformScaleX })
            }
        }
    }

    private fun calculateHotCold(data: List<QLCItem>): HotColdNumbers {
        val freq = IntArray(31); val lastAppear = IntArray(31) { -1 }; val sumFreq = mutableMapOf<Int, Int>(); val spanFreq = IntArray(30)
        // Only numbers 1–30 are counted; lastAppear keeps the row index of the latest hit, or −1
        // if there is none.
        data.forEachIndexed { index, item -> item.nums.forEach { if (it in 1..30) { freq[it]++; lastAppear[it] = index } }
            // The sum and span use every number in the draw, and spans outside 0–29 are not
            // counted.
            val sum = item.nums.sum(); sumFreq[sum] = (sumFreq[sum] ?: 0) + 1; val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
            if (span in 0..29) spanFreq[span]++ }
        // A cold value is the number of draws since the last hit: with 10 rows and a last hit at
        // index 6 it is 3; a number never seen gets the row count.
        val lastIndex = data.size - 1; val cold = IntArray(31) { if (it == 0) 0 else if (lastAppear[it] == -1) data.size else lastIndex - lastAppear[it] }
        // Ties go to the sum met first in row order, since mutableMapOf keeps insertion order;
        // with no data both values are 0.
        val hotSum = sumFreq.maxByOrNull { it.value }?.key ?: 0; val coldSum = sumFreq.minByOrNull { it.value }?.key ?: 0
        // Every span from 0–29 is a candidate, so the cold span can be one that never occurred.
        val hotSpan = (0..29).maxByOrNull { spanFreq[it] } ?: 0; val coldSpan = (0..29).minByOrNull { spanFreq[it] } ?: 0
        return HotColdNumbers(freq, cold, hotSum, coldSum, hotSpan, coldSpan)
    }

    /**
     * At least 100,000,000 is shown in 亿 with two decimals, at least 10,000 in 万 with one, and
     * smaller values as whole units, for example 123456789 becomes "1.23亿" and 56000 becomes
     * "5.6万".
     */
    private fun formatAmount(amount: Double): String { return when { amount >= 1_0000_0000 -> String.format(Locale.CHINA, "%.2f亿", amount / 1_0000_0000); amount >= 1_0000 -> String.format(Locale.CHINA, "%.1f万", amount / 1_0000); else -> amount.toLong().toString() + "元" } }

    fun showLoading(hint: String = "数据加载中…") { loadingOverlay?.visibility = View.VISIBLE; tvLoadingHint?.text = hint }
    /**
     * Fades out over 300 ms, then hides the overlay and restores alpha, so a later showLoading
     * shows it fully opaque.
     */
    fun hideLoading() { val overlay = loadingOverlay ?: return; overlay.animate().alpha(0f).setDuration(300).withEndAction { overlay.visibility = View.GONE; overlay.alpha = 1f }.start() }
}

/*
 * Shows a seven-ball lottery trend chart with a span distribution table, a pattern table, a banner
 * and a footer of prize and recommendation details. onCreate checks the local license, shows the
 * loading overlay and starts loading; a one-time layout listener then stores the screen size,
 * renders any rows parked in pendingData and applies the banner. setupDisplay turns the available
 * height and width into row and column sizes, rebuilds the header, derives spans and hot/cold
 * figures and hands them to QLCAdapter6. updateFooterInfo fills prize, sales, pool and the
 * optional recommendation from raw records.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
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

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QLCAdapter6
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.data.QLCItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QlcLineDecoration

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

class QLCActivity6 : BaseLotteryActivity() {

    /**
     * Same key as the literal passed to DisplayPrefs.load in onCreate.
     */
    override val lotteryKey: String = "qlc"

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    /**
     * Nullable, and showLoading and hideLoading use safe calls, so both do nothing while the
     * overlay has not been looked up.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Rows that arrive before the layout listener has measured the screen are parked here; the
     * listener renders them with setupDisplay and then clears both pending fields. pendingRawData
     * is only applied to the footer when pendingData is also set.
     */
    var pendingData: List<QLCItem>? = null
    var pendingRawData: List<QLCData>? = null

    /**
     * Taken from the display metrics, not from contentLayout's measured width, so it is the full
     * screen width in pixels; it stays 0 until the layout listener runs.
     */
    private var realContentWidth:  Int = 0
    
    /**
     * Drives both the banner height in applyBannerConfig and the table height in setupDisplay, so
     * it must be set before either of them runs.
     */
    private var realContentHeight: Int = 0
    /**
     * Becomes true only inside the layout listener and is never reset in this class.
     */
    var isLayoutMeasured = false

    /**
     * Column counts must match the label arrays: 24 span labels for spans 06 to 29 and 7 pattern
     * labels.
     */
    companion object {
        private const val TAG = "QLCActivity6"

        /** 跨度分布标签 06-29 */
        val SPAN_DIST_LABELS = (6..29).map { String.format("%02d", it) }.toTypedArray()
        /** 跨度分布列数 */
        const val SPAN_DIST_COLS = 24
        /** 跨度范围最小值（跨度-6=列索引） */
        const val SPAN_DIST_MIN = 6

        /** 形态统计表标签：奇偶大小质合振幅 */
        val SPAN_PATTERN_LABELS = arrayOf("奇", "偶", "大", "小", "质", "合", "振幅")
        /** 形态统计表列数 */
        const val SPAN_PATTERN_COLS = 7

        /** 跨度值→列索引（span值 06-29 → 列 0-23） */
        fun spanToCol(span: Int) = (span - SPAN_DIST_MIN).coerceIn(0, SPAN_DIST_COLS - 1)

        // 颜色常量
        val COLOR_SPAN_DIST        = Color.parseColor("#D32F2F")
        val COLOR_SPAN_PATTERN     = Color.parseColor("#1976D2")
        val COLOR_SPAN_DIST_BG     = Color.parseColor("#FFEBEE")
        val COLOR_SPAN_PATTERN_BG  = Color.parseColor("#E3F2FD")
        val COLOR_SPAN_LABEL       = Color.parseColor("#00796B")
        val COLOR_SPAN_LABEL_BG    = Color.parseColor("#E0F2F1")

        // 开奖日（Calendar.DAY_OF_WEEK）：周一、周三、周五
        val DRAW_DAYS = setOf(2, 4, 6)
        /**
         * Borrowed from QLCActivity; displayRecommend indexes it directly by ball number.
         */
        val CIRCLED   = QLCActivity.CIRCLED

        // 基础球背景
        val COLOR_BALL_BG         = Color.parseColor("#FFFDE7")
        val COLOR_SPECIAL_BALL_BG = Color.parseColor("#FF6D00")

        // ★ 权重公式 ★
        // 总权重 = 基础球 + 跨度分布 + 形态 + 跨度
        const val BALL_WEIGHT          = 8f     // 基础球
        const val SPAN_DIST_WEIGHT     = 24f   // 跨度分布球 24列
        const val SPAN_PATTERN_WEIGHT  = 8f   // 形态列
        const val SPAN_WEIGHT          = 2f     // 跨度列
        /**
         * Sums to 42 units; setupDisplay divides the width left after the issue column by this
         * total, so one unit is one ball cell. Example: 1870 px / 42 ≈ 44.5 px per unit.
         */
        const val TOTAL_WEIGHT         = BALL_WEIGHT + SPAN_DIST_WEIGHT + SPAN_PATTERN_WEIGHT + SPAN_WEIGHT

        // 最大显示行数 & 最小行高
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Together with MAX_DISPLAY_ROWS this caps the fitted row count when displayRows is not
         * configured: rows are limited so each can be at least 26 dp tall, and never more than 40.
         */
        private const val MIN_ROW_HEIGHT_DP = 26

        /**
         * Trial division by 6k−1 and 6k+1 after ruling out 2 and 3. Example: 29 passes 5 and 7,
         * then i becomes 11 and 121 > 29 ends the loop with true; 25 fails at i = 5.
         */
        fun isPrime(n: Int): Boolean {
            if (n < 2) return false
            if (n == 2 || n == 3) return true
            if (n % 2 == 0 || n % 3 == 0) return false
            var i = 5
            while (i * i <= n) {
                if (n % i == 0 || n % (i + 2) == 0) return false
                i += 6
            }
            return true
        }
    }

    /**
     * Public and nullable; null or empty makes loadBannerImages add a single dark placeholder
     * instead of loading URLs.
     */
    var bannerImgs: List<String>? = null  // Banner 图片 URL 列表

    /**
     * In half mode the banner gets a fixed pixel height with its weight cleared, so LinearLayout
     * uses that height exactly; setupDisplay subtracts the same 35% figure, so the two formulas
     * must stay equal. The cast requires the flipper's parent to be a LinearLayout.
     */
    private fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return

        val screenMode = displayConfig.screenMode
        val isHalfMode = screenMode == "half"

        // Example: realContentHeight 1000 gives a 350 px banner. Full mode hides the flipper and
        // zeroes its height instead.
        if (isHalfMode) {
            // half模式：动态设置高度为固定值
            val h = (realContentHeight * 0.35f).toInt()
            val lp  = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = h
            lp.weight = 0f  // 清除weight
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE

            android.util.Log.d("QLCActivity6", "Banner高度设置: $h, bannerImgs=${bannerImgs?.size}")

            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            // full模式：隐藏Banner
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            flipper.layoutParams = lp
        }
    }
    /**
     * Can be called repeatedly: the tag holds the list last loaded and Kotlin list equality is
     * structural, so the same URLs in the same order skip reloading, while a new list replaces the
     * placeholder or the old images.
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        android.util.Log.d("QLCActivity6", "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            // 本地兜底图
            if (flipper.childCount == 0) {
                // The placeholder is added only into an empty flipper, so repeated calls with no
                // URLs never stack placeholders.
                val iv = ImageView(this).apply {
                    setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(iv)
            }
            return
        }
        // 只加载一次：如果已显示同一组图片则跳过，占位图或旧图片则换掉
        if (flipper.tag == imgs) {
            android.util.Log.d("QLCActivity6", "Banner已加载，跳过")
            return
        }
        // Stopped first; flipping is restarted below only when more than one image has been added.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = imgs
        // Reached only when the flipper does not show these images yet; each URL gets its own
        // child view, loaded by Glide.
        imgs.forEach { url ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            com.bumptech.glide.Glide.with(this@QLCActivity6)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            android.util.Log.d("QLCActivity6", "Glide加载图片: $url")
        }
        // A single image is shown statically; two or more rotate with fades every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.inAnimation  = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
            flipper.outAnimation = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            android.util.Log.d("QLCActivity6", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }
    /**
     * Order matters: the license check comes before any layout, the overlay is looked up before
     * loadData, and the layout listener is registered before loadData so rows that arrive before
     * measurement can be parked and rendered later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing or inactive license shows a toast in checkAuth and closes the screen before
        // setContentView runs.
        if (!checkAuth()) { finish(); return }

        // ★ 加载显示设置
        displayConfig = com.example.zoushitu.util.DisplayPrefs.load(this, "qlc")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_qlc6)

        // 初始化二维码悬浮按钮
        setupQrOverlay()

        // 初始化加载弹层（必须在loadData之前）
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate      = findViewById(R.id.tvDate)
        tvTime      = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        // The time view only carries a fixed style tag here; the running clock is attached in
        // applyTitleStyle.
        tvTime.text = "样式6"   // 样式标识

        setupLicenseInfo()
        applyTitleStyle()

        recyclerView = findViewById(R.id.recyclerView)
        // setupDisplay sets the RecyclerView's height explicitly and replaces the adapter
        // wholesale, and no item animator is used.
        recyclerView.layoutManager = QLCLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Fires on every layout pass until contentLayout has a nonzero size, then unregisters
        // itself, so the body runs once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // ★ 获取真实屏幕尺寸（像素）
                    val metrics = resources.displayMetrics
                    // contentLayout's own width and height only gate the listener; the sizes
                    // stored come from the whole display.
                    realContentWidth  = metrics.widthPixels       // 真实宽度（像素）
                    realContentHeight = metrics.heightPixels - 80 // 减去状态栏

                    isLayoutMeasured = true
                    // setupDisplay needs the sizes just stored, which is why parked rows are
                    // rendered here rather than when they arrive.
                    pendingData?.let {            // 1. 待处理数据（用显示配置渲染）
                        setupDisplay(it)
                        pendingData = null
                        pendingRawData?.let { raw -> updateFooterInfo(raw) }
                        pendingRawData = null
                    }

                    // 2. 再应用 Banner 配置（会覆盖已设的高度）
                    applyBannerConfig()

                    // 3. ★ 最后再加载图片（确保视图已就绪）
                    val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    // In half mode with URLs, applyBannerConfig has already loaded them, so this
                    // call returns at the tag check; otherwise it adds the placeholder or loads
                    // the list.
                    flipper?.let {
                        loadBannerImages(it)
                    }

                }
            }
        })

        // The countdown starts independently of the data load.
        loadData()
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.QLC)
    }

    override fun onDestroy() {
        super.onDestroy()
        AutoRefreshHelper.cancel()
    }

    // ★ 标题样式应用
    private fun applyTitleStyle() {
        // Only the visible bar gets a running clock: fancy drives tvDate_fan, any value other than
        // none or fancy falls back to the plain bar and tvDate, and none hides both and starts no
        // clock. setupDisplay reads these visibilities to size the title area.
        val normalBar = findViewById<View?>(R.id.titleBar)
        val fancyBar  = findViewById<View?>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "none" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility  = View.GONE
            }
            "fancy" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility  = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式6"
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
            }
            else -> { // simple 或其他
                normalBar?.visibility = View.VISIBLE
                fancyBar?.visibility  = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * Passes only when a cached license exists and its status is exactly active.
     */
    private fun checkAuth(): Boolean {
        val cached = AuthManager.getLocalLicense(this)
        val valid  = cached != null && cached.status == "active"
        if (!valid) {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * The expiry is reformatted from date-time to date only; a parse exception or a null parse
     * result falls back to the raw string. A null license shows the unlicensed label with an empty
     * expiry.
     */
    private fun setupLicenseInfo() {
        val cached = AuthManager.getLocalLicense(this)
        val tvType   = findViewById<TextView>(R.id.tvLicenseType)
        val tvExpire = findViewById<TextView>(R.id.tvLicenseExpire)
        if (cached != null) {
            val isVip = cached.type == "vip"
            if (isVip) {
                tvType.text = "(VIP)"
                tvType.setTextColor(Color.parseColor("#FFD700"))
            } else {
                tvType.text = "(试用)"
                tvType.setTextColor(Color.parseColor("#FF9800"))
            }
            try {
                val inFmt  = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
                val outFmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                tvExpire.text = ":${outFmt.format(inFmt.parse(cached.expire_time)!!)}"
            } catch (_: Exception) {
                tvExpire.text = ":${cached.expire_time}"
            }
        } else {
            tvType.text = "(未授权)"
            tvType.setTextColor(Color.parseColor("#FF5252"))
            tvExpire.text = ""
        }
    }

    /**
     * Runs loadCachedData in lifecycleScope, so the work is cancelled when the activity is
     * destroyed.
     */
    fun loadData() {
        lifecycleScope.launch { loadCachedData() }
    }

    /**
     * Returns without touching any view when rawList is empty. The draw-today badge compares the
     * device's current weekday with DRAW_DAYS.
     */
    fun updateFooterInfo(rawList: List<QLCData>) {
        val sorted = rawList.sortedByDescending { it.drawDate } // 最新一期在前
        val latest = sorted.firstOrNull() ?: return

        val todayDow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        findViewById<TextView>(R.id.tvDrawToday).visibility =
            if (todayDow in DRAW_DAYS) View.VISIBLE else View.GONE

        // 推荐号码栏（按配置显示/隐藏）
        val recommendRow = findViewById<View?>(R.id.recommendRow)
        if (displayConfig.showRecommend) {
            recommendRow?.visibility = View.VISIBLE
            // Recommendation scoring expects oldest-first order, so rows are sorted by issue
            // number ascending here, while the footer uses the newest row by draw date.
            val itemList = rawList.sortedBy { it.issueNo }.map { it.toQLCItem() }
            val recommend = calculateRecommend(itemList)
            // 下期期号（如326期→327）
            val currentIssue = sorted.firstOrNull()?.issueNo ?: "0"
            // A non-numeric issue becomes 0 and is shown as 000. Example: 326 gives 327; 1999
            // gives 2000, shown as 000 after takeLast(3).
            val nextIssueNum = try { (currentIssue.toLong() + 1) } catch (_: Exception) { 0L }
            val nextIssueDisplay = nextIssueNum.toString().takeLast(3).padStart(3, '0')
            displayRecommend(recommend, nextIssueDisplay)
        } else {
            recommendRow?.visibility = View.GONE
        }

        // 奖金栏：第010期一等奖2注，
        val short = latest.issueNo.takeLast(3).padStart(3, '0')
        val tvPrize = findViewById<TextView>(R.id.tvPrizeInfo)
        val sb = StringBuilder("第${short}期")
        if (latest.firstCount != null) sb.append("一等奖${latest.firstCount}注，")
        else sb.append("奖金数据待公布，")
        tvPrize.text = sb.toString()

        // 销售额 + 奖池
        findViewById<TextView>(R.id.tvSalesInfo).text =
            if (latest.sales > 0) "销售额${formatAmount(latest.sales)}，" else ""
        // Sales that are not positive leave the sales text empty; a pool that is not positive
        // shows --.
        findViewById<TextView>(R.id.tvPrizePool).text =
            if (latest.prizePool > 0) formatAmount(latest.prizePool) + "元" else "--"

    }

    /** 显示推荐号码，按一区、二区、三区分组显示 */
    private fun displayRecommend(recommend: List<Int>, nextIssue: String) {
        // Builds one styled line: a bold prefix, then for each zone that has numbers a colored
        // bold label followed by its circled numbers, enlarged by 15%. The double-space separator
        // is only added when some zone text already follows the prefix.
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)

        // 区间划分：一区1-10，二区11-20，三区21-30
        val zone1Col = Color.parseColor("#D32F2F")  // 一区：深红
        val zone2Col = Color.parseColor("#1976D2")  // 二区：深蓝
        val zone3Col = Color.parseColor("#7B1FA2")  // 三区：深紫

        val sb = android.text.SpannableStringBuilder()

        // 前缀：第012期推荐
        val prefix = "第${nextIssue}期推荐  "
        sb.append(prefix)
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, prefix.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Each zone is filtered and sorted here, so the order of the input list does not matter,
        // and values outside 1..30 never reach the loop below.
        val zones = listOf(
            Pair("一区", recommend.filter { it in 1..10 }.sorted()),
            Pair("二区", recommend.filter { it in 11..20 }.sorted()),
            Pair("三区", recommend.filter { it in 21..30 }.sorted())
        )
        val zColors = listOf(zone1Col, zone2Col, zone3Col)
        val zLabels = listOf("一区", "二区", "三区")

        for (zi in zones.indices) {
            val nums = zones[zi].second
            if (nums.isEmpty()) continue
            if (zi > 0 && sb.length > prefix.length) sb.append("  ") // 区间之间双空格分隔

            // 区间标签加粗
            val zStart = sb.length
            sb.append("${zLabels[zi]} ")
            sb.setSpan(ForegroundColorSpan(zColors[zi]), zStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(StyleSpan(Typeface.BOLD), zStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            nums.forEach { num ->
                if (num in 0..30) {
                    val numStart = sb.length
                    sb.append(CIRCLED[num])
                    sb.setSpan(ForegroundColorSpan(zColors[zi]), numStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.setSpan(StyleSpan(Typeface.BOLD),        numStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.setSpan(RelativeSizeSpan(1.15f),         numStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        tvRecommend.text = sb
    }

    /**
     * 计算推荐号码：每区取3个
     * 评分 = 出现次数 × 2 + 遗漏期数
     */
    private fun calculateRecommend(data: List<QLCItem>): List<Int> {
        // Empty input returns a fixed nine-number list, still three per zone.
        if (data.isEmpty()) return listOf(3, 5, 8, 12, 15, 18, 22, 25, 28)
        // heat counts appearances; omit is how many later rows followed the last appearance, or
        // data.size if the number never appeared. Example: 10 rows, number seen twice with its
        // last hit at index 7 gives heat 2, omit 10−1−7 = 2, score 2×2+2 = 6. Ties keep ascending
        // number order because the sort is stable; the result is always 9 numbers, sorted.
        val heat    = IntArray(31)
        val omit    = IntArray(31); for (i in 1..30) omit[i] = data.size
        data.forEachIndexed { idx, item ->
            item.nums.forEach { n ->
                if (n in 1..30) { heat[n]++; omit[n] = data.size - 1 - idx }
            }
        }
        val scored = (1..30).map { n -> n to (heat[n] * 2 + omit[n]) }
        // 每区取评分最高的3个
        val zone1 = scored.filter { it.first in 1..10  }.sortedByDescending { it.second }.take(3)
        val zone2 = scored.filter { it.first in 11..20 }.sortedByDescending { it.second }.take(3)
        val zone3 = scored.filter { it.first in 21..30 }.sortedByDescending { it.second }.take(3)
        return (zone1 + zone2 + zone3).map { it.first }.sorted()
    }

    /**
     * Rows and fonts come from pixel budgets. Example at density 1 with 1000 px height, no banner,
     * a 50 px title and a 60 px footer: availableH 890, 890/26 − 4 = 30 rows max; with 30 rows
     * totalRows is 34, rowH 26, remainder 6, and the header gets 58 px. A configured displayRows
     * overrides the fitted cap but not the data size.
     */
    fun setupDisplay(allData: List<QLCItem>) {
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        // ★ 精确计算各区域高度
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View?>(R.id.fancyTitleBar)
        val titleH   = when {
            // A bar not laid out yet reports height 0, so fixed dp fallbacks stand in: 50 dp for
            // the plain bar, 56 dp for the fancy one and 60 dp for the footer. The plain bar
            // counts while it is merely INVISIBLE.
            titleBar.visibility != View.GONE -> if (titleBar.height > 0) titleBar.height else (50*density).toInt()
            fancyBar != null && fancyBar.visibility == View.VISIBLE -> if (fancyBar.height > 0) fancyBar.height else (56*density).toInt()
            else -> 0
        }
        val footerH = findViewById<View>(R.id.footerBar).height.let { if (it > 0) it else (60*density).toInt() }

        // Banner高度
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        // 可用高度 = 总高 - title - footer - banner
        val availableH = screenH - bannerH - titleH - footerH

        // 最大可容纳数据行数（扣除4行，含头部2行）
        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        // availableH subtracts the same 35% banner height that applyBannerConfig sets. A small
        // availableH can make this cap zero or negative; coerceAtLeast(1) below still keeps one
        // row.
        val maxDataRows = minOf((availableH / minRowHPx) - 4, MAX_DISPLAY_ROWS)

        val configRows = displayConfig.displayRows
        val dataCount: Int
        val displayData: List<QLCItem>

        if (configRows > 0) {
            dataCount = minOf(configRows, allData.size).coerceAtLeast(1)
        } else {
            dataCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        }
        // Keeps the last dataCount rows of allData.
        displayData = allData.takeLast(dataCount)

        // 行高 = 可用高度 / (数据行 + 4)
        val totalRows = dataCount + 4
        val rowH      = (availableH / totalRows)
        // Integer division leaves up to totalRows−1 pixels over; createHeader adds this remainder
        // to the header's upper row.
        val remainder = availableH - rowH * totalRows

        // The issue column is 3.5% of the width, clamped to 18..50 dp. Example at density 1 and
        // 1920 px: 67 clamps to 50, leaving 1870 px, so ballW ≈ 44.5 px.
        val issueW  = (screenW * 0.035f).toInt().coerceIn((18*density).toInt(), (50*density).toInt())
        val totalW  = screenW - issueW
        val ballW   = totalW / TOTAL_WEIGHT

        // 数据行文字 = 行高 × 0.85
        val contentSize = rowH * 0.85f
        // 表头文字 = 行高 × 0.65
        val textSize = rowH * 0.65f
        createHeader(textSize, ballW, issueW, rowH, remainder)

        // The span is max minus min of the first seven balls, so an eighth ball is excluded; a row
        // with no balls gets 0.
        val spans        = displayData.map { item ->
            val valid = item.rawBalls.take(7);                    (valid.maxOrNull() ?: 0) - (valid.minOrNull() ?: 0)
        }
        // Absolute change from the previous row's span, 0 for the first row. Example: spans 20,
        // 14, 17 give 0, 6, 3.
        val spanChanges  = spans.indices.map { i -> if (i == 0) 0 else Math.abs(spans[i] - spans[i-1]) }
        val hotColdInfo  = calculateHotCold(displayData, spans)
        val ballHotColdInfo = calculateBallPositionHotCold(displayData)

        recyclerView.adapter = QLCAdapter6(
            data            = displayData,
            hotCold         = hotColdInfo,
            ballHotCold     = ballHotColdInfo,
            spans           = spans.toIntArray(),
            spanAmplitudes  = spanChanges.toIntArray(),
            cellTextSizePx  = contentSize,
            cellWidthPx     = ballW,
            rowHeightPx     = rowH,
            issueColumnWidthPx = issueW,
            showMissCount   = displayConfig.showMissCount
        )

        // Existing decorations are removed first so repeated setupDisplay calls do not stack
        // lines.
        while (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
        val lineDecor = QlcLineDecoration()
        // Connects each row's span column; spanToCol clamps, so a span of 3 lands in column 0
        // (label 06) and 29 in column 23.
        lineDecor.addGroup(QlcLineDecoration.LineGroup(
            color       = COLOR_SPAN_DIST,
            strokeWidth = density * 2f,
            dataSize    = displayData.size,
            columnMapper= { i -> spanToCol(spans[i]) },
            zoneViewId  = R.id.layoutSpanDist
        ))
        recyclerView.addItemDecoration(lineDecor)

        // The data frame and the RecyclerView get the same fixed height of dataCount + 2 rows; the
        // casts require a LinearLayout and a FrameLayout parent respectively.
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        // 数据区高度 = (dataCount + 头部2行) * rowH，不用weight，直接精确
        val dataH = (dataCount + 2) * rowH
        (dataFrame.layoutParams as LinearLayout.LayoutParams).let { lp ->
            lp.height = dataH; lp.weight = 0f; dataFrame.layoutParams = lp
        }
        // 同步设置 recyclerView 本身高度
        val rv = recyclerView
        (rv.layoutParams as android.widget.FrameLayout.LayoutParams).let { lp ->
            lp.height = dataH; rv.layoutParams = lp
        }
        // Posted so the scroll runs after the new adapter has been laid out.
        recyclerView.post { recyclerView.scrollToPosition(displayData.size + 1) }
        // The overlay is hidden only after a full render.
        hideLoading()
    }

    /**
     * Each section's upper label row takes rowH + remainder and its lower row rowH, so every
     * section is exactly headerTotalH tall. Strips are cleared before refilling so repeated calls
     * do not duplicate cells, and each cell has width 0 and weight 1, so cells share the strip
     * evenly.
     */
    private fun createHeader(textSize: Float, ballW: Float, issueW: Int, rowH: Int, remainder: Int) {
        // 头部总高 = rowH*2 + remainder（留给头部2行 + 剩余余量）
        val headerTotalH = rowH * 2 + remainder
        // headerContainer本身也要设高度
        findViewById<LinearLayout>(R.id.headerContainer).apply {
            layoutParams.height = headerTotalH; requestLayout()
        }
        // 期号列
        findViewById<BorderTextView>(R.id.headerIssue).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // -1 is MATCH_PARENT.
                width=issueW; height=-1; weight=0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize)
            requestLayout()
        }
        findViewById<BorderTextView>(R.id.headerSpanLabel).setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize)

        // 各区段标题行：上排(rowH+remainder) + 下排(rowH) = headerTotalH
        fun setTwoRows(labelId: Int, contentId: Int) {
            findViewById<View?>(labelId)?.apply { layoutParams.height = rowH + remainder; requestLayout() }
            findViewById<View?>(contentId)?.apply { layoutParams.height = rowH; requestLayout() }
        }
        setTwoRows(R.id.headerBallsLabel,       R.id.headerBalls)
        setTwoRows(R.id.headerSpanDistLabel,     R.id.headerSpanDist)
        setTwoRows(R.id.headerSpanPatternLabel,  R.id.headerSpanPattern)

        // 各区段标题文字
        listOf(R.id.headerBallsLabel, R.id.headerSpanDistLabel, R.id.headerSpanPatternLabel).forEach { lid ->
            findViewById<TextView?>(lid)?.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        val borderColor = Color.parseColor("#CCCCCC")
        val shadowColor = Color.parseColor("#333333")

        // 基础球
        findViewById<LinearLayout>(R.id.headerBalls).apply {
            removeAllViews()
            (listOf("1","2","3","4","5","6","7","特") as List<String>).forEachIndexed { i, label ->
                val isSpecial = (i==7)
                // Index 7 is the eighth cell, labelled 特, and gets the special background with
                // white text.
                val bgColor   = if (isSpecial) COLOR_SPECIAL_BALL_BG else COLOR_BALL_BG
                val textColor = if (isSpecial) Color.WHITE else Color.parseColor("#333333")
                val normalBg = GradientDrawable().apply { setColor(bgColor); setStroke(1, borderColor) }
                // Only the first cell gets two layers: the dark layer shows through the 1 px left
                // inset of the normal fill, drawing a left edge; the span and pattern strips
                // repeat this.
                val bg: Drawable = if (i==0) LayerDrawable(arrayOf(GradientDrawable().apply { setColor(shadowColor) }, normalBg)).apply { setLayerInset(0,0,0,0,0); setLayerInset(1,1,0,0,0) } else normalBg
                addView(BorderTextView(this@QLCActivity6).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = label; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize); setTextColor(textColor)
                    setTypeface(null, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER
                    maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0); this.background = bg
                })
            }
        }

        // 跨度分布表（24格）
        findViewById<LinearLayout>(R.id.headerSpanDist).apply {
            removeAllViews()
            SPAN_DIST_LABELS.forEachIndexed { i, label ->
                val normalBg = GradientDrawable().apply { setColor(COLOR_SPAN_DIST_BG); setStroke(1, borderColor) }
                val bg: Drawable = if (i==0) LayerDrawable(arrayOf(GradientDrawable().apply { setColor(shadowColor) }, normalBg)).apply { setLayerInset(0,0,0,0,0); setLayerInset(1,1,0,0,0) } else normalBg
                addView(BorderTextView(this@QLCActivity6).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    // Span labels use 80% of the header text size and pattern labels 85%.
                    text = label; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize * 0.8f); setTextColor(COLOR_SPAN_DIST)
                    setTypeface(null, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER
                    maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0); this.background = bg
                })
            }
        }

        // 形态统计表
        findViewById<LinearLayout>(R.id.headerSpanPattern).apply {
            removeAllViews()
            SPAN_PATTERN_LABELS.forEachIndexed { i, label ->
                val normalBg = GradientDrawable().apply { setColor(COLOR_SPAN_PATTERN_BG); setStroke(1, borderColor) }
                val bg: Drawable = if (i==0) LayerDrawable(arrayOf(GradientDrawable().apply { setColor(shadowColor) }, normalBg)).apply { setLayerInset(0,0,0,0,0); setLayerInset(1,1,0,0,0) } else normalBg
                addView(BorderTextView(this@QLCActivity6).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = label; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize * 0.85f); setTextColor(COLOR_SPAN_PATTERN)
                    setTypeface(null, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER
                    maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0); this.background = bg
                })
            }
        }
    }

        /**
         * Ranks the 24 span columns by how many rows fall in each.
         */
        private fun calculateHotCold(data: List<QLCItem>, spans: List<Int>): HotColdInfo {
        // 跨度分布列热度（24列对应跨度06-29）
        val spanFreq = IntArray(SPAN_DIST_COLS)
        spans.forEach { span ->
            val col = spanToCol(span)
            if (col in 0..SPAN_DIST_COLS-1) spanFreq[col]++
        }
        // Top 12 are hot and bottom 12 cold; with 24 distinct columns the two sets are disjoint
        // and together cover every column. Ties keep ascending column order.
        val sorted = (0 until SPAN_DIST_COLS).sortedByDescending { spanFreq[it] }
        val hotSpanCols = sorted.take(12).toSet()
        val coldSpanCols = sorted.takeLast(12).toSet()

        // 从内存数据实时计算每个位置热/冷号
        val ballFreq = Array(8) { mutableMapOf<Int, Int>() }
        // For each of 8 positions, hot is the most and cold the least frequent value in 1..30;
        // ties go to the value seen first because mutableMapOf keeps insertion order. A position
        // with no valid values stays 0 in both arrays.
        data.forEach { item ->
            for (i in 0 until 8) {
                if (i < item.rawBalls.size) {
                    val v = item.rawBalls[i]
                    if (v in 1..30) ballFreq[i][v] = (ballFreq[i][v] ?: 0) + 1
                }
            }
        }
        val hotBallNums  = IntArray(8)
        val coldBallNums = IntArray(8)
        for (i in 0 until 8) {
            if (ballFreq[i].isNotEmpty()) {
                hotBallNums[i]  = ballFreq[i].maxByOrNull { it.value }?.key ?: 0
                coldBallNums[i] = ballFreq[i].minByOrNull { it.value }?.key ?: 0
            }
        }

        return HotColdInfo(hotSpanCols, coldSpanCols, hotBallNums, coldBallNums)
    }

    /**
     * Repeats the per-position counting from calculateHotCold and returns it in QLCActivity4's
     * holder type for the adapter's ballHotCold argument.
     */
    private fun calculateBallPositionHotCold(data: List<QLCItem>): QLCActivity4.BallPositionHotCold {
        val hotNums = IntArray(8)
        val coldNums = IntArray(8)

        for (position in 0 until 8) {  // 0-7，共8个位置
            val freqMap = mutableMapOf<Int, Int>()
            for (item in data) {
                if (position < item.rawBalls.size) {
                    val v = item.rawBalls[position]
                    if (v in 1..30) freqMap[v] = (freqMap[v] ?: 0) + 1
                }
            }

            if (freqMap.isNotEmpty()) {
                hotNums[position] = freqMap.maxByOrNull { it.value }?.key ?: 0
                coldNums[position] = freqMap.minByOrNull { it.value }?.key ?: 0
            }
        }

        return QLCActivity4.BallPositionHotCold(hotNums, coldNums)
    }

    /**
     * Hot and cold span column indexes 0..23, plus hot and cold ball numbers indexed by position
     * 0..7.
     */
    data class HotColdInfo(
        val hotSpanCols:  Set<Int>,
        val coldSpanCols: Set<Int>,
        val hotBallNums:  IntArray,
        val coldBallNums: IntArray
    )

    /**
     * Examples: 123,456,789 gives 1.23亿; 56,000 gives 5.6万; 9,999.9 gives 9999元 because toLong
     * truncates.
     */
    private fun formatAmount(amount: Double): String = when {
        amount >= 100_000_000 -> "%.2f亿".format(Locale.CHINA, amount / 100_000_000)
        amount >= 10_000      -> "%.1f万".format(Locale.CHINA, amount / 10_000)
        else                  -> "${amount.toLong()}元"
    }

    /** 显示加载弹层 */
    fun showLoading(hint: String = "数据加载中…") {
        // Only sets visibility and text; it relies on hideLoading having reset alpha to 1.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /** 隐藏加载弹层（用淡出动画） */
    fun hideLoading() {
        // Fades out over 300 ms, then goes GONE and restores alpha to 1 so a later showLoading
        // shows it fully opaque.
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f
            }
            .start()
    }

}

/*
 * Renders a trend chart of draws, with red numbers 1–33 in three zones and blue numbers 1–16, and
 * a footer showing a recommendation and prize figures. Data comes first from a cached JSON file
 * and then from LotteryApi, and passes through onDataLoaded, which sorts items oldest first.
 * setupDisplay runs only after the content area has been measured; data that arrives earlier waits
 * in pendingData until the one-shot global layout listener flushes it. setupDisplay splits the
 * measured height into equal rows, rebuilds the header, computes miss counts and consecutive-run
 * highlights over the visible rows, and hands everything to SSQAdapter and the blue line view.
 * Subclasses restyle the chart by overriding the protected open layout, label and color values.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.data.SSQData
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.DisplayPrefs
import android.widget.ViewFlipper
import androidx.lifecycle.lifecycleScope
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Subclasses can override the open values and the open methods setupDisplay, createHeader and
 * updateFooterInfo while keeping the loading, measuring and statistics steps defined here.
 */
open class SSQActivity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "SSQTrendActivity"

        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#E91E63"),
            Color.parseColor("#FF6D00"),
            Color.parseColor("#1976D2"),
        )

        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFE5E5"),
            Color.parseColor("#FFCCCC"),
            Color.parseColor("#FFE5E5"),
            Color.parseColor("#E5E5FF"),
        )

        /**
         * Matched against Calendar.DAY_OF_WEEK in updateFooterInfo, where 1 is Sunday, 3 Tuesday
         * and 5 Thursday.
         */
        val DRAW_DAYS = setOf(3, 5, 1)

        /**
         * Indexed by the number itself, 0 through 33; appendZone falls back to plain digits for
         * any number outside that range.
         */
        val CIRCLED = arrayOf("⓪","①","②","③","④","⑤","⑥","⑦","⑧","⑨","⑩","⑪","⑫","⑬","⑭","⑮","⑯","⑰","⑱","⑲","⑳","㉑","㉒","㉓","㉔","㉕","㉖","㉗","㉘","㉙","㉚","㉛","㉜","㉝")
    }

    /**
     * Key under which DisplayPrefs.load reads this screen's display settings in onCreate.
     */
    override val lotteryKey = "ssq"

    /**
     * Both sets hold pairs of (row index in the displayed list, red number), so the adapter can
     * look up a cell the same way in either set.
     */
    data class ConsecutiveHighlights(
        val rowHighlights: Set<Pair<Int, Int>>,
        val colHighlights: Set<Pair<Int, Int>>
    )

    /**
     * Each array is indexed by ball number, with slot 0 unused: red arrays have 34 slots and blue
     * arrays 17. The hot arrays hold appearance counts and the cold arrays hold draws since the
     * last appearance.
     */
    data class HotColdResult(
        val hotRed: IntArray,
        val hotBlue: IntArray,
        val coldRed: IntArray,
        val coldBlue: IntArray
    )

    protected lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    /**
     * Nullable because findViewById returns null in layouts without blueLineView; every use goes
     * through ?. calls.
     */
    protected var blueLineView: com.example.zoushitu.view.SSQBlueLineView? = null
    /**
     * Set once by the global layout listener; until then realContentWidth and realContentHeight
     * are 0, so setupDisplay must not run.
     */
    protected var isLayoutMeasured = false

    private lateinit var tvCountdown: TextView

    /**
     * Holds items that arrived before measurement; the layout listener clears it before calling
     * setupDisplay, so the items are drawn once.
     */
    protected var pendingData: List<SSQItem>? = null

    protected open val layoutResId: Int = R.layout.activity_ssq
    protected open val styleLabel = "样式1"
    protected open val blueHeaderText: String? = null
    protected open val mergeRedZoneHeader = false
    protected open val mergedRedHeaderText = "红球号码走势"
    protected open val useConsecutiveBg = true
    /**
     * Four entries, indexed by zone: red 1–11, red 12–22, red 23–33, then blue. createHeader and
     * the adapter both index them this way, so overrides must keep that length and order.
     */
    protected open val zoneBackgrounds = intArrayOf(
        Color.parseColor("#FFE5E5"), Color.parseColor("#FFCCCC"),
        Color.parseColor("#FFE5E5"), Color.parseColor("#E5E5FF"))
    protected open val hitTextColors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#E91E63"),
        Color.parseColor("#FF6D00"), Color.parseColor("#1976D2"))
    protected open val headerTextColors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#E91E63"),
        Color.parseColor("#FF6D00"), Color.parseColor("#1976D2"))
    /**
     * Passed to SSQAdapter unchanged; null is allowed.
     */
    protected open val consecutiveHitColor: Int? = null
    /**
     * Minimum row height used only when the row count is chosen automatically; it is converted to
     * pixels with the screen density.
     */
    protected val MIN_ROW_HEIGHT_DP = 26
    /**
     * Upper bound on automatically chosen rows; a positive displayRows setting bypasses it.
     */
    protected val MAX_DISPLAY_ROWS = 40

    /**
     * Size of contentLayout from its first layout pass, in pixels; all row and column sizes in
     * setupDisplay derive from these two values.
     */
    protected var realContentWidth: Int = 0
    protected var realContentHeight: Int = 0

    /**
     * Filled from the API response in loadData; loadBannerImages stores the list in the flipper's
     * tag and compares later calls against it.
     */
    internal var bannerImgs: List<String>? = null
    /**
     * Latest raw list, unsorted, kept so the layout listener can fill the footer if data arrived
     * before measurement.
     */
    protected var rawDataForPool: List<SSQData>? = null

    // loading 遮罩
    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * The order of steps matters here: displayConfig is loaded before the auth check and before
     * applyDisplayConfig reads it, and setContentView must come before any findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        displayConfig = DisplayPrefs.load(this, lotteryKey)
        Log.d(TAG, "✅ 载入显示配置: showMiss=${displayConfig.showMissCount}, showRecommend=${displayConfig.showRecommend}, rows=${displayConfig.displayRows}, title=${displayConfig.titleStyle}, screen=${displayConfig.screenMode}")

        // Returning before setContentView means none of the views or listeners below are created
        // for an unauthorized session.
        if (!checkAuth()) { finish(); return }

        // Fullscreen is set unconditionally here; applyDisplayConfig clears it again in
        // half-screen mode.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(layoutResId)
        setupQrOverlay()

        // 初始化 loading 遮罩
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)

        // tvTime shows the style label, not a time; the clock text goes to tvDate or tvDate_fan.
        tvTime.text = styleLabel
        setupLicenseInfo()

        recyclerView = findViewById(R.id.recyclerView)
        // Vertical scrolling is disabled because setupDisplay sizes rows so that the visible draws
        // fit the frame.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        // Runs after recyclerView is set up and after the date views are found, because it may
        // start the clock on tvDate.
        applyDisplayConfig()

        val contentLayout = findViewById<android.widget.LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removes itself first, so the body runs on the first layout pass only; later
                    // layout changes do not update realContentWidth or realContentHeight.
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = contentLayout.width
                    realContentHeight = contentLayout.height
                    isLayoutMeasured = true
                    // The banner needs realContentHeight, which is known only from this point on.
                    applyBannerConfig()
                    pendingData?.let {
                        pendingData = null
                        setupDisplay(it)
                    }
                    // Fills the footer with raw data if it arrived before measurement; if no data
                    // has arrived yet, onDataLoaded does it later.
                    rawDataForPool?.let { updateFooterInfo(it) }
                }
            }
        )

        blueLineView = findViewById(R.id.blueLineView)
        // The line view receives the list so it can follow its rows; setupDisplay gives it the
        // data separately.
        blueLineView?.setRecyclerView(recyclerView)

        loadData()
        // The countdown starts independently of data loading and layout measurement.
        com.example.zoushitu.util.LotteryCountdownHelper.start(
            this, tvCountdown, com.example.zoushitu.util.LotteryCountdownHelper.LotteryType.SSQ)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with AutoRefreshHelper.schedule in onDataLoaded, which keeps re-running loadData
        // while the screen is open.
        com.example.zoushitu.util.AutoRefreshHelper.cancel()
    }

    /**
     * Half mode gives the banner 35% of the measured content height, for example 378 px of 1080,
     * with weight 0. setupDisplay subtracts the same 0.35 share, so the two factors must stay
     * equal. Other modes hide the banner with height 0. Returns quietly if the layout has no
     * bannerFlipper, and assumes the flipper's parent is a LinearLayout.
     */
    internal fun applyBannerConfig() {
        val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf = displayConfig.screenMode == "half"
        if (isHalf) {
            val h = (realContentHeight * 0.35f).toInt()
            val lp = flipper.layoutParams as android.widget.LinearLayout.LayoutParams
            lp.height = h; lp.weight = 0f
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $h, bannerImgs=${bannerImgs?.size}")
            // 如果 bannerImgs 已有数据，立即加载
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(flipper)
            }
        } else {
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as android.widget.LinearLayout.LayoutParams
            lp.height = 0; lp.weight = 0f
            flipper.layoutParams = lp
        }
    }

    internal fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        // With no URLs, a single dark placeholder is added, and only if the flipper is empty, so
        // repeated calls never stack placeholders.
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val iv = android.widget.ImageView(this)
                iv.setBackgroundColor(Color.parseColor("#1A1A2E"))
                iv.layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                flipper.addView(iv)
            }
            return
        }
        // Once these images show, later calls do not add duplicates; a placeholder or other
        // images are replaced.
        if (flipper.tag == imgs) { Log.d(TAG, "Banner已加载，跳过"); return }
        // Stopping first keeps the flipper from animating while its children are replaced.
        flipper.stopFlipping()
        flipper.removeAllViews()
        // The tag is set before the images load, so a call made while Glide is still fetching is
        // also skipped.
        flipper.tag = imgs
        for (url in imgs) {
            val iv = android.widget.ImageView(this)
            iv.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            flipper.addView(iv)
            // Each image loads asynchronously; black shows while it loads and dark gray if it
            // fails, so a bad URL never leaves an empty slot.
            com.bumptech.glide.Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // A single image stays static; it is not flipping, because stopFlipping already ran above.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Any titleStyle other than "fancy" or "none" falls to the standard title bar. A clock job
     * starts only for the two visible title bars, and "none" starts none.
     */
    private fun applyDisplayConfig() {
        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility      = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.let {
                    it.text = styleLabel
                }
                val fancyClockTv = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = com.example.zoushitu.util.ClockTextHelper.start(this, fancyClockTv)
            }
            "none" -> {
                titleBar?.visibility      = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility      = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                clockJob = com.example.zoushitu.util.ClockTextHelper.start(this, tvDate)
            }
        }

        if (displayConfig.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        val tvRecommendLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        // Only hides the label here; updateFooterInfo sets its visibility again each time data
        // arrives.
        if (!displayConfig.showRecommend) {
            tvRecommendLabel?.visibility = View.GONE
        }

        Log.d(TAG, "✅ 已应用: showRecommend=${displayConfig.showRecommend}, showMiss=${displayConfig.showMissCount}")
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A null license and a license with any status other than "active" both fail.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * Any license type other than "vip" shows the trial label. The expiry is parsed as "yyyy-MM-dd
     * HH:mm:ss" and shown as the date only; if parsing fails, the raw string is shown unchanged.
     */
    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(this)
        val tvType   = findViewById<TextView>(R.id.tvLicenseType)
        val tvExpire = findViewById<TextView>(R.id.tvLicenseExpire)
        if (license != null) {
            if (license.type == "vip") {
                tvType.text = "(VIP)"
                tvType.setTextColor(Color.parseColor("#FFD700"))
            } else {
                tvType.text = "(试用)"
                tvType.setTextColor(Color.parseColor("#FF9800"))
            }
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val displayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val expDate = sdf.parse(license.expire_time)
                tvExpire.text = ":${displayFmt.format(expDate)}"
            } catch (e: Exception) {
                tvExpire.text = ":${license.expire_time}"
            }
        } else {
            tvType.text   = "(未授权)"
            tvType.setTextColor(Color.parseColor("#FF5252"))
            tvExpire.text = ""
        }
    }

    // Shows cached data first, then fetches fresh data, stores it in the cache and shows it if it changed
    @Suppress("UNCHECKED_CAST")
    internal fun loadData() {
        // Gives the private file cache_ssq.json, which is read and rewritten on each load.
        val cacheKey = "ssq"
        lifecycleScope.launch {
            val gson = Gson()
            // A missing file, unreadable JSON or any other read error yields null, so the first
            // run goes straight to the network.
            val cached: List<SSQData>? = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_$cacheKey.json").bufferedReader().readText()
                    val type = TypeToken.getParameterized(List::class.java, SSQData::class.java).type
                    gson.fromJson<List<SSQData>>(json, type)
                } catch (e: Exception) {
                    null
                }
            }
            // Cached draws appear immediately; the fetch below may replace them.
            if (cached != null) onDataLoaded(cached)
            try {
                val fresh = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@SSQActivity)
                    val response = LotteryApi.getSSQCompat(deviceCode, 100)
                    // Set on the IO dispatcher here; onDataLoaded overwrites it on the main thread
                    // with the same list.
                    rawDataForPool = response.list
                    // Banner images are read reflectively; a missing field yields null
                    bannerImgs = try {
                        val field = response.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        field.get(response) as? List<String>
                    } catch (e: Exception) {
                        null
                    }
                    response.list
                }
                // The cache is written before display, so the next start shows these draws even if
                // nothing changed on screen.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_$cacheKey.json", MODE_PRIVATE).bufferedWriter().use {
                        it.write(gson.toJson(fresh))
                    }
                }
                // The fetched banners load whether or not the draws changed.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                }
                // A null cache always differs, so a first fetch is always shown. Otherwise the
                // redraw happens only if the fetched list differs from the cached one under
                // List.equals.
                if (fresh != cached) onDataLoaded(fresh)
            } catch (e: Exception) {
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@SSQActivity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Items are sorted oldest first by issue, because setupDisplay keeps the last N items as the
     * newest rows. Empty data stops here without scheduling an auto refresh.
     */
    private fun onDataLoaded(data: List<SSQData>) {
        val items = data.map { it.toSSQItem() }.sortedBy { it.issue }
        rawDataForPool = data
        if (items.isEmpty()) {
            hideLoading()
            Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            return
        }
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
            // Loads banners only into an empty flipper; the fetch path in loadData handles
            // replacing existing banners.
            if (flipper != null && flipper.childCount == 0) {
                loadBannerImages(flipper)
            }
        }
        if (isLayoutMeasured) {
            setupDisplay(items)
            updateFooterInfo(data)
        } else {
            pendingData = items
            rawDataForPool = data
        }
        // Scheduled on every successful load, including the cached one. Each refresh shows the
        // overlay and reloads, and that reload schedules again.
        AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.SSQ) {
            showLoading("开奖数据更新中…")
            loadData()
        }
    }

    protected open fun updateFooterInfo(rawList: List<SSQData>) {
        // issueNo is a string, so this sort is lexicographic; it matches numeric order only while
        // all issue numbers have the same length. An empty list leaves the footer unchanged.
        val sorted = rawList.sortedByDescending { it.issueNo }
        val latest = sorted.firstOrNull() ?: return
        val isDrawToday = DRAW_DAYS.contains(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
        findViewById<TextView>(R.id.tvDrawToday).visibility =
            if (isDrawToday) View.VISIBLE else View.GONE

        val tvRecommendLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        if (displayConfig.showRecommend) {
            tvRecommendLabel.visibility = View.VISIBLE
            // calculateRecommend takes the last item as the latest draw; the server sends newest first.
            val rawItems = rawList.sortedBy { it.issueNo }.map { it.toSSQItem() }
            val (recommendRed, recommendBlue) = calculateRecommend(rawItems)
            // The next issue number is the latest plus one, zero-padded to the latest's length;
            // for example, "0099" becomes "0100". A non-numeric issue counts as 0, so "abc" yields
            // "001".
            val latestIssue = sorted.firstOrNull()?.issueNo ?: ""
            val latestIssueNum = latestIssue.toIntOrNull() ?: 0
            val nextIssueNum = latestIssueNum + 1
            val nextIssueStr = nextIssueNum.toString().padStart(latestIssue.length, '0')
            val sb = android.text.SpannableStringBuilder()
            val titleStr = "第${nextIssueStr}期推荐  "
            sb.append(titleStr)
            sb.setSpan(
                ForegroundColorSpan(Color.parseColor("#000000")),
                0, titleStr.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            sb.setSpan(
                StyleSpan(Typeface.BOLD),
                0, titleStr.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Recommended reds are split by zone, using the same 1–11, 12–22 and 23–33 ranges as
            // the chart header.
            val zone1 = recommendRed.filter { it in 1..11 }
            val zone2 = recommendRed.filter { it in 12..22 }
            val zone3 = recommendRed.filter { it in 23..33 }
            appendZone(sb, "一区 ", zone1, Color.parseColor("#D32F2F"))
            appendZone(sb, "二区 ", zone2, Color.parseColor("#E91E63"))
            appendZone(sb, "三区 ", zone3, Color.parseColor("#FF6D00"))
            appendZone(sb, "蓝球 ", recommendBlue, Color.parseColor("#1976D2"))
            tvRecommendLabel.text = sb
        } else {
            tvRecommendLabel?.visibility = View.GONE
        }

        val tvPrizeInfo  = findViewById<TextView>(R.id.tvPrizeInfo)
        val tvSalesInfo  = findViewById<TextView>(R.id.tvSalesInfo)
        val tvPrizePool  = findViewById<TextView>(R.id.tvPrizePool)

        if (latest.firstCount ?: 0 > 0) {
            tvPrizeInfo.text = "一等奖${latest.firstCount}注  "
            tvPrizeInfo.visibility = View.VISIBLE
        } else {
            tvPrizeInfo.visibility = View.GONE
        }

        // Dividing by 100,000,000 shows the figure in 亿 units with two decimals; for example,
        // 1,234,000,000 prints as 12.34.
        if (latest.sales > 0) {
            tvSalesInfo.text = String.format(Locale.CHINA, "销售额%.2f亿  ", latest.sales / 100_000_000)
            tvSalesInfo.visibility = View.VISIBLE
        } else {
            tvSalesInfo.visibility = View.GONE
        }

        // A positive pool is shown in the same units as sales; zero or a negative pool shows "--"
        // instead of hiding the view.
        if (latest.prizePool > 0) {
            tvPrizePool.text = String.format(Locale.CHINA, "%.2f亿元", latest.prizePool / 100_000_000)
        } else {
            tvPrizePool.text = "--亿元"
        }
    }

    /**
     * Appends a bold colored label, then the numbers as circled glyphs at 1.2 times the size in
     * the same color, then two spaces. The exclusive-exclusive spans keep later appended text from
     * inheriting these styles. An empty list appends only the label and the spaces.
     */
    private fun appendZone(sb: android.text.SpannableStringBuilder, label: String, nums: List<Int>, color: Int) {
        val labelStart = sb.length
        sb.append(label)
        sb.setSpan(ForegroundColorSpan(color), labelStart, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(StyleSpan(Typeface.BOLD), labelStart, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val numStart = sb.length
        val numStr = nums.joinToString("") { CIRCLED.getOrNull(it) ?: it.toString() }
        sb.append(numStr)
        sb.setSpan(ForegroundColorSpan(color), numStart, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(RelativeSizeSpan(1.2f), numStart, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        sb.append("  ")
    }

    /**
     * Each number scores twice its appearance count plus its current miss, so both frequent and
     * long-absent numbers rank high. The method picks the top two reds per zone and the top two
     * blues, each list sorted ascending. Data must be oldest first, because the last index counts
     * as the latest draw. Empty input returns a fixed default.
     */
    private fun calculateRecommend(data: List<SSQItem>): Pair<List<Int>, List<Int>> {
        if (data.isEmpty()) return listOf(3, 5, 12, 15, 22, 25) to listOf(5, 10)

        val redFreq = IntArray(34)
        val blueFreq = IntArray(17)
        // Never-seen numbers keep data.size as their miss, the largest possible value.
        val redMiss = IntArray(34) { data.size }
        val blueMiss = IntArray(17) { data.size }

        data.forEachIndexed { idx, item ->
            item.red.forEach { r -> if (r in 1..33) { redFreq[r]++; redMiss[r] = data.size - 1 - idx } }
            item.blue.forEach { b -> if (b in 1..16) { blueFreq[b]++; blueMiss[b] = data.size - 1 - idx } }
        }

        val redScores = (1..33).map { n -> n to (redFreq[n] * 2 + redMiss[n]) }
        // sortedByDescending is stable, so ties keep ascending number order and the lower number
        // wins.
        val topRed1 = redScores.filter { it.first in 1..11 }.sortedByDescending { it.second }.take(2)
        val topRed2 = redScores.filter { it.first in 12..22 }.sortedByDescending { it.second }.take(2)
        val topRed3 = redScores.filter { it.first in 23..33 }.sortedByDescending { it.second }.take(2)
        val recommendRed = (topRed1 + topRed2 + topRed3).map { it.first }.sorted()

        val blueScores = (1..16).map { b -> b to (blueFreq[b] * 2 + blueMiss[b]) }
        val topBlue = blueScores.sortedByDescending { it.second }.take(2)
        val recommendBlue = topBlue.map { it.first }.sorted()

        return recommendRed to recommendBlue
    }

    /**
     * Sizes rows, columns and text from the measured content size, then rebuilds the header and
     * adapter. Because each call replaces the adapter and rebuilds the header cells, it can run
     * again on every data refresh.
     */
    protected open fun setupDisplay(allData: List<SSQItem>) {
        val gridWidth  = realContentWidth
        val gridHeight = realContentHeight

        val density = resources.displayMetrics.density

        val titleBarView = findViewById<View>(R.id.titleBar)
        val fancyTitleBarView = findViewById<View>(R.id.fancyTitleBar)
        // A measured height is used when available; before its first layout, a view falls back to
        // 50 dp for the standard bar or 56 dp for the fancy one.
        val titleHeight = when {
            titleBarView.visibility != View.GONE -> {
                if (titleBarView.height > 0) titleBarView.height else (50 * density).toInt()
            }
            fancyTitleBarView?.visibility == View.VISIBLE -> {
                val h = fancyTitleBarView.height
                if (h > 0) h else (56 * density).toInt()
            }
            else -> 0
        }

        val footerHeight = findViewById<View>(R.id.footerBar).let {
            val h = it.height
            if (h > 0) h else (66 * density).toInt()
        }
        // Must match the 0.35 share applied to the flipper in applyBannerConfig, or the grid would
        // overlap or under-fill the banner area.
        val bannerHeight = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val availableH = gridHeight - bannerHeight - titleHeight - footerHeight

        val minRowHeight = (MIN_ROW_HEIGHT_DP * density).toInt()
        // The automatic count fits the minimum row height and reserves 4 rows. For example, 1000
        // px of available height at density 2 gives 1000/52 − 4 = 15 rows, capped at 40. A small
        // or negative result is raised to 1 below.
        val maxVisibleRows = if (displayConfig.displayRows > 0) displayConfig.displayRows else minOf((availableH / minRowHeight) - 4, MAX_DISPLAY_ROWS)
        val actualDataCount = minOf(allData.size, maxVisibleRows).coerceAtLeast(1)
        val displayData = allData.takeLast(actualDataCount)

        // Two rows go to the header and actualDataCount + 2 rows to the data frame. For example,
        // 1000 px and 30 draws give 34 rows of 29 px with a residual of 14 px, which the header
        // absorbs: 72 + 928 = 1000.
        val rows = actualDataCount + 4
        val baseRowH = availableH / rows
        val residual = availableH - baseRowH * rows

        // The issue column takes 4% of the width, clamped between 20 and 60 dp, and the remaining
        // width is split evenly over 33 red and 16 blue columns. For example, width 1920 at
        // density 2 gives a 76 px issue column and cells of about 37.6 px.
        val issueColW = (gridWidth * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        val numCols   = 33 + 16
        val cellW     = (gridWidth - issueColW) / numCols.toFloat()

        val dataTextSize   = baseRowH * 0.92f
        val headerTextSize = baseRowH * 0.62f

        Log.d(TAG, "screen=${gridWidth}x$gridHeight rows=$rows rowH=$baseRowH showMiss=${displayConfig.showMissCount} showRec=${displayConfig.showRecommend}")

        createHeader(headerTextSize, cellW, issueColW, baseRowH, residual)

        // Statistics cover only the displayed rows, so miss counts and highlights change with the
        // row count.
        val hc = calculateHotCold(displayData)
        val cc = calculateConsecutive(displayData)

        val adapter = com.example.zoushitu.adapter.SSQAdapter(
            data          = displayData,
            hotRed        = hc.hotRed,
            hotBlue       = hc.hotBlue,
            coldRed       = hc.coldRed,
            coldBlue      = hc.coldBlue,
            rowHighlights = cc.rowHighlights,
            colHighlights = cc.colHighlights,
            cellTextSizePx = dataTextSize,
            cellWidthPx   = cellW,
            rowHeightPx   = baseRowH,
            issueColumnWidthPx = issueColW,
            zoneBgColors        = zoneBackgrounds,
            zoneHitColors       = hitTextColors,
            showMissCount       = displayConfig.showMissCount,
            consecutiveHitColor = consecutiveHitColor,
            useConsecutiveBg    = useConsecutiveBg
        )

        recyclerView.adapter = adapter
        blueLineView?.setData(displayData)

        // The frame, the list and the line view share one height, so the overlay lines up with the
        // rows. The casts require a LinearLayout parent for the frame and a FrameLayout parent for
        // the other two.
        val dataFrameHeight = (actualDataCount + 2) * baseRowH
        val dataFrameLP = findViewById<android.widget.FrameLayout>(R.id.dataFrame)
            .layoutParams as android.widget.LinearLayout.LayoutParams
        dataFrameLP.height = dataFrameHeight
        dataFrameLP.weight = 0f
        findViewById<android.widget.FrameLayout>(R.id.dataFrame).layoutParams = dataFrameLP

        (recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams).apply {
            height = dataFrameHeight
            recyclerView.layoutParams = this
        }
        blueLineView?.let { lv ->
            (lv.layoutParams as android.widget.FrameLayout.LayoutParams).apply {
                height = dataFrameHeight
                lv.layoutParams = this
            }
        }

        // Posted so the scroll runs after the new adapter and heights have been applied; the
        // delayed invalidate redraws the line view against the scrolled rows.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            blueLineView?.postDelayed({ blueLineView?.invalidate() }, 100)
        }

        hideLoading()
    }

    // ════════════════════════════════════════════════════════
    // 构建表头
    // ════════════════════════════════════════════════════════
    protected open fun createHeader(textSizePx: Float, cellW: Float,
                                     issueW: Int, rowH: Int, residual: Int) {
        // The header takes two rows plus the leftover pixels from the integer row height, so the
        // header and data frame together fill the available height exactly.
        val headerH = rowH * 2 + residual

        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        (headerIssue.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
            width = issueW; height = headerH; weight = 0f
        }
        headerIssue.setIncludeFontPadding(false)
        headerIssue.setPadding(0, 0, 0, 0)
        // 期号表头：白底 + 1px 灰边
        headerIssue.background = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        headerIssue.requestLayout()

        val headerContainer = findViewById<android.widget.LinearLayout>(R.id.headerContainer)
        (headerContainer.getChildAt(1) as android.widget.LinearLayout).let { canvas ->
            (canvas.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                width = 0; weight = 1f
            }
            canvas.requestLayout()
        }

        val posRow = findViewById<android.widget.LinearLayout>(R.id.headerPositionRow)
        // The position row also takes the residual, so the two header rows add up to headerH.
        posRow.layoutParams.height = rowH + residual
        posRow.requestLayout()
        for (i in 0 until posRow.childCount) {
            val child = posRow.getChildAt(i)
            // Only the first four BorderTextView children are styled, which keeps i inside the
            // four-entry color arrays.
            if (child is com.example.zoushitu.view.BorderTextView && i < 4) {
                child.background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(zoneBackgrounds[i])
                    setStroke(1, Color.parseColor("#CCCCCC"))
                }
                child.setTextColor(headerTextColors[i])
            }
        }

        // Hides the second and third zone labels and stretches the first to weight 33, one unit
        // per red number, so a single label spans all red columns.
        if (mergeRedZoneHeader) {
            val btv0 = posRow.getChildAt(0) as? com.example.zoushitu.view.BorderTextView
            val btv1 = posRow.getChildAt(1) as? com.example.zoushitu.view.BorderTextView
            val btv2 = posRow.getChildAt(2) as? com.example.zoushitu.view.BorderTextView
            val btv3 = posRow.getChildAt(3) as? com.example.zoushitu.view.BorderTextView
            btv1?.visibility = View.GONE
            btv2?.visibility = View.GONE
            btv0?.apply {
                (layoutParams as android.widget.LinearLayout.LayoutParams).weight = 33f
                text = mergedRedHeaderText
                setTextColor(headerTextColors[0])
                setTypeface(null, Typeface.NORMAL)
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(zoneBackgrounds[0])
                    setStroke(1, Color.parseColor("#CCCCCC"))
                }
                requestLayout()
            }
            // The blue label changes only in merged mode and only when a subclass supplies
            // blueHeaderText.
            blueHeaderText?.let { t -> btv3?.text = t }
        }

        val headerNumRow = findViewById<android.widget.LinearLayout>(R.id.headerNumberRow)
        headerNumRow.layoutParams.height = rowH
        headerNumRow.requestLayout()

        // Measures "00" at the header size and scales it horizontally to fill 86% of a cell,
        // clamped between 0.25 and 1.5. For example, a 37.6 px cell and a 30 px "00" give a scale
        // of about 1.08.
        val mp = Paint().apply { this.textSize = textSizePx }
        val w00 = mp.measureText("00")
        val targetScaleTo86pct = (cellW * 0.86f) / w00
        val cellZoneScaleX = targetScaleTo86pct.coerceIn(0.25f, 1.5f)

        val posLayouts = intArrayOf(
            R.id.headerZone1, R.id.headerZone2, R.id.headerZone3, R.id.headerBlue)
        val ranges = arrayOf(1..11, 12..22, 23..33, 1..16)

        posLayouts.forEachIndexed { zoneIdx, layoutId ->
            val layout = findViewById<android.widget.LinearLayout>(layoutId)
            // Clearing the zone layouts first keeps repeated calls from adding a second set of
            // number cells.
            layout.removeAllViews()
            for (num in ranges[zoneIdx]) {
                layout.addView(makeHeaderCell(
                    num, textSizePx,
                    scaleX   = cellZoneScaleX,
                    color    = headerTextColors[zoneIdx],
                    bg       = zoneBackgrounds[zoneIdx],   // zone背景
                    darkLeft = (num == ranges[zoneIdx].first)
                ))
            }
        }
    }

    /**
     * Width 0 with weight 1 splits each zone evenly among its numbers. When darkLeft is set, a
     * dark full layer sits under the background layer, which is inset 1 px from the left, leaving
     * a 1 px dark line on that edge.
     */
    protected fun makeHeaderCell(
        number: Int, sizePx: Float, scaleX: Float,
        color: Int, bg: Int, darkLeft: Boolean = false
    ): com.example.zoushitu.view.BorderTextView {
        val colorGrid     = Color.parseColor("#CCCCCC")
        val colorGridDark = Color.parseColor("#333333")
        return com.example.zoushitu.view.BorderTextView(this).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            text = number.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
            setTextColor(color)
            setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.CENTER
            maxLines = 1
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            this.textScaleX = scaleX
            background = if (darkLeft) LayerDrawable(arrayOf(
                GradientDrawable().apply { setColor(colorGridDark) },
                GradientDrawable().apply {
                    setColor(bg)
                    setStroke(1, colorGrid)
                }
            )).apply { setLayerInset(0,0,0,0,0); setLayerInset(1,1,0,0,0) }
            else GradientDrawable().apply {
                setColor(bg); setStroke(1, colorGrid)
            }
        }
    }

    /**
     * Counts appearances per number and records the last index at which each number appeared.
     * Numbers outside 1–33 or 1–16 are ignored, and slot 0 of every array stays 0.
     */
    protected fun calculateHotCold(data: List<SSQItem>): HotColdResult {
        val redFreq = IntArray(34); val blueFreq = IntArray(17)
        val redLastAppear = IntArray(34) { -1 }
        val blueLastAppear = IntArray(17) { -1 }

        data.forEachIndexed { idx, item ->
            item.red.forEach { r -> if (r in 1..33) { redFreq[r]++; redLastAppear[r] = idx } }
            item.blue.forEach { b -> if (b in 1..16) { blueFreq[b]++; blueLastAppear[b] = idx } }
        }

        val lastIssueIndex = data.size - 1

        // 统计全部号码，计算遗漏值 (Missing)
        val coldRed = IntArray(34) { n ->
            if (n == 0) 0 else if (redLastAppear[n] == -1) data.size else (lastIssueIndex - redLastAppear[n])
        }
        val coldBlue = IntArray(17) { n ->
            if (n == 0) 0 else if (blueLastAppear[n] == -1) data.size else (lastIssueIndex - blueLastAppear[n])
        }

        return HotColdResult(redFreq, blueFreq, coldRed, coldBlue)
    }

    /**
     * Marks two kinds of runs of three or more, both for red numbers only: consecutive numbers
     * within one draw, and consecutive draws containing the same number. The sets remove
     * duplicates, so a cell can sit in both sets.
     */
    protected fun calculateConsecutive(data: List<SSQItem>): ConsecutiveHighlights {
        val rowHighlights = mutableSetOf<Pair<Int, Int>>()
        val colHighlights = mutableSetOf<Pair<Int, Int>>()

        data.forEachIndexed { idx, item ->
            val sortedRed = item.red.sorted()
            var i = 0
            while (i < sortedRed.size) {
                var j = i
                // Extends j while the next sorted number is exactly one more; for example, 4, 5, 6
                // forms a run of 3 and is highlighted, while 4, 5 is not.
                while (j + 1 < sortedRed.size && sortedRed[j + 1] == sortedRed[j] + 1) j++
                if (j - i + 1 >= 3) for (k in i..j) rowHighlights.add(idx to sortedRed[k])
                i = j + 1
            }
        }

        for (col in 1..33) {
            val occurrences = mutableListOf<Int>()
            data.forEachIndexed { idx, item -> if (item.red.contains(col)) occurrences.add(idx) }
            // Fewer than three appearances cannot form a run, so those numbers are skipped.
            if (occurrences.size >= 3) {
                var i = 0
                while (i < occurrences.size) {
                    var j = i
                    // The same run search over row indexes; for example, number 12 in rows 3, 4
                    // and 5 adds (3,12), (4,12) and (5,12).
                    while (j + 1 < occurrences.size && occurrences[j + 1] == occurrences[j] + 1) j++
                    if (j - i + 1 >= 3) for (k in i..j) colHighlights.add(occurrences[k] to col)
                    i = j + 1
                }
            }
        }
        return ConsecutiveHighlights(rowHighlights, colHighlights)
    }

    // ════════════════════════════════════════════════════════
    // Loading 动画控制
    // ════════════════════════════════════════════════════════
    internal fun showLoading(hint: String = "数据加载中…") {
        // Sets no alpha here; hideLoading restores alpha to 1 when it finishes, so a reshown
        // overlay is opaque.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    protected fun hideLoading() {
        // Does nothing if the layout has no overlay. Otherwise it fades out over 300 ms, then sets
        // GONE and resets alpha so the next showLoading displays it fully.
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction { overlay.visibility = View.GONE; overlay.alpha = 1f }
            .start()
    }
}

/*
 * Shows a full-screen trend chart for the "pl" lottery: after a license check it loads draws from
 * a private cache file, then from LotteryApi, and draws the newest rows in a non-scrolling
 * RecyclerView under a Pl35LineView, with colored header rows. Drawing needs the measured size of
 * contentLayout, so data that arrives before the first layout waits in pendingData until the
 * layout listener computes column widths. renderData splits the height left after banner, title
 * and footer into rows and builds a fresh adapter with hot and miss counts. onResume rebuilds the
 * adapter from cached sizes when the stored display prefs change.
 */
package com.example.zoushitu.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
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
import com.example.zoushitu.MainActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.Pl35Adapter2
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35LineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 排列3/5 走势图（样式2）
 */
class Pl35Activity2 : BaseLotteryActivity() {

    companion object {
        private const val TAG = "Pl35Activity2"
        private const val LOTTERY_KEY = "pl"
    }

    /**
     * Also names the cache file that loadData reads and writes, cache_pl.json.
     */
    override val lotteryKey: String = LOTTERY_KEY

    // ── 0. 鉴权 ──────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an active local license the user is sent to MainActivity and this activity
        // finishes before any layout is set, so no view field is initialised in that case.
        if (!checkAuth()) { finish(); return }

        // Hides the status bar and keeps the screen from sleeping while this activity is in front.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_pl35_2)
        setupQrOverlay()
        // The snapshot is a copy so that onResume can detect later changes to the stored prefs by
        // value.
        lastConfigSnapshot = getDisplayConfig().copy()

        // 拿到 loading 浮层引用，首次加载前显示
        loadingOverlay  = findViewById(R.id.loadingOverlay)
        tvLoadingHint   = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until renderData, an empty list or a failed load with no cache
        // calls hideLoading.
        showLoading("数据加载中…")

        // Order matters: initViews must assign tvDate and recyclerView before applyTitleConfig
        // starts the clock on tvDate and before setupRecyclerView attaches the layout manager;
        // loadData runs last and may finish before layout, in which case its data is parked in
        // pendingData.
        initViews()
        applyTitleConfig()
        applyRecommendConfig()
        setupDateTime()
        setupRecyclerView()
        loadData()
    }

    override fun onResume() {
        super.onResume()
        val fresh = DisplayPrefs.load(this, LOTTERY_KEY)
        // The snapshot is null when onCreate returned early, and then nothing is compared; only a
        // differing config triggers the rebuild below.
        if (lastConfigSnapshot != null && fresh != lastConfigSnapshot) {
            Log.d(TAG, "⚡ 配置变更: $fresh")
            // The new config replaces the current one before the title, recommend row and adapter
            // are reapplied.
            setDisplayConfig(fresh)
            lastConfigSnapshot = fresh.copy()
            applyTitleConfig()
            applyRecommendConfig()
            // adapter is lateinit and only set once renderData has run, so before the first render
            // nothing is rebuilt.
            if (this::adapter.isInitialized) {
                // The list and the hot and cold arrays are taken from the old adapter first,
                // because rebuildAdapter replaces it with one built from the new showMissCount but
                // holding no data.
                val oldData = adapter.currentList
                val (oldHot, oldCold) = adapter.getHotCold()
                rebuildAdapter()
                adapter.setHotCold(oldHot, oldCold)
                if (oldData.isNotEmpty()) {
                    // An empty list is not resubmitted.
                    adapter.submitList(oldData)
                }
            }
        }
    }

    private fun applyTitleConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        // "fancy" shows the alternative bar with its own date view, "none" hides both bars and
        // starts no ClockTextHelper job, and any other value falls back to the plain bar with
        // tvDate.
        when (getDisplayConfig().titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式2"
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
            }
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyBar?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    private fun applyRecommendConfig() {
        findViewById<View>(R.id.recommendRow)?.visibility =
            if (getDisplayConfig().showRecommend) View.VISIBLE else View.GONE
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A missing license and any status other than exactly "active" are both treated as
        // expired.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，返回主页", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, MainActivity::class.java))
            return false
        }
        return true
    }

    // ── 1. 视图引用 ───────────────────────────────────────────────────

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl35LineView
    private lateinit var tvDate: TextView

    /**
     * Header row containers that buildHeaders clears and refills with equal-weight cells;
     * h2Pos1Nums to h2Pos5Nums hold the 0-9 labels of the five positions.
     */
    private lateinit var h2LotteryNums: LinearLayout
    private lateinit var h2DistNums: LinearLayout
    private lateinit var h2Pos1Nums: LinearLayout
    private lateinit var h2Pos2Nums: LinearLayout
    private lateinit var h2Pos3Nums: LinearLayout
    /**
     * Nullable because they are looked up before initViews and are used by showLoading and
     * hideLoading, which tolerate a layout without the overlay.
     */
    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: android.widget.TextView? = null

    private lateinit var h2Pos4Nums: LinearLayout
    private lateinit var h2Pos5Nums: LinearLayout
    /**
     * Replaced on every renderData and rebuildAdapter call; check isInitialized before reading it.
     */
    private lateinit var adapter:     Pl35Adapter2

    // 日期时间每秒刷新
    private val handler = Handler(Looper.getMainLooper())

    // ── 3. 底部信息条 ─────────────────────────────────────────────────
    private var bottomBarHelper: Pl35BottomBarHelper? = null

    // ── 4. 尺寸 ───────────────────────────────────────────────────────
    private var realContentWidth  = 0
    /**
     * Set once by the global layout listener from contentLayout's measured size; isLayoutMeasured
     * tells loadData whether to render now or park the data.
     */
    private var realContentHeight = 0
    private var isLayoutMeasured  = false

    // ── 表头尺寸缓存（重建 Adapter 时复用）─────────────────────────────
    private var cachedRowH        = 0
    /**
     * Row height and text size come from renderData, and the widths from doSetupRecyclerView;
     * rebuildAdapter reuses all of them and does nothing while cachedRowH is still 0.
     */
    private var cachedTextSizePx  = 0f
    private var cachedIssueW      = 0
    private var cachedCellW       = 0f        // 每格宽 = distColumnW / 10
    private var cachedSumSpanW    = 0         // 和值 colspan 宽 = 2 个单位宽
    private var cachedNumContainerW = 0       // 号码容器宽 = 5 个单位宽

    // ── 5. 颜色常量 ───────────────────────────────────────────────────
    private val colorGrid     = Color.parseColor("#E8E8E8")
    /**
     * Used for the 1px left edge of the first cell in each header row, see makeCellBg.
     */
    private val colorGridDark = Color.parseColor("#333333")

    // H2 分布区颜色（按位置循环）
    private val distPl5TextColors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
        Color.parseColor("#7B1FA2"), Color.parseColor("#E65100"), Color.parseColor("#00796B")
    )
    /**
     * Indexed by i % 5 in buildHeaders, so the ten distribution header cells run through these
     * five entries twice.
     */
    private val distPl5BgColors = intArrayOf(
        Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"),
        Color.parseColor("#F3E5F5"), Color.parseColor("#FBE9E7"), Color.parseColor("#E0F2F1")
    )
    // 各位置颜色
    private val posTextColors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
        Color.parseColor("#7B1FA2"), Color.parseColor("#E65100"), Color.parseColor("#00796B")
    )
    /**
     * Indexed by position 0-4, so both arrays must hold at least five entries.
     */
    private val posBgColors = intArrayOf(
        Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"),
        Color.parseColor("#F3E5F5"), Color.parseColor("#FBE9E7"), Color.parseColor("#E0F2F1")
    )

    // ── 6. 数据 ───────────────────────────────────────────────────────
    private var bannerImgs: List<String>? = null

    /**
     * Computed on first use, which happens inside the IO block of loadData.
     */
    private val deviceCode: String by lazy { DeviceUtil.getDeviceCode(this) }
    private var lastConfigSnapshot: DisplayConfig? = null

    private fun rebuildAdapter() {
        // No render has happened yet, so there are no sizes to build an adapter from.
        if (cachedRowH == 0) return
        adapter = Pl35Adapter2(this, cachedTextSizePx, cachedCellW,
            cachedRowH, cachedIssueW, cachedNumContainerW, cachedSumSpanW,
            getDisplayConfig().showMissCount)
        recyclerView.adapter = adapter
        Log.d(TAG, "rebuildAdapter → showMissCount=${getDisplayConfig().showMissCount}")
    }


    // ── View 初始化 ───────────────────────────────────────────────────

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        lineView     = findViewById(R.id.lineView)
        tvDate       = findViewById(R.id.tvDate)

        h2LotteryNums = findViewById(R.id.h2_lottery_nums)
        h2DistNums    = findViewById(R.id.h2_dist_nums)
        h2Pos1Nums    = findViewById(R.id.h2_pos1_nums)
        h2Pos2Nums    = findViewById(R.id.h2_pos2_nums)
        h2Pos3Nums    = findViewById(R.id.h2_pos3_nums)
        h2Pos4Nums    = findViewById(R.id.h2_pos4_nums)
        h2Pos5Nums    = findViewById(R.id.h2_pos5_nums)

        // 初始化直选推荐底部栏
        bottomBarHelper = Pl35BottomBarHelper(
            this,
            findViewById<View>(R.id.footerBar),
            this
        )
    }

    private fun setupDateTime() {
        // Re-posts itself every second on the main looper, so the loop runs until onDestroy
        // removes all callbacks from handler.
        val tick = object : Runnable {
            override fun run() {
                updateDateTime()
                handler.postDelayed(this, 1000L)
            }
        }
        handler.post(tick)
    }

    private fun updateDateTime() {
        val now = Calendar.getInstance()
        // Formats are built on each tick; the text is month, day and weekday followed by the hour
        // without a leading zero and minutes, e.g. 3月5日 then the weekday then 9:07.
        val df  = SimpleDateFormat("M月d日 E", Locale.CHINA)
        val tf  = SimpleDateFormat("H:mm", Locale.CHINA)
        tvDate.text = "${df.format(now.time)} ${tf.format(now.time)}"
    }

    private fun setupRecyclerView() {
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)

        // 等内容区布局完成拿到真实宽高后再计算尺寸
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Global layout fires repeatedly; the listener waits for a non-zero size and removes
            // itself, so the setup below runs once, then it sizes the banner, computes column
            // widths and renders any data that loadData parked.
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true

                    applyBannerConfig()
                    doSetupRecyclerView()
                    // 布局测量完成后，若 pendingData 有待渲染数据则立即渲染
                    pendingData?.let {
                        renderData(it)
                        pendingData = null
                    }
                }
            }
        })

        // Vertical scrolling is disabled because renderData sizes the list to exactly fit the rows
        // it shows.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }

        // Keeps the overlay lines in step with the rows whenever the list reports a scroll.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })
    }

    private fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return

        // Half-screen mode gives the banner 35% of the content height, e.g. 1000px of content
        // gives a 350px banner, and renderData subtracts the same amount; any other mode collapses
        // the banner to zero height.
        if (getDisplayConfig().screenMode == "half") {
            val bannerH = (realContentHeight * 0.35f).toInt()

            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerH
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")


            // If the network response has not set bannerImgs yet, loadData loads the images after
            // it arrives.
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(bannerFlipper)
        } else {
            bannerFlipper.visibility = View.GONE
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
        }
    }

    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=${bannerImgs}, childCount=${flipper.childCount}")
        // Without URLs, a single plain placeholder view is added, and only while the flipper is
        // empty, so it never stays blank or collects duplicates.
        if (bannerImgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val iv = ImageView(this)
                iv.setBackgroundColor(Color.parseColor("#1A1A2E"))
                iv.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
                flipper.addView(iv)
            }
            return
        }

        // ViewFlipper 已显示同一组图片时直接复用，无需重新加载；占位图或旧图片则换掉
        if (flipper.tag == bannerImgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Stops flipping and clears old children before adding one CENTER_CROP ImageView per URL,
        // each loaded by Glide with solid placeholder and error colors.
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.tag = bannerImgs

        bannerImgs!!.forEach { url ->
            val iv = ImageView(this)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            flipper.addView(iv)
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // Flipping with fade animations every 4000 ms starts only with at least two images; a
        // single image stays static.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun doSetupRecyclerView() {
        val totalW = recyclerView.width.toFloat()
        // Returns without caching widths if the list has no width yet, and the caches then stay 0.
        if (totalW <= 0f) return

        // Column widths are shares of 65.5 weight units; e.g. a 1310px list gives unitW 20, issue
        // 50px, number container 100px, distribution column 180px, sum span 40px and cellW 18px.
        val totalWeight = 65.5f
        val unitW       = totalW / totalWeight

        // 按权重缓存各列宽度，供表头 / Adapter 使用
        cachedIssueW        = (2.5f * unitW).toInt()
        cachedNumContainerW = (5f * unitW).toInt()
        val distColumnW     = (9f * unitW).toInt()
        cachedSumSpanW      = (2f * unitW).toInt()   // 和值 colspan=2
        // cellW 表示每个分布格的像素宽
        cachedCellW = distColumnW / 10f
    }

    /**
     * Rebuilds every header row from scratch, so calling it on each render does not duplicate
     * cells; because every cell takes equal weight, each cell's width is its container's width
     * divided by the number of cells.
     */
    private fun buildHeaders(
        textSizePx: Float, issueW: Int, numContainerW: Int,
        distColumnW: Int, sumSpanW: Int, posColumnW: Int
    ) {
        // H2: 5 个开奖号位置，每格按位置染色
        h2LotteryNums.removeAllViews()
        // Five position labels, each in its position's text and background colors; only the first
        // cell gets the dark left edge.
        val lotteryLabels = listOf("1", "2", "3", "4", "5")
        lotteryLabels.forEachIndexed { i, label ->
            h2LotteryNums.addView(makeHeaderCell(label, textSizePx * 0.69f, posTextColors[i], posBgColors[i], i==0))
        }

        // H3: 10个0-9格，每格按位置 (0→1→2→3→4) 循环染色
        h2DistNums.removeAllViews()
        for (i in 0..9) {
            // The position index cycles 0-4, so digit 5 uses the same colors as digit 0.
            val posIdx = i % distPl5TextColors.size
            h2DistNums.addView(
                makeHeaderCell(i.toString(), textSizePx * 0.50f, distPl5TextColors[posIdx], distPl5BgColors[posIdx], i==0)
            )
        }

        // 5 个位置的 0-9 表头
        val posContainers = listOf(h2Pos1Nums, h2Pos2Nums, h2Pos3Nums, h2Pos4Nums, h2Pos5Nums)
        // Each of the five containers gets ten digit cells in its own position's colors.
        posContainers.forEachIndexed { posIdx, container ->
            container.removeAllViews()
            for (n in 0..9) {
                container.addView(
                    makeHeaderCell(n.toString(), textSizePx * 0.55f, posTextColors[posIdx], posBgColors[posIdx], n==0)
                )
            }
        }

    }

    private fun makeHeaderCell(text: String, textSizePx: Float, textColor: Int, bgColor: Int, firstInRow: Boolean): TextView {
        return TextView(this).apply {
            // A width of 0 with weight 1 shares the container width equally among all cells.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            // gravity=CENTER + includeFontPadding=false，让文字在格内垂直居中
            gravity = android.view.Gravity.CENTER
            includeFontPadding = false   // 去除字体上下额外留白
            this.text     = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setTextColor(textColor)
            setTypeface(null, Typeface.NORMAL)
            background = makeCellBg(bgColor, firstInRow)
        }
    }

    /**
     * With darkLeft false the cell gets its fill and a 1px grid stroke; otherwise a dark layer
     * sits under the same drawable, which is inset 1px on the left, leaving a 1px dark strip on
     * that edge.
     */
    private fun makeCellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val grey = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return grey
        val dark = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(dark, grey)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    // ═════════════════════════════════════════════════════════════════
    // 数据加载
    // ═════════════════════════════════════════════════════════════════

    /**
     * 加载排列数据
     * - 先读本地缓存即时显示
     * - 再请求网络对比，有新数据才刷新 UI
     * - 无缓存时保持 loading 等网络返回
     * - isLayoutMeasured = false 时数据暂存 pendingData，等布局测量完成后再渲染
     */
    private var pendingData: List<PlData>? = null

    /**
     * Runs on lifecycleScope, so the work stops with the activity; file and network IO switch to
     * Dispatchers.IO and the UI work resumes on the main thread. The AutoRefreshHelper callback
     * shows the overlay and calls it again.
     */
    internal fun loadData() {
        val key = lotteryKey
        lifecycleScope.launch {
            val gson = Gson()

            // ── 1. 读本地缓存 ─────────────────────────────────────────
            val cached: List<PlData>? = withContext(Dispatchers.IO) {
                try {
                    // Any failure, such as a missing file or bad JSON, yields null and is treated
                    // like having no cache.
                    val json = openFileInput("cache_$key.json").bufferedReader().readText()
                    val type = TypeToken.getParameterized(
                        List::class.java, PlData::class.java).type
                    gson.fromJson<List<PlData>>(json, type)
                } catch (e: Exception) { null }
            }

            if (cached != null) {
                // Sorting by issueNo ascending means takeLast in renderData shows the newest
                // issues.
                val sorted = cached.sortedBy { it.issueNo }
                if (sorted.isEmpty()) {
                    hideLoading()
                } else {
                    // 半屏模式下 banner 尚未加载时加载图片
                    if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                        // In half mode the banner is filled here only while the flipper has no
                        // children; with bannerImgs still null, this adds the placeholder.
                        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0) {
                            loadBannerImages(flipper)
                        }
                    }
                    if (isLayoutMeasured) renderData(sorted) else pendingData = sorted
                    // Each render schedules the next refresh.
                    AutoRefreshHelper.schedule(this@Pl35Activity2, AutoRefreshHelper.LotteryType.PL) {
                        showLoading("开奖数据更新中…"); loadData()
                    }
                }
            }
            // 无缓存：保持 showLoading 状态，等网络返回再渲染

            // ── 2. 请求网络 ───────────────────────────────────────────
            try {
                val network = withContext(Dispatchers.IO) {
                    // Requests 50 draws for this device; the banner URLs are read by reflection
                    // from a field named imgs on the response and become null when that field is
                    // missing or is not a List.
                    val resp = LotteryApi.getPlCompat(deviceCode, "pl", 50)
                    try {
                        val field = resp.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = field.get(resp) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }
                    resp.list
                }
                withContext(Dispatchers.IO) {
                    // The fresh list overwrites the cache before the comparison, so the next start
                    // shows it at once.
                    openFileOutput("cache_$key.json", MODE_PRIVATE).bufferedWriter().use {
                        it.write(gson.toJson(network))
                    }
                }
                // 半屏模式下每次请求成功都加载图片，数据未变也加载
                if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                    val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (flipper != null) {
                        // loadBannerImages skips reloading when the URLs are unchanged.
                        loadBannerImages(flipper)
                    }
                }
                // Uses list equality with the cached list; when there was no cache, cached is null
                // and the network list always renders.
                if (network != cached) {
                    val sorted = network.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) {
                        hideLoading()
                    } else {
                        if (isLayoutMeasured) renderData(sorted) else pendingData = sorted
                        AutoRefreshHelper.schedule(this@Pl35Activity2, AutoRefreshHelper.LotteryType.PL) {
                            showLoading("开奖数据更新中…"); loadData()
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are shown only when nothing came from the cache; otherwise the cached
                // chart stays up without a message.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@Pl35Activity2, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════
    // 渲染数据
    // ═════════════════════════════════════════════════════════════════

    private fun renderData(allData: List<PlData>) {
        val density = resources.displayMetrics.density

        // Must match the 35% in applyBannerConfig so the rows fill exactly the space below the
        // banner.
        val bannerH = if (getDisplayConfig().screenMode == "half")
            (realContentHeight * 0.35f).toInt()
        else 0


        // 标题栏高度取实际高度，未布局时用默认值
        val titleH = when (getDisplayConfig().titleStyle) {
            "none"  -> 0
            "fancy" -> { val h = findViewById<View>(R.id.fancyTitleBar).height; if (h > 0) h else (56 * density).toInt() }
            else    -> { val h = findViewById<View>(R.id.titleBar).height; if (h > 0) h else (50 * density).toInt() }
        }

        // footerBar 高度取实际高度，未布局时用默认值
        val footerH = findViewById<View>(R.id.footerBar).height.let { if (it > 0) it else (48 * density).toInt() }

        // E.g. 1000px of content with no banner, a 150px title and a 150px footer leaves 700px for
        // the header and data rows.
        val availableH = realContentHeight - bannerH - titleH - footerH
        val maxDataRows = resolveMaxDataRows(getDisplayConfig().displayRows, availableH, (26 * density).toInt(), 4, 25)
        // At least one row, so totalRows is never below 5; at most the number of draws loaded.
        val dataCount   = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val displayData = allData.takeLast(dataCount)

        // Four extra rows: two for the header and two more inside dataFrame below the data rows.
        // E.g. 700px with 20 rows gives rowH 29 and remainder 4, so the header is 62px and
        // dataFrame 638px, adding back to 700.
        val totalRows = dataCount + 4
        val rowH      = availableH / totalRows
        val remainder = availableH - rowH * totalRows   // 余数分配给表头区

        // 表头区：两行高 + 余数
        findViewById<View>(R.id.headerLayout)?.apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                height = rowH * 2 + remainder; weight = 0f
            }
            requestLayout() }

        // dataFrame：数据行 + 2 行
        findViewById<View>(R.id.dataFrame)?.apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                height = rowH * (dataCount + 2); weight = 0f
            }
            requestLayout() }

        // RecyclerView 固定高度，与 dataFrame 一致
        recyclerView.layoutParams = (recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams).also {
            // Same height as dataFrame, so the list never needs to scroll.
            it.height = rowH * (dataCount + 2)
        }

        // Text fills 92% of the row height, e.g. 29px rows give 26.68px text; the header cells use
        // fractions of this size.
        val textSizePx = rowH * 0.92f

        // Cached so that rebuildAdapter in onResume can recreate the adapter without another
        // render.
        cachedRowH       = rowH
        cachedTextSizePx = textSizePx

        val numContW = cachedNumContainerW
        val sumSpanW = cachedSumSpanW

        // A new adapter on each render picks up the latest showMissCount.
        adapter = Pl35Adapter2(this, textSizePx, cachedCellW, rowH, cachedIssueW, numContW, sumSpanW,
            getDisplayConfig().showMissCount)
        recyclerView.adapter = adapter

        // The line overlay reads rows from the RecyclerView in combined mode and is redrawn after
        // the list lays out the submitted rows.
        lineView.setRecyclerView(recyclerView)
        lineView.isCombinedMode = true

        buildHeaders(textSizePx, cachedIssueW, numContW, 0, sumSpanW, 0)

        // Hot and cold figures cover every loaded draw, not only the rows shown.
        val hotData  = computeHot(allData)
        val coldData = computeCold(allData)

        adapter.setHotCold(hotData, coldData)
        adapter.submitList(displayData)

        lineView.setData(displayData)
        recyclerView.post { lineView.invalidate() }

        // 把开奖数据传入底部栏，直选推荐才能显示
        bottomBarHelper?.setup(allData)

        // 所有块渲染完成，隐藏 loading 遮罩
        hideLoading()
    }

    // ═════════════════════════════════════════════════════════════════
    // hotData / coldData 计算
    // ═════════════════════════════════════════════════════════════════

    // hotData：各位出现总次数
    private fun computeHot(data: List<PlData>): Array<IntArray> {
        // Counts per position and digit across all draws, e.g. three draws with 1 in the first
        // position give hotData[0][1] = 3; digits outside 0-9 and positions beyond the fifth are
        // ignored.
        val hotData = Array(5) { IntArray(10) }
        data.forEach { item ->
            for (pos in 0 until item.numbers.size) {
                if (pos < 5) {
                    val d = item.numbers[pos]
                    if (d in 0..9) hotData[pos][d]++
                }
            }
        }
        return hotData
    }

    // coldData：遗漏期数
    private fun computeCold(data: List<PlData>): Array<IntArray> {
        // lastAppear[pos][d] = 数据中最后出现该号码的行索引
        val lastAppear = Array(5) { IntArray(10) { -1 } }
        // Later rows overwrite earlier ones, so each entry ends as the last index where that digit
        // appeared.
        data.forEachIndexed { idx, item ->
            for (pos in 0 until item.numbers.size) {
                if (pos < 5) {
                    val d = item.numbers[pos]
                    if (d in 0..9) lastAppear[pos][d] = idx
                }
            }
        }
        // A miss count is the number of draws since the last appearance: with 3 draws, a digit
        // last seen at index 0 scores 2, one in the latest draw scores 0, and one never seen
        // scores data.size, 3; empty data gives all zeros.
        val lastIdx  = data.size - 1
        return Array(5) { pos ->
            IntArray(10) { d ->
                if (lastAppear[pos][d] == -1) data.size
                else lastIdx - lastAppear[pos][d]
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════
    // 生命周期清理
    // ═════════════════════════════════════════════════════════════════

    override fun onDestroy() {
        super.onDestroy()
        // Stops the clock tick posted in setupDateTime; the footer helper and the auto refresh are
        // torn down as well, so no reload is started for this screen after it is gone.
        handler.removeCallbacksAndMessages(null)
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()

    }

    // ── 7. Loading 提示 ───────────────────────────────────────────────

    internal fun showLoading(hint: String = "数据加载中…") {
        // Only visibility and text change here; the overlay is fully opaque again because
        // hideLoading resets alpha to 1 after its fade.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        // Does nothing when the layout has no overlay.
        val overlay = loadingOverlay ?: return
        // 淡出后隐藏，并恢复透明度供下次显示
        overlay.animate().alpha(0f).setDuration(300L).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }
}

/*
 * Shows a lottery trend grid on a full-screen, non-scrolling page whose rows are sized to fill the
 * measured screen area. After an auth check, onCreate binds views, applies the title and recommend
 * settings, and registers a one-shot layout listener; loadData first shows the cached JSON, then
 * fetches fresh data and writes it back to the cache. Data that arrives before the layout is
 * measured is held in pendingData, and the layout listener replays it. applyData derives the row
 * height and column widths, rebuilds the adapter and the header cells, and feeds the same trimmed
 * list to both the adapter and the line view. In "half" screen mode a ViewFlipper banner takes
 * part of the height and cycles the images taken from the response.
 */
package com.example.zoushitu.activity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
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
import com.example.zoushitu.adapter.Pl35Style3Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35Style3LineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Pl35Style3Activity : BaseLotteryActivity() {

    /**
     * Also names the cache file, so with "pl" loadData reads and writes cache_pl.json.
     */
    override val lotteryKey = "pl"

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl35Style3LineView
    private lateinit var adapter: Pl35Style3Adapter
    private lateinit var tvDate: TextView
    /**
     * Created in initRecyclerView, given the full list in applyData and destroyed in onDestroy;
     * nullable so those calls are skipped if setup never ran.
     */
    private var bottomBarHelper: Pl35BottomBarHelper? = null
    private var lastConfigSnapshot: DisplayConfig? = null

    /**
     * Containers for the second header row; initHeader clears them and refills them with digit
     * cells on every applyData.
     */
    private lateinit var h2LotteryNums: LinearLayout
    private lateinit var h2DistNums: LinearLayout
    private lateinit var h2Pos1Nums: LinearLayout
    private lateinit var h2Pos2Nums: LinearLayout
    private lateinit var h2Pos3Nums: LinearLayout
    private lateinit var h2Pos4Nums: LinearLayout
    private lateinit var h2Pos5Nums: LinearLayout

    /**
     * The light colour strokes every header cell; the dark one shows as a 1px left edge on cells
     * that open a block.
     */
    private val colorGrid = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")

    /**
     * Nothing is posted here in the shown code, but pending callbacks are cleared in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Read lazily, so the device code is first computed by the network request inside loadData.
     */
    private val deviceCode by lazy { DeviceUtil.getDeviceCode(this) }

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning after finish() stops the layout and data loading from running for an
        // unlicensed device.
        if (!checkAuth()) { finish(); return }

        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_pl35_style3)

        setupQrOverlay()

        // The overlay views must be bound before showLoading, because showLoading uses safe calls
        // and would otherwise do nothing.
        lastConfigSnapshot = displayConfig.copy()
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        // Order matters: bindViews sets tvDate before applyTitleConfig uses it, and
        // initRecyclerView registers the layout listener that later releases data queued by
        // loadData.
        bindViews()
        applyTitleConfig()
        applyRecommendConfig()
        initRecyclerView()
        loadData()
    }

    /**
     * Any titleStyle other than "fancy" or "none" falls through to the normal bar, and a clock is
     * started only for the bar that stays visible.
     */
    private fun applyTitleConfig() {
        val normalBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                normalBar?.visibility = View.GONE
                fancyBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式3"
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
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

    private fun applyRecommendConfig() {
        findViewById<View>(R.id.recommendRow)?.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    /**
     * Only a license whose status is exactly "active" passes; a missing license fails and shows
     * the toast.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license?.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    private fun bindViews() {
        recyclerView  = findViewById(R.id.recyclerView)
        lineView      = findViewById(R.id.lineView)
        tvDate        = findViewById(R.id.tvDate)

        h2LotteryNums = findViewById(R.id.h2_lottery_nums)
        h2DistNums    = findViewById(R.id.h2_dist_nums)
        h2Pos1Nums    = findViewById(R.id.h2_pos1_nums)
        h2Pos2Nums    = findViewById(R.id.h2_pos2_nums)
        h2Pos3Nums    = findViewById(R.id.h2_pos3_nums)
        h2Pos4Nums    = findViewById(R.id.h2_pos4_nums)
        h2Pos5Nums    = findViewById(R.id.h2_pos5_nums)
    }

    /**
     * Sizes the two header rows so they line up with the adapter's columns, using text 6dp smaller
     * than the row text but never under 6dp; with density 2, textPx 40 gives 28px, while textPx 20
     * gives 8px and is raised to 12px.
     */
    private fun initHeader(textPx: Float, colW: Int, mainW: Int, smallW: Int) {
        val density = resources.displayMetrics.density
        val adjustedTextPx = (textPx - 6 * density).coerceAtLeast(6f * density)

        findViewById<View>(R.id.headerIssue)?.let { tv ->
            (tv.layoutParams as? LinearLayout.LayoutParams)?.apply {
                width = colW; weight = 0f
            }
            if (tv is TextView) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedTextPx)
        }

        findViewById<View>(R.id.headerLotteryContainer)?.apply {
            (layoutParams as? LinearLayout.LayoutParams)?.apply {
                width = mainW; weight = 0f
            }
        }

        findViewById<TextView>(R.id.h1_lottery_label)?.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedTextPx)
        }

        findViewById<View>(R.id.headerDistContainer)?.apply {
            (layoutParams as? LinearLayout.LayoutParams)?.apply {
                width = 0; weight = 1f
            }
        }

        findViewById<TextView>(R.id.h1_dist_label)?.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedTextPx)
        }

        // The sum and span headers get the same dark left edge as the first cell of each digit
        // block, so they read as separate columns.
        val sumIds = listOf(R.id.headerSum, R.id.headerSpan)
        sumIds.forEachIndexed { _, id ->
            findViewById<View>(id)?.let { tv ->
                (tv.layoutParams as? LinearLayout.LayoutParams)?.apply {
                    width = smallW; weight = 0f
                }
                // The dark layer fills the cell, and the white layer is inset 1px from the left,
                // so only a 1px dark line shows along the left edge.
                val darkBg = android.graphics.drawable.GradientDrawable().apply { setColor(colorGridDark) }
                val whiteBg = android.graphics.drawable.GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, colorGrid) }
                tv.background = LayerDrawable(arrayOf(darkBg, whiteBg)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
                if (tv is TextView) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedTextPx)
            }
        }

        listOf(R.id.headerPos1Container, R.id.headerPos2Container, R.id.headerPos3Container,
               R.id.headerPos4Container, R.id.headerPos5Container).forEach { id ->
            findViewById<View>(id)?.apply {
                (layoutParams as? LinearLayout.LayoutParams)?.apply {
                    width = 0; weight = 1f
                }
            }
        }

        listOf(R.id.h1_pos1_label, R.id.h1_pos2_label, R.id.h1_pos3_label,
               R.id.h1_pos4_label, R.id.h1_pos5_label).forEach { id ->
            findViewById<TextView>(id)?.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedTextPx)
            }
        }

        // Five lottery cells labelled 1 to 5: positions 1–3 are red and 4–5 are blue, matching the
        // position block colours below.
        h2LotteryNums.removeAllViews()
        for (i in 0..4) {
            val color = if (i < 3) Color.parseColor("#D32F2F") else Color.parseColor("#1976D2")
            h2LotteryNums.addView(makeHeaderCell((i + 1).toString(), color, Color.WHITE, adjustedTextPx, i == 0))
        }
        h2DistNums.removeAllViews()
        // Ten distribution cells for digits 0 to 9; together with the five position blocks this
        // makes the 60 narrow cells that numW is divided by.
        for (i in 0..9) {
            h2DistNums.addView(
                makeHeaderCell(i.toString(), Color.parseColor("#E65100"),
                    Color.parseColor("#FFF3E0"), adjustedTextPx, i == 0)
            )
        }
        val posColors = intArrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#1976D2")
        )
        val posBgs = intArrayOf(
            Color.parseColor("#FFEBEE"), Color.parseColor("#FFEBEE"),
            Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#E3F2FD")
        )
        // Each position block gets digits 0 to 9 in the colour of its index, and only the digit-0
        // cell marks the block's left boundary.
        listOf(h2Pos1Nums, h2Pos2Nums, h2Pos3Nums, h2Pos4Nums, h2Pos5Nums).forEachIndexed { i, container ->
            container.removeAllViews()
            for (j in 0..9) {
                container.addView(
                    makeHeaderCell(j.toString(), posColors[i], posBgs[i], adjustedTextPx, j == 0)
                )
            }
        }
    }


    /**
     * A width of 0 with weight 1 makes the cells share their container's width equally; isFirst
     * switches to the layered background that draws the dark left edge.
     */
    private fun makeHeaderCell(
        text: String,
        textColor: Int,
        bgColor: Int,
        textPx: Float,
        isFirst: Boolean = false
    ): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
            )
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
            setTypeface(null, android.graphics.Typeface.NORMAL)
            includeFontPadding = false
            val whiteBg = android.graphics.drawable.GradientDrawable().apply {
                setColor(bgColor); setStroke(1, colorGrid)
            }
            background = if (!isFirst) whiteBg else {
                val darkBg = android.graphics.drawable.GradientDrawable().apply { setColor(colorGridDark) }
                LayerDrawable(arrayOf(darkBg, whiteBg)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            }
        }
    }

    private fun initRecyclerView() {
        // Vertical scrolling is turned off because applyData sizes the rows so every displayed
        // issue fits on screen.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(false)

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Waits until contentLayout has a non-zero size, then removes itself so it runs once; it
        // stores the size, sizes the banner and replays any data that arrived before measuring.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true
                    applyBannerConfig()
                    isAdapterReady    = true
                    pendingData?.let { applyData(it); pendingData = null }
                }
            }
        })

        // The line view draws over the list, so it is redrawn on every scroll offset change.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        bottomBarHelper = Pl35BottomBarHelper(this, findViewById(R.id.footerBar), this)
    }

    /**
     * Shared by the layout listener and loadData: applyData checks isLayoutMeasured and parks its
     * input in pendingData until the listener has stored the real content size.
     */
    var isLayoutMeasured   = false
    var isAdapterReady     = false
    var pendingData: List<PlData>? = null
    var realContentWidth   = 0
    var realContentHeight  = 0
    /**
     * Filled on the IO thread from the response's imgs field; it becomes null when that field
     * can't be read.
     */
    var bannerImgs: List<String>? = null

    /**
     * In "half" mode the banner takes 35% of the content height (1000px gives 350px); otherwise it
     * is hidden with zero height. The params are reassigned so the change takes effect.
     */
    fun applyBannerConfig() {
        val banner = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf = displayConfig.screenMode == "half"

        if (isHalf) {
            val bannerH = (realContentHeight * 0.35f).toInt()
            (banner.layoutParams as LinearLayout.LayoutParams).apply {
                height = bannerH; weight = 0f
            }.also { banner.layoutParams = it }
            banner.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(banner)
            }
        } else {
            banner.visibility = View.GONE
            (banner.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f
            }.also { banner.layoutParams = it }
        }
    }

    /**
     * Shows a dark placeholder when there are no images, and only if the flipper is still empty;
     * otherwise it rebuilds the flipper unless its tag already equals the image list.
     */
    fun loadBannerImages(banner: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${banner.childCount}")
        if (imgs.isNullOrEmpty()) {
            // 无轮播图，显示默认占位图
            if (banner.childCount == 0) {
                val iv = ImageView(this).apply {
                    setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                banner.addView(iv)
            }
            return
        }
        // 已显示同一组图片时跳过重复加载；占位图或旧图片则换掉
        if (banner.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Stopping and clearing first removes the placeholder or old images before the new set is
        // added.
        banner.stopFlipping()
        banner.removeAllViews()
        banner.tag = imgs
        imgs.forEach { url ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            banner.addView(iv)
            com.bumptech.glide.Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // Auto-flipping with fades every 4000ms starts only when there are at least two images.
        if (banner.childCount > 1) {
            banner.setInAnimation(this, android.R.anim.fade_in)
            banner.setOutAnimation(this, android.R.anim.fade_out)
            banner.flipInterval = 4000
            banner.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${banner.childCount} 张")
        }
    }

    /**
     * Splits the space left after the banner, title and footer into equal rows: the header takes 2
     * rows plus the rounding remainder, and the data frame takes displayCount + 2 rows. Example:
     * actualH 804 with density 2 gives targetRowH 52, so dataRows = 804/52 − 4 = 11; then
     * totalRows = 15, rowH = 53, the header is 106 + 9 = 115 and the frame is 13 × 53 = 689, which
     * adds up to 804.
     */
    fun applyData(allData: List<PlData>) {
        if (!isLayoutMeasured) {
            Log.w(TAG, "布局未测量完成，数据暂存")
            pendingData = allData
            return
        }

        val density = resources.displayMetrics.density

        val bannerH = if (displayConfig.screenMode == "half") {
            (realContentHeight * 0.35f).toInt()
        } else 0

        // Uses the bar's measured height when it has one, and otherwise falls back to 56dp for the
        // fancy bar or 50dp for the normal bar.
        val titleH = when (displayConfig.titleStyle) {
            "none" -> 0
            "fancy" -> findViewById<View>(R.id.fancyTitleBar)?.height?.takeIf { it > 0 } ?: (56 * density).toInt()
            else -> findViewById<View>(R.id.titleBar)?.height?.takeIf { it > 0 } ?: (50 * density).toInt()
        }
        val footerH = findViewById<View>(R.id.footerBar)?.height?.takeIf { it > 0 } ?: (48 * density).toInt()

        val actualH = realContentHeight - bannerH - titleH - footerH
        val targetRowH = (26 * density).toInt()
        // A positive displayRows setting overrides the fitted count, which is capped at 35;
        // displayCount is kept at 1 or more even when actualH is too small.
        val dataRows = if (displayConfig.displayRows > 0) displayConfig.displayRows
            else ((actualH / targetRowH) - 4).coerceAtMost(35)
        val displayCount = minOf(allData.size, dataRows).coerceAtLeast(1)
        // The input is sorted by ascending issueNo, so takeLast keeps the newest issues.
        val trimmedData = allData.takeLast(displayCount)

        val totalRows = displayCount + 4
        val rowH = actualH / totalRows
        val rowHRemainder = actualH - rowH * totalRows

        findViewById<View>(R.id.headerLayout)?.apply {
            (layoutParams as LinearLayout.LayoutParams).also {
                it.height = rowH * 2 + rowHRemainder
                it.weight = 0f
            }
            requestLayout()
        }

        val dataRowsH = (displayCount + 2) * rowH
        findViewById<View>(R.id.dataFrame)?.apply {
            (layoutParams as LinearLayout.LayoutParams).also {
                it.height = dataRowsH
                it.weight = 0f
            }
            requestLayout()
        }

        (recyclerView.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.height = dataRowsH
            recyclerView.layoutParams = it
        }

        // Column weights total 65.5. For a width of 1310 this gives colW 50, mainW 100 and smallW
        // 40, and numW = (1310 − 50 − 100 − 80) / 60 = 18 per digit cell.
        val totalWeight = 2.5f + 5f + 5f + 50f + 2f + 1f
        val colW = (realContentWidth * 2.5f / totalWeight).toInt()
        val mainW = (realContentWidth * 5f / totalWeight).toInt()
        val smallW = (realContentWidth * 2f / totalWeight).toInt()
        val numW = ((realContentWidth - colW - mainW - smallW * 2) / 60f)

        // The row text is 92% of the row height, and initHeader shrinks this further for the
        // header.
        val textPx = rowH * 0.92f

        // A new adapter is built on every call because its cell sizes depend on the freshly
        // computed dimensions; its callback redraws the line view.
        adapter = Pl35Style3Adapter(this, textPx, numW, rowH, colW, mainW, maxOf(smallW, smallW)) {
            lineView.invalidate()
        }
        recyclerView.adapter = adapter

        lineView.setRecyclerView(recyclerView)
        lineView.isCombinedMode = true

        // This runs after the widths are computed so the header columns match the adapter's
        // columns exactly.
        initHeader(textPx, colW, mainW, smallW)

        // Hot and cold digits come from the whole list, not only the trimmed rows on screen.
        val hotList  = computeHotCold(allData, hot = true)
        val coldList = computeHotCold(allData, hot = false)
        adapter.setHotCold(hotList, coldList)
        adapter.submitList(trimmedData)
        lineView.setData(trimmedData)
        // Posted so the line view redraws after the list has laid out its new rows.
        recyclerView.post { lineView.invalidate() }

        bottomBarHelper?.setup(allData)
        runOnUiThread { hideLoading() }
    }

    /**
     * Works in two phases in one coroutine: it shows the cache first, then fetches from the
     * network. Each phase that applies non-empty data schedules an auto-refresh that shows the
     * loading overlay and calls loadData again.
     */
    fun loadData() {
        val key = lotteryKey
        lifecycleScope.launch {
            val gson = Gson()

            // Any failure, such as a missing file or JSON that can't be parsed, yields null, which
            // counts as "no cache".
            val cached: List<PlData>? = withContext(Dispatchers.IO) {
                try {
                    openFileInput("cache_$key.json").bufferedReader().readText()
                        .let { json -> gson.fromJson<List<PlData>>(json, object : TypeToken<List<PlData>>() {}.type) }
                } catch (e: Exception) {
                    null
                }
            }

            if (cached != null) {
                val sortedData = cached.sortedBy { it.issueNo }
                if (sortedData.isEmpty()) {
                    hideLoading()
                } else {
                    // The cache phase reloads the banner only while the flipper is still empty;
                    // the network phase below reloads it on every success.
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val banner = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (banner != null && banner.childCount == 0) {
                            loadBannerImages(banner)
                        }
                    }
                    if (isLayoutMeasured) {
                        applyData(sortedData)
                    } else {
                        // This matches the queue in applyData, and the layout listener picks it up
                        // once it has measured.
                        pendingData = sortedData
                    }
                    AutoRefreshHelper.schedule(this@Pl35Style3Activity, AutoRefreshHelper.LotteryType.PL) {
                        showLoading("开奖数据更新中…"); loadData()
                    }
                }
            }

            try {
                val fresh = withContext(Dispatchers.IO) {
                    // Asks for 50 issues; the IO block returns only response.list after reading
                    // the banner images.
                    val response = LotteryApi.getPlCompat(deviceCode, LOTTERY_KEY, 50)
                    // 提取轮播图
                    try {
                        val imgsField = response.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        bannerImgs = imgsField.get(response) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }
                    response.list
                }
                // Every successful response overwrites the cache, even when it equals the cached
                // list.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_$key.json", Context.MODE_PRIVATE)
                        .bufferedWriter().use { it.write(gson.toJson(fresh)) }
                }
                // 每次请求成功都加载轮播图，数据未变也加载
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val banner = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (banner != null) {
                        loadBannerImages(banner)
                    }
                }
                // Uses List equality against the cached list, so an unchanged result does not
                // rebuild the screen, and in that case only the cache phase has scheduled a
                // refresh.
                if (fresh != cached) {
                    val sortedData = fresh.sortedBy { it.issueNo }
                    if (sortedData.isEmpty()) {
                        hideLoading()
                    } else {
                        if (isLayoutMeasured) {
                            applyData(sortedData)
                        } else {
                            pendingData = sortedData
                        }
                        AutoRefreshHelper.schedule(this@Pl35Style3Activity, AutoRefreshHelper.LotteryType.PL) {
                            showLoading("开奖数据更新中…"); loadData()
                        }
                    }
                }
            } catch (e: Exception) {
                // With a cache already shown, a network failure keeps that display silently; only
                // a first load without cache shows the error.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@Pl35Style3Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * For each of the five positions it counts how often each digit appears. Hot is the most
     * frequent digit and cold the least, and ties go to the lowest digit because the first extreme
     * wins: counts of 3,5,5,... give hot digit 1. Items with too few numbers are skipped for that
     * position.
     */
    private fun computeHotCold(data: List<PlData>, hot: Boolean): List<Int> =
        (0..4).map { col ->
            val freq = IntArray(10) { 0 }
            data.forEach { item -> if (item.numbers.size > col) freq[item.numbers[col]]++ }
            if (hot) (0..9).maxByOrNull { freq[it] } ?: 0
            else     (0..9).minByOrNull { freq[it] } ?: 9
        }

    /**
     * Cancels the bottom bar, posted callbacks and the scheduled auto-refresh, so no refresh calls
     * loadData after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    /**
     * Assigned in onCreate before the first showLoading call.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades out over 300ms, then hides the overlay and restores alpha to 1 so the next showLoading
     * call is visible.
     */
    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    /**
     * LOTTERY_KEY is what is sent to the API, and TAG labels the log lines.
     */
    companion object {
        private const val LOTTERY_KEY = "pl"
        private const val TAG = "Pl35Activity3"
    }
}

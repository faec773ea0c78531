/*
 * Displays a draw-history chart whose rows each hold seven positions, the first six valued 0-9 and
 * the seventh 0-14, with an issue column, two header rows, two statistics rows and a footer bar.
 * onCreate checks the local license, binds the views and waits for the first global layout that
 * has a real size. loadData runs at the same time: it shows the cached list, then fetches fresh
 * data, rewrites the cache and hands the sorted list to setupDisplay. If data arrives before the
 * size is known, it waits in pendingData until the layout listener picks it up. setupDisplay
 * derives every size from the measured content area, builds the header cells, the hot and miss
 * matrices and the adapter, then feeds the overlaid line view. Each non-empty load schedules an
 * automatic refresh that shows the overlay and calls loadData again.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.FrameLayout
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
import com.example.zoushitu.adapter.QxcAdapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.QxcBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QxcLineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds state shared across callbacks: the measured content size, a list waiting for measurement
 * and the latest banner URLs; setupDisplay must not run before the size is known.
 */
class QxcActivity : BaseLotteryActivity() {

    /**
     * Also names the cache file, so this screen reads and writes cache_qxc.json.
     */
    override val lotteryKey: String = "qxc"

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: QxcLineView

    /**
     * Filled from the network response in loadData; loadBannerImages compares it against the
     * flipper tag to decide whether to rebuild.
     */
    var bannerImgs: List<String>? = null

    /**
     * Stay zero until the first global layout with a positive size; setupDisplay and
     * applyBannerConfig compute all heights and widths from them.
     */
    var realContentHeight = 0
    var realContentWidth = 0

    /**
     * Decides whether loaded data is shown at once or parked in pendingData.
     */
    var isLayoutMeasured = false

    /**
     * Holds the latest sorted list that arrived before measurement; the layout listener shows it
     * once and clears it.
     */
    var pendingData: List<QxcData>? = null

    /**
     * Replaced on every setupDisplay call and released in onDestroy.
     */
    private var bottomBarHelper: QxcBottomBarHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Runs before setContentView, so an unlicensed launch never inflates the layout or starts
        // loading.
        if (!checkAuth()) { finish(); return }
        setContentView(R.layout.activity_qxc)

        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // Stays visible until setupDisplay finishes, or until loadData hits the empty or error
        // path.
        showLoading()

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        // tvDate must be bound first, because the default title style starts its clock on it.
        applyTitleConfig()

        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        // Users cannot scroll the list, because rows are sized to fit the screen; only
        // scrollToPosition in setupDisplay moves it.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        lineView.setRecyclerView(recyclerView)

        // Redraws the line view whenever the list moves, including the programmatic scroll to the
        // last row.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Passes that report a zero size leave the listener attached; the first pass with a real
        // size removes it, so the body runs once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    if (w > 0 && h > 0) {
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        realContentWidth = w
                        realContentHeight = h
                        isLayoutMeasured = true

                        // Data that loaded first is shown here, now that the row math has real
                        // dimensions.
                        pendingData?.let {
                            setupDisplay(it)
                            pendingData = null
                        }

                        applyBannerConfig()
                    }
                }
            }
        )

        // Starts loading alongside layout; whichever finishes second triggers the first
        // setupDisplay.
        loadData()
    }

    /**
     * In half mode the banner gets a fixed 35% of the measured content height, for example 1000px
     * gives 350px, the same share setupDisplay subtracts. Any other mode hides it with zero
     * height. Weight is set to 0 so the fixed height is not stretched.
     */
    fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf = displayConfig.screenMode == "half"

        if (isHalf) {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = bannerHeight
            params.weight = 0f
            bannerFlipper.layoutParams = params
            bannerFlipper.visibility = android.view.View.VISIBLE
            android.util.Log.d("QxcActivity", "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            // When the list has not been fetched yet, loadData loads the images itself after the
            // network call.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            bannerFlipper.visibility = android.view.View.GONE
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = 0
            params.weight = 0f
            bannerFlipper.layoutParams = params
        }
    }

    /**
     * An empty or null list leaves one dark placeholder. A new list clears the flipper and adds
     * one center-cropped image per URL. Rotation starts only when two or more images are present.
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        android.util.Log.d("QxcActivity", "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")

        if (bannerImgs.isNullOrEmpty()) {
            // The child-count check stops repeated calls from stacking extra placeholders.
            if (flipper.childCount == 0) {
                val placeholder = android.widget.ImageView(this).apply {
                    setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(placeholder)
            }
            return
        }

        // Banner images are added only once. Later refreshes with the same list leave the
        // existing children in place; a placeholder or a different list is replaced.
        if (flipper.tag == bannerImgs) {
            android.util.Log.d("QxcActivity", "Banner已加载，跳过")
            return
        }
        // Rotation stops before the children are cleared, so it never runs over an empty flipper.
        flipper.stopFlipping()
        flipper.removeAllViews()
        // Records which list built the current children, for the equality check above.
        flipper.tag = bannerImgs

        bannerImgs!!.forEachIndexed { _, url ->
            val imageView = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(imageView)

            // Glide loads each URL into its view, tied to this activity; the view stays black
            // while loading and turns dark gray on failure.
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imageView)

            android.util.Log.d("QxcActivity", "Glide加载图片: $url")
        }

        // A single image stays still; two or more fade in turn every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            android.util.Log.d("QxcActivity", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * "fancy" shows the alternate bar with a clock on tvDate_fan, "none" hides both bars and
     * starts no clock, and any other value shows the normal bar with a clock on tvDate.
     */
    private fun applyTitleConfig() {
        val normalBar = findViewById<android.view.View>(R.id.titleBar)
        val fancyBar = findViewById<android.view.View>(R.id.fancyTitleBar)
        val style = displayConfig.titleStyle

        if (style == "fancy") {
            normalBar?.visibility = android.view.View.GONE
            fancyBar?.visibility = android.view.View.VISIBLE
            findViewById<android.widget.TextView>(R.id.tvFancyStyleInfo)?.text = "样式1"
            clockJob = ClockTextHelper.start(this, findViewById(R.id.tvDate_fan))
        } else if (style == "none") {
            normalBar?.visibility = android.view.View.GONE
            fancyBar?.visibility = android.view.View.GONE
        } else {
            normalBar?.visibility = android.view.View.VISIBLE
            fancyBar?.visibility = android.view.View.GONE
            clockJob = ClockTextHelper.start(this, tvDate)
        }
    }

    /**
     * When recommendations are off, footer children at index 2 and 3 are hidden; the count checks
     * keep shorter footers from going out of range.
     */
    private fun applyRecommendVisibility() {
        if (!displayConfig.showRecommend) {
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) {
                footerBar.getChildAt(2).visibility = android.view.View.GONE
                if (footerBar.childCount > 3) {
                    footerBar.getChildAt(3).visibility = android.view.View.GONE
                }
            }
        }
    }

    /**
     * Cancelling the auto refresh stops its callback from calling loadData after the screen is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }

    /**
     * Returns true only for a stored license whose status is exactly "active"; a missing license
     * or any other status shows a long toast and returns false.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license != null && license.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    /**
     * One coroutine does two passes: the cache for a quick first paint, then the network. File and
     * network work run on the IO dispatcher, and view updates run back on lifecycleScope's main
     * thread. Each pass that shows data also schedules the next refresh.
     */
    fun loadData() {
        val cacheKey = lotteryKey

        lifecycleScope.launch {
            val gson = Gson()

            // A missing file on first launch or unreadable JSON both give null, which is treated
            // as having no cache.
            val cached: List<QxcData>? = withContext(Dispatchers.IO) {
                try {
                    val text = openFileInput("cache_$cacheKey.json").bufferedReader().readText()
                    gson.fromJson(text, TypeToken.getParameterized(List::class.java, QxcData::class.java).type)
                } catch (_: Exception) { null }
            }

            if (cached != null) {
                // Sorting ascending by issueNo puts the newest draw last, which takeLast and the
                // final scroll in setupDisplay rely on.
                val data = cached.sortedBy { it.issueNo }
                if (data.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@QxcActivity, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    // On first launch bannerImgs is still null at this point, so this only puts in
                    // the placeholder; the real images come after the fetch.
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val bf = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (bf != null && bf.childCount == 0) loadBannerImages(bf)
                    }
                    if (isLayoutMeasured) {
                        setupDisplay(data)
                    } else {
                        pendingData = data
                    }
                    // The callback reuses the overlay with an update hint and then reloads
                    // everything through this same method.
                    AutoRefreshHelper.schedule(
                        this@QxcActivity,
                        AutoRefreshHelper.LotteryType.QXC
                    ) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                }
            }

            try {
                val fresh = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@QxcActivity)
                    // Asks for 50 records, identified by this device's code.
                    val resp = LotteryApi.getQxcCompat(deviceCode, 50)
                    // The response type does not expose the banner list, so it is read reflectively
                    try {
                        val f = resp.javaClass.getDeclaredField("imgs")
                        f.isAccessible = true
                        // A missing field or a non-list value leaves bannerImgs null, which later
                        // leads to the placeholder path.
                        bannerImgs = f.get(resp) as? List<String>
                    } catch (_: Exception) { bannerImgs = null }
                    val list = resp.list
                    // The unsorted fetched list replaces the cache in app-private storage, so the
                    // next launch can paint before the network answers.
                    openFileOutput("cache_$cacheKey.json", MODE_PRIVATE)
                        .bufferedWriter().use { it.write(gson.toJson(list)) }
                    list
                }

                // The fetched banners load whether or not the list changed.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val bf2 = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (bf2 != null) loadBannerImages(bf2)
                }
                // Uses list equality, so a fetch identical to the cache leaves the current display
                // and its scheduled refresh alone; with no cache, cached is null and the fresh
                // list is always shown.
                if (fresh != cached) {
                    val data2 = fresh.sortedBy { it.issueNo }
                    if (data2.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@QxcActivity, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured) {
                            setupDisplay(data2)
                        } else {
                            pendingData = data2
                        }
                        AutoRefreshHelper.schedule(
                            this@QxcActivity,
                            AutoRefreshHelper.LotteryType.QXC
                        ) {
                            showLoading("开奖数据更新中…")
                            loadData()
                        }
                    }
                }
            } catch (e: Exception) {
                // With a cache on screen, a network failure is silent and the cached chart stays;
                // the error toast appears only when nothing was shown.
                if (cached == null) {
                    val msg = "网络错误，请检查连接"
                    hideLoading()
                    Toast.makeText(this@QxcActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Example at density 2: the minimum row is 52px. With height 1000, full mode, a 100px header
     * and a 44px footer, availableH is 856. 856/52=16, minus 4 header and stat rows gives 12 data
     * rows. Then rowH is 856/16=53 with remainder 8, and a 50-record list shows its last 12.
     */
    fun setupDisplay(allData: List<QxcData>) {
        val availableWidth = realContentWidth
        val totalHeight = realContentHeight
        val density = resources.displayMetrics.density

        val titleBar = findViewById<android.view.View>(R.id.titleBar)
        val fancyBar = findViewById<android.view.View>(R.id.fancyTitleBar)
        // A bar that has not been laid out yet reports height 0, so a 50dp or 56dp estimate is
        // used; a hidden bar adds nothing.
        val headerH = if (titleBar.visibility != android.view.View.GONE) {
            if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
        } else if (fancyBar?.visibility == android.view.View.VISIBLE) {
            if (fancyBar!!.height > 0) fancyBar.height else (56 * density).toInt()
        } else 0

        val footerBar = findViewById<android.view.View>(R.id.footerBar)
        val footerH = if (footerBar.height > 0) footerBar.height else (22 * density).toInt()

        val bannerH = if (displayConfig.screenMode == "half") {
            (realContentHeight * 0.35f).toInt()
        } else {
            0
        }

        val availableH = totalHeight - bannerH - headerH - footerH

        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()

        val headerRows = 2

        val statRows = 2

        // On very short screens this can go to zero or below; the coerceAtLeast calls below keep
        // at least one data row.
        val autoMaxDataRows = minOf((availableH / minRowHPx) - headerRows - statRows, MAX_DISPLAY_ROWS)

        val configRows = displayConfig.displayRows

        val maxDataRows = if (configRows > 0) {
            // A configured row count can only lower the number of rows, never exceed what fits at
            // the minimum row height.
            minOf(configRows, autoMaxDataRows).coerceAtLeast(1)
        } else {
            autoMaxDataRows.coerceAtLeast(1)
        }

        val dataCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // takeLast keeps the newest records because the list arrives sorted ascending.
        val displayData = allData.takeLast(dataCount)

        val totalDisplayRows = dataCount + headerRows + statRows
        val rowH = availableH / totalDisplayRows
        // Pixels lost to integer division go to the header position row in createHeader, so the
        // rows add up exactly to availableH.
        val remainder = availableH - rowH * totalDisplayRows

        android.util.Log.d("QxcActivity", "★ 配置: rows=$configRows(实际=$dataCount) screen=${displayConfig.screenMode}")

        // The issue column takes 4% of the width, clamped to 20-60dp; at width 1920 and density 2
        // that is 76px, inside the 40-120px range.
        val issueW = (availableWidth * 0.04f).toInt().coerceIn((20*density).toInt(), (60*density).toInt())

        // Six positions of 0-9 plus one of 0-14 give 75 number cells per row
        val numberAreaW = availableWidth - issueW
        // Continuing the example, (1920-76)/75 is about 24.6px per number cell.
        val cellW = numberAreaW / 75f

        // Data text takes 88% of the row height and header text 60%.
        val textSize = 0.88f * rowH
        val headerTextSize = rowH * 0.6f

        createHeader(headerTextSize, cellW, issueW, rowH, remainder)

        // Counts come only from the rows on screen, so hot and miss values describe the visible
        // window.
        val (hotMatrix, coldMatrix) = calculateHotCold(displayData)

        // The adapter's callback redraws the line view so the lines follow any change it reports.
        val adapter = QxcAdapter(
            displayData, hotMatrix, coldMatrix, textSize, cellW, rowH, issueW,
            displayConfig.showMissCount
        ) {
            lineView.invalidate()
        }
        recyclerView.adapter = adapter

        // The bottom bar gets the full list rather than just the displayed rows.
        bottomBarHelper = QxcBottomBarHelper(this, footerBar, this)
        bottomBarHelper?.setup(allData, rowH)

        // The frame and the list cover the data rows plus the two stat rows, while the line view
        // covers only data rows, so lines never reach the stat rows; in the example these are
        // 742px and 636px.
        val dataFrameH = rowH * (dataCount + statRows)

        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val dfParams = dataFrame.layoutParams as LinearLayout.LayoutParams
        dfParams.height = dataFrameH
        dfParams.weight = 0f
        dataFrame.layoutParams = dfParams

        val rvParams = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvParams.height = dataFrameH
        recyclerView.layoutParams = rvParams

        val lvParams = lineView.layoutParams as FrameLayout.LayoutParams
        lvParams.height = rowH * dataCount
        lineView.layoutParams = lvParams

        // The first post scrolls after the new layout params take effect. The nested post hands
        // data to the line view only once that scroll has been laid out, so it draws against the
        // final row positions.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        hideLoading()
    }

    /**
     * The two header rows together take 2·rowH+remainder; the position row absorbs the remainder,
     * for example 61px and 53px when rowH is 53 and the remainder is 8.
     */
    private fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        val headerH = rowH * 2 + remainder
        findViewById<TextView>(R.id.headerIssue).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueW
                height = headerH
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(android.graphics.Color.WHITE)
                setStroke(1, android.graphics.Color.parseColor("#AAAAAA"))
            }
            requestLayout()
        }

        // Expects the second child of headerContainer to be a LinearLayout; width 0 with weight 1
        // lets it fill the space beside the issue column.
        val headerMiddleLayout = findViewById<LinearLayout>(R.id.headerContainer).getChildAt(1) as LinearLayout
        headerMiddleLayout.layoutParams = (headerMiddleLayout.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0
            weight = 1f
        }
        headerMiddleLayout.requestLayout()

        val positionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        positionRow.layoutParams.height = rowH + remainder
        positionRow.requestLayout()

        val numberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        numberRow.layoutParams.height = rowH
        numberRow.requestLayout()

        val testPaint = android.graphics.Paint().apply {
            this.textSize = textSizePx
            typeface = android.graphics.Typeface.DEFAULT
        }

        val measuredSingle = testPaint.measureText("0")
        val measuredDouble = testPaint.measureText("14")

        val targetSingleWidth = cellW * 0.88f
        // textScaleX squeezes or widens glyphs so a digit fills 88% of a cell, clamped to 0.3-2.0;
        // for a 24.6px cell the target is about 21.6px, so a "0" measuring 18px gets scale 1.2.
        val textScaleX1 = (targetSingleWidth / measuredSingle).coerceIn(0.3f, 2.0f)

        val targetDoubleWidth = cellW * 0.88f
        val textScaleX2 = (targetDoubleWidth / measuredDouble).coerceIn(0.3f, 2.0f)

        val positionColors = POSITION_COLORS
        val positionBgColors = POSITION_BG_COLORS

        val headers = listOf(
            findViewById<LinearLayout>(R.id.header1),
            findViewById<LinearLayout>(R.id.header2),
            findViewById<LinearLayout>(R.id.header3),
            findViewById<LinearLayout>(R.id.header4),
            findViewById<LinearLayout>(R.id.header5),
            findViewById<LinearLayout>(R.id.header6),
            findViewById<LinearLayout>(R.id.header7)
        )

        headers.forEachIndexed { index, layout ->
            layout.removeAllViews()

            // Index 6 is the 0-14 position, giving 15 cells against 10 for the others; each cell
            // has weight 1, so it takes an equal share of its layout.
            val maxNum = if (index == 6) 14 else 9
            for (i in 0..maxNum) {
                // Two-digit labels use the scale measured on "14", so they fit the same width as
                // single digits.
                val scaleXValue = if (i >= 10) textScaleX2 else textScaleX1

                val cell = makeHeaderCell(
                    number = i,
                    sizePx = textSizePx,
                    scaleX = scaleXValue,
                    textColor = positionColors[index],
                    bgColor = positionBgColors[index],
                    isFirst = (i == 0)
                )
                layout.addView(cell)
            }
        }
    }

    /**
     * Builds one header label that fills its row's height and has weight 1, with px text size, no
     * font padding and the given horizontal scale.
     */
    private fun makeHeaderCell(
        number: Int,
        sizePx: Float,
        scaleX: Float,
        textColor: Int,
        bgColor: Int,
        isFirst: Boolean = false
    ): BorderTextView {
        val borderColor = Color.parseColor("#CCCCCC")
        val darkColor = Color.parseColor("#333333")

        return BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                -1,
                1f
            )

            text = number.toString()
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
            setTextColor(textColor)
            setTypeface(null, Typeface.NORMAL)
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)

            setBorderAndBackground(bgColor)

            this.textScaleX = scaleX

            val themeItem = android.graphics.drawable.GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, borderColor)
            }

            // The first cell of each position gets a dark 1px left edge as a separator
            background = if (isFirst) {
                android.graphics.drawable.LayerDrawable(
                    arrayOf(
                        android.graphics.drawable.GradientDrawable().apply {
                            setColor(darkColor)
                        },
                        themeItem
                    )
                ).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else {
                themeItem
            }
        }
    }

    /**
     * Counts, per position and digit, how often the digit appears in the given rows, and records
     * the row index where it last appeared; values outside a position's range are skipped, so they
     * can never index past the arrays.
     */
    private fun calculateHotCold(data: List<QxcData>): HotColdNumbers {
        val maxDigits = intArrayOf(9, 9, 9, 9, 9, 9, 14)
        val hot = Array(7) { IntArray(maxDigits[it] + 1) { 0 } }
        val lastAppear = Array(7) { IntArray(maxDigits[it] + 1) { -1 } }

        data.forEachIndexed { row, item ->
            for (col in 0 until 7) {
                val n = item.numbers[col].toInt()
                if (n in 0..maxDigits[col]) {
                    hot[col][n]++
                    lastAppear[col][n] = row
                }
            }
        }

        // Miss count: rows since the digit last appeared, or the whole range if it never did
        val lastRow = data.size - 1
        val cold = Array(7) { col ->
            IntArray(maxDigits[col] + 1) { num ->
                if (lastAppear[col][num] == -1) data.size else lastRow - lastAppear[col][num]
            }
        }

        return HotColdNumbers(hot, cold)
    }

    /**
     * Both matrices are indexed [position][digit], with seven rows of 10 entries and a last row of
     * 15.
     */
    data class HotColdNumbers(
        val hotMatrix: Array<IntArray>,
        val coldMatrix: Array<IntArray>
    )

    /**
     * The automatic refresh passes its own hint; other callers get the default loading text.
     */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades out over 300 ms, then hides the overlay and resets alpha to 1 so the next showLoading
     * shows it fully opaque; before binding, the null overlay makes this do nothing.
     */
    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = android.view.View.GONE
            overlay.alpha = 1f
        }.start()
    }

    /**
     * The color arrays are indexed by position 0-6 and give the header text and cell colors;
     * backgrounds alternate white and blue, with purple for the seventh position.
     */
    companion object {
        const val COLOR_BLUE_BG = "#E3F2FD"
        const val COLOR_PURPLE_BG = "#F3E5F5"
        const val COLOR_WHITE_BG = "#FFFFFF"
        private const val LOTTERY_KEY = "qxc"
        /**
         * Caps data rows at 40 however much space is free; the minimum row height is in dp and is
         * converted with the screen density in setupDisplay.
         */
        private const val MAX_DISPLAY_ROWS = 40
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val TAG = "QxcActivity"

        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2"),
            Color.parseColor("#E91E63"),
            Color.parseColor("#FF6F00")
        )

        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor(COLOR_WHITE_BG),
            Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_WHITE_BG),
            Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_WHITE_BG),
            Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_PURPLE_BG)
        )
    }
}

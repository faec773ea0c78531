/*
 * Shows a full-screen, non-scrolling trend chart of five-position lottery draws, but only after
 * finding a stored license whose status is active. loadData reads a cached JSON list and then
 * refreshes it from LotteryApi, sorting by issueNo and passing the list to applyData. applyData
 * parks the list in pendingData until a one-shot layout listener records the content size. It then
 * splits the height between title, optional banner, a two-row header, data rows and footer, and
 * splits the width into fixed issue, number, sum and span columns plus a 60-column digit grid,
 * building the adapter and header with the same widths. The line overlay, hot and cold digits and
 * bottom bar are fed from that list, and each successful load schedules an automatic refresh that
 * runs loadData again.
 */
package com.example.zoushitu.activity

import android.annotation.SuppressLint
import android.content.Context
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
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.core.graphics.toColorInt
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.Pl35Style5Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35LineView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlin.io.readText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Pl35Style5Activity : BaseLotteryActivity() {
    /**
     * Also names the JSON cache file that loadData reads and writes, cache_pl.json.
     */
    override val lotteryKey = "pl"

    companion object {
        private const val TAG = "Pl35Activity5"; private const val LOTTERY_KEY = "pl"
    }

    private lateinit var recyclerView: RecyclerView;
    private lateinit var lineView: Pl35LineView;
    private lateinit var tvDate: TextView
    private lateinit var h2LotteryNums: LinearLayout;
    private lateinit var h2DistNums: LinearLayout
    private lateinit var h2Pos1Nums: LinearLayout;
    private lateinit var h2Pos2Nums: LinearLayout
    private lateinit var h2Pos3Nums: LinearLayout;
    private lateinit var h2Pos4Nums: LinearLayout
    private lateinit var h2Pos5Nums: LinearLayout
    // ✅ 加载层控件
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private lateinit var adapter: Pl35Style5Adapter
    private lateinit var lastConfigSnapshot: DisplayConfig
    internal var isAdapterReady = false;
    /**
     * Holds a list that arrived before the content area was measured; the global layout listener
     * or setupAdapter replays it through applyData and then clears it.
     */
    internal var pendingData: List<PlData>? = null
    /**
     * Width and height of contentLayout in pixels, recorded once by the first layout pass where
     * both sides are non-zero; applyData and applyBannerConfig size everything from them.
     */
    internal var realContentWidth = 0;
    internal var realContentHeight = 0
    /**
     * Gate for applyData: while false, incoming data is parked in pendingData instead of being
     * laid out against zero sizes.
     */
    internal var isLayoutMeasured = false
    /**
     * Light colour used as the 1px stroke around every header cell.
     */
    private val colorGrid = "#E8E8E8".toColorInt()
    /**
     * Dark fill that shows through as a 1px left edge on cells built with darkLeft and on the sum
     * and span headers.
     */
    private val colorGridDark = "#333333".toColorInt()
    /**
     * Main-thread handler whose queued callbacks and messages are all cleared in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Computed on first use and then reused for every API request.
     */
    private val deviceCodeValue by lazy { DeviceUtil.getDeviceCode(this) }
    internal fun getDeviceCode(): String = deviceCodeValue
    private var bottomBarHelper: Pl35BottomBarHelper? = null
    /**
     * Banner image URLs read from the latest API response; null when that response has no readable
     * imgs field.
     */
    internal var bannerImgs: List<String>? = null

    /**
     * Order matters here. The license check runs before any layout is inflated, so an expired
     * license finishes without building the screen. The loading overlay is bound before
     * showLoading touches it, and views are bound before initRecyclerView and the title clock use
     * them. loadData comes last, after the layout listener that releases parked data is installed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!checkAuth()) {
            finish(); return
        }
        // Hides the status bar and keeps the display on while this screen is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_pl35_style5)
        setupQrOverlay()   // ✅ 二维码绑定
        // Keeps a copy of the configuration as it stood when the screen was built.
        lastConfigSnapshot = displayConfig.copy()
        // ✅ 绑定加载层
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")
        bindViews();
        initRecyclerView()
        applyTitleConfig()
        applyRecommendConfig()
        loadData()
    }

    /**
     * Picks one of three title layouts from titleStyle. fancy shows the decorated bar with its own
     * clock, none hides both bars, and any other value shows the plain bar with a clock on tvDate.
     * applyData later reads the height of the chosen bar when it budgets rows.
     */
    private fun applyTitleConfig() {
        val titleBar = findViewById<View?>(R.id.titleBar)
        val fancyTitle = findViewById<View?>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitle?.visibility = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式5"
                // ✅ 花版时钟
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
            }

            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitle?.visibility = View.GONE
            }

            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitle?.visibility = View.GONE
                // ✅ 普通版时钟
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * The recommend row takes part in layout only when showRecommend is true; otherwise it is
     * GONE.
     */
    private fun applyRecommendConfig() {
        findViewById<View?>(R.id.recommendRow)?.visibility =
            if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    /**
     * Returns true only for a stored license whose status is exactly active. A missing license or
     * any other status shows a long toast and returns false, which makes onCreate finish.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license != null && license.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show(); return false
    }

    /**
     * Must run before initRecyclerView and applyTitleConfig, which read these lateinit fields.
     */
    private fun bindViews() {
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView);
        tvDate = findViewById(R.id.tvDate)
        h2LotteryNums = findViewById(R.id.h2_lottery_nums);
        h2DistNums = findViewById(R.id.h2_dist_nums)
        h2Pos1Nums = findViewById(R.id.h2_pos1_nums);
        h2Pos2Nums = findViewById(R.id.h2_pos2_nums)
        h2Pos3Nums = findViewById(R.id.h2_pos3_nums);
        h2Pos4Nums = findViewById(R.id.h2_pos4_nums)
        h2Pos5Nums = findViewById(R.id.h2_pos5_nums)
    }

    @SuppressLint("UseKtx")
    private fun initHeader(textSizePx: Float, issueW: Int, numContainerW: Int, sumSpanW: Int) {
        val density = resources.displayMetrics.density
        // Header text is the row text size minus 6dp, with a floor of 6dp. For example, 47.84px
        // row text at density 2 gives 35.84px, while 10px row text gives the 12px floor.
        val headerSize = (textSizePx - 6f * density).coerceAtLeast(6f * density)

        // ✅ issueW 写入表头的期号列
        listOf(R.id.headerIssue).forEach { id ->
            val v = findViewById<View>(id) ?: return@forEach
            (v.layoutParams as? LinearLayout.LayoutParams)?.apply { width = issueW; weight = 0f }
            if (v is TextView) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize)
        }
        // ✅ numContainerW 写入开奖号码容器
        listOf(R.id.headerLotteryContainer).forEach { id ->
            val v = findViewById<View>(id) ?: return@forEach
            (v.layoutParams as? LinearLayout.LayoutParams)?.apply { width = numContainerW; weight = 0f }
        }
        // ✅ 开奖号码标签字号
        findViewById<TextView>(R.id.h1_lottery_label)?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            headerSize
        )

        // ✅ 分布和位置列 weight=1 自动等分剩余
        listOf(R.id.headerDistContainer).forEach { id ->
            val v = findViewById<View>(id) ?: return@forEach
            (v.layoutParams as? LinearLayout.LayoutParams)?.apply { width = 0; weight = 1f }
        }
        findViewById<TextView>(R.id.h1_dist_label)?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            headerSize
        )


        listOf(R.id.headerSum, R.id.headerSpan).forEach { id ->
            val v = findViewById<View>(id) ?: return@forEach

            (v.layoutParams as? LinearLayout.LayoutParams)?.apply {
                // Sum and span headers share a single width value.
                width = sumSpanW
                weight = 0f
            }

            // Two-layer background: layer 0 is a dark fill and layer 1 is inset 1px from the left,
            // so a 1px dark line shows on the left edge of the sum and span headers.
            v.background = LayerDrawable(
                arrayOf(
                    // 底层：深色边框底
                    GradientDrawable().apply {
                        setColor(colorGridDark)
                    },
                    // 上层：白色内容（左侧 inset 出 1px 深色边）
                    GradientDrawable().apply {
                        setColor(Color.WHITE)
                        setStroke(1, colorGrid)
                    }
                )
            ).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, 1, 0, 0, 0)
            }

            if (v is TextView) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize)
            }
        }

        listOf(
            R.id.headerPos1Container, R.id.headerPos2Container, R.id.headerPos3Container,
            R.id.headerPos4Container, R.id.headerPos5Container
        ).forEach { id ->
            val v = findViewById<View>(id) ?: return@forEach
            (v.layoutParams as? LinearLayout.LayoutParams)?.apply { width = 0; weight = 1f }
        }
        listOf(
            R.id.h1_pos1_label,
            R.id.h1_pos2_label,
            R.id.h1_pos3_label,
            R.id.h1_pos4_label,
            R.id.h1_pos5_label
        ).forEach { id ->
            findViewById<TextView>(id)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize)
        }

        // Five cells numbered 1 to 5 under the winning-number label; only the first gets the dark
        // left edge.
        h2LotteryNums.removeAllViews()
        repeat(5) { i ->
            h2LotteryNums.addView(
                makeHeaderCell(
                    "${i + 1}",
                    "#333333".toColorInt(),
                    "#FFFFFF".toColorInt(),
                    headerSize,
                    darkLeft = i == 0
                )
            )
        }
        h2DistNums.removeAllViews()
        // Ten digit cells 0 to 9 for the distribution group, again with the dark edge only on 0.
        repeat(10) { i ->
            h2DistNums.addView(
                makeHeaderCell(
                    "$i",
                    "#1565C0".toColorInt(),
                    "#E3F2FD".toColorInt(),
                    headerSize,
                    darkLeft = i == 0
                )
            )
        }
        // Per-position text colours: positions 1 to 3 share one colour and positions 4 and 5 share
        // another. pb holds the matching backgrounds at the same index.
        val pc = intArrayOf(
            "#D32F2F".toColorInt(),
            "#D32F2F".toColorInt(),
            "#D32F2F".toColorInt(),
            "#1976D2".toColorInt(),
            "#1976D2".toColorInt()
        )
        val pb = intArrayOf(
            "#FFEBEE".toColorInt(),
            "#FFEBEE".toColorInt(),
            "#FFEBEE".toColorInt(),
            "#E3F2FD".toColorInt(),
            "#E3F2FD".toColorInt()
        )
        for ((i, layout) in listOf(
            h2Pos1Nums,
            h2Pos2Nums,
            h2Pos3Nums,
            h2Pos4Nums,
            h2Pos5Nums
        ).withIndex()) {
            layout.removeAllViews();
            // Each position gets digits 0 to 9, so the grid has 10 distribution columns plus 50
            // position columns, which are the 60 columns that gridColW divides.
            repeat(10) { n ->
                layout.addView(
                    makeHeaderCell(
                        "$n",
                        pc[i],
                        pb[i],
                        headerSize,
                        darkLeft = n == 0
                    )
                )
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun makeHeaderCell(
        text: String,
        color: Int,
        bgColor: Int,
        textSize: Float,
        darkLeft: Boolean = false
    ): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            this.text = text; gravity = Gravity.CENTER
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface(null, Typeface.NORMAL); includeFontPadding = false
            background = GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, colorGrid)
            }.let { white ->
                if (!darkLeft) {
                    // The cast gives both branches of the if the common Drawable type needed for
                    // the background assignment.
                    white as Drawable
                } else {
                    // ✅ darkLeft=true：外层深色底，内层左移1px显示内容区
                    LayerDrawable(
                        arrayOf(
                            GradientDrawable().apply {
                                setColor(colorGridDark)
                            },  // [0] 深色底
                            white                              // [1] 内容区
                        )
                    ).apply {
                        setLayerInset(0, 0, 0, 0, 0)  // 外层全覆盖
                        setLayerInset(
                            1,
                            1,
                            0,
                            0,
                            0
                        ) // 内层左侧缩1px → 露出1px深色左边框
                    }
                }
            }
        }
    }

    /**
     * Sets up a list that does not scroll, installs a one-shot global layout listener and a scroll
     * listener, and creates the bottom bar helper that applyData later fills.
     */
    private fun initRecyclerView() {
        // 行数由布局计算决定，禁止纵向滚动
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(false)
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // 等内容区测量出真实宽高后再应用 Banner 和暂存数据
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                // Layout passes with a zero side are ignored. The first pass with both sides
                // positive removes the listener, so the sizes are recorded only once; it then sets
                // up the banner and replays any parked data.
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    applyBannerConfig()
                    isAdapterReady = true
                    // applyData runs before pendingData is cleared; since isLayoutMeasured is
                    // already true, it lays the data out instead of parking it again.
                    pendingData?.let {
                        applyData(it)
                        pendingData = null
                    }
                }
            }
        })
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // lineView is handed this RecyclerView in applyData, and it is redrawn after every
                // scroll callback.
                lineView.invalidate()
            }
        })
        bottomBarHelper = Pl35BottomBarHelper(this, findViewById<View>(R.id.footerBar), this)
    }

    /**
     * In half screen mode the banner takes 35% of the measured content height (for example, 1600px
     * gives 560px) and loads images if URLs are known. Any other mode hides the banner and zeroes
     * its height. applyData subtracts the same 35% figure, so the two must change together.
     */
    internal fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            val height = (realContentHeight * 0.35f).toInt()
            (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                this.height = height; weight = 0f
            }.also { flipper.layoutParams = it }
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $height, bannerImgs=${bannerImgs?.size}")
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            flipper.visibility = View.GONE
            (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0; weight =
                0f
            }.also { flipper.layoutParams = it }
        }
    }

    /**
     * Fills the flipper from bannerImgs. With no URLs it adds a dark placeholder, but only into an
     * empty flipper; otherwise it rebuilds the children unless the tag already holds an equal
     * list.
     */
    internal fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(
            TAG,
            "loadBannerImages 调用, imgs=${imgs}, childCount=${flipper.childCount}"
        )
        // ✅ 无图片时放纯色占位
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                flipper.addView(ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                })
            }
            return
        }
        // A flipper already showing these images means the banner is already built; returning
        // avoids adding duplicate images on repeated calls. A placeholder or other images are
        // replaced.
        if (flipper.tag == imgs) {
            Log.d(TAG, "Banner已加载，跳过"); return
        }
        // Flipping is stopped before the children are cleared, and it is restarted below only when
        // there is more than one image.
        flipper.stopFlipping()
        flipper.removeAllViews()
        // Tagging the flipper with the list lets the equality check above skip the rebuild when
        // the same URLs arrive again, for example after a refresh returns unchanged banners.
        flipper.tag = imgs
        imgs.forEach { url ->
            flipper.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }.also {
                // Glide shows black while loading and grey on failure; the request is bound to
                // this activity's lifecycle.
                Glide.with(this).load(url).placeholder(android.R.color.black)
                    .error(android.R.color.darker_gray).into(it)
                Log.d(TAG, "Glide加载图片: $url")
            })
        }
        // ✅ 只有多张才轮播
        if (flipper.childCount > 1) {
            flipper.inAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
            flipper.outAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
            // Each image stays for 4000 ms before the fade to the next.
            flipper.setFlipInterval(4000);
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Sizes an adapter from the RecyclerView's own size and a fixed 35 rows, each at least 16dp,
     * and returns early while the view has no size. Column widths use the same 65.5 weight split
     * as applyData.
     */
    private fun setupAdapter() {
        val totalW = recyclerView.width;
        val availableH = recyclerView.height
        if (totalW == 0 || availableH == 0) return
        val density = resources.displayMetrics.density
        val totalRows = 35;
        // For example, a height of 700px at density 2 gives 700 / 35 = 20px per row, which is
        // raised to the 32px floor.
        val rowH = (availableH / totalRows).coerceAtLeast((16 * density).toInt())
        // The weights sum to 65.5: issue takes 2.5, the number block 5, sum and span 2 each, and
        // the grid receives whatever those four fixed columns leave.
        val totalWeight = 2.5f + 5f + 2f + 2f + 2f + 50f + 2f
        val issueW = (totalW * 2.5f / totalWeight).toInt()
        val numContainerW = (totalW * 5f / totalWeight).toInt()
        val sumW = (totalW * 2f / totalWeight).toInt();
        val spanW = (totalW * 2f / totalWeight).toInt()
        val fixedW = issueW + numContainerW + sumW + spanW;
        val gridTotal = totalW - fixedW
        // The grid width is split into 60 equal columns: 10 for distribution plus 5 positions of
        // 10 digits.
        val gridColW = gridTotal / 60f;
        val textSizePx = rowH * 0.92f
        adapter = Pl35Style5Adapter(
            this,
            textSizePx,
            gridColW,
            rowH,
            issueW,
            numContainerW,
            maxOf(sumW, spanW)
        ) {
            lineView.invalidate()
        }
        recyclerView.adapter = adapter;
        lineView.setRecyclerView(recyclerView);
        lineView.isCombinedMode = true
        initHeader(textSizePx, issueW, numContainerW, maxOf(sumW, spanW))
        isAdapterReady = true
        // Data that arrived early is cleared before applyData runs.
        pendingData?.let { pendingData = null; applyData(it) }
    }

    @SuppressLint("SetTextI18n", "UseKtx")
    internal fun applyData(
        allData: List<PlData>
    )
             {
        // Before the content area is measured, every size below would be zero, so the list is
        // parked for the layout listener to replay.
        if (!isLayoutMeasured) {
                 Log.w(TAG, "布局未测量完成，数据暂存")
                 pendingData = allData
                 return
             }
             val density = resources.displayMetrics.density
             val bannerHeight = if (displayConfig.screenMode == "half")
                 (realContentHeight * 0.35f).toInt() else 0

        // Uses the measured title bar height when it has one, falling back to 56dp for the fancy
        // bar or 50dp for the plain one; none takes no space.
        val titleHeight = when (displayConfig.titleStyle) {
            "none"  -> 0
            "fancy" -> findViewById<View>(R.id.fancyTitleBar)?.height?.takeIf{it>0}
                ?: (56*density).toInt()
            else -> findViewById<View>(R.id.titleBar)?.height?.takeIf{it>0}
                ?: (50*density).toInt()
        }
        // The footer likewise falls back to 48dp before it is measured.
        val footerHeight = findViewById<View>(R.id.footerBar)?.height?.takeIf{it>0}
            ?: (48*density).toInt()

             val availableH = realContentHeight - bannerHeight - titleHeight -footerHeight

        // ✅ 优先使用 displayRows
        val rowH = (26 * density).toInt()
        // A positive displayRows wins outright. Otherwise 26dp rows fill the space, minus 4 for
        // the header and extra rows, capped at 35. For example, 1040px at density 2 gives 1040 /
        // 52 - 4 = 16 rows.
        val rows = if (displayConfig.displayRows > 0) displayConfig.displayRows
        else (availableH / rowH - 4).coerceAtMost(35)
        // Never fewer than one row and never more than the data holds; with an empty list,
        // dataSize is still 1 and takeLast returns nothing.
        val dataSize = minOf(allData.size,
            rows
        ).coerceAtLeast(1)
             // The newest rows are at the end, because loadData sorts by issueNo ascending.
             val displayData = allData.takeLast(dataSize)
             val totalRows = dataSize + 4;
             // Splits the space over the data rows plus 4, and the remainder from integer division
             // goes to the header. For example, 1050px over 20 rows gives 52px rows and 10px
             // spare, so the header is 2 × 52 + 10 = 114px.
             val actualRowH = availableH / totalRows
             val spare = availableH - actualRowH * totalRows
             findViewById<View>(R.id.headerLayout)?.let {
                 (it.layoutParams as LinearLayout.LayoutParams).apply {
        height = actualRowH * 2+spare; weight = 0f }
                 it.requestLayout()
             }



             // The frame takes the other two extra rows, so header plus frame add up to availableH
             // exactly: 114 + 18 × 52 = 1050.
             val rvHeight = (dataSize +
                     2) *
                     actualRowH
            findViewById<View>(R.id.dataFrame)?.let {
                (it.layoutParams as LinearLayout.LayoutParams).apply {
            height = rvHeight; weight = 0f }
                it.requestLayout()
            }

        (recyclerView.layoutParams as? android.widget.FrameLayout.LayoutParams)?.let {
            // Applied only when the RecyclerView sits in a FrameLayout; its height then matches
            // the frame.
            it.height = rvHeight;
            recyclerView.layoutParams = it
        }

        // Same 65.5 weight split as setupAdapter, but based on the measured content width. For
        // example, 1310px gives issue 50, numbers 100, sum 40 and span 40, leaving 1080px, or 18px
        // per grid column.
        val totalWeight = 2.5f + 5f + 2f + 2f + 2f + 50f + 2f
        val issueW =
                     (realContentWidth
                             *2.5f / totalWeight).toInt()
                 val numContainerW =
                     (realContentWidth *
                                 5f / totalWeight).toInt()
        val sumW = (realContentWidth * 2f / totalWeight).toInt()
        val gridColW = (realContentWidth - issueW - numContainerW - 2 * sumW) / 60f
        // Text fills 92% of the row height.
        val textSizePx = actualRowH *
                     0.92f
             // A fresh adapter is created on every call, so row and column sizes follow the latest
             // measurement; its callback redraws the line overlay.
             adapter = Pl35Style5Adapter(this, textSizePx, gridColW, actualRowH, issueW,
                 numContainerW, maxOf(sumW, sumW)) {
                 lineView.invalidate() }
             recyclerView.adapter = adapter;
             lineView.setRecyclerView(recyclerView)
        lineView.isCombinedMode = true
            // Header widths come from the same values, so header and data columns line up.
            initHeader(textSizePx, issueW,
                numContainerW,
                sumW)
        // Hot and cold digits are counted over the full list, not only the displayed rows.
        adapter.setHotCold(computeHotCold(allData, true),
            computeHotCold(allData, false))
            adapter.submitList(displayData)
             lineView.setData(displayData);
             // Queues one more overlay redraw on the RecyclerView after the new rows are
             // submitted.
             recyclerView.post { lineView.invalidate() }

        // ✅ 底部栏使用全量 allData
        bottomBarHelper?.setup(allData)
        // Fades out the overlay shown by onCreate or by an automatic refresh.
        runOnUiThread{hideLoading()}

    }

    @SuppressLint("UseKtx")
    internal fun loadData() {
        val activity = this
        val cacheKey = lotteryKey
        lifecycleScope.launch {
            val gson = Gson()
            val cached = withContext(Dispatchers.IO) {
                // A missing file or unparsable JSON yields null, which is treated the same as
                // having no cache.
                try {
                    openFileInput("cache_${cacheKey}.json").bufferedReader().readText()
                        .let {
                            gson.fromJson<List<PlData>>(
                                it,
                                TypeToken.getParameterized(List::class.java, PlData::class.java).type
                            )
                        }
                } catch (e: Exception) {
                    null
                }
            }
            if (cached != null) {
                // Sorted by issueNo ascending, so applyData's takeLast picks the newest issues.
                val sorted = cached.sortedBy { it.issueNo }
                if (!sorted.isEmpty()) {
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val flipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                        // Only an empty flipper is filled here; one that already holds children is
                        // left as it is.
                        if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
                    }
                    // Before measurement, the list waits in pendingData for the layout listener.
                    if (isLayoutMeasured) applyData(sorted) else pendingData = sorted
                    // ✅ 调度下一期自动刷新
                    AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.PL) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                } else {
                    hideLoading()
                }
            }
            try {
                val fresh = withContext(Dispatchers.IO) {
                    LotteryApi.getPlCompat(getDeviceCode(), "pl", 50)
                        .let {
                            try {
                                // The response's imgs field is read by reflection; any failure,
                                // including a missing field, sets bannerImgs to null.
                                val imgs =
                                    it.javaClass.getDeclaredField("imgs").apply { isAccessible = true }
                                        .get(it)
                                @Suppress("UNCHECKED_CAST")
                                bannerImgs = imgs as? List<String>
                            } catch (_: Exception) {
                            bannerImgs = null
                            }; it.list
                        }
                }
                // The fresh list replaces the cache file, so the next start shows it immediately.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_${cacheKey}.json", Context.MODE_PRIVATE).bufferedWriter()
                        .use {
                            it.write(gson.toJson(fresh))
                        }
                }
                // The fetched banners load whether or not the list changed.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val flipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                    if (flipper != null) loadBannerImages(flipper)
                }
                // Compares against the unsorted cached list. A null cache always counts as
                // changed, and an unchanged list is not laid out again.
                if (fresh != cached) {
                    val sorted = fresh.sortedBy { it.issueNo }
                    if (!sorted.isEmpty()) {
                        if (isLayoutMeasured) applyData(sorted) else pendingData = sorted
                        // ✅ 调度下一期自动刷新
                        AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.PL) {
                            showLoading("开奖数据更新中…")
                            loadData()
                        }
                    } else {
                        hideLoading()
                    }
                }
            } catch (_: Exception) {
                // Network or parse failures are reported only when nothing was shown from the
                // cache; otherwise the cached data stays on screen without a message.
                if (cached == null) {
                    hideLoading(); Toast.makeText(
                    activity,
                    "网络错误，请检查连接",
                    Toast.LENGTH_LONG
                ).show()
                }
            }
        }
    }

    /**
     * For each of the five positions, counts how often each digit 0 to 9 appears there and returns
     * the most frequent digit (hot) or the least frequent (cold), with the lowest digit winning
     * ties. For example, a position holding digits 3, 3, 7 yields hot 3 and cold 0, since 0 never
     * appeared. Rows with fewer numbers are skipped for the positions they lack.
     */
    private fun computeHotCold(
        data: List<PlData>,
        isHot: Boolean
    ): List<Int> {
        val result =
            mutableListOf<Int>()
        for (pos in 0..4) {
            val counts = IntArray(10);
            for (item in data) if (item.numbers.size > pos) counts[item.numbers[pos]]++
            if (isHot) result.add(counts.indices.maxByOrNull { counts[it] } ?: 0)
            else result.add(counts.indices.minByOrNull { counts[it] } ?: 9)
        }
        return result
    }

    /**
     * Releases the bottom bar, drops queued handler work and cancels the scheduled refresh, so no
     * reload fires after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy(); bottomBarHelper?.destroy();
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel() }

    // ✅ showLoading加可选提示文字，自动刷新时显示"开奖数据更新中…"
    internal fun showLoading(hint: String = "数据加载中…") {
        // Only sets visibility and the hint; hideLoading restores alpha to 1, so a later show is
        // fully opaque.
        loadingOverlay?.visibility =
            View.VISIBLE; tvLoadingHint?.text = hint
    }

    /**
     * Fades the overlay out over 300ms, then hides it and resets alpha to 1 so the next
     * showLoading is visible again. Does nothing if the overlay was never bound.
     */
    internal fun hideLoading() {
        val v =
            loadingOverlay ?: return
        v.animate() .alpha(0f)
            .setDuration(300)
            .withEndAction {
                v.visibility =
                    View.GONE;
                v.alpha = 1f
            }
            .start()
    }
}

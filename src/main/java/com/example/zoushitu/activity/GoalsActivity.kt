/*
 * Shows a total-goals trend chart for seven matches per draw date. Cached data, then a network
 * refresh, feed setupDisplay, which sizes rows and columns from the measured content area so every
 * visible row fits without scrolling. onCreate wires the views and a one-shot global layout
 * listener; data that arrives before measurement waits in pendingData and is drawn once the sizes
 * exist. setupDisplay builds the two-row header, an optional miss-count matrix, the GoalsAdapter
 * and the overlaid GoalsLineView, then fills the footer with a countdown, recommended picks and a
 * recent trend. The countdown restarts itself from allData when it ends and is cancelled in
 * onDestroy.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.GoalsAdapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.GoalsData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.view.GoalsLineView
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 总进球图
 *
 *   recyclerView      ← 数据区（固定行高，超出截断，不滚动）
 *   [lineView]        ← 和数据区同高，叠加在 recyclerView 上
 */
class GoalsActivity : BaseLotteryActivity() {

    /**
     * Both color arrays hold seven entries, one per match position 0..6, and the header and
     * recommended-ball code index them with i in 0 until 7, so that length must stay in step.
     */
    companion object {
        private const val TAG = "GoalsActivity"
        /**
         * Also sent to the API as the requested row count, so a fetch never asks for more rows
         * than setupDisplay can show.
         */
        private const val MAX_DISPLAY_ROWS   = 60   // 最多显示 60 期（实际由行高截断）
        /**
         * Lower bound on row height; at density 2 it becomes 44 px, and setupDisplay drops data
         * rows rather than shrink rows below it.
         */
        private const val MIN_ROW_HEIGHT_DP  = 22

        /**
         * Matches 1 to 6 alternate between two backgrounds and match 7 gets its own, so adjacent
         * match blocks in the header stay distinguishable.
         */
        val MATCH_BG = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5")
        )
        val MATCH_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"), Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2"), Color.parseColor("#E91E63"),
            Color.parseColor("#FF6F00")
        )

        // 8 个进球标签：0…6、7+
        val GOAL_LABELS = arrayOf("0", "1", "2", "3", "4", "5", "6", "7+")
    }

    // ─── 字段 ────────────────────────────────────────────────────

    override val lotteryKey = "goals"

    private lateinit var tvDate: TextView
    private lateinit var tvTimeTitle: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var tvRecentTrend: TextView
    private lateinit var llRecommendBalls: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: GoalsLineView

    /**
     * Nullable, and every access goes through ?., so a layout without these views only skips the
     * loading overlay.
     */
    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * Kept so a new countdown can cancel the previous one and onDestroy can stop it.
     */
    private var countdownTimer: CountDownTimer? = null
    /**
     * Last list received from cache or network; the countdown's onFinish restarts from it, so it
     * sees refreshed data.
     */
    var allData: List<GoalsData> = emptyList()
    /**
     * Set once by the global layout listener; until then the size fields are 0 and setupDisplay
     * must not run.
     */
    private var isLayoutMeasured = false
    /**
     * Holds at most one list: a network result arriving before measurement replaces the cached
     * one, so only the newest gets drawn.
     */
    var pendingData: List<GoalsData>? = null   // 布局未测量时暂存，回调再处理
    /**
     * Measured size of contentLayout in px, the whole budget setupDisplay splits into rows and
     * columns.
     */
    var realContentWidth  = 0
    var realContentHeight = 0

    // ─── 生命周期 ────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Runs before setContentView, so an unlicensed start finishes without inflating views or
        // loading data.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_goals)
        setupQrOverlay()

        // 加载显示配置
        displayConfig = DisplayPrefs.load(this, lotteryKey)
        Log.d(TAG, "显示配置: $displayConfig")

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay or the network-error path calls hideLoading.
        showLoading("数据加载中…")

        tvDate        = findViewById(R.id.tvDate)
        tvTimeTitle   = findViewById(R.id.tvTime)
        tvCountdown   = findViewById(R.id.tvCountdown)
        tvRecentTrend = findViewById(R.id.tvRecentTrend)
        llRecommendBalls  = findViewById(R.id.llRecommendBalls)
        recyclerView  = findViewById(R.id.recyclerView)
        lineView      = findViewById(R.id.lineView)

        // Vertical scrolling is disabled, so rows that do not fit the sized RecyclerView are
        // clipped, matching the row count setupDisplay computes.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(false)
        // Without an item animator, rebound rows never sit mid-animation under the overlaid line
        // view.
        recyclerView.itemAnimator = null
        lineView.setRecyclerView(recyclerView)
        // RecyclerView 滚动时强制 lineView 重画，保证折线位置正确
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // 应用显示配置
        applyTitleConfig()
        applyRecommendConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Fires on every layout pass until all three sizes are non-zero, then removes itself, so
        // the sizes are captured exactly once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w  = contentLayout.width
                val h  = contentLayout.height
                // 等 footerBar 也测量出高度后再布局
                val fh = findViewById<View>(R.id.footerBar).height
                // setupDisplay subtracts the footerBar height, so accepting a zero height here
                // would give the data area too much space.
                if (w > 0 && h > 0 && fh > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true
                    Log.d(TAG, "measured: ${w}x${h}  footerBar=$fh")
                    // Drains data that loaded before measurement; let makes this a no-op when
                    // nothing is waiting.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                }
            }
        })

        // Called last so every view and the layout listener exist before any coroutine result
        // arrives.
        loadData()
    }

    // ─── 标题栏配置（显示/隐藏/艺术字） ────────────────────────────

    private fun applyTitleConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // Any titleStyle other than fancy or none falls back to the plain bar; setupDisplay
        // mirrors the same three cases when it measures the title height.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                // Only the visible bar gets a clock job; in none mode no clock is started.
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                val fancyDate = findViewById<TextView>(R.id.tvDate_fan)
                val job = ClockTextHelper.start(this, fancyDate)
                setClockJob(job)
            }
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                val job = ClockTextHelper.start(this, tvDate)
                setClockJob(job)
            }
        }
    }

    // ─── 推荐球配置（显示/隐藏） ────────────────────────────────

    private fun applyRecommendConfig() {
        val recommendRow = findViewById<View>(R.id.recommendRow)
        if (recommendRow != null) {
            recommendRow.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
        } else {
            // 没有 recommendRow 时直接隐藏 llRecommendBalls
            llRecommendBalls.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
        }
        Log.d(TAG, "推荐显示: ${displayConfig.showRecommend}")
    }

    // ─── 数据加载 ────────────────────────────────────────────────

    private fun loadData() {
        // The device code is read on the main thread before launching, then passed to the API
        // call.
        val deviceCode = DeviceUtil.getDeviceCode(this)
        val cacheKey   = "goals"
        // lifecycleScope cancels this coroutine when the activity is destroyed, so late results
        // are not applied to a finished screen.
        lifecycleScope.launch {
            val gson = com.google.gson.Gson()

            // ① 先尝试读本地缓存，立即显示（不显示网络等待提示）
            val cached = withContext(Dispatchers.IO) {
                try {
                    // Any read or parse failure, including a missing file on first run, becomes
                    // null, and the network path then decides what to show.
                    val json = openFileInput("cache_$cacheKey.json")
                        .bufferedReader().readText()
                    // The parameterized type lets Gson build a List<GoalsData> despite type
                    // erasure.
                    val type = com.google.gson.reflect.TypeToken
                        .getParameterized(List::class.java, GoalsData::class.java).type
                    gson.fromJson<List<GoalsData>>(json, type)
                } catch (_: Exception) { null }
            }
            if (cached != null) {
                allData = cached
                // Before measurement the list waits for the layout listener instead of being drawn
                // with zero sizes.
                if (isLayoutMeasured) setupDisplay(cached)
                else                  pendingData = cached
            }

            // ② 后台网络刷新，有新数据才更新界面，并写回缓存
            try {
                // The fresh list is written to the cache even when it equals the cached one.
                val fresh = withContext(Dispatchers.IO) {
                    val r = LotteryApi.getGoalsCompat(deviceCode, MAX_DISPLAY_ROWS)
                    Log.d(TAG, "response size=${r.list.size}  first.date=${r.list.firstOrNull()?.date}")
                    r.list
                }
                withContext(Dispatchers.IO) {
                    // Written under the same file name the read uses, so the next launch starts
                    // from this list.
                    openFileOutput("cache_$cacheKey.json", MODE_PRIVATE)
                        .bufferedWriter().use { it.write(gson.toJson(fresh)) }
                }
                // 数据有变化才刷新界面
                if (fresh != cached) {
                    // List equality compares elements with equals; a null cached list always
                    // differs, so the first successful fetch on a cold start is shown.
                    allData = fresh
                    if (isLayoutMeasured) setupDisplay(fresh)
                    else                  pendingData = fresh
                }
            } catch (e: Exception) {
                // 网络失败：有缓存就用缓存继续显示，没缓存才提示
                if (cached == null) {
                    val hint = "网络错误，请检查连接"
                    // Only the overlay is removed; with no cache and no network the data area
                    // stays empty.
                    hideLoading()
                    Log.e(TAG, "加载失败: $hint")
                }
            }
        }
    }

    // ─── 显示数据 ────────────────────────────────────────────────

    /**
     * 行高/列宽计算：
     *   数据区可用高 = contentHeight - 标题栏 - headerContainer - footerBar
     *   行数 = 数据行 + 统计行，行高 = 可用高 / 行数，但最小 MIN_ROW_HEIGHT_DP
     *   屏幕放不下的数据行直接截断
     */
    internal fun setupDisplay(draws: List<GoalsData>) {
        // 7 球及以上都归入 "7+" 一列
        val data = draws.map { d -> d.copy(goals = d.goals.map { it.coerceAtMost(GoalsAdapter.GOAL_CELLS - 1) }) }
        // An empty list only removes the overlay; the previous adapter and header stay as they
        // were.
        if (data.isEmpty()) { hideLoading(); return }

        val density  = resources.displayMetrics.density
        // Example: at density 2, minRowH = 44 px.
        val minRowH  = (MIN_ROW_HEIGHT_DP * density).toInt()

        // 标题栏真实高度（如果是 none 模式则为 0）
        val titleH = if (displayConfig.titleStyle == "none") {
            0
        } else {
            val bar = when (displayConfig.titleStyle) {
                "fancy" -> findViewById<View>(R.id.fancyTitleBar)
                else    -> findViewById<View>(R.id.titleBar)
            }
            // 取不到真实高度时用预估值
            if (bar != null) bar.height.takeIf { it > 0 } ?: (50 * density).toInt() else 0
        }
        val headerCH = findViewById<View>(R.id.headerContainer).height
        val footerH  = findViewById<View>(R.id.footerBar).height
        // This is the height shared by data and statistic rows, after the title, header and footer
        // are taken from the measured content.
        val dataFrameH = realContentHeight - titleH - headerCH - footerH

        // 统计行数：固定 2 行 + 可选的推荐行
        val statRows = 2 + if (displayConfig.showRecommend) 1 else 0
        // 屏幕所能容纳的数据行数（受 MIN_ROW_HEIGHT_DP 限制）
        val maxDataRowsByScreen = ((dataFrameH - statRows * minRowH) / minRowH).coerceAtLeast(1)

        // 实际显示行数 = min(数据条数, MAX_DISPLAY_ROWS, 屏幕容量)
        val displayCount = data.size
            .coerceAtMost(MAX_DISPLAY_ROWS)
            .coerceAtMost(maxDataRowsByScreen)
            .coerceAtLeast(1)

        // Example: dataFrameH 1000, minRowH 44 and statRows 3 give maxDataRowsByScreen (1000 -
        // 132) / 44 = 19. With 30 loaded rows, displayCount is 19, totalRows 22, baseRowH 1000 /
        // 22 = 45 and leftover 1000 - 990 = 10 px.
        val totalRows  = displayCount + statRows
        // Integer division rounds down. The minRowH floor can push totalRows * baseRowH past
        // dataFrameH when displayCount was forced up to 1, and leftover is then clamped to 0.
        val baseRowH   = (dataFrameH / totalRows).coerceAtLeast(minRowH)
        // The remainder goes to the first header row and to the RecyclerView height, so no strip
        // of pixels is left unused.
        val leftover   = (dataFrameH - baseRowH * totalRows).coerceAtLeast(0)

        // 按日期升序排列后取最后 displayCount 条（最新的几期）
        val displayData = data.sortedBy { it.date ?: "" }.takeLast(displayCount)

        // 列宽
        //   期号+开奖时间列：固定列宽（占屏宽约 5.5%）
        //   进球区域：剩余宽度均分（7 场 × 8 格 = 56 列）
        val screenW  = realContentWidth
        // Example: width 1920 at density 2 gives 105 px, clamped to the 32..104 px range, so
        // issueW = 104.
        val issueW   = (screenW * 0.055f).toInt().coerceIn((16*density).toInt(), (52*density).toInt())
        val goalsW   = screenW - issueW
        // 56 = 7 matches x 8 goal cells. Continuing the example, (1920 - 104) / 56 ≈ 32.4 px per
        // cell, kept as a Float so the fraction is not lost.
        val colW     = goalsW / 56f
        // Text sizes are fractions of the row height; 45 px rows give 36.9 px body text and 26.1
        // px header text.
        val textSize = baseRowH * 0.82f
        val hdrSize  = baseRowH * 0.58f

        Log.d(TAG, "titleH=$titleH headerH=$headerCH footerH=$footerH " +
              "dataFrameH=$dataFrameH rowH=$baseRowH dataCount=$displayCount " +
              "totalRows=$totalRows statRows=$statRows maxByScreen=$maxDataRowsByScreen " +
              "rawSize=${data.size}")

        // The header is built from the same issueW and colW as the rows, so its columns line up
        // with the data.
        buildHeader(hdrSize, colW, issueW, baseRowH, leftover)

        // 预计算遗漏矩阵（只算当前显示的 displayData）
        val missMat: Array<IntArray>? = if (displayConfig.showMissCount)
            // Computed on displayData, already sorted oldest first, so miss counts start from the
            // oldest shown row, not from the full history.
            calculateMissMatrix(displayData)
        else null

        // The adapter receives the sizes computed here; its callback only redraws the line
        // overlay.
        val adapter = GoalsAdapter(displayData, textSize, colW, baseRowH, issueW,
            displayConfig.showMissCount, missMat, displayConfig.showRecommend) {
            // 适配器回调时重画折线
            lineView.invalidate()
        }
        recyclerView.adapter = adapter

        // RecyclerView 高度 = totalRows x rowH + leftover（填满剩余空间）
        val rvH = baseRowH * totalRows + leftover
        (recyclerView.layoutParams as FrameLayout.LayoutParams).apply { height = rvH }
            .also { recyclerView.layoutParams = it }
        (lineView.layoutParams as FrameLayout.LayoutParams)
            .also { it.height = baseRowH * displayCount; lineView.layoutParams = it }

        // Posted so the line data is set after the new layout params and adapter have gone through
        // a layout pass.
        recyclerView.post {
            lineView.setData(displayData)
            lineView.invalidate()   // setData 时坐标可能未就绪，再 invalidate 一次保证画出
        }

        // Given the full capped list rather than displayData, so the countdown and trend can use
        // days trimmed for space.
        buildFooterInfo(data, adapter)
        hideLoading()
    }

    /**
     * 预计算遗漏矩阵
     * matrix[i] = IntArray(56)：第 i 期各格的遗漏期数
     *   index = matchIndex * 8 + goalIndex
     *   遗漏 = 该格近多少期没开出（0 = 本期刚开，1 = 上期开出，以此类推）
     *
     * 注意：finalData 是升序（旧→新），matrix[0] 对应最旧期，matrix[n-1] 对应最新期
     */
    private fun calculateMissMatrix(finalData: List<GoalsData>): Array<IntArray> {
        // Fixed at 7 x 8 to match the 56 columns. actual is only compared for equality with gi, so
        // a value outside 0..7 counts as a miss in every cell.
        val MATCH_COUNT = 7   // 7 场
        val GOAL_CELLS  = 8   // 0，1，2，3，4，5，6，7+

        // 运行累计值，进入下一期时 +1，开出时归零
        val runMiss = Array(MATCH_COUNT) { IntArray(GOAL_CELLS) }

        // runMiss carries over between items of map, so the result depends on rows being processed
        // oldest to newest.
        return finalData.map { item ->
            val flat = IntArray(MATCH_COUNT * GOAL_CELLS)
            for (mi in 0 until MATCH_COUNT) {
                val actual = item.goals.getOrNull(mi)   // 0..7
                for (gi in 0 until GOAL_CELLS) {
                    // Example for one match with goals 2, 3, 2 over three rows: cell 2 reads 0, 1,
                    // 0 and cell 3 reads 1, 0, 1. A row with no value for the match leaves all its
                    // counts unchanged.
                    runMiss[mi][gi] = if (actual != null && actual == gi) 0
                                      else if (actual != null) runMiss[mi][gi] + 1
                                      else runMiss[mi][gi]
                    // Flattened as matchIndex * 8 + goalIndex, the same order as the 56 columns.
                    flat[mi * GOAL_CELLS + gi] = runMiss[mi][gi]
                }
            }
            flat
        }.toTypedArray()
    }

    // ─── 构建表头 ────────────────────────────────────────────────

    private fun buildHeader(textSizePx: Float, colW: Float, issueW: Int, rowH: Int, leftover: Int) {

        // ── headerIssue：固定宽度，与数据行期号列对齐，高度铺满两行表头
        val issueText = findViewById<TextView>(R.id.headerIssue)
        val issueParams = issueText.layoutParams as LinearLayout.LayoutParams
        issueParams.width  = issueW
        // headerIssue spans both header rows, so its height is posRow (rowH + leftover) plus
        // numRow (rowH).
        val headerTotalH = rowH * 2 + leftover
        issueParams.height = headerTotalH
        issueParams.weight = 0f
        // Pixel units, because textSizePx is already derived from the row height.
        issueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        // 加网格边框，和数据行一致视觉
        val issueBg = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        issueText.background = issueBg
        issueText.requestLayout()

        // headerContainer 的第二个子容器 weight=1，占满剩余宽度
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // Relies on the second child of headerContainer being the LinearLayout that holds the two
        // header rows; the cast fails otherwise.
        val walk0 = headerContainer.getChildAt(1) as LinearLayout
        val walk0Params = walk0.layoutParams as LinearLayout.LayoutParams
        walk0Params.width  = 0
        walk0Params.weight = 1f
        walk0.requestLayout()

        // 第一行：场次标签（leftover 加到 posRow 上）
        val posRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        // Only the top header row absorbs leftover, so numRow and every data row keep exactly rowH
        // and stay aligned.
        posRow.layoutParams.height = rowH + leftover
        posRow.requestLayout()

        // 第二行：统一高度 rowH（跟数据行 numberRow 等高）
        val numRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        numRow.layoutParams.height = rowH
        numRow.requestLayout()

        val posHeaders = arrayOf<LinearLayout>(
            findViewById<LinearLayout>(R.id.header1), findViewById(R.id.header2),
            findViewById(R.id.header3),               findViewById(R.id.header4),
            findViewById(R.id.header5),               findViewById(R.id.header6),
            findViewById(R.id.header7)
        )
        val numHeaders = arrayOf<LinearLayout>(
            findViewById<LinearLayout>(R.id.headerNum1), findViewById(R.id.headerNum2),
            findViewById(R.id.headerNum3),               findViewById(R.id.headerNum4),
            findViewById(R.id.headerNum5),               findViewById(R.id.headerNum6),
            findViewById(R.id.headerNum7)
        )

        // Each of the 7 matches gets one label across the top row and 8 equal-weight goal cells
        // below it, giving 56 equal columns beside the issue column.
        repeat(7) { i ->
            posHeaders[i].removeAllViews()
            // The format pads the match number to width 3, so match 1 renders with two leading
            // spaces.
            posHeaders[i].addView(
                makeLabelCell(String.format("第%3d场", i+1), textSizePx * 1.05f,
                              MATCH_COLORS[i], MATCH_BG[i],
                              LinearLayout.LayoutParams.MATCH_PARENT,
                              LinearLayout.LayoutParams.MATCH_PARENT))

            numHeaders[i].removeAllViews()
            GOAL_LABELS.forEach { label ->
                // 测量 label 文字宽度是否超出格子，超出则横向压缩文字
                val paint = Paint().apply { textSize = textSizePx }
                val textW = paint.measureText(label)
                // Example: colW 32.4 px allows 29.2 px, so a label measured at 40 px gets
                // textScaleX 0.73 and narrower labels keep 1. The textW > 0 check avoids dividing
                // by zero.
                val fitScale = if (textW > colW * 0.9f && textW > 0) {
                    colW * 0.9f / textW
                } else 1f
                val cell = TextView(this@GoalsActivity).apply {
                    // Width 0 with weight 1 splits the match's block evenly among the 8 labels.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text     = label
                    // 用 TypedValue.PX 单位，textSizePx 是已经按屏宽算好的真像素，
                    // 避免 setTextSize(Float) 默认按 sp 解释导致字号被二次放大、挤出格子
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                    setTextColor(MATCH_COLORS[i])
                    setTypeface(null, Typeface.BOLD)
                    gravity     = Gravity.CENTER
                    maxLines    = 1
                    isSingleLine = true
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    textScaleX  = fitScale
                    background  = GradientDrawable().apply {
                        setColor(MATCH_BG[i]); setStroke(1, Color.parseColor("#CCCCCC"))
                    }
                }
                numHeaders[i].addView(cell)
            }
        }
    }

    /**
     * Builds a bold, single-line, centred cell with a grey border; the top header row uses it for
     * the match labels.
     */
    private fun makeLabelCell(text: String, sizePx: Float, color: Int, bg: Int,
                               w: Int, h: Int) = TextView(this).apply {
        layoutParams = LinearLayout.LayoutParams(w, h)
        this.text    = text
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        setTextColor(color)
        setTypeface(null, Typeface.BOLD)
        gravity      = Gravity.CENTER
        maxLines     = 1
        isSingleLine = true
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        background   = GradientDrawable().apply {
            setColor(bg); setStroke(1, Color.parseColor("#AAAAAA"))
        }
    }

    // ─── Footer 信息 ──────────────────────────────────────────────

    private fun buildFooterInfo(data: List<GoalsData>, adapter: GoalsAdapter) {
        // Called from every setupDisplay, so each redisplay restarts the countdown and rebuilds
        // the footer.
        startCountdown(data)
        // Picks are built only when recommendations are enabled, matching the visibility set by
        // applyRecommendConfig.
        if (displayConfig.showRecommend) {
            buildRecommendBalls(adapter.recommendGoals)
        }
        buildRecentTrend(data)
    }

    /**
     * 开赛倒计时：
     *   在今日数据中按场次顺序找第一场尚未开赛的比赛，倒计时到其开赛时间
     */
    private fun startCountdown(data: List<GoalsData>) {
        // Cancelling first keeps at most one timer running across repeated setupDisplay calls and
        // onFinish restarts.
        countdownTimer?.cancel()

        // 用当前系统日期作为"业务日期"
        val displayFmt  = SimpleDateFormat("yyMMdd", Locale.CHINA)
        val sdfFull     = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

        // Today's entry is found by formatting the current date as yyMMdd and comparing it with
        // each entry's date string, so entries whose dates use any other format never match.
        val todayStr = displayFmt.format(java.util.Date())
        val now      = System.currentTimeMillis()
        val todayData = data.find { it.date == todayStr }

        // 从第 1 场开始找第一场未开赛的，并记录是第几场
        var earliestMs = -1L
        var matchNo    = -1
        if (todayData != null) {
            for (i in 0 until 7) {
                // Missing or null times are skipped, and a parse error is swallowed, so a bad time
                // string only skips that match.
                val ts = todayData.matchTimes.getOrElse(i) { null } ?: continue
                try {
                    val t = sdfFull.parse(ts)?.time ?: continue
                    // Matches are scanned in order 1 to 7 and the first future one wins, even if a
                    // later match starts earlier.
                    if (t > now) {
                        earliestMs = t
                        matchNo    = i + 1
                        break
                    }
                } catch (_: Exception) { }
            }
        }

        // earliestMs stays -1 unless a future start time was found; that and todayData choose
        // among the three outcomes below.
        if (earliestMs > 0L) {
            // Example: matchNo 3 gives the prefix '003.
            val prefix = "'%03d".format(matchNo)
            countdownTimer = object : CountDownTimer(earliestMs - now, 1000) {
                override fun onTick(ms: Long) {
                    // Example: ms = 3,725,000 gives h 1, m 2, s 5, shown as 01:02:05.
                    val h = ms / 3600000; val m = (ms % 3600000) / 60000; val s = (ms % 60000) / 1000
                    tvCountdown.text = "$prefix 开赛倒计时  %02d:%02d:%02d".format(h, m, s)
                }
                // 倒计时归零 → 用当前数据重新计算下一场
                override fun onFinish() { startCountdown(allData) }
            }.start()
        } else if (todayData != null) {
            // Reached when today's entry exists but none of its times is both parseable and later
            // than now.
            tvCountdown.text = "今日 '001–'007 已全部开赛"
        } else {
            tvCountdown.text = "今日暂无比赛数据"
        }
    }

    private fun buildRecommendBalls(recGoals: IntArray) {
        llRecommendBalls.removeAllViews()
        repeat(7) { mi ->
            val g  = if (mi < recGoals.size) recGoals[mi] else 1
            // Falls back to cell 1 for any match beyond the array; each label is prefixed with the
            // zero-padded match number, such as 001.
            val ls = "%03d:%s".format(mi+1, GoalsAdapter.GOAL_LABELS[g])
            llRecommendBalls.addView(makeBall(ls, MATCH_COLORS[mi]))
        }
    }

    private fun makeBall(text: String, color: Int) = TextView(this).apply {
        val d = resources.displayMetrics.density
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = (4*d).toInt() }
        this.text    = text
        setTextColor(Color.WHITE)
        // Unlike the header cells, this size is in sp, so ball text follows the system font scale
        // rather than the row height.
        textSize     = 11f
        setTypeface(null, Typeface.BOLD)
        gravity      = Gravity.CENTER
        setPadding((6*d).toInt(), (2*d).toInt(), (6*d).toInt(), (2*d).toInt())
        background   = GradientDrawable().apply { setColor(color); cornerRadius = 4*d }
    }

    private fun buildRecentTrend(data: List<GoalsData>) {
        // The five newest days, oldest first, whatever order the server sends, for matches 1
        // to 3 only.
        val recent = data.sortedBy { it.date }.takeLast(5)
        // Each of the three matches appends its label sequence, with — for a day lacking that
        // match; trimEnd drops the spacing after the last group.
        tvRecentTrend.text = buildString {
            repeat(3) { mi ->
                val seq = recent.map { d ->
                    d.goals.getOrNull(mi)?.let { GoalsAdapter.GOAL_LABELS[it] } ?: "—"
                }.joinToString(",")
                append("'%03d:[%s]  ".format(mi+1, seq))
            }
        }.trimEnd()
    }

    // ─── 其他 ────────────────────────────────────────────────────

    private fun checkAuth(): Boolean {
        // No stored license means not authorised; otherwise only the status active passes.
        val lic = AuthManager.getLocalLicense(this) ?: return false
        return lic.status == "active"
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        // Fades out over 300 ms, then hides the overlay and restores alpha to 1 so a later
        // showLoading appears fully opaque.
        loadingOverlay?.animate()?.alpha(0f)?.setDuration(300)?.withEndAction {
            loadingOverlay?.visibility = View.GONE
            loadingOverlay?.alpha = 1f
        }?.start()
    }

    /**
     * Stops the pending countdown so its callbacks no longer update tvCountdown after destroy.
     */
    override fun onDestroy() { super.onDestroy(); countdownTimer?.cancel() }
}

/*
 * Builds a two-color-ball trend table: it sizes rows and columns from the visible content area,
 * draws a two-row header, derives highlight sets from the shown draws and hands everything to
 * SSQStyle6Adapter on the inherited recyclerView. setupDisplay computes rowH, remainder and colW
 * first and passes them to createHeader, so the header and the data rows share the same grid. The
 * highlight data has four kinds: runs of consecutive numbers within one draw, a number appearing
 * in adjacent rows, the same value repeating in a drawn-number column, and the most and least
 * frequent value per drawn column.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.example.zoushitu.R
import com.example.zoushitu.adapter.SSQStyle6Adapter
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.view.BorderTextView

/**
 * 双色球样式6 — 开奖号码 + 各区号码，统一表头
 *
 * 表头结构（红黑区交替背景）：
 *   第0行（位置行）：[期号] [开奖号码] [小奇] [小偶] [大偶] [大奇]
 *   第1行（号码行）：[期号] [01~07]    [各区号码]
 *
 * 位置行高度 = rowH + remainder，号码行高度 = rowH。
 */
class SSQStyle6Activity : SSQActivity() {

    companion object {
        private const val TAG = "SSQStyle6"

        /**
         * The four zone arrays together hold 1..33 once each, with 8, 8, 8 and 9 entries; those
         * sizes are the weights at ZONE_WEIGHTS[1..4].
         */
        val ZONE_SMALL_ODD  = intArrayOf(1, 3, 5, 7, 9, 11, 13, 15)
        val ZONE_SMALL_EVEN = intArrayOf(2, 4, 6, 8, 10, 12, 14, 16)
        val ZONE_LARGE_ODD  = intArrayOf(18, 20, 22, 24, 26, 28, 30, 32)
        val ZONE_LARGE_EVEN = intArrayOf(17, 19, 21, 23, 25, 27, 29, 31, 33)
        /**
         * The order here must match indices 1..4 of ZONE_WEIGHTS, ZONE_NAMES, ZONE_BG and
         * ZONE_HEADER_COLOR, because createHeader reads them at az + 1.
         */
        val ALL_ZONES = arrayOf(ZONE_SMALL_ODD, ZONE_SMALL_EVEN, ZONE_LARGE_ODD, ZONE_LARGE_EVEN)

        private const val DRAWN_COLS = 7
        /**
         * One weight unit is one number column, so the total is 40 and index 0 is the seven-column
         * drawn block.
         */
        val ZONE_WEIGHTS = floatArrayOf(DRAWN_COLS.toFloat(), 8f, 8f, 8f, 9f)
        val ZONE_NAMES = arrayOf("开奖号码", "小奇", "小偶", "大偶", "大奇")
        /**
         * Indexed the same way as ZONE_NAMES: index 0 is the drawn block, 1..4 are the zones.
         */
        val ZONE_BG = intArrayOf(
            Color.parseColor("#FFFFF0"),
            Color.parseColor("#FFE5E5"),
            Color.parseColor("#E5F0FF"),
            Color.parseColor("#FFE5E5"),
            Color.parseColor("#E5F0FF")
        )
        val ZONE_HEADER_COLOR = intArrayOf(
            Color.parseColor("#333333"),  // 开奖号码
            Color.parseColor("#D32F2F"),  // 小奇
            Color.parseColor("#1565C0"),  // 小偶
            Color.parseColor("#D32F2F"),  // 大偶
            Color.parseColor("#1565C0")   // 大奇
        )
        // 通用黑色命中色
        val ZONE_HIT_COLOR = intArrayOf(
            Color.parseColor("#1A1A1A"),
            Color.parseColor("#1A1A1A"),
            Color.parseColor("#1A1A1A"),
            Color.parseColor("#1A1A1A"),
            Color.parseColor("#1A1A1A")
        )
        private val DRAWN_BG = Color.parseColor("#FFFFF0") // 开奖号码区域背景
        private val DRAWN_HEADER_BG = Color.parseColor("#FFF8E1") // 淡黄表头背景
        private val DRAWN_HEADER_COLOR = Color.parseColor("#333333") // 深灰色字（统一样色）
    }

    // ============================================================
    // SSQActivity 抽象方法实现
    // ============================================================
    override val useConsecutiveBg = false
    override val styleLabel = "样式6"
    override val layoutResId = R.layout.activity_ssq_style6
    /**
     * Passed to the adapter along with useConsecutiveBg; the adapter decides how they are applied.
     */
    override val consecutiveHitColor: Int? = Color.parseColor("#D32F2F")

    // ============================================================
    // 展示构建（样式6：7列开奖号码 + 各区号码）
    // ============================================================
    override fun setupDisplay(allData: List<SSQItem>) {
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        // ===== 标题栏实际占位高度 =====
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        // 标准标题栏高度（50dp）
        val standardTitleH = if (titleBar.visibility != View.GONE) {
            // 优先使用布局后的实际高度
            when {
                // Before the first layout pass height is 0, so a 50dp estimate is used instead.
                titleBar.height > 0 -> titleBar.height
                // 如果还没测量好，使用标准值
                else -> (50 * density).toInt()
            }
        } else 0

        // 花样标题栏高度
        val fancyTitleH = if (fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE) {
            when {
                // ✅ 关键：使用实际测量高度，包含 padding
                fancyTitleBar.height > 0 -> fancyTitleBar.height
                // 如果还没测量好，使用标准值（56dp）
                else -> (56 * density).toInt()
            }
        } else 0

        // 标准标题栏可见时只计它，否则计花样标题栏
        val titleH = if (titleBar.visibility != View.GONE) standardTitleH else fancyTitleH

        val footerH = findViewById<View>(R.id.footerBar).let { if (it.height > 0) it.height else (66 * density).toInt() }
        // In "half" screen mode, 35% of the content height is held back for a banner and taken out
        // of the grid area.
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val availH = screenH - bannerH - titleH - footerH

        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Row count comes from the configured rows, the space left, the minimum row height in px,
        // 4 and MAX_DISPLAY_ROWS.
        val maxDataRows = resolveMaxDataRows(displayConfig.displayRows, availH, minRowHPx, 4, MAX_DISPLAY_ROWS)
        // coerceAtLeast(1) keeps the row divisor above zero; with empty allData, takeLast(1) still
        // returns an empty list.
        val dataLimit = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val displayData = allData.takeLast(dataLimit)
        // The four extra rows are the two header rows plus two rows of recyclerView height beyond
        // the data (see rvH).
        val totalRows = dataLimit + 4
        val rowH = availH / totalRows
        // Integer division drops pixels; for example, availH 1000 and dataLimit 30 give totalRows
        // 34, rowH 29 and remainder 14. The 14 px go to the header position row, so 72 px of
        // header plus 29 × 32 = 928 px of list fill exactly 1000.
        val remainder = availH - rowH * totalRows

        // ===== 列宽：期号列占屏宽4%（限制在20dp~60dp），其余按区权重分配 =====
        val issueColW = (screenW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())

        val totalZoneWeight = ZONE_WEIGHTS.sum()  // 7 + 8+8+8+9 = 40
        val zoneAreaW = screenW - issueColW
        // colW stays a float so the 40 units fill the width; (1080 − 55) / 40 = 25.625 px.
        val colW = zoneAreaW / totalZoneWeight
        val valTextSize = rowH * 0.92f
        val headerTextSize = rowH * 0.62f

        // ===== 统一表头（位置行 + 号码行）=====
        createHeader(headerTextSize, colW, issueColW, rowH, remainder)

        // ===== 计算冷热（各区号码）=====
        val hotCold = calculateHotCold(displayData)

        // ===== 连号：同期≥3个连续号码 =====
        val consecutiveSet = mutableSetOf<Pair<Int, Int>>()
        // Each draw's reds are sorted, then scanned for runs of at least 3 consecutive integers.
        // For reds 3, 4, 5, 9 this adds (row, 3), (row, 4) and (row, 5); the key is (row, number).
        for ((row, item) in displayData.withIndex()) {
            val sorted = item.red.sorted()
            var i = 0
            while (i < sorted.size) {
                var len = 1
                while (i + len < sorted.size && sorted[i + len] == sorted[i + len - 1] + 1) len++
                if (len >= 3) for (j in i until i + len) consecutiveSet.add(Pair(row, sorted[j]))
                i += len
            }
        }

        // ===== 各区竖向连出：同一号码连续≥3期出现 =====
        val tailSet = mutableSetOf<Pair<Int, Int>>()
        // For each number it lists the row indices where that number appears. Runs of 3 or more
        // adjacent indices are marked, keyed by (row, number).
        for (value in 1..33) {
            val rows = displayData.mapIndexedNotNull { row, s ->
                if (s.red.contains(value)) row else null
            }
            if (rows.size < 3) continue
            var i = 0
            while (i < rows.size) {
                var len = 1
                while (i + len < rows.size && rows[i + len] == rows[i + len - 1] + 1) len++
                if (len >= 3) for (j in i until i + len) tailSet.add(Pair(rows[j], value))
                i += len
            }
        }

        // ===== 开奖号码列连号（同期排序后≥3个连续号码，记录列位置）=====
        val drawnConSet = mutableSetOf<Pair<Int, Int>>()
        // Uses the same run scan as consecutiveSet but keys on the position in the sorted list
        // (the drawn column) rather than on the value.
        for ((row, item) in displayData.withIndex()) {
            val sorted = item.red.sorted()
            var i = 0
            while (i < sorted.size) {
                var len = 1
                while (i + len < sorted.size && sorted[i + len] == sorted[i + len - 1] + 1) len++
                if (len >= 3) {
                    for (j in i until i + len) drawnConSet.add(Pair(row, j))
                }
                i += len
            }
        }

        // ===== 开奖号码列同值（按列内期号行连续判断）=====
        val drawnTailSet = mutableSetOf<Pair<Int, Int>>()
        // Column col is the col-th entry of the sorted reds followed by blue, and -1 means the
        // draw has no entry there. A run needs the same value in 3 or more adjacent rows, and -1
        // runs are never marked because of the >= 0 test.
        run {
            for (col in 0 until DRAWN_COLS) {
                val colVals = displayData.mapIndexed { row, s ->
                    val sorted = s.red.sorted() + s.blue
                    row to (sorted.getOrNull(col) ?: -1)
                }
                var i = 0
                while (i < colVals.size) {
                    var len = 1
                    while (i + len < colVals.size
                        && colVals[i + len].first == colVals[i + len - 1].first + 1
                        && colVals[i + len].second == colVals[i].second
                        && colVals[i].second >= 0) len++
                    if (len >= 3) {
                        for (j in i until i + len) drawnTailSet.add(Pair(colVals[j].first, col))
                    }
                    i += len
                }
            }
        }

        // ===== 开奖号码列冷热 =====
        val drawnHotVals = IntArray(DRAWN_COLS)
        val drawnColdVals = IntArray(DRAWN_COLS)
        // For each drawn column, it counts values over the shown rows and picks the most and the
        // least frequent. mutableMapOf keeps insertion order, so ties go to the value seen first;
        // a column with no values stays 0.
        for (col in 0 until DRAWN_COLS) {
            val freq = mutableMapOf<Int, Int>()
            for (s in displayData) {
                val sorted = s.red.sorted() + s.blue
                val v = sorted.getOrNull(col) ?: continue
                freq[v] = (freq[v] ?: 0) + 1
            }
            if (freq.isNotEmpty()) {
                drawnHotVals[col] = freq.maxByOrNull { it.value }?.key ?: 0
                drawnColdVals[col] = freq.minByOrNull { it.value }?.key ?: 0
            }
        }

        // ===== 适配器 =====
        val dataAdapter = SSQStyle6Adapter(
            displayData,
            hotCold.hotRed, hotCold.coldRed,
            consecutiveSet, tailSet,
            drawnConSet, drawnTailSet,
            drawnHotVals, drawnColdVals,
            valTextSize, colW, rowH, issueColW,
            ZONE_BG, ZONE_HIT_COLOR, displayConfig.showMissCount,
            consecutiveHitColor, useConsecutiveBg
        )
        recyclerView.adapter = dataAdapter

        // The list is two rows taller than the data; the frame gets weight 0 so this fixed height
        // is used and not stretched by weight.
        val rvH = rowH * (dataLimit + 2)
        findViewById<android.widget.FrameLayout>(R.id.dataFrame).let { frame ->
            val lp = frame.layoutParams as LinearLayout.LayoutParams; lp.height = rvH; lp.weight = 0f; frame.layoutParams = lp
        }
        recyclerView.layoutParams = (recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams).also { it.height = rvH }
        // Posted so the scroll runs after the adapter and new heights are laid out; it shows the
        // newest draws at the bottom.
        recyclerView.post { recyclerView.scrollToPosition(displayData.size - 1) }
        hideLoading()
    }

    // ============================================================
    // 统一表头（开奖号码 + 各区，两行结构）
    //
    // 第0行（位置行）：[期号] [开奖号码] [小奇] [小偶] [大偶] [大奇]
    // 第1行（号码行）：[期号] [01-07]    [各区号码]
    //
    // 位置行高度 = rowH + remainder，号码行高度 = rowH。
    // ============================================================
    override fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        // The issue cell spans both header rows, so it gets 2 × rowH plus the remainder that the
        // position row also gets.
        val headerH = rowH * 2 + remainder  // 两行总高度
        val borderColor = Color.parseColor("#CCCCCC")

        // 期号格：占两行高度
        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        (headerIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueW; height = headerH; weight = 0f
        }
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)
// ✨ 期号格设置正常背景
        headerIssue.background = GradientDrawable().apply {
            setColor(Color.WHITE) // 正常背景
            setStroke(1, Color.parseColor("#AAAAAA")) // 深色边框
        }
        headerIssue.requestLayout()

// 内容区域按 weight 占满剩余宽度
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
// 拿到正中间的内容区域（就是开奖号码+各区那一块）
        val contentLayout = headerContainer.getChildAt(1) as LinearLayout
        (contentLayout.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0
            // Width 0 with weight 1 makes it take whatever the issue column leaves, which matches
            // zoneAreaW in setupDisplay.
            weight = 1f // ✅ 占满：总宽度 - 期号宽度 = 剩余宽度
        }
        contentLayout.requestLayout()

        // 第0行：位置行
        val posRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        // This row takes the leftover pixels so the two rows add up to headerH.
        posRow.layoutParams.height = rowH + remainder
        // Old cells are removed first so that calling this again does not add a second set.
        posRow.removeAllViews()
        // The five title cells use ZONE_WEIGHTS, so each title spans exactly the number columns
        // below it.
        for (i in 0 until 5) {
            val cell = BorderTextView(this)
            cell.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, ZONE_WEIGHTS[i])
            cell.text = ZONE_NAMES[i]
            cell.gravity = Gravity.CENTER
            cell.setTextColor(ZONE_HEADER_COLOR[i])
            cell.setTypeface(null, Typeface.BOLD)
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            cell.includeFontPadding = false; cell.maxLines = 1
            // 各列使用各自区域背景
            cell.background = GradientDrawable().apply {
                setColor(ZONE_BG[i]); setStroke(1, borderColor)
            }
            posRow.addView(cell)
        }
        posRow.requestLayout()

        // 第1行：号码行
        val numRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        numRow.layoutParams.height = rowH
        numRow.removeAllViews()
        val measPaint = Paint().apply { this.textSize = textSizePx }
        val widestRef = "00"; val measuredW = measPaint.measureText(widestRef)
        val cellTextPadding = cellW * 0.86f
        // The horizontal text scale fits "00" into 86% of a column. For example, if "00" measures
        // 30 px and colW is 25.625, the scale is 22.04 / 30 ≈ 0.73, kept within 0.25 and 1.5.
        val scaleX = (cellTextPadding / measuredW).coerceIn(0.25f, 1.5f)

        // 开奖号码：7列各占1份
        val drawnRow = LinearLayout(this)
        // Weight 7 matches ZONE_WEIGHTS[0], so the drawn block lines up with the title above it.
        drawnRow.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, DRAWN_COLS.toFloat())
        drawnRow.orientation = LinearLayout.HORIZONTAL
        for (c in 1..7) {
            // 开奖列统一背景
            val headerBg = DRAWN_BG
            // Column 7 gets its own text color. In the data columns the seventh value follows the
            // sorted reds, which is the blue number when red holds six values.
            val headerTextColor = if (c == 7) Color.parseColor("#1976D2") else DRAWN_HEADER_COLOR // 第7列蓝字，其余深灰字
            drawnRow.addView(makeHeaderCell(c, textSizePx, scaleX, headerTextColor, headerBg, c == 1))
        }
        numRow.addView(drawnRow)

        // 各区号码：4区各按实际数字个数分配权重（与期号行完全对齐）
        for (az in 0 until 4) {
            val zoneLayout = LinearLayout(this)
            // Each zone's weight equals its number count and each cell inside it has equal share,
            // so every header cell is colW wide, the same as the data cells below.
            zoneLayout.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, ZONE_WEIGHTS[az + 1])
            zoneLayout.orientation = LinearLayout.HORIZONTAL
            val zoneNums = ALL_ZONES[az]
            for ((ix, n) in zoneNums.withIndex()) {
                zoneLayout.addView(makeHeaderCell(n, textSizePx, scaleX, ZONE_HEADER_COLOR[az + 1], ZONE_BG[az + 1], ix == 0))
            }
            numRow.addView(zoneLayout)
        }
        numRow.requestLayout()
    }

}

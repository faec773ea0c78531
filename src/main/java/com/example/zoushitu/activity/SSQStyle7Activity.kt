/*
 * Builds a two-row header and a scrolling table of drawn red and blue balls, their red sum, a
 * 12-cell sum-range zone and a 10-cell sum-tail zone. setupDisplay measures the space left after
 * the title, footer and optional banner, and keeps only the newest rows that fit. It precomputes
 * highlight sets for runs of three or more, and hot/cold values, from that trimmed list. It hands
 * them to SSQStyle7Adapter and gives the raw rows to Style7OverlayView. Both views sit in
 * dataFrame at the same explicit height, and createHeader sizes its rows from the same rowH and
 * remainder.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.example.zoushitu.R
import com.example.zoushitu.adapter.SSQStyle7Adapter
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.Style7OverlayView

/**
 * 双色球·样式7 Activity
 *
 * 表头布局（2行，按格子比例等宽铺满）：
 *
 * 第0行（位置行）：开奖号码(7) | 和值(3) | 红球和值区间分布(12) | 和尾分布(10)
 * 第1行（号码行）：1~7(开奖号码，第7格为蓝球) | 空(和值) | 区间标签(12格) | 0..9(10格)
 */
class SSQStyle7Activity : SSQActivity() {

    companion object {
        private const val TAG = "SSQStyle7"
        /**
         * Seven columns come from red.sorted() + blue: the six red balls in ascending order, then
         * the blue ball at index 6.
         */
        private const val DRAWN_COLS = 7

        private val DRAWN_BG = Color.parseColor("#FFFFF0")   // 开奖号码背景
        private val DRAWN_HEADER_COLOR = Color.parseColor("#333333")  // 开奖号号码文字
        private val SUM_BG = Color.parseColor("#FFF3E0")     // 和值背景
        private val SUM_HEADER_COLOR = Color.parseColor("#E65100")    // 和值文字
        private val RANGE_BG = Color.parseColor("#FFF8E1")    // 区间背景
        private val RANGE_HEADER_COLOR = Color.parseColor("#D32F2F") // 区间文字
        private val TAIL_BG = Color.parseColor("#E8F5E9")    // 和尾背景
        private val TAIL_HEADER_COLOR = Color.parseColor("#1976D2")   // 和尾文字
    }

    override val layoutResId = R.layout.activity_ssq_style7

    override val styleLabel = "样式7"
    override val useConsecutiveBg = false

    /**
     * Forwarded unchanged to SSQStyle7Adapter as consecutiveHitColor at the end of setupDisplay.
     */
    override val consecutiveHitColor: Int? = Color.parseColor("#D32F2F")

    /**
     * Every use goes through a safe call, so a layout without R.id.style7Overlay skips overlay
     * updates instead of throwing.
     */
    private var style7Overlay: Style7OverlayView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        style7Overlay = findViewById(R.id.style7Overlay)
    }

    // ===== 强制使用真实内容高度 =====
    override fun setupDisplay(allData: List<SSQItem>) {
        val screenW = realContentWidth
        // 强制使用真实内容区高度（状态栏下方到导航栏上方）
        val screenH = realContentHeight

        val density = resources.displayMetrics.density
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View?>(R.id.fancyTitleBar)
        val titleH = when {
            // Before the first layout pass a bar reports height 0, so fixed fallbacks of 50dp
            // (titleBar) or 56dp (fancyTitleBar) are used; titleBar wins whenever it is not GONE.
            titleBar.visibility != View.GONE -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyBar?.visibility == View.VISIBLE -> if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
            else -> 0
        }
        val footerH = findViewById<View>(R.id.footerBar).let {
            if (it.height > 0) it.height else (66 * density).toInt()
        }

        // 半屏模式下从可用高度中扣除底部区域
        val bannerH = when {
            // Half mode reserves 35% of the real content height, e.g. 2000px gives a 700px banner.
            displayConfig.screenMode == "half" -> (realContentHeight * 0.35f).toInt()
            else -> 0
        }

        // Example: 2000 − 0 − 150 − 198 = 1652px left for header plus data rows.
        val availableH = screenH - bannerH - titleH - footerH

        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        val maxDataRows = resolveMaxDataRows(displayConfig.displayRows, availableH, minRowHPx, headerRows = 4, MAX_DISPLAY_ROWS)
        // coerceAtLeast(1) keeps totalRows above 4 even with no data; takeLast(1) on an empty list
        // still yields an empty finalData, so the loops below simply run zero times.
        val dataCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val finalData = allData.takeLast(dataCount)

        // ===== 动态行高计算（4行固定行 + dataCount行数据）=====
        val totalRows = 4 + dataCount
        // Four fixed rows are two header rows plus two extra rows in dataFrame. Example: 1652 / (4
        // + 30) = 48px with remainder 1652 − 1632 = 20px, which createHeader adds to the number
        // row.
        val rowH = availableH / totalRows
        val remainder = availableH - rowH * totalRows

        // 期号列宽：屏宽4%，限制在20dp~60dp
        val issueColW = (screenW * 0.04f).toInt()
            .coerceIn((20 * density).toInt(), (60 * density).toInt())
        // Example: a 1080px screen at density 3 gives 43px, inside 60..180px, so gridW is 1037px.
        val gridW = screenW - issueColW

        // 所有格子等宽（按格子总数均分）
        val cellW = (gridW / Style7OverlayView.W_TOTAL).toFloat()
        // Data text is 92% of the row height and header text 62%, e.g. 44.16px and 29.76px for a
        // 48px row.
        val cellTextPx = rowH * 0.92f
        val headerTextPx = rowH * 0.62f

        // ===== Header =====
        createHeader(headerTextPx, cellW, issueColW, rowH, remainder)

        // ===== 开奖号码横向连号高亮集合（同期红球连号≥3个）=====
        val drawnRowHL = mutableSetOf<Pair<Int, Int>>()  // (row, col 0~5)

        // 水平方向：同一行内相连的球（≥3个）加高亮
        for ((row, item) in finalData.withIndex()) {
            // Runs are found on the sorted values, so the column index k matches the sorted
            // drawn-number column. Example: reds 9,3,5,4,20,21 sort to 3,4,5,9,20,21; only 3,4,5
            // form a run of three, so (row,0..2) are marked.
            val sortedRed = item.red.sorted()
            var i = 0
            while (i < sortedRed.size) {
                var j = i
                // Extends j while the next value is exactly one larger, so j ends at the last
                // number of the current run.
                while (j + 1 < sortedRed.size && sortedRed[j + 1] == sortedRed[j] + 1) j++
                val runLen = j - i + 1
                if (runLen >= 3) {
                    for (k in i..j) drawnRowHL.add(row to k)
                }
                i = j + 1
            }
        }

        // 垂直方向：同列相同数字连续≥3期加高亮（红1~红6 + 蓝球）
        val allColHL = mutableSetOf<Pair<Int, Int>>()  // (row, col)

        for (col in 0 until DRAWN_COLS) {
            // Pairs each data index with that row's value in the column, or −1 when the row has
            // fewer than seven numbers.
            val colVals = finalData.mapIndexed { rIdx, item ->
                Pair(rIdx, (item.red.sorted() + item.blue).getOrNull(col) ?: -1)
            }
            var i = 0
            while (i < colVals.size) {
                var j = i
                // Every later value is compared with the run's first value colVals[i], and a −1
                // start never extends. Example: column 0 holding 2 at rows 5, 6 and 7 marks (5,0),
                // (6,0) and (7,0).
                while (j + 1 < colVals.size &&
                    colVals[j + 1].first == colVals[j].first + 1 &&
                    colVals[j + 1].second == colVals[i].second &&
                    colVals[i].second >= 0
                ) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) allColHL.add(colVals[k].first to col)
                }
                i = j + 1
            }
        }

        // ===== 开奖号码各列热/冷号 =====
        val drawnHot  = IntArray(DRAWN_COLS)
        val drawnCold = IntArray(DRAWN_COLS)

        // Only the most and least frequent number per column is kept. maxByOrNull and minByOrNull
        // return the first tied entry in insertion order, i.e. the number seen earliest in
        // finalData. Columns with no values stay 0.
        for (col in 0 until DRAWN_COLS) {
            // 统计该列（红球排序后 + 蓝球）各号码出现次数
            val freqMap = mutableMapOf<Int, Int>()
            for (item in finalData) {
                val num = (item.red.sorted() + item.blue).getOrNull(col)
                if (num != null) freqMap[num] = (freqMap[num] ?: 0) + 1
            }
            if (freqMap.isNotEmpty()) {
                drawnHot[col]  = freqMap.maxByOrNull { it.value }!!.key
                drawnCold[col] = freqMap.minByOrNull { it.value }!!.key
            }
        }

        // ===== 和值区间/和尾 连续≥3期高亮 =====
        val rangeColHL = mutableSetOf<Pair<Int, Int>>()   // (dataIdx, rangeIdx 0~11)
        // For each range cell, collects the data indices whose red sum falls in it. Only stretches
        // of at least three consecutive indices are marked, e.g. [2,3,4,7] marks 2, 3 and 4 but
        // not 7.
        for (ri in 0 until 12) {
            val indices = finalData.indices.filter { i ->
                Style7OverlayView.sumToRangeIndex(finalData[i].red.sum()) == ri
            }
            if (indices.size >= 3) {
                var k = 0
                while (k < indices.size) {
                    var l = k
                    while (l + 1 < indices.size && indices[l + 1] == indices[l] + 1) l++
                    if (l - k + 1 >= 3) {
                        for (m in k..l) rangeColHL.add(indices[m] to ri)
                    }
                    k = l + 1
                }
            }
        }

        val tailColHL = mutableSetOf<Pair<Int, Int>>()    // (dataIdx, tailIdx 0~9)
        // Same streak rule as the range zone, applied to the ten tail digits of the red sum.
        for (ti in 0 until 10) {
            val indices = finalData.indices.filter { i ->
                Style7OverlayView.sumToTail(finalData[i].red.sum()) == ti
            }
            if (indices.size >= 3) {
                var k = 0
                while (k < indices.size) {
                    var l = k
                    while (l + 1 < indices.size && indices[l + 1] == indices[l] + 1) l++
                    if (l - k + 1 >= 3) {
                        for (m in k..l) tailColHL.add(indices[m] to ti)
                    }
                    k = l + 1
                }
            }
        }

        // ===== 和值区间/和尾 频次与热/冷 =====
        val rangeFreq = IntArray(12)
        val tailFreq  = IntArray(10)
        for (item in finalData) {
            val sum = item.red.sum()
            // The arrays are indexed directly, so sumToRangeIndex must return 0..11 and sumToTail
            // 0..9, the same bounds the highlight loops use.
            rangeFreq[Style7OverlayView.sumToRangeIndex(sum)]++
            tailFreq[Style7OverlayView.sumToTail(sum)]++
        }

        // 构建热/冷索引集合（只考虑出现过的格子）
        val hotRanges = mutableSetOf<Int>()
        val coldRanges = mutableSetOf<Int>()

        // Zero counts are dropped first, so minFreq is the smallest non-zero count and unseen
        // cells are never cold. Every cell tied at the extreme is added, so if all seen cells
        // share one count each is both hot and cold.
        val validRangeFreq = rangeFreq.filterIndexed { _, freq -> freq > 0 }
        if (validRangeFreq.isNotEmpty()) {
            val maxFreq = validRangeFreq.maxOrNull() ?: 0
            val minFreq = validRangeFreq.minOrNull() ?: 0
            rangeFreq.forEachIndexed { index, freq ->
                if (freq == maxFreq) hotRanges.add(index)
                if (freq == minFreq) coldRanges.add(index)
            }
        }

        val hotTails = mutableSetOf<Int>()
        val coldTails = mutableSetOf<Int>()

        val validTailFreq = tailFreq.filterIndexed { _, freq -> freq > 0 }
        if (validTailFreq.isNotEmpty()) {
            val maxFreq = validTailFreq.maxOrNull() ?: 0
            val minFreq = validTailFreq.minOrNull() ?: 0
            tailFreq.forEachIndexed { index, freq ->
                if (freq == maxFreq) hotTails.add(index)
                if (freq == minFreq) coldTails.add(index)
            }
        }

        val sumFreq = mutableMapOf<Int, Int>()
        for (item in finalData) {
            val sum = item.red.sum()
            sumFreq[sum] = (sumFreq[sum] ?: 0) + 1
        }
        // Ties resolve to the sum met first in finalData. With no data both values fall back to 0.
        val hotSum  = sumFreq.maxByOrNull { it.value }?.key ?: 0
        val coldSum = sumFreq.minByOrNull { it.value }?.key ?: 0

        // ===== RecyclerView =====
        val adapter = SSQStyle7Adapter(
            data = finalData,
            drawnRowHighlights = drawnRowHL,
            drawnColHighlights = allColHL,
            drawnHot = drawnHot,
            drawnCold = drawnCold,
            rangeColHighlights = rangeColHL,
            tailColHighlights = tailColHL,
            hotRanges = hotRanges,
            coldRanges = coldRanges,
            hotTails = hotTails,
            coldTails = coldTails,
            hotSum = hotSum,
            coldSum = coldSum,
            cellTextSizePx = cellTextPx,
            cellWidthPx = cellW,
            rowHeightPx = rowH,
            issueColumnWidthPx = issueColW,
            showMissCount = displayConfig.showMissCount,
            consecutiveHitColor = consecutiveHitColor
        )
        recyclerView.adapter = adapter

        // 初始化覆盖层数据
        style7Overlay?.setData(finalData, rowH, issueColW)

        // RV及覆盖层高度设为完整内容高度
        val dataFrameH = (dataCount + 2) * rowH
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        dataFrame.layoutParams = (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            height = dataFrameH
            // weight is cleared so the LinearLayout uses this fixed height rather than
            // distributing leftover space.
            weight = 0f
        }
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = dataFrameH
        }
        style7Overlay?.let { ov ->
            ov.layoutParams = (ov.layoutParams as FrameLayout.LayoutParams).apply {
                height = dataFrameH
            }
        }

        // Posted so the scroll runs after the new adapter and heights are laid out; it targets the
        // last row of finalData. The overlay is redrawn 100ms later so it matches the scrolled
        // position.
        recyclerView.post {
            recyclerView.scrollToPosition(finalData.size - 1)
            // 滚动完成后延迟刷新一次覆盖层
            style7Overlay?.postDelayed({ style7Overlay?.invalidate() }, 100)
        }

        hideLoading()
    }

    override fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        // Matches the two rows built below: posRow gets rowH and numRow gets rowH + remainder.
        val headerH = rowH * 2 + remainder

        val colorGrid = Color.parseColor("#CCCCCC")

        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        (headerIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width  = issueW
            height = headerH
            weight = 0f
        }
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)
        headerIssue.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        headerIssue.requestLayout()

        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // Assumes the container's second child is the middle LinearLayout; any other child type
        // makes this cast throw.
        val headerMiddle = (headerContainer.getChildAt(1) as LinearLayout)

        (headerMiddle.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0
            // Zero width with weight 1 lets the middle block take all width left after the issue
            // column.
            weight = 1f
        }
        headerMiddle.requestLayout()

        // ---------- 第0行：位置行 ----------
        val posRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        posRow.layoutParams.height = rowH
        // Cleared first so repeated calls rebuild the row rather than append duplicate cells.
        posRow.removeAllViews()

        data class ZoneSpec(val name: String, val w: Float, val bg: Int, val tc: Int)
        // Zone weights 7, 3, 12 and 10 are repeated by the number row below, so zone borders in
        // both header rows line up.
        val zones = listOf(
            ZoneSpec("开奖号码",          7f,  DRAWN_BG, DRAWN_HEADER_COLOR),
            ZoneSpec("和值",              3f,  SUM_BG,   SUM_HEADER_COLOR),
            ZoneSpec("红球和值区间分布",   12f, RANGE_BG, RANGE_HEADER_COLOR),
            ZoneSpec("和尾分布",          10f, TAIL_BG,  TAIL_HEADER_COLOR),
        )

        for (z in zones) {
            val tv = BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, z.w)
                text = z.name
                gravity = Gravity.CENTER
                setTextColor(z.tc)
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                includeFontPadding = false
                maxLines = 1
                isSingleLine = true
                background = GradientDrawable().apply {
                    setColor(z.bg)
                    setStroke(1, colorGrid)
                }
            }
            posRow.addView(tv)
        }
        posRow.requestLayout()

        // ---------- 第1行：号码行 ----------
        val numRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        // The leftover pixels from the integer row division go to this row, so the header totals
        // exactly 2 × rowH + remainder.
        numRow.layoutParams.height = rowH + remainder
        numRow.removeAllViews()

        // 计算统一缩放因子
        val textPaintForHeader = Paint().apply {
            textSize = textSizePx
        }
        val refText = "00"
        val refTextWidth = textPaintForHeader.measureText(refText)
        // One horizontal scale for every numbered header cell fits two digits into 86% of a cell.
        // Example: cellW 40px and "00" measuring 50px give 0.688, clamped to 0.25..1.5.
        val uniformScaleX = (cellW * 0.86f / refTextWidth).coerceIn(0.25f, 1.5f)

        // 开奖号码区（紧贴cellW铺满）
        val drawnLL = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 7f)
            orientation = LinearLayout.HORIZONTAL
        }
        for (i in 1..7) {
            // Column 7 is the blue ball, so its label uses the blue colour; columns 1 to 6 use the
            // drawn-header colour.
            val textColor = if (i == 7) Color.parseColor("#1976D2") else DRAWN_HEADER_COLOR
            val headerCell = makeHeaderCell(
                number = i,
                sizePx = textSizePx,
                scaleX = uniformScaleX,
                color = textColor,
                bg = DRAWN_BG,
                darkLeft = (i == 1)
            )
            drawnLL.addView(headerCell)
        }
        numRow.addView(drawnLL)

        // 和值区（单格）
        val tvSum = BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3f)
            // Left blank so the sum zone shows only its zone name in the row above.
            text = ""
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(SUM_BG)
                setStroke(1, colorGrid)
            }
        }
        numRow.addView(tvSum)

        // 区间区12格标签
        val rangeLL = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 12f)
            orientation = LinearLayout.HORIZONTAL
        }
        // Range labels use 72% of the header size so the 12 cells stay narrow enough not to
        // overlap.
        val rangeTextSize = textSizePx * 0.72f // 12格放小字号防重叠
        for (i in 0 until 12) {
            val tv = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                // Labels come from Style7OverlayView, which also maps sums to range indices via
                // sumToRangeIndex, so label i names the cells highlighted with range index i.
                text = Style7OverlayView.rangeLabel(i)
                gravity = Gravity.CENTER
                setTextColor(RANGE_HEADER_COLOR)
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, rangeTextSize)
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                setLineSpacing(0f, 0.85f)
                background = GradientDrawable().apply {
                    setColor(RANGE_BG)
                    setStroke(1, colorGrid)
                }
            }
            rangeLL.addView(tv)
        }
        numRow.addView(rangeLL)

        // 和尾区10个数字（采用统一缩放）
        val tailLL = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 10f)
            orientation = LinearLayout.HORIZONTAL
        }

        // True only for digit 0, so darkLeft is passed only to the first tail cell, as with the
        // first drawn-number cell.
        var isFirstTail = true
        for (i in 0 until 10) {
            tailLL.addView(
                makeHeaderCell(
                    number = i,
                    sizePx = textSizePx,
                    scaleX = uniformScaleX,
                    color = TAIL_HEADER_COLOR,
                    bg = TAIL_BG,
                    darkLeft = isFirstTail
                )
            )
            isFirstTail = false
        }
        numRow.addView(tailLL)

        numRow.requestLayout()

    }

}

/*
 * Builds a lottery trend chart screen. setupDisplay measures the height left after the title bar,
 * footer and optional banner, picks how many recent draws fit, and derives row height and per-cell
 * width before calling createHeader. It then computes highlight data from the shown draws: runs of
 * three or more consecutive red numbers in one draw, drawn columns whose value repeats for three
 * or more draws, and each drawn column's most and least frequent value. It passes these, with the
 * parent's hot/cold and consecutive results, to SSQStyle4Adapter. Finally it gives the data frame,
 * list and line overlay one fixed height and scrolls to the last row.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.example.zoushitu.R
import com.example.zoushitu.adapter.SSQStyle4Adapter
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.view.BorderTextView

/**
 * 双色球走势图 - 样式4：自定义配色，开奖号码标记统计
 */
class SSQStyle4Activity : SSQActivity() {

    override var useConsecutiveBg = false
    override val styleLabel = "样式4"
    override val layoutResId = R.layout.activity_ssq_style4
    override val mergeRedZoneHeader = true
    override val mergedRedHeaderText = "红球号码走势"
    override val blueHeaderText = "篮球号码走势"

    override val consecutiveHitColor = Color.parseColor("#D32F2F") // 相连命中——深红

    /**
     * Indexed by zone: 0–2 are the three red zones of 11 numbers and 3 is the blue zone;
     * createHeader reads these slots the same way.
     */
    override val zoneBackgrounds = intArrayOf(
        Color.parseColor("#F5F5F5"), Color.parseColor("#F5F5F5"), Color.parseColor("#F5F5F5"),
        Color.parseColor("#E5E5FF")
    )
    override val hitTextColors = intArrayOf(
        Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A"),
        Color.parseColor("#1976D2")
    )
    override val headerTextColors = intArrayOf(
        Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A"),
        Color.parseColor("#1976D2")
    )

    override fun setupDisplay(allData: List<SSQItem>) {
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        // Any state other than GONE counts, so an INVISIBLE titleBar still reserves space, and it
        // takes priority over fancyTitleBar, which must be VISIBLE and may be absent.
        val titleBarVisible = findViewById<View>(R.id.titleBar).visibility != View.GONE
        val fancyTitleBarVisible = findViewById<View>(R.id.fancyTitleBar)?.visibility == View.VISIBLE
        val titleBarH = when {
            titleBarVisible -> {
                val h = findViewById<View>(R.id.titleBar).height
                // Height reads 0 before the first layout pass, so a dp fallback is used; at
                // density 3 that is 150px.
                if (h > 0) h else (50 * density).toInt()
            }
            fancyTitleBarVisible -> {
                val h = findViewById<View>(R.id.fancyTitleBar)?.height ?: 0
                if (h > 0) h else (56 * density).toInt()
            }
            else -> 0
        }
        // Same fallback rule for the footer: 66dp, or 198px at density 3.
        val footerH = findViewById<View>(R.id.footerBar).height.let { if (it > 0) it else (66 * density).toInt() }
        // Half-screen mode reserves 35% of the content height for a banner; 2000px gives 700px.
        val bannerH = if (displayConfig.screenMode == "half") {
            (realContentHeight * 0.35f).toInt()
        } else 0

        val listAreaHeight = screenH - bannerH - titleBarH - footerH
        val minRowPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        // 固定行数：表头2行 + 数据区额外2行
        val maxDisplayRows = resolveMaxDataRows(displayConfig.displayRows, listAreaHeight, minRowPx, 4, MAX_DISPLAY_ROWS)
        // coerceAtLeast(1) keeps totalRows at 5 or more, so the row-height division never divides
        // by zero; finalData still stays empty when allData is empty.
        val displayDataCount = minOf(allData.size, maxDisplayRows).coerceAtLeast(1)
        val finalData = allData.takeLast(displayDataCount)
        val totalRows = displayDataCount + 4

        // Integer division drops a remainder, which is passed to createHeader so the header
        // absorbs it; 1000px over 24 rows gives rowH 41 and remainder 16.
        val rowH = listAreaHeight / totalRows
        val remainder = listAreaHeight - rowH * totalRows

        // Issue column is 4% of width, clamped to 20–60dp; 1080px at density 3 gives 43, raised to
        // 60.
        val w0 = (screenW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        // 56 equals 7 drawn columns + 33 red + 16 blue, matching the header weights, so weight is
        // the pixel width of one number cell.
        val TOTAL_WEIGHT = 56f
        val cellAreaW = screenW - w0
        val weight = cellAreaW / TOTAL_WEIGHT
        val textSizePx = (rowH * 0.92f)
        val numTextSize = textSizePx
        val headerTextSize = rowH * 0.62f

        createHeader(headerTextSize, weight, w0, rowH, remainder)

        val hotColdStats = calculateHotCold(finalData)
        val consResult = calculateConsecutive(finalData)

        // ===== 开奖号码行标记统计 =====
        // 连续号码（>=3个连号）
        val consecutiveRed_drawn = mutableSetOf<Pair<Int,Int>>()
        // Red numbers are sorted per draw and scanned for runs where each value is the previous
        // plus one; only runs of three or more are recorded as (row, sorted position), so 5,6,7,20
        // marks positions 0–2.
        for ((rowIdx, item) in finalData.withIndex()) {
            val sorted = item.red.sorted()
            var i = 0
            while (i < sorted.size) {
                var j = i
                while (j + 1 < sorted.size && sorted[j + 1] == sorted[j] + 1) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) {
                        val pos = sorted.indexOf(sorted[k])
                        consecutiveRed_drawn.add(rowIdx to pos)
                    }
                }
                i = j + 1
            }
        }

        // 相同连续开奖号码纵向标记（红球+蓝球，>=3期相同值）
        val consecutiveDrawnCol = mutableSetOf<Pair<Int,Int>>() // rowIdx, colIdx
        // Each drawn column holds the sorted reds followed by the blue; a draw with too few
        // numbers gets -1, and a -1 start never extends a run.
        for (col in 0 until DRAWN_COLS) {
            val colValues = finalData.mapIndexed { idx, item ->
                val drawn = (item.red.sorted() + item.blue).getOrNull(col) ?: -1
                idx to drawn
            }
            var i = 0
            while (i < colValues.size) {
                var j = i
                // A run grows while later rows keep the value of the run's first row; column
                // values 3,3,3,5 mark rows 0–2, while 3,3,5 marks nothing.
                while (j + 1 < colValues.size && colValues[j + 1].first == colValues[j].first + 1 && colValues[j + 1].second == colValues[i].second && colValues[i].second >= 0) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) consecutiveDrawnCol.add(colValues[k].first to col)
                }
                i = j + 1
            }
        }

        // 开奖号码各列热号与冷号（按出现次数）
        val drawnHot = IntArray(DRAWN_COLS)
        val drawnCold = IntArray(DRAWN_COLS)
        for (col in 0 until DRAWN_COLS) {
            val freq = mutableMapOf<Int, Int>()
            for (item in finalData) {
                val drawn = (item.red.sorted() + item.blue)
                val num = drawn.getOrNull(col) ?: continue
                freq[num] = (freq[num] ?: 0) + 1
            }
            if (freq.isNotEmpty()) {
                // mutableMapOf keeps insertion order, so on tied counts maxByOrNull and
                // minByOrNull pick the value that first appeared earliest in finalData.
                drawnHot[col] = freq.maxByOrNull { it.value }?.key ?: 0
                drawnCold[col] = freq.minByOrNull { it.value }?.key ?: 0
            }
        }

        // Pixel width of the seven drawn columns, truncated to Int when passed to the adapter.
        val drawnColW = DRAWN_COLS * weight
        val adapter = SSQStyle4Adapter(
            finalData, hotColdStats.hotRed, hotColdStats.coldRed,
            hotColdStats.hotBlue, hotColdStats.coldBlue, consResult.rowHighlights, consResult.colHighlights,
            consecutiveRed_drawn, consecutiveDrawnCol, drawnHot, drawnCold,
            numTextSize, weight, rowH, w0, drawnColW.toInt(),
            zoneBackgrounds,
            hitTextColors,
            displayConfig.showMissCount,
            consecutiveHitColor,
            useConsecutiveBg
        )
        recyclerView.adapter = adapter

        val lineView = blueLineView
        lineView?.setData(finalData)

        // Covers the data rows plus the two extra rows from totalRows; the other two rows and the
        // remainder belong to the header.
        val listAreaHeightPx = rowH * (displayDataCount + 2)
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        // Weight is set to 0 so the fixed height, not the parent's weight distribution, decides
        // the frame size.
        val lp = dataFrame.layoutParams as LinearLayout.LayoutParams
        lp.height = listAreaHeightPx
        lp.weight = 0f
        dataFrame.layoutParams = lp

        val rvLp = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvLp.height = listAreaHeightPx
        recyclerView.layoutParams = rvLp

        lineView?.let { v ->
            val vLp = v.layoutParams as FrameLayout.LayoutParams
            vLp.height = listAreaHeightPx
            v.layoutParams = vLp
        }

        // Posted so the scroll runs after the new layout params take effect; the line view is
        // redrawn 100ms later to match the scrolled list.
        recyclerView.post {
            recyclerView.scrollToPosition(finalData.size - 1)
            blueLineView?.postDelayed({ blueLineView?.invalidate() }, 100L)
        }

        hideLoading()
    }

    /**
     * Header height is two rows plus the division remainder: the issue cell spans all of it, the
     * position row takes rowH + remainder and the number row takes rowH.
     */
    override fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        val headerH = rowH * 2 + remainder
        val gridColor = Color.parseColor("#CCCCCC")

        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        (headerIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueW
            height = headerH
            weight = 0f
        }
        headerIssue.setIncludeFontPadding(false)
        headerIssue.setPadding(0, 0, 0, 0)
        headerIssue.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        headerIssue.requestLayout()

        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // Child 1 of headerContainer is assumed to be a LinearLayout; width 0 with weight 1 gives
        // it all width left after the issue column.
        val headerNumberRow = headerContainer.getChildAt(1) as LinearLayout
        (headerNumberRow.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
        headerNumberRow.requestLayout()

        val posRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        posRow.layoutParams.height = rowH + remainder
        posRow.removeAllViews()

        // Weights 7, 33 and 16 match the 56 units used for weight in setupDisplay, keeping header
        // titles aligned with data columns.
        posRow.addView(BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 7f)
            text = "开奖号码"; gravity = Gravity.CENTER
            setTextColor(DRAWN_HEADER_COLOR); setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setIncludeFontPadding(false); setMaxLines(1)
            background = GradientDrawable().apply { setColor(DRAWN_HEADER_BG); setStroke(1, gridColor) }
        })
        posRow.addView(BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 33f)
            text = "红球号码走势"; gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#1A1A1A")); setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setIncludeFontPadding(false); setMaxLines(1)
            background = GradientDrawable().apply { setColor(zoneBackgrounds[0]); setStroke(1, gridColor) }
        })
        posRow.addView(BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 16f)
            text = "篮球号码走势"; gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#1976D2")); setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setIncludeFontPadding(false); setMaxLines(1)
            background = GradientDrawable().apply { setColor(zoneBackgrounds[3]); setStroke(1, gridColor) }
        })
        posRow.requestLayout()

        val numRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        numRow.layoutParams.height = rowH
        numRow.removeAllViews()

        val tmp = Paint().also { it.textSize = textSizePx }
        val refText = tmp.measureText("00")
        // Scales text horizontally so "00" fills 86% of a cell, clamped to 0.25–1.5; cellW 18 with
        // refText 30 gives 0.516.
        val headerNumScaleX = (cellW * 0.86f / refText).coerceIn(0.25f, 1.5f)

        // 开奖号码合并单元格
        val drawnZone = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 7f)
            orientation = LinearLayout.HORIZONTAL
        }
        for (i in 1..7) {
            // The seventh drawn column holds the blue ball, so only its header is colored blue.
            val cellColor = if (i == 7) Color.parseColor("#1976D2") else DRAWN_HEADER_COLOR
            // The last argument is true only for the first cell of each group.
            drawnZone.addView(makeHeaderCell(i, textSizePx, headerNumScaleX, cellColor, DRAWN_HEADER_BG, i == 1))
        }
        numRow.addView(drawnZone)

        // Red numbers 1–33 split into three zones of 11, each weighted 11 to match its cell count.
        val redRanges = listOf(1..11, 12..22, 23..33)
        for (zone in 0..2) {
            val zoneLayout = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 11f)
                orientation = LinearLayout.HORIZONTAL
            }
            for (flatIdx in redRanges[zone]) {
                zoneLayout.addView(makeHeaderCell(flatIdx, textSizePx, headerNumScaleX, headerTextColors[zone], zoneBackgrounds[zone], flatIdx == redRanges[zone].first))
            }
            numRow.addView(zoneLayout)
        }
        val blueLayout = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 16f)
            orientation = LinearLayout.HORIZONTAL
        }
        // Blue numbers 1–16 each take one weight unit in a 16-weight group.
        for (flatIdx in 1..16) {
            blueLayout.addView(makeHeaderCell(flatIdx, textSizePx, headerNumScaleX, headerTextColors[3], zoneBackgrounds[3], flatIdx == 1))
        }
        numRow.addView(blueLayout)
        numRow.requestLayout()
    }

    companion object {
        private const val TAG = "SSQStyle4"
        /**
         * Six sorted red positions plus one blue, as the getOrNull lookups in setupDisplay expect.
         */
        private const val DRAWN_COLS = 7
        private val DRAWN_BG = Color.parseColor("#FFFFF0")
        private val DRAWN_HEADER_BG = Color.parseColor("#FFF8E1")
        private val DRAWN_HEADER_COLOR = Color.parseColor("#333333")
    }
}

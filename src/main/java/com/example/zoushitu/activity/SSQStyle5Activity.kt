/*
 * Builds style 5 of the 双色球 trend chart: a header plus a data table split into four red zones and
 * one blue zone, with a blue-number line view laid over the data frame. setupDisplay first
 * measures the free height and picks how many recent issues to show. It then builds the two header
 * rows through createHeader and finds three-long runs across rows and down columns. Finally it
 * hands everything to SSQStyle5Adapter and fixes the frame heights so that the header and data
 * rows share one integer row height.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.example.zoushitu.R
import com.example.zoushitu.adapter.SSQStyle5Adapter
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.view.BorderTextView

/**
 * 双色球 样式5 - 蓝区折线图
 *
 * 5区划分：小奇(8列) / 小偶(8列) / 大偶(8列) / 大奇(9列) / 蓝球(16列) = 49列
 * 布局：数据表格 + 蓝区1-16折线图
 */
class SSQStyle5Activity : SSQActivity() {

    override val useConsecutiveBg = false
    override val styleLabel = "样式5"
    override val layoutResId = R.layout.activity_ssq_style5
    /**
     * Overrides the base class's colour for consecutive hits with the same red used for the 小奇 and
     * 大偶 headers.
     */
    override val consecutiveHitColor: Int? = Color.parseColor("#D32F2F")

    companion object {
        private const val TAG = "SSQStyle5"
        // Each zone array lists the red numbers in the order their columns appear, and its size
        // must equal its entry in ZONE_WEIGHTS (8, 8, 8, 9) so that header and data columns line
        // up.
        val ZONE_SMALL_ODD  = intArrayOf(1, 3, 5, 7, 9, 11, 13, 15)
        val ZONE_SMALL_EVEN = intArrayOf(2, 4, 6, 8, 10, 12, 14, 16)
        val ZONE_LARGE_ODD  = intArrayOf(18, 20, 22, 24, 26, 28, 30, 32)
        val ZONE_LARGE_EVEN = intArrayOf(17, 19, 21, 23, 25, 27, 29, 31, 33)
        val ALL_ZONES = arrayOf(ZONE_SMALL_ODD, ZONE_SMALL_EVEN, ZONE_LARGE_ODD, ZONE_LARGE_EVEN)

        // The weights sum to 49, one unit per column, so every column gets gridW / 49 pixels; the
        // last weight covers blue numbers 1 to 16.
        val ZONE_WEIGHTS = floatArrayOf(8f, 8f, 8f, 9f, 16f)
        val ZONE_NAMES = arrayOf("小奇", "小偶", "大偶", "大奇", "蓝球(1-16)")
        val ZONE_BG = intArrayOf(
            Color.parseColor("#FFE5E5"), Color.parseColor("#E5F0FF"),
            Color.parseColor("#FFE5E5"), Color.parseColor("#E5F0FF"),
            Color.parseColor("#E5E5FF")
        )
        val ZONE_HEADER_COLOR = intArrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#1976D2")
        )
        val ZONE_HIT_COLOR = intArrayOf(
            Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A"),
            Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A"),
            Color.parseColor("#1976D2")
        )
    }

    override fun setupDisplay(allData: List<SSQItem>) {
        val (screenW, screenH) = realContentWidth to realContentHeight
        val density = resources.displayMetrics.density
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View?>(R.id.fancyTitleBar)
        val titleH = when {
            titleBar.visibility != View.GONE -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyBar?.visibility == View.VISIBLE -> if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
            else -> 0
        }
        val footerH = findViewById<View>(R.id.footerBar).let { if (it.height > 0) it.height else (66 * density).toInt() }
        // In "half" screen mode, 35% of the content height is reserved for a banner and taken out
        // of the table height.
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val availableH = screenH - bannerH - titleH - footerH
        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        val maxDataRows = resolveMaxDataRows(displayConfig.displayRows, availableH, minRowHPx, 4, MAX_DISPLAY_ROWS)
        // coerceAtLeast(1) keeps at least one row, so totalRows can never be zero in the division
        // below.
        val dataCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val finalData = allData.takeLast(dataCount)
        // Integer division leaves a remainder, which createHeader adds to the first header row, so
        // all heights add up exactly to availableH. For example, availableH 1000 with 30 rows
        // gives totalRows 34 and rowH 29, so remainder is 14. The header is then 2*29+14 = 72, the
        // data frame is 32*29 = 928, and together they make 1000.
        val totalRows = dataCount + 4   // 2 header rows + data + 2 extra rows in the data frame
        val rowH = availableH / totalRows
        val remainder = availableH - rowH * totalRows
        // The issue column takes 4% of the width, clamped to between 20dp and 60dp; the rest is
        // shared evenly across the 49 number columns.
        val issueColW = (screenW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        val totalWeight = ZONE_WEIGHTS.sum()
        val gridW = screenW - issueColW
        val cellW = gridW / totalWeight

        // 数据行字号 0.92f；表头行 0.62f
        val cellTextPx = rowH * 0.92f
        val headerTextPx = rowH * 0.62f

        createHeader(headerTextPx, cellW, issueColW, rowH, remainder)

        val hotCold = calculateHotCold(finalData)

        // 连号高亮：行内连续3个及以上号码、列内连续3期及以上出现
        val rowHL = mutableSetOf<Pair<Int, Int>>()
        val colHL = mutableSetOf<Pair<Int, Int>>()
        // Row runs: the sorted reds are scanned for runs of three or more consecutive numbers, and
        // each member is recorded as (row index, number). For example, reds 3,4,5,9,20 add 3, 4
        // and 5 but not 9 or 20.
        finalData.forEachIndexed { idx, item ->
            val reds = item.red.sorted()
            var i = 0
            while (i < reds.size) {
                var j = i
                while (j + 1 < reds.size && reds[j + 1] == reds[j] + 1) j++
                if (j - i + 1 >= 3) for (k in i..j) rowHL.add(idx to reds[k])
                i = j + 1
            }
        }
        // Column runs: for each red number, the row indices where it appears are gathered, and any
        // three or more adjacent indices are recorded as (row, number). For example, rows 2,3,4,7
        // mark 2, 3 and 4.
        for (col in 1..33) {
            val rows = finalData.mapIndexedNotNull { i, it -> if (col in it.red) i else null }
            if (rows.size >= 3) {
                var i = 0
                while (i < rows.size) {
                    var j = i
                    while (j + 1 < rows.size && rows[j + 1] == rows[j] + 1) j++
                    if (j - i + 1 >= 3) for (k in i..j) colHL.add(rows[k] to col)
                    i = j + 1
                }
            }
        }
        for (col in 1..16) {
            val rows = finalData.mapIndexedNotNull { i, it -> if (col in it.blue) i else null }
            if (rows.size >= 3) {
                var i = 0
                while (i < rows.size) {
                    var j = i
                    while (j + 1 < rows.size && rows[j + 1] == rows[j] + 1) j++
                    if (j - i + 1 >= 3) for (k in i..j) colHL.add(rows[k] to col + 100)
                    i = j + 1
                }
            }
        }

        val adapter = SSQStyle5Adapter(
            finalData, hotCold.hotRed, hotCold.coldRed, hotCold.hotBlue, hotCold.coldBlue,
            rowHL, colHL, cellTextPx, cellW, rowH, issueColW, ZONE_BG, ZONE_HIT_COLOR,
            showMissCount = displayConfig.showMissCount,
            consecutiveHitColor = consecutiveHitColor,
            useConsecutiveBg = useConsecutiveBg
        )

        recyclerView.adapter = adapter
        blueLineView?.setData(finalData)

        // dataFrame 固定高度 = (dataCount+2)*rowH
        val dataFrameH = (dataCount + 2) * rowH
        val dataFrame = findViewById<android.widget.FrameLayout>(R.id.dataFrame)
        (dataFrame.layoutParams as LinearLayout.LayoutParams).apply { height = dataFrameH; weight = 0f }.let { dataFrame.layoutParams = it }
        (recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams).apply { height = dataFrameH }.let { recyclerView.layoutParams = it }
        blueLineView?.let { bv -> (bv.layoutParams as android.widget.FrameLayout.LayoutParams).apply { height = dataFrameH }.let { bv.layoutParams = it } }

        // 数据行固定高度后滚到最后一条，确保最新一条完整可见
        recyclerView.post {
            recyclerView.scrollToPosition(finalData.size - 1)
            val bv = blueLineView
            bv?.postDelayed({ blueLineView?.invalidate() }, 100)
        }
        hideLoading()
    }

    override fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        // The issue cell spans both header rows, so its height is the zone row plus the number
        // row, including the leftover pixels.
        val headerH = rowH * 2 + remainder
        val colorGrid = Color.parseColor("#CCCCCC")

        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        (headerIssue.layoutParams as LinearLayout.LayoutParams).apply { width = issueW; height = headerH; weight = 0f }
            .let { headerIssue.layoutParams = it }
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)
        // 加边框线与网格一致
        val issueBg = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        headerIssue.background = issueBg
        headerIssue.requestLayout()

        // 中间容器按权重占满剩余宽度
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // Index 1 of headerContainer is taken to be the LinearLayout after the issue cell. Width 0
        // with weight 1 lets it fill whatever the issue column leaves.
        val scrollContainer = headerContainer.getChildAt(1) as LinearLayout
        (scrollContainer.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = 1f
        }.let { scrollContainer.layoutParams = it }
        scrollContainer.requestLayout()

        // 区域行（第1行）：高度 = rowH + remainder
        val posRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        // Only the zone row receives the leftover remainder pixels, so the number row stays
        // exactly rowH, the same as a data row.
        posRow.layoutParams.height = rowH + remainder
        posRow.removeAllViews()
        for (z in ZONE_NAMES.indices) {
            val zoneTv = BorderTextView(this).apply {
                // Each zone label uses the same weight as its block of number cells in the row
                // below, so the label spans exactly its columns.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, ZONE_WEIGHTS[z])
                text = ZONE_NAMES[z]; gravity = Gravity.CENTER
                setTextColor(ZONE_HEADER_COLOR[z]); setTypeface(null, Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                includeFontPadding = false; maxLines = 1
                setBackground(GradientDrawable().apply { setColor(ZONE_BG[z]); setStroke(1, colorGrid) })
            }
            posRow.addView(zoneTv)
        }
        posRow.requestLayout()

        // 数字列（第2行）：高度 = rowH
        val numRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        numRow.layoutParams.height = rowH
        numRow.removeAllViews()

        // 统一缩放：以 "00"（双位数最宽）为参照计算，确保所有格同比缩放
        val _tp = Paint().apply { this.textSize = textSizePx }
        val _refW = _tp.measureText("00")  // 两位数最宽作参照
        val _targetW = cellW * 0.86f
        // One horizontal scale is shared by every header cell: 86% of the cell width divided by
        // the width of "00" at this text size, clamped to 0.25–1.5. For example, cellW 20 and "00"
        // measuring 30 px give 17.2/30 ≈ 0.57.
        val _uniformScaleX = (_targetW / _refW).coerceIn(0.25f, 1.5f)

        for (z in 0 until 4) {
            val layout = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, ZONE_WEIGHTS[z])
                orientation = LinearLayout.HORIZONTAL
            }
            val zone = ALL_ZONES[z]
            // Only the first number of each zone passes darkLeft = true.
            zone.forEachIndexed { _, num -> layout.addView(makeHeaderCell(num, textSizePx, _uniformScaleX, ZONE_HEADER_COLOR[z], bg = ZONE_BG[z], darkLeft = num == zone.first())) }
            numRow.addView(layout)
        }
        val blueLayout = LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 16f)
            orientation = LinearLayout.HORIZONTAL
        }
        // The blue block repeats the zone pattern for 1 to 16, with weight 16 matching
        // ZONE_WEIGHTS[4] and darkLeft set only on 1.
        for (num in 1..16) blueLayout.addView(makeHeaderCell(num, textSizePx, _uniformScaleX, ZONE_HEADER_COLOR[4], bg = ZONE_BG[4], darkLeft = num == 1))
        numRow.addView(blueLayout)
        numRow.requestLayout()
    }
}

/*
 * Builds a dense SSQ trend chart with one row per draw: an issue column, seven draw columns
 * (sorted reds then blue), four red zones with one column per number, and sixteen blue columns.
 * setupDisplay takes the free height and width, picks how many recent draws fit, sizes rows and
 * cells, and has createHeader build the two header rows. It then works out five sets of
 * consecutive-hit marks and per-column hot and cold values and passes them all to
 * SSQStyle8Adapter. Header and data cells share one width unit taken from ZONE_WEIGHTS, so both
 * stay aligned.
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
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.example.zoushitu.R
import com.example.zoushitu.adapter.SSQStyle8Adapter
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.view.BorderTextView

/**
 * 走势图样式8 — 横向展开：开奖号码区 + 红球分区展开 + 蓝球
 *
 * 表头第1行为各区名称，第2行为各列号码：
 *   开奖号码区：7列（6个排序红球 + 蓝球）
 *   红球分区：ALL_ZONES 中的四个分区，每个号码一列
 *   蓝球区：01-16
 */
class SSQStyle8Activity : SSQActivity() {

    companion object {
        private const val TAG = "SSQStyle8"

        // 分区号码
        val ZONE_SMALL_ODD  = intArrayOf(1,3,5,7,9,11,13,15)
        val ZONE_SMALL_EVEN = intArrayOf(2,4,6,8,10,12,14,16)
        val ZONE_LARGE_ODD  = intArrayOf(18,20,22,24,26,28,30,32)
        val ZONE_LARGE_EVEN = intArrayOf(17,19,21,23,25,27,29,31,33)
        /**
         * Together the four zones hold each red number 1–33 exactly once. Their sizes 8, 8, 8 and
         * 9 must match ZONE_WEIGHTS entries 1 to 4, because each zone's header weight and its
         * per-number cells come from these two arrays.
         */
        val ALL_ZONES = arrayOf(ZONE_SMALL_ODD, ZONE_SMALL_EVEN, ZONE_LARGE_ODD, ZONE_LARGE_EVEN)

        // 各区列权重（每列一个号码）：开奖号码区、四个红球分区、蓝球区
        val ZONE_WEIGHTS = floatArrayOf(7f, 8f, 8f, 8f, 9f, 16f)
        /**
         * Indexed in step with ZONE_WEIGHTS, ZONE_BG, ZONE_HEADER_COLOR and ZONE_HIT_COLOR: index
         * 0 is the draw zone, 1–4 follow ALL_ZONES order and 5 is the blue zone. The weights add
         * up to 56, one unit per number column.
         */
        val ZONE_NAMES = arrayOf("开奖号码", "小奇", "小偶", "大偶", "大奇", "蓝球(1-16)")

        val ZONE_BG = intArrayOf(
            Color.parseColor("#FFFFF0"),  // 开奖号码区
            Color.parseColor("#FFE5E5"),
            Color.parseColor("#E5F0FF"),
            Color.parseColor("#FFE5E5"),
            Color.parseColor("#E5F0FF"),
            Color.parseColor("#E5E5FF")   // 蓝球区（浅蓝背景）
        )
        val ZONE_HEADER_COLOR = intArrayOf(
            Color.parseColor("#333333"),
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1565C0"),
            Color.parseColor("#1976D2")   // 蓝球标题蓝色
        )
        val ZONE_HIT_COLOR = intArrayOf(
            Color.parseColor("#1A1A1A"),  // 开奖号码区深灰字
            Color.parseColor("#1A1A1A"),
            Color.parseColor("#1A1A1A"),
            Color.parseColor("#1A1A1A"),
            Color.parseColor("#1A1A1A"),
            Color.parseColor("#1976D2")   // 蓝球区蓝色字
        )

        // 开奖号码区列数（6个排序红球 + 蓝球）
        private const val DRAWN_COLS = 7
        private val DRAWN_BG = Color.parseColor("#FFFFF0")
        private val DRAWN_HEADER_COLOR = Color.parseColor("#333333")
    }

    override val styleLabel = "样式8"
    override val layoutResId = R.layout.activity_ssq_style8
    override val consecutiveHitColor: Int? = Color.parseColor("#D32F2F")
    /**
     * Only its initializer assigns it, so useConsecutiveBg reports false for this style.
     */
    private var consecutiveBg = false

    override val useConsecutiveBg: Boolean
        get() = consecutiveBg

    override fun setupDisplay(allData: List<SSQItem>) {
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View?>(R.id.fancyTitleBar)
        // A bar that has not been laid out yet reports height 0, so fixed dp estimates stand in
        // until a real height exists. The plain title bar wins unless it is GONE.
        val titleH = when {
            titleBar.visibility != View.GONE -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyBar != null && fancyBar.visibility == View.VISIBLE -> if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
            else -> 0
        }
        val footerH = findViewById<View>(R.id.footerBar).let { footerBar ->
            if (footerBar.height > 0) footerBar.height else (66 * density).toInt()
        }
        // In "half" mode, 35% of the content height is kept back for a banner and is not used for
        // rows.
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val availableH = screenH - bannerH - titleH - footerH
        val minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        val maxDataRows = resolveMaxDataRows(
            displayConfig.displayRows,
            availableH,
            minRowHPx,
            4,
            MAX_DISPLAY_ROWS
        )
        // Clamped to at least 1, so the row division below never divides by zero. With empty data,
        // takeLast still yields an empty list.
        val dataCount = allData.size.coerceAtMost(maxDataRows).coerceAtLeast(1)
        val finalData = allData.takeLast(dataCount)

        val headerRows = 4
        val totalRows = dataCount + headerRows
        // Two header rows plus two more in the data frame make four extra rows. For example,
        // availableH 1000 and 30 draws give totalRows 34, rowH 29 and remainder 14. The remainder
        // goes to the header's first row, so the whole height is filled.
        val rowH = availableH / totalRows
        val remainder = availableH - rowH * totalRows

        // The issue column is 4% of the width, limited to 20–60 dp. For example, width 1920 at
        // density 2 gives 76 px, which lies inside 40–120.
        val issueColW = (screenW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        // 期号列以外的宽度按总权重等分，每个权重单位一列
        val totalWeight = ZONE_WEIGHTS.sum()
        // Each weight unit is one number column. With the example above, (1920 − 76) / 56 ≈ 32.9
        // px per cell.
        val cellW = (screenW - issueColW) / totalWeight
        val textSizePx = rowH * 0.92f
        val headerTextSizePx = rowH * 0.62f

        createHeader(headerTextSizePx, cellW, issueColW, rowH, remainder)

        val hotCold = calculateHotCold(finalData)

        // 同一期红球中号码相连≥3个（按期序号 + 号码标记）
        val rowHit = mutableSetOf<Pair<Int,Int>>()
        // Marks the red numbers in each draw that form a run of three or more consecutive values.
        // Reds 3,4,5,9,20,21 mark 3, 4 and 5 for that row; 20,21 is too short. Keys are (row index
        // in finalData, number).
        for (rowIdx in finalData.indices) {
            val item = finalData[rowIdx]
            val allReds = item.red.sorted()
            var i = 0
            while (i < allReds.size) {
                var j = i
                while (j + 1 < allReds.size && allReds[j+1] == allReds[j] + 1) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) rowHit.add(Pair(rowIdx, allReds[k]))
                }
                i = j + 1
            }
        }

        // 红球同一号码连续≥3期开出
        val colHit = mutableSetOf<Pair<Int,Int>>()
        // For each red number, this collects the rows where it appears and marks runs in at least
        // three adjacent rows. Row indices count only within the displayed window, so a run that
        // starts before finalData is counted only from its first shown row.
        for (n in 1..33) {
            val posInHistory = mutableListOf<Int>()
            for (r in finalData.indices) {
                if (n in finalData[r].red) posInHistory.add(r)
            }
            // With fewer than three appearances, no run can qualify, so the scan is skipped.
            if (posInHistory.size >= 3) {
                var ci = 0
                while (ci < posInHistory.size) {
                    var cj = ci
                    while (cj + 1 < posInHistory.size && posInHistory[cj+1] == posInHistory[cj] + 1) cj++
                    if (cj - ci + 1 >= 3) {
                        for (ck in ci..cj) colHit.add(Pair(posInHistory[ck], n))
                    }
                    ci = cj + 1
                }
            }
        }

        // 蓝球同一号码连续≥3期开出
        val blueHit = mutableSetOf<Pair<Int,Int>>()
        // Same run search as for reds, applied to blue numbers 1–16 against each item's blue
        // values.
        for (b in 1..16) {
            val posInHistory = mutableListOf<Int>()
            for (r in finalData.indices) {
                if (b in finalData[r].blue) posInHistory.add(r)
            }
            if (posInHistory.size >= 3) {
                var bi = 0
                while (bi < posInHistory.size) {
                    var bj = bi
                    while (bj + 1 < posInHistory.size && posInHistory[bj+1] == posInHistory[bj]+1) bj++
                    if (bj - bi + 1 >= 3) {
                        for (bk in bi..bj) blueHit.add(Pair(posInHistory[bk], b))
                    }
                    bi = bj + 1
                }
            }
        }

        // 开奖号码区：同一期红球相连≥3个（按期序号 + 列位置标记）
        val drawnRowHit = mutableSetOf<Pair<Int,Int>>()
        // Same run test as rowHit, but keyed by position in the sorted draw (0–5). These keys
        // address the draw-zone columns rather than number columns: the 3,4,5 example marks
        // positions 0, 1 and 2.
        for (rowIdx in finalData.indices) {
            val item = finalData[rowIdx]
            val allReds = item.red.sorted()
            var i = 0
            while (i < allReds.size) {
                var j = i
                while (j + 1 < allReds.size && allReds[j+1] == allReds[j] + 1) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) drawnRowHit.add(Pair(rowIdx, k))
                }
                i = j + 1
            }
        }

        // 开奖号码区：同一列位置连续≥3期号码相同
        val drawnHit = mutableSetOf<Pair<Int,Int>>()
        // Column c holds the c-th value of sorted reds followed by blue. A value repeated in the
        // same column for three or more successive rows is marked as (row, column). A missing
        // value becomes -1.
        for (col in 0 until DRAWN_COLS) {
            val posVals = finalData.mapIndexed { i, item ->
                val allNums = item.red.sorted() + item.blue
                Pair(i, allNums.getOrNull(col) ?: -1)
            }
            var i = 0
            while (i < posVals.size) {
                var j = i
                // Each row is compared with the run's first value. The >= 0 check stops -1
                // placeholders from forming runs, so a row without that column always ends up as a
                // run of length 1.
                while (j + 1 < posVals.size && posVals[j+1].first == posVals[j].first + 1
                    && posVals[j+1].second == posVals[i].second && posVals[i].second >= 0) j++
                if (j - i + 1 >= 3) {
                    for (k in i..j) drawnHit.add(Pair(posVals[k].first, col))
                }
                i = j + 1
            }
        }

        // 计算开奖号码区各列的热/冷码（整个数据范围内统计）
        val drawnHotArr = IntArray(DRAWN_COLS)
        val drawnColdArr = IntArray(DRAWN_COLS)
        // Counts each column's values over the shown rows. maxByOrNull and minByOrNull return the
        // first entry with the extreme count, and the map keeps insertion order, so ties go to the
        // value seen in the earliest row. A column with no values keeps 0.
        for (c in 0 until DRAWN_COLS) {
            val freq = mutableMapOf<Int, Int>()
            for (r in finalData.indices) {
                val allNums = finalData[r].red.sorted() + finalData[r].blue
                val num = allNums.getOrNull(c) ?: continue
                freq[num] = (freq[num] ?: 0) + 1
            }
            if (freq.isNotEmpty()) {
                drawnHotArr[c] = freq.maxByOrNull { it.value }?.key ?: 0
                drawnColdArr[c] = freq.minByOrNull { it.value }?.key ?: 0
            }
        }

        val adapter = SSQStyle8Adapter(
            finalData, hotCold.hotRed, hotCold.coldRed,
            hotCold.hotBlue, hotCold.coldBlue,
            rowHit, colHit, blueHit,
            drawnRowHit, drawnHit,
            drawnHotArr, drawnColdArr,
            textSizePx, cellW, rowH, issueColW,
            ZONE_BG, ZONE_HIT_COLOR,
            displayConfig.showMissCount,
            consecutiveHitColor,
            useConsecutiveBg
        )
        recyclerView.adapter = adapter
        blueLineView?.setData(finalData)

        // The header uses two rows plus the remainder, and this frame takes the other dataCount +
        // 2 rows. The recycler and blue-line view are given the same height so they overlay
        // exactly.
        val dataFrameH = rowH * (dataCount + 2)
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val dataFrameLp = dataFrame.layoutParams as LinearLayout.LayoutParams
        dataFrameLp.height = dataFrameH
        // Weight is set to 0 so the fixed height is not stretched by the parent LinearLayout.
        dataFrameLp.weight = 0f
        dataFrame.layoutParams = dataFrameLp

        val rvLp = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvLp.height = dataFrameH
        recyclerView.layoutParams = rvLp

        blueLineView?.let {
            val blueLp = it.layoutParams as FrameLayout.LayoutParams
            blueLp.height = dataFrameH
            it.layoutParams = blueLp
        }

        // Posted so the new layout params and adapter apply before scrolling to the last row. The
        // blue-line view is redrawn later so it reflects the new position.
        recyclerView.post {
            recyclerView.scrollToPosition(finalData.size - 1)
            blueLineView?.postDelayed({ blueLineView?.invalidate() }, 100)
        }

        hideLoading()
    }

    override fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        // The header spans the first two rows. Only the top row takes the pixel remainder, so the
        // number row stays exactly rowH high, like the data rows.
        val headerH = rowH * 2 + remainder
        val gridColor = Color.parseColor("#CCCCCC")

        // 期号列
        findViewById<TextView>(R.id.headerIssue).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = issueW; lp.height = headerH; lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, Color.parseColor("#AAAAAA")) }
            requestLayout()
        }

        val headerLayout = findViewById<LinearLayout>(R.id.headerContainer)
        // The second child of the header container takes all width left after the issue column,
        // which makes its zones share the same width as cellW.
        val headerBlueWrapper = headerLayout.getChildAt(1) as LinearLayout
        with(headerBlueWrapper) {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = 0; lp.weight = 1f
            requestLayout()
        }

        // 第1行：各区名称
        findViewById<LinearLayout>(R.id.headerPositionRow).apply {
            // Rebuilt on each call with removeAllViews, so repeated setup does not add duplicate
            // cells.
            layoutParams.height = rowH + remainder
            removeAllViews()
            for (i in 0 until 6) {
                addView(BorderTextView(this@SSQStyle8Activity).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, ZONE_WEIGHTS[i])
                    text = ZONE_NAMES[i]; gravity = Gravity.CENTER
                    setTextColor(ZONE_HEADER_COLOR[i]); setTypeface(null, Typeface.BOLD)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                    includeFontPadding = false; maxLines = 1
                    background = GradientDrawable().apply { setColor(ZONE_BG[i]); setStroke(1, gridColor) }
                })
            }
            requestLayout()
        }

        // 以"00"的宽度为基准，按单元格宽度统一计算号码横向缩放
        val contentPaint = Paint().apply { this.textSize = textSizePx }
        val refText = "00"
        val refTextW = contentPaint.measureText(refText)
        val targetTextW = cellW * 0.86f
        // Every header number uses one horizontal scale: "00" measured at the header text size is
        // stretched or squeezed to 86% of a cell, limited to 0.25–1.5. For a 32.9 px cell and "00"
        // measuring 20 px, the scale is 28.3 / 20 ≈ 1.42.
        val uniformScaleX = (targetTextW / refTextW).coerceIn(0.25f, 1.5f)

        // 第2行：号码
        findViewById<LinearLayout>(R.id.headerNumberRow).apply {
            layoutParams.height = rowH; removeAllViews()

            // 开奖号码区：7列，第7列为蓝球
            addView(LinearLayout(this@SSQStyle8Activity).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 7f)
                orientation = LinearLayout.HORIZONTAL
                for (slot in 1..7) {
                    val color = if (slot == 7) Color.parseColor("#1976D2") else DRAWN_HEADER_COLOR
                    // Slots are labeled 1–7 rather than numbers; slot 7 uses the blue color. The
                    // final argument is true only for the first cell of each zone.
                    addView(makeHeaderCell(slot, textSizePx, uniformScaleX, color, DRAWN_BG, slot == 1))
                }
            })

            // 红球分区
            for (zi in 0 until 4) {
                addView(LinearLayout(this@SSQStyle8Activity).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, ZONE_WEIGHTS[zi + 1])
                    orientation = LinearLayout.HORIZONTAL
                    // One cell per zone number, in ALL_ZONES order. This order must match the data
                    // cells built by the adapter, or the columns would stop lining up.
                    ALL_ZONES[zi].forEachIndexed { ni, num ->
                        addView(makeHeaderCell(num, textSizePx, uniformScaleX, ZONE_HEADER_COLOR[zi+1], ZONE_BG[zi+1], ni == 0))
                    }
                })
            }

            // 蓝球区：01-16
            addView(LinearLayout(this@SSQStyle8Activity).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 16f)
                orientation = LinearLayout.HORIZONTAL
                (1..16).forEachIndexed { i, num ->
                    addView(makeHeaderCell(num, textSizePx, uniformScaleX, ZONE_HEADER_COLOR[5], ZONE_BG[5], i == 0))
                }
            })
            requestLayout()
        }

    }
}

/*
 * Binds a lottery trend chart to a RecyclerView. Each DltData entry gets one row with a 35-cell
 * front grid and a 12-cell back grid, and two summary rows driven by the hot and cold count arrays
 * follow the data rows. At construction the adapter measures text to fix horizontal scale factors.
 * It also precomputes which hit cells belong to a trend and stores them in per-zone maps keyed by
 * row index. Every bind resets size, scale, typeface and foreground on each cell, because a holder
 * can be recycled between data rows and summary rows.
 */
package com.example.zoushitu

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.DltData

/**
 * DLT 适配器 - 支持 35+12 号码格子 + 遗漏值显示
 *
 * 行类型：
 *   0..n-1  : 数据行（期号 · 前区35格 · 后区12格）
 *   n       : 热号行
 *   n+1     : 冷号行
 */
class DltAdapter(
    private val data: List<DltData>,
    private val hotFront: IntArray,
    private val hotBack: IntArray,
    private val coldFront: IntArray,
    private val coldBack: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    /** true 时未中奖格子显示遗漏值而非空白 */
    private val showMissCount: Boolean = false,
    /** 前区遗漏矩阵：[rowIndex][number] */
    private val frontMissMatrix: List<IntArray>? = null,
    /** 后区遗漏矩阵：[rowIndex][number] */
    private val backMissMatrix: List<IntArray>? = null
) : RecyclerView.Adapter<DltAdapter.ViewHolder>() {

    /**
     * These counts set how many cells each row creates and the number ranges 1..35 and 1..12 that
     * binding and highlight computation iterate.
     */
    companion object {
        private const val FRONT_COUNT = 35
        private const val BACK_COUNT  = 12
    }

    // ── 颜色常量 ──────────────────────────────────────────────
    /** 命中号趋势高亮底色（同行连号 >=3 或同列连续 >=3 期） */
    private val colorTrendHitBg     = Color.parseColor("#FFEB3B")
    private val colorTrendHitStroke = Color.parseColor("#FF8F00")
    /**
     * Each map goes from a data row index to the set of hit numbers in that row that get the trend
     * background; they are filled once from init and only read afterwards.
     */
    private val frontTrendHighlightRows = mutableMapOf<Int, MutableSet<Int>>()
    private val backTrendHighlightRows = mutableMapOf<Int, MutableSet<Int>>()
    private val colorWhite        = Color.parseColor("#FFFFFF")
    private val colorBlue         = Color.parseColor("#E3F2FD")
    private val colorFrontText    = Color.parseColor("#D32F2F")   // 前区：红色
    private val colorBackText     = Color.parseColor("#1976D2")   // 后区：蓝色
    private val colorIssueText    = Color.parseColor("#333333")   // 期号：深灰
    /** 遗漏值：浅灰，与红蓝命中号区分 */
    private val colorMissText     = Color.parseColor("#BBBBBB")
    private val colorHotBg        = Color.parseColor("#FF6D00")   // 热号底色
    private val colorColdBg       = Color.parseColor("#0288D1")   // 冷号底色
    private val colorHotLabel     = Color.parseColor("#D32F2F")
    private val colorColdLabel    = Color.parseColor("#1976D2")
    private val colorHotColdText  = Color.WHITE

    /**
     * These are horizontal scales that make bold "00" at cellTextSizePx, and "00" at the smaller
     * miss size, fill 95% of a cell.
     */
    private val uniformScaleX: Float
    private val missScaleX: Float

    init {
        val p1 = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val w1 = p1.measureText("00")
        // Example: with cellWidthPx 30 the target is 28.5, and a "00" width of 20 px gives 1.425;
        // the result is clamped to 0.5..1.5, or 0.4..1.5 for the miss scale.
        val target1 = cellWidthPx * 0.95f
        uniformScaleX = (target1 / w1).coerceIn(0.5f, 1.5f)

        // 遗漏数字字号约 0.72×，按同一目标宽度单独计算缩放
        val pMiss = Paint().apply {
            textSize = cellTextSizePx * 0.72f
            typeface = Typeface.DEFAULT
        }
        val wMiss = pMiss.measureText("00")
        missScaleX = (target1 / wMiss).coerceIn(0.4f, 1.5f)

        // Highlights are computed only here, so the adapter does not follow changes made to data
        // after construction unless it is recreated.
        computeTrendHighlights()
    }

    /**
     * Two rows follow the data: position data.size is the hot row and data.size + 1 is the cold
     * row, so even an empty list shows both.
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dlt_row, parent, false)

        // The row height is forced to rowHeightPx whatever height the layout file declares.
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            layoutParams.width = issueColumnWidthPx
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        val layoutFront = view.findViewById<LinearLayout>(R.id.layoutFront)
        val layoutBack  = view.findViewById<LinearLayout>(R.id.layoutBack)

        // Cells are added in code with weight 1 and width 0, so each takes an equal share of its
        // zone's width; the cell for number n sits at index n - 1.
        val frontCells = Array(FRONT_COUNT) { createCell(parent.context).also { layoutFront.addView(it) } }
        val backCells  = Array(BACK_COUNT)  { createCell(parent.context).also { layoutBack.addView(it) } }

        return ViewHolder(view, frontCells, backCells)
    }

    private fun createCell(context: Context): TextView = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER
        maxLines = 1
        isSingleLine = true   // 去掉换行，确保文字水平单行显示
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.e("RV_BIND", "bind position=$position")
        when {
            position < data.size -> bindDataRow(holder, position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel,  hotFront,  hotBack,  colorHotBg)
            else                  -> bindSpecialRow(holder, "冷", colorColdLabel, coldFront, coldBack, colorColdBg)
        }
    }

    // ── 数据行 ────────────────────────────────────────────────
    private fun bindDataRow(holder: ViewHolder, rowIndex: Int) {
        val item = data[rowIndex]

        // 期号：白色背景 + 深灰文字 + 灰色边框
        holder.tvIssueNo.apply {
            val metrics = context.resources.displayMetrics
            // The issue text is two dp smaller than the cell text but never below 6 px.
            val dynamicIssueTextSizePx = (cellTextSizePx - 2f * metrics.density)
                .coerceAtLeast(6f)
            // 显示最后3位期号，去掉前导零（如 026 → 26）
            val displayNo = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
            // Example: issueNo "12026" keeps "026" and trims it to "26"; "000" trims to empty and
            // falls back to "0".
            fitText(
                tv = this,
                text = displayNo,
                color = colorIssueText,
                sizePx = dynamicIssueTextSizePx,
                columnWidthPx = issueColumnWidthPx
            )
            setBackgroundColor(Color.WHITE)
            // A 1 px grey border is drawn as a foreground over the white background; the summary
            // binder passes null to remove it when the holder is reused.
            setSafeForeground(this, GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 前区 1-35
        for (n in 1..FRONT_COUNT) {
            val tv = holder.frontCells[n - 1]
            // Front cells alternate in blocks of five: 1-5 white, 6-10 light blue, and so on up to
            // 31-35 white (blockIdx 6 is even).
            val blockIdx = (n - 1) / 5
            val defaultBg = if (blockIdx % 2 == 0) colorWhite else colorBlue

            when {
                // A hit always takes precedence. Miss counts appear only when enabled and the
                // matrix has a row for this index; otherwise the cell is blanked.
                item.frontNumbers.contains(n) -> {
                    val bg = if (shouldHighlightHitCell(rowIndex, n, true))
                        colorTrendHitBg
                    else defaultBg
                    tv.setBackgroundColor(bg)
                    applyUniformText(tv, "$n", colorFrontText)
                }
                showMissCount && frontMissMatrix != null && rowIndex < frontMissMatrix.size -> {
                    tv.setBackgroundColor(defaultBg)
                    // Matrix rows are indexed by the number itself, so each front row needs a
                    // length of at least 36 and each back row at least 13; index 0 is not read.
                    val miss = frontMissMatrix[rowIndex][n]
                    applyMissText(tv, "$miss")
                }
                else -> {
                    tv.setBackgroundColor(defaultBg)
                    clearCell(tv)
                }
            }
        }

        // 后区 1-12
        for (n in 1..BACK_COUNT) {
            val tv = holder.backCells[n - 1]
            val blockIdx = (n - 1) / 4
            // Back cells alternate in blocks of four starting with blue: 1-4 blue, 5-8 white, 9-12
            // blue.
            val defaultBg = if (blockIdx % 2 == 0) colorBlue else colorWhite

            when {
                item.backNumbers.contains(n) -> {
                    val bg = if (shouldHighlightHitCell(rowIndex, n, false))
                        colorTrendHitBg
                    else defaultBg
                    tv.setBackgroundColor(bg)
                    applyUniformText(tv, "$n", colorBackText)
                }
                showMissCount && backMissMatrix != null && rowIndex < backMissMatrix.size -> {
                    tv.setBackgroundColor(defaultBg)
                    val miss = backMissMatrix[rowIndex][n]
                    applyMissText(tv, "$miss")
                }
                else -> {
                    tv.setBackgroundColor(defaultBg)
                    clearCell(tv)
                }
            }
        }
    }

    /**
     * The text is measured with a plain Paint at sizePx, and it is compressed only when wider than
     * 85% of the column, never stretched. Example: a column of 40 gives a target of 34, and text
     * measuring 40 gets a scale of 0.85.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val measuredWidth = Paint().apply { textSize = sizePx }.measureText(text)
        val targetWidth = columnWidthPx * 0.85f
        if (measuredWidth > targetWidth && measuredWidth > 0f) {
            tv.textScaleX = targetWidth / measuredWidth
        }
    }

    /**
     * 遗漏数字：浅灰、更小字号，与主球号区分。
     */
    private fun applyMissText(tv: TextView, text: String) {
        setSafeForeground(tv, null)
        tv.textScaleX = 1f
        val missSp = cellTextSizePx * 0.72f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missSp)
        tv.text = text
        tv.setTextColor(colorMissText)
        // missScaleX was measured in init on "00" at this same 0.72 size, so a longer miss count
        // gets no further compression.
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = missScaleX
    }

    // ── 热/冷号行 ─────────────────────────────────────────────
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        frontNums: IntArray,
        backNums: IntArray,
        highlightBg: Int
    ) {
        // 左侧标签格子
        holder.tvIssueNo.apply {
            text = label
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setBackgroundColor(Color.parseColor("#FFF8E1"))  // 淡黄色标签底
            setSafeForeground(this, null)
        }

        // 前区 1-35：出现次数 > 0 高亮
        for (n in 1..FRONT_COUNT) {
            val tv = holder.frontCells[n - 1]
            val blockIdx = (n - 1) / 5
            val defaultBg = if (blockIdx % 2 == 0) colorWhite else colorBlue
            // Count arrays are indexed by number with index 0 unused; a number past the array's
            // end counts as 0 and shows a grey "0" on the default background.
            val cnt = if (n < frontNums.size) frontNums[n] else 0
            if (cnt > 0) {
                tv.setBackgroundColor(highlightBg)
                applyFooterGridText(tv, "$cnt", colorHotColdText)
            } else {
                tv.setBackgroundColor(defaultBg)
                applyFooterGridText(tv, "0", colorMissText)
            }
        }

        // 后区 1-12
        for (n in 1..BACK_COUNT) {
            val tv = holder.backCells[n - 1]
            val blockIdx = (n - 1) / 4
            val defaultBg = if (blockIdx % 2 == 0) colorBlue else colorWhite
            val cnt = if (n < backNums.size) backNums[n] else 0
            if (cnt > 0) {
                tv.setBackgroundColor(highlightBg)
                applyFooterGridText(tv, "$cnt", colorHotColdText)
            } else {
                tv.setBackgroundColor(defaultBg)
                applyFooterGridText(tv, "0", colorMissText)
            }
        }
    }

    /** 底部热冷行格子：每次重置字号与 scaleX，避免残留设置影响显示 */
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // The font shrinks with digit count: 0.6× for three or more digits and 0.72× for two, both
        // floored at 6 px. Example: cellTextSizePx 20 and "12" gives 14.4 px.
        val sizePx = when {
            text.length >= 3 -> (cellTextSizePx * 0.6f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val w = Paint().apply {
            textSize = sizePx
            typeface = Typeface.DEFAULT_BOLD
        }.measureText(text)
        // 格子窄时缩小，避免文字贴边截断
        val target = cellWidthPx * 0.86f
        // Bold text wider than 86% of the cell is compressed to fit; otherwise the scale returns
        // to 1.
        tv.textScaleX = if (w > target && w > 0f) target / w else 1f
    }

    // ── 辅助方法 ──────────────────────────────────────────────
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        setSafeForeground(tv, null)
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // Every hit number uses the same fixed uniformScaleX from init, so one- and two-digit
        // numbers share one compression across all rows.
        tv.textScaleX = uniformScaleX
    }

    /**
     * Only text, scale, typeface and foreground are reset here; text size and color keep whatever
     * the previous bind set.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.BOLD)
        setSafeForeground(tv, null)
    }

    /**
     * Row runs and column streaks both write into the same maps, so a cell is highlighted when
     * either rule holds, and the sets make duplicate marks harmless.
     */
    private fun computeTrendHighlights() {
        computeRowConsecutiveHighlights()
        computeColumnStreakHighlights(FRONT_COUNT, isFront = true)
        computeColumnStreakHighlights(BACK_COUNT, isFront = false)
    }

    private fun computeRowConsecutiveHighlights() {
        data.forEachIndexed { rowIndex, item ->
            markConsecutiveNumbers(rowIndex, item.frontNumbers.sorted(), isFront = true)
            markConsecutiveNumbers(rowIndex, item.backNumbers.sorted(), isFront = false)
        }
    }

    private fun markConsecutiveNumbers(rowIndex: Int, sortedNums: List<Int>, isFront: Boolean) {
        // A list with fewer than three numbers cannot contain a run of three.
        if (sortedNums.size < 3) return
        // Example: [3,4,5,9,10] gives the segment 3..5 with run 3, which is marked, then 9..10
        // with run 2, which is skipped. A repeated value ends a run because it is not one more
        // than the previous value.
        var segmentStart = 0
        while (segmentStart < sortedNums.size) {
            var segmentEnd = segmentStart
            while (segmentEnd + 1 < sortedNums.size &&
                sortedNums[segmentEnd + 1] == sortedNums[segmentEnd] + 1) {
                segmentEnd++
            }
            val run = segmentEnd - segmentStart + 1
            if (run >= 3) {
                for (i in segmentStart..segmentEnd) {
                    addHighlight(rowIndex, sortedNums[i], isFront)
                }
            }
            segmentStart = segmentEnd + 1
        }
    }

    private fun computeColumnStreakHighlights(maxNumber: Int, isFront: Boolean) {
        for (number in 1..maxNumber) {
            var streakStart = -1
            var streakLen = 0
            // Rows are scanned in adapter order. Example: if the number appears in rows 2, 3 and 4
            // but not row 5, the miss at row 5 marks rows 2-4.
            for (rowIndex in data.indices) {
                val hit = if (isFront) {
                    data[rowIndex].frontNumbers.contains(number)
                } else {
                    data[rowIndex].backNumbers.contains(number)
                }
                if (hit) {
                    if (streakLen == 0) streakStart = rowIndex
                    streakLen++
                } else {
                    if (streakLen >= 3) {
                        for (r in streakStart until streakStart + streakLen) {
                            addHighlight(r, number, isFront)
                        }
                    }
                    streakLen = 0
                    streakStart = -1
                }
            }
            // A streak that reaches the last row has no closing miss, so it is marked here.
            if (streakLen >= 3) {
                for (r in streakStart until streakStart + streakLen) {
                    addHighlight(r, number, isFront)
                }
            }
        }
    }

    private fun addHighlight(rowIndex: Int, number: Int, isFront: Boolean) {
        val map = if (isFront) frontTrendHighlightRows else backTrendHighlightRows
        map.getOrPut(rowIndex) { mutableSetOf() }.add(number)
    }

    /**
     * Rows with no map entry are never highlighted.
     */
    private fun shouldHighlightHitCell(rowIndex: Int, number: Int, isFront: Boolean): Boolean {
        val map = if (isFront) frontTrendHighlightRows else backTrendHighlightRows
        return map[rowIndex]?.contains(number) == true
    }

    private fun applyTrendHitBackground(tv: TextView) {
        tv.setBackgroundColor(colorTrendHitBg)
        setSafeForeground(tv, null)
    }

    // ── ViewHolder ────────────────────────────────────────────
    class ViewHolder(
        view: View,
        val frontCells: Array<TextView>,
        val backCells: Array<TextView>
    ) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
    }
}

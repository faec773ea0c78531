/*
 * Builds a trend grid for a RecyclerView: one row per SSQItem, followed by two footer rows
 * labelled "热" and "冷". Each row has an issue column, a seven-cell drawn-numbers section, four
 * red-number zones and a sixteen-cell blue section. Miss counts for every row and number are
 * computed once, at construction, from the per-row number sets. onCreateViewHolder creates every
 * cell a single time, and the bind methods then reach those cells by child index, so the two must
 * agree on cell counts and order. Highlight sets and the consecutive-hit colour change only the
 * text colour of cells that were hit.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.activity.SSQStyle8Activity
import com.example.zoushitu.data.SSQItem

/**
 * 双色球样式8适配器
 *
 * 开奖区、四个红球区域和篮球区的首列用深色左边线分隔。
 * 数据行之后追加"热"、"冷"两行统计。
 */
class SSQStyle8Adapter(
    private val data: List<SSQItem>,
    private val hotRed: IntArray,
    private val coldRed: IntArray,
    private val hotBlue: IntArray,
    private val coldBlue: IntArray,
    private val rowHighlights: Set<Pair<Int, Int>>,
    private val colHighlights: Set<Pair<Int, Int>>,
    private val blueColHighlights: Set<Pair<Int, Int>>,
    private val drawnRowHighlights: Set<Pair<Int, Int>>,
    private val drawnColHighlights: Set<Pair<Int, Int>>,
    private val drawnHot: IntArray,
    private val drawnCold: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    // 动态颜色
    private val zoneBgColors: IntArray,
    private val zoneHitColors: IntArray,
    // 连出遗漏
    private val showMissCount: Boolean = false,
    private val consecutiveHitColor: Int? = null,
    private val useConsecutiveBg: Boolean = false
) : RecyclerView.Adapter<SSQStyle8Adapter.ViewHolder>() {

    /**
     * REDS and BLUES size the miss arrays, which are indexed by the ball number itself, so index 0
     * is never used. Blue binding indexes blueMissValues with numbers 1..BLUE_COLS, so BLUE_COLS
     * must not exceed BLUES.
     */
    companion object {
        private const val REDS = 33
        private const val BLUES = 16

        private const val COLOR_BORDER = "#CCCCCC"
        private const val DRAWN_COLS = 7
        private const val BLUE_COLS = 16
    }

    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")

    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorSpecialText = Color.WHITE
    private val colorMissText = Color.parseColor("#999999")

    private val drawnBg = Color.parseColor("#FFFFF0")
    private val drawnBlueColor = Color.parseColor("#1976D2")
    private val drawnBlackColor = Color.parseColor("#1A1A1A")
    private val drawnRedColor = Color.parseColor("#D32F2F")

    /**
     * One set per row, at the same index as data, so membership checks are quick both in the miss
     * computation and during binding.
     */
    private val redSets = data.map { it.red.toSet() }
    private val blueSets = data.map { it.blue.toSet() }

    /**
     * These must stay below redSets and blueSets, because property initializers run in declaration
     * order and the compute methods read those sets.
     */
    private val redMissValues: Array<IntArray> = computeRedMiss()
    private val blueMissValues: Array<IntArray> = computeBlueMiss()

    /**
     * For each row r and red number c, the value is 0 when row r contains c. Otherwise it is the
     * number of rows since the last row that contained c, or r + 1 if no earlier row contained it.
     * Example: a number drawn only in rows 0 and 3 gives 0, 1, 2, 0 for rows 0 to 3, and a number
     * never drawn gives 1, 2, 3. The counts run forward through data order.
     */
    private fun computeRedMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val miss = Array(data.size) { IntArray(REDS + 1) }
        val lastSeen = IntArray(REDS + 1) { -1 }
        for (r in data.indices) {
            for (c in 1..REDS) {
                if (redSets[r].contains(c)) { miss[r][c] = 0; lastSeen[c] = r }
                else miss[r][c] = if (lastSeen[c] >= 0) r - lastSeen[c] else r + 1
            }
        }
        return miss
    }

    /**
     * Same gap rule as computeRedMiss, applied to blue numbers 1..BLUES.
     */
    private fun computeBlueMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val miss = Array(data.size) { IntArray(BLUES + 1) }
        val lastSeen = IntArray(BLUES + 1) { -1 }
        for (r in data.indices) {
            for (c in 1..BLUES) {
                if (blueSets[r].contains(c)) { miss[r][c] = 0; lastSeen[c] = r }
                else miss[r][c] = if (lastSeen[c] >= 0) r - lastSeen[c] else r + 1
            }
        }
        return miss
    }

    // 预计算统一横向缩放系数：确保最大2位数（如"33"）不超出格子宽度，所有文字保持一致
    private val uniformScaleX: Float = run {
        // Measures the widest two-digit text in bold at the cell text size and scales it to 98% of
        // the cell width, clamped to 0.25..1.5. Example: cell width 20 px and "00" measuring 25 px
        // gives 19.6 / 25 = 0.784.
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val twoDigitW = p.measureText("00")
        val maxW = cellWidthPx * 0.98f
        (maxW / twoDigitW).coerceIn(0.25f, 1.5f)
    }

    /**
     * The two extra positions are the hot and cold footer rows.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ssq_trend_style8, parent, false)

        // Every row, footer rows included, gets the same fixed height.
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // 期号列：固定宽度，居中显示，自适应字号
        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssueNo.layoutParams as LinearLayout.LayoutParams).apply { width = issueColumnWidthPx; weight = 0f }
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = Gravity.CENTER
        // Auto-sizes the issue text between 6 px and 86% of the row height, with a 10 px floor on
        // the upper bound, in 1 px steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvIssueNo, 6, (rowHeightPx * 0.86f).toInt().coerceAtLeast(10), 1,
            TypedValue.COMPLEX_UNIT_PX
        )

        // 开奖区域（7列）
        val drawnLayout = view.findViewById<LinearLayout>(R.id.layoutDrawn)
        (drawnLayout.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 7f }
        // Clearing first removes any children the layout already has, so child index col maps
        // exactly onto drawn column col during binding.
        drawnLayout.removeAllViews()
        repeat(DRAWN_COLS) {
            drawnLayout.addView(createCell(parent.context, drawnBg))
        }

        // 四个区域（每个区域按号码数创建TextView）
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3),
            view.findViewById<LinearLayout>(R.id.layoutZone4)
        )
        // Zone weights and background colours are read at zoneIdx + 1, and the blue section uses
        // index 5, so zoneBgColors and zoneHitColors need at least six entries.
        repeat(4) { zoneIdx ->
            (layouts[zoneIdx].layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = SSQStyle8Activity.ZONE_WEIGHTS[zoneIdx + 1]
            }
            layouts[zoneIdx].removeAllViews()
            repeat(SSQStyle8Activity.ALL_ZONES[zoneIdx].size) {
                layouts[zoneIdx].addView(createCell(parent.context, zoneBgColors[zoneIdx + 1]))
            }
        }

        // 篮球区域（16列）
        val blueLayout = view.findViewById<LinearLayout>(R.id.layoutBlueZone)
        (blueLayout.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 16f }
        blueLayout.removeAllViews()
        repeat(BLUE_COLS) {
            blueLayout.addView(createCell(parent.context, zoneBgColors[5]))
        }

        return ViewHolder(view)
    }

    // ======================== 创建单元格 ========================

    private fun createCell(context: Context, bgColor: Int): TextView {
        val cell = TextView(context)
        // Zero width with weight 1 makes all cells in a section share its width equally.
        cell.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        cell.gravity = Gravity.CENTER
        cell.maxLines = 1
        cell.isSingleLine = true
        cell.includeFontPadding = false
        cell.setPadding(0, 0, 0, 0)
        val bg = GradientDrawable()
        bg.setColor(bgColor)
        bg.setStroke(1, Color.parseColor(COLOR_BORDER))
        cell.background = bg
        return cell
    }

    /**
     * With thickLeft, a solid dark layer sits under the normal cell, and the normal layer is inset
     * 1 px from the left. This exposes a dark strip that marks the first column of a section. A
     * new drawable is built on every call.
     */
    private fun cellBg(fillColor: Int, thickLeft: Boolean = false): Drawable {
        val normal = GradientDrawable().apply {
            setColor(fillColor)
            setStroke(1, colorGrid)
        }
        if (!thickLeft) return normal
        val dark = GradientDrawable().apply { setColor(colorGridDark) }
        val layers = arrayOf<Drawable>(dark, normal)
        return LayerDrawable(layers).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    // ======================== 绑定 ========================

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions below data.size are data rows, position data.size is the hot row, and the last
        // position is the cold row.
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotRed, hotBlue, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldRed, coldBlue, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: SSQItem, rowIdx: Int) {
        // 期号：显示期号的最后3位数字（去掉前导0）
        val shortIssue = item.issue.takeLast(3).trimStart('0')
        holder.tvIssueNo.text = shortIssue.ifEmpty { "0" }
        holder.tvIssueNo.setTextColor(Color.parseColor("#333333"))
        val issueBg = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        holder.tvIssueNo.background = issueBg

        // 开奖号码
        val sorted = item.red.sorted()
        // Columns 0..5 show the sorted reds and column 6 the first blue; getOrNull skips any
        // column beyond the list.
        val fullDrawn = sorted + item.blue
        repeat(DRAWN_COLS) { col ->
            val tv = holder.layoutDrawn.getChildAt(col) as? TextView ?: return@repeat
            val v = fullDrawn.getOrNull(col) ?: return@repeat
            // Drawn-section highlights are keyed by (row, column index), whereas zone highlights
            // below are keyed by (row, ball number).
            val key = rowIdx to col
            val isHL = drawnRowHighlights.contains(key) || drawnColHighlights.contains(key)
            // A highlight wins over the last column's own colour.
            val color = when {
                isHL -> drawnRedColor
                col == DRAWN_COLS - 1 -> drawnBlueColor
                else -> drawnBlackColor
            }
            applyUniformText(tv, v.toString(), color)
            tv.background = cellBg(drawnBg, thickLeft = col == 0)
        }

        val rset = redSets[rowIdx]

        // ---- 四个区域 ----
        repeat(4) { zoneIdx ->
            val layout = holder.layouts[zoneIdx]
            val zoneNums = SSQStyle8Activity.ALL_ZONES[zoneIdx]
            val bgColor = zoneBgColors[zoneIdx + 1]
            zoneNums.forEachIndexed { cellIdx, n ->
                val tv = layout.getChildAt(cellIdx) as? TextView ?: return@forEachIndexed
                val isLeft = cellIdx == 0
                if (rset.contains(n)) {
                    val key = rowIdx to n
                    val isRowHL = rowHighlights.contains(key)
                    val isColHL = colHighlights.contains(key)
                    // The consecutive-hit colour is used only when the cell has a row or column
                    // highlight and a colour was supplied; otherwise the zone's hit colour is
                    // used.
                    val hitColor = if ((isRowHL || isColHL) && consecutiveHitColor != null) consecutiveHitColor else zoneHitColors[zoneIdx + 1]
                    applyUniformText(tv, n.toString(), hitColor)
                    tv.background = cellBg(bgColor, isLeft)
                } else if (showMissCount && rowIdx < redMissValues.size) {
                    showMiss(tv, redMissValues[rowIdx][n], bgColor, isLeft)
                } else {
                    clearCell(tv)
                    tv.background = cellBg(bgColor, isLeft)
                }
            }
        }

        // ---- 篮球区 ----
        val bset = blueSets[rowIdx]
        val blueBg = zoneBgColors[5]
        val blueHitCol = zoneHitColors[5]
        // Blue cell i shows ball number i + 1.
        repeat(BLUE_COLS) { i ->
            val n = i + 1
            val tv = holder.layoutBlue.getChildAt(i) as? TextView ?: return@repeat
            val isLeft = i == 0
            if (bset.contains(n)) {
                val key = rowIdx to n
                val isBlueColHL = blueColHighlights.contains(key)
                // Blue hits consult only the column-highlight set.
                val blueHitColor = if (isBlueColHL && consecutiveHitColor != null) consecutiveHitColor else blueHitCol
                applyUniformText(tv, n.toString(), blueHitColor)
                tv.background = cellBg(blueBg, isLeft)
            } else if (showMissCount && rowIdx < blueMissValues.size) {
                showMiss(tv, blueMissValues[rowIdx][n], blueBg, isLeft)
            } else {
                clearCell(tv)
                tv.background = cellBg(blueBg, isLeft)
            }
        }
    }

    /**
     * Fills a footer row. Red and blue values are read from the given arrays at the ball number,
     * so index 0 is ignored. drawnHot and drawnCold are read directly at columns 0..6, so they
     * need at least seven entries.
     */
    private fun bindSpecialRow(holder: ViewHolder, label: String, labelColor: Int,
                                highlightRed: IntArray, highlightBlue: IntArray, highlightBg: Int) {
        val specialBg = Color.parseColor("#FFF8E1")

        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextColor(labelColor)
        // Rows are recycled, so the typeface is set explicitly rather than inherited from a
        // previous bind.
        holder.tvIssueNo.setTypeface(null, Typeface.NORMAL)
        val specialIssueBg = GradientDrawable().apply {
            setColor(specialBg)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        holder.tvIssueNo.background = specialIssueBg

        // 开奖区域的热冷
        val drawnVals = if (label == "热") drawnHot else drawnCold
        repeat(DRAWN_COLS) { col ->
            val tv = holder.layoutDrawn.getChildAt(col) as? TextView ?: return@repeat
            val v = drawnVals[col]
            if (v > 0) {
                applyFooterGridText(tv, v.toString(), colorSpecialText)
                tv.background = cellBg(if (label == "热") colorHotBg else colorColdBg, thickLeft = col == 0)
            } else {
                clearCell(tv)
                tv.background = cellBg(drawnBg, thickLeft = col == 0)
            }
        }

        // 四个区域按实际对应红球热冷值填充
        repeat(4) { zoneIdx ->
            val layout = holder.layouts[zoneIdx]
            val zoneNums = SSQStyle8Activity.ALL_ZONES[zoneIdx]
            val bgColor = zoneBgColors[zoneIdx + 1]
            zoneNums.forEachIndexed { cellIdx, n ->
                val tv = layout.getChildAt(cellIdx) as? TextView ?: return@forEachIndexed
                val isLeft = cellIdx == 0
                // Numbers outside the array bounds count as 0. Any zero cell shows "0" in the miss
                // colour on the zone's normal background, not the highlight background.
                val v = if (n in 1 until highlightRed.size) highlightRed[n] else 0
                if (v > 0) {
                    applyFooterGridText(tv, v.toString(), colorSpecialText)
                    tv.background = cellBg(highlightBg, isLeft)
                } else {
                    applyFooterGridText(tv, "0", colorMissText)
                    tv.background = cellBg(bgColor, isLeft)
                }
            }
        }

        // 篮球区：按实际对应蓝球热冷值填充
        val blueBg = zoneBgColors[5]
        repeat(BLUE_COLS) { i ->
            val n = i + 1
            val tv = holder.layoutBlue.getChildAt(i) as? TextView ?: return@repeat
            val isLeft = i == 0
            val v = if (n in 1 until highlightBlue.size) highlightBlue[n] else 0
            if (v > 0) {
                applyFooterGridText(tv, v.toString(), colorSpecialText)
                tv.background = cellBg(highlightBg, isLeft)
            } else {
                applyFooterGridText(tv, "0", colorMissText)
                tv.background = cellBg(blueBg, isLeft)
            }
        }
    }

    // ======================== 工具方法 ========================

    private fun showMiss(tv: TextView, miss: Int, bgColor: Int, thickLeft: Boolean) {
        val s = miss.toString()
        // The font shrinks with the number of digits: 85% for one digit, 72% for two and 58% for
        // three or more. The shared uniformScaleX is still applied afterwards.
        val sc = when { s.length == 1 -> 0.85f; s.length == 2 -> 0.72f; else -> 0.58f }
        // 先重置scaleX再设置字号避免bleed
        tv.textScaleX = 1f
        tv.text = s
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * sc)
        tv.setTextColor(colorMissText)
        // Applies the same horizontal scale as data-row numbers, on top of the smaller font size.
        tv.textScaleX = uniformScaleX
        tv.setTypeface(null, Typeface.NORMAL)
        tv.background = cellBg(bgColor, thickLeft)
    }

    /**
     * Picks a font size by text length and then measures the bold text at that size. Text wider
     * than 86% of the cell is compressed horizontally to fit; otherwise the scale stays 1.
     * Example: size 30 px and "123" give 18 px; if that measures 25 px in a 20 px cell, the scale
     * is 17.2 / 25 = 0.688.
     */
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        val sc = 1f
        // 先重置scaleX再设置字号避免bleed
        tv.textScaleX = 1f
        val fontPx = when {
            text.length >= 3 -> (cellTextSizePx * 0.60f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply { textSize = fontPx; typeface = Typeface.DEFAULT_BOLD }
        val tw = paint.measureText(text)
        val maxW = cellWidthPx * 0.86f
        tv.textScaleX = if (tw > maxW && tw > 0f) maxW / tw else sc
    }

    /** 数据行号码(字号固定cellTextSizePx) - 用预计算统一系数，所有文字一致 */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // 先重置scaleX再设置字号避免bleed
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // Every data-row number uses the same precomputed scale, so one- and two-digit numbers
        // share the same glyph width.
        tv.textScaleX = uniformScaleX
    }

    /**
     * Only text, scale and typeface are reset; text size and colour keep their previous values,
     * and each caller sets the background itself.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Looks up the same view ids that onCreateViewHolder filled with cells, so the bind methods
     * index children created there.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutDrawn: LinearLayout = view.findViewById(R.id.layoutDrawn)
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3),
            view.findViewById(R.id.layoutZone4)
        )
        val layoutBlue: LinearLayout = view.findViewById(R.id.layoutBlueZone)
    }
}

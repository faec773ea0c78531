/*
 * Binds a lottery trend chart to a RecyclerView: one row per entry in data, then one hot row and
 * one cold row. Each data row shows a short issue number, the sorted front and back numbers, a
 * band of span columns from spanMin to spanMax, and sum columns on the right. Number and span
 * cells are built in code once per ViewHolder and reused, so each bind rewrites the text and
 * background of the cells it shows. Text is fitted to the columns with textScaleX ratios computed
 * once in init.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.DltData

/**
 * hotFront/hotBack and coldFront/coldBack fill only the two trailing rows. Each highlight and miss
 * matrix is indexed first by data row; a missing matrix or row leaves cells unhighlighted or
 * blank.
 */
class DltStyle10Adapter(
    private val data: List<DltData>,
    /** 热号 */
    private val hotFront: Set<Int>,
    private val hotBack: Set<Int>,
    /** 冷号 */
    private val coldFront: Set<Int>,
    private val coldBack: Set<Int>,
    private val cellTextSizePx: Float,
    private val distCellWidthPx: Float,
    private val infoCellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    /** 跨距遗漏矩阵 */
    private val spanMissMatrix: List<IntArray>? = null,
    /** 跨距命中标黄矩阵 */
    private val spanHighlightMatrix: Array<BooleanArray>? = null,
    /** 前区格子[i]为 true → 该格标黄 */
    private val winFrontHighlight: Array<BooleanArray>? = null,
    /** 后区格子[i]为 true → 该格标黄 */
    private val winBackHighlight: Array<BooleanArray>? = null,
    /** 跨距最小值 */
    private val spanMin: Int = 4,
    /** 跨距最大值 */
    private val spanMax: Int = 34
) : RecyclerView.Adapter<DltStyle10Adapter.ViewHolder>() {

    /** 跨距格子数量 */
    private val distCount = spanMax - spanMin + 1
    /**
     * Fixed cell counts per row; a draw or hot/cold set with fewer numbers leaves the extra cells
     * blank, and numbers past these counts are not shown.
     */
    companion object {
        private const val FRONT_WIN_COUNT = 5
        private const val BACK_WIN_COUNT = 2
    }

    private val colorWhite = Color.parseColor("#FFFFFF")
    private val colorBlue = Color.parseColor("#E3F2FD")
    private val colorFrontText = Color.parseColor("#D32F2F")
    private val colorBackText = Color.parseColor("#1976D2")
    private val colorIssueText = Color.parseColor("#333333")

    /**
     * Miss values are drawn in light grey. Hits use yellow, and the hot and cold rows use orange
     * or blue behind white text.
     */
    private val colorMissText = Color.parseColor("#BBBBBB")
    private val colorHighlightBg = Color.parseColor("#FFEB3B")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE

    private val colorSumSpanTxt = Color.parseColor("#333333")

    /** 统一缩放比例 - 基于数字面板单格的两位数宽度 */
    private val uniformScaleX: Float
    /**
     * Same target width as uniformScaleX, but measured with the smaller miss-value font.
     */
    private val missScaleX: Float
    /** 右侧信息区统一缩放: 3位数不超列宽 */
    private val infoScaleX: Float

    /**
     * Ratios are measured once with plain Paint objects, so every cell of a kind gets the same
     * horizontal squeeze.
     */
    init {
        // 用数字面板的实际格子宽度和2位数来计算统一缩放
        val testPaint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val twoDigitW = testPaint.measureText("00")
        // 留边距 ~88% 的格子宽度, 避免贴边
        val targetW = distCellWidthPx * 0.88f
        // Example: if "00" measures 40px and a span cell is 30px wide, the target is 26.4px,
        // giving 0.66. The result is clamped to 0.5–1.5.
        uniformScaleX = (targetW / twoDigitW).coerceIn(0.5f, 1.5f)

        // 遗漏值用较小字号
        val missPaint = Paint().apply {
            textSize = cellTextSizePx * 0.72f
            typeface = Typeface.DEFAULT
        }
        val missW = missPaint.measureText("00")
        // The miss font is 72% of the cell size, so its "00" is narrower and the ratio usually
        // comes out larger. The floor here is 0.4.
        missScaleX = (targetW / missW).coerceIn(0.4f, 1.5f)

        // 右侧信息区: 按3位数(如"120")算, 留85%给padding
        val userPaint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val threeDigitW = userPaint.measureText("000")
        val infoTargetW = infoCellWidthPx * 0.85f
        // Three digits is the widest expected info value, so smaller values also fit at this
        // ratio. The floor is 0.35.
        infoScaleX = (infoTargetW / threeDigitW).coerceIn(0.35f, 1.5f)
    }

    /**
     * Two extra positions follow the data: data.size is the hot row and data.size + 1 is the cold
     * row.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dlt_style10_row, parent, false)
        // Fixed row height keeps every row, including the hot and cold rows, on the same grid.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        tvIssueNo.layoutParams.width = issueColumnWidthPx
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = Gravity.CENTER

        val ctx = parent.context
        val layoutWinFront = view.findViewById<LinearLayout>(R.id.layoutWinFront)
        val layoutWinBack = view.findViewById<LinearLayout>(R.id.layoutWinBack)
        val layoutDist = view.findViewById<LinearLayout>(R.id.layoutDist)

        // Cells are added in order, so index i matches the i-th sorted number and onBind needs no
        // lookups.
        val winFrontCells = Array(FRONT_WIN_COUNT) {
            createCell(ctx).also { layoutWinFront.addView(it) }
        }
        val winBackCells = Array(BACK_WIN_COUNT) {
            createCell(ctx).also { layoutWinBack.addView(it) }
        }
        // distCells[j] stands for span value spanMin + j. With the defaults 4 and 34, that makes
        // 31 cells.
        val distCells = Array(distCount) {
            createCell(ctx).also { layoutDist.addView(it) }
        }

        val infoIds = listOf(
            R.id.tvAllSum, R.id.tvAllSpan, R.id.tvFrontSum, R.id.tvSumTail
        )
        for (id in infoIds) {
            view.findViewById<TextView>(id).apply {
                includeFontPadding = false; setPadding(0, 0, 0, 0)
            }
        }

        return ViewHolder(view, winFrontCells, winBackCells, distCells)
    }

    private fun createCell(context: Context): TextView {
        return TextView(context).apply {
            // Zero width with weight 1 splits each LinearLayout equally among its cells.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotFront, hotBack, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldFront, coldBack, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, rowIndex: Int) {
        val item = data[rowIndex]

        // 期号
        val origSize = cellTextSizePx
        // Shrinks the issue text by 2dp, converted to px, and never below 6px.
        val scaleSp = 2f * holder.itemView.context.resources.displayMetrics.density
        val adjustedSize = (origSize - scaleSp).coerceAtLeast(6f)
        // An all-zero suffix such as "000" trims to empty and falls back to "0". fitText shrinks
        // the text only when it is wider than 85% of the column.
        holder.tvIssueNo.apply {
            // 截取后3位并去掉前导0 (如 26034 -> "34")
            fitText(this, item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }, colorIssueText, adjustedSize, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            // 期号列加边框
            setSafeForeground(this, GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // Sorting makes the cells ascend whatever order the draw was stored in.
        val sortedFront = item.frontNumbers.sorted()
        val sortedBack = item.backNumbers.sorted()

        // 前区 - 红球在白底上显示红色
        for (i in 0 until FRONT_WIN_COUNT) {
            val cell = holder.winFrontCells[i]
            if (i < sortedFront.size) {
                applyUniformText(cell, sortedFront[i].toString(), colorFrontText)
            } else {
                clearCell(cell)
            }
            // Bounds are checked on both the row and the column, so a short or absent matrix just
            // leaves the cell white.
            val hl = winFrontHighlight != null && rowIndex < winFrontHighlight.size &&
                     i < winFrontHighlight[rowIndex].size && winFrontHighlight[rowIndex][i]
            cell.setBackgroundColor(if (hl) colorHighlightBg else colorWhite)
        }

        // 后区 - 蓝球在白底上显示蓝色
        for (i in 0 until BACK_WIN_COUNT) {
            val cell = holder.winBackCells[i]
            if (i < sortedBack.size) {
                applyUniformText(cell, sortedBack[i].toString(), colorBackText)
            } else {
                clearCell(cell)
            }
            val hl = winBackHighlight != null && rowIndex < winBackHighlight.size &&
                     i < winBackHighlight[rowIndex].size && winBackHighlight[rowIndex][i]
            cell.setBackgroundColor(if (hl) colorHighlightBg else colorWhite)
        }

        // 全码和
        val allSum = sortedFront.sum() + sortedBack.sum()
        applyInfoText(holder.tvAllSum, allSum.toString(), colorSumSpanTxt)
        holder.tvAllSum.setBackgroundColor(Color.WHITE)

        // 全码跨
        val allNums = sortedFront + sortedBack
        // For the same example, the span is 30 − 3 = 27. An empty draw shows 0.
        val allSpan = if (allNums.isNotEmpty()) allNums.max() - allNums.min() else 0
        applyInfoText(holder.tvAllSpan, allSpan.toString(), colorSumSpanTxt)
        holder.tvAllSpan.setBackgroundColor(Color.WHITE)

        // 前区跨距 = 前区最大 - 最小
        val frontSpan = if (sortedFront.size >= 2)
            // Needs two front numbers. For the example, the span is 27, so the cell at j = 23 is
            // hit.
            sortedFront[sortedFront.size - 1] - sortedFront[0] else 0
        for (j in 0 until distCount) {
            val win = spanMin + j
            val cell = holder.distCells[j]
            // Columns alternate white and light blue in groups of five. For example, j = 0–4 are
            // white, 5–9 are blue and 23 is white.
            val bgColor = if ((j / 5) % 2 == 0) colorWhite else colorBlue
            if (frontSpan == win) {
                // 跨距命中 → 直接展示数字, 命中格标黄
                val hit = spanHighlightMatrix != null && rowIndex < spanHighlightMatrix.size &&
                          win <= spanMax && spanHighlightMatrix[rowIndex][win]
                cell.setBackgroundColor(if (hit) colorHighlightBg else bgColor)
                applyUniformText(cell, win.toString(), colorFrontText)
            } else if (showMissCount && spanMissMatrix != null && rowIndex < spanMissMatrix.size) {
                cell.setBackgroundColor(bgColor)
                // Also indexed by span value. Miss counts show only in non-hit cells and only when
                // showMissCount is set.
                val miss = spanMissMatrix[rowIndex][win]
                applyMissText(cell, miss.toString())
            } else {
                cell.setBackgroundColor(bgColor)
                clearCell(cell)
            }
        }

        // 前区和
        val frontSum = sortedFront.sum()
        applyInfoText(holder.tvFrontSum, frontSum.toString(), colorFrontText)
        holder.tvFrontSum.setBackgroundColor(Color.WHITE)

        // 和尾 → 和值的个位数
        val sumTail = frontSum % 10
        applyInfoText(holder.tvSumTail, sumTail.toString(), colorFrontText)
        holder.tvSumTail.setBackgroundColor(Color.WHITE)
    }

    /**
     * Fills the hot or cold row. The label replaces the issue number, the set's numbers are shown
     * sorted on hotBg, and the sum and span areas are blanked.
     */
    private fun bindSpecialRow(
        holder: ViewHolder, label: String, labelColor: Int,
        frontNums: Set<Int>, backNums: Set<Int>, hotBg: Int
    ) {
        // Sets the text directly rather than through fitText, so this column's scale is not
        // recalculated here.
        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextColor(labelColor)
        holder.tvIssueNo.setTypeface(null, Typeface.BOLD)
        holder.tvIssueNo.setBackgroundColor(Color.parseColor("#FFF8E1"))

        // 前区 - 白字, 热/冷背景色
        val sortedFront = frontNums.sorted()
        // Sets with more than five front numbers show only the five smallest.
        for (i in 0 until FRONT_WIN_COUNT) {
            val cell = holder.winFrontCells[i]
            if (i < sortedFront.size) {
                applyUniformText(cell, sortedFront[i].toString(), colorHotColdText)
                cell.setBackgroundColor(hotBg)
            } else {
                clearCell(cell); cell.setBackgroundColor(Color.parseColor("#FFF8E1"))
            }
        }

        // 后区
        val sortedBack = backNums.sorted()
        for (i in 0 until BACK_WIN_COUNT) {
            val cell = holder.winBackCells[i]
            if (i < sortedBack.size) {
                applyUniformText(cell, sortedBack[i].toString(), colorHotColdText)
                cell.setBackgroundColor(hotBg)
            } else {
                clearCell(cell); cell.setBackgroundColor(Color.parseColor("#FFF8E1"))
            }
        }

        // 右侧信息区清空
        holder.tvAllSum.text = ""; holder.tvAllSum.setBackgroundColor(Color.parseColor("#FFF8E1"))
        holder.tvAllSpan.text = ""; holder.tvAllSpan.setBackgroundColor(Color.parseColor("#FFF8E1"))
        holder.tvFrontSum.text = ""; holder.tvFrontSum.setBackgroundColor(Color.parseColor("#FFF8E1"))
        holder.tvSumTail.text = ""; holder.tvSumTail.setBackgroundColor(Color.parseColor("#FFF8E1"))

        // Keeps the same five-column banding as data rows so the grid lines up.
        for (j in 0 until distCount) {
            val cell = holder.distCells[j]
            val bgColor = if ((j / 5) % 2 == 0) colorWhite else colorBlue
            cell.setBackgroundColor(bgColor)
            clearCell(cell)
        }
    }

    // ===== 统一显示方法 =====

    /**
     * 数字格子应用统一缩放。
     * 无论数字长短，textScaleX 保持一致，保证视觉一致性。
     */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // The scale is reset before size and text change, and the fixed ratio is applied last.
        // One- and two-digit numbers therefore share the same glyph width.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /** 遗漏值应用缩放 - 统一的缩放比例 */
    private fun applyMissText(tv: TextView, text: String) {
        // Miss values use a 72% size and normal weight so they read as secondary to hit numbers.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.72f)
        tv.text = text
        tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = missScaleX
    }

    /** 右侧信息区统一缩放, 3位数不超列宽 */
    private fun applyInfoText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = infoScaleX
    }

    /** 期号列自动缩放 */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        // Unlike the other apply methods, the scale depends on this text's measured width.
        tv.textScaleX = 1f; tv.text = text; tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val p = Paint().apply { textSize = sizePx }
        val w = p.measureText(text)
        val target = columnWidthPx.toFloat() * 0.85f
        // Text at or under 85% of the column stays at scale 1. Only wider text is squeezed to fit
        // exactly that target.
        if (w > target && w > 0f) {
            tv.textScaleX = (target / w)
        }
    }

    /**
     * Clears text, scale and weight. Text colour and size are left for the next apply call, and
     * each caller sets the background.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Cell arrays come from onCreateViewHolder. Their sizes equal FRONT_WIN_COUNT, BACK_WIN_COUNT
     * and distCount, which the bind loops index up to.
     */
    class ViewHolder(
        view: View,
        val winFrontCells: Array<TextView>,
        val winBackCells: Array<TextView>,
        val distCells: Array<TextView>
    ) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val tvAllSum: TextView = view.findViewById(R.id.tvAllSum)
        val tvAllSpan: TextView = view.findViewById(R.id.tvAllSpan)
        val tvFrontSum: TextView = view.findViewById(R.id.tvFrontSum)
        val tvSumTail: TextView = view.findViewById(R.id.tvSumTail)
    }
}

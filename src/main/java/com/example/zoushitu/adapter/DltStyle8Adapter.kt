/*
 * Binds the rows of a lottery trend chart in a RecyclerView. Positions below data.size each show
 * one draw, position data.size shows the hot row, and the last position shows the cold row.
 * onCreateViewHolder inflates a row layout and fills four LinearLayouts with equal-weight TextView
 * cells, which the ViewHolder keeps in arrays next to the fixed info views. Binding reads data,
 * backSums and amplitudes at the same row index. Text scale factors are measured once in init, and
 * the helpers reset scale, size, text, colour and typeface on every bind because one holder can be
 * reused for both data rows and special rows.
 */
package com.example.zoushitu.adapter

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
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.DltData
import kotlin.math.abs

/**
 * 大乐透走势图适配器：数据行之后依次追加"热"行和"冷"行。
 */
class DltStyle8Adapter(
    private val data: List<DltData>,
    private val hotFront: Set<Int>,
    private val hotBack: Set<Int>,
    private val coldFront: Set<Int>,
    private val coldBack: Set<Int>,
    private val backSums: IntArray,
    private val amplitudes: IntArray,
    private val cellTextSizePx: Float,
    private val distCellWidthPx: Float,
    private val infoCellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int
) : RecyclerView.Adapter<DltStyle8Adapter.ViewHolder>() {

    /**
     * The cell counts fix how many cells onCreateViewHolder builds and each bind loop fills. The
     * first sum-distribution cell shows SUM_DIST_MIN, so the 21 cells cover the back sums 3
     * through 23.
     */
    companion object {
        private const val FRONT_WIN_COUNT = 5
        private const val BACK_WIN_COUNT = 2
        private const val SUM_DIST_MIN = 3
        private const val SUM_DIST_COUNT = 21
        private const val TAIL_DIST_COUNT = 10
    }

    private val colorWhite = "#FFFFFF".toColorInt()
    private val colorBlue = "#E3F2FD".toColorInt()
    private val colorFrontText = "#D32F2F".toColorInt()
    private val colorBackText = "#1976D2".toColorInt()
    private val colorIssueText = "#333333".toColorInt()
    private val colorHitBg = "#1976D2".toColorInt()
    private val colorHitText = Color.WHITE
    private val colorHotBg = "#FF6D00".toColorInt()
    private val colorColdBg = "#0288D1".toColorInt()
    private val colorHotLabel = "#D32F2F".toColorInt()
    private val colorColdLabel = "#1976D2".toColorInt()
    private val colorHotColdText = Color.WHITE
    private val colorInfoText = "#333333".toColorInt()
    private val colorYellowBg = "#FFF8E1".toColorInt()

    // 缓存计算好的横向缩放系数，避免每次 bind 都重复测量
    private val uniformScaleX: Float
    private val infoScaleX: Float

    init {
        // 基于 distCellWidthPx 预计算统一缩放系数（用 "00" 测量基准）
        val paint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // The measuring paint is bold at cellTextSizePx, which matches what applyUniformText later
        // applies.
        val baseW = paint.measureText("00")
        val targetW = distCellWidthPx * 0.88f
        // Worked example: if "00" measures 20px and distCellWidthPx is 30, the target is 26.4 and
        // the scale is 1.32. The clamp keeps the scale between half and one and a half times the
        // normal width.
        uniformScaleX = (targetW / baseW).coerceIn(0.5f, 1.5f)

        // 信息列的基准以最坏情况 "000" 测量
        val infoW = paint.measureText("000")
        val infoTarget = infoCellWidthPx * 0.85f
        // Because the scale is fitted to three digits, one- and two-digit values use the same
        // factor and just take up less width, so the glyph width stays the same as values grow.
        infoScaleX = (infoTarget / infoW).coerceIn(0.35f, 1.5f)
    }

    /**
     * The two extra positions are the hot and cold rows. With empty data there are still two
     * items: hot at position 0 and cold at position 1.
     */
    override fun getItemCount(): Int = data.size + 2

    // ─── ViewHolder ───

    class ViewHolder(
        view: View,
        val winFrontCells: Array<TextView>,
        val winBackCells: Array<TextView>,
        val sumDistCells: Array<TextView>,
        val tailDistCells: Array<TextView>
    ) : RecyclerView.ViewHolder(view) {
        /**
         * These views come from the inflated layout by id. The cell arrays are passed in because
         * onCreateViewHolder creates those cells in code.
         */
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val tvBackSum: TextView = view.findViewById(R.id.tvBackSum)
        val tvBackSpan: TextView = view.findViewById(R.id.tvBackSpan)
        val tvOdd: TextView = view.findViewById(R.id.tvOdd)
        val tvEven: TextView = view.findViewById(R.id.tvEven)
        val tvAmplitude: TextView = view.findViewById(R.id.tvAmplitude)
        val tvTail: TextView = view.findViewById(R.id.tvTail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_dlt_style8_row, parent, false)

        // Every row gets the fixed height rowHeightPx and the parent's full width, whatever the
        // layout file declares.
        val params = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)
        itemView.layoutParams = params

        val tvIssueNo = itemView.findViewById<TextView>(R.id.tvIssueNo)
        // This changes the width on the layout params that the inflated view already has, which
        // sets the issue column to issueColumnWidthPx.
        tvIssueNo.layoutParams.width = issueColumnWidthPx
        tvIssueNo.setIncludeFontPadding(false)
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = Gravity.CENTER

        val ctx = parent.context
        val layoutWinFront = itemView.findViewById<LinearLayout>(R.id.layoutWinFront)
        val layoutWinBack = itemView.findViewById<LinearLayout>(R.id.layoutWinBack)
        val layoutSumDist = itemView.findViewById<LinearLayout>(R.id.layoutSumDist)
        val layoutTailDist = itemView.findViewById<LinearLayout>(R.id.layoutTailDist)

        // Width 0 with weight 1 makes the cells in a layout share its width equally. The cells are
        // single-line with no padding, so text fits the fixed row height.
        fun createCell(): TextView {
            val tv = TextView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                gravity = Gravity.CENTER
                maxLines = 1
                isSingleLine = true
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
            }
            return tv
        }

        // Each cell is appended to its layout in index order, so array index i matches the i-th
        // added child.
        val winFrontCells = Array(FRONT_WIN_COUNT) { createCell().also { layoutWinFront.addView(it) } }
        val winBackCells = Array(BACK_WIN_COUNT) { createCell().also { layoutWinBack.addView(it) } }
        val sumDistCells = Array(SUM_DIST_COUNT) { createCell().also { layoutSumDist.addView(it) } }
        val tailDistCells = Array(TAIL_DIST_COUNT) { createCell().also { layoutTailDist.addView(it) } }

        // 禁用字体内边距，确保 TextView 严格贴合外部固定高度
        listOf(
            itemView.findViewById<TextView>(R.id.tvBackSum),
            itemView.findViewById<TextView>(R.id.tvBackSpan),
            itemView.findViewById<TextView>(R.id.tvOdd),
            itemView.findViewById<TextView>(R.id.tvEven),
            itemView.findViewById<TextView>(R.id.tvAmplitude),
            itemView.findViewById<TextView>(R.id.tvTail)
        ).forEach { tv ->
            tv.setIncludeFontPadding(false)
            tv.setPadding(0, 0, 0, 0)
        }

        return ViewHolder(itemView, winFrontCells, winBackCells, sumDistCells, tailDistCells)
    }

    /**
     * The order of the branches matters: all data rows come first, then the hot row, then the cold
     * row for every later position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotFront, hotBack, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldFront, coldBack, colorColdBg)
        }
    }

    // ─── 普通数据行绑定 ───

    private fun bindDataRow(holder: ViewHolder, rowIndex: Int) {
        val item = data[rowIndex]

        // 期号 — 深灰色字体，灰色细线边框，根据列宽自动缩小文字
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue text is 2dp smaller than the cell text and never below 6px. For example, 30px
        // at density 3 gives 24px.
        val dynamicIssueTextSize = (cellTextSizePx - 2f * density).coerceAtLeast(6f)
        holder.tvIssueNo.apply {
            // The label is the last three characters of issueNo with leading zeros removed. For
            // example, "12005" gives "005" and then "5", and "000" trims to empty and falls back
            // to "0".
            fitText(
                tv = this,
                text = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" },
                color = colorIssueText,
                sizePx = dynamicIssueTextSize,
                columnWidthPx = issueColumnWidthPx
            )
            // 白底，前景叠加透明填充的灰色细线边框
            setBackgroundColor(Color.WHITE)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // The numbers are sorted so cells read in ascending order. If there are fewer numbers than
        // cells, the remaining cells are cleared; numbers beyond the cell count are not shown.
        val sortedFront = item.frontNumbers.sorted()
        val sortedBack = item.backNumbers.sorted()

        // 前区号码
        for (i in 0 until FRONT_WIN_COUNT) {
            val cell = holder.winFrontCells[i]
            if (i < sortedFront.size) {
                applyUniformText(cell, sortedFront[i].toString(), colorFrontText)
            } else {
                clearCell(cell)
            }
            cell.setBackgroundColor(colorWhite)
        }

        // 后区号码
        for (i in 0 until BACK_WIN_COUNT) {
            val cell = holder.winBackCells[i]
            if (i < sortedBack.size) {
                applyUniformText(cell, sortedBack[i].toString(), colorBackText)
            } else {
                clearCell(cell)
            }
            cell.setBackgroundColor(colorWhite)
        }

        // The back sum comes from the precomputed backSums at the row index, not from backNumbers,
        // and it drives the sum table, odd/even and tail below.
        val backSum = backSums[rowIndex]

        // 后区和值
        applyInfoText(holder.tvBackSum, backSum.toString(), colorBackText)
        holder.tvBackSum.setBackgroundColor(colorWhite)

        // 后区跨度
        val span = if (sortedBack.size >= 2) abs(sortedBack.last() - sortedBack.first()) else 0
        applyInfoText(holder.tvBackSpan, span.toString(), colorBackText)
        holder.tvBackSpan.setBackgroundColor(colorWhite)

        // 表1: 后区和值分布 03-23 — 三宫格一轮白/蓝
        for (j in 0 until SUM_DIST_COUNT) {
            val number = j + SUM_DIST_MIN
            val cell = holder.sumDistCells[j]
            // Columns alternate in groups of three: j 0–2 are white, 3–5 blue, 6–8 white, and so
            // on. Only the cell whose number equals backSum is highlighted, so a sum of 9 lights
            // j=6, and a sum outside 3..23 lights no cell.
            val colBgColor = if ((j / 3) % 2 == 0) colorWhite else colorBlue

            if (backSum == number) {
                cell.setBackgroundColor(colorHitBg)
                applyUniformText(cell, number.toString(), colorHitText)
            } else {
                cell.setBackgroundColor(colBgColor)
                clearCell(cell)
            }
        }

        // 奇偶比统计 — 一个单元格内显示唯一的"奇"或"偶"
        if (backSum % 2 != 0) {
            applyInfoText(holder.tvOdd, "奇", colorBackText)
            holder.tvOdd.setBackgroundColor("#E3F2FD".toColorInt())
            applyInfoText(holder.tvEven, "", colorBackText)
            holder.tvEven.setBackgroundColor(colorWhite)
        } else {
            applyInfoText(holder.tvOdd, "", colorBackText)
            holder.tvOdd.setBackgroundColor(colorWhite)
            applyInfoText(holder.tvEven, "偶", colorBackText)
            holder.tvEven.setBackgroundColor("#E3F2FD".toColorInt())
        }

        // 振幅
        val amp = amplitudes[rowIndex]
        applyInfoText(holder.tvAmplitude, amp.toString(), colorInfoText)
        holder.tvAmplitude.setBackgroundColor(colorWhite)

        // 和值尾数统计
        val tail = backSum % 10
        applyInfoText(holder.tvTail, tail.toString(), colorBackText)
        holder.tvTail.setBackgroundColor(colorWhite)

        // 表2: 尾数0-9 — 偶数列白/奇数列蓝
        for (j in 0 until TAIL_DIST_COUNT) {
            val cell = holder.tailDistCells[j]
            // Tail columns alternate one by one: even j are white and odd j are blue.
            val colBgColor = if (j % 2 == 0) colorWhite else colorBlue

            if (tail == j) {
                cell.setBackgroundColor(colorHitBg)
                applyUniformText(cell, j.toString(), colorHitText)
            } else {
                cell.setBackgroundColor(colBgColor)
                clearCell(cell)
            }
        }
    }

    // ─── 热/冷行绑定 ───

    private fun bindSpecialRow(
        holder: ViewHolder, label: String, labelColor: Int,
        frontNums: Set<Int>, backNums: Set<Int>, highlightBg: Int
    ) {
        // The special label is set directly in bold on the yellow background, without the fitting
        // that data rows use.
        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextColor(labelColor)
        holder.tvIssueNo.setTypeface(null, Typeface.BOLD)
        holder.tvIssueNo.setBackgroundColor(colorYellowBg)

        val sortedFront = frontNums.sorted()
        // Up to FRONT_WIN_COUNT numbers from the set are shown in ascending order with the
        // highlight colour. Empty slots are cleared and turned yellow, so an empty set gives an
        // all-yellow block.
        for (i in 0 until FRONT_WIN_COUNT) {
            val cell = holder.winFrontCells[i]
            if (i < sortedFront.size) {
                applyUniformText(cell, sortedFront[i].toString(), colorHotColdText)
                cell.setBackgroundColor(highlightBg)
            } else {
                clearCell(cell)
                cell.setBackgroundColor(colorYellowBg)
            }
        }
        val sortedBack = backNums.sorted()
        for (i in 0 until BACK_WIN_COUNT) {
            val cell = holder.winBackCells[i]
            if (i < sortedBack.size) {
                applyUniformText(cell, sortedBack[i].toString(), colorHotColdText)
                cell.setBackgroundColor(highlightBg)
            } else {
                clearCell(cell)
                cell.setBackgroundColor(colorYellowBg)
            }
        }

        // 统计列置空 + 背景保持黄色
        holder.tvBackSum.text = ""; holder.tvBackSum.setBackgroundColor(colorYellowBg)
        holder.tvBackSpan.text = ""; holder.tvBackSpan.setBackgroundColor(colorYellowBg)
        holder.tvOdd.text = ""; holder.tvOdd.setBackgroundColor(colorYellowBg)
        holder.tvEven.text = ""; holder.tvEven.setBackgroundColor(colorYellowBg)
        holder.tvAmplitude.text = ""; holder.tvAmplitude.setBackgroundColor(colorYellowBg)
        holder.tvTail.text = ""; holder.tvTail.setBackgroundColor(colorYellowBg)

        // 分布表背景一并清空（恢复白/蓝交替），消除之前数据行残留
        for (j in 0 until SUM_DIST_COUNT) {
            val cell = holder.sumDistCells[j]
            val colBgColor = if ((j / 3) % 2 == 0) colorWhite else colorBlue
            cell.setBackgroundColor(colBgColor)
            clearCell(cell)
        }
        for (j in 0 until TAIL_DIST_COUNT) {
            val cell = holder.tailDistCells[j]
            val colBgColor = if (j % 2 == 0) colorWhite else colorBlue
            cell.setBackgroundColor(colBgColor)
            clearCell(cell)
        }
    }

    // ─── 工具方法 ───

    /** 普通单元格统一大小：用预计算的 scaleX 系数保证 0-9 视觉大小一致 */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // 先复位横向缩放，再设置字号与文本
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // 用预计算的统一缩放系数
        tv.textScaleX = uniformScaleX
    }

    /**
     * 信息列（和值、跨度、奇偶、振幅、尾数）统一大小。
     * 使用"最坏情况 ×3 位数字"为基准预计算 scaleX，保证 1→2→3 位视觉一致。
     */
    private fun applyInfoText(tv: TextView, text: String, color: Int) {
        // This works the same way as applyUniformText but uses infoScaleX. It is also called with
        // empty text so the odd/even cells keep consistent styling.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = infoScaleX
    }

    /**
     * This only ever shrinks text. It measures with a plain Paint at sizePx and scales to 85% of
     * the column when the text is wider. For example, text 40px wide in a 40px column gives an
     * available width of 34 and a scale of 0.85, while text that fits keeps a scale of 1.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = Paint().apply { textSize = sizePx }
        val textW = paint.measureText(text)
        val availW = columnWidthPx.toFloat() * 0.85f
        if (textW > availW && textW > 0f) {
            tv.textScaleX = availW / textW
        }
    }

    /**
     * The text, scale and typeface are reset, but colour, size and background are left as they
     * are; callers set the background themselves.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }
}

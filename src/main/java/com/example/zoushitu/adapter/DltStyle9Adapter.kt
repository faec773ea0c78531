/*
 * Builds the rows of a lottery trend chart for a RecyclerView: one row per DltData entry, then a
 * hot-number row and a cold-number row. onCreateViewHolder fixes the row height and builds the 5
 * front, 2 back and 35 distribution TextViews in code. The ViewHolder keeps these cells in arrays
 * indexed in the order they were added to their layouts. onBindViewHolder picks bindDataRow or
 * bindSpecialRow by position, and both fill cells through the apply…/clearCell helpers, which use
 * text-scale factors computed once in init.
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
import com.example.zoushitu.activity.DltActivity9
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.DltData

/**
 * 样式九：期号 + 前/后区中奖号 + 和值/跨度汇总 + 前区分布列，末尾附热号、冷号两行
 */
class DltStyle9Adapter(
    private val data: List<DltData>,
    private val hotFront: Set<Int>,
    private val hotBack: Set<Int>,
    private val coldFront: Set<Int>,
    private val coldBack: Set<Int>,
    private val cellTextSizePx: Float,
    private val distCellWidthPx: Float,
    private val infoCellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val frontMissMatrix: List<IntArray>? = null,
    private val highlightMatrix: Array<BooleanArray>? = null
) : RecyclerView.Adapter<DltStyle9Adapter.ViewHolder>() {

    companion object {
        private const val FRONT_WIN_COUNT = 5
        private const val BACK_WIN_COUNT = 2
        private const val DIST_COUNT = 35
        /**
         * Maps a distribution column index to the ball number shown in that column. Both bind
         * methods read indices 0 until DIST_COUNT, so it needs at least 35 entries.
         */
        val DIST_ORDER = DltActivity9.DIST_ORDER
        private val GROUP_RANGES = arrayOf(0..8, 9..16, 17..25, 26..34)
    }

    private val colorWhite = Color.parseColor("#FFFFFF")
    private val colorBlue = Color.parseColor("#E3F2FD")
    private val colorFrontText = Color.parseColor("#D32F2F")
    private val colorBackText = Color.parseColor("#1976D2")
    private val colorIssueText = Color.parseColor("#333333")
    private val colorMissText = Color.parseColor("#BBBBBB")
    private val colorHighlightBg = Color.parseColor("#FFEB3B")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    private val colorSumSpanTxt = Color.parseColor("#333333")

    /**
     * Horizontal text-scale factors fixed for the adapter's lifetime, so every cell of one kind is
     * squeezed by the same amount whatever number it shows.
     */
    private val uniformScaleX: Float
    private val missScaleX: Float
    private val infoScaleX: Float

    init {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val twoW = p.measureText("00")
        val targetW = distCellWidthPx * 0.88f
        // Two bold digits are fitted into 88% of a distribution cell. With distCellWidthPx 20 and
        // "00" measuring 25px, the scale is 17.6 / 25 = 0.704; results outside 0.5..1.5 are
        // clamped. The same factor is also applied to the win-number cells.
        uniformScaleX = (targetW / twoW).coerceIn(0.50f, 1.50f)

        val pSmall = Paint().apply { textSize = cellTextSizePx * 0.72f }
        // Miss counts use 72% of the text size and a normal typeface, so they are measured with
        // their own paint against the same 88% target, then clamped to 0.40..1.50.
        missScaleX = (targetW / pSmall.measureText("00")).coerceIn(0.40f, 1.50f)

        val threeW = p.measureText("000")
        // Sum and span cells are sized for three bold digits in 85% of infoCellWidthPx. For
        // example, a 30px cell and a 36px "000" give 25.5 / 36 ≈ 0.71.
        infoScaleX = ((infoCellWidthPx * 0.85f) / threeW).coerceIn(0.35f, 1.50f)
    }

    /**
     * Two positions follow the data: position data.size is the hot row and data.size + 1 is the
     * cold row.
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dlt_style9_row, parent, false)
        // Replaces the inflated layout params so each row is exactly rowHeightPx tall and fills
        // the list width.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            layoutParams.width = issueColumnWidthPx; includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        val ctx = parent.context
        val layoutWinFront = view.findViewById<LinearLayout>(R.id.layoutWinFront)
        val layoutWinBack = view.findViewById<LinearLayout>(R.id.layoutWinBack)
        val layoutDist = view.findViewById<LinearLayout>(R.id.layoutDist)
        // Cells get zero width and weight 1 (see createCell), so each LinearLayout splits its
        // width evenly. The add order here is the array index order the binds rely on, so
        // distCells[i] shows DIST_ORDER[i].
        val winFrontCells = Array(FRONT_WIN_COUNT) { createCell(ctx).also { layoutWinFront.addView(it) } }
        val winBackCells = Array(BACK_WIN_COUNT) { createCell(ctx).also { layoutWinBack.addView(it) } }
        val distCells = Array(DIST_COUNT) { createCell(ctx).also { layoutDist.addView(it) } }
        for (tv in listOf<TextView>(view.findViewById(R.id.tvAllSum), view.findViewById(R.id.tvAllSpan), view.findViewById(R.id.tvFrontSum), view.findViewById(R.id.tvFrontSpan))) {
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
        }
        return ViewHolder(view, winFrontCells, winBackCells, distCells)
    }

    private fun createCell(context: Context) = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotFront, hotBack, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldFront, coldBack, colorColdBg)

        }
    }

    /**
     * Shades distribution columns in four bands by column index, not by ball number. Columns 0–8
     * and 17–25 are white, and 9–16 and 26–34 are light blue; column 12, for example, falls in
     * band 1 and is blue.
     */
    private fun groupBgColor(colIndex: Int): Int {
        val groupIdx = when {
            colIndex <= 8  -> 0
            colIndex <= 16 -> 1
            colIndex <= 25 -> 2
            else           -> 3
        }
        return if (groupIdx % 2 == 0) colorWhite else colorBlue
    }

    private fun bindDataRow(holder: ViewHolder, rowIndex: Int) {
        val item = data[rowIndex]

        // 期号字号比单元格小约2dp，下限6px
        val density = holder.itemView.context.resources.displayMetrics.density
        // With a 30px cell size on a density-3 screen this gives 30 − 6 = 24px.
        val issueSizePx = (cellTextSizePx - 2f * density).coerceAtLeast(6f)
        // 期号：只显示后三位，去掉前导0，自适应缩放
        val tvIssueNo = holder.tvIssueNo
        // For example, issue "24005" becomes "005" and then "5"; "24000" trims to nothing and is
        // shown as "0".
        val issueDisplay = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
        fitText(tvIssueNo, issueDisplay, colorIssueText, issueSizePx, issueColumnWidthPx)
        // 期号格子：白底+灰色细框
        tvIssueNo.setBackgroundColor(Color.WHITE)
        tvIssueNo.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // Sorting puts the win cells in ascending order. Numbers beyond the fifth front or second
        // back are not shown, and unused cells are cleared.
        val frontSorted = item.frontNumbers.sorted()
        val backSorted = item.backNumbers.sorted()

        for (i in 0 until FRONT_WIN_COUNT) {
            val tv = holder.winFrontCells[i]
            if (i < frontSorted.size) applyUniformText(tv, frontSorted[i].toString(), colorFrontText)
            else clearCell(tv)
            tv.setBackgroundColor(colorWhite)
        }
        for (i in 0 until BACK_WIN_COUNT) {
            val tv = holder.winBackCells[i]
            if (i < backSorted.size) applyUniformText(tv, backSorted[i].toString(), colorBackText)
            else clearCell(tv)
            tv.setBackgroundColor(colorWhite)
        }

        // 前区+后区之和
        applyInfoText(holder.tvAllSum, (frontSorted.sum() + backSorted.sum()).toString(), colorSumSpanTxt)
        holder.tvAllSum.setBackgroundColor(colorWhite)

        // 前区+后区跨度
        val allNums = frontSorted + backSorted
        // Span covers front and back numbers together. For front 3, 11, 17, 25, 33 and back 2, 9:
        // total sum 89 + 11 = 100, total span 33 − 2 = 31, front sum 89, front span 33 − 3 = 30.
        // An empty draw yields 0.
        val allSpan = if (allNums.isNotEmpty()) (allNums.maxOrNull() ?: 0) - (allNums.minOrNull() ?: 0) else 0
        applyInfoText(holder.tvAllSpan, allSpan.toString(), colorSumSpanTxt)
        holder.tvAllSpan.setBackgroundColor(colorWhite)

        for (i in 0 until DIST_COUNT) {
            val number = DIST_ORDER[i]
            val tv = holder.distCells[i]
            val defaultBg = groupBgColor(i)
            // There are three cases per column. A drawn front number shows in red, on yellow if
            // highlightMatrix marks it. Otherwise, if miss counts are on and a matrix row exists,
            // the grey count is shown. Otherwise the cell is blanked.
            if (item.frontNumbers.contains(number)) {
                // Both matrices are indexed by ball number, not column index, so each inner array
                // must be longer than the largest number in DIST_ORDER. Rows past the matrix size
                // keep the band colour.
                val hl = highlightMatrix != null && rowIndex < highlightMatrix.size && highlightMatrix[rowIndex][number]
                tv.setBackgroundColor(if (hl) colorHighlightBg else defaultBg)
                applyUniformText(tv, "%02d".format(number), colorFrontText)
            } else if (showMissCount && frontMissMatrix != null && rowIndex < frontMissMatrix.size) {
                tv.setBackgroundColor(defaultBg)
                applyMissText(tv, frontMissMatrix[rowIndex][number].toString())
            } else {
                tv.setBackgroundColor(defaultBg); clearCell(tv)
            }
        }

        // 号码列之和（前区）
        applyInfoText(holder.tvFrontSum, frontSorted.sum().toString(), colorFrontText)
        holder.tvFrontSum.setBackgroundColor(colorWhite)

        // 号码列跨度（前区）
        val frontSpan = if (frontSorted.isNotEmpty()) frontSorted.last() - frontSorted.first() else 0
        applyInfoText(holder.tvFrontSpan, frontSpan.toString(), colorFrontText)
        holder.tvFrontSpan.setBackgroundColor(colorWhite)
    }


    /**
     * Fills the hot or cold row from number sets instead of a draw. The label replaces the issue
     * number, set members fill the win cells in ascending order on highlightBg with white text,
     * and the four sum/span cells are emptied.
     */
    private fun bindSpecialRow(
        holder: ViewHolder, label: String, labelColor: Int,
        frontNums: Set<Int>, backNums: Set<Int>, highlightBg: Int
    ) {
        // Warm background for the label column, for win cells with no number, and for the emptied
        // sum/span cells.
        val warmBg = Color.parseColor("#FFF8E1")

        // 名称列：暖色底
        holder.tvIssueNo.apply {
            text = label
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(warmBg)
        }

        // 前区中奖列：高亮底+白字
        val sortedFront = frontNums.sorted()
        for (i in 0 until FRONT_WIN_COUNT) {
            val tv = holder.winFrontCells[i]
            if (i < sortedFront.size) {
                applyUniformText(tv, sortedFront[i].toString(), colorHotColdText)
                tv.setBackgroundColor(highlightBg)
            } else {
                clearCell(tv)
                tv.setBackgroundColor(warmBg)
            }
        }

        // 后区中奖列
        val sortedBack = backNums.sorted()
        for (i in 0 until BACK_WIN_COUNT) {
            val tv = holder.winBackCells[i]
            if (i < sortedBack.size) {
                applyUniformText(tv, sortedBack[i].toString(), colorHotColdText)
                tv.setBackgroundColor(highlightBg)
            } else {
                clearCell(tv)
                tv.setBackgroundColor(warmBg)
            }
        }

        // 总和/总跨度/前和/前跨度：清空，暖色底
        holder.tvAllSum.apply { text = ""; setBackgroundColor(warmBg) }
        holder.tvAllSpan.apply { text = ""; setBackgroundColor(warmBg) }
        holder.tvFrontSum.apply { text = ""; setBackgroundColor(warmBg) }
        holder.tvFrontSpan.apply { text = ""; setBackgroundColor(warmBg) }

        // 前区分布列：命中号码高亮底+白字
        for (i in 0 until DIST_COUNT) {
            val number = DIST_ORDER[i]
            val tv = holder.distCells[i]
            val defaultBg = groupBgColor(i)
            // Only the front set is marked in the distribution columns; back numbers appear only
            // in the back win cells. This row never shows miss counts.
            if (frontNums.contains(number)) {
                tv.setBackgroundColor(highlightBg)
                applyUniformText(tv, "%02d".format(number), colorHotColdText)
            } else {
                tv.setBackgroundColor(defaultBg)
                clearCell(tv)
            }
        }
    }

    /**
     * Size, text and typeface are set before the scale, so the cell always ends with uniformScaleX
     * whatever a recycled view held.
     */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Smaller, grey, normal-weight text scaled by missScaleX, matching the paint measured in init.
     */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.72f)
        tv.text = text; tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = missScaleX
    }

    /**
     * Same steps as applyUniformText, but uses infoScaleX, which leaves room for three digits.
     */
    private fun applyInfoText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = infoScaleX
    }

    /** 自适应文字：使用指定字号，文字过宽时横向压缩到可用宽度 */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, colW: Int) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        // 计算文字宽度：用独立 Paint 精确测量
        val p = Paint().apply { textSize = sizePx }
        // Measured with a plain non-bold paint at sizePx. With colW 40 the usable width is 34, so
        // a 50px text gets scale 34 / 50 = 0.68; text that fits keeps scale 1.
        val w = p.measureText(text)
        val usable = colW * 0.85f
        if (w > usable && w > 0f) {
            tv.textScaleX = usable / w
        }
    }

    /**
     * Empties a cell and resets scale and typeface. Text size and colour stay as they were, and
     * callers set the background themselves.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Holds the cell arrays built in onCreateViewHolder, plus the five fixed views looked up once
     * by id so binds avoid findViewById.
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
        val tvFrontSpan: TextView = view.findViewById(R.id.tvFrontSpan)
    }
}

/*
 * Binds a RecyclerView table in which each data row shows one record's sorted front and back
 * numbers, its front sum and span, a sum-interval grid, odd/even form with amplitude, and a
 * sum-tail grid, followed by one summary row for the hot sets and one for the cold sets. The
 * caller supplies per-row arrays (sums, spans, interval indices, amplitudes, tails) that are read
 * by the same index as data. The init block turns the cell widths into horizontal text-scale
 * factors once. onCreateViewHolder builds the number cells in code, and onBindViewHolder picks a
 * data or summary binding by position. Every text helper rewrites size, colour, typeface and
 * scale, because recycled cells keep styling from their earlier row.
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
 * frontSums, frontSpans, sumIntervalIndices, amplitudes and sumTails are indexed by data row, so
 * each needs at least data.size entries or bindDataRow throws. showMissCount switches empty grid
 * cells from blank to a gap count.
 */
class DltStyle7Adapter(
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
    private val frontSums: IntArray,
    private val frontSpans: IntArray,
    private val sumIntervalIndices: IntArray,
    private val amplitudes: IntArray,
    private val sumTails: IntArray,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<DltStyle7Adapter.ViewHolder>() {

    private val colorWhite = Color.parseColor("#FFFFFF")
    private val colorBlue = Color.parseColor("#E3F2FD")
    private val colorFrontText = Color.parseColor("#D32F2F")
    private val colorBackText = Color.parseColor("#1976D2")
    private val colorIssueText = Color.parseColor("#333333")
    private val colorMissText = Color.parseColor("#BBBBBB")
    private val colorHitBg = Color.parseColor("#D32F2F")
    private val colorHitText = 0xFFFFFFFF.toInt()
    private val colorOddText = Color.parseColor("#D32F2F")
    private val colorEvenText = Color.parseColor("#1976D2")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = 0xFFFFFFFF.toInt()
    private val colorSumSpanTxt = Color.parseColor("#333333")
    private val colorTailHitBg = Color.parseColor("#D32F2F")
    /**
     * Computed once in init from the cell widths and reused for every bind, so all cells of a kind
     * share one horizontal squeeze instead of being measured per value.
     */
    private val uniformScaleX: Float
    private val missScaleX: Float
    private val infoScaleX: Float

    /**
     * Number of cells built in each programmatic row, and the loop bounds used when binding.
     */
    companion object {
        private const val FRONT_WIN_COUNT = 5
        private const val BACK_WIN_COUNT = 2
        private const val SUM_INTERVAL_COUNT = 12
        private const val SUM_FORM_COUNT = 3
        private const val SUM_TAIL_DIST_COUNT = 10
    }

    /**
     * The five cell arrays are created in onCreateViewHolder and passed in, while the four single
     * text views come from the inflated layout.
     */
    class ViewHolder(
        view: View,
        val winFrontCells: Array<TextView>,
        val winBackCells: Array<TextView>,
        val sumIntervalCells: Array<TextView>,
        val sumFormCells: Array<TextView>,
        val sumTailDistCells: Array<TextView>
    ) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val tvFrontSum: TextView = view.findViewById(R.id.tvFrontSum)
        val tvFrontSpan: TextView = view.findViewById(R.id.tvFrontSpan)
        val tvSumTail: TextView = view.findViewById(R.id.tvSumTail)
    }

    init {
        // Measured with the same bold typeface and size that applyUniformText and applyInfoText
        // use, so the ratio matches what is drawn.
        val probe = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val uniformWidth = probe.measureText("00")
        // Fits a two-character value into 88% of a cell. For example, a 30px cell with "00"
        // measuring 33px gives 26.4 / 33 = 0.8. The clamp keeps text from collapsing or stretching
        // when widths are extreme.
        uniformScaleX = ((distCellWidthPx * 0.88f) / uniformWidth).coerceIn(0.5f, 1.5f)
        val missProbe = Paint().apply {
            textSize = cellTextSizePx * 0.72f
        }
        // Miss counts use 72% of the cell text size, so they get their own probe and a lower floor
        // of 0.4.
        missScaleX = ((distCellWidthPx * 0.88f) / missProbe.measureText("00")).coerceIn(0.4f, 1.5f)
        // Info cells hold up to three digits (sums such as 120), so "000" is the reference width,
        // with an 85% margin.
        infoScaleX = ((infoCellWidthPx * 0.85f) / probe.measureText("000")).coerceIn(0.35f, 1.5f)
    }

    // Data rows, followed by one hot row and one cold row.
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dlt_style7_row, parent, false)
        // Fixes every row to rowHeightPx so the table lines up row by row.
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            layoutParams.width = issueColumnWidthPx
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        val ctx = parent.context
        // Each cell gets weight 1 and width 0, so the cells split their container evenly. Cells
        // are added only here, once per holder, and every later bind reuses them.
        fun buildNumRow(id: Int, count: Int): Array<TextView> {
            val container = view.findViewById<LinearLayout>(id)
            return Array(count) {
                createCell(ctx).also { container.addView(it) }
            }
        }
        val wf = buildNumRow(R.id.layoutWinFront, FRONT_WIN_COUNT)
        val wb = buildNumRow(R.id.layoutWinBack, BACK_WIN_COUNT)
        val si = buildNumRow(R.id.layoutSumIntervalDist, SUM_INTERVAL_COUNT)
        val sf = buildNumRow(R.id.layoutSumForm, SUM_FORM_COUNT)
        val st = buildNumRow(R.id.layoutSumTailDist, SUM_TAIL_DIST_COUNT)
        listOf(R.id.tvFrontSum, R.id.tvFrontSpan, R.id.tvSumTail).forEach { id ->
            view.findViewById<TextView>(id).apply {
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
            }
        }
        return ViewHolder(view, wf, wb, si, sf, st)
    }

    private fun createCell(context: Context): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
        }
    }

    /**
     * Positions 0 until data.size are data rows. Position data.size is the hot row and data.size +
     * 1 is the cold row, which matches getItemCount.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < data.size) {
            bindDataRow(holder, position)
        } else if (position == data.size) {
            bindSpecialRow(holder, "热", colorHotLabel, hotFront, hotBack, colorHotBg)
        } else {
            bindSpecialRow(holder, "冷", colorColdLabel, coldFront, coldBack, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, index: Int) {
        val item = data[index]
        val ctx = holder.itemView.context
        val density = ctx.resources.displayMetrics.density
        // The issue column uses text 2dp smaller than the cells, but never below 6px. For example,
        // a 14px cell at density 2 gives 10px.
        val issueTextSizePx = (cellTextSizePx - (2f * density)).coerceAtLeast(6f)
        holder.tvIssueNo.apply {
            // Shows only the last three characters with leading zeros removed: "2024005" becomes
            // "5", and "2024000" becomes "" and then "0".
            fitText(item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }, colorIssueText, issueTextSizePx, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            setSafeForeground(this, GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // Values are sorted before display. If a record has fewer numbers than cells, the extra
        // cells are cleared rather than left with a recycled value.
        val redBalls = item.frontNumbers.sorted()
        val blueBalls = item.backNumbers.sorted()
        for (i in 0 until FRONT_WIN_COUNT) {
            holder.winFrontCells[i].apply {
                if (i < redBalls.size) {
                    applyUniformText(redBalls[i].toString(), colorFrontText)
                } else {
                    clearCell()
                }
                setBackgroundColor(colorWhite)
            }
        }
        for (i in 0 until BACK_WIN_COUNT) {
            holder.winBackCells[i].apply {
                if (i < blueBalls.size) {
                    applyUniformText(blueBalls[i].toString(), colorBackText)
                } else {
                    clearCell()
                }
                setBackgroundColor(colorWhite)
            }
        }

        val frontSum = frontSums[index]
        holder.tvFrontSum.apply {
            applyInfoText(frontSum.toString(), colorFrontText)
            setBackgroundColor(colorWhite)
        }
        holder.tvFrontSpan.apply {
            applyInfoText(frontSpans[index].toString(), colorFrontText)
            setBackgroundColor(colorWhite)
        }

        for (i in 0 until SUM_INTERVAL_COUNT) {
            holder.sumIntervalCells[i].apply {
                val rowBg = if (i % 2 == 0) colorWhite else colorBlue
                // Exactly one cell matches when the index is in 0..11, and it shows the sum
                // itself. An index outside that range highlights no cell.
                if (i == sumIntervalIndices[index]) {
                    setBackgroundColor(colorHitBg)
                    applyUniformText(frontSum.toString(), colorHitText)
                } else if (showMissCount) {
                    setBackgroundColor(rowBg)
                    // Count rows back to the previous hit of this interval
                    var miss = 0
                    for (j in index - 1 downTo 0) {
                        miss++
                        if (sumIntervalIndices[j] == i) break
                    }
                    if (miss == 0 && index == 0) miss = 0
                    applyMissText(miss.toString())
                } else {
                    setBackgroundColor(rowBg)
                    clearCell()
                }
            }
        }

        // A positive odd sum shows its mark in cell 0 and an even sum in cell 1. Both cells are
        // always rewritten so a recycled row loses the other mark.
        val isOdd = frontSum % 2 == 1
        holder.sumFormCells[0].apply {
            setBackgroundColor(colorWhite)
            if (isOdd) applyUniformText("奇", colorOddText) else clearCell()
        }
        holder.sumFormCells[1].apply {
            setBackgroundColor(colorWhite)
            if (!isOdd) applyUniformText("偶", colorEvenText) else clearCell()
        }
        holder.sumFormCells[2].apply {
            setBackgroundColor(colorWhite)
            applyUniformText(amplitudes[index].toString(), colorSumSpanTxt)
        }

        // The tail indexes the ten-cell grid directly, so only values 0..9 get a highlighted cell.
        val tailDigit = sumTails[index]
        holder.tvSumTail.apply {
            applyInfoText(tailDigit.toString(), colorSumSpanTxt)
            setBackgroundColor(colorWhite)
        }

        for (i in 0 until SUM_TAIL_DIST_COUNT) {
            holder.sumTailDistCells[i].apply {
                val rowBg = if (i % 2 == 0) colorWhite else colorBlue
                if (i == tailDigit) {
                    setBackgroundColor(colorTailHitBg)
                    applyUniformText(tailDigit.toString(), colorHitText)
                } else if (showMissCount) {
                    setBackgroundColor(rowBg)
                    var miss = 0
                    // Same gap count as the interval grid, measured against earlier rows' sum
                    // tails.
                    for (j in index - 1 downTo 0) {
                        miss++
                        if (sumTails[j] == i) break
                    }
                    applyMissText(miss.toString())
                } else {
                    setBackgroundColor(rowBg)
                    clearCell()
                }
            }
        }
    }

    /**
     * Fills the front and back cells with the given set's values in ascending order and blanks
     * every other section with emptyBg. If a set holds more values than there are cells, only the
     * smallest ones are shown.
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        frontNums: Set<Int>,
        backNums: Set<Int>,
        highlightBg: Int
    ) {
        val emptyBg = Color.parseColor("#FFF8E1")
        holder.tvIssueNo.apply {
            text = label
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            // The label cell uses the full cell size with no squeeze, unlike data rows, which
            // shrink and fit the issue number.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            textScaleX = 1f
            setBackgroundColor(emptyBg)
        }

        val frontSorted = frontNums.sorted()
        val backSorted = backNums.sorted()
        for (i in 0 until FRONT_WIN_COUNT) {
            holder.winFrontCells[i].apply {
                if (i < frontSorted.size) {
                    setBackgroundColor(highlightBg)
                    applyUniformText(frontSorted[i].toString(), colorHotColdText)
                } else {
                    clearCell()
                    setBackgroundColor(emptyBg)
                }
            }
        }
        for (i in 0 until BACK_WIN_COUNT) {
            holder.winBackCells[i].apply {
                if (i < backSorted.size) {
                    setBackgroundColor(highlightBg)
                    applyUniformText(backSorted[i].toString(), colorHotColdText)
                } else {
                    clearCell()
                    setBackgroundColor(emptyBg)
                }
            }
        }

        holder.tvFrontSum.apply {
            text = ""
            setBackgroundColor(emptyBg)
        }
        holder.tvFrontSpan.apply {
            text = ""
            setBackgroundColor(emptyBg)
        }
        holder.tvSumTail.apply {
            text = ""
            setBackgroundColor(emptyBg)
        }
        holder.sumIntervalCells.forEach {
            it.clearCell()
            it.setBackgroundColor(emptyBg)
        }
        holder.sumFormCells.forEach {
            it.clearCell()
            it.setBackgroundColor(emptyBg)
        }
        holder.sumTailDistCells.forEach {
            it.clearCell()
            it.setBackgroundColor(emptyBg)
        }
    }

    /**
     * Resets the scale before setting size and text, so a value left by applyMissText or fitText
     * on a recycled cell does not carry over. The shared uniformScaleX is then applied.
     */
    private fun TextView.applyUniformText(value: String, textColor: Int) {
        textScaleX = 1f
        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        text = value
        setTextColor(textColor)
        setTypeface(null, Typeface.BOLD)
        textScaleX = uniformScaleX
    }

    /**
     * Used for gap counts: smaller, grey, non-bold text with its own scale factor.
     */
    private fun TextView.applyMissText(value: String) {
        textScaleX = 1f
        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.72f)
        text = value
        setTextColor(colorMissText)
        setTypeface(null, Typeface.NORMAL)
        textScaleX = missScaleX
    }

    /**
     * Used for sum, span and tail, which can hold three digits, so it uses infoScaleX.
     */
    private fun TextView.applyInfoText(value: String, textColor: Int) {
        textScaleX = 1f
        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        text = value
        setTextColor(textColor)
        setTypeface(null, Typeface.BOLD)
        textScaleX = infoScaleX
    }

    /**
     * Unlike the other helpers, this measures the actual value and only ever shrinks it. Text
     * within 85% of the column keeps scale 1, and wider text is scaled to exactly that width. For
     * example, 50px measured in a 40px column gives 34 / 50 = 0.68. The measured > 0 check avoids
     * dividing by zero for empty text.
     */
    private fun TextView.fitText(value: String, textColor: Int, sizePx: Float, columnWidthPx: Int) {
        textScaleX = 1f
        text = value
        setTextColor(textColor)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val measured = Paint().apply { textSize = sizePx }.measureText(value)
        val maxWidth = columnWidthPx * 0.85f
        if (measured > maxWidth && measured > 0f) {
            textScaleX = maxWidth / measured
        }
    }

    /**
     * Blanks a cell and restores neutral styling, but leaves the background to the caller, which
     * always sets it next to this call.
     */
    private fun TextView.clearCell() {
        text = ""
        textScaleX = 1f
        setTypeface(null, Typeface.NORMAL)
    }
}

/*
 * Draws a five-position digit trend chart as RecyclerView rows: one row per PlData draw, then a
 * hot row and a cold row. At construction it builds missMap, the per-row gap since each digit last
 * appeared at each position, and posFreq, the per-position digit counts over all draws. It also
 * fixes one horizontal scale for hit digits. onCreateViewHolder sets column widths and creates the
 * ten cells of each position once, and onBindViewHolder sends each position to bindDataRow or
 * bindSpecialRow. Holders are recycled, so both bind paths rewrite each cell's text, tag and
 * background.
 */
package com.example.zoushitu

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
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
import com.example.zoushitu.data.PlData

/**
 * Each data item needs at least five numbers, and hotDigits and coldDigits need at least five
 * entries, because binding indexes them 0 until 5 without checks.
 */
class Pl5Adapter2(
    private val data: List<PlData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val lotteryNumTotalWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl5Adapter2.ViewHolder>() {

    companion object {
        private const val TAG = "Pl5Adapter2"
        /**
         * Indexed by position 0..4; gives the text color of that position's hit digit.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2")
        )
        /**
         * Alternates white and light blue so neighbouring position groups are told apart; these
         * are the same values as COLOR_WHITE_BG and COLOR_BLUE_BG.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF")
        )
        const val COLOR_BLUE_BG = "#E3F2FD"
        const val COLOR_WHITE_BG = "#FFFFFF"
    }

    private val colorNumNormal    = Color.BLACK
    private val colorNumDuplicate = Color.parseColor("#D32F2F")
    private val colorHotBg        = Color.parseColor("#FF6D00")
    private val colorColdBg       = Color.parseColor("#0288D1")
    private val colorHotLabel     = Color.parseColor("#D32F2F")
    private val colorColdLabel    = Color.parseColor("#1976D2")
    private val colorHotColdText  = Color.WHITE
    private val colorGrid         = Color.parseColor("#CCCCCC")
    private val colorGridDark     = Color.parseColor("#333333")

    /**
     * missMap[row][pos][d] is 0 when row's digit at pos is d; otherwise it is the number of rows
     * since d last appeared there.
     */
    private val missMap: Array<Array<IntArray>> = computeMissMap()

    /**
     * Example: digit 3 at position 0 in rows 0 and 2 gives 0, 1, 0 for rows 0..2. A digit not yet
     * seen gets i + 1, so it counts as if last seen just before row 0 (row 4 gives 5).
     */
    private fun computeMissMap(): Array<Array<IntArray>> {
        // An empty result makes missMap.size 0, so the adapterPos < missMap.size guard in
        // bindDataRow skips every lookup.
        if (data.isEmpty()) return Array(0) { Array(0) { IntArray(0) } }
        val rows = data.size
        val result = Array(rows) { Array(5) { IntArray(10) } }
        // -1 marks a digit not yet seen at that position.
        val lastSeen = Array(5) { IntArray(10) { -1 } }
        for (i in data.indices) {
            for (pos in 0 until 5) {
                // A value outside 0..9 matches no d, so all ten digits count as missed in that
                // row.
                val digit = data[i].numbers[pos]
                for (d in 0 until 10) {
                    if (d == digit) {
                        result[i][pos][d] = 0
                        lastSeen[pos][d] = i
                    } else {
                        if (lastSeen[pos][d] >= 0) {
                            result[i][pos][d] = i - lastSeen[pos][d]
                        } else {
                            result[i][pos][d] = i + 1
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * A repeat shrinks the set: [1,1,2,3,4] gives a set of 4 against 5 numbers, so the result is
     * true.
     */
    private fun hasDuplicateDigit(numbers: IntArray): Boolean =
        numbers.toSet().size.let { numbers.size != it }

    /**
     * The cell gets its fill with a 1px light border. With gridLeft, a dark layer sits under the
     * cell, and the cell is inset 1px from the left, so a 1px dark line shows on the left edge
     * only.
     */
    private fun cellBg(fill: Int, gridLeft: Boolean = false): Drawable {
        val cellGd = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!gridLeft) return cellGd
        val lineGd = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(lineGd, cellGd)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * Scans every row for each of the 50 position-digit pairs; only the hot row reads it.
     */
    private val posFreq: Array<IntArray> = Array(5) { pos ->
        IntArray(10) { digit -> data.count { it.numbers[pos] == digit } }
    }

    // 以单个 "0" 的宽度计算命中数字统一的横向缩放
    private val uniformScaleX: Float = run {
        // Measures a bold "0" at the cell text size. The scale is 95% of the cell width over that
        // width, clamped to 0.3..2.0, so it can stretch as well as shrink. Example: cell 30px,
        // glyph 20px gives 28.5 / 20 = 1.425.
        val test = Paint().apply {
            textSize       = cellTextSizePx
            typeface       = Typeface.DEFAULT_BOLD
        }
        val w0 = test.measureText("0")
        val available = cellWidthPx * 0.95f
        (available / w0).coerceIn(0.3f, 2.0f)
    }

    // 数据行之后追加 热 / 冷 两行
    override fun getItemCount() = data.size + 2

    /**
     * Row height is fixed at rowHeightPx. The fixed columns get explicit widths with weight 0 so
     * LinearLayout does not stretch them, and the five position layouts share what remains
     * equally.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pl5_row2, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = issueColumnWidthPx; weight = 0f }
            includeFontPadding = false
            setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        view.findViewById<LinearLayout>(R.id.layoutLotteryNums).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = lotteryNumTotalWidthPx; weight = 0f }
        }
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = sumSpanColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = sumSpanColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }

        val ctx = parent.context
        listOf(
            R.id.layoutWan, R.id.layoutQian, R.id.layoutBai, R.id.layoutShi, R.id.layoutGe
        ).forEach { id ->
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
                // Drops any children from the layout file, so child index d is always the cell for
                // digit d when binding.
                removeAllViews()
                repeat(10) { addView(createCell(ctx)) }
            }
        }
        return ViewHolder(view)
    }

    /**
     * Weight 1 with width 0 splits a position's width equally across its ten cells.
     */
    private fun createCell(context: Context) = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
        includeFontPadding = false; setPadding(0, 0, 0, 0)
    }

    /**
     * Example with 30 draws: positions 0..29 are data rows, 30 is the hot row and 31 the cold row,
     * matching getItemCount of data.size + 2.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size ->
                bindDataRow(holder, position, data[position])
            position == data.size ->
                bindSpecialRow(holder, "热", colorHotLabel, hotDigits, colorHotBg, true)
            else ->
                bindSpecialRow(holder, "冷", colorColdLabel, coldDigits, colorColdBg, false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, adapterPos: Int, item: PlData) {
        // 期号只显示后两位，去掉前导零
        val subTextSize = (cellTextSizePx - holder.itemView.context.resources.displayMetrics.density * 1f)
            .coerceAtLeast(6f)
        holder.tvIssueNo.apply {
            // Example: "123405" gives "05", then "5". "100" gives "00", trims to empty, then "0".
            val shortIssue = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
            fitText(this, shortIssue, Color.parseColor("#333333"), subTextSize, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        val nums   = item.numbers
        // Also used for the five number cells below, not only for the sum.
        val sumTextSize = cellTextSizePx * 0.85f
        val isDup  = hasDuplicateDigit(nums)
        val numColor = if (isDup) colorNumDuplicate else colorNumNormal

        // Background is cleared and the grid stroke goes on the foreground; this also replaces the
        // rounded foreground a hot or cold row may have left on a recycled holder.
        for (i in 0 until 5) {
            holder.tvNums[i].apply {
                text = nums[i].toString()
                setTextColor(numColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, sumTextSize)
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER; includeFontPadding = false
                background = null
                setSafeForeground(GradientDrawable().apply {
                    setColor(Color.TRANSPARENT); setStroke(1, colorGrid)
                })
            }
        }

        for (pos in 0 until 5) {
            val layout    = holder.layouts[pos]
            val digit     = nums[pos]
            val hitBgColor = POSITION_BG_COLORS[pos]
            for (d in 0 until 10) {
                // Children that are not TextViews are skipped, not failed on.
                val cell = layout.getChildAt(d) as? TextView ?: continue
                // True for d == 0, the first child, so each position group gets the dark left line
                // between groups.
                val isLastCell = (d == 0)
                when {
                    d == digit -> {
                        cell.apply {
                            // Scale is reset before the size and text change, then set to the
                            // shared uniformScaleX, so every hit digit has the same width whatever
                            // the cell held before.
                            textScaleX       = 1f
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                            text             = d.toString()
                            setTextColor(POSITION_COLORS[pos])
                            setTypeface(null, Typeface.BOLD)
                            textScaleX       = uniformScaleX
                            tag              = "hit"
                            background = cellBg(hitBgColor, isLastCell)
                        }
                    }
                    else -> {
                        // 未命中格显示遗漏值，位数越多字号越小
                        if (showMissCount && adapterPos < missMap.size) {
                            // Example: a gap of 12 gives "12", two characters, so the text is half
                            // the cell size.
                            val missCount     = missMap[adapterPos][pos][d]
                            val missStr       = missCount.toString()
                            val missTextScale = when (missStr.length) {
                                1 -> 0.68f
                                2 -> 0.50f
                                3 -> 0.38f
                                else -> 0.30f
                            }
                            cell.apply {
                                text         = missStr
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * missTextScale)
                                setTextColor(Color.parseColor("#CCCCCC"))
                                setTypeface(null, Typeface.NORMAL)
                                textScaleX   = 1f
                            }
                        } else {
                            // 关闭遗漏显示时为空字符串
                            cell.apply {
                                text         = ""
                                textScaleX   = 1f
                            }
                        }
                        // Runs for every non-hit cell, so a recycled cell loses the bold style,
                        // the "hit" tag and the last background. When miss counts are off, size
                        // and color are left as they were, but the text is empty.
                        cell.apply {
                            setTypeface(null, Typeface.NORMAL)
                            tag = null
                            background = cellBg(hitBgColor, isLastCell)
                        }
                    }
                }
            }
        }

        // Example: [3,7,0,9,2] gives sum 21 and span 9 - 0 = 9; the ?: 0 fallbacks give 0 for an
        // empty array.
        val sum  = nums.sum()
        val span = (nums.maxOrNull() ?: 0) - (nums.minOrNull() ?: 0)

        holder.tvSum.apply {
            fitText(this, sum.toString(), Color.parseColor("#FF6D00"),
                cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
            // Sum and span get the dark left line, separating them from the digit grid.
            background = cellBg(Color.WHITE, gridLeft = true)
        }
        holder.tvSpan.apply {
            text = span.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setTextColor(Color.parseColor("#FF9800"))
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, gridLeft = true)
        }
    }

    /**
     * The hot row shows each digit's total count per position from posFreq. The cold row shows
     * each digit's current gap, read from missMap at the last data row. Both show the given five
     * digits in the number cells.
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        digits: IntArray,
        highlightColor: Int,
        isHot: Boolean
    ) {
        val rowBg = Color.parseColor("#FFF8E1")
        val countColor = Color.parseColor(if (isHot) "#FF6D00" else "#0288D1")
        val countSubTextSize = (cellTextSizePx - holder.itemView.context.resources.displayMetrics.density * 1f).coerceAtLeast(6f)
        // -1 when there is no data; the cold row then shows 0 instead of indexing missMap.
        val lastDataRow = data.size - 1

        holder.tvIssueNo.apply {
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_PX, countSubTextSize)
            setTextColor(labelColor); setTypeface(null, Typeface.BOLD)
            background = cellBg(rowBg, gridLeft = false)
        }
        for (i in 0 until 5) {
            holder.tvNums[i].apply {
                text = digits[i].toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
                setTextColor(labelColor); setTypeface(null, Typeface.BOLD)
                gravity    = Gravity.CENTER
                background = cellBg(rowBg, gridLeft = (i == 0))
                // The foreground becomes transparent with no stroke, removing the grid border a
                // data row set on a recycled holder.
                setSafeForeground(GradientDrawable().apply {
                    setColor(Color.TRANSPARENT); setCornerRadius(4f)
                })
            }
        }

        for (pos in 0 until 5) {
            val layout = holder.layouts[pos]
            val posBg  = POSITION_BG_COLORS[pos]
            for (d in 0 until 10) {
                val cell = layout.getChildAt(d) as? TextView ?: continue
                val isLastCell = (d == 0)
                // The hot branch comes first, so posFreq is read even with no data; it then holds
                // all zeros.
                val count = when {
                    isHot     -> posFreq[pos][d]
                    lastDataRow < 0 -> 0
                    else      -> missMap[lastDataRow][pos][d]
                }
                cell.background = cellBg(posBg, gridLeft = isLastCell)
                applyCountText(cell, count, countColor)
                // Clears any "hit" tag left by a data row bound to this holder earlier.
                cell.tag = null
            }
        }

        // Sum and span have no meaning for the summary rows, so both are blanked.
        holder.tvSum.apply {
            text = ""
            background = cellBg(rowBg, gridLeft = true)
        }
        holder.tvSpan.apply {
            text = ""
            background = cellBg(rowBg, gridLeft = true)
        }
    }

    /**
     * Counts of 10 or more use 72% of the cell text size, smaller ones 88%, never under 6px. The
     * width is measured with a plain Paint at that size. If it exceeds 88% of the cell, the text
     * is squeezed. Example: cell 30px gives 26.4px; a width of 33px gives a scale of 0.8.
     */
    private fun applyCountText(cell: TextView, count: Int, textColor: Int) {
        cell.textScaleX = 1f
        val s = count.toString()
        val fontPx = if (count >= 10) {
            (cellTextSizePx * 0.72f).coerceAtLeast(6f)
        } else {
            (cellTextSizePx * 0.88f).coerceAtLeast(6f)
        }
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx)
        cell.text = s
        cell.setTextColor(textColor)
        cell.setTypeface(null, Typeface.BOLD)
        val w = Paint().apply {
            textSize       = fontPx
        }.measureText(s)
        val cw = cellWidthPx * 0.88f
        if (w > cw && w > 0) cell.textScaleX = cw / w
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Posting defers the callback until after the current attach pass, on the view's message
        // queue.
        recyclerView.post {
            onDataChanged.invoke()
            Log.d(TAG, "✅ Adapter2 attached, items=${itemCount}")
        }
    }

    /**
     * Draws text at the given size and only squeezes it, never stretches, when it is wider than
     * 85% of the column. Example: column 40px gives 34px; text 50px wide gives a scale of 0.68.
     */
    private fun fitText(tv: TextView, text: String, color: Int,
                        targetSizePx: Float, columnWidthPx: Int) {
        tv.apply {
            // Reset first so a scale from an earlier, longer text on a recycled view does not
            // carry over.
            textScaleX   = 1f
            setText(text)
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSizePx)
            val tw = Paint()
                .apply { textSize = targetSizePx }
                .measureText(text)
            val available = columnWidthPx * 0.85f
            if (tw > available && tw > 0) textScaleX = available / tw
        }
    }

    /**
     * Caches the view lookups once per holder. The layouts order matches position index 0..4, as
     * used for POSITION_COLORS, posFreq and missMap.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo:       TextView     = view.findViewById(R.id.tvIssueNo)
        val layoutLotteryNums: LinearLayout = view.findViewById(R.id.layoutLotteryNums)
        val tvNums: Array<TextView> = arrayOf(
            view.findViewById(R.id.tvNum1), view.findViewById(R.id.tvNum2),
            view.findViewById(R.id.tvNum3), view.findViewById(R.id.tvNum4),
            view.findViewById(R.id.tvNum5)
        )
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutWan), view.findViewById(R.id.layoutQian),
            view.findViewById(R.id.layoutBai), view.findViewById(R.id.layoutShi),
            view.findViewById(R.id.layoutGe)
        )
        val tvSum:  TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
    }
}

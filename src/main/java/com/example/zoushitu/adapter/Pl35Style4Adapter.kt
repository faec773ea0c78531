/*
 * A RecyclerView adapter that draws a five-digit trend chart. Each data row shows the issue tail,
 * five colored digits, a 0–9 strip marking the row's span, sum and span columns, and five 0–9
 * grids that mark each position's digit. submitList copies the data and precomputes per-row miss
 * counts and run highlights, which the bind methods then read by row index. Two footer rows after
 * the data show the lists stored by setHotCold. Holders are reused between data and footer rows,
 * so each bind sets the text, size, scale, color, typeface and background of every cell it
 * touches.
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
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * The pixel sizes are used as given, with no dp conversion except issueSizePx. onDataChanged runs
 * once, posted after the adapter is attached to a RecyclerView.
 */
class Pl35Style4Adapter(
    private val context: Context,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numContainerWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit = {}
) : RecyclerView.Adapter<Pl35Style4Adapter.ViewHolder>() {

    // Holds a private copy of the submitted list. Its indices match the row dimension of posMiss,
    // posHighlight and spanHighlight.
    private var dataList = mutableListOf<PlData>()

    private val colorGrid = "#E8E8E8".toColorInt()
    private val colorGridDark = "#333333".toColorInt()
    private val colorRed = "#D32F2F".toColorInt()
    private val colorBlue = "#1976D2".toColorInt()

    // Indexed by digit position 0–4. The first three entries match colorRed and the last two match
    // colorBlue, the same split used for the number cells.
    private val posColors = intArrayOf(
        "#D32F2F".toColorInt(), "#D32F2F".toColorInt(), "#D32F2F".toColorInt(),
        "#1976D2".toColorInt(), "#1976D2".toColorInt()
    )

    // Styles for the single span cell in the distribution strip. distEmptyBg fills the other nine
    // cells.
    private val spanHitTextColor = "#7B1FA2".toColorInt()
    private val spanHitBgColor = "#FFFFFF".toColorInt()
    private val distEmptyBg = "#F5F5F5".toColorInt()

    private val colorHotBg = "#FF6D00".toColorInt()
    private val colorColdBg = "#0288D1".toColorInt()
    private val colorMiss = "#CCCCCC".toColorInt()
    private val highlightBgColor = "#FFEB3B".toColorInt()

    // The footer rows read indices 0–4 of these lists. A missing index shows "-" in the number
    // cells and leaves that position grid blank. setHotCold only stores the lists, so they appear
    // at the next bind.
    private var hotNumbers: List<Int> = emptyList()
    private var coldNumbers: List<Int> = emptyList()

    fun setHotCold(hot: List<Int>, cold: List<Int>) { hotNumbers = hot; coldNumbers = cold }

    // posMiss[pos][row][digit] counts the consecutive rows, ending at this row, in which digit did
    // not appear at pos. For pos 0 values [3,5,7,3], digit 3 gives [0,1,2,0].
    private var posMiss = arrayOf<Array<IntArray>>()
    // posHighlight[pos][row] is true when the row belongs to a run of three or more consecutive
    // rows with the same digit at pos. spanHighlight does the same for the row span.
    private var posHighlight = arrayOf<BooleanArray>()
    private var spanHighlight = booleanArrayOf()

    private val measurePaint = Paint().apply { typeface = Typeface.DEFAULT_BOLD }

    // Width of a bold "0" at the cell text size; the scale-X makes it fill 95% of a cell
    private val singleCharW = measurePaint.run { textSize = cellTextSizePx; measureText("0") }
    // Example: with cellWidthPx 30 and a "0" width of 20, the scale is 28.5/20 = 1.425. The result
    // is clamped to 0.25–1.5. Every single digit gets this same scale, so digit widths stay
    // uniform.
    private val uniformScaleX: Float = ((cellWidthPx * 0.95f) / singleCharW).coerceIn(0.25f, 1.5f)

    // Issue / label text is 1dp smaller than the cell text, at least 6px
    private val issueSizePx: Float =
        (cellTextSizePx - 1f * context.resources.displayMetrics.density).coerceAtLeast(6f)

    // ── Submit ─────────────────────────────────────────────────────────────

    fun submitList(list: List<PlData>) {
        // The list must be replaced before the two compute calls, because both read dataList.
        // notifyDataSetChanged comes last so that binding sees the new arrays.
        dataList.clear()
        dataList.addAll(list)
        computeMissCounts()
        computeHighlights()
        notifyDataSetChanged()
    }

    private fun computeMissCounts() {
        // When miss counts are off, posMiss is empty. The bind check posMiss.isNotEmpty() then
        // leaves the non-hit grid cells blank.
        if (!showMissCount || dataList.isEmpty()) { posMiss = emptyArray(); return }
        posMiss = Array(5) { Array(dataList.size) { IntArray(10) } }
        for (pos in 0 until 5) {
            for (digit in 0..9) {
                var miss = 0
                for (i in dataList.indices) {
                    // A row with fewer than pos+1 numbers counts as a miss for every digit at that
                    // position.
                    miss = if (dataList[i].numbers.size > pos && dataList[i].numbers[pos] == digit) 0
                    else miss + 1
                    posMiss[pos][i][digit] = miss
                }
            }
        }
    }

    private fun computeHighlights() {
        // The run scan below reads numbers[pos] with no size check, so each item needs at least
        // five numbers.
        if (dataList.isEmpty()) { posHighlight = emptyArray(); spanHighlight = booleanArrayOf(); return }
        val n = dataList.size
        posHighlight = Array(5) { BooleanArray(n) }
        for (pos in 0 until 5) {
            var start = 0
            while (start < n) {
                val v = dataList[start].numbers[pos]
                var end = start + 1
                // Run-length scan. Values [2,2,2,5,5] give the run 0..3 (length 3, highlighted),
                // then the run 3..5 (length 2, not highlighted).
                while (end < n && dataList[end].numbers[pos] == v) end++
                if (end - start >= 3) for (k in start until end) posHighlight[pos][k] = true
                start = end
            }
        }
        spanHighlight = BooleanArray(n)
        // The span covers all numbers in the row, not only the first three.
        val spans = dataList.map { calcPl5Span(it.numbers) }
        var start = 0
        while (start < n) {
            val sv = spans[start]
            var end = start + 1
            while (end < n && spans[end] == sv) end++
            if (end - start >= 3) for (k in start until end) spanHighlight[k] = true
            start = end
        }
    }

    // Example: [1,8,3,0,4] gives 8 − 0 = 8. An empty array gives 0.
    private fun calcPl5Span(nums: IntArray): Int =
        if (nums.isEmpty()) 0 else nums.max() - nums.min()

    // ── Adapter ────────────────────────────────────────────────────────────

    override fun getItemCount(): Int = dataList.size + 2

    // There is only one view type, so data rows and footer rows share one layout and one holder
    // type.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl35_row, parent, false)
        // Every row, footers included, has the fixed height rowHeightPx.
        v.layoutParams =
            RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)

        // ── Issue column: fixed width, weight=0 ──
        v.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // Weight 0 keeps the width fixed instead of taking a weighted share of the row.
                width = issueColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        // ── Numbers container: fixed width, weight=0 ──
        v.findViewById<LinearLayout>(R.id.layoutNums).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = numContainerWidthPx; weight = 0f
            }
        }
        // Only the text layout of the five number cells is set here. Their widths come from the
        // container's fixed width and the XML layout.
        for (id in intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5)) {
            v.findViewById<TextView>(id).apply {
                gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0)
            }
        }

        // ── Sum / Span: fixed width each ──
        v.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        v.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        // ── Inflate 10 empty TextView cells into each distribution/position layout ──
        val distLayouts = intArrayOf(
            R.id.layoutDist, R.id.layoutPos1, R.id.layoutPos2,
            R.id.layoutPos3, R.id.layoutPos4, R.id.layoutPos5
        )
        // The six grids get weight 1 and split whatever width is left after the fixed columns.
        // removeAllViews followed by ten cells keeps exactly ten children, so getChildAt(digit)
        // maps each digit to its own cell.
        for (id in distLayouts) {
            v.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = 0; weight = 1f
                }
                removeAllViews()
                repeat(10) { addView(makeCell(parent.context)) }
            }
        }

        return ViewHolder(v)
    }

    // Example: with 30 data rows, positions 0–29 are data, 30 is the hot row and 31 is the cold
    // row.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < dataList.size -> bindDataRow(holder, dataList[position], position)
            position == dataList.size -> bindHotColdRow(holder, isHot = true)
            else -> bindHotColdRow(holder, isHot = false)
        }
    }

    // ── Data row ───────────────────────────────────────────────────────────

    private fun bindDataRow(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val nums = item.numbers

        // Issue last-2
        holder.tvIssueNo.also {
            // An issue ending in "07" shows "7". One ending in "00" trims to empty and shows "0".
            val txt = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
            fitText(it, txt, "#333333".toColorInt(), issueSizePx, issueColumnWidthPx)
            it.setBackgroundColor(Color.WHITE)
            // The outline is drawn as a foreground stroke. The footer bind clears it with null,
            // because the same holder may later show a footer.
            it.setSafeForeground(
                GradientDrawable().apply {
                    setColor(Color.TRANSPARENT)
                    setStroke(1, "#AAAAAA".toColorInt())
                }
            )
        }

        // ── Number cells: first three → red, last two → blue ──
        holder.numViews.forEachIndexed { i, tv ->
            val color = if (i < 3) colorRed else colorBlue
            // The scale is reset before the size and text change, then set to uniformScaleX, so no
            // scale left over from miss or footer text carries through.
            tv.textScaleX = 1f
            // Reads indices 0–4, so the item needs at least five numbers.
            tv.text = nums[i].toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(color)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            // Only the first cell gets the dark left edge, which separates this column group from
            // the issue column.
            val bg = cellBg(Color.WHITE, darkLeft = i == 0)
            tv.background = bg
        }

        // ── Distribution (0-9): span-hit logic ──
        val spanIdx = calcPl5Span(nums)
        // The bounds check keeps the array read safe if it is shorter than the row index.
        val isSpanHL = rowIdx < spanHighlight.size && spanHighlight[rowIdx]
        for (digit in 0..9) {
            val cell = holder.layoutDist.getChildAt(digit) as? TextView ?: continue
            val isDarkLeft = digit == 0
            if (digit == spanIdx) {
                val bg = if (isSpanHL) highlightBgColor else spanHitBgColor
                applyHitCell(cell, digit.toString(), spanHitTextColor, bg, isDarkLeft)
            } else clearCell(cell, distEmptyBg, isDarkLeft)
        }

        // ── Sum / Span cells ──
        holder.tvSum.also {
            // The sum value comes from the data item, not from the digits shown. fitText scales it
            // down only when it is wider than 85% of the column.
            fitText(it, item.pl3Sum.toString(), "#FF6D00".toColorInt(), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
            it.background = cellBg(Color.WHITE, darkLeft = true)
        }
        holder.tvSpan.apply {
            text = item.pl3Span.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor("#388E3C".toColorInt())
            setTypeface(null, Typeface.BOLD)
            background = cellBg("#E8F5E9".toColorInt(), darkLeft = true)
        }

        // ── Position grids ──
        holder.posLayouts.forEachIndexed { pos, layout ->
            val num = nums[pos]
            // True when this position's digit belongs to a run of three or more equal values,
            // which gives the hit cell a yellow background.
            val isHL = pos < posHighlight.size && rowIdx < posHighlight[pos].size && posHighlight[pos][rowIdx]
            for (digit in 0..9) {
                val cell = layout.getChildAt(digit) as? TextView ?: continue
                val isDarkLeft = digit == 0
                when {
                    digit == num -> applyHitCell(cell, digit.toString(), posColors[pos],
                        if (isHL) highlightBgColor else Color.WHITE, isDarkLeft)
                    // A miss of 0 means this row holds the digit, a case the first branch already
                    // took, so the inner else acts only as a fallback.
                    showMissCount && posMiss.isNotEmpty() && rowIdx < posMiss[pos].size -> {
                        val miss = posMiss[pos][rowIdx][digit]
                        // Example: if digit 4 last appeared at this position two rows above, the
                        // cell shows "2" as small grey text.
                        if (miss > 0) applyMissText(cell, miss.toString(), isDarkLeft)
                        else clearCell(cell, Color.WHITE, isDarkLeft)
                    }
                    else -> clearCell(cell, Color.WHITE, isDarkLeft)
                }
            }
        }
    }

    // ── Hot / Cold footer rows ─────────────────────────────────────────────

    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        // The label is a single character drawn in the issue column.
        val label = if (isHot) "热" else "冷"
        val numbers = if (isHot) hotNumbers else coldNumbers
        val hcBg = if (isHot) colorHotBg else colorColdBg
        val labelClr = (if (isHot) "#D32F2F" else "#1976D2").toColorInt()
        val rowBg = "#FFF8E1".toColorInt()

        // Left label
        holder.tvIssueNo.apply {
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)
            setTextColor(labelClr)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(rowBg)
            // Removes the outline foreground that a data row may have set on this recycled view.
            setSafeForeground(null)
        }

        // Five number cells — same uniform text size as data rows, hot/cold colored bg
        holder.numViews.forEachIndexed { i, tv ->
            tv.textScaleX = 1f
            // Missing entries show "-". The number cells are white text on the hot or cold fill.
            val n = numbers.getOrNull(i)?.toString() ?: "-"
            tv.text = n
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(hcBg, darkLeft = (i == 0))
        }

        // Clear distribution cells
        for (digit in 0..9) {
            (holder.layoutDist.getChildAt(digit) as? TextView)?.also { cell ->
                clearCell(cell, rowBg, darkLeft = (digit == 0))
            }
        }

        // Sum of the first three digits
        val top3sum = (0..2).sumOf { numbers.getOrNull(it) ?: 0 }
        // Sums the first three listed numbers, counting missing ones as 0. For [3,7,1,…] the sum
        // is 11.
        holder.tvSum.apply {
            text = top3sum.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(hcBg, darkLeft = true)
        }

        // Span of the first three digits
        val top3vals = (0..2).map { numbers.getOrNull(it) ?: 0 }
        // Missing entries count as 0 in the span too. [3,7,1] gives 6, and a list of only [5]
        // becomes [5,0,0] and gives 5.
        val span3 = (top3vals.maxOrNull() ?: 0) - (top3vals.minOrNull() ?: 0)
        holder.tvSpan.apply {
            text = span3.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(hcBg, darkLeft = true)
        }

        // Position grids — colored hot/cold cell at winning digit
        holder.posLayouts.forEachIndexed { pos, layout ->
            val winNum = numbers.getOrNull(pos)
            for (digit in 0..9) {
                val cell = layout.getChildAt(digit) as? TextView ?: continue
                val isDarkLeft = digit == 0
                // Position pos is marked at the digit numbers[pos]. When the list is shorter than
                // pos+1, the whole grid is cleared.
                if (winNum != null && digit == winNum)
                    applyHitCell(cell, digit.toString(), Color.WHITE, hcBg, isDarkLeft)
                else
                    clearCell(cell, rowBg, isDarkLeft)
            }
        }
    }

    // ── Footer text helpers ────────────────────────────────────────────────

    // Sets white bold text, shrinking the size for longer texts and scaling X
    // so the text fits within 84% of the sum/span column width.
    private fun applyFooterStatText(tv: TextView, text: String, bg: Drawable?, sizeFactor: Float = 0.85f) {
        tv.textScaleX = 1f
        val targetSize = when {
            text.length >= 4 -> (cellTextSizePx * (0.78f * sizeFactor)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (0.86f * sizeFactor)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize)
        tv.text = text
        tv.setTextColor(Color.WHITE)
        tv.setTypeface(null, Typeface.BOLD)

        val tempPaint = Paint().apply {
            textSize = targetSize
            typeface = Typeface.DEFAULT_BOLD
        }
        val textWidth = tempPaint.measureText(text)
        val maxW = sumSpanColumnWidthPx * 0.84f
        tv.textScaleX = if (textWidth > maxW && textWidth > 0f) (maxW / textWidth) else 1f

        tv.background = bg
    }

    // ── Shared cell helpers ────────────────────────────────────────────────

    // Creates an equally weighted, full-height, single-line grid cell.
    private fun makeCell(ctx: Context): TextView = TextView(ctx).apply {
        // Weight 1 on each of the ten cells splits the grid width equally, with zero base width.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER
        includeFontPadding = false
        maxLines = 1; isSingleLine = true
        setPadding(0, 0, 0, 0)
    }

    // Sets the full cell text style, since a recycled cell may have held miss text at 45% size.
    // The "hit" tag is set here and set back to null by clearCell and applyMissText.
    private fun applyHitCell(tv: TextView, text: String, textColor: Int, bgColor: Int, darkLeft: Boolean) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(textColor); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
        tv.tag = "hit"; tv.background = cellBg(bgColor, darkLeft)
    }

    private fun clearCell(tv: TextView, bgColor: Int, darkLeft: Boolean) {
        // The size and color are left as they were. The text is empty, and every applying method
        // sets both again.
        tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null; tv.background = cellBg(bgColor, darkLeft)
    }

    private fun applyMissText(tv: TextView, text: String, darkLeft: Boolean) {
        tv.textScaleX = 1f
        // Example: cellTextSizePx 30 gives 13.5px. Anything under 6px is raised to 6.
        val missSz = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missSz)
        tv.text = text; tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL); tv.tag = null
        val p = Paint().apply { textSize = missSz }
        val w = p.measureText(text)
        // Text wider than 78% of the cell is squeezed. With a width of 30 the limit is 23.4, so
        // text measuring 26 gets a scale of 0.9.
        tv.textScaleX = if (w > cellWidthPx * 0.78f && w > 0f) (cellWidthPx * 0.78f / w) else 1f
        tv.background = cellBg(Color.WHITE, darkLeft)
    }

    // Builds per-cell border drawable.
    // Uses a LayerDrawable with a 1px dark left edge only when darkLeft=true.
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // Every cell gets a 1px light-grey border drawn inside its bounds.
        val base = GradientDrawable().apply {
            setColor(fill); setStroke(1, colorGrid)
        }
        if (!darkLeft) return base
        // The dark layer fills the whole bounds. The base layer is inset 1px from the left, so
        // exactly a 1px dark strip shows on the left edge.
        val dark = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf<Drawable>(dark, base)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    // ── onAttachedToRecyclerView — notifies the host via a posted callback ─

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting runs the callback later on the RecyclerView's message queue, not during the
        // attach call.
        rv.post { onDataChanged() }
    }

    // Explicit textSizePx — auto-shrinks only when text exceeds 85% of the column width
    private fun fitText(
        tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int
    ) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = Paint().apply { textSize = sizePx }
        val textW = paint.measureText(text)
        val maxW = columnWidthPx * 0.85f
        // Measured with the default typeface at sizePx. Example: a column of 40 gives a limit of
        // 34, so text measuring 40 gets a scale of 0.85. Shorter text keeps the scale of 1 set
        // above.
        if (textW > maxW && textW > 0f) tv.textScaleX = maxW / textW
    }

    // ── ViewHolder ─────────────────────────────────────────────────────────

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The views are looked up once per holder and reused on every bind.
         */
        val tvIssueNo  = v.findViewById<TextView>(R.id.tvIssueNo)
        val tvNum1     = v.findViewById<TextView>(R.id.tvNum1)
        val tvNum2     = v.findViewById<TextView>(R.id.tvNum2)
        val tvNum3     = v.findViewById<TextView>(R.id.tvNum3)
        val tvNum4     = v.findViewById<TextView>(R.id.tvNum4)
        val tvNum5     = v.findViewById<TextView>(R.id.tvNum5)
        val layoutDist = v.findViewById<LinearLayout>(R.id.layoutDist)
        val tvSum      = v.findViewById<TextView>(R.id.tvSum)
        val tvSpan     = v.findViewById<TextView>(R.id.tvSpan)
        val layoutPos1 = v.findViewById<LinearLayout>(R.id.layoutPos1)
        val layoutPos2 = v.findViewById<LinearLayout>(R.id.layoutPos2)
        val layoutPos3 = v.findViewById<LinearLayout>(R.id.layoutPos3)
        val layoutPos4 = v.findViewById<LinearLayout>(R.id.layoutPos4)
        val layoutPos5 = v.findViewById<LinearLayout>(R.id.layoutPos5)

        /**
         * Indices 0–4 line up with the item numbers, posColors, posHighlight and posMiss.
         */
        val numViews = arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
        val posLayouts = arrayOf(layoutPos1, layoutPos2, layoutPos3, layoutPos4, layoutPos5)
    }
}

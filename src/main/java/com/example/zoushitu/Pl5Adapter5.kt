/*
 * Renders a trend table for five-digit draws in a RecyclerView: one row per PlData entry, then two
 * summary rows built from the supplied hot and cold digits, sums and sum tails. At construction it
 * does two things. It precomputes, for every row, how many rows each possible sum and sum tail has
 * gone without appearing. It also measures text to pick horizontal scales for the trend cells.
 * onCreateViewHolder gives every column a fixed pixel width and creates the trend cells once. The
 * bind methods only rewrite those existing cells, resetting each property because a holder is
 * recycled between data rows and summary rows.
 */
package com.example.zoushitu

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * All widths and sizes are in pixels. onDataChanged is invoked once, after the adapter is
 * attached, and is not called on binding.
 */
class Pl5Adapter5(
    private val data: List<PlData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val hotSumValue: Int,
    private val coldSumValue: Int,
    private val hotSumTailValue: Int,
    private val coldSumTailValue: Int,
    private val cellTextSizePx: Float,
    private val sumCellWidthPx: Float,
    private val sumTailCellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val lotteryNumTotalWidthPx: Int,
    private val sumSumTailColumnWidthPx: Int,
    private val sumTrendWidthPx: Int,
    private val sumTailTrendWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl5Adapter5.ViewHolder>() {

    companion object {
        private const val TAG = "Pl5Adapter5"
        /**
         * Five digits from 0 to 9 sum to at most 45, so 46 columns cover sums 0..45. Sum tails
         * need only 10 columns.
         */
        private const val SUM_COLUMNS = 46
        private const val SUMTAIL_COLUMNS = 10
    }

    private val sumTrendBgColor = Color.parseColor("#FFFFFF")
    private val sumTailTrendBgColor = Color.parseColor("#FFF8E1")
    private val colorDigitDefault = Color.BLACK
    private val colorDigitDuplicate = Color.parseColor("#D32F2F")
    private val colorNumNormal = Color.BLACK
    private val colorNumDuplicate = Color.parseColor("#D32F2F")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333")

    /**
     * Tallies how often each digit appears: [3,1,3,7,3] gives counts[3]=3 and counts[1]=1. Any
     * value outside 0..9 would throw, so numbers must be single digits.
     */
    private fun digitCounts(n: IntArray) = IntArray(10).also { for (v in n) it[v]++ }

    // With darkLeft, a dark layer shows through a 1px left inset as a column separator.
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val rect = GradientDrawable().apply {
            setColor(fill); setStroke(1, colorGrid)
        }
        if (!darkLeft) return rect
        val border = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(border, rect)).apply {
            setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * Computed once during construction and indexed [row][sum], so it reflects the list's contents
     * at that moment.
     */
    private val sumMissMap: Array<IntArray> = computeSumMiss()

    // For each row and sum value: rows since that sum last appeared (0 on a hit).
    private fun computeSumMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val total = data.size
        val result = Array(total) { IntArray(SUM_COLUMNS) }
        val lastSeenIndex = IntArray(SUM_COLUMNS) { -1 }
        for (i in 0 until total) {
            val s = data[i].numbers.sum()
            for (col in 0 until SUM_COLUMNS) {
                result[i][col] = if (col == s) {
                    lastSeenIndex[col] = i
                    0
                } else {
                    // Before the first hit the count includes the current row, so row 0 gives 1
                    // and row 4 gives 5. After a hit at row 2, row 5 gives 5-2=3.
                    if (lastSeenIndex[col] >= 0) i - lastSeenIndex[col] else i + 1
                }
            }
        }
        return result
    }

    private val sumTailMissMap: Array<IntArray> = computeSumTailMiss()

    /**
     * Same scan as computeSumMiss, keyed on the last digit of the sum instead, so a sum of 27
     * counts as a hit in column 7.
     */
    private fun computeSumTailMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val total = data.size
        val result = Array(total) { IntArray(SUMTAIL_COLUMNS) }
        val lastSeenIndex = IntArray(SUMTAIL_COLUMNS) { -1 }
        for (i in 0 until total) {
            val st = data[i].numbers.sum() % 10
            for (col in 0 until SUMTAIL_COLUMNS) {
                result[i][col] = if (col == st) {
                    lastSeenIndex[col] = i
                    0
                } else {
                    if (lastSeenIndex[col] >= 0) i - lastSeenIndex[col] else i + 1
                }
            }
        }
        return result
    }

    private val sumUniformScaleX: Float
    private val sumTailUniformScaleX: Float

    /**
     * Chooses textScaleX values so a hit label fills 85% of a trend cell. A sum cell is sized for
     * two digits and a sum-tail cell for one. For example, a 20px sum cell gives a 17px target; if
     * "00" measures 28px, the scale is 17/28 ≈ 0.61, clamped to 0.25..2.0.
     */
    init {
        val tmp = android.graphics.Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val charW = tmp.measureText("0")
        val sumDoubleW = tmp.measureText("00")
        val sumTarget = sumCellWidthPx * 0.85f
        val sumTailTarget = sumTailCellWidthPx * 0.85f
        sumUniformScaleX = (sumTarget / sumDoubleW).coerceIn(0.25f, 2.0f)
        sumTailUniformScaleX = (sumTailTarget / charW).coerceIn(0.3f, 2.0f)
    }

    /**
     * Caches the child lookups once per inflated row. tvNums[i] shows numbers[i], so the array
     * order must match the digit order.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutLotteryNums: LinearLayout = view.findViewById(R.id.layoutLotteryNums)
        val tvNums: Array<TextView> = arrayOf(
            view.findViewById(R.id.tvNum1), view.findViewById(R.id.tvNum2),
            view.findViewById(R.id.tvNum3), view.findViewById(R.id.tvNum4),
            view.findViewById(R.id.tvNum5)
        )
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSumTail: TextView = view.findViewById(R.id.tvSumTail)
        val layoutSumTrend: LinearLayout = view.findViewById(R.id.layoutSumTrend)
        val layoutSumTailTrend: LinearLayout = view.findViewById(R.id.layoutSumTailTrend)
    }

    // Data rows followed by the "hot" and "cold" summary rows.
    override fun getItemCount(): Int = data.size + 2

    /**
     * Every width is fixed in pixels with weight 0, which overrides any weights from the layout
     * file so columns line up from row to row. The trend cells are created here once per holder
     * and only updated by the bind methods.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = android.view.LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl5_row5, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        val ctx = parent.context
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = android.view.Gravity.CENTER
        }
        view.findViewById<LinearLayout>(R.id.layoutLotteryNums).layoutParams =
            (view.findViewById<LinearLayout>(R.id.layoutLotteryNums).layoutParams as LinearLayout.LayoutParams).apply {
                width = lotteryNumTotalWidthPx; weight = 0f
            }
        view.findViewById<TextView>(R.id.tvSum).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSumTailColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = android.view.Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSumTail).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSumTailColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = android.view.Gravity.CENTER
        }
        view.findViewById<LinearLayout>(R.id.layoutSumTrend).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumTrendWidthPx; weight = 0f
            }
            // Clears any children the layout file supplied. bindTrendRow treats child index as the
            // column value, so exactly SUM_COLUMNS cells must be added, in order.
            removeAllViews()
            for (col in 0 until SUM_COLUMNS) addView(createCell(ctx))
        }
        view.findViewById<LinearLayout>(R.id.layoutSumTailTrend).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumTailTrendWidthPx; weight = 0f
            }
            removeAllViews()
            for (col in 0 until SUMTAIL_COLUMNS) addView(createCell(ctx))
        }

        return ViewHolder(view)
    }

    /**
     * A width of 0 with weight 1 splits the trend area equally, so 460px over 46 sum cells gives
     * 10px per cell.
     */
    private fun createCell(context: android.content.Context): TextView =
        TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
        }

    /**
     * Positions below data.size are draws. data.size is the hot summary row and data.size+1 the
     * cold one, matching getItemCount's extra 2.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position, data[position])
            position == data.size -> bindSpecialRow(holder, "\u70ed", colorHotLabel, hotDigits, hotSumValue, hotSumTailValue, colorHotBg)
            else -> bindSpecialRow(holder, "\u51b7", colorColdLabel, coldDigits, coldSumValue, coldSumTailValue, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, adapterPos: Int, item: PlData) {
        val dp = holder.itemView.context.resources.displayMetrics.density
        val numTextSizePx = cellTextSizePx
        // Issue text is one dp smaller than the cell text, but never below 6px.
        val issueTextPx = (numTextSizePx - 1f * dp).coerceAtLeast(6f)
        val counts = digitCounts(item.numbers)
        val sum = item.numbers.sum()
        val sumTail = sum % 10

        holder.tvIssueNo.apply {
            // Shows only the last two characters without leading zeros: "123056" shows "56" and
            // "123005" shows "5". "00" trims to an empty string, so it becomes "0".
            val lastTwo = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
            fitText(this, lastTwo, Color.parseColor("#333333"), issueTextPx, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            val border = GradientDrawable().apply {
                setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
            }
            setSafeForeground(this, border)
        }

        val numTextPx = cellTextSizePx * 0.85f
        for (i in 0 until 5) {
            val tv = holder.tvNums[i]
            val d = item.numbers[i]
            // Digits that occur more than once in the draw are highlighted
            val ct = if (counts[d] > 1) colorNumDuplicate else colorNumNormal
            tv.text = d.toString(); tv.setTextColor(ct)
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, numTextPx)
            tv.setTypeface(null, Typeface.BOLD); tv.gravity = Gravity.CENTER
            // Nulling the background removes the coloured fill a summary row may have left on this
            // recycled view. The grid line is drawn as a foreground instead.
            tv.includeFontPadding = false; tv.background = null
            val b = GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, colorGrid) }
            setSafeForeground(tv, b)
        }

        holder.tvSum.apply {
            fitText(this, sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, sumSumTailColumnWidthPx)
            background = cellBg(Color.WHITE, darkLeft = true)
        }

        holder.tvSumTail.apply {
            text = sumTail.toString()
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setTextColor(Color.parseColor("#FF9800"))
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkLeft = true)
        }

        // adapterPos picks this draw's row in each precomputed miss map. The hit value selects the
        // highlighted column.
        bindTrendRow(holder.layoutSumTrend, sum, SUM_COLUMNS, sumTrendBgColor, "sum_hit", sumUniformScaleX, adapterPos, sumMissMap)
        bindTrendRow(holder.layoutSumTailTrend, sumTail, SUMTAIL_COLUMNS, sumTailTrendBgColor, "sumtail_hit", sumTailUniformScaleX, adapterPos, sumTailMissMap)
    }

    /**
     * Rewrites every cell of one trend strip. The cell whose index equals hitValue shows that
     * value in bold on bgColor. The other cells show either nothing or a faint miss count. Every
     * property touched is reset in both branches, because the cell may last have shown a different
     * row.
     */
    private fun bindTrendRow(
        layout: LinearLayout,
        hitValue: Int,
        totalCols: Int,
        bgColor: Int,
        hitTag: String,
        scaleX: Float,
        adapterPos: Int,
        missData: Array<IntArray>
    ) {
        for (col in 0 until totalCols) {
            val tv = layout.getChildAt(col) as? TextView ?: continue
            val darkLeft = (col == 0)

            // Size and scale are reset before the text is set, so a cell that last held a shrunken
            // miss count returns to full size. The measured scale is then applied.
            if (col == hitValue) {
                tv.textScaleX = 1.0f
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                tv.text = col.toString()
                tv.setTextColor(colorDigitDefault)
                tv.setTypeface(null, Typeface.BOLD)
                tv.textScaleX = scaleX
                tv.tag = hitTag
                tv.background = cellBg(bgColor, darkLeft = darkLeft)
            } else {
                // The size check skips miss counts when the map is shorter than the position, for
                // example the empty array produced when data is empty.
                if (showMissCount && adapterPos < missData.size) {
                    val missVal = missData[adapterPos][col]
                    val missStr = missVal.toString()
                    val len = missStr.length
                    // Longer miss counts get smaller text so they fit the cell
                    val scale = when (len) { 1 -> 0.68f; 2 -> 0.50f; 3 -> 0.38f; else -> 0.30f }
                    tv.text = missStr
                    // For example, with 20px cells a one-digit count is drawn at 13.6px and a
                    // two-digit count like 12 at 10px.
                    tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * scale)
                    tv.setTextColor(Color.parseColor("#CCCCCC"))
                    tv.setTypeface(null, Typeface.NORMAL)
                    tv.textScaleX = 1.0f
                } else {
                    tv.text = ""
                    tv.textScaleX = 1.0f
                }
                // The tag is cleared so that, after recycling, only the hit cell in a strip
                // carries hitTag.
                tv.setTypeface(null, Typeface.NORMAL)
                tv.tag = null
                tv.background = cellBg(bgColor, darkLeft = darkLeft)
            }
        }
    }

    /**
     * Fills a summary row. The label replaces the issue number, each of the five digits sits on
     * the highlight colour, and the sum and tail columns are left blank. The digits array needs at
     * least five entries. A sumVal outside 0..45 or a sumTailVal outside 0..9 highlights no trend
     * cell.
     */
    private fun bindSpecialRow(
        holder: ViewHolder, label: String, labelColor: Int,
        digits: IntArray, sumVal: Int, sumTailVal: Int, highlightBg: Int
    ) {
        val specialBg = Color.parseColor("#FFF8E1")
        val dp = holder.itemView.context.resources.displayMetrics.density
        val labelSizePx = (cellTextSizePx - 1f * dp).coerceAtLeast(6f)
        holder.tvIssueNo.apply {
            text = label; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, labelSizePx)
            setTextColor(labelColor); setTypeface(null, Typeface.BOLD)
            background = cellBg(specialBg)
            // Clears the border foreground that bindDataRow sets, because the same holder may have
            // shown a draw before.
            setSafeForeground(this, null)
        }
        val numSizePx = cellTextSizePx * 0.85f
        for (i in 0 until 5) {
            val tv = holder.tvNums[i]
            tv.text = digits[i].toString(); tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, numSizePx)
            tv.setTextColor(colorHotColdText); tv.setTypeface(null, Typeface.BOLD); tv.gravity = Gravity.CENTER
            tv.includeFontPadding = false; tv.background = cellBg(highlightBg, darkLeft = (i == 0))
            setSafeForeground(tv, null)
        }
        holder.tvSum.apply { text = ""; background = cellBg(specialBg, darkLeft = true) }
        holder.tvSumTail.apply { text = ""; background = cellBg(specialBg, darkLeft = true) }
        bindSpecialTrendRow(holder.layoutSumTrend, sumVal, SUM_COLUMNS, sumTrendBgColor, highlightBg, sumUniformScaleX)
        bindSpecialTrendRow(holder.layoutSumTailTrend, sumTailVal, SUMTAIL_COLUMNS, sumTailTrendBgColor, highlightBg, sumTailUniformScaleX)
    }

    /**
     * Like bindTrendRow but without miss counts. The hit cell gets white text on the highlight
     * colour, and every tag is cleared, so summary rows never carry a hit tag.
     */
    private fun bindSpecialTrendRow(layout: LinearLayout, hitValue: Int, totalCols: Int, bgColor: Int, highlightBg: Int, scaleX: Float) {
        for (col in 0 until totalCols) {
            val tv = layout.getChildAt(col) as? TextView ?: continue
            val darkLeft = (col == 0)
            if (col == hitValue) {
                tv.textScaleX = 1.0f
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                tv.text = col.toString(); tv.setTextColor(colorHotColdText); tv.setTypeface(null, Typeface.BOLD)
                tv.textScaleX = scaleX; tv.tag = null; tv.background = cellBg(highlightBg, darkLeft = darkLeft)
            } else {
                tv.text = ""; tv.textScaleX = 1.0f; tv.setTypeface(null, Typeface.NORMAL); tv.tag = null
                tv.background = cellBg(bgColor, darkLeft = darkLeft)
            }
        }
    }

    /**
     * post defers the callback until the current message finishes, so it runs after attachment has
     * completed rather than during it.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.post {
            onDataChanged()
            Log.d(TAG, "\u2705 Adapter5 attached, items=$itemCount")
        }
    }

    // Shrinks text horizontally when it would exceed 85% of the column width.
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        // The scale is reset first so a value left from a previous bind cannot affect the new
        // text.
        tv.textScaleX = 1.0f
        tv.text = text; tv.setTextColor(color); tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = android.graphics.Paint().apply { textSize = sizePx }
        val w = paint.measureText(text); val avail = columnWidthPx * 0.85f
        // For example, text measuring 30px in a 30px column has 25.5px available, so the scale is
        // 0.85. The w > 0 check keeps empty text at scale 1 instead of dividing by zero.
        tv.textScaleX = if (w > avail && w > 0) avail / w else 1.0f
    }
}

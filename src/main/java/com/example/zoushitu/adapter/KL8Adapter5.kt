/*
 * Renders one list row per KL8Item: the issue number, the draw's numbers in ascending order, their
 * sum, an odd/even marker, and two TrendSectionView strips for the sum's range bucket and its last
 * digit. Every per-row value (sums, bucket and tail indices, miss counts, the sorted matrix and
 * red-highlight flags) is computed once from data when the adapter is built. Binding then only
 * reads these arrays by position. The property initializers run top to bottom, so each derived
 * array must be declared after the arrays it reads.
 */
package com.example.zoushitu.adapter

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.KL8Item
import com.example.zoushitu.view.TrendSectionView

/**
 * Sizes are in pixels; showMissCount decides whether non-hit section cells show their miss count
 * or stay blank.
 */
class KL8Adapter5(
    private val data: List<KL8Item>,
    private val cellTextSizePx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<KL8Adapter5.ViewHolder>() {
    companion object {
        private const val TAG = "KL8Adapter5"
        /**
         * Each row always has this many number cells; draws with fewer numbers are padded with 0
         * and those cells are left blank.
         */
        const val DRAWN_COUNT = 20
        /**
         * getRangeIndex falls back to index 11, the last of these columns, for sums that match no
         * bound pair.
         */
        const val RANGE_COUNT = 12
        /**
         * Tail columns 0..9 match sum % 10 for non-negative sums.
         */
        const val TAIL_COUNT = 10
        val RANGE_BOUNDS = KL8Adapter4.RANGE_BOUNDS
        private const val H_CONSECUTIVE_MIN = 3
        private const val V_CONSECUTIVE_MIN = 3
    }

    private val colorGrid        = Color.parseColor("#CCCCCC")
    private val colorGridDark    = Color.parseColor("#333333")
    private val colorDefaultText = Color.BLACK
    private val colorConsecText  = Color.parseColor("#D32F2F")
    private val colorSumText   = Color.parseColor("#333333")
    private val colorOddBg     = Color.parseColor("#D32F2F")
    private val colorEvenBg    = Color.parseColor("#1565C0")
    private val colorRangeHi   = Color.parseColor("#D32F2F")
    private val colorTailHi    = Color.parseColor("#1565C0")
    private val colorMissText  = Color.parseColor("#CCCCCC")

    private val sumValues = IntArray(data.size) { data[it].nums.sum() }
    /**
     * Reads sumValues, so it must stay below it.
     */
    private val rangeIndices = IntArray(data.size) { getRangeIndex(sumValues[it]) }
    /**
     * Last digit of the sum, e.g. a sum of 815 gives tail 5.
     */
    private val tailValues = IntArray(data.size) { sumValues[it] % 10 }
    private val rangeMiss = computeSectionMiss(rangeIndices, RANGE_COUNT)
    private val tailMiss = computeSectionMiss(tailValues, TAIL_COUNT)
    /**
     * Row i holds the draw's numbers ascending; slots past the draw's size become 0, and numbers
     * beyond DRAWN_COUNT are dropped.
     */
    private val sortedDrawnMatrix = Array(data.size) { i ->
        val sorted = data[i].nums.sorted()
        IntArray(DRAWN_COUNT) { if (it < sorted.size) sorted[it] else 0 }
    }

    private val horizontalConsecSets: Array<Set<Int>> = Array(data.size) { i ->
        findHorizontalConsecutiveSet(data[i].nums)
    }
    /**
     * Reads sortedDrawnMatrix during construction, so it must stay declared after it.
     */
    private val isVerticalConsec: Array<BooleanArray> = computeVerticalConsecutive()


    // Numbers belonging to runs of at least H_CONSECUTIVE_MIN consecutive values within one draw
    private fun findHorizontalConsecutiveSet(nums: List<Int>): Set<Int> {
        if (nums.size < H_CONSECUTIVE_MIN) return emptySet()
        val sorted = nums.sorted()
        val result = mutableSetOf<Int>()
        // Safe because the guard above ensures at least H_CONSECUTIVE_MIN elements. Example:
        // [3,4,5,9,10] keeps {3,4,5}; the run 9,10 is too short.
        var segment = mutableListOf(sorted[0])
        for (i in 1 until sorted.size) {
            // A duplicate value does not extend a run, because 4 is not 4 + 1.
            if (sorted[i] == sorted[i - 1] + 1) {
                segment.add(sorted[i])
            } else {
                if (segment.size >= H_CONSECUTIVE_MIN) result.addAll(segment)
                segment = mutableListOf(sorted[i])
            }
        }
        // Flushes the run still open when the loop ends.
        if (segment.size >= H_CONSECUTIVE_MIN) result.addAll(segment)
        return result
    }

    // Marks cells whose value repeats in the same column for at least V_CONSECUTIVE_MIN rows;
    // the extra iteration past the last row uses a sentinel to flush the final run
    private fun computeVerticalConsecutive(): Array<BooleanArray> {
        val totalRows = data.size
        val result = Array(totalRows) { BooleanArray(DRAWN_COUNT) }
        // Compares the same sorted rank across rows, not the same number.
        for (col in 0 until DRAWN_COUNT) {
            var runStart = 0
            // Starting at -1 together with the runVal > 0 test means zero-padded cells never form
            // a run.
            var runVal   = -1
            var runLen   = 0
            for (row in 0..totalRows) {
                // The sentinel differs from every real value, so the last run is closed at row ==
                // totalRows.
                val curVal = if (row < totalRows) sortedDrawnMatrix[row][col] else -9999
                // Example: a column holding 1,1,1,2 marks rows 0..2 once the 2 breaks the run.
                if (curVal == runVal && runVal > 0) {
                    runLen++
                } else {
                    if (runLen >= V_CONSECUTIVE_MIN) {
                        for (r in runStart until runStart + runLen) result[r][col] = true
                    }
                    runStart = row
                    runLen   = 1
                    runVal   = curVal
                }
            }
        }
        return result
    }

    /**
     * Scales so that three bold digits fill 88% of the issue column, clamped to 0.3..2.0. Example:
     * a 100px column and a "000" width of 50px give 88/50 = 1.76.
     */
    private val issueScaleX: Float = run {
        val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val threeDigitW = paint.measureText("000")
        val targetIssueW = issueColumnWidthPx * 0.88f
        val scale = (targetIssueW / threeDigitW).coerceIn(0.3f, 2.0f)
        Log.d(TAG, "✅ issueScaleX=$scale")
        scale
    }

    /**
     * Returns the first RANGE_BOUNDS pair containing sum. Otherwise it returns 11 if sum is at
     * least the first lower bound, else 0.
     */
    private fun getRangeIndex(sum: Int): Int {
        for (i in RANGE_BOUNDS.indices) {
            if (sum in RANGE_BOUNDS[i].first..RANGE_BOUNDS[i].second) return i
        }
        return if (sum >= RANGE_BOUNDS[0].first) 11 else 0
    }

    // Miss count per row and section: 0 on a hit, otherwise rows since the last hit
    private fun computeSectionMiss(indices: IntArray, sectionCount: Int): Array<IntArray> {
        // Returns an empty array for empty data; the bind code checks position against its size
        // before indexing.
        if (data.isEmpty()) return emptyArray()
        val result = Array(data.size) { IntArray(sectionCount) }
        // -1 means no hit yet; until a hit, the miss count is row + 1, counting from the first
        // row.
        val lastSeen = IntArray(sectionCount) { -1 }
        for (row in data.indices) {
            val hitCol = indices[row]
            for (col in 0 until sectionCount) {
                if (col == hitCol) { result[row][col] = 0; lastSeen[col] = row }
                else result[row][col] = if (lastSeen[col] >= 0) row - lastSeen[col] else row + 1
            }
        }
        return result
    }

    /**
     * Builds a white or colored fill with a 1px grid border. With darkLeft, a dark layer sits
     * underneath and the fill is inset 1px from the left, so a 1px dark strip shows on that side.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val bgDrawable = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return bgDrawable
        val darkLeftDrawable = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(darkLeftDrawable, bgDrawable)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * Resets scale and size first, because a recycled TextView may keep a shrunk scale from an
     * earlier bind. Width is only known after layout, so measuring is posted. Text is only shrunk,
     * never enlarged, to fit 88% of the width. Example: width 40 and text width 44 give 35.2/44 =
     * 0.8.
     */
    private fun autoScaleText(tv: TextView, text: String, sizePx: Float) {
        tv.textScaleX = 1.0f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.post {
            val viewW = tv.width.toFloat()
            // If the view has no width yet, the scale stays at 1.
            if (viewW <= 0f) return@post
            val paint = Paint().apply { textSize = sizePx; typeface = tv.typeface }
            val textW = paint.measureText(text)
            val targetW = viewW * 0.88f
            if (textW > targetW) tv.textScaleX = targetW / textW
        }
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_kl8_4, parent, false)
        // Every row gets the fixed rowHeightPx.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)
        val ctx = parent.context
        // Cells fill the row's height.
        val cellH = ViewGroup.LayoutParams.MATCH_PARENT
        fun styleCell(tv: TextView) {
            tv.gravity = android.view.Gravity.CENTER
            tv.maxLines = 1; tv.isSingleLine = true
            tv.includeFontPadding = false; tv.setPadding(0, 0, 0, 0)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        }
        // Fixed width with weight 0, so the issue column takes no share of leftover space.
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).also { lp ->
                lp.width = issueColumnWidthPx; lp.weight = 0f
            }
            styleCell(this)
        }
        view.findViewById<LinearLayout>(R.id.layoutDrawnNums).apply {
            // Clears existing children so that child index j maps to column j of sortedDrawnMatrix
            // during binding.
            removeAllViews()
            repeat(DRAWN_COUNT) {
                TextView(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(0, cellH, 1f)
                    styleCell(this)
                    background = cellBg(Color.WHITE)
                }.also { addView(it) }
            }
        }
        view.findViewById<TextView>(R.id.tvSum).apply {
            styleCell(this)
            background = cellBg(Color.WHITE)
        }
        view.findViewById<LinearLayout>(R.id.layoutParity).apply {
            removeAllViews()
            // Child 0 is the odd cell and child 1 the even cell, as onBindViewHolder expects.
            repeat(2) {
                TextView(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(0, cellH, 1f)
                    styleCell(this)
                    background = cellBg(Color.WHITE)
                }.also { addView(it) }
            }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position >= data.size) return
        val item = data[position]

        holder.tvIssue.apply {
            textScaleX = 1.0f
            // Shows the last three characters with leading zeros removed, e.g. "...105" gives
            // "105", "...007" gives "7", and "...000" gives "0" through ifEmpty.
            text = item.issue.takeLast(3).trimStart('0').ifEmpty { "0" }
            setTextColor(colorSumText)
            setTypeface(null, Typeface.NORMAL)
            // Applied after the reset at the top of this block, so a recycled view always ends at
            // the precomputed scale.
            textScaleX = issueScaleX
            background = cellBg(Color.WHITE)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        val sortedNums = sortedDrawnMatrix[position]
        val hConsecSet = horizontalConsecSets[position]

        for (j in 0 until DRAWN_COUNT) {
            val tv = holder.layoutDrawnNums.getChildAt(j) as? TextView ?: continue
            val num = sortedNums[j]
            // Zero marks a padding slot.
            if (num > 0) {
                val isHConsec = num in hConsecSet
                val isVConsec = isVerticalConsec[position][j]
                // Red if the number is in a horizontal run of its draw, or its sorted slot repeats
                // vertically across rows.
                tv.setTextColor(if (isHConsec || isVConsec) colorConsecText else colorDefaultText)
                tv.setTypeface(null, Typeface.BOLD)
                tv.background = cellBg(Color.WHITE)
                autoScaleText(tv, num.toString(), cellTextSizePx)
            } else {
                tv.text = ""
                tv.background = cellBg(Color.WHITE)
            }
        }

        val sum   = sumValues[position]
        val tvSum = holder.tvSum
        tvSum.setTextColor(colorSumText)
        tvSum.setTypeface(null, Typeface.BOLD)
        tvSum.background = cellBg(Color.WHITE)
        autoScaleText(tvSum, sum.toString(), cellTextSizePx)

        val isOdd = sum % 2 != 0
        for (j in 0 until 2) {
            val tv = holder.layoutParity.getChildAt(j) as? TextView ?: continue
            // Exactly one of the two cells is hit for any sum.
            val hit = (j == 0 && isOdd) || (j == 1 && !isOdd)
            if (hit) {
                tv.setTextColor(Color.WHITE)
                tv.setTypeface(null, Typeface.BOLD)
                tv.background = cellBg(if (j == 0) colorOddBg else colorEvenBg)
                autoScaleText(tv, if (j == 0) "奇" else "偶", cellTextSizePx)
            } else {
                tv.text = ""
                tv.textScaleX = 1.0f
                tv.background = cellBg(Color.WHITE)
            }
        }

        holder.viewRangeDist.apply {
            setColumnCount(RANGE_COUNT)
            setHighlightedIndex(rangeIndices[position])
            // Neighbor indices are -1 on the first and last rows, where no neighbor exists.
            setPrevHighlightedIndex(if (position > 0) rangeIndices[position - 1] else -1)
            setNextHighlightedIndex(if (position < data.size - 1) rangeIndices[position + 1] else -1)
            setHighlightColor(colorRangeHi)
            setLineColor(colorRangeHi)
            setTextSizePx(cellTextSizePx)
            setShowMiss(showMissCount)
            // The hit column shows the sum itself. Other columns show the miss count only when
            // showMissCount is set, otherwise nothing.
            setDisplayTexts(Array(RANGE_COUNT) { i ->
                when {
                    i == rangeIndices[position] -> sum.toString()
                    showMissCount && position < rangeMiss.size -> rangeMiss[position][i].toString()
                    else -> ""
                }
            })
            refresh()
        }

        holder.viewTailDist.apply {
            setColumnCount(TAIL_COUNT)
            setHighlightedIndex(tailValues[position])
            setPrevHighlightedIndex(if (position > 0) tailValues[position - 1] else -1)
            setNextHighlightedIndex(if (position < data.size - 1) tailValues[position + 1] else -1)
            setHighlightColor(colorTailHi)
            setLineColor(colorTailHi)
            // Tail digits are drawn at 1.58 times the cell text size.
            setTextSizePx(cellTextSizePx * 1.58f)
            setShowMiss(showMissCount)
            setDisplayTexts(Array(TAIL_COUNT) { i ->
                when {
                    // Equals tailValues[position], recomputed from sum.
                    i == tailValues[position] -> (sum % 10).toString()
                    showMissCount && position < tailMiss.size -> tailMiss[position][i].toString()
                    else -> ""
                }
            })
            refresh()
        }
    }

    /**
     * Looks up the row's views once per holder; the ids must match those configured in
     * onCreateViewHolder.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue       : TextView          = view.findViewById(R.id.tvIssueNo)
        val layoutDrawnNums: LinearLayout     = view.findViewById(R.id.layoutDrawnNums)
        val tvSum         : TextView          = view.findViewById(R.id.tvSum)
        val layoutParity  : LinearLayout      = view.findViewById(R.id.layoutParity)
        val viewRangeDist : TrendSectionView  = view.findViewById(R.id.viewRangeDist)
        val viewTailDist  : TrendSectionView  = view.findViewById(R.id.viewTailDist)
    }
}

/*
 * Renders a number trend chart as a RecyclerView adapter: one row per DltData entry, then two
 * summary rows. Front numbers run 1..35 and back numbers 1..12. The constructor precomputes every
 * highlight grid and miss counter from data into [row][number-1] arrays, so binding only does
 * lookups. Each ViewHolder builds its own 47 cells once and may be reused for data and summary
 * rows alike, so every bind path resets the styling it depends on. The frequency and max-streak
 * arrays are supplied already computed and are indexed by the number itself.
 */
package com.example.zoushitu

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.data.DltData

/**
 * The four IntArray maps are read at index number, so index 0 is never read; a number past the end
 * of an array shows as 0. showMissCount decides whether empty cells in data rows show miss
 * counters.
 */
class DltAdapter4(
    private val data: List<DltData>,
    private val frontFreqMap: IntArray,
    private val backFreqMap: IntArray,
    private val frontMaxStreakMap: IntArray,
    private val backMaxStreakMap: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<DltAdapter4.ViewHolder>() {

    companion object {
        const val FRONT_COUNT = 35
        const val BACK_COUNT = 12
        private const val VERTICAL_FILL_RATIO = 0.88f
        private val COLOR_FRONT_BG       = Color.parseColor("#EEF2FF")
        private val COLOR_BACK_BG        = Color.parseColor("#e2ffe1")
        private val COLOR_FRONT_TEXT     = Color.parseColor("#1A237E")
        private val COLOR_BACK_TEXT      = Color.parseColor("#BF360C")
        private val COLOR_WHITE          = Color.parseColor("#FFFFFF")
        private val COLOR_STREAK_BG      = Color.parseColor("#FFF176")
        private val COLOR_STREAK_FRONT_TEXT = Color.parseColor("#E65100")
        private val COLOR_STREAK_BACK_TEXT  = Color.parseColor("#0D47A1")
        private val COLOR_CONSEC_BG      = Color.parseColor("#F8BBD0")
        private val COLOR_CONSEC_FRONT_TEXT = Color.parseColor("#880E4F")
        private val COLOR_CONSEC_BACK_TEXT  = Color.parseColor("#1A237E")
        private val COLOR_COUNT_LABEL    = Color.parseColor("#2E7D32")
        private val COLOR_STREAK_LABEL   = Color.parseColor("#6A1B9A")
        private val COLOR_STAT_ROW_BG    = Color.parseColor("#F5F5F5")
        private val COLOR_MISS_FRONT     = Color.parseColor("#C0C0C0")
        private val COLOR_MISS_BACK      = Color.parseColor("#D4A574")
        // 多期相同号码的配色
        private val COLOR_MULTI_PERIOD_FRONT_BG   = Color.parseColor("#FFCDD2")
        private val COLOR_MULTI_PERIOD_FRONT_TEXT = Color.parseColor("#D32F2F")
        private val COLOR_MULTI_PERIOD_BACK_BG    = Color.parseColor("#FFE0B2")
        private val COLOR_MULTI_PERIOD_BACK_TEXT  = Color.parseColor("#E64A19")
    }

    /**
     * Horizontal text scale shared by all drawn-number cells, so that bold "00" fills 85% of a
     * cell; e.g. a 30 px cell where "00" measures 34 px gives 30*0.85/34 = 0.75, clamped to
     * 0.4..1.5.
     */
    private val uniformScaleX: Float
    /**
     * True at [row][number-1] when that number appears in at least three consecutive rows that
     * include this row.
     */
    private val frontColStreakHighlight: Array<BooleanArray>
    private val backColStreakHighlight: Array<BooleanArray>
    private val frontMultiPeriodHighlight: Array<BooleanArray>  // 多期相同号码
    private val backMultiPeriodHighlight: Array<BooleanArray>   // 多期相同号码
    /**
     * True when the number belongs to a run of three or more consecutive values within the same
     * row, e.g. 7, 8, 9.
     */
    private val rowFrontConsec: Array<BooleanArray>
    private val rowBackConsec: Array<BooleanArray>
    /**
     * Rows since the number last appeared, counted from row 0; it is 0 on rows where the number is
     * present.
     */
    private val frontMiss: Array<IntArray>
    private val backMiss: Array<IntArray>

    /**
     * Each grid is allocated just before its compute call, because the compute methods write into
     * these arrays and would fail on an unassigned property.
     */
    init {
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        uniformScaleX = (cellWidthPx * 0.85f / p.measureText("00")).coerceIn(0.4f, 1.5f)
        frontColStreakHighlight = Array(data.size) { BooleanArray(FRONT_COUNT) }
        backColStreakHighlight  = Array(data.size) { BooleanArray(BACK_COUNT) }
        computeColumnStreakHighlight()
        
        // 计算多期相同号码
        frontMultiPeriodHighlight = Array(data.size) { BooleanArray(FRONT_COUNT) }
        backMultiPeriodHighlight  = Array(data.size) { BooleanArray(BACK_COUNT) }
        computeMultiPeriodSameNumbers()
        
        rowFrontConsec  = Array(data.size) { BooleanArray(FRONT_COUNT) }
        rowBackConsec   = Array(data.size) { BooleanArray(BACK_COUNT) }
        computeRowConsecutiveHighlight()
        frontMiss = Array(data.size) { IntArray(FRONT_COUNT) }
        backMiss  = Array(data.size) { IntArray(BACK_COUNT) }
        computeMissCounts()
    }

    /**
     * Walks each number's column top to bottom, keeping the current run length and its first row.
     * Once the run reaches 3, every row from startRow to the current row is marked, and this is
     * repeated on each later row of the run. E.g. a number in rows 4, 5, 6, 7 marks rows 4..6 at
     * row 6, then rows 4..7 at row 7. Any row without the number resets the run.
     */
    private fun computeMultiPeriodSameNumbers() {
        // 计算前区多期相同号码（连续3期或以上）
        for (col in 1..FRONT_COUNT) {
            var consecutiveCount = 0
            var startRow = -1
            
            for (rowIdx in data.indices) {
                // Only numbers 1..FRONT_COUNT are tested, so values outside that range in
                // frontNumbers never mark anything.
                if (data[rowIdx].frontNumbers.contains(col)) {
                    if (consecutiveCount == 0) {
                        startRow = rowIdx
                    }
                    consecutiveCount++
                    
                    if (consecutiveCount >= 3) {
                        for (hr in startRow..rowIdx) {
                            frontMultiPeriodHighlight[hr][col - 1] = true
                        }
                    }
                } else {
                    consecutiveCount = 0
                    startRow = -1
                }
            }
        }
        
        // 计算后区多期相同号码（连续3期或以上）
        for (col in 1..BACK_COUNT) {
            var consecutiveCount = 0
            var startRow = -1
            
            for (rowIdx in data.indices) {
                if (data[rowIdx].backNumbers.contains(col)) {
                    if (consecutiveCount == 0) {
                        startRow = rowIdx
                    }
                    consecutiveCount++
                    
                    if (consecutiveCount >= 3) {
                        for (hr in startRow..rowIdx) {
                            backMultiPeriodHighlight[hr][col - 1] = true
                        }
                    }
                } else {
                    consecutiveCount = 0
                    startRow = -1
                }
            }
        }
    }

    /**
     * Same run rule as above: three or more consecutive rows containing a number mark every row of
     * that run.
     */
    private fun computeColumnStreakHighlight() {
        for (col in 1..FRONT_COUNT) {
            var consecutiveCount = 0
            var startRow = -1
            for (rowIdx in data.indices) {
                if (data[rowIdx].frontNumbers.contains(col)) {
                    if (consecutiveCount == 0) startRow = rowIdx
                    consecutiveCount++
                    if (consecutiveCount >= 3) {
                        for (hr in startRow..rowIdx) frontColStreakHighlight[hr][col - 1] = true
                    }
                } else {
                    consecutiveCount = 0; startRow = -1
                }
            }
        }
        for (col in 1..BACK_COUNT) {
            var consecutiveCount = 0
            var startRow = -1
            for (rowIdx in data.indices) {
                if (data[rowIdx].backNumbers.contains(col)) {
                    if (consecutiveCount == 0) startRow = rowIdx
                    consecutiveCount++
                    if (consecutiveCount >= 3) {
                        for (hr in startRow..rowIdx) backColStreakHighlight[hr][col - 1] = true
                    }
                } else {
                    consecutiveCount = 0; startRow = -1
                }
            }
        }
    }

    /**
     * The counter grows by one per absent row and drops to 0 where the number appears. E.g. a
     * number absent in rows 0 and 1, present in row 2 and absent in row 3 gives 1, 2, 0, 1. Rows
     * before a number's first appearance count from the top of data.
     */
    private fun computeMissCounts() {
        for (col in 0 until FRONT_COUNT) {
            var m = 0
            for (row in data.indices) {
                if (data[row].frontNumbers.contains(col + 1)) m = 0 else m++
                frontMiss[row][col] = m
            }
        }
        for (col in 0 until BACK_COUNT) {
            var m = 0
            for (row in data.indices) {
                if (data[row].backNumbers.contains(col + 1)) m = 0 else m++
                backMiss[row][col] = m
            }
        }
    }

    /**
     * Sorted copies are needed because markCon only detects runs in ascending order; the range
     * checks drop out-of-range values before indexing.
     */
    private fun computeRowConsecutiveHighlight() {
        for (ri in data.indices) {
            val frontSorted = data[ri].frontNumbers.sorted()
            markCon(frontSorted) { col -> if (col in 1..FRONT_COUNT) rowFrontConsec[ri][col - 1] = true }
            val backSorted = data[ri].backNumbers.sorted()
            markCon(backSorted) { col -> if (col in 1..BACK_COUNT) rowBackConsec[ri][col - 1] = true }
        }
    }

    /**
     * Splits the sorted list into maximal runs where each value is the previous one plus 1, and
     * passes every member of a run of length 3 or more to fn. E.g. [2,3,4,9,10] reports 2, 3 and
     * 4. A duplicate breaks a run: in [3,3,4,5] the first 3 is a run of one, and 3, 4, 5 is
     * reported. Lists shorter than 3 return at once.
     */
    private fun markCon(sorted: List<Int>, fn: (Int) -> Unit) {
        if (sorted.size < 3) return
        var s = 0
        while (s < sorted.size) {
            var e = s
            while (e + 1 < sorted.size && sorted[e + 1] == sorted[e] + 1) e++
            if (e - s + 1 >= 3) for (k in s..e) fn(sorted[k])
            s = e + 1
        }
    }

    /**
     * Two extra positions: data.size is the frequency row and data.size + 1 is the streak row.
     */
    override fun getItemCount() = data.size + 2

    /**
     * Forces each row to rowHeightPx and the issue column to issueColumnWidthPx. Cells are built
     * here, once per holder, so binding never adds or removes views.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dlt_row, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            layoutParams.width = issueColumnWidthPx
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        // ── 直接在这里创建 35 + 12 个 TextView，拼成 2 组 View ──
        val ctx = parent.context
        val lf = view.findViewById<LinearLayout>(R.id.layoutFront)
        val lb = view.findViewById<LinearLayout>(R.id.layoutBack)
        // Cells are added in number order, so frontCells[i] and backCells[i] show number i + 1.
        val fc = Array(FRONT_COUNT) {
            createCell(ctx).also { lf.addView(it) }
        }
        val bc = Array(BACK_COUNT) {
            createCell(ctx).also { lb.addView(it) }
        }
        return ViewHolder(view, fc, bc)
    }

    private fun createCell(ctx: Context): TextView {
        return TextView(ctx).apply {
            // Zero width with weight 1 splits the row's width evenly among the 35 or 12 cells.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity     = Gravity.CENTER
            maxLines    = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
        }
    }

    override fun onBindViewHolder(h: ViewHolder, p: Int) {
        when {
            // Position selects the row kind; the data index equals the adapter position.
            p < data.size   -> bindDataRow(h, data[p], p)
            p == data.size  -> bindCountRow(h)
            else            -> bindStreakRow(h)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: DltData, rowIdx: Int) {
        // Issue text is 2 dp smaller than cell text, with a floor of 6 px; e.g. 30 px text at
        // density 3 gives 24 px.
        val density = holder.itemView.context.resources.displayMetrics.density
        val issueSizePx = (cellTextSizePx - 2f * density).coerceAtLeast(6f)
        // Keeps the last three characters without leading zeros, e.g. "24001" becomes "1", and
        // "000" becomes "" and then "0".
        val lastThree = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
        holder.tvIssueNo.apply {
            setBackgroundColor(COLOR_WHITE)
            // A recycled holder may carry the uniform auto-size set by autoSizeLabelText on a
            // summary row; turning it off lets the fixed size from fitIssueText apply.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
            setTypeface(null, Typeface.NORMAL)
        }
        fitIssueText(holder.tvIssueNo, lastThree, Color.parseColor("#333333"), issueSizePx)

        for (i in 0 until FRONT_COUNT) {
            val num = i + 1
            val tv = holder.frontCells[i]
            if (item.frontNumbers.contains(num)) {
                // Precedence when several grids match: the multi-period colours come first, then
                // same-row consecutive, then column streak, then the plain front colours.
                val (bg, tc) = when {
                    frontMultiPeriodHighlight[rowIdx][i] -> Pair(COLOR_MULTI_PERIOD_FRONT_BG, COLOR_MULTI_PERIOD_FRONT_TEXT)
                    rowFrontConsec[rowIdx][i]       -> Pair(COLOR_CONSEC_BG, COLOR_CONSEC_FRONT_TEXT)
                    frontColStreakHighlight[rowIdx][i] -> Pair(COLOR_STREAK_BG, COLOR_STREAK_FRONT_TEXT)
                    else -> Pair(COLOR_FRONT_BG, COLOR_FRONT_TEXT)
                }
                tv.setBackgroundColor(bg)
                applyNumberCell(tv, num.toString(), tc)
            } else {
                // Empty cells keep the base background and show the miss counter only when
                // showMissCount is on and the count is above 0; otherwise the text is cleared.
                tv.setBackgroundColor(COLOR_FRONT_BG)
                if (showMissCount && frontMiss[rowIdx][i] > 0)
                    applyMissCell(tv, frontMiss[rowIdx][i].toString(), COLOR_MISS_FRONT)
                else
                    clearCell(tv)
            }
        }

        // Back-zone cells follow the same rules as the front loop, using the back grids and
        // colours.
        for (i in 0 until BACK_COUNT) {
            val num = i + 1
            val tv = holder.backCells[i]
            // Checks membership by number, so back numbers outside 1..BACK_COUNT are never drawn.
            if (item.backNumbers.contains(num)) {
                val (bg, tc) = when {
                    backMultiPeriodHighlight[rowIdx][i] -> Pair(COLOR_MULTI_PERIOD_BACK_BG, COLOR_MULTI_PERIOD_BACK_TEXT)
                    rowBackConsec[rowIdx][i]       -> Pair(COLOR_CONSEC_BG, COLOR_CONSEC_BACK_TEXT)
                    backColStreakHighlight[rowIdx][i] -> Pair(COLOR_STREAK_BG, COLOR_STREAK_BACK_TEXT)
                    else -> Pair(COLOR_BACK_BG, COLOR_BACK_TEXT)
                }
                tv.setBackgroundColor(bg)
                applyNumberCell(tv, num.toString(), tc)
            } else {
                tv.setBackgroundColor(COLOR_BACK_BG)
                if (showMissCount && backMiss[rowIdx][i] > 0)
                    applyMissCell(tv, backMiss[rowIdx][i].toString(), COLOR_MISS_BACK)
                else
                    clearCell(tv)
            }
        }
    }

    /**
     * Frequency row: the label cell gets bold green text on the stat background, and each cell
     * shows its supplied count.
     */
    private fun bindCountRow(h: ViewHolder) {
        h.tvIssueNo.apply {
            text = "热"
            maxLines = 2; isSingleLine = false
            setTextColor(COLOR_COUNT_LABEL); setTypeface(null, Typeface.BOLD)
            setBackgroundColor(COLOR_STAT_ROW_BG)
            autoSizeLabelText(this)
        }
        for (i in 0 until FRONT_COUNT) {
            h.frontCells[i].setBackgroundColor(COLOR_FRONT_BG)
            // Reads frontFreqMap at the number itself (i + 1); a shorter array shows "0" for the
            // missing numbers.
            applyStatCell(
                h.frontCells[i],
                (if (i + 1 in frontFreqMap.indices) frontFreqMap[i + 1] else 0).toString(),
                COLOR_FRONT_TEXT
            )
        }
        for (i in 0 until BACK_COUNT) {
            h.backCells[i].setBackgroundColor(COLOR_BACK_BG)
            applyStatCell(
                h.backCells[i],
                (if (i + 1 in backFreqMap.indices) backFreqMap[i + 1] else 0).toString(),
                COLOR_BACK_TEXT
            )
        }
    }

    /**
     * Max-streak row: each cell shows the supplied longest run for its number.
     */
    private fun bindStreakRow(h: ViewHolder) {
        h.tvIssueNo.apply {
            text = "冷"
            maxLines = 2; isSingleLine = false
            setTextColor(COLOR_STREAK_LABEL); setTypeface(null, Typeface.BOLD)
            setBackgroundColor(COLOR_STAT_ROW_BG)
            autoSizeLabelText(this)
        }
        for (i in 0 until FRONT_COUNT) {
            val tv = h.frontCells[i]
            val s = if (i + 1 in frontMaxStreakMap.indices) frontMaxStreakMap[i + 1] else 0
            // Streaks of 3 or more get the streak highlight, matching the three-row threshold used
            // for the data-row grids; a zero or negative value prints as "0".
            if (s >= 3) { tv.setBackgroundColor(COLOR_STREAK_BG); applyStatCell(tv, s.toString(), COLOR_STREAK_FRONT_TEXT) }
            else        { tv.setBackgroundColor(COLOR_FRONT_BG); applyStatCell(tv, if (s > 0) s.toString() else "0", COLOR_FRONT_TEXT) }
        }
        for (i in 0 until BACK_COUNT) {
            val tv = h.backCells[i]
            val s = if (i + 1 in backMaxStreakMap.indices) backMaxStreakMap[i + 1] else 0
            if (s >= 3) { tv.setBackgroundColor(COLOR_STREAK_BG); applyStatCell(tv, s.toString(), COLOR_STREAK_BACK_TEXT) }
            else        { tv.setBackgroundColor(COLOR_BACK_BG); applyStatCell(tv, if (s > 0) s.toString() else "0", COLOR_BACK_TEXT) }
        }
    }

    /**
     * Resets scaleY and textScaleX before setting size and text, then applies the shared
     * uniformScaleX, so one- and two-digit numbers share the same stretch.
     */
    private fun applyNumberCell(tv: TextView, text: String, color: Int) {
        tv.scaleY = 1f
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Miss text is 52% of the cell text size (minimum 6 px). It is shrunk only when wider than 78%
     * of the cell, e.g. a 30 px cell gives a 23.4 px limit, and text measuring 30 px gets scale
     * 0.78.
     */
    private fun applyMissCell(tv: TextView, text: String, color: Int) {
        tv.scaleY = 1f
        tv.textScaleX = 1f
        val sz = (cellTextSizePx * 0.52f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val p = Paint().apply { textSize = sz }
        val tw = p.measureText(text)
        val u = cellWidthPx * 0.78f
        tv.textScaleX = if (tw > u && tw > 0f) u / tw else 1f
    }

    /**
     * Stat text is sized from row height, not cell text: 60% of rowHeightPx with a floor of 8 px,
     * e.g. a 40 px row gives 24 px. It is shrunk to fit 82% of the cell width when wider.
     */
    private fun applyStatCell(tv: TextView, text: String, color: Int) {
        tv.scaleY = 1f
        tv.textScaleX = 1f
        val sz = (rowHeightPx * 0.6f).coerceAtLeast(8f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val p = Paint().apply { textSize = sz }
        val tw = p.measureText(text)
        val u = cellWidthPx * 0.82f
        tv.textScaleX = if (tw > u && tw > 0f) u / tw else 1f
    }

    /**
     * Only shrinks. Text narrower than 85% of the issue column keeps scale 1, which is reset first
     * so an earlier shrink does not carry over.
     */
    private fun fitIssueText(tv: TextView, text: String, color: Int, sizePx: Float) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val p = Paint().apply { textSize = sizePx }
        val tw = p.measureText(text)
        val w = issueColumnWidthPx * 0.85f
        if (tw > w && tw > 0f) tv.textScaleX = w / tw
    }

    /**
     * Turns on uniform auto-size from 8 to 200 px in 1 px steps and sets single-line mode; this
     * runs after the callers' maxLines = 2, so the single-line setting is what remains.
     */
    private fun autoSizeLabelText(tv: TextView) {
        tv.apply {
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            maxLines = 1; isSingleLine = true
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                8, 200, 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }
    }

    /**
     * Only text and the two scales are reset; the text size and colour left by the previous bind
     * stay on the view until another apply call sets them.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.scaleY = 1f
        tv.setTypeface(null, Typeface.BOLD)
    }

    /**
     * Holds the prebuilt cell arrays in number order; tvIssueNo is looked up once here and reused
     * on every bind.
     */
    class ViewHolder(
        view: View,
        val frontCells: Array<TextView>,
        val backCells: Array<TextView>
    ) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
    }
}

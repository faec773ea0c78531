/*
 * Draws a trend grid in a RecyclerView: one row per DltData item, with 35 front-number cells and
 * 12 back-number cells, followed by two summary rows. The constructor precomputes per-row and
 * per-column tables (column streak flags, in-row run flags and miss counts) and one shared text
 * scale, so binding only reads arrays. onBindViewHolder chooses the row kind by position: data
 * rows first, then a frequency row, then a max-streak row. Cell views are built once per holder
 * and restyled on every bind, because a recycled holder can move between row kinds.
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
 * The four int arrays are indexed by the number itself (index 1 is number 1), as the
 * getOrElse(i+1) reads show; a missing index reads as 0. data is read during construction to size
 * the per-row tables, so positions must keep matching those tables.
 */
class DltAdapter3(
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
) : RecyclerView.Adapter<DltAdapter3.ViewHolder>() {

    companion object {
        const val BACK_COUNT = 12
        const val FRONT_COUNT = 35
        /**
         * Front columns alternate background every FRONT_GROUP columns.
         */
        private const val FRONT_GROUP = 5
        private const val VERTICAL_FILL_RATIO = 0.88f

        private val COLOR_FRONT_TEXT = Color.parseColor("#1A1A1A")
        private val COLOR_BACK_TEXT = Color.parseColor("#1565C0")
        private val COLOR_WHITE = Color.parseColor("#FFFFFF")
        private val COLOR_STRIPE = Color.parseColor("#E3F2FD")
        private val COLOR_STREAK_BG = Color.parseColor("#FFF176")
        private val COLOR_STREAK_FRONT_TEXT = Color.parseColor("#E65100")
        private val COLOR_STREAK_BACK_TEXT = Color.parseColor("#0D47A1")
        private val COLOR_CONSEC_BG = Color.parseColor("#F8BBD0")
        private val COLOR_CONSEC_FRONT_TEXT = Color.parseColor("#880E4F")
        private val COLOR_CONSEC_BACK_TEXT = Color.parseColor("#1A237E")
        private val COLOR_COUNT_LABEL = Color.parseColor("#2E7D32")
        private val COLOR_STREAK_LABEL = Color.parseColor("#6A1B9A")
        private val COLOR_STAT_ROW_BG = Color.parseColor("#F5F5F5")
        private val COLOR_MISS_FRONT = Color.parseColor("#BBBBBB")
        private val COLOR_MISS_BACK = Color.parseColor("#B0C4DE")
    }

    /**
     * Entry i is true if number i+1 appeared in 3 or more consecutive rows anywhere in data.
     */
    private val frontColStreak = BooleanArray(FRONT_COUNT)
    private val backColStreak = BooleanArray(BACK_COUNT)
    /**
     * One horizontal text scale shared by all drawn numbers, so every number cell shrinks by the
     * same amount.
     */
    private val uniformScaleX: Float

    /**
     * Per row, true for numbers that belong to a run of 3 or more consecutive values within that
     * row.
     */
    private val rowFrontConsec = Array(data.size) { BooleanArray(FRONT_COUNT) }
    private val rowBackConsec = Array(data.size) { BooleanArray(BACK_COUNT) }

    /** frontMiss[rowIdx][colIdx]：第col列号码距上次出现已过期数（0=本期刚出）*/
    private val frontMiss = Array(data.size) { IntArray(FRONT_COUNT) }
    /** backMiss[rowIdx][colIdx]：同上，后区版 */
    private val backMiss  = Array(data.size) { IntArray(BACK_COUNT) }

    init {
        val measPaint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        // The scale is measured on "00" with the same bold size that applyNumberCell uses.
        // Example: a cell 30px wide where "00" measures 40px gives 30*0.85/40 = 0.6375, clamped to
        // 0.4..1.5.
        uniformScaleX = (cellWidthPx * 0.85f / measPaint.measureText("00")).coerceIn(0.4f, 1.5f)
        // These calls must stay below the array declarations, because Kotlin runs initializers in
        // textual order and the arrays would still be null otherwise.
        computeColumnStreakHighlight()
        computeRowConsecutiveHighlight()
        computeMissCounts()
    }

    private fun computeMissCounts() {
        // 前区：滚动计数器，O(rows × FRONT_COUNT)
        for (col in 0 until FRONT_COUNT) {
            // Rolling counter: a hit resets it to 0, and each row without the number adds 1.
            // Example: number 7 in rows 0 and 3 gives 0,1,2,0. Rows before the first hit count up
            // from 1.
            var missed = 0
            for (rowIdx in data.indices) {
                if (data[rowIdx].frontNumbers.contains(col + 1)) missed = 0 else missed++
                frontMiss[rowIdx][col] = missed
            }
        }
        // 后区同理
        for (col in 0 until BACK_COUNT) {
            var missed = 0
            for (rowIdx in data.indices) {
                if (data[rowIdx].backNumbers.contains(col + 1)) missed = 0 else missed++
                backMiss[rowIdx][col] = missed
            }
        }
    }

    private fun computeColumnStreakHighlight() {
        // Sized 36 and 13 so the index equals the number; index 0 is unused. A miss resets the
        // count, but a flag stays true once the count reaches 3.
        val fc = IntArray(36); val bc = IntArray(13)
        data.forEach { item ->
            for (col in 1..35) { if (col in item.frontNumbers) { fc[col]++; if (fc[col] >= 3) frontColStreak[col-1] = true } else fc[col] = 0 }
            for (col in 1..12) { if (col in item.backNumbers) { bc[col]++; if (bc[col] >= 3) backColStreak[col-1] = true } else bc[col] = 0 }
        }
    }

    private fun computeRowConsecutiveHighlight() {
        data.forEachIndexed { ri, item ->
            markCon(item.frontNumbers.sorted()) { col -> if (col in 1..35) rowFrontConsec[ri][col-1] = true }
            markCon(item.backNumbers.sorted())  { col -> if (col in 1..12) rowBackConsec[ri][col-1]  = true }
        }
    }

    /**
     * Walks maximal runs in which each value is one more than the one before it, and calls fn for
     * every member of a run of length 3 or more. Example: [2,3,4,9,10] calls fn for 2, 3 and 4;
     * the run 9,10 has length 2 and is skipped. A repeated value breaks a run.
     */
    private fun markCon(sorted: List<Int>, fn: (Int) -> Unit) {
        if (sorted.size < 3) return
        var s = 0
        while (s < sorted.size) {
            var e = s
            while (e+1 < sorted.size && sorted[e+1] == sorted[e]+1) e++
            if (e-s+1 >= 3) for (k in s..e) fn(sorted[k])
            s = e+1
        }
    }

    /**
     * Front: columns 0-4 are white, 5-9 striped, and so on. Back uses groups of 4 starting
     * striped: 0-3 striped, 4-7 white, 8-11 striped.
     */
    private fun frontDefaultBg(i: Int) = if ((i / FRONT_GROUP) % 2 == 0) COLOR_WHITE else COLOR_STRIPE
    private fun backDefaultBg(i: Int) = if ((i / 4) % 2 == 0) COLOR_STRIPE else COLOR_WHITE

    /**
     * The two extra positions, data.size and data.size+1, are the frequency row and the max-streak
     * row.
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dlt_row, parent, false)
        // A fixed row height overrides the inflated layout, so all rows, the summary rows
        // included, are the same height.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)
        view.findViewById<TextView>(R.id.tvIssueNo).also {
            it.layoutParams.width = issueColumnWidthPx
            it.includeFontPadding = false; it.setPadding(0,0,0,0); it.gravity = Gravity.CENTER
        }
        val ctx = parent.context
        val lf = view.findViewById<LinearLayout>(R.id.layoutFront)
        val lb = view.findViewById<LinearLayout>(R.id.layoutBack)
        // The 47 cells are created in code and appended to the two layouts. The holder keeps them
        // as arrays, so binding never has to look them up.
        return ViewHolder(
            view,
            Array(FRONT_COUNT) { createCell(ctx).also { lf.addView(it) } },
            Array(BACK_COUNT)  { createCell(ctx).also { lb.addView(it) } }
        )
    }

    /**
     * Width 0 with weight 1 splits each layout evenly, so each cell's width follows from its
     * layout's width; padding is removed so the text can use the full cell.
     */
    private fun createCell(ctx: Context): TextView =
        TextView(ctx).also { it.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f); it.gravity = Gravity.CENTER; it.maxLines=1; it.isSingleLine=true; it.includeFontPadding=false; it.setPadding(0,0,0,0) }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // position also serves as rowIdx into the precomputed per-row tables.
            position < data.size  -> bindDataRow(holder, data[position], position)
            position == data.size -> bindCountRow(holder)
            else                  -> bindStreakRow(holder)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: DltData, rowIdx: Int) {
        val density     = holder.itemView.context.resources.displayMetrics.density
        // The issue text is 2dp smaller than the number text, but never below 6px. Example: 36px
        // at density 3 gives 30px.
        val issueSizePx = (cellTextSizePx - 2f * density).coerceAtLeast(6f)

        // 期号：取后三位并去掉前导零
        holder.tvIssueNo.let { tv ->
            val raw = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
            tv.setBackgroundColor(COLOR_WHITE)
            // Example: "24056" becomes "056" and then "56"; "000" trims to an empty string, which
            // becomes "0".
            fitIssueText(tv, raw, Color.parseColor("#333333"), issueSizePx)
        }

        // ── 前区 ──
        for (i in 0 until FRONT_COUNT) {
            val num = i + 1
            val tv  = holder.frontCells[i]
            val bg  = frontDefaultBg(i)
            if (num in item.frontNumbers) {
                // Priority: a run inside the row beats a column streak, which beats the plain
                // striped style.
                val (cb, tc) = when {
                    rowFrontConsec[rowIdx][i] -> COLOR_CONSEC_BG   to COLOR_CONSEC_FRONT_TEXT
                    frontColStreak[i]          -> COLOR_STREAK_BG   to COLOR_STREAK_FRONT_TEXT
                    else                       -> bg                to COLOR_FRONT_TEXT
                }
                tv.setBackgroundColor(cb)
                applyNumberCell(tv, num.toString(), tc)
            } else {
                tv.setBackgroundColor(bg)
                // With showMissCount off, or with no count, the cell is cleared so a recycled view
                // shows no old text.
                if (showMissCount && frontMiss[rowIdx][i] > 0)
                    applyMissCell(tv, frontMiss[rowIdx][i].toString(), COLOR_MISS_FRONT)
                else
                    clearCell(tv)
            }
        }

        // ── 后区 ──
        for (i in 0 until BACK_COUNT) {
            val num = i + 1
            val tv  = holder.backCells[i]
            val bg  = backDefaultBg(i)
            if (num in item.backNumbers) {
                val (cb, tc) = when {
                    rowBackConsec[rowIdx][i] -> COLOR_CONSEC_BG       to COLOR_CONSEC_BACK_TEXT
                    backColStreak[i]          -> COLOR_STREAK_BG       to COLOR_STREAK_BACK_TEXT
                    else                      -> bg                    to COLOR_BACK_TEXT
                }
                tv.setBackgroundColor(cb)
                applyNumberCell(tv, num.toString(), tc)
            } else {
                tv.setBackgroundColor(bg)
                if (showMissCount && backMiss[rowIdx][i] > 0)
                    applyMissCell(tv, backMiss[rowIdx][i].toString(), COLOR_MISS_BACK)
                else
                    clearCell(tv)
            }
        }
    }

    /**
     * Fills the "热" row with each number's value from frontFreqMap and backFreqMap on the default
     * stripes.
     */
    private fun bindCountRow(holder: ViewHolder) {
        holder.tvIssueNo.let { tv ->
            tv.text = "热"; tv.maxLines = 2; tv.isSingleLine = false
            tv.setTextColor(COLOR_COUNT_LABEL); tv.setTypeface(null, Typeface.BOLD)
            // Turns on auto-size for the label; fitIssueText turns it off again when this holder
            // is reused for a data row.
            tv.setBackgroundColor(COLOR_STAT_ROW_BG); autoSizeLabelText(tv)
        }
        for (i in 0 until FRONT_COUNT) {
            holder.frontCells[i].setBackgroundColor(frontDefaultBg(i))
            applyStatCell(holder.frontCells[i], (frontFreqMap.getOrElse(i+1){0}).toString(), COLOR_FRONT_TEXT)
        }
        for (i in 0 until BACK_COUNT) {
            holder.backCells[i].setBackgroundColor(backDefaultBg(i))
            applyStatCell(holder.backCells[i], (backFreqMap.getOrElse(i+1){0}).toString(), COLOR_BACK_TEXT)
        }
    }

    /**
     * Fills the "冷" row from the max-streak arrays. Values of 3 or more get the streak colors used
     * for column streaks in data rows.
     */
    private fun bindStreakRow(holder: ViewHolder) {
        holder.tvIssueNo.let { tv ->
            tv.text = "冷"; tv.maxLines = 2; tv.isSingleLine = false
            tv.setTextColor(COLOR_STREAK_LABEL); tv.setTypeface(null, Typeface.BOLD)
            tv.setBackgroundColor(COLOR_STAT_ROW_BG); autoSizeLabelText(tv)
        }
        for (i in 0 until FRONT_COUNT) {
            val tv = holder.frontCells[i]; val s = frontMaxStreakMap.getOrElse(i+1){0}
            if (s >= 3) { tv.setBackgroundColor(COLOR_STREAK_BG); applyStatCell(tv, s.toString(), COLOR_STREAK_FRONT_TEXT) }
            else { tv.setBackgroundColor(frontDefaultBg(i)); applyStatCell(tv, if (s>0) s.toString() else "0", COLOR_FRONT_TEXT) }
        }
        for (i in 0 until BACK_COUNT) {
            val tv = holder.backCells[i]; val s = backMaxStreakMap.getOrElse(i+1){0}
            if (s >= 3) { tv.setBackgroundColor(COLOR_STREAK_BG); applyStatCell(tv, s.toString(), COLOR_STREAK_BACK_TEXT) }
            else { tv.setBackgroundColor(backDefaultBg(i)); applyStatCell(tv, if (s>0) s.toString() else "0", COLOR_BACK_TEXT) }
        }
    }

    // ── 单元格渲染 ──────────────────────────────────────────────

    /** 走势图号码 */
    private fun applyNumberCell(tv: TextView, text: String, color: Int) {
        // Scale is reset first because a recycled view may still carry the shrink factor from a
        // miss cell or stat cell.
        tv.scaleY = 1f; tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * 遗漏单元格：显示数字（已缺期数），约 52% 号码字号，粗体小字。
     * @param text  遗漏次数的字符串表示（如 "3"）
     */
    private fun applyMissCell(tv: TextView, text: String, color: Int) {
        tv.scaleY = 1f; tv.textScaleX = 1f
        // The miss text is 52% of the number size, never below 6px. It shrinks only when wider
        // than 78% of the cell. Example: a 30px cell gives 23.4px available; text measuring 26px
        // gets a scale of 0.9.
        val sizePx = (cellTextSizePx * 0.52f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text; tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val p = Paint().apply { textSize = sizePx }
        val tw = p.measureText(text); val avail = cellWidthPx * 0.78f
        tv.textScaleX = if (tw > avail && tw > 0f) avail / tw else 1f
    }

    /** 统计行格子（字号 = 行高 ×0.60），大号字体 */
    private fun applyStatCell(tv: TextView, text: String, color: Int) {
        tv.scaleY = 1f; tv.textScaleX = 1f
        // The stat text is 60% of row height, never below 8px. Example: a 40px row gives 24px
        // text, shrunk only past 82% of the cell width.
        val sizePx = (rowHeightPx * 0.60f).coerceAtLeast(8f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        val p = Paint().apply { textSize = sizePx }
        val tw = p.measureText(text); val avail = cellWidthPx * 0.82f
        tv.textScaleX = if (tw > avail && tw > 0f) avail / tw else 1f
    }

    private fun fitIssueText(tv: TextView, text: String, color: Int, sizePx: Float) {
        tv.textScaleX = 1f; tv.text = text; tv.setTextColor(color)
        // Auto-size left on from a label row would override the fixed size set just below.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val p = Paint().apply { textSize = sizePx }
        val tw = p.measureText(text); val avail = issueColumnWidthPx * 0.85f
        // This only shrinks; the scale was reset to 1 on the first line, so short text keeps its
        // normal width.
        if (tw > avail && tw > 0f) tv.textScaleX = avail / tw
    }

    private fun autoSizeLabelText(tv: TextView) {
        tv.includeFontPadding = false; tv.setPadding(0,0,0,0)
        tv.gravity = Gravity.CENTER; tv.maxLines = 1; tv.isSingleLine = true
        // Uniform auto-size from 8 to 200px in 1px steps fits the single label character to the
        // fixed row height and column width.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 8,200,1, TypedValue.COMPLEX_UNIT_PX)
    }

    private fun clearCell(tv: TextView) {
        // Color and size are left as they are; the next number or miss bind sets both.
        tv.text=""; tv.textScaleX=1f; tv.scaleY=1f; tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * The cells are passed in from onCreateViewHolder; only the issue view is looked up by id.
     */
    class ViewHolder(
        view: View,
        val frontCells: Array<TextView>,
        val backCells: Array<TextView>
    ) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
    }
}

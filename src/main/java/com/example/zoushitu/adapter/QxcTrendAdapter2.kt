/*
 * Renders a lottery-style trend table in a RecyclerView: one row per QxcData entry, then two
 * summary rows. The init block scans the data once and caches every statistic the rows need:
 * odd/even totals and trailing runs for the first six numbers, a per-row miss table and the hot
 * and cold digits for the seventh number (0–14), and text squeeze factors. onCreateViewHolder
 * builds the fixed column widths and the generated cells. onBindViewHolder then sends each
 * position to bindDataRow or bindStatRow. Both bind paths reset text size, scale, typeface, tag
 * and background on every cell, because holders are recycled between data rows and summary rows.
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
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QxcData

/**
 * cellWidthPx is the assumed width of one seventh-number cell and is used only to compute text
 * scale factors. The real cell widths come from the layout weights set in onCreateViewHolder.
 * onDataChanged runs once, posted after the adapter is attached.
 */
class QxcTrendAdapter2(
    private val data: List<QxcData>,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numsColumnWidthPx: Int,
    private val fixedColWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<QxcTrendAdapter2.ViewHolder>() {

    companion object {
        private const val TAG = "QxcTrendAdapter2"
        private const val COLOR_BORDER = "#CCCCCC"
        
        /**
         * Seven text colours indexed by number position; index 6 colours the seventh number's hit
         * digit.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), 
            Color.parseColor("#388E3C"), Color.parseColor("#F57C00"), 
            Color.parseColor("#7B1FA2"), Color.parseColor("#E91E63"),
            Color.parseColor("#FF6F00") 
        )
        
        /**
         * This adapter reads only index 6, as the background of the fifteen seventh-number cells.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5")
        )

        /**
         * One background per odd/even pair, indexed by position 0..5.
         */
        val OE_BG_COLORS = arrayOf(
            Color.parseColor("#FFF8E1"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#E8F5E9"), Color.parseColor("#FFF3E0"),
            Color.parseColor("#F3E5F5"), Color.parseColor("#FCE4EC")
        )
    }

    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")
    private val colorOddHitBg = Color.parseColor("#D32F2F")
    private val colorEvenHitBg = Color.parseColor("#1976D2")
    private val colorHitText = Color.WHITE
    private val colorCountBg = Color.parseColor("#FF6D00")
    private val colorConsecBg = Color.parseColor("#0288D1")
    private val colorMiss = Color.parseColor(COLOR_BORDER)

    /**
     * These four arrays hold one slot per position 0..5 and are filled once in init; summary rows
     * read them and never change them.
     */
    private val oddCount = IntArray(6)
    private val evenCount = IntArray(6)
    private val oddConsec = IntArray(6)
    private val evenConsec = IntArray(6)

    private val uniformScaleX: Float
    private val doubleDigitScaleX: Float
    private val oeScaleX: Float
    /**
     * pos7Miss[row][digit] is how many rows have passed since digit last appeared as the seventh
     * number. It is 0 on a hit row and counts from the top before the first hit.
     */
    private val pos7Miss: Array<IntArray>
    private val pos7Hot: Int
    private val pos7Cold: Int

    init {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        // A one-digit and a two-digit sample set the scale that stretches or squeezes a hit digit
        // to 95% of cellWidthPx. For example, with cellWidthPx 20 and "0" measuring 10px the scale
        // is 19/10 = 1.9, and with "14" measuring 20px it is 0.95. Both are clamped to 0.3..2.0.
        val singleW = p.measureText("0"); val doubleW = p.measureText("14")
        val targetW = cellWidthPx * 0.95f
        uniformScaleX = (targetW / singleW).coerceIn(0.3f, 2.0f)
        doubleDigitScaleX = (targetW / doubleW).coerceIn(0.3f, 2.0f)

        // Each odd/even cell is assumed 2.5 cell widths wide, because a pair shares weight 5 while
        // fifteen digit cells share weight 15. The odd label is fitted to 75% of that width.
        val oeW = p.measureText("奇"); val oeCellW = cellWidthPx * 2.5f
        oeScaleX = ((oeCellW * 0.75f) / oeW).coerceIn(0.3f, 2.0f)

        pos7Miss = Array(data.size) { IntArray(15) }
        // Every row needs at least seven numbers, and each must be a Number, or the cast throws.
        // For the seventh-number sequence 3,5,3, digit 3 gets misses 0,1,0 and digit 5 gets 1,0,1.
        // A value outside 0..14 only raises every digit's miss.
        for (digit in 0..14) {
            var miss = 0
            for ((row, item) in data.withIndex()) {
                if ((item.numbers[6] as Number).toInt() == digit) miss = 0 else miss++
                pos7Miss[row][digit] = miss
            }
        }

        for (pos in 0 until 6) {
            // Values where % 2 is not 1 are counted as even.
            data.forEach { if ((it.numbers[pos] as Number).toInt() % 2 == 1) oddCount[pos]++ else evenCount[pos]++ }
        }
        // Each run is counted backward from the last row and stops at the first mismatch. For
        // parities …E,O,O the odd run is 2 and the even run is 0, so at most one of the two is
        // nonzero.
        for (pos in 0 until 6) {
            var consec = 0
            for (i in data.indices.reversed()) {
                if ((data[i].numbers[pos] as Number).toInt() % 2 == 1) consec++ else break
            }
            oddConsec[pos] = consec
            consec = 0
            for (i in data.indices.reversed()) {
                if ((data[i].numbers[pos] as Number).toInt() % 2 == 0) consec++ else break
            }
            evenConsec[pos] = consec
        }

        // lastAppear stays -1 for digits that never occur, so in the cold ordering an absent digit
        // sorts ahead of any digit seen at the same frequency.
        val freq = IntArray(15)
        val lastAppear = IntArray(15) { -1 }
        data.forEachIndexed { i, item ->
            val d = (item.numbers[6] as Number).toInt()
            if (d in 0..14) { freq[d]++; lastAppear[d] = i }
        }
        // The hot digit is the most frequent, with ties going to the one seen latest. The cold
        // digit is the least frequent, with ties going to the one seen earliest or never. The sort
        // is stable, so with no data all digits tie and 0 is chosen for both.
        pos7Hot = (0..14).sortedWith(compareByDescending<Int> { freq[it] }.thenByDescending { lastAppear[it] }).first()
        pos7Cold = (0..14).sortedWith(compareBy<Int> { freq[it] }.thenBy { lastAppear[it] }).first()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNums = arrayOf(
            view.findViewById<TextView>(R.id.tvN1), view.findViewById(R.id.tvN2),
            view.findViewById(R.id.tvN3), view.findViewById(R.id.tvN4),
            view.findViewById(R.id.tvN5), view.findViewById(R.id.tvN6)
        )
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val tvRatio: TextView = view.findViewById(R.id.tvRatio)
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layout1), view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3), view.findViewById(R.id.layout4),
            view.findViewById(R.id.layout5), view.findViewById(R.id.layout6),
            view.findViewById(R.id.layout7)
        )
    }

    /**
     * The two extra positions are the count row (index data.size) and the run row (index data.size
     * + 1).
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_qxc_row2, parent, false)
        // Every row, including the summary rows, gets the fixed height rowHeightPx.
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)
        val ctx = parent.context

        // ★ 手动分配各列 LayoutParams
        val tvIso = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIso.layoutParams as LinearLayout.LayoutParams).apply { width = issueColumnWidthPx; weight = 0f }
        // Font padding and view padding are removed so text centres inside the fixed height
        // without clipping.
        tvIso.setIncludeFontPadding(false); tvIso.setPadding(0, 0, 0, 0); tvIso.gravity = Gravity.CENTER

        val layoutNums = view.findViewById<LinearLayout>(R.id.layoutNums)
        (layoutNums.layoutParams as LinearLayout.LayoutParams).apply { width = numsColumnWidthPx; weight = 0f }

        // The six number cells keep their XML layout params; only their look is set here.
        for (id in arrayOf(R.id.tvN1, R.id.tvN2, R.id.tvN3, R.id.tvN4, R.id.tvN5, R.id.tvN6)) {
            view.findViewById<TextView>(id).apply {
                gravity = Gravity.CENTER; maxLines = 1; setIncludeFontPadding(false); setPadding(0,0,0,0)
                background = borderBg(Color.WHITE)
            }
        }
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
            gravity = Gravity.CENTER; maxLines = 1; setIncludeFontPadding(false); setPadding(0,0,0,0)
            background = borderBg(Color.parseColor("#FFF3E0"))
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
            gravity = Gravity.CENTER; maxLines = 1; setIncludeFontPadding(false); setPadding(0,0,0,0)
            background = borderBg(Color.parseColor("#E8F5E9"))
        }
        view.findViewById<TextView>(R.id.tvRatio).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
            gravity = Gravity.CENTER; maxLines = 1; setIncludeFontPadding(false); setPadding(0,0,0,0)
            background = borderBg(Color.parseColor("#E0F2F1"))
        }

        // 名 1~6 区：动态填充 OE 单元格
        for ((i, id) in arrayOf(R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4, R.id.layout5, R.id.layout6).withIndex()) {
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 5f }
                // Clearing first guarantees exactly two children, which bind code reads as index 0
                // (odd) and 1 (even).
                removeAllViews()
                val bg = OE_BG_COLORS[i]
                addView(createCell(ctx, bg)); addView(createCell(ctx, bg))
            }
        }

        // 名 7 区：动态填充 0-14 单元格
        view.findViewById<LinearLayout>(R.id.layout7).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 15f }
            // Exactly fifteen children, where child index equals the digit 0..14 it represents.
            removeAllViews()
            for (i in 0 until 15) addView(createCell(ctx, POSITION_BG_COLORS[6]))
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Positions past the data map to the two summary rows; isCount selects totals or
            // trailing runs.
            position < data.size  -> bindDataRow(holder, data[position], position)
            position == data.size -> bindStatRow(holder, isCount = true)
            else                  -> bindStatRow(holder, isCount = false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: QxcData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue text is 2dp smaller than the cell text, but never below 6px.
        val issueSizePx = (cellTextSizePx - 2f * density).coerceAtLeast(6f)
        val nums = item.numbers

        // ★ 期号：取后三位去前导零，fitText 等比缩放防溢出
        fitText(holder.tvIssueNo, item.issueNo.takeLast(3).trimStart('0').ifEmpty{"0"}, Color.parseColor("#333333"), issueSizePx, issueColumnWidthPx)
        // The last three characters have leading zeros removed, so "12087" shows "87" and "000"
        // becomes "0". The text is shrunk to 85% of the column if it is too wide.
        holder.tvIssueNo.setBackgroundColor(Color.WHITE)
        // The stroke is drawn as a foreground over the background; bindStatRow clears it with
        // setSafeForeground(null).
        holder.tvIssueNo.setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })

        for (i in 0 until 6) {
            holder.tvNums[i].apply { 
                text = (nums[i] as Number).toInt().toString(); setTextColor(POSITION_COLORS[i]); setTypeface(null, Typeface.BOLD)
                // Only the first number cell gets the dark left edge, marking the start of the
                // number group.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.75f); background = cellBg(Color.WHITE, i == 0)
            }
        }
        val sum = (0 until 6).sumOf { (nums[it] as Number).toInt() }
        holder.tvSum.apply { text = sum.toString(); setTextColor(Color.parseColor("#FF6D00")); setTypeface(null, Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f); background = cellBg(Color.parseColor("#FFF3E0"), true) }
        // Span is the largest minus the smallest of the first six numbers. For 3,7,1,9,0,4 the
        // span is 9, the sum is 24 and the ratio is "3:3".
        val front6 = (0 until 6).map { (nums[it] as Number).toInt() }; val span = front6.max() - front6.min()
        holder.tvSpan.apply { text = span.toString(); setTextColor(Color.parseColor("#388E3C")); setTypeface(null, Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f); background = cellBg(Color.parseColor("#E8F5E9"), true) }
        var oddCnt = 0; var evenCnt = 0
        for (posIdx in 0 until 6) {
            val layout = holder.layouts[posIdx]; val d = (nums[posIdx] as Number).toInt(); val isOdd = d % 2 == 1
            if (isOdd) oddCnt++ else evenCnt++
            val bg = OE_BG_COLORS[posIdx]
            val cellOdd = layout.getChildAt(0) as? TextView; val cellEven = layout.getChildAt(1) as? TextView
            // A pair without two TextView children is skipped, leaving it as last bound.
            if (cellOdd == null || cellEven == null) continue
            if (isOdd) {
                // The hit cell gets the coloured fill and the "hit" tag; its partner is cleared
                // and its tag nulled, so recycled holders carry no stale state.
                applyOeText(cellOdd, "奇", colorHitText); cellOdd.background = cellBg(colorOddHitBg, true); cellOdd.tag = "hit"
                clearCell(cellEven); cellEven.background = cellBg(bg, false); cellEven.tag = null
            } else {
                clearCell(cellOdd); cellOdd.background = cellBg(bg, true); cellOdd.tag = null
                applyOeText(cellEven, "偶", colorHitText); cellEven.background = cellBg(colorEvenHitBg, false); cellEven.tag = "hit"
            }
        }
        holder.tvRatio.apply { text = "$oddCnt:$evenCnt"; setTextColor(Color.parseColor("#00796B")); setTypeface(null, Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.7f); background = cellBg(Color.parseColor("#E0F2F1"), true) }
        val layout7 = holder.layouts[6]; val hitDigit7 = (nums[6] as Number).toInt()
        for (digitIdx in 0 until 15) {
            val tv = layout7.getChildAt(digitIdx) as? TextView ?: continue; val isLeftEdge = (digitIdx == 0)
            if (digitIdx == hitDigit7) {
                // Digits 10..14 use the two-digit scale so both characters fit; textScaleX is
                // reset to 1 before the size change and set last.
                val sx = if (digitIdx >= 10) doubleDigitScaleX else uniformScaleX
                tv.apply { textScaleX = 1f; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx); text = digitIdx.toString(); setTextColor(POSITION_COLORS[6]); setTypeface(null, Typeface.BOLD); textScaleX = sx; tag = "hit"; background = cellBg(POSITION_BG_COLORS[6], isLeftEdge) }
            } else {
                // ★ showMissCount 时显示期数，隐藏时只给背景色
                if (showMissCount && pos7Miss[rowIdx][digitIdx] > 0) {
                    // Only nonzero misses get text, and only when showMissCount is on; otherwise
                    // the cell keeps just its background.
                    applyMissText(tv, pos7Miss[rowIdx][digitIdx].toString())
                } else {
                    clearCell(tv)
                }
                // Digit 0 carries the dark left edge that separates this zone from the odd/even
                // pairs.
                tv.tag = null; tv.background = cellBg(POSITION_BG_COLORS[6], isLeftEdge)
            }
        }
    }

    private fun bindStatRow(holder: ViewHolder, isCount: Boolean) {
        // The count row uses orange for its highlight and the run row uses blue.
        val labelBg = Color.parseColor("#FFF8E1"); val highlightBg = if (isCount) colorCountBg else colorConsecBg
        val labelColor = Color.parseColor(if (isCount) "#D32F2F" else "#1976D2"); val labelText = if (isCount) "次数" else "连出"
        // The foreground stroke from data rows is removed here, and the label background carries
        // its own stroke instead.
        holder.tvIssueNo.apply { text = labelText; setTextColor(labelColor); setTypeface(null, Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.65f); background = GradientDrawable().apply { setColor(labelBg); setStroke(1, Color.parseColor("#AAAAAA")) }; setSafeForeground(null) }
        for (i in 0 until 6) { holder.tvNums[i].apply { text = ""; background = borderBg(Color.WHITE) } }
        holder.tvSum.apply { text = "-"; setTextColor(Color.GRAY); setTypeface(null, Typeface.NORMAL); background = borderBg(Color.parseColor("#FFF3E0")) }
        holder.tvSpan.apply { text = "-"; setTextColor(Color.GRAY); setTypeface(null, Typeface.NORMAL); background = borderBg(Color.parseColor("#E8F5E9")) }
        holder.tvRatio.apply { text = "-"; setTextColor(Color.GRAY); setTypeface(null, Typeface.NORMAL); background = borderBg(Color.parseColor("#E0F2F1")) }
        val statTextPx = cellTextSizePx * 0.65f
        for (posIdx in 0 until 6) {
            val layout = holder.layouts[posIdx]
            // Both cells show numbers in their hit colours: totals on the count row, trailing runs
            // on the run row.
            val cellOdd = layout.getChildAt(0) as? TextView ?: continue; val cellEven = layout.getChildAt(1) as? TextView ?: continue
            val oddVal: Int; val evenVal: Int
            if (isCount) { oddVal = oddCount[posIdx]; evenVal = evenCount[posIdx] } else { oddVal = oddConsec[posIdx]; evenVal = evenConsec[posIdx] }
            cellOdd.apply { textScaleX = 1f; text = oddVal.toString(); setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, statTextPx); background = cellBg(colorOddHitBg, true); tag = null }
            cellEven.apply { textScaleX = 1f; text = evenVal.toString(); setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, statTextPx); background = cellBg(colorEvenHitBg, false); tag = null }
        }
        // The count row highlights the hot digit; the run row highlights the cold digit.
        val layout7 = holder.layouts[6]; val pos7Digit = if (isCount) pos7Hot else pos7Cold
        for (digitIdx in 0 until 15) {
            val tv = layout7.getChildAt(digitIdx) as? TextView ?: continue; val isLeftEdge = (digitIdx == 0)
            if (digitIdx == pos7Digit) {
                val sx = if (digitIdx >= 10) doubleDigitScaleX else uniformScaleX
                // The tag stays null because summary highlights are not marked as hits.
                tv.apply { textScaleX = 1f; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx); text = digitIdx.toString(); setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); textScaleX = sx; tag = null; background = cellBg(highlightBg, isLeftEdge) }
            } else { clearCell(tv); tv.tag = null; tv.background = cellBg(POSITION_BG_COLORS[6], isLeftEdge) }
        }
    }

    /**
     * Weight 1 with zero width lets the parent split its share equally among the generated cells.
     */
    private fun createCell(ctx: Context, bgColor: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true; setIncludeFontPadding(false); setPadding(0,0,0,0)
            background = borderBg(bgColor)
        }
    }
    /**
     * A flat fill with a 1px light grey border.
     */
    private fun borderBg(bg: Int): GradientDrawable { return GradientDrawable().apply { setColor(bg); setStroke(1, Color.parseColor(COLOR_BORDER)) } }
    /**
     * When darkLeft is set, a dark layer sits underneath and the fill is inset 1px on the left, so
     * a 1px dark stripe shows along the left edge.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable { val base = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }; if (!darkLeft) return base; return LayerDrawable(arrayOf(GradientDrawable().apply { setColor(colorGridDark) }, base)).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) } }
    /**
     * The scale is reset to 1 before the size and text change, and oeScaleX is applied last.
     */
    private fun applyOeText(tv: TextView, text: String, color: Int) { tv.textScaleX = 1f; tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f); tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD); tv.textScaleX = oeScaleX }

    // ★ 遗漏期数：小字号灰色，自适应缩放防溢出
    private fun applyMissText(tv: TextView, text: String) {
        // The scale is reset first, so a squeeze left from an earlier bind does not carry over.
        tv.textScaleX = 1f
        val sizePx = (cellTextSizePx * 0.5f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL)
        // Measuring uses a plain Paint at the same size, not the view's own paint.
        val p = Paint(); p.textSize = sizePx
        val tw = p.measureText(text)
        val usable = cellWidthPx * 0.78f
        // The text is only ever shrunk, to 78% of cellWidthPx. With cellWidthPx 20 the usable
        // width is 15.6px, so a 20px-wide number gets scale 0.78.
        tv.textScaleX = if (tw > usable && tw > 0f) usable / tw else 1f
    }

    /**
     * This clears text, scale and bold, but leaves colour and size for the next bind to set.
     */
    private fun clearCell(tv: TextView) { tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL) }
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f; tv.text = text; tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        // The same only-shrink rule applies with 85% of the column width. A zero measured width
        // keeps scale 1, avoiding division by zero.
        val p = Paint().apply { textSize = sizePx }; val tw = p.measureText(text); val usable = columnWidthPx * 0.85f
        if (tw > usable && tw > 0f) tv.textScaleX = usable / tw
    }
    /**
     * The callback is posted, so it runs after attachment has finished rather than inside this
     * call.
     */
    override fun onAttachedToRecyclerView(rv: RecyclerView) { super.onAttachedToRecyclerView(rv); rv.post { onDataChanged() } }
}

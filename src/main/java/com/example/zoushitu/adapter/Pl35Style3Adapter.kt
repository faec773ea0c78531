/*
 * Renders PlData rows as a fixed-column chart in a RecyclerView. Each draw row shows a short issue
 * label, five digits, a ten-cell strip marking the span of the first three digits, sum and span
 * columns, and five ten-cell strips marking each position's digit. submitList copies the data and
 * precomputes per-position miss counts and run highlights, which bindDataRow reads by row index.
 * Two extra rows after the data show the hot and cold digits given to setHotCold. All cells are
 * created once per holder and fully restyled on every bind, so recycled rows keep no stale text,
 * scaling or backgrounds.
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
import com.example.zoushitu.data.PlData

/**
 * All sizes are pixels supplied by the caller. cellWidthPx drives horizontal text compression,
 * showMissCount turns on the miss-count pass, and onDataChanged is invoked after attachment, not
 * after submitList.
 */
class Pl35Style3Adapter(
    private val context: Context,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numContainerWidthPx: Int,
    private val sumSpanColumnWidthPx: Int, // 和值/跨度独立列宽
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit = {}
) : RecyclerView.Adapter<Pl35Style3Adapter.ViewHolder>() {

    // submitList copies the caller's items into this list, so later changes to the caller's list
    // are not seen until submitList runs again.
    private var dataList: MutableList<PlData> = mutableListOf()

    private val colorGrid = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")
    private val colorRed = Color.parseColor("#D32F2F")
    private val colorBlue = Color.parseColor("#1976D2")
    private val normalColor = Color.parseColor("#333333")
    // Indexed by position 0..4; the first three entries share one color and the last two another,
    // matching the i < 3 split used for the number column.
    private val posColors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"), Color.parseColor("#1976D2")
    )
    private val posBgColors = intArrayOf(
        Color.parseColor("#FFEBEE"), Color.parseColor("#FFEBEE"), Color.parseColor("#FFEBEE"),
        Color.parseColor("#E3F2FD"), Color.parseColor("#E3F2FD")
    )
    private val spanHitTextColor = Color.parseColor("#E65100")
    private val spanHitBgColor = Color.WHITE
    private val distEmptyBg = Color.parseColor("#F5F5F5")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorMiss = Color.parseColor("#CCCCCC")
    private val highlightBgColor = Color.parseColor("#FFEB3B")

    // Entry i is the digit shown at position i of the hot or cold row; a list shorter than five
    // leaves "-" in the number column and no marked cell at the missing positions.
    private var hotNumbers: List<Int> = emptyList()
    private var coldNumbers: List<Int> = emptyList()

    // posMiss[pos][row][digit] counts consecutive rows, up to and including row, where digit did
    // not appear at pos, and is 0 on a row where it did; it stays empty when showMissCount is
    // false.
    private var posMiss: Array<Array<IntArray>> = emptyArray()
    // posHighlight[pos][row] and spanHighlight[row] are true only when the row belongs to a run of
    // three or more consecutive rows sharing the same digit or span.
    private var posHighlight: Array<BooleanArray> = emptyArray()
    private var spanHighlight: BooleanArray = booleanArrayOf()

    // X轴缩放：按cellWidthPx约束，留出单元格左右5%边距
    private val uniformScaleX: Float = run {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val singleW = p.measureText("0")
        val targetW = cellWidthPx * 0.95f  // X轴按cell宽度留5%边距
        // The bold "0" is measured at cellTextSizePx, the same size and weight applyHitCell uses.
        // Example: if it measures 20px in a 16px cell, the target is 15.2 and the scale is 0.76;
        // the clamp keeps extreme cell widths between 0.25 and 1.5.
        val scale = targetW / singleW
        scale.coerceIn(0.25f, 1.5f)
    }

    // 期号独立字号（比格子字号小1dp，最小6px）
    private val issueSizePx: Float = run {
        // Example: at density 3 with 30px cell text this gives 27px; with 5px cell text the result
        // would be 2px, so it is raised to 6px.
        val density = context.resources.displayMetrics.density
        (cellTextSizePx - 1f * density).coerceAtLeast(6f)
    }

    // Nothing is notified here, so new hot and cold values appear only on a later bind, for
    // example after submitList.
    fun setHotCold(hot: List<Int>, cold: List<Int>) {
        hotNumbers = hot; coldNumbers = cold
    }

    fun submitList(list: List<PlData>) {
        dataList.clear(); dataList.addAll(list)
        // Both arrays are rebuilt before notifying so that every bind sees arrays sized to the new
        // list.
        computeMissCounts(); computeHighlights(); notifyDataSetChanged()
    }

    private fun computeMissCounts() {
        if (!showMissCount || dataList.isEmpty()) {
            posMiss = emptyArray(); return
        }
        // Costs 5 × 10 × n cells. Rows are walked in list order, so the count grows toward the end
        // of the list.
        posMiss = Array(5) { Array(dataList.size) { IntArray(10) } }
        for (pos in 0 until 5) {
            for (digit in 0 until 10) {
                var miss = 0
                for (row in dataList.indices) {
                    // A row with fewer than pos+1 numbers counts as a miss. Example: digit 3 at
                    // position 0 over rows with 3, 5, 3, 1 gives misses 0, 1, 0, 1.
                    miss = if (dataList[row].numbers.size > pos && dataList[row].numbers[pos] == digit) 0 else miss + 1
                    posMiss[pos][row][digit] = miss
                }
            }
        }
    }

    private fun computeHighlights() {
        if (dataList.isEmpty()) {
            posHighlight = emptyArray(); spanHighlight = booleanArrayOf(); return
        }
        posHighlight = Array(5) { BooleanArray(dataList.size) }
        for (pos in 0 until 5) {
            var i = 0
            while (i < dataList.size) {
                // Here numbers[pos] is read without a size check, so every row needs at least five
                // numbers. j advances to the end of the run of equal digits starting at i.
                val digit = dataList[i].numbers[pos]; var j = i + 1
                while (j < dataList.size && dataList[j].numbers[pos] == digit) j++
                if (j - i >= 3) for (k in i until j) posHighlight[pos][k] = true
                i = j
            }
        }
        spanHighlight = BooleanArray(dataList.size)
        // Spans are grouped into runs with the same rule as the position columns.
        val spans = dataList.map { calcPl3Span(it.numbers) }; var i = 0
        while (i < spans.size) {
            val sv = spans[i]; var j = i + 1
            while (j < spans.size && spans[j] == sv) j++
            if (j - i >= 3) for (k in i until j) spanHighlight[k] = true
            i = j
        }
    }

    private fun calcPl3Span(nums: IntArray): Int {
        // Fewer than three numbers yields 0. Example: 2, 9, 5 gives 9 − 2 = 7.
        if (nums.size < 3) return 0
        return maxOf(nums[0], nums[1], nums[2]) - minOf(nums[0], nums[1], nums[2])
    }

    // The two rows after the data are the hot row at index n and the cold row at index n+1.
    override fun getItemCount(): Int = dataList.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pl35_row, parent, false)
        // Each row is forced to rowHeightPx, whatever height the inflated layout declares.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        // 期号：固定像素宽，weight重置为0
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = issueColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0,0,0,0)
            gravity = Gravity.CENTER
        }
        // 号码区：固定像素宽，weight重置为0
        view.findViewById<LinearLayout>(R.id.layoutNums).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = numContainerWidthPx; weight = 0f }
        }
        // These widths come from the layout inside layoutNums; only alignment and padding are
        // normalized here.
        for (id in intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5)) {
            view.findViewById<TextView>(id).apply {
                gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0,0,0,0)
            }
        }
        // 直选和值/跨度：独立列宽，固定像素，weight重置为0
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = sumSpanColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0,0,0,0); gravity = Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = sumSpanColumnWidthPx; weight = 0f }
            includeFontPadding = false; setPadding(0,0,0,0); gravity = Gravity.CENTER
        }
        // 分布列及5个位置列：等分剩余空间，weight=1，宽度0，各含10个格子
        for (id in intArrayOf(R.id.layoutDist, R.id.layoutPos1, R.id.layoutPos2,
                              R.id.layoutPos3, R.id.layoutPos4, R.id.layoutPos5)) {
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
                // The layout is cleared first so each strip holds exactly ten children, letting
                // binders treat child index as the digit 0..9.
                removeAllViews()
                for (i in 0 until 10) addView(makeCell(parent.context))
            }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Example: with 20 data rows, positions 0..19 are data, 20 is the hot row and 21 is
            // the cold row.
            position < dataList.size   -> bindDataRow(holder, dataList[position], position)
            position == dataList.size  -> bindHotColdRow(holder, true)
            else                       -> bindHotColdRow(holder, false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val nums = item.numbers

        // 期号：取末2位并去掉前导0
        holder.tvIssueNo.apply {
            // An issue ending in 05 shows 5; one ending in 00 trims to empty and falls back to 0.
            val txt = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
            fitText(txt, Color.parseColor("#333333"), issueSizePx, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            // This bordered foreground is set only on data rows; bindHotColdRow clears it because
            // holders move between row kinds.
            setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })
        }

        // 号码区
        holder.numViews.forEachIndexed { i, tv ->
            val color = if (i < 3) colorRed else colorBlue
            tv.apply {
                // Scale is reset before the text and size change, then set to uniformScaleX.
                // nums[i] assumes five numbers.
                textScaleX = 1f; text = nums[i].toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                setTextColor(color); setTypeface(null, Typeface.BOLD)
                textScaleX = uniformScaleX
                background = cellBg(Color.WHITE, darkLeft = (i == 0))
            }
        }

        // 分布区
        val pl3Span = calcPl3Span(nums)
        // The bounds check covers a bind before computeHighlights has sized the array.
        val isSpanHighlight = rowIdx < spanHighlight.size && spanHighlight[rowIdx]
        for (digit in 0 until 10) {
            val cell = holder.layoutDist.getChildAt(digit) as? TextView ?: continue
            val dark = (digit == 0)
            // Only the cell equal to the span of the first three digits is filled. Example: 1, 8,
            // 3 give span 7, so cell 7 is marked and the other nine cells are cleared.
            if (digit == pl3Span) {
                val bg = if (isSpanHighlight) highlightBgColor else spanHitBgColor
                applyHitCell(cell, digit.toString(), spanHitTextColor, bg, darkLeft = dark)
            } else {
                clearCell(cell, distEmptyBg, darkLeft = dark)
            }
        }

        // 和值：字号cellTextSizePx*0.85，独立列宽内适应
        holder.tvSum.fitText(item.pl3Sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
        holder.tvSum.background = cellBg(Color.WHITE, darkLeft = true)

        // 跨度：字号同和值
        holder.tvSpan.apply {
            text = item.pl3Span.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.parseColor("#E8F5E9"), darkLeft = true)
        }

        // 位置区
        holder.posLayouts.forEachIndexed { pos, layout ->
            val digit = nums[pos]
            // Each lookup is bounds-checked against the precomputed arrays before indexing.
            val isHighlight = pos < posHighlight.size && rowIdx < posHighlight[pos].size && posHighlight[pos][rowIdx]
            for (d in 0 until 10) {
                val cell = layout.getChildAt(d) as? TextView ?: continue
                val dark = (d == 0)
                when {
                    d == digit -> applyHitCell(cell, d.toString(), posColors[pos], if (isHighlight) highlightBgColor else Color.WHITE, darkLeft = dark)
                    // Non-hit cells show the miss count when counts exist. A count of 0 only
                    // occurs on the row where the digit hit, so that case falls back to a plain
                    // clear.
                    showMissCount && posMiss.isNotEmpty() && rowIdx < posMiss[pos].size -> {
                        val miss = posMiss[pos][rowIdx][d]
                        if (miss > 0) applyMissText(cell, miss.toString(), darkLeft = dark)
                        else clearCell(cell, Color.WHITE, darkLeft = dark)
                    }
                    else -> clearCell(cell, Color.WHITE, darkLeft = dark)
                }
            }
        }
    }

    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val label      = if (isHot) "热" else "冷"
        val digits     = if (isHot) hotNumbers else coldNumbers
        val hcBg       = if (isHot) colorHotBg else colorColdBg
        val labelColor = Color.parseColor(if (isHot) "#D32F2F" else "#1976D2")
        val rowBg      = Color.parseColor("#FFF8E1")

        holder.tvIssueNo.apply {
            text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)
            setTextColor(labelColor); setTypeface(null, Typeface.BOLD)
            // Removes the bordered foreground a previous data-row bind may have left on this
            // recycled view.
            background = cellBg(rowBg); setSafeForeground(null)
        }
        holder.numViews.forEach { tv ->
            tv.apply {
                // indexOf(this) recovers the position 0..4 of the view, used to pick the matching
                // hot or cold digit.
                textScaleX = 1f; text = digits.getOrNull(holder.numViews.indexOf(this))?.toString() ?: "-"
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
                textScaleX = uniformScaleX; background = cellBg(hcBg, darkLeft = (this == holder.numViews[0]))
            }
        }
        for (d in 0 until 10) {
            (holder.layoutDist.getChildAt(d) as? TextView)?.let {
                clearCell(it, rowBg, darkLeft = (d == 0))
            }
        }
        // Missing entries count as 0. Example: a hot list of 1, 4, 7 sums to 12.
        val hcSum = (0..2).sumOf { if (it < digits.size) digits[it] else 0 }
        holder.tvSum.apply {
            text = hcSum.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = cellBg(hcBg, darkLeft = true)
        }
        val front3 = (0..2).map { if (it < digits.size) digits[it] else 0 }
        // Missing entries are taken as 0, so a single digit 5 becomes 5, 0, 0 and gives span 5.
        val hcSpan = (front3.maxOrNull() ?: 0) - (front3.minOrNull() ?: 0)
        holder.tvSpan.apply {
            text = hcSpan.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = cellBg(hcBg, darkLeft = true)
        }
        holder.posLayouts.forEachIndexed { pos, layout ->
            val digit = digits.getOrNull(pos)
            for (d in 0 until 10) {
                val cell = layout.getChildAt(d) as? TextView ?: continue
                val dark = (d == 0)
                when {
                    // When the list has no digit for this position, all ten cells are cleared.
                    digit != null && d == digit -> applyHitCell(cell, d.toString(), Color.WHITE, hcBg, darkLeft = dark)
                    else -> clearCell(cell, rowBg, darkLeft = dark)
                }
            }
        }
    }

    // 统计文字：按字符数缩小字号，并按列宽压缩X轴
    private fun applyFooterStatText(tv: TextView, text: String, bg: Drawable, sizeFactor: Float = 0.85f) {
        tv.apply {
            textScaleX = 1f
            val sizePx = when {
                text.length >= 4 -> (cellTextSizePx * (0.78f * sizeFactor)).coerceAtLeast(6f)
                text.length == 3 -> (cellTextSizePx * (0.86f * sizeFactor)).coerceAtLeast(6f)
                text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
                else -> cellTextSizePx
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
            this.text = text; setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            val p = Paint().apply { textSize = sizePx; typeface = Typeface.DEFAULT_BOLD }
            val tw = p.measureText(text); val tgt = sumSpanColumnWidthPx * 0.84f
            textScaleX = if (tw > tgt && tw > 0) tgt / tw else 1f
            background = bg
        }
    }

    // ── 单元格 ───────────────────────────────────────────────────────────

    private fun makeCell(ctx: Context): TextView = TextView(ctx).apply {
        // Width 0 with weight 1 makes the ten cells split the strip's width equally.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER
        includeFontPadding = false; maxLines = 1; isSingleLine = true; setPadding(0,0,0,0)
    }

    private fun applyHitCell(tv: TextView, text: String, textColor: Int, bgColor: Int, darkLeft: Boolean) {
        tv.apply {
            textScaleX = 1f; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            this.text = text; setTextColor(textColor); setTypeface(null, Typeface.BOLD)
            // The "hit" tag is cleared again by clearCell and applyMissText, so it marks only
            // cells last styled as hits.
            textScaleX = uniformScaleX; tag = "hit"; background = cellBg(bgColor, darkLeft)
        }
    }

    private fun clearCell(tv: TextView, bgColor: Int, darkLeft: Boolean) {
        tv.apply {
            text = ""; textScaleX = 1f; setTypeface(null, Typeface.NORMAL); tag = null; background = cellBg(bgColor, darkLeft)
        }
    }

    private fun applyMissText(tv: TextView, text: String, darkLeft: Boolean) {
        tv.apply {
            textScaleX = 1f
            // Example: 30px cell text gives 13.5px miss text. If "12" then measures 20px in a 16px
            // cell, the target is 12.48 and the scale is 0.624.
            val missSizePx = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, missSizePx)
            this.text = text; setTextColor(colorMiss); setTypeface(null, Typeface.NORMAL); tag = null
            val p = Paint().apply { textSize = missSizePx }
            val tw = p.measureText(text); val tgt = cellWidthPx * 0.78f
            textScaleX = if (tw > tgt && tw > 0) tgt / tw else 1f
            background = cellBg(Color.WHITE, darkLeft)
        }
    }

    // darkLeft时左侧叠加一根深色竖线用于区域切割
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // Every cell gets a 1px light border. darkLeft is requested for digit 0 of each strip, the
        // first number, and the sum and span columns.
        val base = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return base
        val lineDrawable = GradientDrawable().apply { setColor(colorGridDark) }
        // The dark layer fills the bounds, and the cell layer is inset 1px on the left, so a 1px
        // dark line shows on that side only.
        return LayerDrawable(arrayOf(lineDrawable, base)).apply {
            // 深色线宽1px：格子层向右缩进1px，露出底层
            setLayerInset(0, 0, 0, 0, 0)   // 深色层：填满
            setLayerInset(1, 1, 0, 0, 0)   // 格子层：向右缩进1px
        }
    }

    // ── ViewHolder ────────────────────────────────────────────────────────

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The lookups run once per holder, so binds never search the view tree.
         */
        val tvIssueNo:    TextView       = view.findViewById(R.id.tvIssueNo)
        val tvNum1:       TextView       = view.findViewById(R.id.tvNum1)
        val tvNum2:       TextView       = view.findViewById(R.id.tvNum2)
        val tvNum3:       TextView       = view.findViewById(R.id.tvNum3)
        val tvNum4:       TextView       = view.findViewById(R.id.tvNum4)
        val tvNum5:       TextView       = view.findViewById(R.id.tvNum5)
        val layoutDist:   LinearLayout   = view.findViewById(R.id.layoutDist)
        val tvSum:        TextView       = view.findViewById(R.id.tvSum)
        val tvSpan:       TextView       = view.findViewById(R.id.tvSpan)
        val layoutPos1:   LinearLayout   = view.findViewById(R.id.layoutPos1)
        val layoutPos2:   LinearLayout   = view.findViewById(R.id.layoutPos2)
        val layoutPos3:   LinearLayout   = view.findViewById(R.id.layoutPos3)
        val layoutPos4:   LinearLayout   = view.findViewById(R.id.layoutPos4)
        val layoutPos5:   LinearLayout   = view.findViewById(R.id.layoutPos5)

        /**
         * The arrays are in position order, so index pos lines up with posColors, posHighlight and
         * posMiss.
         */
        val numViews: Array<TextView>     = arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
        val posLayouts: Array<LinearLayout> = arrayOf(layoutPos1, layoutPos2, layoutPos3, layoutPos4, layoutPos5)
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        // The callback is posted rather than called directly, so it runs on a later main-thread
        // pass after attachment; it fires once per attach, not per data change.
        super.onAttachedToRecyclerView(rv); rv.post { onDataChanged() }
    }

    // ── 工具 ─────────────────────────────────────────────────────────────

    // 单行适应宽度：字号不变，文字超出列宽85%时压缩textScaleX
    private fun TextView.fitText(text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        this.textScaleX = 1f
        this.text = text
        this.setTextColor(color)
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        // 量文字在原始size下的宽度
        val p = Paint().apply { textSize = sizePx }
        val tw = p.measureText(text)
        val tgt = columnWidthPx * 0.85f
        if (tw > tgt && tw > 0) this.textScaleX = tgt / tw
    }
}

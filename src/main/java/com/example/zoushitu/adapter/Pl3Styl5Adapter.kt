/*
 * Builds the rows of a digit trend table for a RecyclerView: one row per PlData item, then a hot
 * row and a cold row. Miss counts per digit for the three positions, the sum tail and the span are
 * computed once in the constructor from the whole list, so binding a row only indexes those arrays
 * by row position. onCreateViewHolder fixes column widths and fills five zone layouts with ten
 * weighted cells each. onBindViewHolder sends each position to bindData or bindHotCold, which
 * restyle every cell on each bind because holders are reused.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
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
 * 排三走势 - 样式5：0-9全量网格（10格布局）
 *
 * 列结构（每列组首格左侧加深色边框分隔）：
 *   期号(1) | 百位(10,0-9) | 十位(10,0-9) | 个位(10,0-9) | 和尾(10) | 跨度(10)
 *
 * 排三特殊处理：
 *   - 豹子（三位相同）：三个百位/十位/个位对应格子均红底白字
 *   - 对子（两位相同）：相同两位对应格子橙底白字
 *   - 统计区（热冷行）：热号橙底白字，冷号蓝底白字
 */
class Pl3Styl5Adapter(
    private val data: List<PlData>,
    private val hotCold: HotColdPl3S3,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val fixedColWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl3Styl5Adapter.ViewHolder>() {

    companion object {
        /**
         * Also used by borderBg for the stroke of every plain bordered cell, so changing it
         * recolours all thin grid lines.
         */
        private const val COLOR_BORDER = "#CCCCCC"

        // 各区命中数字颜色（百/十/个/和尾/跨度）
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#333333"),
            Color.parseColor("#333333"),
            Color.parseColor("#333333"),
            Color.parseColor("#00796B"),   // 和尾：深青色
            Color.parseColor("#388E3C")    // 跨度：深绿色
        )
        /**
         * Indexed by zone 0..4 (hundreds, tens, units, sum tail, span), in the same order as
         * ViewHolder.gridLayouts, so the two arrays must stay aligned.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E0F2F1"),
            Color.parseColor("#E8F5E9")
        )
    }

    /**
     * Thin stroke colour for cellBg; borderBg parses COLOR_BORDER itself instead of reading this
     * field.
     */
    private val colorGrid = Color.parseColor(COLOR_BORDER)
    /**
     * Fill of the underlying layer that cellBg shows as a 1px left strip marking the start of a
     * column group.
     */
    private val colorGridDark = Color.parseColor("#333333")

    // 豹子=红底白字，对子=橙底白字
    private val colorBaoZiBg  = Color.parseColor("#D32F2F")
    /**
     * The pair highlight shares its fill with colorHotBg, so pair cells and hot footer cells look
     * the same.
     */
    private val colorDuiZiBg  = Color.parseColor("#FF6D00")

    private val colorHotBg    = Color.parseColor("#FF6D00")
    private val colorColdBg   = Color.parseColor("#0288D1")

    // 遗漏数字颜色统一为浅灰色
    private val colorMiss     = Color.parseColor("#CCCCCC")

    /**
     * One horizontal scale shared by all hit digits in the grids, so every single-digit cell has
     * the same visual width.
     */
    private val uniformScaleX = run {
        // The bold typeface here matches applyGridText, which applies this scale to bold text.
        val paint = Paint().also { it.textSize = cellTextSizePx; it.typeface = Typeface.DEFAULT_BOLD }
        val singleW = paint.measureText("0")
        // Example: with cellWidthPx 30 and "0" measuring 20px the scale is 28.5 / 20 = 1.425; the
        // clamp keeps extreme sizes between 0.3 and 2.0.
        val targetW = cellWidthPx * 0.95f
        (targetW / singleW).coerceIn(0.3f, 2.0f)
    }

    /** posMiss[pos][rowPos][digit]：pos=0/1/2对应百/十/个 */
    private val posMiss = Array(3) { Array(data.size) { IntArray(10) } }
    // 和尾/跨度趋势遗漏：开出行归零，显示距上次开出多少期
    private val sumTailTrendMiss = Array(data.size) { IntArray(10) }
    /**
     * Each table is sized data.size rows by 10 digits and is filled only once, so it reflects the
     * list as it was at construction.
     */
    private val spanTrendMiss    = Array(data.size) { IntArray(10) }

    /**
     * Runs at construction, after the arrays above have been initialised in declaration order; the
     * arrays would still be zero-filled if this ran earlier.
     */
    init { computeMissCounts() }

    /**
     * Walks the list from index 0 forward, so a count is the number of rows since the digit last
     * appeared above that row, or since the top of the list if it has not appeared yet.
     */
    private fun computeMissCounts() {
        // 百/十/个位遗漏
        for (pos in 0..2) {
            for (digit in 0..9) {
                // Reset for each digit so counts never leak between digits or positions.
                var miss = 0
                for (rowPos in data.indices) {
                    val pl = data[rowPos]
                    // Example for position 0 and digit 5 with hundreds digits 5, 3, 3, 5 in rows
                    // 0..3: the counts are 0, 1, 2, 0; a digit absent from row 0 starts at 1.
                    miss = if (pl.pl3Numbers[pos] == digit) 0 else miss + 1
                    posMiss[pos][rowPos][digit] = miss
                }
            }
        }
        // 和尾趋势遗漏（开出该和尾值时归零，0=本期开出，1=上次开出后间隔1期...）
        for (digit in 0..9) {
            var miss = 0
            for (rowPos in data.indices) {
                // Same counting rule as above, applied to the sum tail instead of one position.
                miss = if (data[rowPos].pl3SumTail == digit) 0 else miss + 1
                sumTailTrendMiss[rowPos][digit] = miss
            }
        }
        // 跨度趋势遗漏（同和尾）
        for (digit in 0..9) {
            var miss = 0
            for (rowPos in data.indices) {
                // Spans outside 0..9 are clamped to the nearest end, matching the clamp in
                // bindData so the hit cell and its zero count fall in the same column.
                val span = data[rowPos].pl3Span.coerceIn(0, 9)
                miss = if (span == digit) 0 else miss + 1
                spanTrendMiss[rowPos][digit] = miss
            }
        }
    }

    /**
     * Caches the views that every bind touches, so lookups happen once per holder and not once per
     * bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNums: Array<TextView> = arrayOf(
            view.findViewById(R.id.tvNum1),
            view.findViewById(R.id.tvNum2),
            view.findViewById(R.id.tvNum3)
        )
        val tvSum: TextView     = view.findViewById(R.id.tvSum)
        val tvSumTail: TextView = view.findViewById(R.id.tvSumTail)
        val tvSpan: TextView    = view.findViewById(R.id.tvSpan)
        /**
         * Order matters: bindData and bindHotCold use indices 0..4 here with ZONE_BG_COLORS and
         * with the position index into posMiss.
         */
        val gridLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutBai),
            view.findViewById(R.id.layoutShi),
            view.findViewById(R.id.layoutGe),
            view.findViewById(R.id.layoutSumTailTrend),
            view.findViewById(R.id.layoutSpanTrend)
        )
    }

    /**
     * Footer statistics supplied by the caller; bindHotCold reads indices 0..2 of hotDigits and
     * coldDigits, so each needs at least three entries.
     */
    data class HotColdPl3S3(
        val hotDigits: IntArray,
        val coldDigits: IntArray,
        val hotSumTailSet: Set<Int>,
        val coldSumTailSet: Set<Int>,
        val hotSpanSet: Set<Int>,
        val coldSpanSet: Set<Int>,
        val hotSum: Int,
        val coldSum: Int,
        val hotSumTail: Int,
        val coldSumTail: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )

    /**
     * Two extra rows after the data: position data.size is the hot row and data.size + 1 is the
     * cold row.
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl3_style5_trend, parent, false)
        val rowWidth = ViewGroup.LayoutParams.MATCH_PARENT
        // Every row gets the fixed height rowHeightPx regardless of what the layout file declares.
        view.layoutParams = RecyclerView.LayoutParams(rowWidth, rowHeightPx)

        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // Weight 0 makes the pixel width binding, so the issue column does not take part in
            // sharing leftover space.
            width  = issueColumnWidthPx; weight = 0f
        }
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        listOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3).forEach { id ->
            val tv = view.findViewById<TextView>(id)
            (tv.layoutParams as LinearLayout.LayoutParams).apply {
                width  = fixedColWidthPx;          weight = 0f
            }
            tv.gravity = Gravity.CENTER
            tv.maxLines = 1
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
            // The number, sum, sum tail and span cells keep these backgrounds only until the first
            // bind, which replaces every one of them.
            tv.background = borderBg(Color.WHITE)
        }
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width  = fixedColWidthPx
                weight = 0f
            }
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#FFF3E0"))
        }
        view.findViewById<TextView>(R.id.tvSumTail).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width  = fixedColWidthPx
                weight = 0f
            }
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#E0F2F1"))
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width  = fixedColWidthPx
                weight = 0f
            }
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#E8F5E9"))
        }

        val ctx = parent.context
        for ((i, id) in listOf(R.id.layoutBai, R.id.layoutShi, R.id.layoutGe,
                               R.id.layoutSumTailTrend, R.id.layoutSpanTrend).withIndex()) {
            // Width 0 with weight 10 lets the five zones share the remaining row width equally
            // after the fixed columns.
            val ll = view.findViewById<LinearLayout>(id)
            (ll.layoutParams as LinearLayout.LayoutParams).apply {
                width  = 0
                weight = 10f  // 格子区按权重平分剩余空间
            }
            // Clearing first guarantees exactly ten children, which the bind loops read with
            // getChildAt(0..9).
            ll.removeAllViews()
            val bgCol = ZONE_BG_COLORS[i]
            // Each new cell starts with its zone tint; binds overwrite the background anyway.
            repeat(10) { ll.addView(createCell(ctx, bgCol)) }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // All three row kinds use one view type, so any holder can be rebound as a data row or
            // a footer row.
            position < data.size -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, true)
            else -> bindHotCold(holder, false)
        }
    }

    private fun bindData(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // One density-independent pixel smaller than the grid text, but never below 6px.
        val issueSizePx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)

        val nums    = item.pl3Numbers
        val sum     = item.pl3Sum
        val sumTail = item.pl3SumTail
        val span    = item.pl3Span

        // ── 判断豹子/对子 ──
        val isBaoZi = nums[0] == nums[1] && nums[1] == nums[2]
        // 对子：找到哪两位相同
        val duiziPos = when {
            // Checked first because three equal digits also satisfy every pair test below.
            isBaoZi              -> null         // 豹子单独处理
            nums[0] == nums[1]   -> setOf(0,1)
            nums[1] == nums[2]   -> setOf(1,2)
            nums[0] == nums[2]   -> setOf(0,2)
            else                 -> null         // 正常
        }
        // With the null returned for triples, this reduces to duiziPos != null, which also makes
        // the !! below non-null.
        val isDuiZi = duiziPos != null && !isBaoZi

        // 期号
        holder.tvIssue.let { tv ->
            fitText(tv, item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }, Color.parseColor("#333333"), issueSizePx, issueColumnWidthPx)
            tv.setBackgroundColor(Color.WHITE)
            tv.setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })
        }

        // ── 三个数字（豹子/对子高亮）──
        holder.tvNums.forEachIndexed { i, tv ->
            tv.text = nums[i].toString()
            // Text colour and background are set on every branch below, so a reused holder never
            // keeps a triple or pair highlight from an earlier row.
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)

            when {
                isBaoZi -> {
                    tv.setTextColor(Color.WHITE)
                    tv.background = cellBg(colorBaoZiBg, i == 0)
                }
                isDuiZi && duiziPos!!.contains(i) -> {
                    tv.setTextColor(Color.WHITE)
                    tv.background = cellBg(colorDuiZiBg, i == 0)
                }
                else -> {
                    tv.setTextColor(Color.BLACK)
                    tv.background = cellBg(Color.WHITE, i == 0)
                }
            }
        }

        // ── 和值 ──
        holder.tvSum.let { tv ->
            fitText(tv, sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, fixedColWidthPx)
            tv.background = cellBg(Color.WHITE, darkLeft = true)
        }

        // ── 百/十/个位 0-9 全量格子（豹子/对子同色高亮）──
        for (pos in 0..2) {
            // pos picks both the zone layout and the posMiss table, so position 0 reads the
            // hundreds digit and so on.
            val layout = holder.gridLayouts[pos]
            val normalBg = ZONE_BG_COLORS[pos]
            for (d in 0..9) {
                // A child that is not a TextView is skipped instead of failing the bind.
                val cell = layout.getChildAt(d) as? TextView ?: continue
                val isLeftBorder  = d == 0
                // Only one cell per position is a hit; for a triple all three zones light up in
                // red, for a pair only the two matching positions turn orange.
                val isHit         = d == nums[pos]
                if (isHit) {
                    when {
                        isBaoZi -> {
                            // 豹子：三个位对应格子均红底
                            applyGridText(cell, d.toString(), Color.WHITE)
                            cell.background = cellBg(colorBaoZiBg, isLeftBorder)
                        }
                        isDuiZi && duiziPos!!.contains(pos) -> {
                            // 对子：相同的两个格子橙底
                            applyGridText(cell, d.toString(), Color.WHITE)
                            cell.background = cellBg(colorDuiZiBg, isLeftBorder)
                        }
                        else -> {
                            applyGridText(cell, d.toString(), Color.BLACK)
                            cell.background = cellBg(normalBg, isLeftBorder)
                        }
                    }
                    // Hit cells are tagged "hit" and all other cells get a null tag, so the tag
                    // always matches the current row.
                    cell.tag = "hit"
                } else {
                    // A zero count never shows because it only occurs on the hit cell, which takes
                    // the branch above.
                    if (showMissCount && posMiss[pos][rowIdx][d] > 0) {
                        applyMissText(cell, posMiss[pos][rowIdx][d].toString(), colorMiss)
                    } else clearCell(cell)
                    cell.tag = null
                    // Background is set after the text so a non-hit cell always loses any earlier
                    // red or orange fill.
                    cell.background = cellBg(normalBg, isLeftBorder)
                }
            }
        }

        // ── 和尾走势格子 ──
        val stLayout = holder.gridLayouts[3]
        // The sum tail zone colours its hit digit with ZONE_COLORS[3] instead of black and has no
        // triple or pair highlight.
        val stBg = ZONE_BG_COLORS[3]; val stZoneColor = ZONE_COLORS[3]
        for (d in 0..9) {
            val cell = stLayout.getChildAt(d) as? TextView ?: continue
            val isLeftBorder = d == 0
            // Exactly one of the ten cells matches when the sum tail lies in 0..9.
            if (d == sumTail) {
                applyGridText(cell, d.toString(), stZoneColor)
                cell.tag = "hit"; cell.background = cellBg(stBg, isLeftBorder)
            } else {
                // 显示趋势遗漏（距该和尾上次开出的期数）
                if (showMissCount && sumTailTrendMiss[rowIdx][d] > 0) {
                    applyMissText(cell, sumTailTrendMiss[rowIdx][d].toString(), colorMiss)
                } else clearCell(cell)
                cell.tag = null; cell.background = cellBg(stBg, isLeftBorder)
            }
        }

        // Sizing here does not go through fitText, so textScaleX is not reset on this view.
        holder.tvSumTail.apply {
            text = sumTail.toString(); setTextColor(Color.parseColor("#00796B"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = cellBg(Color.WHITE, darkLeft = true)
        }
        holder.tvSpan.apply {
            text = span.toString(); setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = cellBg(Color.WHITE, darkLeft = true)
        }

        // ── 跨度走势格子 ──
        val spLayout = holder.gridLayouts[4]
        val spBg = ZONE_BG_COLORS[4]; val spZoneColor = ZONE_COLORS[4]
        // The cell grid uses the clamped value while tvSpan above shows the raw span, so an
        // out-of-range span lights the 0 or 9 cell.
        val spanClamped = span.coerceIn(0, 9)
        for (d in 0..9) {
            val cell = spLayout.getChildAt(d) as? TextView ?: continue
            val isLeftBorder = d == 0
            if (d == spanClamped) {
                applyGridText(cell, d.toString(), spZoneColor)
                cell.tag = "hit"; cell.background = cellBg(spBg, isLeftBorder)
            } else {
                // 显示趋势遗漏（距该跨度上次开出的期数）
                if (showMissCount && spanTrendMiss[rowIdx][d] > 0) {
                    applyMissText(cell, spanTrendMiss[rowIdx][d].toString(), colorMiss)
                } else clearCell(cell)
                cell.tag = null; cell.background = cellBg(spBg, isLeftBorder)
            }
        }
    }

    /**
     * Paints one footer row: hot when isHot is true, else cold, using the matching fields of
     * hotCold.
     */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val labelBg   = Color.parseColor("#FFF8E1")
        val highlightBg = if (isHot) colorHotBg else colorColdBg
        val labelColor = Color.parseColor(if (isHot) "#D32F2F" else "#1976D2")

        holder.tvIssue.apply {
            text = if (isHot) "热" else "冷"
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(labelBg)
            setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })
        }

        // Index i of this array gives the highlighted digit for position i, both in the number
        // columns and in grid zones 0..2.
        val hotCols = if (isHot) hotCold.hotDigits else hotCold.coldDigits
        holder.tvNums.forEachIndexed { i, tv ->
            tv.text = hotCols[i].toString(); tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.background = borderBg(highlightBg)
        }
        // The counts may be longer than one digit, so these go through applyFooterStatText, which
        // shrinks or squeezes them to fit the fixed column.
        applyFooterStatText(
            tv = holder.tvSum,
            text = (if (isHot) hotCold.hotSum else hotCold.coldSum).toString(),
            color = Color.WHITE,
            background = borderBg(highlightBg)
        )
        applyFooterStatText(
            tv = holder.tvSumTail,
            text = (if (isHot) hotCold.hotSumTail else hotCold.coldSumTail).toString(),
            color = Color.WHITE,
            background = borderBg(highlightBg)
        )
        applyFooterStatText(
            tv = holder.tvSpan,
            text = (if (isHot) hotCold.hotSpan else hotCold.coldSpan).toString(),
            color = Color.WHITE,
            background = borderBg(highlightBg)
        )
        val stHL = if (isHot) hotCold.hotSumTailSet else hotCold.coldSumTailSet
        val spHL = if (isHot) hotCold.hotSpanSet    else hotCold.coldSpanSet

        // All five zones are rewritten here so nothing from an earlier data row shows on a footer
        // row.
        for (pos in 0..4) {
            val layout = holder.gridLayouts[pos]
            val normalBg = ZONE_BG_COLORS[pos]
            for (d in 0..9) {
                val cell = layout.getChildAt(d) as? TextView ?: continue
                val isLeftBorder = d == 0
                // Zones 0..2 highlight a single digit each, while zones 3 and 4 may highlight
                // several digits from their sets.
                val isHL = when (pos) {
                    0 -> d == hotCols[0]; 1 -> d == hotCols[1]; 2 -> d == hotCols[2]
                    3 -> stHL.contains(d); 4 -> spHL.contains(d); else -> false
                }
                if (isHL) {
                    applyGridText(cell, d.toString(), Color.WHITE)
                    cell.background = cellBg(highlightBg, isLeftBorder)
                } else {
                    clearCell(cell)
                    cell.background = cellBg(normalBg, isLeftBorder)
                }
                // Footer cells never carry the "hit" tag, even when highlighted.
                cell.tag = null
            }
        }
    }

    private fun applyFooterStatText(
        tv: TextView,
        text: String,
        color: Int,
        background: Drawable,
        sizeFactor: Float = 0.85f
    ) {
        // Resetting before measuring avoids carrying a squeeze over from an earlier bind of this
        // view.
        tv.textScaleX = 1f
        // Example with cellTextSizePx 20 and the default factor: "123" gets 20 × 0.86 × 0.85 =
        // 14.62px, "12" gets 17px, and a single digit keeps the full 20px.
        val targetSize = when {
            text.length >= 4 -> (cellTextSizePx * (0.78f * sizeFactor)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (0.86f * sizeFactor)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, targetSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)

        val paint = Paint().also {
            it.textSize = targetSize
            it.typeface = Typeface.DEFAULT_BOLD
        }
        // Measured with a bold default paint to match the typeface set on the view just above.
        val textWidth = paint.measureText(text)
        val maxWidth = fixedColWidthPx * 0.84f
        // Example: if the text measures 30px in a 30px column, the limit is 25.2px and the scale
        // becomes 0.84; text that fits keeps scale 1.
        tv.textScaleX = if (textWidth > maxWidth && textWidth > 0f) maxWidth / textWidth else 1f
        tv.background = background
    }

    /**
     * The cell layout params expect a horizontal LinearLayout parent, so the ten cells each take
     * one tenth of the zone width.
     */
    private fun createCell(ctx: Context, bg: Int) = TextView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(
            0,                     // width=0，配合weight均等分配空间
            ViewGroup.LayoutParams.MATCH_PARENT,
            1f
        )
        gravity = Gravity.CENTER
        maxLines = 1; isSingleLine = true
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        background = borderBg(bg)
    }

    /**
     * A fill plus a 1px grey stroke; unlike cellBg it never adds the dark left strip.
     */
    private fun borderBg(bg: Int) =
        GradientDrawable().apply { setColor(bg); setStroke(1, Color.parseColor(COLOR_BORDER)) }

    private fun applyGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // The final scale is uniformScaleX whatever the text length, since it is sized for one
        // character.
        tv.textScaleX = uniformScaleX
    }

    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // Half the grid text size, but never below 6px, so miss counts read as secondary to hit
        // digits.
        val missTextSize = (cellTextSizePx * 0.5f).coerceAtLeast(6f)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, missTextSize)
        tv.text = text; tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        // The paint uses the default typeface, matching the NORMAL style set on the view above.
        val textWidth = Paint().apply { textSize = missTextSize }.measureText(text)
        // Example: with cellWidthPx 30 the limit is 23.4px, so a count measuring 26px gets scale
        // 0.9.
        val maxWidth = cellWidthPx * 0.78f
        tv.textScaleX = if (textWidth > maxWidth && textWidth > 0f) maxWidth / textWidth else 1f
    }

    /**
     * Resets text, scale and style but not size or colour; the next applyGridText or applyMissText
     * sets those again.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Without darkLeft it is a plain bordered fill, like borderBg but stroked with colorGrid.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val base = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (!darkLeft) return base
        val dark = GradientDrawable().apply { setColor(colorGridDark) }
        // The bordered layer is inset 1px from the left over the dark layer, so a 1px dark strip
        // shows on the left edge.
        return LayerDrawable(arrayOf(dark, base)).apply {
            setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * 把数字字符串适配到指定列宽内：
     * 超出时通过 textScaleX 把宽度压缩到 columnWidthPx 的 85%，文字大小不变。
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f  // 重置缩放，避免 RecyclerView 复用时累积
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
        // The paint keeps the default typeface, so this width can differ from the view's own
        // rendering, which may be bold.
        val paint = Paint().also { it.textSize = sizePx }
        val textW = paint.measureText(text)
        val maxW  = columnWidthPx * 0.85f
        // The text size stays at sizePx; only horizontal scale changes, and text that fits keeps
        // the scale of 1 set above.
        if (textW > maxW && textW > 0f) tv.textScaleX = maxW / textW
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting delays the callback to a later pass of the main thread's message loop, after the
        // attach call itself has returned.
        rv.post { onDataChanged() }
    }
}

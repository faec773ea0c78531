/*
 * Draws a lottery-style trend table in a RecyclerView, with one row per draw and two summary rows
 * after the last draw, one for hot values and one for cold values. The constructor measures text
 * once and scans the whole list once, building running miss counts and per-digit totals that every
 * later bind reads by row index. Row views are built once with fixed-width columns and four groups
 * of ten equal cells. Each bind then goes back through those cells by index, resetting text,
 * scale, tag and background, because recycled rows still carry the state of their previous row.
 * Small helpers measure strings with a Paint and narrow textScaleX so that numbers fit their
 * cells.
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
 * The miss and frequency tables are filled from data during construction. Binds index them by row
 * position, so they describe the list as it was when the adapter was created.
 */
class Pl3Style3Adapter(
    private val data: List<PlData>,
    private val hotCold: HotColdPl3S3,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val fixedColWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl3Style3Adapter.ViewHolder>() {

    /**
     * Values for the two summary rows. bindHotCold reads indices 0 to 2 of hotDigits and
     * coldDigits, so each array needs at least three entries.
     */
    data class HotColdPl3S3(
        val hotDigits: IntArray,
        val coldDigits: IntArray,
        val hotSumTailSet: Set<Int>,
        val coldSumTailSet: Set<Int>,
        val hotSum: Int,
        val coldSum: Int,
        val hotSumTail: Int,
        val coldSumTail: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )

    companion object {
        private const val COLOR_BORDER = "#CCCCCC"
        /**
         * Indexed by grid group: 0 to 2 are the three digit positions and 3 is the sum-tail trend.
         * bindData uses entry 3 as the text colour of the sum-tail hit.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#333333"),
            Color.parseColor("#333333"),
            Color.parseColor("#333333"),
            Color.parseColor("#00796B")
        )
        /**
         * Cell fill for each grid group, used when cells are created and again on every bind.
         * Group 1 is tinted so the middle position stands out.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E0F2F1")
        )
    }

    /**
     * Stroke colour for cellBg. The darker colour on the next line is the 1px strip drawn at the
     * left edge of column groups.
     */
    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")
    /**
     * Fill for all three digits when they are equal; the next colour fills only the repeated
     * digits of a pair.
     */
    private val colorBaoZiBg = Color.parseColor("#D32F2F")
    private val colorDuiZiBg = Color.parseColor("#FF6D00")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorMiss = Color.parseColor("#CCCCCC")

    /**
     * Horizontal text scale applied to every hit digit in the grids, so a single digit takes about
     * 95% of the cell width whatever the font size.
     */
    private val uniformScaleX: Float

    // 预计算遗漏值
    private val posMiss: Array<Array<IntArray>>
    /**
     * Indexed [row][digit]: rows since the sum tail last equalled that digit, counted up to and
     * including that row.
     */
    private val sumTailTrendMiss: Array<IntArray>

    /**
     * Indexed [position][digit]: how many rows have that digit at that position. sumTailFreq below
     * is the same count for the sum tail. Both are all zeros when data is empty.
     */
    private val posFreq: Array<IntArray>
    private val sumTailFreq: IntArray

    /**
     * uniformScaleX has to be set before use, and the miss arrays must be allocated before
     * computeMissCounts writes into them, which is why the steps run in this order.
     */
    init {
        val p = Paint()
        p.textSize = cellTextSizePx
        p.typeface = Typeface.DEFAULT_BOLD
        val singleW = p.measureText("0")
        val targetW = cellWidthPx * 0.95f
        // Example: a cell 20px wide gives a target of 19px. If "0" measures 10px, the scale is
        // 1.9. The clamp keeps extreme ratios within 0.3 to 2.0, and a zero width gives Infinity,
        // which clamps to 2.0.
        uniformScaleX = (targetW / singleW).coerceIn(0.3f, 2.0f)

        // Indexed [position][row][digit], matching how bindData reads it.
        posMiss = Array(3) { Array(data.size) { IntArray(10) } }
        sumTailTrendMiss = Array(data.size) { IntArray(10) }
        computeMissCounts()

        posFreq = Array(3) { pos ->
            IntArray(10) { d -> data.count { it.pl3Numbers[pos] == d } }
        }
        sumTailFreq = IntArray(10) { d -> data.count { it.pl3SumTail == d } }
    }

    /**
     * Goes through the rows in list order with one counter per digit. The counter resets to 0 on a
     * hit and otherwise goes up by one. Example: position 0 holding 5, 3, 7, 5 gives digit 5 the
     * counts 0, 1, 2, 0. A digit that has not yet appeared counts 1, 2, 3 from the first row.
     */
    private fun computeMissCounts() {
        for (p in 0..2) {
            for (d in 0..9) {
                var miss = 0
                for (i in data.indices) {
                    if (data[i].pl3Numbers[p] == d) miss = 0 else miss++
                    posMiss[p][i][d] = miss
                }
            }
        }
        // The same running count, applied to the sum tail of each row.
        for (d in 0..9) {
            var miss = 0
            for (i in data.indices) {
                if (data[i].pl3SumTail == d) miss = 0 else miss++
                sumTailTrendMiss[i][d] = miss
            }
        }
    }

    /**
     * Two extra rows follow the draws: the hot summary at position data.size and the cold summary
     * at data.size + 1.
     */
    override fun getItemCount(): Int = data.size + 2

    /**
     * Every row uses the same layout. The fixed columns get explicit widths with weight 0, and the
     * four grids get width 0 with weight 10, so they split the remaining width equally.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pl3_style3_trend, parent, false)
        
        // Every row is forced to the same height in pixels.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)
        
        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueColumnWidthPx
            weight = 0f
        }
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        val numFixedIds = intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3)
        for (id in numFixedIds) {
            val tv = view.findViewById<TextView>(id)
            (tv.layoutParams as LinearLayout.LayoutParams).apply {
                width = fixedColWidthPx
                weight = 0f
            }
            tv.gravity = Gravity.CENTER
            tv.maxLines = 1
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
            // This is only the starting look; each bind replaces the background.
            tv.background = borderBg(Color.WHITE)
        }

        val tvSum = view.findViewById<TextView>(R.id.tvSum)
        (tvSum.layoutParams as LinearLayout.LayoutParams).apply {
            width = fixedColWidthPx
            weight = 0f
        }
        tvSum.gravity = Gravity.CENTER
        tvSum.maxLines = 1
        tvSum.includeFontPadding = false
        tvSum.setPadding(0, 0, 0, 0)
        tvSum.background = borderBg(Color.parseColor("#FFF3E0"))

        val tvSumTail = view.findViewById<TextView>(R.id.tvSumTail)
        (tvSumTail.layoutParams as LinearLayout.LayoutParams).apply {
            width = fixedColWidthPx
            weight = 0f
        }
        tvSumTail.gravity = Gravity.CENTER
        tvSumTail.maxLines = 1
        tvSumTail.includeFontPadding = false
        tvSumTail.setPadding(0, 0, 0, 0)
        tvSumTail.background = borderBg(Color.parseColor("#E0F2F1"))

        val tvSpan = view.findViewById<TextView>(R.id.tvSpan)
        (tvSpan.layoutParams as LinearLayout.LayoutParams).apply {
            width = fixedColWidthPx
            weight = 0f
        }
        tvSpan.gravity = Gravity.CENTER
        tvSpan.maxLines = 1
        tvSpan.includeFontPadding = false
        tvSpan.setPadding(0, 0, 0, 0)
        tvSpan.background = borderBg(Color.parseColor("#E8F5E9"))

        val ctx = parent.context
        val gridLayoutIds = intArrayOf(R.id.layoutBai, R.id.layoutShi, R.id.layoutGe, R.id.layoutSumTailTrend)
        for ((gIdx, gId) in gridLayoutIds.withIndex()) {
            val gl = view.findViewById<LinearLayout>(gId)
            (gl.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 10f
            }
            // Removes any children the layout brings, so each grid holds exactly ten cells. Binds
            // reach them by index 0 to 9.
            gl.removeAllViews()
            repeat(10) {
                gl.addView(createCell(ctx, ZONE_BG_COLORS[gIdx]))
            }
        }

        return ViewHolder(view)
    }

    /**
     * Draw rows come first. The next index is the hot row and the last index is the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < data.size) {
            val dataIdx = position
            bindData(holder, data[dataIdx], dataIdx)
        } else if (position == data.size) {
            bindHotCold(holder, isHot = true)
        } else {
            bindHotCold(holder, isHot = false)
        }
    }

    private fun bindData(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue text is one dp smaller than the cells, and never below 6px.
        val issueSize = (cellTextSizePx - 1f * density).coerceAtLeast(6f)
        
        val nums = item.pl3Numbers
        val sum = item.pl3Sum
        val sumTail = item.pl3SumTail
        val span = item.pl3Span

        // Example: 3,5,3 marks positions 0 and 2 as a pair. 4,4,4 is a triple; dupPos is filled
        // but isPair stays false, so the triple colour wins.
        val isTriple = nums[0] == nums[1] && nums[1] == nums[2]
        val dupPos = mutableMapOf<Int, Boolean>()
        if (nums[0] == nums[1]) { dupPos[0] = true; dupPos[1] = true }
        if (nums[1] == nums[2]) { dupPos[1] = true; dupPos[2] = true }
        if (nums[0] == nums[2]) { dupPos[0] = true; dupPos[2] = true }
        val isPair = dupPos.isNotEmpty() && !isTriple

        // Shows only the last three characters with leading zeros removed. An issue ending in 007
        // shows as 7, and one ending in 000 shows as 0.
        val issueStr = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
        holder.tvIssue.apply {
            fitText(this, issueStr, Color.parseColor("#333333"), issueSize, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            // The grey ring goes on as a foreground, so the border is drawn over the plain
            // background colour.
            val ring = GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) }
            setSafeForeground(this, ring)
        }

        for (i in 0..2) {
            val tv = holder.tvNums[i]
            tv.text = nums[i].toString()
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            if (isTriple) {
                tv.setTextColor(Color.WHITE)
                // Only the first digit column gets the dark left edge, which separates it from the
                // issue column.
                tv.background = cellBg(colorBaoZiBg, i == 0)
            } else if (isPair && dupPos.containsKey(i)) {
                tv.setTextColor(Color.WHITE)
                tv.background = cellBg(colorDuiZiBg, i == 0)
            } else {
                tv.setTextColor(Color.BLACK)
                tv.background = cellBg(Color.WHITE, i == 0)
            }
        }

        holder.tvSum.apply {
            fitText(this, sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, fixedColWidthPx)
            background = cellBg(Color.WHITE, true)
        }

        // g is both the grid index and the position within nums that the grid charts.
        for (g in 0..2) {
            val gl = holder.gridLayouts[g]
            val zoneBg = ZONE_BG_COLORS[g]
            val zoneVal = g 
            for (di in 0..9) {
                // Children that are not TextViews are skipped rather than causing a failure.
                val cell = gl.getChildAt(di) as? TextView ?: continue
                val isLeft = (di == 0)
                val isHit = (di == nums[zoneVal])
                
                if (isHit) {
                    if (isTriple) {
                        applyGridText(cell, di.toString(), Color.WHITE)
                        cell.background = cellBg(colorBaoZiBg, isLeft)
                    } else if (isPair && dupPos.containsKey(g)) {
                        applyGridText(cell, di.toString(), Color.WHITE)
                        cell.background = cellBg(colorDuiZiBg, isLeft)
                    } else {
                        applyGridText(cell, di.toString(), Color.BLACK)
                        cell.background = cellBg(zoneBg, isLeft)
                    }
                    // Tags are written on every bind, both hit and miss, so a recycled cell never
                    // keeps the mark from another row.
                    cell.tag = "hit"
                } else {
                    // A hit cell always has a miss of 0 and takes the branch above, so this only
                    // shows gaps of 1 or more, and only when showMissCount is on.
                    if (showMissCount && posMiss[zoneVal][rowIdx][di] > 0) {
                        applyMissText(cell, posMiss[zoneVal][rowIdx][di].toString(), colorMiss)
                    } else {
                        clearCell(cell)
                    }
                    cell.tag = null
                    // The fill is reset even on empty cells, because a recycled cell may still
                    // hold a triple or pair colour.
                    cell.background = cellBg(zoneBg, isLeft)
                }
            }
        }

        // Group 3 charts the sum tail with one colour and no triple or pair logic.
        val gTrend = holder.gridLayouts[3]
        val zoneTrendBg = ZONE_BG_COLORS[3]
        val zoneTrendColor = ZONE_COLORS[3]
        for (di in 0..9) {
            val cell = gTrend.getChildAt(di) as? TextView ?: continue
            val isLeft = (di == 0)
            if (di == sumTail) {
                applyGridText(cell, di.toString(), zoneTrendColor)
                cell.tag = "hit"
                cell.background = cellBg(zoneTrendBg, isLeft)
            } else {
                if (showMissCount && sumTailTrendMiss[rowIdx][di] > 0) {
                    applyMissText(cell, sumTailTrendMiss[rowIdx][di].toString(), colorMiss)
                } else {
                    clearCell(cell)
                }
                cell.tag = null
                cell.background = cellBg(zoneTrendBg, isLeft)
            }
        }

        holder.tvSumTail.apply {
            text = sumTail.toString()
            setTextColor(Color.parseColor("#00796B"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = cellBg(Color.WHITE, true)
        }
        holder.tvSpan.apply {
            text = span.toString()
            setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = cellBg(Color.WHITE, true)
        }
    }

    /**
     * The hot row shows the totals for each digit over all rows. The cold row shows the miss
     * counts of the last row, meaning how long each digit has been absent as of the end of the
     * list.
     */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val indicatorBg = Color.parseColor("#FFF8E1")
        val indicatorColor = if (isHot) colorHotBg else colorColdBg
        val indicatorTextColor = if (isHot) Color.parseColor("#D32F2F") else Color.parseColor("#1976D2")

        holder.tvIssue.apply {
            text = if (isHot) "热" else "冷"
            setTextColor(indicatorTextColor)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(indicatorBg)
            val ring = GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) }
            setSafeForeground(this, ring)
        }

        val digits = if (isHot) hotCold.hotDigits else hotCold.coldDigits
        for (i in 0..2) {
            val tv = holder.tvNums[i]
            tv.text = digits[i].toString()
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            // Summary digits use a plain bordered fill in the hot or cold colour, without the dark
            // left edge of draw rows.
            tv.background = borderBg(indicatorColor)
        }

        applyFooterStatText(holder.tvSum, (if (isHot) hotCold.hotSum else hotCold.coldSum).toString(), Color.WHITE, borderBg(indicatorColor))
        applyFooterStatText(holder.tvSumTail, (if (isHot) hotCold.hotSumTail else hotCold.coldSumTail).toString(), Color.WHITE, borderBg(indicatorColor))
        applyFooterStatText(holder.tvSpan, (if (isHot) hotCold.hotSpan else hotCold.coldSpan).toString(), Color.WHITE, borderBg(indicatorColor))

        val lastMissRow = data.size - 1
        val numColor = if (isHot) Color.parseColor("#FF6D00") else Color.parseColor("#0288D1")
        for (g in 0..3) {
            val gl = holder.gridLayouts[g]
            val bg = ZONE_BG_COLORS[g]
            for (di in 0..9) {
                val cell = gl.getChildAt(di) as? TextView ?: continue
                val isLeft = (di == 0)
                val count = if (isHot) {
                    if (g == 3) { if (sumTailFreq.isNotEmpty()) sumTailFreq[di] else 0 } else posFreq[g][di]
                } else {
                    // An empty list gives lastMissRow -1, which is read as 0 instead of indexing
                    // out of range.
                    if (lastMissRow < 0) 0 else if (g == 3) sumTailTrendMiss[lastMissRow][di] else posMiss[g][lastMissRow][di]
                }
                
                cell.background = cellBg(bg, isLeft)
                applyCountText(cell, count, numColor)
                cell.tag = null
            }
        }
    }

    /**
     * Picks a size tier by text length, then narrows the text if it is still too wide. Example
     * with cellTextSizePx 20 and the default factor: 3 characters get 14.62px, 2 characters get
     * 17px, and 1 character keeps the full 20px.
     */
    private fun applyFooterStatText(
        tv: TextView,
        text: String,
        color: Int,
        background: Drawable,
        sizeFactor: Float = 0.85f
    ) {
        tv.textScaleX = 1f
        val scaledTextSize = when {
            text.length >= 4 -> (cellTextSizePx * (0.78f * sizeFactor)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (0.86f * sizeFactor)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val p = Paint().apply {
            textSize = scaledTextSize
            typeface = Typeface.DEFAULT_BOLD
        }
        val textW = p.measureText(text)
        val allowedW = fixedColWidthPx * 0.84f
        // Narrows only when the measured width is over 84% of the column. Otherwise the scale goes
        // back to 1.
        tv.textScaleX = if (textW > allowedW && textW > 0f) allowedW / textW else 1f
        tv.background = background
    }

    /**
     * Width 0 with weight 1 makes the ten cells split their grid evenly.
     */
    private fun createCell(ctx: Context, bg: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    /**
     * A 1px border in COLOR_BORDER around a solid fill. It has no dark left edge, unlike cellBg.
     */
    private fun borderBg(bg: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(bg)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    /**
     * Every hit digit gets the same precomputed scale, so hits look equally wide in all grids.
     */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    private fun applyCountText(tv: TextView, count: Int, color: Int) {
        tv.textScaleX = 1f
        val text = count.toString()
        // Counts of 10 or more use a smaller font than single digits, and both sizes have a floor
        // of 6px.
        val textSize = if (count >= 10) (cellTextSizePx * 0.72f).coerceAtLeast(6f)
        else (cellTextSizePx * 0.88f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val p = Paint()
        p.textSize = textSize
        val textW = p.measureText(text)
        // Narrowing starts once the text would take more than 88% of the cell width.
        val allowedW = cellWidthPx * 0.88f
        tv.textScaleX = if (textW > allowedW && textW > 0f) allowedW / textW else 1f
    }

    /**
     * Miss counts are drawn at half size and normal weight, so they stay fainter than hits.
     */
    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        val textSize = (cellTextSizePx * 0.50f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        val p = Paint()
        p.textSize = textSize
        val textW = p.measureText(text)
        val allowedW = cellWidthPx * 0.78f
        tv.textScaleX = if (textW > allowedW && textW > 0f) allowedW / textW else 1f
    }

    /**
     * Only the text, scale and weight are reset. Size and colour are left, since any later text
     * helper sets them again.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * With darkLeft, a dark fill sits under the normal drawable, and the normal drawable is inset
     * 1px from the left. That leaves a 1px dark strip along the left edge, marking where a column
     * group starts.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val base = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return base
        val dark = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(dark, base)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * Example: a 60px column allows 51px, so text measuring 68px is narrowed to a scale of 0.75.
     * Text that fits keeps the scale of 1 set at the start.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val p = Paint().apply { textSize = sizePx }
        val textW = p.measureText(text)
        val allowedW = columnWidthPx * 0.85f
        if (textW > allowedW && textW > 0f) {
            tv.textScaleX = allowedW / textW
        }
    }

    /**
     * Views are looked up once per row. The order of gridLayouts gives the group indices 0 to 3
     * that are used with the zone colours and the miss tables.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNums = arrayOf<TextView>(view.findViewById(R.id.tvNum1), view.findViewById(R.id.tvNum2), view.findViewById(R.id.tvNum3))
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSumTail: TextView = view.findViewById(R.id.tvSumTail)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val gridLayouts = arrayOf<LinearLayout>(
            view.findViewById(R.id.layoutBai),
            view.findViewById(R.id.layoutShi),
            view.findViewById(R.id.layoutGe),
            view.findViewById(R.id.layoutSumTailTrend)
        )
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posted to the view's queue, so the callback runs after attachment has finished rather
        // than during it.
        rv.post { onDataChanged() }
    }
}

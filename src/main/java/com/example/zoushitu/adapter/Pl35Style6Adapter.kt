/*
 * Renders a lottery trend chart as RecyclerView rows: each PlData becomes one data row, and two
 * extra rows at the end show the hot list and then the cold list. For the first three digits and
 * for all five, each row shows a digit-distribution strip, the sum, the span, small:big and
 * odd:even counts, and a span-distribution strip; the first three digits also get a pattern strip,
 * and all five get a sum-tail strip. onCreateViewHolder fixes column widths and fills every strip
 * with plain TextView cells, and onBindViewHolder sends each position to bindDataRow or
 * bindHotColdRow. Both bind paths restyle every cell through applyHitCell, clearCell and cellBg,
 * and shrink text that is too wide through textScaleX. Because holders are recycled between data
 * rows and hot/cold rows, each bind path must reset every property the other path sets.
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
 * 走势图 Style-6 风格 RecyclerView Adapter —— 排列三+排列五分列展示
 *
 * 前 dataList.size 行为开奖数据行，最后两行依次为热号行、冷号行。
 */
class Pl35Style6Adapter(
    private val context: Context,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numContainerWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val onDataChanged: () -> Unit = {}
) : RecyclerView.Adapter<Pl35Style6Adapter.ViewHolder>() {

    // Rows shown in adapter order; submitList replaces them all at once. bindDataRow reads
    // numbers[0..4] and uses each digit as an index into 10-slot arrays, so every item needs at
    // least five digits in 0..9.
    private var dataList = mutableListOf<PlData>()
    // Text colour for a digit that repeats within its group, both in the number cells and in the
    // distribution strips.
    private val pairColor = "#D32F2F".toColorInt()
    private val normalColor = "#333333".toColorInt()
    // Every cell gets a 1px stroke in this colour.
    private val colorGrid = "#E8E8E8".toColorInt()
    // When darkLeft is set, this colour shows as a 1px strip on the cell's left edge, marking
    // where a column group starts.
    private val colorGridDark = "#333333".toColorInt()
    // Fill for distribution cells that have no hit in data rows.
    private val distEmptyBg = "#F5F5F5".toColorInt()

    // 颜色常量
    private val colorHotBg = "#FF6D00".toColorInt()
    // Whole-row fill colour for the cold row; colorHotBg is the hot row's counterpart.
    private val colorColdBg = "#0288D1".toColorInt()
    private val colorPl3Span = "#1565C0".toColorInt()
    // Fully transparent. It is used as the hit-cell fill in the span and sum-tail strips of data
    // rows, so only the grid stroke and the text set those hits apart.
    private val colorPl3SpanBg = "#00000000".toColorInt()
    private val colorPl5Span = "#7B1FA2".toColorInt()
    private val colorPl5SpanBg = "#00000000".toColorInt()
    private val colorSumTail = "#E65100".toColorInt()
    private val colorSumTailBg = "#00000000".toColorInt()
    // Pattern colours: colorGroup6 for three distinct digits, colorGroup3 for exactly two distinct
    // digits, colorBaoZi for all three equal.
    private val colorGroup6 = "#388E3C".toColorInt()
    private val colorGroup3 = "#E65100".toColorInt()
    private val colorBaoZi = "#D32F2F".toColorInt()

    // 热冷
    private var hotNumbers: List<Int> = emptyList()
    private var coldNumbers: List<Int> = emptyList()

    // 统一 scaleX
    private val uniformScaleX: Float
    // Text size for the issue column and the hot/cold labels.
    private val issueSizePx: Float

    // Sizes bold text once, so every digit cell shares one horizontal scale. Example: a cell 20px
    // wide gives a target of 19px; if "0" measures 12px, 19/12≈1.58 is clamped to 1.5. A scale
    // below 1 squeezes text into narrow cells.
    init {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val singleW = p.measureText("0")
        val targetW = cellWidthPx * 0.95f
        uniformScaleX = (targetW / singleW).coerceIn(0.25f, 1.5f)
        val density = context.resources.displayMetrics.density
        // The issue text is 1dp smaller than cell text, but never below 6px. Example: 14px at
        // density 2 gives 12px.
        issueSizePx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)
    }

    // Only stores the lists and notifies nothing. The hot and cold rows change on screen only when
    // they are next bound, for example after submitList.
    fun setHotCold(hot: List<Int>, cold: List<Int>) {
        hotNumbers = hot; coldNumbers = cold
    }

    // Redraws everything, including the two footer rows, so they pick up whatever hot/cold lists
    // are current.
    fun submitList(list: List<PlData>) {
        dataList.clear(); dataList.addAll(list); notifyDataSetChanged()
    }

    // The two extra positions are the hot and cold rows, so an empty data list still shows two
    // rows.
    override fun getItemCount(): Int = dataList.size + 2

    // All rows use one layout and one view type, so any holder may be rebound as either a data row
    // or a hot/cold row.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pl35_style6_row, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )
        // 期号列（显示期号后两位，最多两位数字）
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = issueColumnWidthPx; weight = 0f }
            // Font padding and view padding are removed so the text fits the fixed row height.
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        // 号码容器
        (view.findViewById<LinearLayout>(R.id.layoutNums).layoutParams as LinearLayout.LayoutParams).apply {
            // A fixed width with weight 0 keeps this column the same width in every row, so the
            // columns line up vertically.
            width = numContainerWidthPx; weight = 0f
        }
        // 号码单元格
        for (id in intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5)) {
            view.findViewById<TextView>(id).apply {
                // These five cells are filled in numbers order through ViewHolder.numViews.
                gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0)
            }
        }
        // 排列三与排列五的统计列统一使用固定列宽
        val fixedColIds = intArrayOf(
            R.id.tvSum, R.id.tvSpan, R.id.tvPl3SmallBig, R.id.tvPl3OddEven,
            R.id.tvPl5Sum, R.id.tvPl5Span, R.id.tvPl5SmallBig, R.id.tvPl5OddEven
        )
        // All eight statistic columns share sumSpanColumnWidthPx, which fitText and
        // applyFooterStatText also use as the width limit for their text.
        for (id in fixedColIds) {
            view.findViewById<TextView>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply { width = sumSpanColumnWidthPx; weight = 0f }
                includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
            }
        }
        // 分布区域：按权重均分剩余宽度，各放 0-9 共 10 个单元格
        for (id in intArrayOf(R.id.layoutDist, R.id.layoutPl3SpanDist, R.id.layoutPl5Dist, R.id.layoutPl5SpanDist, R.id.layoutSumTail)) {
            // Width 0 with weight 1 splits the leftover row width evenly among the five strips.
            val layout = view.findViewById<LinearLayout>(id)
            (layout.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
            // Removing first guarantees exactly 10 children, so child index i stands for digit i
            // (or span i, or tail i) during binding.
            layout.removeAllViews()
            // Each strip gets 10 cells, one for each value 0 to 9.
            repeat(10) { layout.addView(makeCell(parent.context)) }
        }
        // 排列三型态单元格
        val pl3Pattern = view.findViewById<LinearLayout>(R.id.layoutPl3Pattern)
        (pl3Pattern.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
        pl3Pattern.removeAllViews()
        // Three pattern cells: index 0 is group six, 1 is group three, 2 is the all-equal case.
        repeat(3) { pl3Pattern.addView(makeCell(parent.context)) }
        return ViewHolder(view)
    }

    // With n data rows, positions 0..n-1 are data, position n is the hot row and n+1 is the cold
    // row.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < dataList.size) {
            bindDataRow(holder, dataList[position], position)
        } else if (position == dataList.size) {
            bindHotColdRow(holder, true)
        } else {
            bindHotColdRow(holder, false)
        }
    }

    // ==================== 数据行（排列三+排列五 全列） ====================
    private fun bindDataRow(holder: ViewHolder, item: PlData, rowIdx: Int) {
        // Only the first three digits feed the 排列三 statistics; all five feed the 排列五 ones.
        val nums = item.numbers      // 5 位号码，前 3 位为排列三
        val front3 = intArrayOf(nums[0], nums[1], nums[2])

        // 期号列（显示期号后两位，最多两位数字）
        holder.tvIssueNo.apply {
            // Takes the last two characters, strips leading zeros, and falls back to "0".
            // Examples: "…105" gives "05", then "5"; "…100" gives "00", then "", then "0".
            val displayIssue = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
            fitText(this, displayIssue, "#333333".toColorInt(), issueSizePx, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            // A 1px border is drawn as the foreground over the white fill. bindHotColdRow removes
            // it, so both paths must set it.
            setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, "#AAAAAA".toColorInt()) })
        }

        // === 号码行（背景白色，前3位有对子时标红）===
        val hasPair3 = hasPairInFront3(nums)
        // Only the first three cells turn red when any two of the first three digits match.
        holder.numViews.forEachIndexed { i, tv ->
            val color = if (i < 3 && hasPair3) pairColor else normalColor
            // textScaleX is reset before the size and text change and then set to the shared
            // scale, so no leftover scale from another bind stays on the view.
            tv.textScaleX = 1.0f
            tv.text = nums[i].toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(color)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            // Only the first number cell gets the dark left edge, which separates the numbers from
            // the issue column.
            tv.background = cellBg("#FFFFFF".toColorInt(), i == 0)
        }

        // 排列三数字分布（填前3位）
        val pl3Count = IntArray(10)
        // Counts how often each digit appears. Example: 3,3,7 gives count[3]=2, so 3 is a repeat
        // and its cell uses pairColor.
        for (i in 0 until 3) pl3Count[nums[i]]++
        val pl3Repeats = (0..9).filter { pl3Count[it] > 1 }.toSet()
        for (i in 0 until 10) {
            // Any child that is not a TextView is skipped, not cast.
            val tv = holder.layoutDist.getChildAt(i) as? TextView ?: continue
            // The first cell of each strip gets the dark left edge.
            val isFisrt = i == 0
            when {
                pl3Count[i] > 0 -> {
                    val color = if (i in pl3Repeats) pairColor else normalColor
                    applyHitCell(tv, i.toString(), color, Color.WHITE, isFisrt)
                }
                else -> clearCell(tv, distEmptyBg, isFisrt)
            }
        }

        // 排列三和值
        val pl3Sum = front3.sum()
        holder.tvSum.apply {
            fitText(this, "$pl3Sum", "#FF6D00".toColorInt(), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
            background = cellBg("#FFFFFF".toColorInt(), true)
        }

        // 排列三跨度
        val pl3Max = front3.max()
        val pl3Min = front3.min()
        // Example: 2,9,5 gives 9−2 = 7, so cell 7 of the span strip lights up.
        val pl3Span = pl3Max - pl3Min
        holder.tvSpan.apply {
            text = pl3Span.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor("#388E3C".toColorInt())
            setTypeface(null, Typeface.BOLD)
            background = cellBg("#E8F5E9".toColorInt(), true)
        }

        // 排列三大小(0-4:5-9)
        val pl3Small = front3.count { it in 0..4 }
        val pl3Big = 3 - pl3Small
        holder.tvPl3SmallBig.apply {
            fitText(this, "$pl3Small:$pl3Big", "#388E3C".toColorInt(), cellTextSizePx * 0.75f, sumSpanColumnWidthPx)
            background = cellBg("#FFFFFF".toColorInt(), true)
        }

        // 排列三奇偶(单:双)
        val pl3Odd = front3.count { it % 2 == 1 }
        val pl3Even = 3 - pl3Odd
        holder.tvPl3OddEven.apply {
            fitText(this, "$pl3Odd:$pl3Even", "#1976D2".toColorInt(), cellTextSizePx * 0.75f, sumSpanColumnWidthPx)
            background = cellBg("#FFFFFF".toColorInt(), true)
        }

        // 排列三型态（前3位）
        val uniques3 = front3.toSet().size
        for (i in 0 until 3) {
            val tv = holder.layoutPl3Pattern.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            when {
                uniques3 == 3 && i == 0 -> applyHitCell(tv, "六", colorGroup6, Color.WHITE, isFirst)
                uniques3 == 2 && i == 1 -> applyHitCell(tv, "三", colorGroup3, Color.WHITE, isFirst)
                uniques3 == 1 && i == 2 -> applyHitCell(tv, "豹", colorBaoZi, Color.WHITE, isFirst)
                else -> clearCell(tv, Color.WHITE, isFirst)
            }
        }

        // 排列三跨度分布
        for (i in 0 until 10) {
            val tv = holder.layoutPl3SpanDist.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            // Only the cell whose index equals the span lights up; every other cell in the strip
            // is cleared.
            if (i == pl3Span) applyHitCell(tv, i.toString(), Color.BLACK, colorPl5SpanBg, isFirst)
            else clearCell(tv, Color.WHITE, isFirst)
        }

        // === 排列五数字分布（5位）===
        val pl5Count = IntArray(10)
        // Repeats across all five digits are coloured the same way as in the three-digit strip.
        for (i in 0 until 5) pl5Count[nums[i]]++
        val pl5Repeats = (0..9).filter { pl5Count[it] > 1 }.toSet()
        for (i in 0 until 10) {
            val tv = holder.layoutPl5Dist.getChildAt(i) as? TextView ?: continue
            val isFisrt = i == 0
            when {
                pl5Count[i] > 0 -> {
                    val color = if (i in pl5Repeats) pairColor else normalColor
                    applyHitCell(tv, i.toString(), color, Color.WHITE, isFisrt)
                }
                else -> clearCell(tv, distEmptyBg, isFisrt)
            }
        }

        // 排列五和值
        val pl5Sum = nums.sum()
        holder.tvPl5Sum.apply {
            fitText(this, "$pl5Sum", "#FF6D00".toColorInt(), cellTextSizePx * 0.75f, sumSpanColumnWidthPx)
            background = cellBg("#FFFFFF".toColorInt(), true)
        }

        // 排列五跨度
        val pl5Max = nums.max()
        val pl5Min = nums.min()
        val pl5Span = pl5Max - pl5Min
        holder.tvPl5Span.apply {
            fitText(this, "$pl5Span", "#388E3C".toColorInt(), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
            background = cellBg("#E8F5E9".toColorInt(), true)
        }

        // 排列五大小(0-4:5-9)
        val pl5Small = nums.count { it in 0..4 }
        val pl5Big = 5 - pl5Small
        holder.tvPl5SmallBig.apply {
            fitText(this, "$pl5Small:$pl5Big", "#388E3C".toColorInt(), cellTextSizePx * 0.75f, sumSpanColumnWidthPx)
            background = cellBg("#FFFFFF".toColorInt(), true)
        }

        // 排列五奇偶(单:双)
        val pl5Odd = nums.count { it % 2 == 1 }
        val pl5Even = 5 - pl5Odd
        holder.tvPl5OddEven.apply {
            fitText(this, "$pl5Odd:$pl5Even", "#1976D2".toColorInt(), cellTextSizePx * 0.75f, sumSpanColumnWidthPx)
            background = cellBg("#FFFFFF".toColorInt(), true)
        }

        // 排列五跨度分布
        for (i in 0 until 10) {
            val tv = holder.layoutPl5SpanDist.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            if (i == pl5Span) applyHitCell(tv, i.toString(), Color.BLACK, colorPl5SpanBg, isFirst)
            else clearCell(tv, Color.WHITE, isFirst)
        }

        // === 和值尾数分布（背景白色）===
        val sumTail = pl5Sum % 10
        for (i in 0 until 10) {
            val tv = holder.layoutSumTail.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            if (i == sumTail) applyHitCell(tv, i.toString(), Color.BLACK, colorPl5SpanBg, isFirst)
            else clearCell(tv, Color.WHITE, isFirst)
        }
    }

    // ==================== 热/冷行 ====================
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        // Hot and cold rows share this code; isHot picks the label, the list and the colours.
        val label = if (isHot) "热" else "冷"
        val nums = if (isHot) hotNumbers else coldNumbers
        val rowBg = if (isHot) colorHotBg else colorColdBg
        val labelColor = if (isHot) "#D32F2F".toColorInt() else "#1976D2".toColorInt()
        val emptyBg = "#FFF8E1".toColorInt()

        // 期号列：去掉前景描边
        holder.tvIssueNo.apply {
            text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)
            setTextColor(labelColor); setTypeface(null, Typeface.BOLD)
            background = cellBg(emptyBg)
            // Removes the border foreground that bindDataRow adds, so a recycled holder does not
            // keep it.
            setSafeForeground(null)
        }

        // 号码行
        holder.numViews.forEachIndexed { i, tv ->
            tv.textScaleX = 1.0f
            // Positions beyond the list's length show "-".
            val v = nums.getOrNull(i)?.toString() ?: "-"
            tv.text = v; tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(Color.WHITE); tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(rowBg, i == 0)
        }

        // 排列三区域（前3位）
        val pl3Nums = nums.take(3).toSet()
        for (i in 0 until 10) {
            val tv = holder.layoutDist.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            if (i in pl3Nums) applyHitCell(tv, i.toString(), Color.WHITE, rowBg, isFirst)
            else clearCell(tv, emptyBg, isFirst)
        }

        // 排列三统计（用前3位）
        val pl3Stats = List(3) { nums.getOrElse(it) { 0 } }
        applyFooterStatText(holder.tvSum, pl3Stats.sum().toString(), cellBg(rowBg, true))

        val pl3Max = pl3Stats.max(); val pl3Min = pl3Stats.min()
        applyFooterStatText(holder.tvSpan, (pl3Max - pl3Min).toString(), cellBg(rowBg, true))

        val pl3S = pl3Stats.count { it in 0..4 }; val pl3B = 3 - pl3S
        applyFooterStatText(holder.tvPl3SmallBig, "$pl3S:$pl3B", cellBg(rowBg, true), 0.75f)

        val pl3O = pl3Stats.count { it % 2 == 1 }; val pl3E = 3 - pl3O
        applyFooterStatText(holder.tvPl3OddEven, "$pl3O:$pl3E", cellBg(rowBg, true), 0.75f)

        // 排列三型态列（热/冷行只填空白）
        for (i in 0 until 3) {
            val tv = holder.layoutPl3Pattern.getChildAt(i) as? TextView ?: continue
            clearCell(tv, emptyBg, i == 0)
        }

        // 排列三跨度分布
        for (i in 0 until 10) {
            val tv = holder.layoutPl3SpanDist.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            if (i == pl3Max - pl3Min) applyHitCell(tv, i.toString(), Color.WHITE, rowBg, isFirst)
            else clearCell(tv, emptyBg, isFirst)
        }

        // 排列五区域：热/冷行填充（取前5位）
        val pl5Nums = nums.take(5).toSet()
        for (i in 0 until 10) {
            val tv = holder.layoutPl5Dist.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            if (i in pl5Nums) applyHitCell(tv, i.toString(), Color.WHITE, rowBg, isFirst)
            else clearCell(tv, emptyBg, isFirst)
        }

        // 排列五统计（用前5位）
        val pl5Sum = List(5) { nums.getOrElse(it) { 0 } }.sum()
        applyFooterStatText(holder.tvPl5Sum, pl5Sum.toString(), cellBg(rowBg, true), 0.75f)

        val pl5Stats = List(5) { nums.getOrElse(it) { 0 } }
        val pl5Max = pl5Stats.max(); val pl5Min = pl5Stats.min()
        applyFooterStatText(holder.tvPl5Span, (pl5Max - pl5Min).toString(), cellBg(rowBg, true))

        val pl5S = pl5Stats.count { it in 0..4 }; val pl5B = 5 - pl5S
        applyFooterStatText(holder.tvPl5SmallBig, "$pl5S:$pl5B", cellBg(rowBg, true), 0.75f)

        val pl5O = pl5Stats.count { it % 2 == 1 }; val pl5E = 5 - pl5O
        applyFooterStatText(holder.tvPl5OddEven, "$pl5O:$pl5E", cellBg(rowBg, true), 0.75f)

        // 排列五跨度分布
        for (i in 0 until 10) {
            val tv = holder.layoutPl5SpanDist.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            if (i == pl5Max - pl5Min) applyHitCell(tv, i.toString(), Color.WHITE, rowBg, isFirst)
            else clearCell(tv, emptyBg, isFirst)
        }

        // === 和值尾数分布（热/冷行：和值尾命中，其余空白）===
        val hcSumTail = pl5Sum % 10
        for (i in 0 until 10) {
            val tv = holder.layoutSumTail.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            if (i == hcSumTail) applyHitCell(tv, i.toString(), Color.WHITE, rowBg, isFirst)
            else clearCell(tv, emptyBg, isFirst)
        }
    }

    // ==================== 工具方法 ====================

    private fun hasPairInFront3(nums: IntArray): Boolean {
        // True when any two of the first three digits are equal; false for arrays shorter than
        // three.
        return nums.size >= 3 && (
            nums[0] == nums[1] || nums[1] == nums[2] || nums[0] == nums[2]
        )
    }

// Width 0 with weight 1 makes each cell take an equal share of its strip, one tenth for a strip of
// ten.
private fun makeCell(ctx: Context): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER; includeFontPadding = false
            maxLines = 1; isSingleLine = true; setPadding(0, 0, 0, 0)
        }
    }

    // Sets every property clearCell or a previous bind might have changed: size, text, colour,
    // weight and scale. The tag "hit" marks a lit cell, and clearCell removes it.
    private fun applyHitCell(tv: TextView, text: String, textColor: Int, bgColor: Int, darkLeft: Boolean) {
        tv.textScaleX = 1.0f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
        tv.tag = "hit"
        tv.background = cellBg(bgColor, darkLeft)
    }

    // Leaves text size and colour as they are; they do not matter while the text is empty, and
    // applyHitCell sets both again.
    private fun clearCell(tv: TextView, bgColor: Int, darkLeft: Boolean) {
        tv.text = ""
        tv.textScaleX = 1.0f
        tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null
        tv.background = cellBg(bgColor, darkLeft)
    }

    // Without darkLeft: the fill with a 1px grid stroke. With darkLeft: a dark layer sits
    // underneath and the base is inset 1px from the left, so a 1px dark strip shows on the left
    // edge.
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val base = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (!darkLeft) return base
        val dark = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(dark, base)).apply {
            setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * 仅用于 footer 统计列（和值/跨度/大小/奇偶）：
     * - 两位及以上文本的字号按 sizeFactor 与长度系数 rel 缩小（不低于 6px），单字符使用原字号
     * - textScaleX 进一步保证渲染宽度不超过列宽的 84%
     */
    private fun applyFooterStatText(tv: TextView, text: String, bg: Drawable?, sizeFactor: Float = 0.85f) {
        tv.textScaleX = 1.0f
        val rel = when {
            text.length >= 4 -> 0.78f   // 多位如 "17:3"
            text.length == 3 -> 0.86f   // 三位如 "120"/"8:2"
            text.length == 2 -> 1.00f   // 两位如 "13"
            else             -> 1.00f
        }
        // The size never goes below 6px, however short the cell text is.
        val size = if (text.length >= 2) (cellTextSizePx * (rel * sizeFactor)).coerceAtLeast(6f) else cellTextSizePx
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        tv.text = text
        tv.setTextColor(Color.WHITE)
        tv.setTypeface(null, Typeface.BOLD)
        // 精调 scaleX 保证不超过列宽 84%
        val p = Paint().apply { textSize = size; typeface = Typeface.DEFAULT_BOLD }
        // Measures with a fresh bold Paint to estimate the width the TextView will draw.
        val tw = p.measureText(text)
        val tgt = sumSpanColumnWidthPx * 0.84f
        // Shrinks only when the text is too wide; the tw > 0 check avoids dividing by zero on
        // empty text. Example: limit 25.2px and width 30px gives scale 0.84.
        tv.textScaleX = if (tw > tgt && tw > 0f) tgt / tw else 1f
        tv.background = bg
    }

    // Resets the scale first, so a shrink from an earlier bind does not carry over. Example:
    // column 30px gives a 25.5px limit; text measuring 34px gives scale 0.75. Text that already
    // fits stays at 1.
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1.0f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.setTypeface(null, Typeface.BOLD)
        val p = Paint().apply { textSize = sizePx; typeface = Typeface.DEFAULT_BOLD }
        val tw = p.measureText(text)
        val tgt = columnWidthPx * 0.85f
        if (tw > tgt && tw > 0f) tv.textScaleX = tgt / tw
    }

    // The callback is posted, so it runs after the current main-thread message, once for each
    // attach. submitList does not call it.
    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        rv.post { onDataChanged() }
    }

    // Looks up every cell once so binding does not search the view tree each time. The strip
    // layouts get their children in onCreateViewHolder.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNum1: TextView = view.findViewById(R.id.tvNum1)
        val tvNum2: TextView = view.findViewById(R.id.tvNum2)
        val tvNum3: TextView = view.findViewById(R.id.tvNum3)
        val tvNum4: TextView = view.findViewById(R.id.tvNum4)
        val tvNum5: TextView = view.findViewById(R.id.tvNum5)

        // 排列三区(0-9 + 4个统计 + 型态 + 跨度分布)
        val layoutDist: LinearLayout = view.findViewById(R.id.layoutDist)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val tvPl3SmallBig: TextView = view.findViewById(R.id.tvPl3SmallBig)
        val tvPl3OddEven: TextView = view.findViewById(R.id.tvPl3OddEven)
        val layoutPl3Pattern: LinearLayout = view.findViewById(R.id.layoutPl3Pattern)
        val layoutPl3SpanDist: LinearLayout = view.findViewById(R.id.layoutPl3SpanDist)

        // 排列五区(0-9 + 4个统计 + 跨度分布)
        val layoutPl5Dist: LinearLayout = view.findViewById(R.id.layoutPl5Dist)
        val tvPl5Sum: TextView = view.findViewById(R.id.tvPl5Sum)
        val tvPl5Span: TextView = view.findViewById(R.id.tvPl5Span)
        val tvPl5SmallBig: TextView = view.findViewById(R.id.tvPl5SmallBig)
        val tvPl5OddEven: TextView = view.findViewById(R.id.tvPl5OddEven)
        val layoutPl5SpanDist: LinearLayout = view.findViewById(R.id.layoutPl5SpanDist)

        // 和值尾数分布区
        val layoutSumTail: LinearLayout = view.findViewById(R.id.layoutSumTail)

        /**
         * Index i here matches numbers[i] in both bind paths.
         */
        val numViews: Array<TextView> = arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
    }
}

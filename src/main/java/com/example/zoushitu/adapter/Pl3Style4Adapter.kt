/*
 * Renders a lottery trend table as a RecyclerView list: one row per PlData entry, then a hot row
 * and a cold row built from the HotColdPl3S4 passed in. onCreateViewHolder fixes column widths and
 * builds 28 sum-trend cells and 10 sum-tail-trend cells once per holder. onBindViewHolder sends
 * each position to bindData or bindHotCold, which rewrite the text, scale, typeface, tag and
 * background of each cell they touch, so recycled rows keep nothing stale. Miss counts are
 * computed once at construction, and the text helpers measure strings with a Paint and set
 * textScaleX to fit them into a column.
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
 * PL3 走势图 · 样式4 Adapter（含遗漏统计）
 *
 * 列：
 *   期号 | 百 | 十 | 个 | 和值 | 和尾 | 跨度 | 和值走势（28格） | 和尾走势（10格）
 *
 * 行：数据行之后追加热号行、冷号行。
 *
 * 遗漏统计：
 *   - 和值走势：每个未开出格显示连续遗漏次数（仅 showMissCount=true 时）
 *   - 和尾走势：同上
 *
 * 单元格策略：
 *   - targetW = cellWidthPx * 0.95（格子空间的 95%）
 *   - 命中：applyGridText，单个数字按 targetW / measureText("0") 缩放，超宽文字压缩到 targetW
 *   - 未命中：显示遗漏次数或留空
 */
class Pl3Style4Adapter(
    private val data: List<PlData>,
    private val hotCold: HotColdPl3S4,
    private val cellTextSizePx: Float,
    /** 单个走势格子的宽度（px） */
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val fixedColWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit,
) : RecyclerView.Adapter<Pl3Style4Adapter.ViewHolder>() {

    /**
     * NUM_COLORS is public and indexed by digit position, so bindData needs it to hold at least
     * three entries.
     */
    companion object {
        /**
         * Kept as a hex string because borderBg parses it on every call, unlike the Int colors
         * below.
         */
        private const val COLOR_BORDER  = "#CCCCCC"
        // 和尾走势配色（命中字色 / 底色）
        private val COLOR_SUM_TAIL_TREND = Color.parseColor("#00796B")
        private val BG_SUM_TAIL_TREND    = Color.parseColor("#E0F2F1")
        // 百/十/个数字独立颜色
        val NUM_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),  // 百 红
            Color.parseColor("#1976D2"),  // 十 蓝
            Color.parseColor("#7B1FA2"),  // 个 紫
        )
    }

    /**
     * The digit arrays are read at indexes 0 to 2, so each needs at least three entries. The sets
     * choose which trend cells get colored, and the scalar values fill the sum, sum-tail and span
     * columns. As a data class with IntArray fields, its generated equals and hashCode compare
     * those arrays by identity, not by content.
     */
    data class HotColdPl3S4(
        val hotDigits: IntArray, val coldDigits: IntArray,
        val hotSumSet: Set<Int>, val coldSumSet: Set<Int>,
        val hotSumTailSet: Set<Int>, val coldSumTailSet: Set<Int>,
        val hotSum: Int, val coldSum: Int,
        val hotSumTail: Int, val coldSumTail: Int,
        /** 冷热号码跨度值（0-9），用于热号行/冷号行跨度列显示 */
        val hotSpan: Int, val coldSpan: Int,
    )

    // 颜色常量
    private val COLOR_GRID      = Color.parseColor("#CCCCCC")
    /**
     * Used only for the one-pixel left edge that cellBg draws on cells that start a column group.
     */
    private val COLOR_GRID_DARK = Color.parseColor("#333333")
    private val COLOR_HOT_BG    = Color.parseColor("#FF6D00")
    private val COLOR_COLD_BG   = Color.parseColor("#0288D1")
    private val COLOR_MISS      = Color.parseColor("#CCCCCC")
    // 和值走势配色（命中字色 / 底色）
    private val COLOR_SUM_TREND = Color.parseColor("#FF6D00")
    private val BG_SUM_TREND    = Color.parseColor("#FFF3E0")

    /**
     * 全局统一的数字缩放比例。
     *
     * measureText("0") 在 scaleX=1 下测量单个数字宽度；
     * 目标宽度 cellWidthPx * 0.95。
     */
    private val pl3CellScaleX: Float

    init {
        val paint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val singleW = paint.measureText("0")   // 单个数字在 scaleX=1 下的宽度
        val targetW = cellWidthPx * 0.95f      // 目标宽度：格子 95%
        pl3CellScaleX = (targetW / singleW).coerceIn(0.3f, 2.0f)
    }

    // 各走势列遗漏次数数组（与 data 同长，仅 showMissCount=true 时显示）
    // sumTrendMiss[row][sumValue]：截至本期该和值的连续遗漏次数（0=本期开出）
    private val sumTrendMiss  = Array(data.size) { IntArray(28) } // 和值 0~27
    /**
     * At row r, a value's count is the number of rows since that value last appeared, counted from
     * the first row if it has not appeared yet. Both arrays are sized from data.size at
     * construction and are not refreshed later.
     */
    private val sumTailTrendMiss = Array(data.size) { IntArray(10) } // 和尾 0~9

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this must come
     * after the two arrays; calling it earlier would touch arrays not yet assigned.
     */
    init {
        computeMissCounts()
    }

    /**
     * Each value is scanned down the rows on its own: a hit resets its counter to 0 and any other
     * row adds one. For sums 5, 9, 9, 5, value 5 gets 0, 1, 2, 0 and value 9 gets 1, 0, 0, 1. A
     * sum outside 0..27 resets no counter, so every count grows on that row.
     */
    private fun computeMissCounts() {
        // 和值走势：每个值各自计算，前向扫描
        for (v in 0..27) {
            var miss = 0
            for (row in data.indices) {
                if (data[row].pl3Sum == v) miss = 0 else miss++
                sumTrendMiss[row][v] = miss
            }
        }
        // 和尾走势：每个和尾位置，前向扫描
        for (v in 0..9) {
            // Same forward scan over tail values 0..9, driven by pl3SumTail.
            var miss = 0
            for (row in data.indices) {
                if (data[row].pl3SumTail == v) miss = 0 else miss++
                sumTailTrendMiss[row][v] = miss
            }
        }
    }

    /**
     * Caches the row's child views once per inflation; the two trend LinearLayouts are filled with
     * cells in onCreateViewHolder.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView    = view.findViewById(R.id.tvIssueNo)
        val tvNums: Array<TextView> = arrayOf(
            view.findViewById(R.id.tvNum1),
            view.findViewById(R.id.tvNum2),
            view.findViewById(R.id.tvNum3),
        )
        val tvSum: TextView      = view.findViewById(R.id.tvSum)
        val tvSumTail: TextView  = view.findViewById(R.id.tvSumTail)
        val tvSpan: TextView     = view.findViewById(R.id.tvSpan)
        val layoutSumTrend: LinearLayout     = view.findViewById(R.id.layoutSumTrend)
        val layoutSumTailTrend: LinearLayout = view.findViewById(R.id.layoutSumTailTrend)
    }

    /**
     * Two positions follow the data rows: data.size is the hot row and data.size + 1 is the cold
     * row, so an empty list still shows both.
     */
    override fun getItemCount() = data.size + 2

    /**
     * All sizing happens here once per holder, so binding only changes content and colors. Each
     * layoutParams cast assumes the child sits in a LinearLayout; otherwise the cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl3_style4_trend, parent, false)
        // Forces every row to rowHeightPx, whatever height the XML gives.
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)

        val ctx = parent.context

        // 期号
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                // An explicit width with weight 0 keeps this column out of the leftover space;
                // only the two trend blocks carry weight.
                width = issueColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        // 百/十/个/和值/和尾/跨度：固定宽度
        // 百/十/个背景预设为纯白
        intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3).forEach { id ->
            view.findViewById<TextView>(id).apply {
                (layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                    width = fixedColWidthPx; weight = 0f
                }
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = borderBg(Color.WHITE)
            }
        }
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                width = fixedColWidthPx; weight = 0f
            }
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#FFF3E0"))
        }
        view.findViewById<TextView>(R.id.tvSumTail).apply {
            (layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                width = fixedColWidthPx; weight = 0f
            }
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#E0F2F1"))
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                width = fixedColWidthPx; weight = 0f
            }
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#E8F5E9")) // 浅绿底（跨度列）
        }

        // 和值走势（28格等分）
        val sumLayout = view.findViewById<LinearLayout>(R.id.layoutSumTrend)
        (sumLayout.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
            // Width 0 with weights 28 and 10 splits the space left after the fixed columns in
            // proportion to the cell counts, so sum cells and tail cells come out the same width.
            width = 0; weight = 28f
        }
        // Drops any children from the XML, so the block holds exactly 28 cells and getChildAt(i)
        // maps index i to sum value i.
        sumLayout.removeAllViews()
        repeat(28) { sumLayout.addView(createCell(ctx, BG_SUM_TREND)) }

        // 和尾走势（10格等分）
        val stLayout = view.findViewById<LinearLayout>(R.id.layoutSumTailTrend)
        (stLayout.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
            width = 0; weight = 10f
        }
        stLayout.removeAllViews()
        repeat(10) { stLayout.addView(createCell(ctx, BG_SUM_TAIL_TREND)) }

        return ViewHolder(view)
    }

    /**
     * getItemCount stops at data.size + 1, so the else branch only ever binds the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, isHot = true)
            else -> bindHotCold(holder, isHot = false)
        }
    }

    // ─────────────────────────────────
    // 数据行绑定
    // ─────────────────────────────────
    private fun bindData(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val dp = holder.itemView.context.resources.displayMetrics.density
        // The issue text is one dp smaller than the cell text but never below 6px; for example,
        // 30px at density 2 gives 28px.
        val issueSpPx  = (cellTextSizePx - 1f * dp).coerceAtLeast(6f)
        val nums = item.pl3Numbers
        val sum = item.pl3Sum
        val st  = item.pl3SumTail
        val span  = item.pl3Span

        // 期号
        holder.tvIssue.apply {
            // Keeps the last three characters and strips leading zeros, so "1234007" shows "7",
            // and an issue ending in "000" shows "0" rather than an empty cell.
            val shortIssue = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }; fitText(this, shortIssue, Color.parseColor("#333333"), issueSpPx, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            // The gray frame goes on the foreground, so the plain white background color above
            // stays separate from it.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 百/十/个：大字加粗，各自独立颜色
        holder.tvNums.forEachIndexed { i, tv ->
            tv.text = nums[i].toString()
            // nums must hold at least three digits, each shown in the NUM_COLORS entry at the same
            // index.
            tv.setTextColor(NUM_COLORS[i])
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            // Only the hundreds cell gets the dark left edge, which marks the start of the digit
            // group.
            tv.background = if (i == 0) cellBg(Color.WHITE, true) else borderBg(Color.WHITE)
        }

        // 和值（橙色，白底）
        holder.tvSum.apply {
            fitText(this, sum.toString(), Color.parseColor("#FF6D00"),
                cellTextSizePx * 0.85f, fixedColWidthPx)
            // Passing true gives the sum column its own dark left edge; sum tail and span do the
            // same below.
            background = cellBg(Color.WHITE, true)
        }

        // 和值走势：命中格显示和值（橙字），未命中格按需显示遗漏次数
        for (i in 0..27) {
            // The as? cast skips any child that is not a TextView instead of throwing.
            val tv = holder.layoutSumTrend.getChildAt(i) as? TextView ?: continue
            // Only the first cell of the block gets the dark left edge.
            val hasDarkBorder = i == 0
            // At most one cell matches, because sum is a single value; a sum outside 0..27 leaves
            // every cell unhit.
            if (i == sum) {
                applyGridText(tv, i.toString(), COLOR_SUM_TREND)
                tv.tag = "hit"
                tv.background = cellBg(BG_SUM_TREND, hasDarkBorder)
            } else {
                // A non-hit cell's stored count is always at least 1, since only the hit value
                // resets to 0, so in practice showMissCount alone decides whether a number is
                // shown.
                if (showMissCount && sumTrendMiss[rowIdx][i] > 0)
                    applyMissText(tv, sumTrendMiss[rowIdx][i].toString(), COLOR_MISS)
                else
                    clearCell(tv)
                // Clearing the tag keeps a recycled cell from still carrying "hit" from an earlier
                // row.
                tv.tag = null
                tv.background = cellBg(BG_SUM_TREND, hasDarkBorder)
            }
        }

        // 和尾走势：命中格显示和尾（青绿字），未命中格按需显示遗漏次数
        for (i in 0..9) {
            val tv = holder.layoutSumTailTrend.getChildAt(i) as? TextView ?: continue
            val hasDarkBorder = i == 0
            // Same hit and miss logic as the sum block, over tail values 0..9.
            if (i == st) {
                applyGridText(tv, i.toString(), COLOR_SUM_TAIL_TREND)
                tv.tag = "hit"
                tv.background = cellBg(BG_SUM_TAIL_TREND, hasDarkBorder)
            } else {
                if (showMissCount && sumTailTrendMiss[rowIdx][i] > 0)
                    applyMissText(tv, sumTailTrendMiss[rowIdx][i].toString(), COLOR_MISS)
                else
                    clearCell(tv)
                tv.tag = null
                tv.background = cellBg(BG_SUM_TAIL_TREND, hasDarkBorder)
            }
        }

        // 和尾：大字加粗白底，深色（teal）
        holder.tvSumTail.apply {
            text = st.toString()
            setTextColor(COLOR_SUM_TAIL_TREND)
            setTypeface(null, Typeface.BOLD)
            // Sum tail and span use 85% of the cell text size, the same as the sum column.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = cellBg(Color.WHITE, true)
        }
        // 跨度：大字加粗白底，深绿色
        holder.tvSpan.apply {
            text = span.toString()
            setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = cellBg(Color.WHITE, true)
        }
    }

    // ─────────────────────────────────
    // 热/冷号行绑定
    // ─────────────────────────────────
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        // The light row color applies to the label cell only; the digit and stat cells get the hot
        // or cold color held in cellBg2.
        val rowBg    = Color.parseColor("#FFF8E1")
        val cellBg2  = if (isHot) COLOR_HOT_BG else COLOR_COLD_BG
        val labelFg  = if (isHot) Color.parseColor("#D32F2F") else Color.parseColor("#1976D2")

        // "热"/"冷"标签：红色/蓝色字，灰色边框
        holder.tvIssue.apply {
            text = if (isHot) "热" else "冷"
            setTextColor(labelFg)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(rowBg)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 各位热/冷号码：橙色/蓝色背景，白字
        val digits = if (isHot) hotCold.hotDigits else hotCold.coldDigits
        // All three footer digit cells use the plain border, unlike data rows, where the hundreds
        // cell has a dark left edge.
        holder.tvNums.forEachIndexed { i, tv ->
            tv.text = digits[i].toString()
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.background = borderBg(cellBg2)
        }

        // 和值/和尾/跨度：橙色/蓝色背景，白字
        applyFooterStatText(holder.tvSum, if (isHot) hotCold.hotSum.toString() else hotCold.coldSum.toString(), Color.WHITE, borderBg(cellBg2))
        applyFooterStatText(holder.tvSumTail, if (isHot) hotCold.hotSumTail.toString() else hotCold.coldSumTail.toString(), Color.WHITE, borderBg(cellBg2))
        applyFooterStatText(holder.tvSpan, if (isHot) hotCold.hotSpan.toString() else hotCold.coldSpan.toString(), Color.WHITE, borderBg(cellBg2))

        // 和值走势：热/冷值彩底白字，其余保持走势底色
        val sumSet = if (isHot) hotCold.hotSumSet else hotCold.coldSumSet
        for (i in 0..27) {
            val tv = holder.layoutSumTrend.getChildAt(i) as? TextView ?: continue
            val hasDarkBorder = i == 0
            // One cell is colored for each value in the set; an empty set leaves the whole block
            // in its trend color.
            if (i in sumSet) {
                applyGridText(tv, i.toString(), Color.WHITE)
                tv.background = cellBg(cellBg2, hasDarkBorder)
            } else { clearCell(tv); tv.background = cellBg(BG_SUM_TREND, hasDarkBorder) }
            // Footer rows never carry the "hit" tag.
            tv.tag = null
        }

        // 和尾走势：热/冷值彩底白字，其余保持走势底色
        val stSet = if (isHot) hotCold.hotSumTailSet else hotCold.coldSumTailSet
        for (i in 0..9) {
            val tv = holder.layoutSumTailTrend.getChildAt(i) as? TextView ?: continue
            val hasDarkBorder = i == 0
            if (i in stSet) {
                applyGridText(tv, i.toString(), Color.WHITE)
                tv.background = cellBg(cellBg2, hasDarkBorder)
            } else { clearCell(tv); tv.background = cellBg(BG_SUM_TAIL_TREND, hasDarkBorder) }
            tv.tag = null
        }
    }

    /**
     * Fits footer stats in two steps: it picks a text size by length, then squeezes horizontally
     * if the text is still too wide. With cellTextSizePx 40 and fixedColWidthPx 50, "27" gets size
     * 34 and a target of 42; if it measures 45, the scale becomes 42 / 45 ≈ 0.93.
     */
    private fun applyFooterStatText(
        tv: TextView,
        text: String,
        color: Int,
        background: Drawable,
        sizeFactor: Float = 0.85f,
    ) {
        // Reset first, so a scale left on this recycled view by an earlier bind does not carry
        // over.
        tv.textScaleX = 1f
        val targetSize = when {
            // With the default sizeFactor of 0.85, the factors come to about 0.663 for four or
            // more characters, 0.731 for three and 0.85 for two; one character keeps the full size
            // and ignores sizeFactor.
            text.length >= 4 -> (cellTextSizePx * (0.78f * sizeFactor)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (0.86f * sizeFactor)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // Measured with a bold Paint at the view's size, so the width matches what the TextView
        // draws.
        val measured = Paint().apply {
            textSize = targetSize
            typeface = Typeface.DEFAULT_BOLD
        }.measureText(text)
        val target = fixedColWidthPx * 0.84f
        // Only shrinks; text that already fits keeps scale 1, and the measured > 0 check avoids
        // dividing by zero.
        tv.textScaleX = if (measured > target && measured > 0f) {
            target / measured
        } else {
            1f
        }
        tv.background = background
    }



    // ─────────────────────────────────
    // 工厂工具
    // ─────────────────────────────────
    private fun createCell(ctx: Context, bg: Int): TextView {
        // Each cell has weight 1, so all cells in a block share its width equally.
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    /**
     * Plain fill with a one-pixel gray stroke on all four sides; unlike cellBg, it never adds a
     * dark edge.
     */
    private fun borderBg(bgColor: Int): GradientDrawable = GradientDrawable().apply {
        setColor(bgColor); setStroke(1, Color.parseColor(COLOR_BORDER))
    }



    /**
     * 网格格子写入数字（命中格、热/冷值所在格）。
     * 单个数字按格宽 95% 放大/缩小，超宽文字压缩到格宽 95%。
     */
    private fun applyGridText(tv: TextView, text: String, textColor: Int) {
        // The size is reset to cellTextSizePx on every call because applyMissText may have made
        // this same cell smaller on an earlier bind.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val textW = p.measureText(text)
        // There are three cases. Text wider than the target is compressed to fit it. A single
        // character is scaled so that a "0" would span the target, clamped to 0.3..2.0; every
        // digit uses the width of "0", so all single digits get the same scale. Multi-character
        // text that fits stays at 1. With cellWidthPx 20 the target is 19, so a "0" measuring 10
        // gives 1.9, and "27" measuring 24 gives about 0.79.
        val targetW = cellWidthPx * 0.95f   // 与 pl3CellScaleX 一致
        tv.textScaleX = if (textW > targetW && textW > 0f) targetW / textW
                        else if (text.length == 1) (targetW / p.measureText("0")).coerceIn(0.3f, 2.0f)
                        else 1f
    }

    /**
     * 遗漏次数单元格：小字，常规字重。
     * 字号为 cellTextSizePx * 0.5，超宽时 scaleX 压缩到格宽 78%。
     */
    private fun applyMissText(tv: TextView, text: String, textColor: Int) {
        tv.textScaleX = 1f
        // Half the cell text size, never below 6px, so miss counts read smaller than hit values.
        val missSize = (cellTextSizePx * 0.5f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missSize)
        tv.text = text
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.NORMAL)
        val p = Paint().apply { textSize = missSize }
        val textW = p.measureText(text)
        // The target is 78% of the cell width, narrower than the 95% used for hits. With
        // cellWidthPx 20 the target is 15.6, so a count measuring 20 is squeezed to 0.78.
        val targetW = cellWidthPx * 0.78f   // 遗漏数占格宽 78%
        tv.textScaleX = if (textW > targetW && textW > 0f) targetW / textW else 1f
    }

    /** 清空单元格（不命中）。 */
    private fun clearCell(tv: TextView) {
        // The text size is left alone; applyGridText and applyMissText each set it again before
        // showing text.
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Returns the plain filled rectangle unless hasDarkBorder is set; in that case it stacks the
     * rectangle over a solid dark layer.
     */
    private fun cellBg(bgColor: Int, hasDarkBorder: Boolean = false): Drawable {
        val fillBg = GradientDrawable().apply {
            setColor(bgColor); setStroke(1, COLOR_GRID)
        }
        if (!hasDarkBorder) return fillBg
        // 深色边框只画在左侧 1px，其余三边保持普通灰色
        return LayerDrawable(arrayOf(
            GradientDrawable().apply { setColor(COLOR_GRID_DARK) },
            fillBg
        )).apply {
            setLayerInset(0, 0, 0, 0, 0)
            // The fill layer is inset 1px on the left only, which exposes a one-pixel dark strip
            // on that side while its own gray stroke still covers the other three edges.
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /** 在 [columnWidthPx] 的 85% 宽度内，将 [text] 自动缩放（不足以铺满也不超出）。 */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        // Only shrinks, to 85% of the column width, and never enlarges. With issueColumnWidthPx 40
        // the target is 34, so text measuring 40 gets scale 0.85.
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val textW = Paint().apply { textSize = sizePx }.measureText(text)
        val targetW = columnWidthPx * 0.85f
        if (textW > targetW && textW > 0f) tv.textScaleX = targetW / textW
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // post queues the callback on the view's message queue, so it runs after attach has
        // returned rather than inside it.
        rv.post { onDataChanged() }
    }
}

/*
 * Binds a draw-by-draw span trend grid to a RecyclerView. It shows one row per entry in data,
 * followed by a hot summary row and then a cold summary row. Each row holds an issue cell, eight
 * ball cells, a span cell, 24 span-distribution cells and 7 pattern cells. onCreateViewHolder
 * builds these children once, and the bind methods address them by child index, so the counts must
 * match. Miss counts for the distribution columns are precomputed in init, and the text scale is
 * fixed once from the cell width. spans and spanAmplitudes are read by draw index and must cover
 * every entry of data.
 */
package com.example.zoushitu.adapter

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.activity.QLCActivity4
import com.example.zoushitu.activity.QLCActivity6
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QLCItem

/**
 * 七乐彩跨度走势 Adapter
 * 布局：期号 | 号码(LL,weight=1×8) | 跨度(TV,weight=2) | 跨度分布(LL,weight=1×24) | 奇偶大小质合幅(LL,weight=1×7)
 */
class QLCAdapter6(
    private val data: List<QLCItem>,
    private val hotCold: QLCActivity6.HotColdInfo,
    private val ballHotCold: QLCActivity4.BallPositionHotCold,
    private val spans: IntArray,
    private val spanAmplitudes: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<QLCAdapter6.ViewHolder>() {

    companion object {
        private const val TAG = "QLCAdapter6"
        private const val COLOR_BORDER = "#CCCCCC"
        /**
         * Only sizes the ball cells built in onCreateViewHolder; the bind loops use a literal 8,
         * so both must change together.
         */
        private const val BALL_COUNT = 8
    }

    /**
     * Used only by cellBg, as the 1px strip along the left edge of a section's first cell.
     */
    private val colorGridDark = Color.parseColor("#333333")     // 最左一格粗边线色

    // ── 彩球网格配色 ──
    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLbl = Color.parseColor("#D32F2F")
    private val colorColdLbl = Color.parseColor("#1976D2")
    private val colorSpecial = Color.WHITE
    private val colorBallText = Color.parseColor("#333333")
    private val colorBallBg = Color.parseColor("#FFFDE7")
    private val colorSpecialBallBg = Color.parseColor("#FF6D00")
    private val colorSpecialBallTx = Color.WHITE
    // 命中值与遗漏值文字色
    private val colorHitText = Color.parseColor("#333333")
    private val colorMissText = Color.parseColor("#AAAAAA")

    // 统一水平缩放：按"00"测量，整体塞进单元格
    private val uniformScaleX: Float = run {
        val paint = android.graphics.Paint().apply {
            textSize = cellTextSizePx
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        // The cell width less 5% is divided by the width of bold "00" and clamped to 0.3–2.0.
        // Example: a 20px cell and a 25px measurement give 19/25 = 0.76. Every text cell uses this
        // same factor, so two-digit values line up across columns.
        val w = paint.measureText("00")
        (cellWidthPx * 0.95f / w).coerceIn(0.3f, 2.0f)
    }

    /** spanDistMiss[i][c]：第 i 期第 c 列距上次出现的期数（出现即置 0） */
    private val spanDistMiss: Array<IntArray> = Array(data.size) { IntArray(24) }
    /**
     * Walks the draws in order, keeping the last index at which each of the 24 columns was hit.
     * Example: column 3 hit at draw 2 and not again reads 3 at draw 5. A column never hit reads 1
     * at draw 0 and 5 at draw 4. The order of data is therefore the time order the counts assume.
     * If spanToCol returns a value outside 0..23, no column is reset for that draw.
     */
    init {
        // 从未出现为 i+1，否则为 i-lastSeen
        val lastSeen = IntArray(24) { -1 }
        data.indices.forEach { i ->
            val col = QLCActivity6.spanToCol(spans[i])
            for (c in 0 until 24) {
                if (c == col) { spanDistMiss[i][c] = 0; lastSeen[c] = i }
                else spanDistMiss[i][c] = if (lastSeen[c] == -1) i + 1 else i - lastSeen[c]
            }
        }
    }

    /**
     * The two extra positions after the data are the hot row (data.size) and the cold row
     * (data.size + 1), as routed by onBindViewHolder; an empty data list still shows both.
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_qlc_trend6, parent, false)
        // Replacing the inflated params pins every row to rowHeightPx, whatever height the layout
        // itself declares.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        val ctx = parent.context

        // 期号列：固定宽度，字号随行高自适应
        view.findViewById<TextView>(R.id.tvIssueNo).also { tv ->
            val lp = tv.layoutParams as LinearLayout.LayoutParams
            lp.width = issueColumnWidthPx; lp.weight = 0f
            tv.includeFontPadding = false; tv.setPadding(0, 0, 0, 0)
            tv.gravity = Gravity.CENTER
            // Auto-size shrinks the issue text in 1px steps, between 6px and 85% of the row
            // height, with that upper bound never below 8px, so it fits the fixed-width column.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                tv, 6, (rowHeightPx * 0.85f).toInt().coerceAtLeast(8), 1, android.util.TypedValue.COMPLEX_UNIT_PX
            )
        }

        // 号码 8 列
        view.findViewById<LinearLayout>(R.id.layoutBalls).removeAllViews()
        // Children are removed first so the strip holds exactly BALL_COUNT cells at indexes 0..7,
        // matching the getChildAt indexes used while binding.
        for (i in 0 until BALL_COUNT) {
            view.findViewById<LinearLayout>(R.id.layoutBalls).addView(createCell(ctx, colorBallBg))
        }

        // 跨度列
        view.findViewById<TextView>(R.id.tvKuaDu).also { tv ->
            val lp = tv.layoutParams as LinearLayout.LayoutParams
            // Zero width with weight 2 makes the layout size the span cell from its weight rather
            // than its text.
            lp.width = 0; lp.weight = 2f
            tv.gravity = Gravity.CENTER
            tv.maxLines = 1; tv.isSingleLine = true
            tv.includeFontPadding = false; tv.setPadding(0, 0, 0, 0)
            tv.background = borderBg(QLCActivity6.COLOR_SPAN_LABEL_BG)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                tv, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, android.util.TypedValue.COMPLEX_UNIT_PX
            )
        }

        // 跨度分布(24格) + 奇偶大小质合幅(7格)
        view.findViewById<LinearLayout>(R.id.layoutSpanDist).also { ll ->
            ll.removeAllViews()
            // Builds 24 distribution cells here and 7 pattern cells below; both bind methods loop
            // over exactly these counts and skip any child that isn't a TextView.
            repeat(24) { ll.addView(createCell(ctx, QLCActivity6.COLOR_SPAN_DIST_BG)) }
        }
        view.findViewById<LinearLayout>(R.id.layoutSpanPattern).also { ll ->
            ll.removeAllViews()
            repeat(7) { ll.addView(createCell(ctx, QLCActivity6.COLOR_SPAN_PATTERN_BG)) }
        }

        return ViewHolder(view)
    }

    /**
     * Zero width and weight 1 make cells in one strip share its width equally, and the padding is
     * removed so text centers in small cells.
     */
    private fun createCell(ctx: android.content.Context, bg: Int) = TextView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
        includeFontPadding = false; setPadding(0, 0, 0, 0)
        background = borderBg(bg)
    }

    /**
     * A bordered fill without the dark left edge, used for the span cell; grid cells use cellBg
     * instead.
     */
    private fun borderBg(bg: Int) = GradientDrawable().apply {
        setColor(bg); setStroke(1, Color.parseColor(COLOR_BORDER))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, position)
            position == data.size -> bindHotCold(holder, isHot = true)
            else -> bindHotCold(holder, isHot = false)
        }
    }

    private fun bindData(holder: ViewHolder, dataIndex: Int) {
        val item = data[dataIndex]

        holder.tvIssue.apply {
            // Keeps the last two characters and drops leading zeros. An issue ending "35" shows
            // 35, and one ending "05" shows 5. One ending "00" would become empty and so shows 0.
            text = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }
            setTextColor(Color.parseColor("#333333"))
            setBackgroundColor(Color.WHITE)
            // The fill is set as a background color, while the gray border goes to
            // setSafeForeground as a transparent drawable.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 开奖号码：第 8 位为特别号
        val rawBalls = item.rawBalls

        // Index 7 is the special ball, drawn white on orange without the dark edge; index 0
        // carries the dark left edge that opens the section. Cells beyond rawBalls.size are
        // cleared but still get a background, so a recycled row keeps no old number.
        for (i in 0 until 8) {
            val tv = holder.layoutBalls.getChildAt(i) as? TextView ?: continue
            val isR8 = i == 7
            if (i < rawBalls.size) {
                val num = rawBalls[i].toInt()
                val numText = "$num"
                if (isR8) {
                    applyGridText(tv, numText, colorSpecialBallTx)
                    tv.background = cellBg(colorSpecialBallBg, false)
                } else {
                    applyGridText(tv, numText, colorBallText)
                    tv.background = cellBg(colorBallBg, i == 0)
                }
            } else {
                clearCell(tv)
                tv.background = cellBg(colorBallBg, i == 0)
            }
        }

        // 跨度值及分布：命中格填值+浅红底，其余按开关显示遗漏或留空
        val span = spans[dataIndex]
        holder.tvSpan.apply {
            text = span.toString()
            setTextColor(QLCActivity6.COLOR_SPAN_LABEL)
            setTypeface(null, android.graphics.Typeface.BOLD)
            background = cellBg(Color.WHITE, true)
        }
        // Only the column that spanToCol gives for this draw's span shows the span value. With
        // showMissCount on, the other columns show this draw's precomputed miss count; otherwise
        // they stay blank.
        val spanCol = QLCActivity6.spanToCol(span)
        for (c in 0 until 24) {
            val tv = holder.layoutSpanDist.getChildAt(c) as? TextView ?: continue
            val dL = c == 0
            if (c == spanCol) {
                applyGridText(tv, "$span", colorHitText)
                tv.background = cellBg(Color.parseColor("#FFCDD2"), dL)
            } else if (showMissCount) {
                applyMissText(tv, "${spanDistMiss[dataIndex][c]}")
                tv.background = cellBg(QLCActivity6.COLOR_SPAN_DIST_BG, dL)
            } else {
                clearCell(tv)
                tv.background = cellBg(QLCActivity6.COLOR_SPAN_DIST_BG, dL)
            }
        }

        // 跨度形态：奇 偶 大 小 质 合 幅
        val isOdd = span % 2 != 0
        // A span counts as big from 18 up, so 17 is small and 18 is big. Each pair of cells
        // (odd/even, big/small, prime/composite) highlights exactly one of its two cells. Cell 6
        // always shows this draw's value from spanAmplitudes. Example: a span of 19 lights odd and
        // big.
        val isBig = span >= 18
        val isPrime = QLCActivity6.isPrime(span)
        for (pc in 0 until 7) {
            val tv = holder.layoutSpanPattern.getChildAt(pc) as? TextView ?: continue
            val dL = pc == 0
            when (pc) {
                0 -> if (isOdd) { applyGridText(tv, "奇", QLCActivity6.COLOR_SPAN_PATTERN); tv.background = cellBg(Color.parseColor("#BBDEFB"), dL) } else { clearCell(tv); tv.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, dL) }
                1 -> if (!isOdd) { applyGridText(tv, "偶", QLCActivity6.COLOR_SPAN_PATTERN); tv.background = cellBg(Color.parseColor("#BBDEFB"), dL) } else { clearCell(tv); tv.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, dL) }
                2 -> if (isBig) { applyGridText(tv, "大", QLCActivity6.COLOR_SPAN_PATTERN); tv.background = cellBg(Color.parseColor("#BBDEFB"), dL) } else { clearCell(tv); tv.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, dL) }
                3 -> if (!isBig) { applyGridText(tv, "小", QLCActivity6.COLOR_SPAN_PATTERN); tv.background = cellBg(Color.parseColor("#BBDEFB"), dL) } else { clearCell(tv); tv.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, dL) }
                4 -> if (isPrime) { applyGridText(tv, "质", QLCActivity6.COLOR_SPAN_PATTERN); tv.background = cellBg(Color.parseColor("#BBDEFB"), dL) } else { clearCell(tv); tv.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, dL) }
                5 -> if (!isPrime) { applyGridText(tv, "合", QLCActivity6.COLOR_SPAN_PATTERN); tv.background = cellBg(Color.parseColor("#BBDEFB"), dL) } else { clearCell(tv); tv.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, dL) }
                6 -> { // 幅
                    val amp = spanAmplitudes[dataIndex]
                    applyGridText(tv, "$amp", QLCActivity6.COLOR_SPAN_PATTERN)
                    tv.background = cellBg(QLCActivity6.COLOR_SPAN_PATTERN_BG, dL)
                }
            }
        }

    }

    /** 底部热/冷行：号码位显示热/冷号，跨度分布标出热/冷列，其余留空 */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        // Both summary rows share the pale fill; only the highlight fill and the label color
        // switch on isHot.
        val cBg = Color.parseColor("#FFF8E1")
        val cvBg = if (isHot) colorHotBg else colorColdBg
        val cLbl = if (isHot) colorHotLbl else colorColdLbl
        holder.tvIssue.apply { text = if (isHot) "热" else "冷"; setTextColor(cLbl); setTypeface(null, android.graphics.Typeface.BOLD); setBackgroundColor(cBg); setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) }) }

        // 号码位热/冷号；0 表示无
        val arr = if (isHot) ballHotCold.hotNums else ballHotCold.coldNums
        // arr is read at indexes 0..7, so hotNums and coldNums need at least eight entries; a
        // value of 0 or less leaves the cell blank.
        for (i in 0 until 8) {
            val tv = holder.layoutBalls.getChildAt(i) as? TextView ?: continue
            val v = arr[i]
            if (v > 0) { applyGridText(tv, "$v", colorSpecial); tv.background = cellBg(cvBg, i == 0) }
            else { clearCell(tv); tv.background = cellBg(cBg, i == 0) }
        }

        // 跨度列留空
        holder.tvSpan.apply { text = ""; background = borderBg(cBg) }
        // 跨度分布：热/冷列显示跨度值
        val targetCols = if (isHot) hotCold.hotSpanCols else hotCold.coldSpanCols
        for (c in 0 until 24) {
            val tv = holder.layoutSpanDist.getChildAt(c) as? TextView ?: continue
            val dL = c == 0
            // A listed column c is labelled c + 6, so column 0 shows 6 and column 23 shows 29.
            if (targetCols.contains(c)) { val span = c + 6; applyGridText(tv, "$span", colorSpecial); tv.background = cellBg(cvBg, dL) }
            else { clearCell(tv); tv.background = cellBg(QLCActivity6.COLOR_SPAN_DIST_BG, dL) }
        }
        // 形态列留空
        for (pc in 0 until 7) {
            val tv = holder.layoutSpanPattern.getChildAt(pc) as? TextView ?: continue
            clearCell(tv)
            tv.background = cellBg(cBg, pc == 0)
        }
    }

    /** 普通格文字：粗体，统一水平缩放 */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        // The scale is reset before resizing and setting text, and the shared factor is applied
        // last, so a reused cell always ends at the same scale.
        tv.textScaleX = 1f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, android.graphics.Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }
    /** 遗漏值：灰色小字，统一水平缩放 */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        // Miss counts use 80% of the grid text size, in normal weight and gray, but keep the same
        // horizontal scale as hit values.
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f)
        tv.text = text; tv.setTextColor(colorMissText); tv.setTypeface(null, android.graphics.Typeface.NORMAL)
        tv.textScaleX = uniformScaleX
    }
    /**
     * Resets text, scale and weight but not color or size; every path that later shows text sets
     * those again.
     */
    private fun clearCell(tv: TextView) { tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, android.graphics.Typeface.NORMAL) }
    /** 创建带边框底色的格子 Drawable；darkLeft=true 在左边缘叠加深色边 */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val base = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        // For darkLeft, a solid dark layer sits beneath the bordered fill, which is inset 1px from
        // the left, so only a 1px dark strip shows. Example: a 20px cell shows 1px of dark and
        // 19px of bordered fill.
        if (!darkLeft) return base
        val left = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(left, base)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, Math.round(1f), 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting runs the debug log on a later pass of the view's message queue, after the attach
        // call returns.
        rv.post { Log.d(TAG, "✅ attached, items=$itemCount, showMiss=$showMissCount") }
    }

    /**
     * Looks up the five views once per holder so binding needs no lookups; the three LinearLayouts
     * hold the cells built in onCreateViewHolder.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutBalls: LinearLayout = view.findViewById(R.id.layoutBalls)
        val tvSpan: TextView = view.findViewById(R.id.tvKuaDu)
        val layoutSpanDist: LinearLayout = view.findViewById(R.id.layoutSpanDist)
        val layoutSpanPattern: LinearLayout = view.findViewById(R.id.layoutSpanPattern)
    }
}

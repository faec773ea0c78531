/*
 * Builds a trend table in a RecyclerView: one row per SSQItem, then a hot row and a cold row, so
 * the item count is always two more than the data size. Each row's sum of red numbers, its range
 * column, its tail column and the two miss matrices are computed once at construction and reused
 * on every bind. onCreateViewHolder inflates a row, fixes the issue column width and fills three
 * LinearLayout blocks with 7, 12 and 10 equal-weight cells. The bind methods then reach those
 * cells by child index. Every bind path sets each reached cell's text and background, so a
 * recycled row takes on the look of its new position.
 */
package com.example.zoushitu.adapter

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.view.Style7OverlayView

/**
 * 双色球走势样式 7 适配器：期号 + 开奖号码（7 列）+ 和值 + 和值区间（12 列）+ 和值尾数（10 列），
 * 数据行之后追加「热」「冷」两行。
 *
 * 单元格分隔线 #CCCCCC；数字统一按 uniformScaleX 横向缩放。
 */
class SSQStyle7Adapter(
    private val data: List<SSQItem>,
    private val drawnRowHighlights: Set<Pair<Int, Int>>,
    private val drawnColHighlights: Set<Pair<Int, Int>>,
    private val drawnHot: IntArray,
    private val drawnCold: IntArray,
    private val rangeColHighlights: Set<Pair<Int, Int>>,
    private val tailColHighlights: Set<Pair<Int, Int>>,
    private val hotRanges: Set<Int>,
    private val coldRanges: Set<Int>,
    private val hotTails: Set<Int>,
    private val coldTails: Set<Int>,
    private val hotSum: Int,
    private val coldSum: Int,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    /** 是否在未命中的和值区间/尾数格显示遗漏值 */
    private val showMissCount: Boolean = false,
    private val consecutiveHitColor: Int? = null
) : RecyclerView.Adapter<SSQStyle7Adapter.VH>() {

    // 每期红球和值及其对应的区间下标、尾数
    private val sums: IntArray = IntArray(data.size) { data[it].red.sum() }
    /**
     * Column in the 12-cell range block that each row's sum falls into, and the 0–9 tail column
     * for the same sum. Both come from Style7OverlayView, and bindData compares cell indices
     * against them.
     */
    private val rangeIndices: IntArray = IntArray(data.size) { Style7OverlayView.sumToRangeIndex(sums[it]) }
    private val tailIndices: IntArray = IntArray(data.size) { Style7OverlayView.sumToTail(sums[it]) }

    companion object {
        /**
         * Number of cells in the drawn block. onCreateViewHolder creates this many, and both bind
         * methods loop over them. bindSpecial reads drawnHot and drawnCold at indices 0 to 6
         * directly, so those arrays need at least this length.
         */
        private const val DRAWN_COLS = 7

        private const val BORDER = "#CCCCCC"
    }

    // —— 调色 ——
    private val colorGrid = Color.parseColor("#CCCCCC")          // 分隔线 #CCCCCC
    /**
     * Fill of the bottom layer in bg(). Only a 1px strip of it stays visible, at the left edge of
     * a block's first column.
     */
    private val colorGridDark = Color.parseColor("#333333")      // 区块最左列的加深分隔线

    // 热/冷格子底色
    private val colorHotBg = Color.parseColor("#FF6D00")         // 热底（橙）
    private val colorColdBg = Color.parseColor("#0288D1")        // 冷底（青蓝）

    // 热/冷行标签文字（期号列）
    private val colorHotLabel = Color.parseColor("#D32F2F")      // 热红
    private val colorColdLabel = Color.parseColor("#1976D2")     // 冷蓝

    // 热/冷单元格内文字：统一白色
    private val colorSpecText = Color.WHITE

    private val colorMissText = Color.parseColor("#999999")      // 未命中遗漏文字灰

    // 已开出号码区（开奖号码区）底色：整块 #FFFFF0
    private val drawnBg = Color.parseColor("#FFFFF0")

    // 已开出号码文字配色
    private val drawnBlue = Color.parseColor("#1976D2")
    private val drawnBlack = Color.parseColor("#1A1A1A")
    private val drawnRed = Color.parseColor("#D32F2F")

    // 和值列背景 #FFF3E0 / 和值文字橙 #E65100
    private val sumBg = Color.parseColor("#FFF3E0")
    private val sumTextColor = Color.parseColor("#E65100")

    // 和值区间（浅黄底）/ 和值尾数（淡绿底）配色
    private val rangeBg = Color.parseColor("#FFF8E1")
    private val rangeHitColor = Color.parseColor("#D32F2F")        // 命中数字用红
    private val tailBg = Color.parseColor("#E8F5E9")
    private val tailHitColor = Color.parseColor("#1976D2")         // 命中数字用蓝

    // 区间/尾数遗漏矩阵
    private val rangeMiss = computeMiss(12) { rangeIndices[it] }
    /**
     * These matrices must be declared after rangeIndices and tailIndices. Property initializers
     * run in declaration order, and computeMiss reads those arrays through the lambda.
     */
    private val tailMiss = computeMiss(10) { tailIndices[it] }

    /**
     * Builds a rows-by-columns matrix in which each entry counts rows since that column was last
     * hit. A running lastSeen row is kept per column while rows are scanned top to bottom.
     */
    private fun computeMiss(colCount: Int, colOf: (Int) -> Int): Array<IntArray> {
        // Empty data gives an empty array; bindData is then never called for a data row.
        if (data.isEmpty()) return emptyArray()
        val matrix = Array(data.size) { IntArray(0) }
        repeat(data.size) { matrix[it] = IntArray(colCount) }
        // -1 marks a column that has not been hit yet.
        val lastSeen = IntArray(colCount) { -1 }
        for (row in data.indices) {
            // A hit column outside 0 until colCount leaves the whole row without a zero.
            val hitCol = colOf(row)
            for (c in 0 until colCount) {
                // A hit records the row and stores 0. Otherwise the value is rows since the last
                // hit, or row + 1 if the column was never hit. Example with 3 columns and hits 1,
                // 1, 0 in rows 0–2: row 0 gives [1,0,1], row 1 gives [2,0,2] and row 2 gives
                // [0,1,3].
                matrix[row][c] = if (c == hitCol) {
                    lastSeen[c] = row
                    0
                } else if (lastSeen[c] >= 0) row - lastSeen[c] else row + 1
            }
        }
        return matrix
    }

    /** 统一横向缩放：让两位数铺满单元格宽度 */
    private val uniformScaleX: Float = run {
        // Measures "00" in the bold cell font to get the width of a two-digit number. The scale
        // stretches that width to 98% of the cell, clamped to 0.25–1.5. Example: a 40px cell and a
        // 24px "00" give 39.2/24 ≈ 1.63, which is clamped to 1.5.
        val tp = Paint().apply {
            textSize = cellTextSizePx
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        val twoDigitW = tp.measureText("00")
        (cellWidthPx * 0.98f / twoDigitW).coerceIn(0.25f, 1.5f)
    }

    /**
     * Positions data.size and data.size + 1 are the hot and cold rows. With empty data only those
     * two rows show.
     */
    override fun getItemCount() = data.size + 2  // 多热和 + 冷和

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ssq_trend_style7, parent, false)
        // Row height is forced to rowHeightPx whatever the layout file sets.
        v.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        // 期号列：固定宽度，去掉字体留白后文字水平垂直居中
        val tvIssue = v.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // Weight 0 with a fixed width keeps the issue column out of the shared space. The
            // other blocks use width 0 and weights 7, 3, 12 and 10 to split the rest of the row.
            width = issueColumnWidthPx; weight = 0f
        }
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER
        // The issue text may shrink from 86% of the row height (never above a floor of 10px for
        // the maximum) down to 6px, in 1px steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvIssue, 6, (rowHeightPx * 0.86f).toInt().coerceAtLeast(10), 1, TypedValue.COMPLEX_UNIT_PX
        )

        // 已开出号码区（7 列：6 红 + 1 蓝）
        val ld = v.findViewById<LinearLayout>(R.id.layoutDrawn)
        (ld.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 7f }
        // Clearing first leaves the block holding exactly the cells added here. The bind methods
        // address cells by child index and skip any child that is not a TextView.
        ld.removeAllViews()
        repeat(DRAWN_COLS) { ld.addView(newCell(parent.context, drawnBg)) }

        // 和值列
        val ts = v.findViewById<TextView>(R.id.tvSum)
        (ts.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = 3f
        }
        ts.gravity = Gravity.CENTER
        ts.includeFontPadding = false
        ts.setPadding(0, 0, 0, 0)
        // Same auto-size scheme as the issue column, with the maximum at 82% of the row height.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            ts, 6, (rowHeightPx * 0.82f).toInt().coerceAtLeast(10), 1, TypedValue.COMPLEX_UNIT_PX
        )

        // 和值区间（12 列） — 灌入 12 个嵌套子格
        val lr = v.findViewById<LinearLayout>(R.id.layoutRange)
        (lr.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 12f }
        lr.removeAllViews()
        // Twelve cells, matching the 0 until 12 loops in both bind methods.
        repeat(12) { lr.addView(newCell(parent.context, rangeBg)) }

        // 和值尾数（10 列） — 灌入 10 个嵌套子格
        val lt = v.findViewById<LinearLayout>(R.id.layoutTail)
        (lt.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 10f }
        lt.removeAllViews()
        // Ten cells, matching the 0 until 10 tail loops.
        repeat(10) { lt.addView(newCell(parent.context, tailBg)) }

        return VH(v)
    }

    /**
     * 动态创建嵌套网格子格（每格独立 #CCCCCC 边框），按权重等分所在区块宽度。
     *
     * 关键属性：
     * - isSingleLine + maxLines=1：单行显示
     * - includeFontPadding=false + padding=0：消除字体默认 top/bottom padding
     * - GRAVITY_CENTER：文字在 cell 内水平垂直双居中
     */
    private fun newCell(ctx: android.content.Context, bg: Int): TextView {
        // Width 0 with weight 1 makes the cells in a block split its width equally. The background
        // set here is replaced by bg() on every bind path.
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
            )
            gravity = Gravity.CENTER
            isSingleLine = true
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = GradientDrawable().apply {
                setColor(bg)
                setStroke(1, Color.parseColor(BORDER))
            }
        }
    }

    /**
     * Without darkLeft the result is a single fill with a 1px colorGrid stroke. With darkLeft, a
     * dark layer sits under the inner drawable, which is inset 1px on the left, so a 1px dark line
     * shows at the left edge. Callers pass darkLeft only for column 0 of each block.
     */
    private fun bg(fill: Int, darkLeft: Boolean = false): android.graphics.drawable.Drawable {
        val inner = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return inner
        val outer = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        return LayerDrawable(arrayOf(outer, inner)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0) // 最左列加深 1px 形成分隔
        }
    }

    /**
     * The labels passed here must match the "热" comparison in bindSpecial; any other label renders
     * as the cold row.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        when {
            position < data.size -> bindData(holder, position)
            position == data.size -> bindSpecial(holder, "热")
            else -> bindSpecial(holder, "冷")
        }
    }

    private fun bindData(h: VH, row: Int) {
        val item = data[row]

        // 期号：取末 3 位并去掉前导 0
        h.tvIssue.text = item.issue.takeLast(3).trimStart('0').ifEmpty { "0" }
        // Color, typeface and background are set again because this holder may last have shown a
        // bold hot or cold label.
        h.tvIssue.setTextColor(Color.parseColor("#333333"))
        h.tvIssue.setTypeface(null, android.graphics.Typeface.NORMAL)
        h.tvIssue.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }

        // 已开出号码区
        val drawn = item.red.sorted() + item.blue
        for (c in 0 until DRAWN_COLS) {
            val tv = h.layoutDrawn.getChildAt(c) as? TextView ?: continue
            // Positions past the end of the list are skipped.
            val v = drawn.getOrNull(c) ?: continue
            // A (row, column) pair in either highlight set turns the number red, overriding the
            // blue color of column 6.
            val highlighted = (row to c) in drawnRowHighlights || (row to c) in drawnColHighlights
            val tc = when {
                highlighted -> drawnRed
                c == 6 -> drawnBlue   // 蓝球
                else -> drawnBlack
            }
            setText(tv, v.toString(), tc)
            tv.background = bg(drawnBg, darkLeft = (c == 0))
        }

        // 和值列（橙色）
        val sum = sums[row]
        h.tvSum.text = sum.toString()
        h.tvSum.setTextColor(sumTextColor)
        h.tvSum.setTypeface(null, android.graphics.Typeface.BOLD)
        // The sum cell never gets the dark left edge.
        h.tvSum.background = bg(sumBg)

        // 和值区间（12 列，红数字）— 显示实际数字
        val hitRange = rangeIndices[row]
        for (c in 0 until 12) {
            val tv = h.layoutRange.getChildAt(c) as? TextView ?: continue
            // The hit cell shows the full sum, not the range index. For example, a sum of 98 shows
            // "98" in whichever column rangeIndices gives.
            if (c == hitRange) {
                val inCol = (row to c) in rangeColHighlights
                // consecutiveHitColor is used only when it is non-null and the pair is listed in
                // rangeColHighlights; otherwise the hit is red.
                val color = if (inCol && consecutiveHitColor != null) consecutiveHitColor else rangeHitColor
                setText(tv, sum.toString(), color)
                tv.background = bg(rangeBg, darkLeft = (c == 0))
            } else {
                // Miss counts show only when showMissCount is set. The size check guards the
                // matrix lookup. Otherwise the cell is emptied but still gets its block
                // background.
                if (showMissCount && row < rangeMiss.size) {
                    showMiss(tv, rangeMiss[row][c], rangeBg, darkLeft = (c == 0))
                } else {
                    clearCell(tv)
                    tv.background = bg(rangeBg, darkLeft = (c == 0))
                }
            }
        }

        // 和值尾数（10 列，蓝数字）
        val hitTail = tailIndices[row]
        for (c in 0 until 10) {
            val tv = h.layoutTail.getChildAt(c) as? TextView ?: continue
            if (c == hitTail) {
                val inCol = (row to c) in tailColHighlights
                val color = if (inCol && consecutiveHitColor != null) consecutiveHitColor else tailHitColor
                // Unlike the range block, the tail hit shows the tail digit, which equals the
                // column index.
                setText(tv, hitTail.toString(), color)
                tv.background = bg(tailBg, darkLeft = (c == 0))
            } else {
                if (showMissCount && row < tailMiss.size) {
                    showMiss(tv, tailMiss[row][c], tailBg, darkLeft = (c == 0))
                } else {
                    clearCell(tv)
                    tv.background = bg(tailBg, darkLeft = (c == 0))
                }
            }
        }
    }

    private fun bindSpecial(h: VH, label: String) {
        val isHot = label == "热"
        val labelColor = if (isHot) colorHotLabel else colorColdLabel
        // 热/冷格子底色
        val hlBg = if (isHot) colorHotBg else colorColdBg

        // 期号列：显示「热」/「冷」标签
        h.tvIssue.text = label
        h.tvIssue.setTextColor(labelColor)
        h.tvIssue.setTypeface(null, android.graphics.Typeface.BOLD)
        h.tvIssue.background = GradientDrawable().apply {
            setColor(Color.parseColor("#FFF8E1"))
            setStroke(1, Color.parseColor("#AAAAAA"))
        }

        // 已开出号码：数值大于 0 的位填入数字并加底色
        val arr = if (isHot) drawnHot else drawnCold
        for (c in 0 until DRAWN_COLS) {
            val tv = h.layoutDrawn.getChildAt(c) as? TextView ?: continue
            val v = arr[c]
            // Only positive counts are shown. Zero or a negative value leaves the cell empty on
            // the normal drawn background.
            if (v > 0) {
                setText(tv, v.toString(), colorSpecText)
                tv.background = bg(hlBg, darkLeft = (c == 0))
            } else {
                clearCell(tv)
                tv.background = bg(drawnBg, darkLeft = (c == 0))
            }
        }

        // 和值列：大于 0 时显示数字并加底色
        val sv = if (isHot) hotSum else coldSum
        // A non-positive sum shows empty text on the normal sum background.
        h.tvSum.text = if (sv > 0) sv.toString() else ""
        h.tvSum.setTextColor(colorSpecText)
        h.tvSum.setTypeface(null, android.graphics.Typeface.BOLD)
        h.tvSum.background = bg(if (sv > 0) hlBg else sumBg)

        // 和值区间：标出的区间显示其起始值
        val hlR = if (isHot) hotRanges else coldRanges
        for (c in 0 until 12) {
            val tv = h.layoutRange.getChildAt(c) as? TextView ?: continue
            // Listed columns show the first value of Style7OverlayView.rangeOf(c). Set entries
            // outside 0–11 are never reached by this loop.
            if (c in hlR) {
                val rs = Style7OverlayView.rangeOf(c).first
                setText(tv, rs.toString(), colorSpecText)
                tv.background = bg(hlBg, darkLeft = (c == 0))
            } else {
                clearCell(tv)
                tv.background = bg(rangeBg, darkLeft = (c == 0))
            }
        }

        // 和值尾数：标出的尾数位显示该尾号（如 "7"）
        val hlT = if (isHot) hotTails else coldTails
        for (c in 0 until 10) {
            val tv = h.layoutTail.getChildAt(c) as? TextView ?: continue
            if (c in hlT) {
                // The column index is the tail digit, so it is shown directly.
                setText(tv, c.toString(), colorSpecText)
                tv.background = bg(hlBg, darkLeft = (c == 0))
            } else {
                clearCell(tv)
                tv.background = bg(tailBg, darkLeft = (c == 0))
            }
        }
    }

    /** 数字一律 uniformScaleX 拉伸铺满，保证全表数字字号一致。 */
    private fun setText(tv: TextView, text: String, color: Int) {
        // 先重置 scaleX=1，再设置文字、字号、颜色，最后应用 uniformScaleX
        tv.setTextScaleX(1f)
        // The size is restored to cellTextSizePx because showMiss may have left this recycled view
        // at a smaller size.
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, android.graphics.Typeface.BOLD)
        // Applying uniformScaleX last gives every number cell the same stretch, whatever scale the
        // view had before.
        tv.setTextScaleX(uniformScaleX)
    }

    /** 未命中格：显示遗漏数字（按位数缩放字号），次要色 */
    private fun showMiss(tv: TextView, miss: Int, bgColor: Int, darkLeft: Boolean) {
        val s = miss.toString()
        // Shrink factor by digit count. With cellTextSizePx 20, a miss of 7 uses 17px, 12 uses
        // 14.4px and 105 uses 11.6px.
        val sc = when (s.length) { 1 -> 0.85f; 2 -> 0.72f; else -> 0.58f }
        tv.setTextScaleX(1f)  // 重置残留的 scaleX
        tv.text = s
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * sc)
        tv.setTextColor(colorMissText)
        // Miss digits get the same horizontal stretch as hit numbers, applied on top of their
        // reduced size.
        tv.setTextScaleX(uniformScaleX)
        tv.setTypeface(null, android.graphics.Typeface.NORMAL)
        tv.background = bg(bgColor, darkLeft)
    }

    /**
     * Only text, scale and typeface are reset. Size and color keep their previous values until
     * setText or showMiss sets them again, and both do so.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.setTextScaleX(1f)  // 重置，清除残留 scaleX
        tv.setTypeface(null, android.graphics.Typeface.NORMAL)
    }

    /**
     * Looks up the five row parts once so each bind reuses the references. onCreateViewHolder
     * finds the same ids separately to configure them before this holder is built.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutDrawn: LinearLayout = view.findViewById(R.id.layoutDrawn)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val layoutRange: LinearLayout = view.findViewById(R.id.layoutRange)
        val layoutTail: LinearLayout = view.findViewById(R.id.layoutTail)
    }
}

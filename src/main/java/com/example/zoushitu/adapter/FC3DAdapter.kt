/*
 * Draws a trend chart in a RecyclerView from a list of FC3DItem rows, each holding up to three
 * digits in nums. Each data row shows a short issue number, three position grids and one combined
 * grid of ten digit cells each, then the sum and the span. Two footer rows after the data show the
 * counts held in hotCold, first hot, then cold. When showMissCount is set, the constructor fills
 * posMiss and distMiss once, and bindData reads them by row index. onCreateViewHolder builds the
 * cells and fixes widths; binding only replaces text, colors, scale and backgrounds, so each
 * branch resets what an earlier binding may have left.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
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
import com.example.zoushitu.activity.FC3DActivity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.FC3DItem

/**
 * cellTextSizePx and cellWidthPx size and scale the digit text; rowHeightPx is the fixed height of
 * every row; onDataChanged is called once after the adapter is attached.
 */
class FC3DAdapter(
    private val data: List<FC3DItem>,
    private val hotCold: FC3DActivity.HotColdNumbers,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<FC3DAdapter.ViewHolder>() {

    /**
     * Zone indexes 0–2 are the position grids, 3 is the combined grid, 4 is the sum and 5 is the
     * span, so both color arrays need at least six entries.
     */
    companion object {
        private const val TAG = "FC3DTrendAdapter"

        private const val COLOR_BORDER = "#CCCCCC"

        val ZONE_COLORS: Array<Int> = FC3DActivity.ZONE_COLORS
        val ZONE_BG_COLORS: Array<Int> = FC3DActivity.ZONE_BG_COLORS
    }

    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")

    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")

    /** 热号/冷号标签文字颜色 */
    private val colorHotLbl = Color.parseColor("#D32F2F")
    private val colorColdLbl = Color.parseColor("#1976D2")
    private val colorSpecial = Color.WHITE

    // 重复号码的背景=深红，文字=白色
    private val colorDuplicateBg = Color.parseColor("#D32F2F")
    private val colorDuplicateText = Color.WHITE

    // 遗漏次数颜色
    private val colorMissPos = Color.parseColor("#BBBBBB")   // 遗漏-位置：灰色
    private val colorMissDist = Color.parseColor("#CCCCCC")  // 遗漏-分布：浅灰

    // 单个粗体数字撑满格宽 95% 所需的横向缩放
    private val uniformScaleX: Float = run {
        // Only a bold "0" is measured, and the factor is used for every single-character cell. For
        // example, a 30px cell and a 20px glyph give 28.5 / 20 = 1.425, which lies inside the
        // 0.3–2.0 clamp.
        val p = Paint()
        p.textSize = cellTextSizePx
        p.typeface = Typeface.DEFAULT_BOLD
        val singleW = p.measureText("0")
        (cellWidthPx * 0.95f / singleW).coerceIn(0.3f, 2.0f)
    }

    /**
     * Indexed as posMiss[position][row][digit] and distMiss[row][digit]; both are allocated even
     * when showMissCount is false, and then they stay all zeros.
     */
    private val posMiss = Array(3) { Array(data.size) { IntArray(10) } }
    private val distMiss = Array(data.size) { IntArray(10) }

    init {
        if (showMissCount) computeMissCounts()
    }

    /**
     * Counts how many rows in a row a digit has been absent, walking the list in order and
     * resetting to 0 on a hit. If position 0 holds 5, 3, 3, 5, digit 5 gets 0, 1, 2, 0. A missing
     * position reads as -1, which never matches, so it counts as a miss.
     */
    private fun computeMissCounts() {
        for (pos in 0 until 3) {
            for (num in 0 until 10) {
                var miss = 0
                for (i in data.indices) {
                    val v = data[i].nums.getOrNull(pos) ?: -1
                    if (v == num) miss = 0 else miss++
                    posMiss[pos][i][num] = miss
                }
            }
        }
        // The combined-grid count treats a digit as a hit if it appears at any position of the
        // row.
        for (num in 0 until 10) {
            var miss = 0
            for (i in data.indices) {
                if (data[i].nums.contains(num)) miss = 0 else miss++
                distMiss[i][num] = miss
            }
        }
    }

    /**
     * Two extra items follow the data: position data.size is the hot row and data.size + 1 is the
     * cold row.
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fc3d, parent, false)
        // Every row gets the same fixed height, including the two footer rows.
        v.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // 期号列：固定宽度，不参与权重分配
        val tvIssue = v.findViewById<TextView>(R.id.tvIssueNo)
        // These casts require the issue, grid, sum and span views to be direct children of a
        // LinearLayout in item_fc3d.
        val issueLp = tvIssue.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueColumnWidthPx
        issueLp.weight = 0f
        tvIssue.setIncludeFontPadding(false)
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        val ctx = parent.context

        // 清空 XML 中的子视图，运行时为每个区域插入 10 个格子
        val grids = arrayOf(
            v.findViewById<LinearLayout>(R.id.layout1),
            v.findViewById<LinearLayout>(R.id.layout2),
            v.findViewById<LinearLayout>(R.id.layout3),
            v.findViewById<LinearLayout>(R.id.layoutZuXuan)
        )
        // Each grid gets weight 10, and each of its ten cells gets weight 1 inside it, while sum
        // and span get weight 2. So a sum cell is twice as wide as a digit cell. The loop index
        // picks the background from ZONE_BG_COLORS and must follow the order of
        // ViewHolder.gridLayouts.
        for ((index, grid) in grids.withIndex()) {
            val lp = grid.layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            lp.weight = 10f
            grid.removeAllViews()
            val cellBg = ZONE_BG_COLORS[index]
            for (i in 0 until 10) {
                grid.addView(createCell(ctx, cellBg))
            }
        }

        val tvSum = v.findViewById<TextView>(R.id.tvSum)
        val sumLp = tvSum.layoutParams as LinearLayout.LayoutParams
        sumLp.width = 0; sumLp.weight = 2f; tvSum.gravity = Gravity.CENTER
        tvSum.maxLines = 1; tvSum.isSingleLine = true
        tvSum.setIncludeFontPadding(false)
        tvSum.setPadding(0, 0, 0, 0)
        // 和值/跨度背景：区域底色 + 灰色边框
        tvSum.background = borderBg(ZONE_BG_COLORS[4])
        // Auto-size runs from 6px up to 72% of the row height in 1px steps, with an upper bound of
        // at least 8. For example, a 40px row gives a 28px maximum.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvSum, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
            1, android.util.TypedValue.COMPLEX_UNIT_PX)

        val tvSpan = v.findViewById<TextView>(R.id.tvSpan)
        val spanLp = tvSpan.layoutParams as LinearLayout.LayoutParams
        spanLp.width = 0; spanLp.weight = 2f; tvSpan.gravity = Gravity.CENTER
        tvSpan.maxLines = 1; tvSpan.isSingleLine = true
        tvSpan.setIncludeFontPadding(false)
        tvSpan.setPadding(0, 0, 0, 0)
        // 和值/跨度背景：区域底色 + 灰色边框
        tvSpan.background = borderBg(ZONE_BG_COLORS[5])
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvSpan, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
            1, android.util.TypedValue.COMPLEX_UNIT_PX)

        return ViewHolder(v)
    }

    // 创建单个网格格子；文字与背景在绑定时更新
    private fun createCell(ctx: Context, bg: Int): TextView {
        // Children are added in digit order, so getChildAt(digit) in the bind methods finds the
        // cell for that digit.
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    // 纯色背景 + 灰色边框
    private fun borderBg(bgColor: Int) = GradientDrawable().apply {
        // The stroke is 1px wide in the same gray as colorGrid.
        setColor(bgColor)
        setStroke(1, Color.parseColor("#CCCCCC"))
    }

    /**
     * Builds a new oval on every call, filled with the duplicate color; it replaces the bordered
     * cell background.
     */
    private fun duplicateCircleBg(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colorDuplicateBg)
        }
    }

    /**
     * Positions below data.size are data rows; the next one is hot and the last one is cold.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, isHot = true)
            else -> bindHotCold(holder, isHot = false)
        }
    }

    private fun bindData(holder: ViewHolder, item: FC3DItem, dataIndex: Int) {
        // 期号文字比格子文字小 1dp
        val d = holder.itemView.context.resources.displayMetrics.density
        // Removes 1dp from the cell text size. For example, 14px at density 2 gives 12px; the
        // result never goes below 6px.
        val issueTextPx = (cellTextSizePx - 1f * d).coerceAtLeast(6f)

        // 期号
        holder.tvIssue.text = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }
        // The text set above keeps the last two characters with leading zeros removed: "…05"
        // becomes "5", and "…00" becomes empty, so it shows "0".
        holder.tvIssue.setTextColor(Color.parseColor("#333333"))
        holder.tvIssue.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, issueTextPx)
        holder.tvIssue.setTypeface(null, Typeface.NORMAL)
        holder.tvIssue.setBackgroundColor(Color.WHITE)
        // 期号格子外层边框
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(android.graphics.Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // 预计算该行每个数字的出现次数（用于判断重复号码）
        val digitCount = IntArray(10)
        for (v in item.nums) { if (v in 0..9) digitCount[v]++ }
        val zuSet = item.nums.filter { it in 0..9 }.toSet()

        // 4个区域（前3区位置匹配 + 第4区组选匹配）
        for (zIdx in 0..3) {
            val grid = holder.gridLayouts[zIdx]
            val cellBgColor = ZONE_BG_COLORS[zIdx]
            val zoneColor = ZONE_COLORS[zIdx]

            for (digit in 0..9) {
                // If a grid has fewer than ten children, the missing cells are skipped instead of
                // failing.
                val cell = grid.getChildAt(digit) as? TextView ?: continue
                val isFirst = digit == 0
                when (zIdx) {
                    0, 1, 2 -> {
                        // 位置匹配：当前位置数字等于 digit
                        val posNum = item.nums.getOrNull(zIdx) ?: -1
                        val isHit = digit == posNum
                        if (isHit) {
                            applyMainGridText(cell, digit.toString(), zoneColor)
                            // The tag marks hit cells and is set to null on every other path, so a
                            // recycled cell never keeps "hit" from an earlier row.
                            cell.tag = "hit"
                        } else if (showMissCount && posMiss[zIdx][dataIndex][digit] > 0) {
                            // A miss count of 0 only occurs on a hit row, so the > 0 check keeps a
                            // "0" from ever being shown.
                            applyMissText(cell, posMiss[zIdx][dataIndex][digit].toString(), colorMissPos)
                            cell.tag = null
                        } else {
                            clearCell(cell)
                            cell.tag = null
                        }
                        // The background is set again on every bind because the same cell may have
                        // held the duplicate oval or a footer color before.
                        cell.background = cellBg(cellBgColor, isFirst)
                    }
                    3 -> {
                        // 组选匹配：该数字在本期号码中出现过
                        val isHit = digit in zuSet
                        if (isHit) {
                            val count = digitCount[digit]
                            if (count > 1) {
                                // 重复号码：深红圆圈 + 白色文字
                                applyMainGridText(cell, digit.toString(), colorDuplicateText)
                                cell.tag = "hit"
                                // The oval replaces the bordered background, so this cell loses
                                // its grid lines and any dark left line.
                                cell.background = duplicateCircleBg()
                            } else {
                                // 普通命中
                                applyMainGridText(cell, digit.toString(), zoneColor)
                                cell.tag = "hit"
                                cell.background = cellBg(cellBgColor, isFirst)
                            }
                        } else {
                            // 第4区与第1-3区一致：统一走 showMissCount 开关
                            // 开关关 → clearCell；开关开 → 显示遗漏
                            if (showMissCount && distMiss[dataIndex][digit] > 0) {
                                // dataIndex equals the adapter position, which is valid here
                                // because bindData runs only for positions below data.size.
                                applyMissText(cell, distMiss[dataIndex][digit].toString(), colorMissDist)
                            } else {
                                clearCell(cell)
                            }
                            cell.tag = null
                            cell.background = cellBg(cellBgColor, isFirst)
                        }
                    }
                }
            }
        }

        // 和值
        val sum = item.nums.sum()
        // The sum includes every value in nums, without the 0–9 filter; empty nums gives 0.
        holder.tvSum.text = sum.toString()
        holder.tvSum.setTextColor(ZONE_COLORS[4])
        holder.tvSum.setTypeface(null, Typeface.BOLD)
        // The white background replaces both the zone color set in onCreateViewHolder and the
        // footer color from an earlier binding.
        holder.tvSum.background = cellBg(Color.WHITE, true)

        // 跨度
        val maxN = item.nums.maxOrNull() ?: 0
        val minN = item.nums.minOrNull() ?: 0
        val span = maxN - minN
        holder.tvSpan.text = span.toString()
        holder.tvSpan.setTextColor(ZONE_COLORS[5])
        holder.tvSpan.setTypeface(null, Typeface.BOLD)
        holder.tvSpan.background = cellBg(Color.WHITE, true)
    }

    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        // The label cell uses this light background in both footer rows; only the label text and
        // its color change between hot and cold.
        val typeBg = Color.parseColor("#FFF8E1")
        val hotBgRef = if (isHot) colorHotBg else colorColdBg
        val lblColor = if (isHot) colorHotLbl else colorColdLbl

        holder.tvIssue.text = if (isHot) "热" else "冷"
        holder.tvIssue.setTextColor(lblColor)
        holder.tvIssue.setTypeface(null, Typeface.BOLD)
        holder.tvIssue.setBackgroundColor(typeBg)
        // 类型格灰色边框（统计行）
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(android.graphics.Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        for (zIdx in 0..3) {
            val grid = holder.gridLayouts[zIdx]
            val cellBgColor = ZONE_BG_COLORS[zIdx]

            for (digit in 0..9) {
                val cell = grid.getChildAt(digit) as? TextView ?: continue
                val isFirst = digit == 0
                // A digit is highlighted when its hot or cold count for this zone is above zero;
                // positions use hotPos or coldPos by zone index, and the combined grid uses
                // hotZuXuan or coldZuXuan.
                val isSpecial = when (zIdx) {
                    0, 1, 2 -> if (isHot) hotCold.hotPos[zIdx][digit] > 0
                              else hotCold.coldPos[zIdx][digit] > 0
                    3 -> if (isHot) hotCold.hotZuXuan[digit] > 0
                         else hotCold.coldZuXuan[digit] > 0
                    else -> false
                }

                if (isSpecial) {
                    val count = when(zIdx) {
                        0,1,2 -> if(isHot) hotCold.hotPos[zIdx][digit] else hotCold.coldPos[zIdx][digit]
                        3 -> if(isHot) hotCold.hotZuXuan[digit] else hotCold.coldZuXuan[digit]
                        else -> 0
                    }
                    // Counts can have several characters, so applyFooterGridText shrinks the size
                    // and scale to match the length.
                    applyFooterGridText(cell, count.toString(), colorSpecial)
                    cell.tag = null
                    cell.background = cellBg(hotBgRef, isFirst)
                } else {
                    // Digits with a zero count still show "0", in colorColdBg as the text color,
                    // on the zone background.
                    applyFooterGridText(cell, "0", colorColdBg)
                    cell.tag = null
                    cell.background = cellBg(cellBgColor, isFirst)
                }
            }
        }

        // The sum and span cells in the footer use the hot or cold background and show the totals
        // held in hotCold.
        val sumVal = if (isHot) hotCold.hotSum else hotCold.coldSum
        holder.tvSum.text = sumVal.toString()
        holder.tvSum.setTextColor(colorSpecial)
        holder.tvSum.setTypeface(null, Typeface.BOLD)
        holder.tvSum.background = borderBg(hotBgRef)

        val spanVal = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        holder.tvSpan.text = spanVal.toString()
        holder.tvSpan.setTextColor(colorSpecial)
        holder.tvSpan.setTypeface(null, Typeface.BOLD)
        holder.tvSpan.background = borderBg(hotBgRef)
    }

    // 先设字号和文字，再设粗体与横向缩放
    private fun applyMainGridText(tv: TextView, text: String, color: Int) {
        // The scale is reset first so a scale left from an earlier binding does not apply while
        // the size and text change. The shared single-digit factor is applied at the end.
        tv.textScaleX = 1f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Size comes from the smaller of a length-based share of the cell text size and of the row
     * height. For example, "12" with 20px text and 30px rows gives min(14.8, 18.6) = 14.8px. Width
     * is then checked against 78% of the cell, and only longer text is scaled down, within 0.58–1.
     */
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // An empty string is sized like a single character.
        val len = text.length.coerceAtLeast(1)
        val sizeScale = when (len) {
            1 -> 1.0f
            2 -> 0.74f
            3 -> 0.60f
            else -> 0.50f
        }
        val heightScale = when (len) {
            1 -> 0.78f
            2 -> 0.62f
            3 -> 0.54f
            else -> 0.48f
        }
        val textSizePx = (cellTextSizePx * sizeScale)
            .coerceAtMost(rowHeightPx * heightScale)
            .coerceAtLeast(6f)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, if (len == 1) Typeface.BOLD else Typeface.NORMAL)
        val availableWidth = cellWidthPx * when (len) {
            1 -> 0.95f
            2 -> 0.78f
            3 -> 0.66f
            else -> 0.56f
        }
        val paint = Paint().apply {
            this.textSize = textSizePx
            typeface = if (len == 1) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        val measuredWidth = paint.measureText(text)
        tv.textScaleX = when {
            // A single character takes uniformScaleX, which was measured at the full cell text
            // size, not at the reduced size.
            len == 1 -> uniformScaleX
            measuredWidth > availableWidth && measuredWidth > 0f ->
                (availableWidth / measuredWidth).coerceIn(0.58f, 1f)
            else -> 1f
        }
    }

    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // Longer miss counts get smaller text. For example, "12" with 20px cell text is 9px, with
        // a 6px floor.
        val scale = when (text.length) {
            1 -> 0.55f
            2 -> 0.45f
            3 -> 0.36f
            else -> 0.30f
        }
        val textSizePx = (cellTextSizePx * scale).coerceAtLeast(6f)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        val paint = android.graphics.Paint().apply { this.textSize = textSizePx }
        val w = paint.measureText(text)
        val available = cellWidthPx * 0.85f
        // Text is only narrowed, never widened, to fit 85% of the cell, and there is no lower
        // limit on the scale. The measuring Paint uses the default typeface, which matches the
        // NORMAL style set above.
        tv.textScaleX = if (w > available && w > 0f) available / w else 1f
    }

    private fun clearCell(tv: TextView) {
        // Text color and size are left as they are; the next apply method sets them again before
        // any text shows.
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    // 格子背景：底色 + 灰色边框；首格在左侧额外叠加一条深色竖线
    private fun cellBg(bgColor: Int, isFirstDigit: Boolean = false): Drawable {
        // For the first digit, the dark layer fills the whole cell and the bordered layer is inset
        // 1px from the left. This leaves a 1px dark line on the left edge that separates one zone
        // from the next.
        val fill = GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, colorGrid)
        }
        if (!isFirstDigit) return fill

        val leftBorder = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(leftBorder, fill)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting runs onDataChanged after the attach call has returned, once for each attach to a
        // RecyclerView.
        rv.post {
            onDataChanged()
            Log.d(TAG, "✅ attached, items=$itemCount")
        }
    }

    /**
     * The holder is built from a view that onCreateViewHolder has already filled with cells.
     * gridLayouts keeps zone order 0–3, which the bind methods use to index the color arrays.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val gridLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layout1),
            view.findViewById<LinearLayout>(R.id.layout2),
            view.findViewById<LinearLayout>(R.id.layout3),
            view.findViewById<LinearLayout>(R.id.layoutZuXuan)
        )
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
    }
}

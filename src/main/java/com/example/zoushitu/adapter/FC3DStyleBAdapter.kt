/*
 * Draws a lottery trend chart as a RecyclerView list: one row per FC3DItem, then a hot row and a
 * cold row built from a HotColdNumbers summary. Each row has an issue column, the drawn numbers,
 * their sum and span, a ten-cell panel for digits drawn anywhere, and three ten-cell zone panels,
 * one per number position. onCreateViewHolder builds every cell once and sizes it from the
 * constructor's pixel values. bindData and bindHotCold then rewrite text, color, size, scale and
 * background on every bind, because recycled rows keep whatever the last bind left. Miss counts
 * are computed once in init, and only when showMissCount is set.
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
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.activity.FC3DStyle2Activity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.FC3DItem

/**
 * Rows are read in list order, so miss counts run from index 0 forward. cellTextSizePx and
 * cellWidthPx drive all text sizing and horizontal compression, and rowHeightPx fixes every row's
 * height.
 */
class FC3DStyleBAdapter(
    private val data: List<FC3DItem>,
    private val hotCold: FC3DStyle2Activity.HotColdNumbers,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,  // 期号列宽
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<FC3DStyleBAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "FC3DStyleBAdapter"

        // 总振幅版面区颜色
        val COLOR_DIST = Color.parseColor("#388E3C")
        /**
         * Used as the fill of every cell in the ten-cell panel for digits drawn anywhere, except
         * where a hot or cold value replaces it.
         */
        val COLOR_DIST_BG = Color.parseColor("#E8F5E9")

        // 2-2-3-1 版面区颜色（百/十/个各一区）
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),  // 百区 红
            Color.parseColor("#1976D2"),  // 十区 蓝
            Color.parseColor("#7B1FA2")   // 个区 紫
        )
        /**
         * Indexed by zone 0..2, in parallel with ZONE_COLORS and with layout1..layout3 in the
         * holder.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5")
        )

        // 和值/跨度颜色
        val COLOR_SPECIAL = Color.parseColor("#D32F2F")
        val COLOR_SPECIAL_DARK = Color.parseColor("#B71C1C")
        val COLOR_SUM = Color.parseColor("#FF6D00")
        val COLOR_SPAN = Color.parseColor("#00796B")
        /**
         * These fills are applied twice: at creation through borderBg, and again at bind through
         * cellBg.
         */
        val COLOR_SUM_BG = Color.parseColor("#FFF3E0")
        val COLOR_SPAN_BG = Color.parseColor("#E0F2F1")
    }

    // 网格线颜色
    private val colorGrid = Color.parseColor("#CCCCCC")
    /**
     * Painted as a 1px strip on the left edge of each panel's digit-0 cell, which marks where one
     * panel ends and the next begins.
     */
    private val colorGridDark = Color.parseColor("#333333")

    // 热冷标签颜色
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLbl = Color.parseColor("#D32F2F")
    private val colorColdLbl = Color.parseColor("#1976D2")

    /**
     * Gray text for miss counts. colorMissDist is also used for zero values in the hot/cold panel
     * for digits drawn anywhere.
     */
    private val colorMissPos = Color.parseColor("#BBBBBB")
    private val colorMissDist = Color.parseColor("#CCCCCC")

    // 所有格子使用同一个水平拉伸比例，保证单个数字大小/粗细一致
    private val uniformScaleX: Float

    /**
     * posMiss is indexed [position][row][digit] and distMiss [row][digit]. Both stay all-zero
     * unless showMissCount is set, and bind reads them only under that same flag.
     */
    private val posMiss = Array(3) { Array(data.size) { IntArray(10) } }
    private val distMiss = Array(data.size) { IntArray(10) }

    /**
     * Measures a bold "0" at the cell text size and scales it to fill 95% of the cell width,
     * clamped to 0.30..2.0. For example, a 20px cell and a 10px-wide digit give a target of 19px
     * and a scale of 1.9.
     */
    init {
        val p = Paint()
        p.textSize = cellTextSizePx
        p.typeface = Typeface.DEFAULT_BOLD
        val singleW = p.measureText("0")
        val targetW = cellWidthPx * 0.95f
        uniformScaleX = (targetW / singleW).coerceIn(0.30f, 2.0f)
        if (showMissCount) computeMissCounts()
    }

    /**
     * Keeps a running counter per position and digit. A hit resets it to 0 and any other row adds
     * 1, and the value is stored after the update, so a hit row holds 0. Rows hit, miss, miss, hit
     * give 0, 1, 2, 0. getOrNull treats a missing position as a miss.
     */
    private fun computeMissCounts() {
        for (pos in 0..2) {
            for (digit in 0..9) {
                var miss = 0
                for (row in data.indices) {
                    if (data[row].nums.getOrNull(pos) == digit) miss = 0 else miss++
                    posMiss[pos][row][digit] = miss
                }
            }
        }
        // Same running count, but a row resets it when the digit appears in any position.
        for (digit in 0..9) {
            var miss = 0
            for (row in data.indices) {
                if (data[row].nums.contains(digit)) miss = 0 else miss++
                distMiss[row][digit] = miss
            }
        }
    }

    /**
     * The two extra positions are the hot row (data.size) and the cold row (data.size + 1).
     */
    override fun getItemCount(): Int = data.size + 2

    /**
     * Every position uses the same layout. The widths, weights and padding set here hold for the
     * holder's whole life, and binds change only content and backgrounds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fc3d_style_b, parent, false)

        // 强制设置行高和列宽
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // The issue column gets a fixed pixel width with weight 0, so the weighted columns share
        // only the width left over.
        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        val tvLp = tvIssue.layoutParams as android.widget.LinearLayout.LayoutParams
        tvLp.width = issueColumnWidthPx
        tvLp.weight = 0f
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = android.view.Gravity.CENTER

        val tvPrize = view.findViewById<TextView>(R.id.tvPrizeNum)
        val pLp = tvPrize.layoutParams as android.widget.LinearLayout.LayoutParams
        pLp.width = 0
        pLp.weight = 4f
        tvPrize.gravity = android.view.Gravity.CENTER
        tvPrize.maxLines = 1
        tvPrize.isSingleLine = true
        tvPrize.includeFontPadding = false
        tvPrize.setPadding(0, 0, 0, 0)
        tvPrize.background = borderBg(Color.WHITE)
        // Lets the drawn-number text shrink in 1px steps from 72% of the row height (at least 8px)
        // down to 6px. A 40px row starts at 28px, and a 10px row gives 7, raised to 8.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvPrize, 6,
            (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
            android.util.TypedValue.COMPLEX_UNIT_PX
        )

        val tvSum = view.findViewById<TextView>(R.id.tvSum)
        val sLp = tvSum.layoutParams as android.widget.LinearLayout.LayoutParams
        sLp.width = 0
        sLp.weight = 2f
        tvSum.gravity = android.view.Gravity.CENTER
        tvSum.maxLines = 1
        tvSum.isSingleLine = true
        tvSum.includeFontPadding = false
        tvSum.setPadding(0, 0, 0, 0)
        tvSum.background = borderBg(COLOR_SUM_BG)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvSum, 6,
            (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
            android.util.TypedValue.COMPLEX_UNIT_PX
        )

        val tvSpan = view.findViewById<TextView>(R.id.tvSpan)
        val spanLp = tvSpan.layoutParams as android.widget.LinearLayout.LayoutParams
        spanLp.width = 0
        spanLp.weight = 2f
        tvSpan.gravity = android.view.Gravity.CENTER
        tvSpan.maxLines = 1
        tvSpan.isSingleLine = true
        tvSpan.includeFontPadding = false
        tvSpan.setPadding(0, 0, 0, 0)
        tvSpan.background = borderBg(COLOR_SPAN_BG)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvSpan, 6,
            (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
            android.util.TypedValue.COMPLEX_UNIT_PX
        )

        val ctx = parent.context

        // ---- 总振幅版面区：动态创建 10 个格子 ----
        val layoutDist = view.findViewById<LinearLayout>(R.id.layoutDist)
        (layoutDist.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
            width = 0
            weight = 10f
        }
        // Clears any inflated children first, so child index v is exactly digit v when bind calls
        // getChildAt(v).
        layoutDist.removeAllViews()
        for (i in 0..9) {
            layoutDist.addView(createCell(ctx, COLOR_DIST_BG))
        }

        // ---- 2-2-3-1 版面区：动态创建 3 个区域，各 10 个格子 ----
        val zoneLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layout1),
            view.findViewById<LinearLayout>(R.id.layout2),
            view.findViewById<LinearLayout>(R.id.layout3)
        )
        // The zones receive their fills in order from ZONE_BG_COLORS.
        for ((zone, layout) in zoneLayouts.withIndex()) {
            (layout.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                width = 0
                weight = 10f
            }
            layout.removeAllViews()
            for (i in 0..9) {
                layout.addView(createCell(ctx, ZONE_BG_COLORS[zone]))
            }
        }

        return ViewHolder(view)
    }

    /**
     * Width 0 with weight 1 and height -1 (MATCH_PARENT) make the ten cells split their panel
     * evenly and fill it vertically.
     */
    private fun createCell(ctx: Context, bgColor: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bgColor)
        }
    }

    /**
     * A plain fill with a 1px light-gray stroke. It has no dark-left variant, unlike cellBg.
     */
    private fun borderBg(bgColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, Color.parseColor("#CCCCCC"))
        }
    }

    /**
     * Data rows come first. The first position past the data is hot, and every later position is
     * cold.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, true)
            else -> bindHotCold(holder, false)
        }
    }

    private fun bindData(holder: ViewHolder, item: FC3DItem, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // 期号字体比格子字体略小
        val issueTextSizePx = (cellTextSizePx - 1 * density).coerceAtLeast(6f)

        // Only values 0..9 can light a panel cell. Other values still count toward the sum and
        // span.
        val hitSet = item.nums.filter { it in 0..9 }.toSet()

        // 检测重复号码
        val digitCount = mutableMapOf<Int, Int>()
        for (n in item.nums) {
            if (n in 0..9) digitCount[n] = (digitCount[n] ?: 0) + 1
        }
        // With nums [3,3,7], digit 3 counts twice, so dupNums is {3} and the drawn numbers turn
        // red.
        val dupNums = digitCount.filter { it.value >= 2 }.keys
        val hasDup = dupNums.isNotEmpty()

        // ---- 期号列 ----
        holder.tvIssue.apply {
            // Keeps the last two characters without their leading zeros. "123405" gives "05", then
            // "5", and a tail of "00" becomes "" and then "0".
            val shortNo = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }
            text = shortNo
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, issueTextSizePx)
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // A transparent fill with a gray stroke goes to setSafeForeground, while the
            // background itself stays plain white.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // ---- 开奖号码 ----
        holder.tvPrizeNum.apply {
            text = item.nums.joinToString(" ")
            setTextColor(if (hasDup) COLOR_SPECIAL else Color.parseColor("#333333"))
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, true)
        }

        // ---- 和值 ----
        holder.tvSum.apply {
            // Adds every value as it is: [1,2,3] gives 6, and an empty list gives 0.
            text = item.nums.sum().toString()
            setTextColor(COLOR_SUM)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(COLOR_SUM_BG, true)
        }

        // ---- 跨度 ----
        holder.tvSpan.apply {
            // Span is largest minus smallest, so [2,9,4] gives 7. An empty list gives 0 - 0.
            text = ((item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)).toString()
            setTextColor(COLOR_SPAN)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(COLOR_SPAN_BG, true)
        }

        // ---- 总振幅版面区 (0-9) ----
        // 重复号码显示为红色实心圆
        for (v in 0..9) {
            // A missing or non-text child is skipped instead of failing the cast.
            val cell = holder.layoutDist.getChildAt(v) as? TextView ?: continue
            val darkLeft = v == 0
            // A duplicated digit gets a filled circle, a single hit gets a green digit, and a miss
            // shows its count or is cleared. The circle path sets its own background, so only the
            // other two paths set one here.
            if (v in hitSet) {
                if (v in dupNums) {
                    applyCircleHighlight(cell, v, COLOR_SPECIAL, COLOR_DIST_BG, darkLeft)
                } else {
                    applyGridText(cell, v.toString(), COLOR_DIST)
                    cell.background = cellBg(COLOR_DIST_BG, darkLeft)
                }
            } else {
                if (showMissCount && distMiss[rowIdx][v] > 0)
                    applyMissText(cell, distMiss[rowIdx][v].toString(), colorMissDist)
                else clearCell(cell)
                cell.background = cellBg(COLOR_DIST_BG, darkLeft)
            }
            // Cells in this panel never keep a tag. Zone cells carry "hit" only where their
            // position's digit was drawn.
            cell.tag = null
        }

        // ---- 2-2-3-1 版面区 (3 个区, 每区 0-9) ----
        val zones = arrayOf(holder.layout1, holder.layout2, holder.layout3)
        for (zone in 0..2) {
            val layout = zones[zone]
            val bgColor = ZONE_BG_COLORS[zone]
            val textColor = ZONE_COLORS[zone]
            // -1 matches no cell in 0..9, so a row without this position shows misses only.
            val hitN = item.nums.getOrNull(zone) ?: -1

            for (v in 0..9) {
                val cell = layout.getChildAt(v) as? TextView ?: continue
                val darkLeft = v == 0
                if (v == hitN) {
                    applyGridText(cell, v.toString(), textColor)
                    cell.tag = "hit"
                } else {
                    if (showMissCount && posMiss[zone][rowIdx][v] > 0)
                        applyMissText(cell, posMiss[zone][rowIdx][v].toString(), colorMissPos)
                    else clearCell(cell)
                    cell.tag = null
                }
                // Applied to every zone cell after its text, so a hit cell, a miss cell and a
                // blank cell all end up with the same zone fill.
                cell.background = cellBg(bgColor, darkLeft)
            }
        }
    }

    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val rowBg = if (isHot) Color.parseColor("#FFF8E1") else Color.parseColor("#FFF8E1")
        // The hot row uses colorHotBg and colorHotLbl, and the cold row uses colorColdBg and
        // colorColdLbl. hlBg fills the summary cells and every panel cell whose value is non-zero.
        val hlBg = if (isHot) colorHotBg else colorColdBg
        val labelTextColor = if (isHot) colorHotLbl else colorColdLbl

        // ---- 期号列：热/冷标签 ----
        holder.tvIssue.apply {
            text = if (isHot) "热" else "冷"
            setTextColor(labelTextColor)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(rowBg)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // ---- 开奖号码列：各位热/冷号码 ----
        holder.tvPrizeNum.apply {
            val posVal = if (isHot) hotCold.hotPos else hotCold.coldPos
            // For each position, takes the digit with the largest value in that row's per-digit
            // array. maxByOrNull keeps the first maximum, so ties go to the lower digit, and an
            // empty array gives 0. For example, [0,2,5,5,...] gives 2.
            val hotCombo = IntArray(3) { pos ->
                posVal[pos].indices.maxByOrNull { posVal[pos][it] } ?: 0
            }
            text = hotCombo.joinToString(" ")
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(hlBg)
        }

        // ---- 和值列：热/冷和值 ----
        holder.tvSum.apply {
            text = if (isHot) hotCold.hotSum.toString() else hotCold.coldSum.toString()
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(hlBg)
        }

        // ---- 跨度列：热/冷跨度 ----
        holder.tvSpan.apply {
            text = if (isHot) hotCold.hotSpan.toString() else hotCold.coldSpan.toString()
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(hlBg)
        }

        // ---- 总振幅版面区热冷组选 (0-9) ----
        val grpVal = if (isHot) hotCold.hotZuXuan else hotCold.coldZuXuan
        for (v in 0..9) {
            val cell = holder.layoutDist.getChildAt(v) as? TextView ?: continue
            val darkLeft = v == 0
            val cnt = grpVal[v]
            if (cnt > 0) {
                // 有热/冷值：白色字体，热冷色背景
                applyHotColdGridText(cell, cnt.toString(), Color.WHITE)
                cell.background = cellBg(hlBg, darkLeft)
            } else {
                // 0 值：灰色 0，显示版面背景色
                applyHotColdGridText(cell, "0", colorMissDist)
                cell.background = cellBg(COLOR_DIST_BG, darkLeft)
            }
            cell.tag = null
        }

        // ---- 2-2-3-1 版面区热冷组选 (3区, 每区 0-9) ----
        val posHC = if (isHot) hotCold.hotPos else hotCold.coldPos
        val zones = arrayOf(holder.layout1, holder.layout2, holder.layout3)
        for (zone in 0..2) {
            val layout = zones[zone]
            val bgColor = ZONE_BG_COLORS[zone]
            for (v in 0..9) {
                val cell = layout.getChildAt(v) as? TextView ?: continue
                val darkLeft = v == 0
                val cnt = posHC[zone][v]
                if (cnt > 0) {
                    // 有热/冷值：白色字体，热冷色背景
                    applyHotColdGridText(cell, cnt.toString(), Color.WHITE)
                    cell.background = cellBg(hlBg, darkLeft)
                } else {
                    // 0 值：灰色 0，显示区分背景色
                    applyHotColdGridText(cell, "0", colorMissPos)
                    cell.background = cellBg(bgColor, darkLeft)
                }
                cell.tag = null
            }
        }
    }

    // ================================================================
    // 格子渲染辅助方法
    // ================================================================

    /** 版面区中奖号码：实心色圆 + 白色数字，加粗 */
    private fun applyCircleHighlight(
        tv: TextView, text: Int, circleColor: Int, zoneBg: Int, darkLeft: Boolean
    ) {
        tv.text = text.toString()
        tv.setTextColor(Color.WHITE)
        tv.setTypeface(null, Typeface.BOLD)
        // Uses the shared scale, so a circled digit matches the width of plain hit digits.
        tv.textScaleX = uniformScaleX
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)

        val bgCell = GradientDrawable().apply {
            setColor(zoneBg)
            setStroke(1, colorGrid)
        }
        val bgCircle = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(circleColor)
        }

        // The circle sits 2px inside the cell on every side, so the cell's stroke stays visible
        // around it.
        val inset = 2
        val cellLayer = LayerDrawable(arrayOf(bgCell, bgCircle)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, inset, inset, inset, inset)
        }

        val finalDrawable: Drawable
        // For the digit-0 cell, the whole cell layer is shifted 1px right over a dark fill, and
        // the dark strip left showing forms the panel's left border.
        if (darkLeft) {
            val dl = GradientDrawable().apply { setColor(colorGridDark) }
            finalDrawable = LayerDrawable(arrayOf(dl, cellLayer)).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, 1, 0, 0, 0)
            }
        } else {
            finalDrawable = cellLayer
        }

        tv.background = finalDrawable
    }

    /** 版面区中奖号码：统一字号，加粗 */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // Setting the shared scale last gives every hit digit the same width, whatever scale the
        // recycled cell held before.
        tv.textScaleX = uniformScaleX
    }

    /** 热/冷行数据显示：1 位数用格子字号，2 位及以上字号减小，超宽时横向压缩 */
    private fun applyHotColdGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // Values of two or more digits drop to 72% of the cell size, never below 6px. A single
        // digit keeps the full cell size.
        val fontSize = if (text.length >= 2) {
            (cellTextSizePx * 0.72f).coerceAtLeast(6f)
        } else {
            cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)

        // Measures with a bold paint to match the bold text set above. Anything wider than 86% of
        // the cell is squeezed, so 25px of text in a 20px cell gets 17.2 / 25 ≈ 0.69. The textW >
        // 0 check keeps the division from using a zero width.
        val p = Paint()
        p.textSize = fontSize
        p.typeface = Typeface.DEFAULT_BOLD
        val textW = p.measureText(text)
        val maxW = cellWidthPx * 0.86f
        if (textW > maxW && textW > 0f) {
            tv.textScaleX = maxW / textW
        } else {
            tv.textScaleX = 1f
        }
    }

    /** 遗漏数字：常规字体，按位数缩小字号，超宽时横向压缩 */
    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // Longer counts get smaller text: a 30px cell shows "7" at 16.5px and "12" at 13.5px,
        // never below 6px.
        val f = when (text.length) {
            1 -> 0.55f; 2 -> 0.45f; 3 -> 0.36f
            else -> 0.30f
        }
        val fontSize = (cellTextSizePx * f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        var sx = 1f
        // The paint uses the default typeface here, matching the NORMAL style set on the view.
        // Text wider than 85% of the cell is compressed.
        val p = Paint()
        p.textSize = fontSize
        val textW = p.measureText(text)
        val maxW = cellWidthPx * 0.85f
        if (textW > maxW && textW > 0f) sx = maxW / textW
        tv.textScaleX = sx
    }

    /**
     * Resets scale and style so a recycled cell does not keep an earlier bind's formatting. Color
     * and size are left as they were, since an empty text shows neither.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /** 创建格子背景 Drawable (含网格线) */
    private fun cellBg(fillColor: Int, darkLeft: Boolean = false): Drawable {
        val bg = GradientDrawable().apply {
            setColor(fillColor)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return bg
        val dl = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(dl, bg)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting delays the callback and log until after the attach call has returned, on a later
        // pass of the view's message queue.
        rv.post {
            onDataChanged()
            Log.d(TAG, "✅ attached, items=${itemCount}")
        }
    }

    // ================================================================
    // ViewHolder
    // ================================================================

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Holds the same ids that onCreateViewHolder configured. Panel cells are not cached and
         * are reached by child index during bind.
         */
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val tvPrizeNum: TextView = view.findViewById(R.id.tvPrizeNum)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val layoutDist: LinearLayout = view.findViewById(R.id.layoutDist)
        val layout1: LinearLayout = view.findViewById(R.id.layout1)
        val layout2: LinearLayout = view.findViewById(R.id.layout2)
        val layout3: LinearLayout = view.findViewById(R.id.layout3)
    }
}

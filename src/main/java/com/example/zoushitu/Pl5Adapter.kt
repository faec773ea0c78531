/*
 * Draws a digit trend chart in a RecyclerView: one row per PlData entry, followed by one hot row
 * and one cold row. Each row has an issue column, five position blocks of ten digit cells each,
 * and sum and span columns. The miss matrix and the per-position frequency table are computed once
 * at construction from the fixed data list. The bind methods only read these caches.
 * onCreateViewHolder builds exactly ten cells per block, and every bind method reaches a cell with
 * getChildAt(digit), so a cell's child index must equal its digit.
 */
package com.example.zoushitu

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * All size arguments are in pixels. cellWidthPx is used only to measure text for scaling, not to
 * size the cells, which get their width from layout weights. onDataChanged is called once after
 * the adapter is attached.
 */
class Pl5Adapter(
    private val data: List<PlData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl5Adapter.ViewHolder>() {


    /**
     * The hot and cold colours are kept here. colorGridDark paints the 1px left divider drawn by
     * cellBg.
     */
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333")

    // missMap[index][pos][digit] = 遗漏期数（0=当前开出，从未出现则为 index+1）
    private val missMap: Array<Array<IntArray>> = computeMissMap()

    companion object {
        private const val TAG = "PlTrendAdapter"
        const val COLOR_WHITE_BG = "#FFFFFF"
        const val COLOR_BLUE_BG = "#E3F2FD"
        // Text colour of the drawn digit for each position 0..4, indexed the same way as
        // numbers[pos] and ViewHolder.layouts.
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2")
        )
        // Background of each position block, alternating white and light blue so neighbouring
        // positions stand apart.
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF")
        )
    }

    /** 统一 scaleX：单位数字显示宽度为格宽 95% */
    private val uniformScaleX: Float = run {
        // Measures one bold "0" at the cell text size and scales it to fill 95% of the cell.
        // Example: cell 20px wide with "0" measuring 12px gives 19/12 ≈ 1.58, clamped to the range
        // 0.3..2.
        val p = android.graphics.Paint()
        p.textSize = cellTextSizePx; p.typeface = Typeface.DEFAULT_BOLD
        val oneW = p.measureText("0")
        val maxW = cellWidthPx * 0.95f
        (maxW / oneW).coerceIn(0.3f, 2f)
    }

    // ========== 冷热号缓存（避免每格循环 IntArray） ==========
    // posFreq[pos][digit] = 所有期中该位置出现本数字的次数
    private val posFreq: Array<IntArray> = Array(5) { pos ->
        IntArray(10) { d -> data.count { it.numbers[pos] == d } }
    }

    /** 计算遗漏矩阵：每期每位置每数字距离上次出现过去了多少期 */
    private fun computeMissMap(): Array<Array<IntArray>> {
        // With empty data the matrix has size 0. bindDataRow guards this with index <
        // missMap.size, and bindSpecialRow guards it with lastIdx >= 0.
        if (data.isEmpty()) return Array(0) { Array(0) { IntArray(0) } }
        val result = Array(data.size) { Array(5) { IntArray(10) } }
        // 记录每个位置每数字上次出现的索引（-1=从未）
        val lastSeen = Array(5) { IntArray(10) { -1 } }
        // Walks the data forward, so a lower index counts as an earlier issue and the last index
        // as the newest. lastSeen is updated before later indices read it.
        for (idx in data.indices) {
            for (pos in 0 until 5) {
                val actualDigit = data[idx].numbers[pos]
                for (d in 0 until 10) {
                    if (d == actualDigit) {
                        result[idx][pos][d] = 0
                        lastSeen[pos][d] = idx
                    } else {
                        // Example: digit 3 at position 0 first appears at idx 2. Its miss values
                        // are 1 at idx 0, 2 at idx 1, 0 at idx 2, and 2 at idx 4 if it does not
                        // appear again.
                        result[idx][pos][d] = if (lastSeen[pos][d] >= 0)
                            idx - lastSeen[pos][d] else (idx + 1)
                    }
                }
            }
        }
        return result
    }

    // ========== 单元格背景 ==========
    private fun cellBg(baseColor: Int, showLeftBorder: Boolean = false): Drawable {
        // Base cell: a solid fill with a 1px light-grey stroke on all four sides.
        val mainDrawable = GradientDrawable().apply {
            setColor(baseColor)
            setStroke(1, colorGrid)
        }
        if (showLeftBorder) {
            val borderDrawable = GradientDrawable().apply { setColor(colorGridDark) }
            // The dark layer covers the full bounds and the main layer is inset 1px from the left
            // only. This leaves a 1px dark strip on the left edge, used for digit-0 cells (the
            // start of each block) and for the sum and span columns.
            return LayerDrawable(arrayOf(borderDrawable, mainDrawable)).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, 1, 0, 0, 0)
            }
        }
        return mainDrawable
    }

    /**
     * The two extra rows come after the data: position data.size is the hot row and data.size + 1
     * is the cold row. Empty data still shows both.
     */
    override fun getItemCount(): Int = data.size + 2

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        /**
         * Order must match pos 0..4, because the bind loops index this array with the same pos
         * used for numbers, colours and caches.
         */
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutWan),
            view.findViewById<LinearLayout>(R.id.layoutQian),
            view.findViewById<LinearLayout>(R.id.layoutBai),
            view.findViewById<LinearLayout>(R.id.layoutShi),
            view.findViewById<LinearLayout>(R.id.layoutGe)
        )
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl5_row, parent, false)
        // Every row gets the same fixed height whatever the inflated layout declares.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        // The issue, sum and span columns get fixed pixel widths with weight 0. The five blocks
        // below use weight 1, so they share whatever width is left equally.
        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssueNo.layoutParams as android.widget.LinearLayout.LayoutParams)
            .also { it.width = issueColumnWidthPx; it.weight = 0f }
        // 关键：去掉默认 includeFontPadding，避免文本上下方出现额外内边距让文字看起来偏上/偏下
        tvIssueNo.includeFontPadding = false
        // 清除可能影响垂直居中的内边距，仅交给 gravity 居中
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = Gravity.CENTER

        val tvSum = view.findViewById<TextView>(R.id.tvSum)
        (tvSum.layoutParams as android.widget.LinearLayout.LayoutParams)
            .also { it.width = sumSpanColumnWidthPx; it.weight = 0f }
        tvSum.includeFontPadding = false
        tvSum.setPadding(0, 0, 0, 0)
        tvSum.gravity = Gravity.CENTER

        val tvSpan = view.findViewById<TextView>(R.id.tvSpan)
        (tvSpan.layoutParams as android.widget.LinearLayout.LayoutParams)
            .also { it.width = sumSpanColumnWidthPx; it.weight = 0f }
        tvSpan.includeFontPadding = false
        tvSpan.setPadding(0, 0, 0, 0)
        tvSpan.gravity = Gravity.CENTER

        val ctx = parent.context
        arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutWan),
            view.findViewById<LinearLayout>(R.id.layoutQian),
            view.findViewById<LinearLayout>(R.id.layoutBai),
            view.findViewById<LinearLayout>(R.id.layoutShi),
            view.findViewById<LinearLayout>(R.id.layoutGe)
        ).forEach { layout ->
            (layout.layoutParams as LinearLayout.LayoutParams).run {
                width = 0
                weight = 1f
            }
            // Clears any children from the XML layout first so each block holds exactly ten
            // generated cells, with cell index equal to digit.
            layout.removeAllViews()
            repeat(10) { layout.addView(createCell(ctx)) }
        }
        return ViewHolder(view)
    }

    private fun createCell(context: Context): TextView {
        return TextView(context).apply {
            // Weight 1 with zero width splits each block evenly into ten cells.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            // 去掉默认上下内边距，避免文字被偏移
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Data rows cover positions 0 until data.size, the hot row comes next, and the cold
            // row is last.
            position < data.size -> bindDataRow(holder, position, data[position])
            position == data.size -> bindSpecialRow(
                holder, "热", colorHotLabel, hotDigits, colorHotBg, true
            )
            else -> bindSpecialRow(
                holder, "冷", colorColdLabel, coldDigits, colorColdBg, false
            )
        }
    }


    private fun bindDataRow(holder: ViewHolder, index: Int, item: PlData) {
        val metrics = holder.itemView.context.resources.displayMetrics
        val density = metrics.density

        // ===== 期号列：字号较基础数字略小 =====
        // 从基础字号减去约 1.0dp，并设置下限，避免小屏上过小
        val issueDesiredSizePx = (cellTextSizePx - 1.0f * density).coerceAtLeast(6f)

        holder.tvIssueNo.apply {
            // Keeps the last two characters and drops leading zeros, using "0" if nothing is left.
            // For example "…105" becomes "05", then "5"; "…100" becomes "00", then "", then "0".
            val shortNo = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
            // 仅当放不下时才进一步缩小（降级手段）
            fitText(
                holder.tvIssueNo,
                shortNo,
                Color.parseColor("#333333"),
                issueDesiredSizePx,
                issueColumnWidthPx
            )
            setBackgroundColor(Color.WHITE)
            val border = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            // The transparent grey-stroked drawable is passed to setSafeForeground as a border
            // over the white background.
            setSafeForeground(this, border)
        }

        for (pos in 0..4) {
            val layout = holder.layouts[pos]
            val hitDigit = item.numbers[pos]
            val posBg = POSITION_BG_COLORS[pos]
            for (digitIdx in 0..9) {
                (layout.getChildAt(digitIdx) as? TextView)?.run {
                    val isZero = digitIdx == 0
                    // Hit cell: the full-size bold digit in its position colour, stretched by
                    // uniformScaleX and tagged "hit".
                    if (digitIdx == hitDigit) {
                        textScaleX = 1f; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        text = digitIdx.toString(); setTextColor(POSITION_COLORS[pos])
                        setTypeface(null, Typeface.BOLD); textScaleX = uniformScaleX
                        tag = "hit"; background = cellBg(posBg, isZero)
                    } else {
                        // Non-hit cells show the miss count only when enabled and the row has a
                        // matrix entry. Otherwise they stay blank.
                        if (showMissCount && index < missMap.size) {
                            val miss = missMap[index][pos][digitIdx]
                            val missStr = miss.toString()
                            // 宽度自适应：等比缩小字号，保证格子内完整显示
                            val scale = when (missStr.length) {
                                // Shrinks by digit count so the number fits the fixed cell. With
                                // cellTextSizePx 30, that gives 20.4px for 1 digit, 15px for 2 and
                                // 11.4px for 3.
                                1 -> 0.68f   // 1 位，正常 68% 字号
                                2 -> 0.50f   // 2 位，50%
                                3 -> 0.38f   // 3 位，38%
                                else -> 0.30f
                            }
                            text = missStr
                            // 应用缩放后的字号（格子宽度不会变）
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * scale)
                            setTextColor(Color.parseColor("#CCCCCC"))
                            setTypeface(null, Typeface.NORMAL)
                            textScaleX = 1f // 不需要 scaleX，保证数字不变粗变扁
                        } else {
                            // Blanks the text and resets the scale, because a recycled cell may
                            // still hold a hit digit or a count from a hot or cold row.
                            text = ""; textScaleX = 1f
                        }
                        // Clears the "hit" tag and bold style that a recycled cell may carry from
                        // an earlier hit binding.
                        setTypeface(null, Typeface.NORMAL); tag = null
                        background = cellBg(posBg, isZero)
                    }
                }
            }
        }
        val nums = item.numbers
        val sum = nums.sum()
        // Example: numbers [3,8,0,5,1] give sum 17 and span 8 - 0 = 8.
        val span = (nums.maxOrNull() ?: 0) - (nums.minOrNull() ?: 0)

        // ===== 和值：基础字号 0.85 =====
        val sumDesiredPx = cellTextSizePx * 0.85f
        // The sum is drawn at 85% of the base size and compressed horizontally by fitText only if
        // it overflows.
        fitText(holder.tvSum, sum.toString(), Color.parseColor("#FF6D00"), sumDesiredPx, sumSpanColumnWidthPx)
        holder.tvSum.background = cellBg(Color.WHITE, true)

        // ===== 跨度：与基础字号完全一致 =====
        holder.tvSpan.apply {
            // The span uses the full base size and gets no width fitting, unlike the sum.
            text = span.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setTextColor(Color.parseColor("#FF9800"))
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, true)
        }
    }

    /**
     * 热/冷号行
     *   - 热号：显示所有期中每位置每数字出现次数
     *   - 冷号：显示最新一期每位置每数字的遗漏期数
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelTextColor: Int,
        digits: IntArray,
        highlightBgColor: Int,
        isHotRow: Boolean
    ) {
        val lightYellow = Color.parseColor("#FFF8E1")

        // 共用基础字号（与数据行对齐；根据屏幕密度留一点点空间，避免过大）
        val metrics = holder.itemView.context.resources.displayMetrics
        val density = metrics.density
        // Same label size as the data rows' issue column: base size minus 1dp, at least 6px.
        // Example: 36px at density 3 gives 33px.
        val desiredSizePx = (cellTextSizePx - 1.0f * density)
            .coerceAtLeast(6f)

        val labelColor = if (isHotRow) Color.parseColor("#FF6D00") else Color.parseColor("#0288D1") // 热橙，冷蓝
        // Index of the newest entry, shared by all cold cells. It is -1 when data is empty, so
        // every cold cell then shows 0.
        val lastIdx = data.size - 1 // 各下排共用：最新一期索引

        holder.tvIssueNo.apply {
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredSizePx)
            setTextColor(labelTextColor)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(lightYellow, false)
        }

        // 每个位置的 10 个数字
        for (pos in 0..4) {
            val layout = holder.layouts[pos]
            val bgColor = POSITION_BG_COLORS[pos]
            for (digitIdx in 0..9) {
                (layout.getChildAt(digitIdx) as? TextView)?.run {
                    val isZero = digitIdx == 0
                    // Hot row: how often the digit appeared at this position across all data. Cold
                    // row: how many issues the digit has been missing at the newest entry, so 0
                    // means it was just drawn.
                    val count = if (isHotRow) {
                        // 热号：出现次数（读缓存）
                        posFreq[pos][digitIdx]
                    } else {
                        // 冷号：从缓存读取当前遗漏期数
                        if (lastIdx >= 0) missMap[lastIdx][pos][digitIdx] else 0
                    }
                    background = cellBg(bgColor, isZero)
                    applyCountText(this, count, labelColor)
                    // Clears a "hit" tag the recycled cell may carry from a data row.
                    tag = null
                }
            }
        }

        // 合计/跨度为空
        holder.tvSum.apply { text = ""; background = cellBg(lightYellow, true) }
        // Special rows have no sum or span, so those cells keep only the light-yellow background
        // with the left divider.
        holder.tvSpan.apply { text = ""; background = cellBg(lightYellow, true) }
    }

    /**
     * 数字缩小（防止多位数撑破格子）：两位及以上字号更小
     */
    private fun applyCountText(tv: TextView, count: Int, color: Int) {
        tv.textScaleX = 1f
        val t = count.toString()
        // 字号按位数分级：1位 / 2位及以上(>=10)
        val sizePx = when {
            // Counts of 10 or more get 72% of the base size and smaller counts get 88%, never
            // below 6px.
            count >= 10 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)   // 2位及以上
            else -> (cellTextSizePx * 0.88f).coerceAtLeast(6f)          // 1位
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = t
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // 若文本宽度仍超过格子 88%，追加微调水平缩放
        val p = android.graphics.Paint()
        p.textSize = sizePx
        val textW = p.measureText(t)
        val maxW = cellWidthPx * 0.88f
        // Compresses only when the measured text is wider than 88% of the cell. Example: cell 20px
        // gives a limit of 17.6px, so text measuring 22px gets scaleX 0.8.
        val scaleX = if (textW > maxW && textW > 0) (maxW / textW) else 1f
        tv.textScaleX = scaleX
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // post queues the callback on the view's message queue, so onDataChanged runs after attach
        // returns rather than inside it.
        recyclerView.post {
            onDataChanged()
            Log.d(TAG, "✅ Adapter attached, items=$itemCount")
        }
    }

    /** 自动水平缩放文本以适应指定宽度 */
    private fun fitText(tv: TextView, text: String, color: Int, targetSizePx: Float, maxWidthPx: Int) {
        // Resets the scale before measuring so a recycled view does not keep an earlier
        // compression.
        tv.textScaleX = 1f; tv.text = text; tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSizePx)
        val p = android.graphics.Paint(); p.textSize = targetSizePx
        val textW = p.measureText(text); val available = maxWidthPx * 0.85f
        // Only shrinks, never stretches. Example: a 40px column allows 34px, so text measuring
        // 40px gets scaleX 0.85.
        if (textW > available && textW > 0) tv.textScaleX = available / textW
    }
}

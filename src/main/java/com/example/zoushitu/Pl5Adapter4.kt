/*
 * Renders a five-digit lottery trend chart as RecyclerView rows: one row per draw, followed by a
 * hot row and a cold row. Each row shows a shortened issue number, the five digits with repeated
 * ones in red, their sum and span, then 46 sum-trend cells and 10 span-trend cells. In each trend
 * group, the cell whose index equals the value is filled. Column widths, row height and text size
 * all come from the constructor, and onCreateViewHolder builds the trend cells once per holder so
 * binding can address them by child index. The miss matrices are built only at construction from
 * the whole list, and in miss-count mode the data row at position p reads row p of them.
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
 * 排列5走势图适配器（第四版）
 *
 * 列宽等尺寸由构造参数传入；数据行之后追加热、冷两行。
 *
 * @param showMissCount 遗漏统计模式：走势列显示遗漏间隔值而非空白
 */
class Pl5Adapter4(
    private val data: List<PlData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val hotSumValue: Int,
    private val coldSumValue: Int,
    private val hotSpanValue: Int,
    private val coldSpanValue: Int,
    private val cellTextSizePx: Float,
    private val sumCellWidthPx: Float,
    private val spanCellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val lotteryNumTotalWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val sumTrendWidthPx: Int,
    private val spanTrendWidthPx: Int,
    /** 是否遗漏统计模式（true=展示遗漏值，false=普通走势） */
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl5Adapter4.ViewHolder>() {

    /**
     * Five digits of 0–9 sum to 0..45, hence 46 sum columns; span (max minus min) ranges 0..9,
     * hence 10 span columns.
     */
    companion object {
        private const val TAG = "Pl5Adapter4"
        private const val SUM_COLUMNS  = 46  // 和值列数：0-45
        private const val SPAN_COLUMNS = 10  // 跨度列数：0-9
    }

    // --- 颜色常量 ---
    private val colorDigitDefault   = Color.parseColor("#000000")
    private val colorNumNormal      = Color.parseColor("#000000")
    private val colorNumDuplicate   = Color.parseColor("#D32F2F")
    /**
     * Hot and cold rows fill their digit cells and their hit trend cells with these backgrounds
     * and draw the text in colorHotColdText.
     */
    private val colorHotBg          = Color.parseColor("#FF6D00")
    private val colorColdBg         = Color.parseColor("#0288D1")
    private val colorHotLabel       = Color.parseColor("#D32F2F")
    private val colorColdLabel      = Color.parseColor("#1976D2")
    private val colorHotColdText    = Color.WHITE
    private val colorGrid           = Color.parseColor("#CCCCCC")
    private val colorGridDark       = Color.parseColor("#333333")

    // ============================================================
    // 遗漏数据矩阵
    // sumMissMap[rowIdx][valueIdx] = 遗漏期数
    // ============================================================
    private val sumMissMap: Array<IntArray> = computeSumMiss()
    private val spanMissMap: Array<IntArray> = computeSpanMiss()

    /**
     * 计算和值列遗漏矩阵
     * sumMissMap[rowIdx][sumValue] = 该和值距最近一次出现已隔几期（0=当期命中）
     */
    private fun computeSumMiss(): Array<IntArray> {
        // Walks rows top to bottom, keeping the last row index where each sum value hit; a hit
        // cell gets 0, otherwise the distance to that row, or row index + 1 if the value has not
        // appeared yet. Example: sums 10, 12, 10 give column 10 = 0,1,0, column 12 = 1,0,1 and
        // column 5 = 1,2,3. A sum outside 0..45 hits no column in that row.
        if (data.isEmpty()) return emptyArray()
        val result = Array(data.size) { IntArray(SUM_COLUMNS) }
        val lastSeen = IntArray(SUM_COLUMNS) { -1 }
        for (ri in data.indices) {
            val sum = data[ri].numbers.sum()
            for (v in 0 until SUM_COLUMNS) {
                if (v == sum) {
                    result[ri][v] = 0; lastSeen[v] = ri
                } else {
                    result[ri][v] = if (lastSeen[v] >= 0) ri - lastSeen[v] else ri + 1
                }
            }
        }
        return result
    }

    /**
     * 计算跨度列遗漏矩阵
     * spanMissMap[rowIdx][spanValue] = 该跨度距最近一次出现已隔几期
     */
    private fun computeSpanMiss(): Array<IntArray> {
        // Same walk as computeSumMiss but keyed by span; an empty numbers array gives span 0
        // through the ?: 0 fallbacks.
        if (data.isEmpty()) return emptyArray()
        val result = Array(data.size) { IntArray(SPAN_COLUMNS) }
        val lastSeen = IntArray(SPAN_COLUMNS) { -1 }
        for (ri in data.indices) {
            val span = (data[ri].numbers.maxOrNull() ?: 0) - (data[ri].numbers.minOrNull() ?: 0)
            for (v in 0 until SPAN_COLUMNS) {
                if (v == span) {
                    result[ri][v] = 0; lastSeen[v] = ri
                } else {
                    result[ri][v] = if (lastSeen[v] >= 0) ri - lastSeen[v] else ri + 1
                }
            }
        }
        return result
    }

    private val sumTrendBgColor = Color.parseColor("#FFFFFF")
    private val spanTrendBgColor = Color.parseColor("#FFF8E1")

    /**
     * Horizontal scale chosen so a two-digit label fills 85% of one sum cell, measured in bold at
     * the cell text size; e.g. a 20 px cell with "00" measuring 34 px gives 17 / 34 = 0.5, clamped
     * to 0.25..2.0. Every hit cell in the sum trend uses this one factor, single digits included,
     * so all hits look alike.
     */
    private val sumUniformScaleX: Float = run {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val doubleW = p.measureText("00")
        val target = sumCellWidthPx * 0.85f
        (target / doubleW).coerceIn(0.25f, 2.0f)
    }

    /**
     * Same idea for span cells, sized for one digit and clamped to 0.3..2.0, so in wide cells it
     * can also stretch text up to twice its width.
     */
    private val spanUniformScaleX: Float = run {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val singleW = p.measureText("0")
        val target = spanCellWidthPx * 0.85f
        (target / singleW).coerceIn(0.3f, 2.0f)
    }

    /**
     * 统计每个数字在号码中的出现次数，用于把重复号码文字显示为红色。
     */
    private fun digitCounts(numbers: IntArray): IntArray {
        // Each number is used as an index and must be 0..9; e.g. 3,5,3,1,8 give counts[3] = 2, so
        // both 3s render in the duplicate color.
        val c = IntArray(10)
        for (n in numbers) c[n]++
        return c
    }

    /**
     * 创建带边框的单元格背景。
     * <br>
     * @param fill       填充色
     * @param darkLeft   左侧是否加粗深色边（分隔列类型）
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val base = GradientDrawable().apply {
            setColor(fill); setStroke(1, colorGrid)
        }
        // Plain cells just get a 1 px grid stroke around the fill.
        if (!darkLeft) return base
        val darkL = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        // The dark layer covers the full bounds and the bordered fill is inset 1 px from the left,
        // leaving a 1 px dark line visible on the left edge only.
        return LayerDrawable(arrayOf(darkL, base)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * Positions 0 until data.size are draws, data.size is the hot row and data.size + 1 the cold
     * row; an empty list still shows those two rows.
     */
    override fun getItemCount(): Int = data.size + 2

    /**
     * 创建行视图。
     * <br>
     * 列宽通过构造器参数传入，走势格动态添加。
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl5_row4, parent, false)
        // The constructor's fixed row height replaces whatever height the inflated layout
        // declared.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        val ctx = parent.context

        // 调整期号列
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            // Weight 0 makes LinearLayout honor the explicit pixel width instead of sharing
            // leftover space; the same is done for every column below.
            lp.width = issueColumnWidthPx; lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }

        // 调整号码列容器
        view.findViewById<LinearLayout>(R.id.layoutLotteryNums).let {
            val lp = it.layoutParams as LinearLayout.LayoutParams
            lp.width = lotteryNumTotalWidthPx; lp.weight = 0f
        }

        // 调整和值列
        view.findViewById<TextView>(R.id.tvSum).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = sumSpanColumnWidthPx; lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }

        // 调整跨度列
        view.findViewById<TextView>(R.id.tvSpan).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = sumSpanColumnWidthPx; lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }

        // 动态添加和值走势格
        view.findViewById<LinearLayout>(R.id.layoutSumTrend).let {
            val lp = it.layoutParams as LinearLayout.LayoutParams
            lp.width = sumTrendWidthPx; lp.weight = 0f
            // Clearing first leaves exactly SUM_COLUMNS children, which binding relies on because
            // child i stands for sum value i.
            it.removeAllViews()
            repeat(SUM_COLUMNS) { _ -> it.addView(createCell(ctx)) }
        }

        // 动态添加跨度走势格
        view.findViewById<LinearLayout>(R.id.layoutSpanTrend).let {
            val lp = it.layoutParams as LinearLayout.LayoutParams
            lp.width = spanTrendWidthPx; lp.weight = 0f
            it.removeAllViews()
            repeat(SPAN_COLUMNS) { _ -> it.addView(createCell(ctx)) }
        }

        return ViewHolder(view)
    }

    /**
     * 创建走势格子。
     * <br>
     * 宽度 0 权重1 由 LinearLayout 均分，高度填满行。
     */
    private fun createCell(context: Context): TextView {
        return TextView(context).apply {
            // Width 0 with weight 1 splits the container evenly, e.g. sumTrendWidthPx 460 gives 10
            // px per sum cell.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position, data[position])
            position == data.size -> bindSpecialRow(
                holder, "热", colorHotLabel, hotDigits, hotSumValue, hotSpanValue, colorHotBg
            )
            else -> bindSpecialRow(
                holder, "冷", colorColdLabel, coldDigits, coldSumValue, coldSpanValue, colorColdBg
            )
        }
    }

    /**
     * 绑定普通数据行：期号、五个号码、和值、跨度及两组走势格。
     */
    private fun bindDataRow(holder: ViewHolder, adapterPos: Int, item: PlData) {
        val ctx = holder.itemView.context
        val density = ctx.resources.displayMetrics.density
        // ★ 期号字体比单元格小 1dp（最小 6px）
        val issueTs = (cellTextSizePx - 1f * density).coerceAtLeast(6f)
        val nums = item.numbers
        val counts = digitCounts(nums)
        val sum = nums.sum()
        val mx = nums.maxOrNull() ?: 0
        val mn = nums.minOrNull() ?: 0
        val span = mx - mn

        // 期号：取末两位并去掉前导0，如 02 → 2
        holder.tvIssueNo.apply {
            // Example: "12302" becomes "02" and then "2"; an issue ending in "00" trims to empty
            // and becomes "0".
            val shortIssue = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
            fitText(this, shortIssue, Color.parseColor("#333333"), issueTs, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 五个号码格（重复号码文字变红）
        val numTs = cellTextSizePx * 0.85f
        // Reads nums[0..4], so each item needs at least five numbers.
        for (k in 0..4) {
            val dVal = nums[k]
            val col = if (counts[dVal] > 1) colorNumDuplicate else colorNumNormal
            holder.tvNums[k].apply {
                text = dVal.toString(); setTextColor(col)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, numTs)
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                includeFontPadding = false
                // Data-row digits draw their border as a foreground and clear the background,
                // while special rows set a background and clear the foreground; both are set on
                // every bind because a holder can be reused for either row type.
                background = null
                setSafeForeground(GradientDrawable().apply {
                    setColor(Color.TRANSPARENT)
                    setStroke(1, colorGrid)
                })
            }
        }

        // 和值（深橙色#FF6D00，按列宽自适应）
        holder.tvSum.apply {
            fitText(this, sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
            // darkLeft draws the heavier separator line on the left of the sum and span columns.
            background = cellBg(Color.WHITE, darkLeft = true)
        }

        // 跨度（橙色#FF9800，普通大小）
        holder.tvSpan.apply {
            text = span.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setTextColor(Color.parseColor("#FF9800"))
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkLeft = true)
        }

        // 和值走势（遗漏统计模式下未命中格显示遗漏值）
        bindTrendRow(holder.layoutSumTrend, sum, SUM_COLUMNS,
            sumTrendBgColor, "sum_hit", sumUniformScaleX, adapterPos, sumMissMap)

        // 跨度走势
        bindTrendRow(holder.layoutSpanTrend, span, SPAN_COLUMNS,
            spanTrendBgColor, "span_hit", spanUniformScaleX, adapterPos, spanMissMap)
    }

    /**
     * 绑定走势图行（带遗漏统计支持）。
     * <br>
     * 普通模式：命中格显示命中值，其余空白。
     * 遗漏模式：命中格显示命中值，未命中格显示遗漏期数值。
     */
    private fun bindTrendRow(
        layout: LinearLayout,
        hitValue: Int,
        totalCols: Int,
        bgColor: Int,
        hitTag: String,
        scaleX: Float,
        adapterPos: Int,
        missData: Array<IntArray>
    ) {
        for (i in 0 until totalCols) {
            // Children that are missing or not TextViews are skipped; cell i always stands for
            // value i.
            val tv = layout.getChildAt(i) as? TextView ?: continue
            val isLeftEdge = i == 0

            if (i == hitValue) {
                // 命中格：显示命中值
                tv.apply {
                    // Hit cells use the full text size with the shared column scale and carry
                    // hitTag as their tag, while non-hit cells clear the tag, so a recycled cell
                    // never keeps an old tag or scale.
                    textScaleX = 1f; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    text = i.toString()
                    setTextColor(colorDigitDefault); setTypeface(null, Typeface.BOLD)
                    textScaleX = scaleX; tag = hitTag
                    background = cellBg(bgColor, darkLeft = isLeftEdge)
                }
            } else {
                // 未命中格
                if (showMissCount && adapterPos < missData.size) {
                    // 遗漏统计模式：显示遗漏值
                    val miss = missData[adapterPos][i]
                    // Reached only in miss mode and when adapterPos has a matrix row. Longer
                    // counts get smaller text so they fit: 7 uses 0.68, 15 uses 0.50, 120 uses
                    // 0.38 of the cell text size, and four or more digits use 0.30.
                    val missStr = miss.toString()
                    val missScale = when (missStr.length) {
                        1 -> 0.68f; 2 -> 0.50f; 3 -> 0.38f; else -> 0.30f
                    }
                    tv.apply {
                        text = missStr
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * missScale)
                        setTextColor(Color.parseColor("#CCCCCC"))
                        setTypeface(null, Typeface.NORMAL)
                        textScaleX = 1f
                        tag = null
                        background = cellBg(bgColor, darkLeft = isLeftEdge)
                    }
                } else {
                    tv.apply {
                        // In normal mode, or when no matrix row exists, misses are blank; the text
                        // size is left as is since the text is empty.
                        text = ""; textScaleX = 1f; setTypeface(null, Typeface.NORMAL)
                        tag = null; background = cellBg(bgColor, darkLeft = isLeftEdge)
                    }
                }
            }
        }
    }

    /**
     * 绑定热/冷特殊行。
     */
    private fun bindSpecialRow(
        holder: ViewHolder, label: String, labelColor: Int,
        digits: IntArray, sumVal: Int, spanVal: Int, highlightBg: Int
    ) {
        // Neutral cells of the hot and cold rows use this pale fill.
        val bgWhite = Color.parseColor("#FFF8E1")
        val ctx = holder.itemView.context
        val density = ctx.resources.displayMetrics.density
        // ★ 与数据行 bindDataRow 一致：比单元格小 1dp，最小 6px
        val labelTs = (cellTextSizePx - 1f * density).coerceAtLeast(6f)

        holder.tvIssueNo.apply {
            text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTs)
            setTextColor(labelColor); setTypeface(null, Typeface.BOLD)
            background = cellBg(bgWhite)
            setSafeForeground(null)
        }

        for (i in 0..4) {
            holder.tvNums[i].apply {
                // digits must hold at least five values; each is shown on the highlight fill with
                // white text and a dark left edge only on the first cell.
                text = digits[i].toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
                setTextColor(colorHotColdText); setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER; includeFontPadding = false
                background = cellBg(highlightBg, darkLeft = (i == 0))
                setSafeForeground(null)
            }
        }

        holder.tvSum.apply {
            // Sum and span columns stay empty in these rows; only text and background change, so
            // size and color left from an earlier data-row bind remain but show nothing.
            text = ""
            background = cellBg(bgWhite, darkLeft = true)
        }
        holder.tvSpan.apply {
            text = ""
            background = cellBg(bgWhite, darkLeft = true)
        }

        bindSpecialTrendRow(holder.layoutSumTrend, sumVal, SUM_COLUMNS,
            sumTrendBgColor, highlightBg, sumUniformScaleX)
        bindSpecialTrendRow(holder.layoutSpanTrend, spanVal, SPAN_COLUMNS,
            spanTrendBgColor, highlightBg, spanUniformScaleX)
    }

    /**
     * 绑定特殊行的走势格（热/冷行）。
     */
    private fun bindSpecialTrendRow(
        layout: LinearLayout, hitValue: Int, totalCols: Int,
        bgColor: Int, highlightBg: Int, scaleX: Float
    ) {
        for (i in 0 until totalCols) {
            val tv = layout.getChildAt(i) as? TextView ?: continue
            val isLeftEdge = i == 0
            // Only the cell at hitValue is filled with highlightBg; a value outside 0 until
            // totalCols leaves the whole group blank.
            if (i == hitValue) {
                tv.apply {
                    textScaleX = 1f; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    text = i.toString(); setTextColor(colorHotColdText)
                    setTypeface(null, Typeface.BOLD); textScaleX = scaleX; tag = null
                    background = cellBg(highlightBg, darkLeft = isLeftEdge)
                }
            } else {
                tv.apply {
                    text = ""; textScaleX = 1f; setTypeface(null, Typeface.NORMAL)
                    tag = null; background = cellBg(bgColor, darkLeft = isLeftEdge)
                }
            }
        }
    }

    /** Adapter 附加到 RecyclerView 后回调 onDataChanged */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // post queues the callback on the view's message queue, so onDataChanged runs after attach
        // returns rather than during it; the logged count includes the two extra rows.
        recyclerView.post {
            onDataChanged()
            Log.d(TAG, "✅ Adapter4 attached, items=$itemCount")
        }
    }

    /**
     * 文本自适应宽度：超出列宽 85% 时横向压缩。
     */
    private fun fitText(tv: TextView, text: String, color: Int, maxTextSizePx: Float, maxCellWidthPx: Int) {
        // Scale is reset first so a recycled view starts at full width before being measured
        // again.
        tv.textScaleX = 1f; tv.text = text; tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSizePx)
        // Width is measured with a fresh Paint at the maximum size and default typeface. Example:
        // text 40 px wide in a 40 px column gives target 34 and scale 0.85. Text at or under 85%
        // keeps scale 1, and the textW > 0 check keeps empty text from dividing by zero.
        val paint = Paint().apply { textSize = maxTextSizePx }
        val textW = paint.measureText(text)
        val targetW = maxCellWidthPx * 0.85f
        if (textW > targetW && textW > 0f) tv.textScaleX = targetW / textW
    }

    /**
     * ViewHolder 持有器（使用 findViewById，不使用 ViewBinding）。
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder; tvNums[k] is tvNum(k+1), matching numbers[k] and
         * digits[k].
         */
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutLotteryNums: LinearLayout = view.findViewById(R.id.layoutLotteryNums)
        val tvNums: Array<TextView> = arrayOf(
            view.findViewById(R.id.tvNum1), view.findViewById(R.id.tvNum2),
            view.findViewById(R.id.tvNum3), view.findViewById(R.id.tvNum4),
            view.findViewById(R.id.tvNum5)
        )
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val layoutSumTrend: LinearLayout = view.findViewById(R.id.layoutSumTrend)
        val layoutSpanTrend: LinearLayout = view.findViewById(R.id.layoutSpanTrend)
    }
}

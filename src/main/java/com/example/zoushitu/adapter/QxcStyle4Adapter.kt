/*
 * Draws one row of a lottery trend chart for each QxcData item, then two summary rows ("热" and
 * "冷") whose values come from Style4HotCold. The init block runs once over all the data. It
 * stores, for each row, the sum of the first six numbers and that sum's last digit. It also
 * counts, for every trend column, how many rows have passed since that column was last hit.
 * onCreateViewHolder builds a fixed set of bordered cells in each row, and onBindViewHolder sends
 * each position to the data-row or summary-row binder. Rows are recycled, so every bind resets
 * text, scale, typeface, tag and background on every cell it touches.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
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
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QxcData

/**
 * 七星彩走势图 - 样式4 RecyclerView 适配器
 *
 * - 数据行之后追加"热"、"冷"两行
 * - 文本始终通过 scaleX 水平压缩来适应单元格宽度
 */
class QxcStyle4Adapter(
    private val data: List<QxcData>,
    private val hotCold: Style4HotCold,
    private val cellTextSizePx: Float,   // 单元格字号(px)
    private val cellWidthPx: Float,      // 标准cell宽度(px)
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int, // 期号列固定宽度(px)
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : androidx.recyclerview.widget.RecyclerView.Adapter<QxcStyle4Adapter.ViewHolder>() {

    companion object {
        private const val TAG = "QxcStyle4Adapter"
        
        const val COLOR_BORDER = "#CCCCCC"
        const val COLOR_WHITE_BG = "#FFFFFF"
        const val COLOR_TEAL_BG = "#E0F2F1"
        const val COLOR_BLUE_BG = "#E3F2FD"
        
        /**
         * This must equal the size of SUM_TREND_HEADERS, the range of sumToColumnIndex (0..18) and
         * the number of cells built in layoutSumTrend.
         */
        const val SUM_TREND_COLS = 19

        /**
         * Maps a sum to its trend column. Every sum up to 21 goes to 0, every sum from 39 up goes
         * to 18, and any other sum goes to sum - 21. For example, 22 gives 1, 30 gives 9 and 38
         * gives 17, matching the header labels.
         */
        fun sumToColumnIndex(sum: Int): Int {
            return when {
                sum <= 21 -> 0
                sum >= 39 -> 18
                else -> sum - 21
            }
        }

        val COLOR_HEWEI = Color.parseColor("#E91E63")
        val BG_HEWEI = Color.parseColor("#E3F2FD")

        val COLOR_SUMTREND = Color.parseColor("#00796B")
        val BG_SUMTREND = Color.parseColor("#E0F2F1")

        val COLOR_LOTTERY_FRONT = Color.parseColor("#333333")
        val COLOR_LOTTERY_BACK = Color.parseColor("#1976D2")

        val COLOR_DIST_NORMAL = Color.parseColor("#333333")
        val COLOR_DIST_REPEAT_BG = Color.parseColor("#D32F2F")
        val COLOR_DIST_REPEAT_TEXT = Color.WHITE

        val COLOR_SUM_SPAN = Color.parseColor("#333333")

        /**
         * Each label's index equals the column index from sumToColumnIndex. Summary rows show
         * these labels instead of a numeric sum.
         */
        val SUM_TREND_HEADERS = arrayOf(
            "0-21", "22", "23", "24", "25", "26", "27",
            "28", "29", "30", "31", "32", "33", "34",
            "35", "36", "37", "38", "39-54"
        )
    }

    private val colorGrid = "#CCCCCC".toColorInt()
    private val colorGridDark = "#333333".toColorInt()
    private val colorHotBg = "#FF6D00".toColorInt()
    private val colorColdBg = "#0288D1".toColorInt()
    private val colorHotLabel = "#D32F2F".toColorInt()
    private val colorColdLabel = "#1976D2".toColorInt()
    private val colorHotColdText = Color.WHITE
    private val colorMiss = "#CCCCCC".toColorInt()

    /**
     * One entry per data row, indexed the same as data. Each holds the last digit of that row's
     * front-six sum.
     */
    private val heweiValues = IntArray(data.size)
    private val sumValues = IntArray(data.size)
    /**
     * heweiMiss[row][digit] and sumTrendMiss[row][col] count the rows since that column last
     * matched. The count is 0 on a matching row.
     */
    private val heweiMiss = Array(data.size) { IntArray(10) }
    private val sumTrendMiss = Array(data.size) { IntArray(SUM_TREND_COLS) }

    // 预计算 scaleX
    private val uniformScaleX: Float   // 单字符居中
    private val doubleDigitScaleX: Float // 两位数字
    /**
     * These three are assigned in init from bold text measured at cellTextSizePx, so they must be
     * computed before any bind.
     */
    private val tripleDigitScaleX: Float // 三位数+范围文字

    init {
        val measurePaint = android.graphics.Paint().apply {
            textSize = cellTextSizePx
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        val singleW = measurePaint.measureText("0")
        val doubleW = measurePaint.measureText("14")          // 两位数
        val tripleW = measurePaint.measureText("0-21")        // 总和趋势范围文字
        // A scale is the target width (95% of one cell) divided by the measured text width. With
        // 20px cells and a "0" measuring 10px, the single-character scale is 19 / 10 = 1.9.
        val targetW = cellWidthPx * 0.95f  // 目标占 cell 宽 95%

        // The clamp stops extreme stretching or squashing. Wider range text gets a lower floor
        // (0.2) than single or double digits (0.3).
        uniformScaleX = (targetW / singleW).coerceIn(0.3f, 2.0f)
        doubleDigitScaleX = (targetW / doubleW).coerceIn(0.3f, 2.0f)
        tripleDigitScaleX = (targetW / tripleW).coerceIn(0.2f, 2.0f)

        // Only the first six numbers are summed, and take(6) uses fewer if the list is shorter.
        // For example, 1,2,3,4,5,6 gives sum 21 and last digit 1.
        data.forEachIndexed { index, item ->
            val front6 = item.numbers.take(6)
            val sum = front6.sum()
            sumValues[index] = sum
            heweiValues[index] = sum % 10
        }

        // For each digit, rows are walked in list order. The count resets to 0 on a row whose last
        // digit matches and otherwise goes up by one. With last digits 3,5,3, digit 3 gets 0,1,0
        // and digit 5 gets 1,0,1.
        for (digit in 0..9) {
            var count = 0
            data.forEachIndexed { index, _ ->
                if (heweiValues[index] == digit) count = 0 else count++
                heweiMiss[index][digit] = count
            }
        }

        // Same walk as above, but a row matches a column when its sum maps to that column through
        // sumToColumnIndex.
        for (col in 0 until SUM_TREND_COLS) {
            var count = 0
            data.forEachIndexed { index, _ ->
                if (sumToColumnIndex(sumValues[index]) == col) count = 0 else count++
                sumTrendMiss[index][col] = count
            }
        }
    }

    /**
     * The two extra positions are the hot row (data.size) and the cold row (data.size + 1).
     */
    override fun getItemCount(): Int = data.size + 2

    /**
     * Every position uses the same layout. The cell counts added here (7, 10, 10, 19) must match
     * the loops in both binders, because those loops skip any child index that does not exist.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_qxc_style4_row, parent, false)
        // The height is fixed so every row, summary rows included, is rowHeightPx tall whatever
        // its content.
        view.layoutParams = androidx.recyclerview.widget.RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // 期号列：固定宽度
        view.findViewById<TextView>(R.id.tvIssueNo).let { tv ->
            val lp = tv.layoutParams as LinearLayout.LayoutParams
            // Weight 0 keeps the issue column at exactly issueColumnWidthPx while the weighted
            // cells share the remaining width.
            lp.width = issueColumnWidthPx
            lp.weight = 0f
            // 关闭字体自带 padding，让文字精确填满单元格
            tv.setIncludeFontPadding(false)
            tv.setPadding(0, 0, 0, 0)
            tv.gravity = Gravity.CENTER
        }

        val context = parent.context

        // 彩球（前6码 + 蓝球）
        view.findViewById<LinearLayout>(R.id.layoutLotteryNums).apply {
            // Clears any children the inflated layout already holds so that each group contains
            // exactly the cells added here.
            removeAllViews()
            repeat(7) { addView(createCell(context)) }
        }

        // 分布（0-9）
        view.findViewById<LinearLayout>(R.id.layoutDistribution).apply {
            removeAllViews()
            repeat(10) { addView(createCell(context)) }
        }

        // 总和
        view.findViewById<TextView>(R.id.tvSum).background =
            createBorderDrawable(Color.WHITE)

        // 合为
        view.findViewById<TextView>(R.id.tvHewei).background =
            createBorderDrawable(Color.WHITE)

        // 合为走势（10列）
        view.findViewById<LinearLayout>(R.id.layoutHeweiTrend).apply {
            removeAllViews()
            repeat(10) { addView(createCell(context, BG_HEWEI)) }
        }

        // 总和走势（19列）
        view.findViewById<LinearLayout>(R.id.layoutSumTrend).apply {
            removeAllViews()
            repeat(SUM_TREND_COLS) { addView(createCell(context, BG_SUMTREND)) }
        }

        return ViewHolder(view)
    }

    /**
     * 创建单元格：weight=1 在水平方向均分，宽度由 weight 自动决定。
     * 文本通过 scaleX 压缩来适应自动计算的 cell 宽度。
     */
    private fun createCell(context: Context, bgColor: Int = Color.WHITE): TextView =
        TextView(context).apply {
            // Width 0 with weight 1 is the LinearLayout idiom that splits a group's width equally
            // among its cells.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            background = createBorderDrawable(bgColor)
        }

    /**
     * Every cell gets a 1px stroke in colorGrid, which draws the grid lines.
     */
    private fun createBorderDrawable(bgColor: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, colorGrid)
        }

    /**
     * Data positions bind from data and the precomputed arrays. The next position is the hot row,
     * and every later one is the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, isHot = true)
            else -> bindSpecialRow(holder, isHot = false)
        }
    }

    /**
     * rowIndex must be the item's index in data, because it indexes sumValues, heweiValues and
     * both miss arrays.
     */
    private fun bindDataRow(holder: ViewHolder, item: QxcData, rowIndex: Int) {
        val holderP = holder.itemView.context.resources.displayMetrics.density
        // 期号: 比单元格字号小 2dp，最小 6px
        val fixedTextPx = (cellTextSizePx - 2f * holderP).coerceAtLeast(6f)

        // 期号
        holder.tvIssueNo.apply {
            // Keeps the last three characters and drops their leading zeros, so "12005" becomes
            // "5". If all three are zeros, the result is "0".
            val num = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
            fitText(this, num, "#333333".toColorInt(), fixedTextPx, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            // The border is passed to setSafeForeground so it is drawn over the white fill. The
            // summary rows pass null, which clears it when a view is reused.
            setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, "#AAAAAA".toColorInt()) })
        }

        // 彩球（前6码 + 蓝球）— 固定字号 + scaleX 适应
        for (i in 0 until 7) {
            holder.layoutLotteryNums.getChildAt(i)?.let { view ->
                (view as? TextView)?.apply {
                    // Indexes 0..6, so every item needs at least seven numbers. The first six use
                    // the front color and the seventh uses the back color.
                    val v = item.numbers[i]
                    val color = if (i < 6) COLOR_LOTTERY_FRONT else COLOR_LOTTERY_BACK
                    val sx = when {
                        v >= 10 -> doubleDigitScaleX
                        else -> uniformScaleX
                    }
                    // The scale is reset to 1 before the size and text change and then set to its
                    // final value. This way a recycled cell never keeps another row's scale.
                    textScaleX = 1f
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    text = v.toString()
                    setTextColor(color)
                    setTypeface(null, Typeface.BOLD)
                    textScaleX = sx
                    // Only the first cell of the group gets the two-layer background from cellBg,
                    // which leaves a dark 1px strip on its left edge.
                    background = cellBg(Color.WHITE, darkRightBorder = i == 0)
                }
            }
        }

        // 分布（0-9）— 固定字号 + scaleX
        val counts = IntArray(10)
        item.numbers.take(6).forEach { num ->
            val digit = num.toInt()
            if (digit in 0..9) counts[digit]++
        }
        for (digit in 0..9) {
            holder.layoutDistribution.getChildAt(digit)?.let { view ->
                (view as? TextView)?.apply {
                    val hasLeftDark = digit == 0
                    if (counts[digit] > 0) {
                        textScaleX = 1f
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        text = digit.toString()
                        setTypeface(null, Typeface.BOLD)
                        textScaleX = uniformScaleX
                        // A digit that occurs two or more times is drawn in white on red. A single
                        // occurrence is drawn in normal color on white.
                        if (counts[digit] >= 2) {
                            setTextColor(COLOR_DIST_REPEAT_TEXT)
                            background = cellBg(COLOR_DIST_REPEAT_BG, darkRightBorder = hasLeftDark)
                        } else {
                            setTextColor(COLOR_DIST_NORMAL)
                            background = cellBg(Color.WHITE, darkRightBorder = hasLeftDark)
                        }
                    } else {
                        // Empty cells are fully reset because the holder may have shown a digit
                        // for another row.
                        text = ""
                        textScaleX = 1f
                        setTypeface(null, Typeface.NORMAL)
                        background = cellBg(Color.WHITE, darkRightBorder = hasLeftDark)
                    }
                }
            }
        }

        // 总和列（2个cell宽）— 粗体 + scaleX 适应
        val sumText = sumValues[rowIndex].toString()
        holder.tvSum.apply {
            textScaleX = 1f
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            text = sumText
            setTextColor(COLOR_SUM_SPAN)
            setTypeface(null, Typeface.BOLD)
            val p = android.graphics.Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
            val tw = p.measureText(sumText)
            // This column spans two cells, so the limit is 85% of two cell widths. With 20px cells
            // the limit is 34px, and text measuring 40px gets a scale of 0.85. Narrower text stays
            // at 1, so it is only ever shrunk.
            val maxW = cellWidthPx * 2f * 0.85f
            textScaleX = if (tw > maxW && tw > 0f) maxW / tw else 1f
            background = createBorderDrawable(Color.WHITE)
        }

        // 合为列（2个cell宽）— 粗体 + scaleX 适应（与总和逻辑一致）
        val heweiText = heweiValues[rowIndex].toString()
        holder.tvHewei.apply {
            textScaleX = 1f
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            text = heweiText
            setTextColor(COLOR_SUM_SPAN)
            setTypeface(null, Typeface.BOLD)
            val p = android.graphics.Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
            val tw = p.measureText(heweiText)
            val maxW = cellWidthPx * 2f * 0.85f
            textScaleX = if (tw > maxW && tw > 0f) maxW / tw else 1f
            background = createBorderDrawable(Color.WHITE)
        }

        // 合为走势（10列）
        val currentHewei = heweiValues[rowIndex]
        for (digit in 0..9) {
            holder.layoutHeweiTrend.getChildAt(digit)?.let { view ->
                (view as? TextView)?.apply {
                    val hasLeftDark = digit == 0
                    if (digit == currentHewei) {
                        textScaleX = 1f
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        text = digit.toString()
                        setTextColor(COLOR_HEWEI)
                        setTypeface(null, Typeface.BOLD)
                        textScaleX = uniformScaleX
                        tag = "hit"
                        background = cellBg(BG_HEWEI, darkRightBorder = hasLeftDark)
                    } else {
                        // When the flag is on, a missed cell shows how many rows have passed since
                        // that digit last appeared. Otherwise the cell is blanked.
                        if (showMissCount && heweiMiss[rowIndex][digit] > 0) {
                            applyMissText(this, heweiMiss[rowIndex][digit].toString())
                        } else {
                            text = ""
                            textScaleX = 1f
                            setTypeface(null, Typeface.NORMAL)
                        }
                        tag = null
                        background = cellBg(BG_HEWEI, darkRightBorder = hasLeftDark)
                    }
                }
            }
        }

        // 总和走势（19列）
        val hitCol = sumToColumnIndex(sumValues[rowIndex])
        for (col in 0 until SUM_TREND_COLS) {
            holder.layoutSumTrend.getChildAt(col)?.let { view ->
                (view as? TextView)?.apply {
                    val hasLeftDark = col == 0
                    if (col == hitCol) {
                        val sumVal = sumValues[rowIndex].toString()
                        // Unlike the two-cell sum column, the limit here is one cell width.
                        val sx = calcScaleX(sumVal, cellTextSizePx, cellWidthPx)
                        textScaleX = 1f
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        text = sumVal
                        setTextColor(COLOR_SUMTREND)
                        setTypeface(null, Typeface.BOLD)
                        textScaleX = sx
                        tag = "hit"
                        background = cellBg(BG_SUMTREND, darkRightBorder = hasLeftDark)
                    } else {
                        if (showMissCount && sumTrendMiss[rowIndex][col] > 0) {
                            applyMissText(this, sumTrendMiss[rowIndex][col].toString())
                        } else {
                            text = ""
                            textScaleX = 1f
                            setTypeface(null, Typeface.NORMAL)
                        }
                        tag = null
                        background = cellBg(BG_SUMTREND, darkRightBorder = hasLeftDark)
                    }
                }
            }
        }
    }

    /**
     * Binds a summary row from hotCold. isHot chooses the label, label color and highlight fill.
     * whiteBg fills the issue cell and the distribution cells that are not highlighted.
     */
    private fun bindSpecialRow(holder: ViewHolder, isHot: Boolean) {
        val label = if (isHot) "热" else "冷"
        val labelColor = if (isHot) colorHotLabel else colorColdLabel
        val bgColor = if (isHot) colorHotBg else colorColdBg
        val whiteBg = "#FFF8E1".toColorInt()

        holder.tvIssueNo.apply {
            text = label
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            textScaleX = 1f
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            background = GradientDrawable().apply { setColor(whiteBg); setStroke(1, "#AAAAAA".toColorInt()) }
            // Clears the border foreground that data rows set on this view.
            setSafeForeground(null)
        }

        // lotteryNums is indexed 0..6, so the hot and cold lists need at least seven entries.
        val lotteryNums = if (isHot) hotCold.hotLottery else hotCold.coldLottery
        for (i in 0 until 7) {
            holder.layoutLotteryNums.getChildAt(i)?.let { view ->
                (view as? TextView)?.apply {
                    val v = lotteryNums[i]
                    val sx = if (v >= 10) doubleDigitScaleX else uniformScaleX
                    textScaleX = 1f
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    text = v.toString()
                    setTextColor(colorHotColdText)
                    setTypeface(null, Typeface.BOLD)
                    textScaleX = sx
                    background = cellBg(bgColor, darkRightBorder = i == 0)
                }
            }
        }

        // A single digit is highlighted. A value outside 0..9 matches no cell, so nothing is
        // highlighted.
        val distVal = if (isHot) hotCold.hotDist else hotCold.coldDist
        for (digit in 0..9) {
            holder.layoutDistribution.getChildAt(digit)?.let { view ->
                (view as? TextView)?.apply {
                    val hasLeftDark = digit == 0
                    if (digit == distVal) {
                        textScaleX = 1f
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        text = digit.toString()
                        setTextColor(colorHotColdText)
                        setTypeface(null, Typeface.BOLD)
                        textScaleX = uniformScaleX
                        background = cellBg(bgColor, darkRightBorder = hasLeftDark)
                    } else {
                        text = ""
                        textScaleX = 1f
                        setTypeface(null, Typeface.NORMAL)
                        background = cellBg(whiteBg, darkRightBorder = hasLeftDark)
                    }
                }
            }
        }

        val sumVal = if (isHot) hotCold.hotSum else hotCold.coldSum
        holder.tvSum.apply {
            textScaleX = 1f
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            text = sumVal.toString()
            setTextColor(colorHotColdText)
            setTypeface(null, Typeface.BOLD)
            val p = android.graphics.Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
            val tw = p.measureText(sumVal.toString())
            val maxW = cellWidthPx * 2f * 0.85f
            textScaleX = if (tw > maxW && tw > 0f) maxW / tw else 1f
            background = createBorderDrawable(bgColor)
        }

        // In the summary rows, the sum and last-digit cells take the hot or cold fill instead of
        // white. Their text is scaled the same way as in data rows.
        val heweiVal = if (isHot) hotCold.hotHewei else hotCold.coldHewei
        holder.tvHewei.apply {
            textScaleX = 1f
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            text = heweiVal.toString()
            setTextColor(colorHotColdText)
            setTypeface(null, Typeface.BOLD)
            val p = android.graphics.Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
            val tw = p.measureText(heweiVal.toString())
            val maxW = cellWidthPx * 2f * 0.85f
            textScaleX = if (tw > maxW && tw > 0f) maxW / tw else 1f
            background = createBorderDrawable(bgColor)
        }

        // This is the same value as heweiVal, compared against each trend digit. All tags are
        // cleared in summary rows, so no cell here is marked "hit".
        val heweiVal2 = if (isHot) hotCold.hotHewei else hotCold.coldHewei
        for (digit in 0..9) {
            holder.layoutHeweiTrend.getChildAt(digit)?.let { view ->
                (view as? TextView)?.apply {
                    val hasLeftDark = digit == 0
                    if (digit == heweiVal2) {
                        textScaleX = 1f
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        text = digit.toString()
                        setTextColor(colorHotColdText)
                        setTypeface(null, Typeface.BOLD)
                        textScaleX = uniformScaleX
                        tag = null
                        background = cellBg(bgColor, darkRightBorder = hasLeftDark)
                    } else {
                        text = ""
                        textScaleX = 1f
                        setTypeface(null, Typeface.NORMAL)
                        tag = null
                        background = cellBg(BG_HEWEI, darkRightBorder = hasLeftDark)
                    }
                }
            }
        }

        // 总和走势（19列）
        val heatSumTrend = if (isHot) hotCold.hotSumTrend else hotCold.coldSumTrend
        for (col in 0 until SUM_TREND_COLS) {
            holder.layoutSumTrend.getChildAt(col)?.let { view ->
                (view as? TextView)?.apply {
                    val hasLeftDark = col == 0
                    if (col == heatSumTrend) {
                        val label = SUM_TREND_HEADERS[col]
                        val sx = calcScaleX(label, cellTextSizePx, cellWidthPx)
                        textScaleX = 1f
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        text = label
                        setTextColor(colorHotColdText)
                        setTypeface(null, Typeface.BOLD)
                        textScaleX = sx
                        tag = null
                        background = cellBg(bgColor, darkRightBorder = hasLeftDark)
                    } else {
                        text = ""
                        textScaleX = 1f
                        setTypeface(null, Typeface.NORMAL)
                        tag = null
                        background = cellBg(BG_SUMTREND, darkRightBorder = hasLeftDark)
                    }
                }
            }
        }
    }

    /** scaleX 计算：超出列宽 85% 时按比例水平压缩 */
    private fun calcScaleX(text: String, sizePx: Float, colW: Float): Float {
        val p = android.graphics.Paint()
        p.textSize = sizePx
        p.typeface = android.graphics.Typeface.DEFAULT_BOLD
        val tw = p.measureText(text)
        val maxW = colW * 0.85f
        if (tw > maxW && tw > 0) return maxW / tw
        return 1f
    }

    /** 遗漏数文字：固定字号（cellTextSizePx×0.45），仅用 scaleX 适应 cell 宽度 */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        // The size is 45% of the cell text size with a 6px floor, so 24px cells give 10.8px. The
        // text is measured with a non-bold Paint to match the NORMAL typeface set on the view.
        val missPx = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missPx)
        tv.text = text
        tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL)
        val p = android.graphics.Paint().apply { textSize = missPx }
        val tw = p.measureText(text)
        // Miss counts may use 78% of one cell width before they are compressed.
        val maxW = cellWidthPx * 0.78f
        tv.textScaleX = if (tw > maxW && tw > 0f) maxW / tw else 1f
    }

    // Ensure single-line text fits within the fixed column width by horizontal scaling.
    private fun fitText(tv: TextView, text: String, textColor: Int, textSizePx: Float, columnWidthPx: Int) {
        // The typeface is not set here and the text is measured with a default Paint. The scale is
        // only ever reduced, starting from 1.
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(textColor)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        val p = android.graphics.Paint().apply { textSize = textSizePx }
        val tw = p.measureText(text)
        val maxW = columnWidthPx * 0.85f
        if (tw > maxW && tw > 0f) tv.textScaleX = maxW / tw
    }

    /**
     * If the flag is false, this returns a single bordered fill. If it is true, a solid
     * colorGridDark layer sits under the fill, and the fill is inset 1px from the left, so only a
     * 1px dark strip shows on the left edge.
     */
    private fun cellBg(fillColor: Int, darkRightBorder: Boolean = false): Drawable {
        val fill = GradientDrawable().apply { setColor(fillColor); setStroke(1, colorGrid) }
        if (!darkRightBorder) return fill
        val dark = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(dark, fill)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The callback is posted to the RecyclerView's message queue, so it runs after attachment
        // returns rather than during it.
        recyclerView.post {
            onDataChanged()
            android.util.Log.d(TAG, "✅ Adapter attached, items=${itemCount}")
        }
    }

    /**
     * Caches the views of each row group. Each id must exist in item_qxc_style4_row, because a
     * missing view assigned to these non-null fields fails when the holder is constructed.
     */
    class ViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutLotteryNums: LinearLayout = view.findViewById(R.id.layoutLotteryNums)
        val layoutDistribution: LinearLayout = view.findViewById(R.id.layoutDistribution)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvHewei: TextView = view.findViewById(R.id.tvHewei)
        val layoutHeweiTrend: LinearLayout = view.findViewById(R.id.layoutHeweiTrend)
        val layoutSumTrend: LinearLayout = view.findViewById(R.id.layoutSumTrend)
    }
}

/*
 * Renders a RecyclerView table with one row per QxcData entry, followed by two summary rows whose
 * values come from hotCold. Each data row shows the issue number, seven numbers, a 0–9
 * distribution of the first six numbers, their sum and span, a 10-column grid for the sum's last
 * digit and a 15-column grid for the seventh number. The constructor works out every per-row value
 * up front (sum, last digit, span and miss counts), so binding only reads arrays.
 * onCreateViewHolder builds a fixed number of cells for each group once per holder. Because views
 * are recycled, every bind resets each cell's text size, horizontal scale, typeface, tag and
 * background.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QxcData

/**
 * cellTextSizePx and cellWidthPx are used both for the cell font and for fitting text by
 * horizontal scaling; rowHeightPx fixes every row's height; onDataChanged is called after the
 * adapter is attached to a RecyclerView.
 */
class QxcStyle3Adapter(
    private val data: List<QxcData>,
    private val hotCold: Style3HotCold,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<QxcStyle3Adapter.ViewHolder>() {


    companion object {
        const val COLOR_BORDER = "#CCCCCC"
        const val COLOR_WHITE_BG = "#FFFFFF"
        const val COLOR_BLUE_BG = "#E3F2FD"
        const val COLOR_PURPLE_BG = "#F3E5F5"
        /**
         * Text and fill colors for hit cells in the last-digit grid (HEWEI) and the seventh-number
         * grid (BACK); the BG values are also the empty-cell fill for those two grids.
         */
        val COLOR_HEWEI = Color.parseColor("#E91E63")
        val BG_HEWEI = Color.parseColor("#E3F2FD")
        val COLOR_BACK = Color.parseColor("#FF6F00")
        val BG_BACK = Color.parseColor("#F3E5F5")

        val COLOR_LOTTERY_FRONT = Color.parseColor("#333333")
        val COLOR_LOTTERY_BACK = Color.parseColor("#1976D2")
        val COLOR_DIST_NORMAL = Color.parseColor("#333333")
        val COLOR_DIST_REPEAT_BG = Color.parseColor("#D32F2F")
        val COLOR_DIST_REPEAT_TEXT = Color.WHITE   // 重复号码格子内数字：白色


        val COLOR_SUM_SPAN = Color.parseColor("#333333")   // 和值/跨度 数字颜色

        private const val TAG = "QxcStyle3Adapter"
    }


    /**
     * Per-instance palette: colorGrid is the 1px cell stroke, colorGridDark is the left divider in
     * the first cell of each group, and the hot/cold colors are used only by bindSpecialRow.
     */
    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    private val colorMiss = Color.parseColor("#CCCCCC")

    // ============ 缩放系数 ============
    private val uniformScaleX: Float
    /**
     * Set once in init: uniformScaleX is applied to one-digit numbers and doubleDigitScaleX to
     * numbers of 10 or more.
     */
    private val doubleDigitScaleX: Float

    // ============ 每行预计算的和值、和尾、跨度及遗漏值 ============
    private val heweiValues = IntArray(data.size)
    private val sumValues = IntArray(data.size)
    private val spanValues = IntArray(data.size)
    /**
     * heweiMiss[i][d] counts how many rows in a row, ending at row i, have a last digit other than
     * d; it is 0 on a hit, and before the first hit it counts from the top. Example: last digits
     * 3, 5, 3 give column 3 the values 0, 1, 0 and column 5 the values 1, 0, 1.
     */
    private val heweiMiss: Array<IntArray>
    /**
     * Same count as heweiMiss, but over numbers[6] across columns 0..14.
     */
    private val backMiss: Array<IntArray>

    init {
        // 初始化缩放系数
        val scaleRefPaint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // Bold glyph widths at cell size serve as references for one- and two-digit text, measured
        // against 95% of a cell. Example: cellWidthPx 40 gives a target of 38; if "14" measures 50
        // the scale is 0.76.
        val singleDigitWidth = scaleRefPaint.measureText("0")
        val doubleDigitWidth = scaleRefPaint.measureText("14")
        val targetWidth = cellWidthPx * 0.95f

        // The clamp keeps the scale between 0.3 and 2.0, so narrow glyphs may be stretched up to
        // twice their width as well as compressed.
        uniformScaleX = (targetWidth / singleDigitWidth).coerceIn(0.3f, 2.0f)
        doubleDigitScaleX = (targetWidth / doubleDigitWidth).coerceIn(0.3f, 2.0f)

        // 按前6位预计算和值、和尾、跨度
        for (i in data.indices) {
            // Only the first six numbers feed sum, last digit and span; numbers[6] is read later,
            // so each entry needs at least seven numbers. Example: 1,9,4,0,7,2 gives sum 23, last
            // digit 3, span 9-0=9. An empty list gives 0 for all three.
            val front = data[i].numbers.take(6)
            val sum = front.sum()
            sumValues[i] = sum
            heweiValues[i] = sum % 10
            val maxVal = front.maxOrNull() ?: 0
            val minVal = front.minOrNull() ?: 0
            spanValues[i] = maxVal - minVal
        }

        heweiMiss = Array(data.size) { IntArray(10) }
        // Each column is scanned top to bottom in list order, so a miss count is the distance back
        // to the nearest earlier hit.
        for (d in 0 until 10) {
            var miss = 0
            for (i in data.indices) {
                miss = if (heweiValues[i] == d) 0 else miss + 1
                heweiMiss[i][d] = miss
            }
        }

        backMiss = Array(data.size) { IntArray(15) }
        for (d in 0 until 15) {
            var miss = 0
            for (i in data.indices) {
                // A seventh number outside 0..14 matches no column, so every column's count keeps
                // growing on that row.
                miss = if (data[i].numbers[6] == d) 0 else miss + 1
                backMiss[i][d] = miss
            }
        }
    }

    /**
     * Two rows are added after the data: position data.size is the hot row and data.size + 1 is
     * the cold row.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_qxc_style3_row, parent, false)

        // Replaces the inflated layout params so every row has exactly rowHeightPx.
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // 设置期号列样式
        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssueNo.layoutParams as LinearLayout.LayoutParams).let {
            // A fixed width with zero weight stops the LinearLayout from sharing leftover space
            // with the issue column.
            it.width = issueColumnWidthPx
            it.weight = 0f  // 禁用weight，使用固定列宽
        }
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = android.view.Gravity.CENTER

        val ctx = parent.context
        val lotteryLayout = view.findViewById<LinearLayout>(R.id.layoutLotteryNums)
        // Children from the layout file are removed so each group holds exactly the count the bind
        // loops walk (7, 10, 10, 15); bind reads children with getChildAt plus a safe cast, so any
        // absent cell is silently skipped.
        lotteryLayout.removeAllViews()
        repeat(7) { _ -> lotteryLayout.addView(createCell(ctx, Color.WHITE)) }

        val distLayout = view.findViewById<LinearLayout>(R.id.layoutDistribution)
        distLayout.removeAllViews()
        repeat(10) { _ -> distLayout.addView(createCell(ctx, Color.WHITE)) }

        // 和值/跨度容器背景
        view.findViewById<TextView>(R.id.tvSum).background = createBorderDrawable(Color.WHITE)
        view.findViewById<TextView>(R.id.tvSpan).background = createBorderDrawable(Color.WHITE)

        val heweiLayout = view.findViewById<LinearLayout>(R.id.layoutHeweiTrend)
        heweiLayout.removeAllViews()
        repeat(10) { _ -> heweiLayout.addView(createCell(ctx, BG_HEWEI)) }

        val backLayout = view.findViewById<LinearLayout>(R.id.layoutBackTrend)
        backLayout.removeAllViews()
        repeat(15) { _ -> backLayout.addView(createCell(ctx, BG_BACK)) }

        return ViewHolder(view)
    }

    private fun createCell(ctx: Context, bgColor: Int): TextView {
        return TextView(ctx).apply {
            // Zero width with weight 1 divides the group's width equally among its cells.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false  // 移除默认字体填充
            setPadding(0, 0, 0, 0)
            background = createBorderDrawable(bgColor)
        }
    }

    /**
     * Plain fill with a 1px border stroke, used for the sum/span cells and new cells.
     */
    private fun createBorderDrawable(bgColor: Int): android.graphics.drawable.GradientDrawable {
        return android.graphics.drawable.GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Data rows come first, then the hot row (true), then the cold row (false).
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, true)
            else -> bindSpecialRow(holder, false)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Posting runs the callback on a later main-thread message instead of inside the attach
        // call, after the current pass has finished.
        recyclerView.post {
            onDataChanged()
            Log.d(TAG, "✅ Adapter attached, items=$itemCount")
        }
    }

    // ==================== 数据行 ====================
    private fun bindDataRow(holder: ViewHolder, item: QxcData, rowIdx: Int) {
        // 期号：取后3位，去前导0
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue number is 2 dp smaller than the cell text, but never below 6px.
        val issueFontPx = (cellTextSizePx - density * 2f).coerceAtLeast(6f)
        // Shows the last three characters without leading zeros, e.g. "2024007" becomes "007" and
        // then "7"; an all-zero suffix such as "000" trims to empty and shows "0".
        fitText(holder.tvIssueNo,
            item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" },
            Color.parseColor("#333333"), issueFontPx, issueColumnWidthPx)
        holder.tvIssueNo.setBackgroundColor(Color.WHITE)
        // The border is drawn as a foreground over the white background; bindSpecialRow clears it
        // so a recycled holder does not keep it.
        setSafeForeground(holder.tvIssueNo, android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })
        // 7个号码
        for (i in 0 until 7) {
            (holder.layoutLotteryNums.getChildAt(i) as? TextView)?.let { tv ->
                val num = item.numbers[i]
                val color = if (i < 6) COLOR_LOTTERY_FRONT else COLOR_LOTTERY_BACK
                val scale = if (num >= 10) doubleDigitScaleX else uniformScaleX
                // The scale is reset to 1 before size and text are set, and the final scale is
                // applied last, so a value left from a previous bind is never kept.
                tv.textScaleX = 1.0f
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                tv.text = num.toString()
                tv.setTextColor(color)
                tv.setTypeface(null, Typeface.BOLD)
                tv.textScaleX = scale
                // Only the first cell of each group gets the dark left edge, which marks where one
                // group ends and the next begins.
                tv.background = cellBg(Color.WHITE, darkLeft = i == 0)
            }
        }

        // 0-9 分布（前6位中出现次数：≥2红底+白字，否则普通）
        val frontCounts = IntArray(10).apply {
            // Counts how often each digit appears among the first six numbers; values outside 0..9
            // are ignored. Example: 3,3,5,8,1,0 makes digit 3 a repeat cell and digits 5, 8, 1 and
            // 0 plain hits.
            item.numbers.take(6).forEach { n -> if (n in 0..9) this[n]++ }
        }
        for (i in 0..9) {
            (holder.layoutDistribution.getChildAt(i) as? TextView)?.let { tv ->
                val dark = i == 0
                val count = frontCounts[i]
                if (count > 0) {
                    tv.textScaleX = 1.0f
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = i.toString()
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.textScaleX = uniformScaleX
                    if (count >= 2) {
                        tv.setTextColor(COLOR_DIST_REPEAT_TEXT)
                        tv.background = cellBg(COLOR_DIST_REPEAT_BG, darkLeft = dark)
                    } else {
                        tv.setTextColor(COLOR_DIST_NORMAL)
                        tv.background = cellBg(Color.WHITE, darkLeft = dark)
                    }
                } else {
                    // Empty cells reset scale and typeface so a recycled cell does not keep bold,
                    // scaled text from an earlier hit.
                    tv.text = ""
                    tv.textScaleX = 1.0f
                    tv.setTypeface(null, Typeface.NORMAL)
                    tv.background = cellBg(Color.WHITE, darkLeft = dark)
                }
            }
        }

        // 和值/跨度（按2格宽度测量，超宽时横向压缩）
        val sumText = sumValues[rowIdx].toString()
        holder.tvSum.textScaleX = 1.0f
        holder.tvSum.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        holder.tvSum.text = sumText
        holder.tvSum.setTextColor(COLOR_SUM_SPAN)
        holder.tvSum.setTypeface(null, Typeface.BOLD)
        // Measured with a bold paint at cell size and compressed only when too wide. Example:
        // cellWidthPx 20 gives 34px available; text 40px wide gets scale 0.85.
        val sumWidth = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }.measureText(sumText)
        val sumAvail = cellWidthPx * 2f * 0.85f
        holder.tvSum.textScaleX = if (sumWidth > sumAvail && sumWidth > 0f) sumAvail / sumWidth else 1.0f
        holder.tvSum.background = createBorderDrawable(Color.WHITE)
        val spanText = spanValues[rowIdx].toString()
        holder.tvSpan.textScaleX = 1.0f
        holder.tvSpan.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        holder.tvSpan.text = spanText
        holder.tvSpan.setTextColor(COLOR_SUM_SPAN)
        holder.tvSpan.setTypeface(null, Typeface.BOLD)
        val spanWidth = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }.measureText(spanText)
        val spanAvail = cellWidthPx * 2f * 0.85f
        holder.tvSpan.textScaleX = if (spanWidth > spanAvail && spanWidth > 0f) spanAvail / spanWidth else 1.0f
        holder.tvSpan.background = createBorderDrawable(Color.WHITE)

        // 和尾走势（命中位显示数字，其余可显示遗漏值）
        val heweiVal = heweiValues[rowIdx]
        for (i in 0..9) {
            (holder.layoutHeweiTrend.getChildAt(i) as? TextView)?.let { tv ->
                val dark = i == 0
                if (i == heweiVal) {
                    tv.textScaleX = 1.0f
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = i.toString()
                    tv.setTextColor(COLOR_HEWEI)
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.textScaleX = uniformScaleX
                    // Hit cells carry the tag "hit" and every other cell has it cleared to null,
                    // so recycled cells never keep a stale tag.
                    tv.tag = "hit"
                    tv.background = cellBg(BG_HEWEI, darkLeft = dark)
                } else {
                    // Non-hit cells show the miss count only when showMissCount is enabled;
                    // otherwise they are cleared in the same way as empty distribution cells.
                    if (showMissCount && heweiMiss[rowIdx][i] > 0)
                        tv.applyMissText(heweiMiss[rowIdx][i].toString())
                    else { tv.text = ""; tv.textScaleX = 1.0f; tv.setTypeface(null, Typeface.NORMAL) }
                    tv.tag = null
                    tv.background = cellBg(BG_HEWEI, darkLeft = dark)
                }
            }
        }

        // 后区走势（命中位显示数字，其余可显示遗漏值）
        val backVal = item.numbers[6]
        for (i in 0..14) {
            (holder.layoutBackTrend.getChildAt(i) as? TextView)?.let { tv ->
                val dark = i == 0
                if (i == backVal) {
                    val scale = if (i >= 10) doubleDigitScaleX else uniformScaleX
                    tv.textScaleX = 1.0f
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = i.toString()
                    tv.setTextColor(COLOR_BACK)
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.textScaleX = scale
                    tv.tag = "hit"
                    tv.background = cellBg(BG_BACK, darkLeft = dark)
                } else {
                    if (showMissCount && backMiss[rowIdx][i] > 0)
                        tv.applyMissText(backMiss[rowIdx][i].toString())
                    else { tv.text = ""; tv.textScaleX = 1.0f; tv.setTypeface(null, Typeface.NORMAL) }
                    tv.tag = null
                    tv.background = cellBg(BG_BACK, darkLeft = dark)
                }
            }
        }
    }

    // ==================== 热冷行 ====================
    private fun bindSpecialRow(holder: ViewHolder, isHot: Boolean) {
        // Position data.size passes true (hot) and data.size + 1 passes false (cold); each
        // Style3HotCold field is chosen by that flag.
        val label = if (isHot) "热" else "冷"
        val labelColor = if (isHot) colorHotLabel else colorColdLabel
        val dataBg = if (isHot) colorHotBg else colorColdBg
        // This fill is used for the label cell and for empty distribution cells, while empty
        // trend-grid cells keep their usual grid fills.
        val trendEmptyBg = Color.parseColor("#FFF8E1") // 淡黄色背景

        // ===== 期号列：显示"热"/"冷" =====
        holder.tvIssueNo.apply {
            text = label
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            textScaleX = 1.0f
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(trendEmptyBg)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            // Removes the border foreground that bindDataRow adds, because this holder may have
            // shown a data row before.
            setSafeForeground(this, null)
        }

        // ===== 号码行：热/冷背景+白色前景 =====
        val lotteryNums = if (isHot) hotCold.hotLottery else hotCold.coldLottery
        for (i in 0..6) {
            (holder.layoutLotteryNums.getChildAt(i) as? TextView)?.let { tv ->
                val num = lotteryNums[i]
                val color = if (i < 6) COLOR_LOTTERY_FRONT else COLOR_LOTTERY_BACK
                val scale = if (num >= 10) doubleDigitScaleX else uniformScaleX
                tv.textScaleX = 1.0f
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                tv.text = num.toString()
                // Every cell in these rows uses white text on the hot or cold fill, instead of the
                // data row's front and back colors.
                tv.setTextColor(colorHotColdText)
                tv.setTypeface(null, Typeface.BOLD)
                tv.textScaleX = scale
                tv.background = cellBg(dataBg, darkLeft = i == 0)
            }
        }

        // ===== 0-9 分布：命中位热/冷背景 + 白字，其余淡黄底 =====
        val distDigit = if (isHot) hotCold.hotDist else hotCold.coldDist
        for (i in 0..9) {
            (holder.layoutDistribution.getChildAt(i) as? TextView)?.let { tv ->
                val dark = i == 0
                // Exactly one digit is highlighted, the one stored in hotDist/coldDist, instead of
                // the per-row counts used for data rows.
                if (i == distDigit) {
                    tv.textScaleX = 1.0f
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = i.toString()
                    tv.setTextColor(colorHotColdText)
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.textScaleX = uniformScaleX
                    tv.background = cellBg(dataBg, darkLeft = dark)
                } else {
                    tv.text = ""
                    tv.textScaleX = 1.0f
                    tv.setTypeface(null, Typeface.NORMAL)
                    tv.background = cellBg(trendEmptyBg, darkLeft = dark)
                }
            }
        }

        // ===== 和值/跨度：按2格宽度测量，超宽时横向压缩 =====
        val sumVal = if (isHot) hotCold.hotSum else hotCold.coldSum
        holder.tvSum.textScaleX = 1.0f
        holder.tvSum.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        holder.tvSum.text = sumVal.toString()
        holder.tvSum.setTextColor(colorHotColdText)
        holder.tvSum.setTypeface(null, Typeface.BOLD)
        val sumWidth = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }.measureText(sumVal.toString())
        val sumAvail = cellWidthPx * 2f * 0.85f
        holder.tvSum.textScaleX = if (sumWidth > sumAvail && sumWidth > 0f) sumAvail / sumWidth else 1.0f
        holder.tvSum.background = createBorderDrawable(dataBg)
        val spanVal = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        holder.tvSpan.textScaleX = 1.0f
        holder.tvSpan.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        holder.tvSpan.text = spanVal.toString()
        holder.tvSpan.setTextColor(colorHotColdText)
        holder.tvSpan.setTypeface(null, Typeface.BOLD)
        val spanWidth = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }.measureText(spanVal.toString())
        val spanAvail = cellWidthPx * 2f * 0.85f
        holder.tvSpan.textScaleX = if (spanWidth > spanAvail && spanWidth > 0f) spanAvail / spanWidth else 1.0f
        holder.tvSpan.background = createBorderDrawable(dataBg)

        // ===== 和尾走势：仅1个数字显示通用热冷色，其余空白 =====
        val heweiDigit = if (isHot) hotCold.hotHewei else hotCold.coldHewei
        for (i in 0..9) {
            (holder.layoutHeweiTrend.getChildAt(i) as? TextView)?.let { tv ->
                val dark = i == 0
                if (i == heweiDigit) {
                    tv.textScaleX = 1.0f
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = i.toString()
                    tv.setTextColor(colorHotColdText)
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.textScaleX = uniformScaleX
                    // Tags are cleared here too, because a recycled cell may still hold "hit" from
                    // a data row.
                    tv.tag = null
                    tv.background = cellBg(dataBg, darkLeft = dark)
                } else {
                    tv.text = ""
                    tv.textScaleX = 1.0f
                    tv.setTypeface(null, Typeface.NORMAL)
                    tv.tag = null
                    tv.background = cellBg(BG_HEWEI, darkLeft = dark)
                }
            }
        }

        // ===== 后区走势：仅1个数字显示通用热冷色，其余空白 =====
        val backDigit = if (isHot) hotCold.hotBack else hotCold.coldBack
        for (i in 0..14) {
            (holder.layoutBackTrend.getChildAt(i) as? TextView)?.let { tv ->
                val dark = i == 0
                if (i == backDigit) {
                    val scale = if (i >= 10) doubleDigitScaleX else uniformScaleX
                    tv.textScaleX = 1.0f
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = i.toString()
                    tv.setTextColor(colorHotColdText)
                    tv.setTypeface(null, Typeface.BOLD)
                    tv.textScaleX = scale
                    tv.tag = null
                    tv.background = cellBg(dataBg, darkLeft = dark)
                } else {
                    tv.text = ""
                    tv.textScaleX = 1.0f
                    tv.setTypeface(null, Typeface.NORMAL)
                    tv.tag = null
                    tv.background = cellBg(BG_BACK, darkLeft = dark)
                }
            }
        }
    }

    // ==================== 工具方法 ====================
    /**
     * 设置遗漏值文本（浅灰色，统一缩小）
     */
    private fun TextView.applyMissText(text: String) {
        textScaleX = 1.0f
        // 字号缩小至45%，不小于6px
        val ms = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ms)
        this.text = text
        setTextColor(colorMiss)  // 使用统一的浅灰色
        setTypeface(null, Typeface.NORMAL)
        val ms2 = Paint().apply { textSize = ms }
        val tw = ms2.measureText(text)
        val avail = cellWidthPx * 0.78f
        // Text is compressed to fit 78% of a cell and is never stretched.
        textScaleX = if (tw > avail && tw > 0f) avail / tw else 1.0f
    }

    /**
     * 按列宽适配文本（超出可用宽度时横向压缩）
     */
    private fun fitText(tv: TextView, text: String, color: Int, targetPx: Float, maxWidthPx: Int) {
        // Resets the scale, applies size and text, then measures with a plain paint at targetPx.
        // Example: maxWidthPx 60 leaves 51px; text 68px wide gets scale 0.75, and narrower text
        // keeps 1.0.
        tv.textScaleX = 1.0f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetPx)
        val tmp = Paint().apply { textSize = targetPx }
        val tw = tmp.measureText(text)
        val avail = maxWidthPx * 0.85f
        if (tw > avail && tw > 0f) tv.textScaleX = avail / tw
    }

    /**
     * 格子背景：填充色 + 网格线。
     * @param darkLeft 当为 true 时返回 LayerDrawable（左侧深色分界线 1px）
     */
    private fun cellBg(fillColor: Int, darkLeft: Boolean = false): Drawable {
        // Every call allocates new drawables, so each bind gives every cell its own background
        // object.
        val base = android.graphics.drawable.GradientDrawable().apply {
            setColor(fillColor)
            setStroke(1, colorGrid)
        }
        return if (darkLeft) {
            val left = android.graphics.drawable.GradientDrawable().apply {
                setColor(colorGridDark)
            }
            // The dark layer covers the whole cell and the fill layer is inset 1px from the left,
            // which leaves a 1px dark strip on the left edge.
            android.graphics.drawable.LayerDrawable(arrayOf(left, base)).apply {
                setLayerInset(0, 0, 0, 0, 0) // left: full width
                setLayerInset(1, 1, 0, 0, 0) // base: start 1px from left so the dark layer is visible
            }
        } else base
    }


    // ==================== ViewHolder ====================
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looks up the group containers once; their children are the cells created in
         * onCreateViewHolder, and the bind methods index them by position.
         */
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutLotteryNums: LinearLayout = view.findViewById(R.id.layoutLotteryNums)
        val layoutDistribution: LinearLayout = view.findViewById(R.id.layoutDistribution)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val layoutHeweiTrend: LinearLayout = view.findViewById(R.id.layoutHeweiTrend)
        val layoutBackTrend: LinearLayout = view.findViewById(R.id.layoutBackTrend)
    }
}

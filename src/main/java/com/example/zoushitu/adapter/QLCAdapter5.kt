/*
 * Draws each draw as one row of a trend grid and adds two summary rows, hot then cold, after the
 * last draw. The constructor works out a shared horizontal text scale and a table of miss counts
 * for every draw before any row is bound. onCreateViewHolder builds a fixed set of cells for each
 * row: 8 ball cells, 11 sum-range cells, 3 odd/even/amplitude cells and 10 tail cells.
 * onBindViewHolder then routes each position to bindData or bindHotCold, and both fill those cells
 * by index. The text helpers and cellBg give every cell the same font handling and grid border,
 * whichever binder runs.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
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
import com.example.zoushitu.activity.QLCActivity
import com.example.zoushitu.activity.QLCActivity4
import com.example.zoushitu.activity.QLCActivity5
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QLCItem

/**
 * 和值走势图RecyclerView适配器
 *
 * 数据行之后追加“热”“冷”两行；单元格文字用setTextSize同步字号，再用setTextScaleX等比微调宽度。
 */
class QLCAdapter5(
    private val data: List<QLCItem>,
    private val hotCold: QLCActivity5.HotColdInfo,
    private val ballHotCold: QLCActivity4.BallPositionHotCold,
    private val sums: IntArray,
    private val amplitudes: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,  // 单元格宽度（px）
    private val rowHeightPx: Int,    // 行高（px）
    private val issueColumnWidthPx: Int, // 期号列宽度
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<QLCAdapter5.ViewHolder>() {

    /**
     * Grid colours used by cellBg: a light 1px stroke on every cell, and a darker fill that shows
     * as a strip on the left edge of a column group's first cell.
     */
    private val colorGrid        = Color.parseColor("#CCCCCC")
    private val colorGridDark    = Color.parseColor("#333333")
    private val colorHotBg       = Color.parseColor("#FF6D00")
    private val colorColdBg      = Color.parseColor("#0288D1")
    private val colorHotLbl      = Color.parseColor("#D32F2F")
    private val colorColdLbl     = Color.parseColor("#1976D2")
    private val colorSpecial     = Color.WHITE
    private val colorBallText    = Color.parseColor("#333333")
    private val colorBallBg      = Color.parseColor("#FFFDE7")
    private val colorSpecialBallBg = Color.parseColor("#FF6D00")
    private val colorSpecialBallTx = Color.WHITE

    /**
     * Text colours for a hit cell and for a miss-count cell.
     */
    private val colorHitText   = Color.parseColor("#333333")
    private val colorMissText  = Color.parseColor("#AAAAAA")

    /**
     * Set once in init and applied by applyGridText and applyMissText, so every number in the grid
     * is squeezed or widened by the same factor.
     */
    private val uniformScaleX: Float

    // 遗漏数据缓存（避免onBind重复计算）
    private val sumRangeMiss: Array<IntArray>
    /**
     * Built like sumRangeMiss, but with 10 columns indexed by the sum's last digit.
     */
    private val tailDistMiss: Array<IntArray>

    companion object {
        private const val TAG = "QLCAdapter5"
        // Cell count of the ball strip; the last index, 7, is styled as the special ball.
        private const val BALL_COUNT = 8
        private const val COLOR_BORDER = "#CCCCCC"
        val CIRCLED = QLCActivity.CIRCLED
    }

    /**
     * Caches the row's fixed views; the LinearLayouts are filled with generated cells in
     * onCreateViewHolder, not here.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutBalls: LinearLayout = view.findViewById(R.id.layoutBalls)
        val tvSum: TextView = view.findViewById(R.id.tvHeZhi)
        val layoutSumRange: LinearLayout = view.findViewById(R.id.layoutSumRange)
        val layoutSumPattern: LinearLayout = view.findViewById(R.id.layoutSumPattern)
        val tvSumTail: TextView = view.findViewById(R.id.tvSumTail)
        val layoutTailDist: LinearLayout = view.findViewById(R.id.layoutTailDist)
    }

    /**
     * Runs before any binding, so sums must hold at least data.size entries.
     */
    init {
        // 按两位数字的宽度算出统一的横向缩放比例，避免文字撑出单元格
        val testPaint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // A two-digit string is taken as the widest content. For example, if "00" measures 40px
        // and cellWidthPx is 30, the target is 28.5 and the scale is 0.7125. The clamp keeps
        // extreme ratios within 0.3 to 2.0.
        val maxTextWidth = testPaint.measureText("00")
        val targetWidth = cellWidthPx * 0.95f
        uniformScaleX = (targetWidth / maxTextWidth).coerceIn(0.3f, 2.0f)

        // 预计算遗漏数据
        sumRangeMiss = Array(data.size) { IntArray(11) }
        // Holds the last row index where each range column was hit, or -1 if it has not been hit
        // yet.
        val lastSumRange = IntArray(11) { -1 }
        for (di in data.indices) {
            val sum = sums[di]
            val rangeCol = QLCActivity5.sumToRangeCol(sum)
            for (c in 0 until 11) {
                if (c == rangeCol) {
                    sumRangeMiss[di][c] = 0
                    lastSumRange[c] = di
                } else {
                    // Miss count is the number of rows since the last hit. With no earlier hit it
                    // counts from the first row, so row 0 gets 1. If a column was hit at row 2,
                    // then row 5 gets 5 - 2 = 3.
                    sumRangeMiss[di][c] = if (lastSumRange[c] == -1) di + 1 else di - lastSumRange[c]
                }
            }
        }

        tailDistMiss = Array(data.size) { IntArray(10) }
        val lastTailRange = IntArray(10) { -1 }
        for (di in data.indices) {
            // Tail digit of the sum; for a non-negative sum it falls in 0..9 and picks one of the
            // 10 tail columns.
            val tail = sums[di] % 10
            for (c in 0 until 10) {
                if (c == tail) {
                    tailDistMiss[di][c] = 0
                    lastTailRange[c] = di
                } else {
                    tailDistMiss[di][c] = if (lastTailRange[c] == -1) di + 1 else di - lastTailRange[c]
                }
            }
        }
    }

    /**
     * Two extra positions follow the data: data.size is the hot row and data.size + 1 is the cold
     * row.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Uses a single view type, so a holder may be recycled between data rows and the hot/cold
        // rows. Every binder therefore sets each cell's text and background again.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_qlc_trend5, parent, false)
        
        // 设置行高
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        val ctx = parent.context

        // 期号列：固定宽度，居中
        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // Fixed pixel width with weight 0, so the issue column does not grow or shrink with
            // the weighted columns.
            width = issueColumnWidthPx
            weight = 0f
        }
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER
        // 期号列也开启自适应文字大小
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvIssue, 6,
            (rowHeightPx * 0.85f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX
        )

        // 球号区：开启自适应文字大小，内容居中，最后一位为特别号
        val layoutBalls = view.findViewById<LinearLayout>(R.id.layoutBalls)
        // Cleared first so the cells made below are the only children. The bind loops address the
        // ball cells by child index 0..7.
        layoutBalls.removeAllViews()
        for (i in 0 until BALL_COUNT) {
            val isSpecial = i == BALL_COUNT - 1
            val bgColor = if (isSpecial) colorSpecialBallBg else colorBallBg

            val tv = TextView(ctx).apply {
                // Width 0 with weight 1 splits the strip evenly among the 8 balls.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                gravity = Gravity.CENTER
                maxLines = 1
                isSingleLine = true
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = borderBg(bgColor)
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, 8, (rowHeightPx * 0.92f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX
                )
            }
            layoutBalls.addView(tv)
        }

        // 和值列：独立设置文本尺寸，居中显示
        val tvSum = view.findViewById<TextView>(R.id.tvHeZhi)
        (tvSum.layoutParams as LinearLayout.LayoutParams).apply {
            // With weight 2 beside the tail column's weight 1, the sum column gets twice the tail
            // column's share of any space left after the fixed-width views.
            width = 0
            weight = 2f
        }
        tvSum.gravity = Gravity.CENTER
        tvSum.maxLines = 1
        tvSum.isSingleLine = true
        tvSum.includeFontPadding = false
        tvSum.setPadding(0, 0, 0, 0)
        tvSum.background = borderBg(QLCActivity5.COLOR_SUM_RANGE_BG)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvSum, 6, (rowHeightPx * 0.88f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX
        )

        // 尾数列：独立设置文本尺寸，居中显示
        val tvSumTail = view.findViewById<TextView>(R.id.tvSumTail)
        (tvSumTail.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0
            weight = 1f
        }
        tvSumTail.gravity = Gravity.CENTER
        tvSumTail.maxLines = 1
        tvSumTail.isSingleLine = true
        tvSumTail.includeFontPadding = false
        tvSumTail.setPadding(0, 0, 0, 0)
        tvSumTail.background = borderBg(QLCActivity5.COLOR_SUM_TAIL_BG)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvSumTail, 6, (rowHeightPx * 0.88f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX
        )

        // 和值区域等分
        val layoutSumRange = view.findViewById<LinearLayout>(R.id.layoutSumRange)
        // The counts built here (11, 3, 10) must match the loops in bindData and bindHotCold.
        // Missing children are skipped there through getChildAt with as? and continue.
        layoutSumRange.removeAllViews()
        for (i in 0 until 11) {
            layoutSumRange.addView(createCell(ctx, QLCActivity5.COLOR_SUM_RANGE_BG))
        }

        val layoutSumPattern = view.findViewById<LinearLayout>(R.id.layoutSumPattern)
        layoutSumPattern.removeAllViews()
        for (i in 0 until 3) {
            layoutSumPattern.addView(createCell(ctx, QLCActivity5.COLOR_SUM_PATTERN_BG))
        }

        val layoutTailDist = view.findViewById<LinearLayout>(R.id.layoutTailDist)
        layoutTailDist.removeAllViews()
        for (i in 0 until 10) {
            layoutTailDist.addView(createCell(ctx, QLCActivity5.COLOR_TAIL_DIST_BG))
        }

        return ViewHolder(view)
    }

    /**
     * Plain equal-width cell with no auto-size; its text size is set later by applyGridText or
     * applyMissText.
     */
    private fun createCell(ctx: Context, bg: Int): TextView =
        TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }

    /**
     * Fill with a 1px border, used at creation time and for the blanked sum and tail cells in the
     * hot/cold rows.
     */
    private fun borderBg(bg: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(bg)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    /**
     * Position order: data rows first, then hot, then cold, matching getItemCount.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < data.size) {
            bindData(holder, position)
        } else if (position == data.size) {
            bindHotCold(holder, isHot = true)
        } else {
            bindHotCold(holder, isHot = false)
        }
    }

    private fun bindData(holder: ViewHolder, dataIndex: Int) {
        val item = data[dataIndex]

        // 期号：保留后两位，去掉前导0
        holder.tvIssue.apply {
            // Keeps the last two characters and drops leading zeros. For example "...05" becomes
            // "5", and "...00" becomes "0" through ifEmpty.
            text = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }
            setTextColor(Color.parseColor("#333333"))
            setBackgroundColor(Color.WHITE)
            // The border is drawn as a foreground so it sits over the plain background colour.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        val balls = item.rawBalls
        for (i in 0 until BALL_COUNT) {
            // Each cell is styled on every bind because a recycled holder may still show hot/cold
            // colours.
            val tv = holder.layoutBalls.getChildAt(i) as? TextView ?: continue
            val isSpecial = i == BALL_COUNT - 1
            // A draw with fewer than 8 raw balls leaves the trailing cells blank.
            if (i < balls.size) {
                val ball = balls[i]
                if (isSpecial) {
                    applyGridText(tv, ball.toString(), colorSpecialBallTx)
                    tv.background = cellBg(colorSpecialBallBg, darkLeft = false)
                } else {
                    applyGridText(tv, ball.toString(), colorBallText)
                    tv.background = cellBg(colorBallBg, darkLeft = i == 0)
                }
            } else {
                clearCell(tv)
                tv.background = cellBg(colorBallBg, darkLeft = i == 0)
            }
        }

        val sum = sums[dataIndex]

        // 和值号码
        holder.tvSum.apply {
            text = sum.toString()
            setTextColor(QLCActivity5.COLOR_SUM_RANGE)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkLeft = true)
        }

        // 和值区域
        val hitRange = QLCActivity5.sumToRangeCol(sum)
        for (i in 0 until 11) {
            val tv = holder.layoutSumRange.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            if (i == hitRange) {
                applyGridText(tv, sum.toString(), colorHitText)
                tv.background = cellBg(Color.parseColor("#FFCDD2"), darkLeft = isFirst)
            } else {
                if (showMissCount) {
                    applyMissText(tv, sumRangeMiss[dataIndex][i].toString())
                } else {
                    clearCell(tv)
                }
                tv.background = cellBg(QLCActivity5.COLOR_SUM_RANGE_BG, darkLeft = isFirst)
            }
        }

        // 奇偶振幅
        val isOdd = sum % 2 != 0
        for (i in 0 until 3) {
            val tv = holder.layoutSumPattern.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            when (i) {
                0 -> {
                    if (isOdd) {
                        applyGridText(tv, "奇", QLCActivity5.COLOR_SUM_PATTERN)
                        tv.background = cellBg(Color.parseColor("#BBDEFB"), darkLeft = isFirst)
                    } else {
                        clearCell(tv)
                        tv.background = cellBg(QLCActivity5.COLOR_SUM_PATTERN_BG, darkLeft = isFirst)
                    }
                }
                1 -> {
                    if (!isOdd) {
                        applyGridText(tv, "偶", QLCActivity5.COLOR_SUM_PATTERN)
                        tv.background = cellBg(Color.parseColor("#BBDEFB"), darkLeft = isFirst)
                    } else {
                        clearCell(tv)
                        tv.background = cellBg(QLCActivity5.COLOR_SUM_PATTERN_BG, darkLeft = isFirst)
                    }
                }
                2 -> {
                    applyGridText(tv, amplitudes[dataIndex].toString(), QLCActivity5.COLOR_SUM_PATTERN)
                    tv.background = cellBg(QLCActivity5.COLOR_SUM_PATTERN_BG, darkLeft = isFirst)
                }
            }
        }

        // 尾数号码
        val tail = sum % 10
        holder.tvSumTail.apply {
            text = tail.toString()
            setTextColor(QLCActivity5.COLOR_SUM_TAIL)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkLeft = true)
        }

        // 尾数区域
        for (i in 0 until 10) {
            val tv = holder.layoutTailDist.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            // Only the column equal to the tail digit is highlighted. The others follow the same
            // miss-count rule as the range columns.
            if (i == tail) {
                applyGridText(tv, tail.toString(), colorHitText)
                tv.background = cellBg(Color.parseColor("#E1BEE7"), darkLeft = isFirst)
            } else {
                if (showMissCount) {
                    applyMissText(tv, tailDistMiss[dataIndex][i].toString())
                } else {
                    clearCell(tv)
                }
                tv.background = cellBg(QLCActivity5.COLOR_TAIL_DIST_BG, darkLeft = isFirst)
            }
        }
    }

    /**
     * The hot and cold rows share this layout and differ only in the colours and the sets picked
     * by isHot.
     */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val lblBg = Color.parseColor("#FFF8E1")
        val bg = if (isHot) colorHotBg else colorColdBg
        val lbl = if (isHot) colorHotLbl else colorColdLbl

        holder.tvIssue.apply {
            text = if (isHot) "热" else "冷"
            setTextColor(lbl)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(lblBg)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // Reads indexes 0..7, so the chosen array must hold at least 8 entries. A value of 0 or
        // below leaves that cell blank with the label background.
        val nums = if (isHot) ballHotCold.hotNums else ballHotCold.coldNums
        for (i in 0 until BALL_COUNT) {
            val tv = holder.layoutBalls.getChildAt(i) as? TextView ?: continue
            val ball = nums[i]
            if (ball > 0) {
                applyGridText(tv, ball.toString(), colorSpecial)
                tv.background = cellBg(bg, darkLeft = i == 0)
            } else {
                clearCell(tv)
                tv.background = cellBg(lblBg, darkLeft = i == 0)
            }
        }

        // The sum and tail number columns have no summary value, so they are blanked and given the
        // label background.
        holder.tvSum.apply {
            text = ""
            background = borderBg(lblBg)
        }
        // The range columns listed in hotCold are shown with their SUM_RANGE_LABELS text. contains
        // allows any number of highlighted columns, including none.
        val targetSumRange = if (isHot) hotCold.hotSumRangeCols else hotCold.coldSumRangeCols
        for (i in 0 until 11) {
            val tv = holder.layoutSumRange.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            if (targetSumRange.contains(i)) {
                applyGridText(tv, QLCActivity5.SUM_RANGE_LABELS[i], colorSpecial)
                tv.background = cellBg(bg, darkLeft = isFirst)
            } else {
                clearCell(tv)
                tv.background = cellBg(QLCActivity5.COLOR_SUM_RANGE_BG, darkLeft = isFirst)
            }
        }

        // The odd/even/amplitude cells carry no data in the summary rows and are always cleared.
        for (i in 0 until 3) {
            val tv = holder.layoutSumPattern.getChildAt(i) as? TextView ?: continue
            clearCell(tv)
            tv.background = cellBg(lblBg, darkLeft = i == 0)
        }

        holder.tvSumTail.apply {
            text = ""
            background = borderBg(lblBg)
        }
        val targetTailRange = if (isHot) hotCold.hotTailCols else hotCold.coldTailCols
        for (i in 0 until 10) {
            val tv = holder.layoutTailDist.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            if (targetTailRange.contains(i)) {
                // Tail columns show their own digit, because the column index equals the tail
                // value.
                applyGridText(tv, i.toString(), colorSpecial)
                tv.background = cellBg(bg, darkLeft = isFirst)
            } else {
                clearCell(tv)
                tv.background = cellBg(QLCActivity5.COLOR_TAIL_DIST_BG, darkLeft = isFirst)
            }
        }
    }

    /**
     * 命中单元格文字：统一字号、加粗，并应用统一的横向缩放
     */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        tv.apply {
            // The scale is reset to 1 before the size is set, then uniformScaleX is applied last.
            // The cell ends with the shared scale whatever state a recycled view was in.
            setTextScaleX(1f)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setText(text)
            setTextColor(color)
            setTypeface(null, Typeface.BOLD)
            setTextScaleX(uniformScaleX)
        }
    }

    // 遗漏数字专用
    private fun applyMissText(tv: TextView, text: String) {
        tv.apply {
            setTextScaleX(1f)
            // 遗漏数字稍微小一点，避免撑爆
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f)
            setText(text)
            setTextColor(colorMissText)
            setTypeface(null, Typeface.NORMAL)
            setTextScaleX(uniformScaleX)
        }
    }

    /**
     * Only text, scale and typeface are reset. Size and colour stay stale, which does no harm
     * because every path that shows text sets both first.
     */
    private fun clearCell(tv: TextView) {
        tv.apply {
            setText("")
            setTextScaleX(1f)
            setTypeface(null, Typeface.NORMAL)
        }
    }

    /**
     * With darkLeft, a full dark layer sits under the bordered fill, and the fill is inset 1px
     * from the left. A 1px dark strip then shows on the left edge, marking the first cell of a
     * column group.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): android.graphics.drawable.Drawable {
        val base = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return base
        val left = GradientDrawable().apply { setColor(colorGridDark) }
        val layer = android.graphics.drawable.LayerDrawable(arrayOf(left, base))
        layer.setLayerInset(0, 0, 0, 0, 0)
        layer.setLayerInset(1, 1, 0, 0, 0)
        return layer
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting waits until the RecyclerView's current message finishes before logging.
        // itemCount includes the two summary rows.
        rv.post {
            Log.d(TAG, "✅ attached, items=${itemCount}, showMiss=${showMissCount}")
        }
    }
}

/*
 * Draws one lottery trend table in a RecyclerView: one row per QLCItem, then two summary rows fed
 * by the hot and cold statistics. Row cells are built once per holder in onCreateViewHolder and
 * refilled on each bind, so every bind path must reset text, colour, scale and background. The
 * miss counts and the two horizontal text scales are computed once in init from the full data list
 * and the cell metrics. Binding routes each position to bindData or bindHotCold, and both fill the
 * same child indices by number: zone cell k of zone z shows number ZONE_START[z] + k.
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
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QLCItem

/**
 * 七乐彩走势Adapter4
 *
 * 行高固定为 rowHeightPx, 最后两行为热号/冷号统计。
 */
class QLCAdapter4(
    private val data: List<QLCItem>,
    private val hotCold: QLCActivity4.HotColdNumbers,
    private val highlights: QLCActivity4.ConsecutiveHighlights,
    private val ballHotCold: QLCActivity4.BallPositionHotCold,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<QLCAdapter4.ViewHolder>() {

    companion object {
        private const val TAG = "QLCAdapter4"
        val ZONE_COLORS = QLCActivity4.ZONE_COLORS
        val ZONE_BG_COLORS = QLCActivity4.ZONE_BG_COLORS
        val ZONE_START = QLCActivity4.ZONE_START
        private const val BALL_COUNT = 8
        val CIRCLED = QLCActivity.CIRCLED
        private const val COLOR_BORDER = "#CCCCCC"
    }

    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLbl = Color.parseColor("#D32F2F")
    private val colorColdLbl = Color.parseColor("#1976D2")
    private val colorSpecial = Color.WHITE

    private val colorBallText = Color.parseColor("#333333")
    private val colorBallBg = Color.parseColor("#FFFDE7")

    private val colorSpecialBallBg = Color.parseColor("#FF6D00")
    private val colorSpecialBallTx = Color.WHITE

    private val colorHitText = Color.parseColor("#333333")
    private val colorCircledDefault = Color.parseColor("#333333")
    private val colorCircledConsecutive = Color.parseColor("#D32F2F")
    private val colorMissText = Color.parseColor("#AAAAAA")

    private val colorRowHL = QLCActivity4.COLOR_ROW_CONSECUTIVE
    private val colorColHL = QLCActivity4.COLOR_COL_CONSECUTIVE
    private val colorBothHL = QLCActivity4.COLOR_BOTH_CONSECUTIVE

    /**
     * One IntArray per data row, indexed directly by number 1..30; index 0 is never written and
     * stays 0.
     */
    private val missCounts = Array(data.size) { IntArray(31) }

    /**
     * The scales are fixed for the adapter's lifetime, so they stay right only while
     * cellTextSizePx and cellWidthPx match the real cell size.
     */
    private val uniformScaleX: Float
    private val circledScaleX: Float

    /**
     * For each number, vals keeps the last row where it was hit. A hit stores 0. A miss stores the
     * distance to that row, or rowIdx + 1 if the number has no hit so far. Example: number 5 hit
     * at row 2 and missed at row 5 gives 5 - 2 = 3. A number missed in rows 0 and 1 gives 1 and
     * then 2.
     */
    init {
        // 每个号码最近一次出现的行, -1 表示尚未出现
        val vals = IntArray(31) { -1 }
        for (rowIdx in data.indices) {
            val hitSet = data[rowIdx].nums.toSet()
            for (n in 1..30) {
                if (n in hitSet) { missCounts[rowIdx][n] = 0; vals[n] = rowIdx }
                else missCounts[rowIdx][n] = if (vals[n] == -1) rowIdx + 1 else rowIdx - vals[n]
            }
        }

        // Bold text at the cell size is measured here because applyGridText and applyCircledText
        // draw bold at that same size.
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val dw = p.measureText("00")
        val tw = cellWidthPx * 0.95f
        // The scale squeezes or stretches the two-digit text to fill 95% of the cell, clamped to
        // 0.3..2.0. Example: a 40px cell and a 50px "00" give 38 / 50 = 0.76.
        uniformScaleX = (tw / dw).coerceIn(0.3f, 2.0f)

        // The escaped sample character sets the scale for circled glyphs, using 90% of the cell
        // width. A zero width would divide by zero, so that case falls back to uniformScaleX.
        val cw = p.measureText("\u2469")
        val ct = cellWidthPx * 0.9f
        circledScaleX = if (cw > 0) (ct / cw).coerceIn(0.3f, 2.0f) else uniformScaleX
    }

    /**
     * The two extra positions are the hot and cold summary rows, so the count is 2 even when data
     * is empty.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_qlc_trend2, parent, false)
        // Each row gets exactly rowHeightPx as its height, whatever height the layout file gives.
        itemView.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // 期号栏: 固定宽度, 字号自适应
        val issueView = itemView.findViewById<TextView>(R.id.tvIssueNo)
        (issueView.layoutParams as LinearLayout.LayoutParams).apply {
            // Weight 0 with a fixed width keeps the issue column from sharing the leftover space
            // with the grid.
            width = issueColumnWidthPx
            weight = 0f
        }
        issueView.includeFontPadding = false
        issueView.setPadding(0, 0, 0, 0)
        issueView.gravity = Gravity.CENTER
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX. Text auto-sizes from 6px up to 85% of the row
        // height, in 1px steps, with the top held at 8px or more. Example: rowHeightPx 30 gives a
        // top size of 25; rowHeightPx 8 gives 6, raised to 8.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            issueView, 6, (rowHeightPx * 0.85f).toInt().coerceAtLeast(8), 1, 0
        )

        val ctx = parent.context
        val ballsLayout = itemView.findViewById<LinearLayout>(R.id.layoutBalls)
        // Children are cleared first so the ball row holds exactly BALL_COUNT cells; binding finds
        // them by child index.
        ballsLayout.removeAllViews()
        repeat(BALL_COUNT) { ballsLayout.addView(createCell(ctx, colorBallBg)) }

        val zoneLayouts = arrayOf(
            itemView.findViewById<LinearLayout>(R.id.layoutZone1),
            itemView.findViewById<LinearLayout>(R.id.layoutZone2),
            itemView.findViewById<LinearLayout>(R.id.layoutZone3)
        )
        // Each zone gets weight 10 and ten weight-1 cells. This keeps zone cells the same width as
        // the other grid cells when the parent weights line up.
        for ((idx, zoneLayout) in zoneLayouts.withIndex()) {
            (zoneLayout.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0; weight = 10f
            }
            zoneLayout.removeAllViews()
            repeat(10) { zoneLayout.addView(createCell(ctx, ZONE_BG_COLORS[idx])) }
        }

        // 和值/跨度 单元格: weight 固定为 2, 无字体内边距, 字号自适应
        val tvSum = itemView.findViewById<TextView>(R.id.tvHeZhi)
        (tvSum.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = 2f
        }
        tvSum.gravity = Gravity.CENTER
        tvSum.maxLines = 1; tvSum.isSingleLine = true
        tvSum.includeFontPadding = false; tvSum.setPadding(0, 0, 0, 0)
        // The sum cell uses zone colour slot 3 and the span cell uses slot 4, so ZONE_BG_COLORS
        // must hold at least five entries.
        tvSum.background = borderBg(ZONE_BG_COLORS[3])
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvSum, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, 0
        )

        val tvSpan = itemView.findViewById<TextView>(R.id.tvKuaDu)
        (tvSpan.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = 2f
        }
        tvSpan.gravity = Gravity.CENTER
        tvSpan.maxLines = 1; tvSpan.isSingleLine = true
        tvSpan.includeFontPadding = false; tvSpan.setPadding(0, 0, 0, 0)
        tvSpan.background = borderBg(ZONE_BG_COLORS[4])
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvSpan, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, 0
        )

        return ViewHolder(itemView)
    }

    /**
     * Width 0 with weight 1 lets every cell take an equal share of its parent LinearLayout.
     */
    private fun createCell(ctx: Context, bg: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f
            )
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    /**
     * The result is a plain fill with a 1px light border, with none of the dark left edge that
     * cellBg can add.
     */
    private fun borderBg(bg: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(bg)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    /**
     * Position data.size is the hot row, and data.size + 1, the last one, is the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, position)
            position == data.size -> bindHotCold(holder, true)
            else -> bindHotCold(holder, false)
        }
    }

    private fun bindData(holder: ViewHolder, dataIdx: Int) {
        val item = data[dataIdx]
        val sp = item.specialBall

        // Only the last two characters of the issue are shown, with leading zeros dropped. "05"
        // shows "5". "00" trims to empty and is shown as "0".
        val issueStr = item.issue.takeLast(2).trimStart('0')
        holder.tvIssue.text = if (issueStr.isEmpty()) "0" else issueStr
        holder.tvIssue.setTextColor(Color.parseColor("#333333"))
        holder.tvIssue.setBackgroundColor(Color.WHITE)
        // The border is set as a foreground, so it draws over the white background.
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
        })

        val rawBalls = item.rawBalls
        // Column 7 is the special ball column. Columns past the end of rawBalls are blanked, so a
        // short list leaves empty cells on the right. Column 0 gets the dark left edge.
        for (col in 0 until BALL_COUNT) {
            val tv = holder.layoutBalls.getChildAt(col) as? TextView ?: continue
            val isSp = col == 7
            if (col < rawBalls.size) {
                val n = rawBalls[col].toString()
                if (isSp) {
                    applyGridText(tv, n, colorSpecialBallTx)
                    tv.background = cellBg(colorSpecialBallBg, false)
                } else {
                    applyGridText(tv, n, colorBallText)
                    tv.background = cellBg(colorBallBg, col == 0)
                }
            } else {
                clearCell(tv)
                tv.background = cellBg(colorBallBg, col == 0)
            }
        }

        val nums = item.nums
        val hitSet = nums.toSet()
        // Only numbers in item.nums are drawn as hits. A number matching specialBall is shown as a
        // circled glyph instead of its digits.
        for (ZONE in 0 until 3) {
            val zoneLayout = holder.zoneLayouts[ZONE]
            val bg = ZONE_BG_COLORS[ZONE]
            val start = ZONE_START[ZONE]
            for (cellIdx in 0 until 10) {
                val tv = zoneLayout.getChildAt(cellIdx) as? TextView ?: continue
                val isDarkBorder = (cellIdx == 0)
                val num = start + cellIdx
                if (num in hitSet) {
                    // The sp > 0 test keeps a special ball of 0 from ever matching a cell.
                    val isSpecial = num == sp && sp > 0
                    if (isSpecial) {
                        val isRow = highlights.rowHighlights.contains(dataIdx to num)
                        val isCol = highlights.colHighlights.contains(dataIdx to num)
                        val isConsec = isRow || isCol
                        // The CIRCLED lookup is guarded to 1..30; any other number falls back to
                        // plain digits.
                        val circle = if (num in 1..30) CIRCLED[num] else num.toString()
                        applyCircledText(tv, circle, if (isConsec) colorCircledConsecutive else colorCircledDefault)
                        tv.background = cellBg(bg, isDarkBorder)
                    } else {
                        val isRow = highlights.rowHighlights.contains(dataIdx to num)
                        val isCol = highlights.colHighlights.contains(dataIdx to num)
                        // A hit in both a row run and a column run takes the combined colour
                        // before either single colour is checked.
                        val bgColor = when {
                            isRow && isCol -> colorBothHL
                            isRow -> colorRowHL
                            isCol -> colorColHL
                            else -> bg
                        }
                        applyGridText(tv, num.toString(), colorHitText)
                        tv.background = cellBg(bgColor, isDarkBorder)
                    }
                } else {
                    // With showMissCount off, missed cells are cleared rather than left alone, so
                    // a recycled holder shows no old digits.
                    if (showMissCount) applyMissText(tv, missCounts[dataIdx][num].toString())
                    else clearCell(tv)
                    tv.background = cellBg(bg, isDarkBorder)
                }
            }
        }

        // 和值
        val sum = nums.sum()
        holder.tvSum.text = sum.toString()
        holder.tvSum.setTextColor(ZONE_COLORS[3])
        holder.tvSum.setTypeface(null, Typeface.BOLD)
        holder.tvSum.background = cellBg(Color.WHITE, true)

        // 跨度
        val span = (nums.maxOrNull() ?: 0) - (nums.minOrNull() ?: 0)
        holder.tvSpan.text = span.toString()
        holder.tvSpan.setTextColor(ZONE_COLORS[4])
        holder.tvSpan.setTypeface(null, Typeface.BOLD)
        holder.tvSpan.background = cellBg(Color.WHITE, true)
    }

    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val labelBg = Color.parseColor("#FFF8E1")
        val hlColor = if (isHot) colorHotBg else colorColdBg
        val lblColor = if (isHot) colorHotLbl else colorColdLbl

        // The hot row gets one escaped label character and the cold row another, in the matching
        // label colour.
        holder.tvIssue.text = if (isHot) "\u70ed" else "\u51b7"
        holder.tvIssue.setTextColor(lblColor)
        holder.tvIssue.setTypeface(null, Typeface.BOLD)
        holder.tvIssue.setBackgroundColor(labelBg)
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // Ball cells stay empty in the summary rows, though their borders are redrawn to keep the
        // grid lines.
        for (col in 0 until BALL_COUNT) {
            val tv = holder.layoutBalls.getChildAt(col) as? TextView ?: continue
            clearCell(tv)
            tv.background = cellBg(colorBallBg, col == 0)
        }

        // The hot and cold arrays are indexed directly by number. An index below 1 or past the end
        // reads as 0.
        val vals = if (isHot) hotCold.hotNums else hotCold.coldNums

        for (ZONE in 0 until 3) {
            val zoneLayout = holder.zoneLayouts[ZONE]
            val bg = ZONE_BG_COLORS[ZONE]
            val start = ZONE_START[ZONE]
            for (cellIdx in 0 until 10) {
                val tv = zoneLayout.getChildAt(cellIdx) as? TextView ?: continue
                val num = start + cellIdx
                val isDarkBorder = (cellIdx == 0)
                val v = if (num >= 1 && num < vals.size) vals[num] else 0
                // A positive count is drawn in white on the hot or cold colour. A zero count shows
                // a grey "0" on the zone's own background.
                if (v > 0) {
                    applyGridText(tv, v.toString(), colorSpecial)
                    tv.background = cellBg(hlColor, isDarkBorder)
                } else {
                    applyGridText(tv, "0", colorMissText)
                    tv.background = cellBg(bg, isDarkBorder)
                }
            }
        }

        val s = if (isHot) hotCold.hotSum else hotCold.coldSum
        holder.tvSum.text = s.toString()
        holder.tvSum.setTextColor(colorSpecial)
        holder.tvSum.setTypeface(null, Typeface.BOLD)
        holder.tvSum.background = borderBg(hlColor)
        val sp = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        holder.tvSpan.text = sp.toString()
        holder.tvSpan.setTextColor(colorSpecial)
        holder.tvSpan.setTypeface(null, Typeface.BOLD)
        holder.tvSpan.background = borderBg(hlColor)
    }

    /**
     * The scale goes back to 1 before the size changes, then the bold digits are squeezed by
     * uniformScaleX. This way no scale left from another text style carries over in a recycled
     * cell.
     */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * This is the same sequence as applyGridText, except the scale is circledScaleX, measured on
     * the circled sample character.
     */
    private fun applyCircledText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = circledScaleX
    }

    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        // Miss counts use 80% of the cell text size and a normal typeface, so they stand back from
        // hit numbers, but they keep the scale measured at full size.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f)
        tv.text = text; tv.setTextColor(colorMissText); tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Scale and typeface are reset along with the text, so a later bind of a blank cell carries no
     * style from the last one.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * 单元格背景: 灰色边框(#CCCCCC); darkLeft 时左侧加一条深灰色边线(#333333)
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): android.graphics.drawable.Drawable {
        val base = GradientDrawable().apply {
            setColor(fill); setStroke(1, colorGrid)
        }
        if (!darkLeft) return base
        // The bottom layer is a solid dark fill. The bordered base sits on top of it, inset 1px
        // from the left, so a 1px dark strip shows at the left edge. With a 40px cell, pixel 0 is
        // dark and pixels 1..39 are the base.
        return android.graphics.drawable.LayerDrawable(
            arrayOf<android.graphics.drawable.Drawable>(
                GradientDrawable().apply { setColor(colorGridDark) },
                base
            )
        ).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // The post runs the log after the attach call returns, and it reports itemCount, which
        // includes the two summary rows.
        rv.post { Log.d(TAG, "✅ attached, items=${itemCount}, showMiss=$showMissCount") }
    }

    /**
     * The holder looks up the same ids that onCreateViewHolder set up, so its layouts already hold
     * the generated cells when it is built.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutBalls: LinearLayout = view.findViewById(R.id.layoutBalls)
        val zoneLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3)
        )
        val tvSum: TextView = view.findViewById(R.id.tvHeZhi)
        val tvSpan: TextView = view.findViewById(R.id.tvKuaDu)
    }
}

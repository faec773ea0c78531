/*
 * Renders a lottery trend table in a RecyclerView, with one row per draw in data followed by a hot
 * row and a cold row, so onBindViewHolder chooses the row type by position alone.
 * onCreateViewHolder builds every row's cells in code: 8 ball cells, three zones of 10 cells, and
 * the sum and span columns. The bind methods then restyle those children by index, so the cell
 * counts used there must match. The constructor precomputes a miss-count table and one horizontal
 * text scale, which every data-row bind reads. Zone colors and start numbers come from
 * QLCActivity2 and are indexed by zone, with indices 3 and 4 used for the sum and span columns.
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
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.QLCActivity2
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QLCItem

/**
 * 七乐彩走势 RecyclerView 适配器
 *
 * 列：期号 + 基本码（第8个为特别号）+ 三区号码 + 和值 + 跨度
 * 行类型：正常期号行 + 热码行 + 冷码行（共3种）
 *
 * 基本码第8格为特别号，使用特别号配色
 */
class QLCAdapter2(
    private val data: List<QLCItem>,
    private val hotCold: QLCActivity2.HotColdNumbers,
    private val highlights: QLCActivity2.ConsecutiveHighlights,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<QLCAdapter2.ViewHolder>() {

    companion object {
        private const val TAG = "QLCAdapter2"
        /**
         * Cell count of the ball strip; index 7 always gets the special-ball styling, so a smaller
         * value would drop that cell.
         */
        private const val BALL_COUNT = 8
        private const val COLOR_BORDER = "#CCCCCC"

        val ZONE_COLORS = QLCActivity2.ZONE_COLORS
        val ZONE_BG_COLORS = QLCActivity2.ZONE_BG_COLORS
        /**
         * First number of each zone; cell ci of zone zi stands for ZONE_START[zi] + ci, and these
         * numbers index missCounts, whose rows only reach index 30.
         */
        val ZONE_START = QLCActivity2.ZONE_START
    }

    private val colorGrid = COLOR_BORDER.toColorInt()
    private val colorGridDark = "#333333".toColorInt()

    private val colorHotBg = "#FF6D00".toColorInt()
    private val colorColdBg = "#0288D1".toColorInt()
    private val colorHotLbl = "#D32F2F".toColorInt()
    private val colorColdLbl = "#1976D2".toColorInt()
    private val colorSpecial = Color.WHITE

    private val colorBallText = "#333333".toColorInt()
    private val colorBallBg = "#FFFDE7".toColorInt()
    private val colorSpecialBallBg = "#FF6D00".toColorInt()
    private val colorSpecialBallTx = Color.WHITE

    private val colorGridSpecialBg = "#FF6D00".toColorInt()
    private val colorGridSpecialTx = Color.WHITE
    private val colorHitText = "#333333".toColorInt()
    private val colorMissText = "#AAAAAA".toColorInt()

    /**
     * Backgrounds for hit cells whose (row index, number) pair is in the row set, the column set,
     * or both; see bindData.
     */
    private val colorRowHL = QLCActivity2.COLOR_ROW_CONSECUTIVE
    private val colorColHL = QLCActivity2.COLOR_COL_CONSECUTIVE
    private val colorBothHL = QLCActivity2.COLOR_BOTH_CONSECUTIVE

    /** 统一X轴缩放因子 */
    private val uniformScaleX: Float

    init {
        // 计算统一缩放因子：用 "00" 测试宽度
        val testPaint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val testWidth = testPaint.measureText("00")
        // Stretches or squeezes bold "00" to 95% of a cell width. Example: if "00" measures 40px
        // and cells are 30px wide, the scale is 30 * 0.95 / 40 = 0.7125; the clamp keeps extreme
        // sizes within 0.3 to 2.0.
        uniformScaleX = (cellWidthPx * 0.95f / testWidth).coerceIn(0.3f, 2.0f)
    }

    /**
     * Rows follow data indices and columns are numbers 1..30, with index 0 unused. Each value
     * counts the rows since that number last appeared, measured from the top of data.
     */
    private val missCounts: Array<IntArray> = Array(data.size) { IntArray(31) }

    init {
        // One forward pass in list order; lastAppearance holds the latest row index per number, or
        // -1 before its first hit.
        val lastAppearance = IntArray(31) { -1 }

        for (i in data.indices) {
            val item = data[i]
            // Numbers outside 1..30 are never looked up, and duplicates collapse in the set.
            val numSet = item.nums.toSet()

            for (num in 1..30) {
                if (num in numSet) {
                    missCounts[i][num] = 0
                    lastAppearance[num] = i
                } else {
                    // Before the first hit, the count is the number of rows so far. Example: a
                    // number first drawn at row 2 gets 1 and 2 at rows 0 and 1, then 0, then 3 - 2
                    // = 1 at row 3.
                    missCounts[i][num] = if (lastAppearance[num] == -1) {
                        i + 1
                    } else {
                        i - lastAppearance[num]
                    }
                }
            }
        }
    }

    /**
     * Position data.size is the hot row and data.size + 1 is the cold row.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_qlc_trend2, parent, false)

        // Every row type gets the same fixed height, and the auto-size ceilings below are derived
        // from it.
        val rowParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )
        view.layoutParams = rowParams

        // ────── 期号列 ──────
        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        val issueParams = tvIssue.layoutParams as LinearLayout.LayoutParams
        // A fixed pixel width with zero weight keeps the issue column out of the weighted split
        // the other columns share.
        issueParams.width = issueColumnWidthPx
        issueParams.weight = 0f
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER
        // Text auto-sizes from 6px up to 85% of the row height in 1px steps, with the ceiling
        // never below 8px.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvIssue,
            6, (rowHeightPx * 0.85f).toInt().coerceAtLeast(8), 1,
            TypedValue.COMPLEX_UNIT_PX
        )

        val ctx = parent.context

        // ────── 基本码：8个正常格子 ──────
        val layoutBalls = view.findViewById<LinearLayout>(R.id.layoutBalls)
        // Drops any inflated children so that child indices 0..7 are exactly the cells added here,
        // which bind code reads by index.
        layoutBalls.removeAllViews()
        repeat(BALL_COUNT) {
            layoutBalls.addView(createCell(ctx, colorBallBg))
        }

        // ────── 三区：3区 × 10格 ──────
        val zoneLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3)
        )
        for (zi in zoneLayouts.indices) {
            val lp = zoneLayouts[zi].layoutParams as LinearLayout.LayoutParams
            lp.width = 0
            // Each zone has weight 10 against 2 for the sum and for the span column, so a zone is
            // five times as wide as either of them.
            lp.weight = 10f
            zoneLayouts[zi].removeAllViews()
            repeat(10) { zoneLayouts[zi].addView(createCell(ctx, ZONE_BG_COLORS[zi])) }
        }

        // ────── 和值列 ──────
        val tvSum = view.findViewById<TextView>(R.id.tvHeZhi)
        val sumParams = tvSum.layoutParams as LinearLayout.LayoutParams
        sumParams.width = 0
        sumParams.weight = 2f
        tvSum.gravity = Gravity.CENTER
        tvSum.maxLines = 1
        tvSum.isSingleLine = true
        tvSum.includeFontPadding = false
        tvSum.setPadding(0, 0, 0, 0)
        tvSum.background = borderBg(ZONE_BG_COLORS[3])
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvSum,
            6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
            TypedValue.COMPLEX_UNIT_PX
        )

        // ────── 跨度列 ──────
        val tvSpan = view.findViewById<TextView>(R.id.tvKuaDu)
        val spanParams = tvSpan.layoutParams as LinearLayout.LayoutParams
        spanParams.width = 0
        spanParams.weight = 2f
        tvSpan.gravity = Gravity.CENTER
        tvSpan.maxLines = 1
        tvSpan.isSingleLine = true
        tvSpan.includeFontPadding = false
        tvSpan.setPadding(0, 0, 0, 0)
        tvSpan.background = borderBg(ZONE_BG_COLORS[4])
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvSpan,
            6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1,
            TypedValue.COMPLEX_UNIT_PX
        )

        return ViewHolder(view)
    }

    /**
     * Zero width with weight 1 splits the parent evenly among the cells. The background passed in
     * only shows until the first bind replaces it.
     */
    private fun createCell(ctx: Context, bg: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    /**
     * A fill with a 1px light border and no dark left edge; bindHotCold also uses it for its sum
     * and span columns.
     */
    private fun borderBg(bgColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, colorGrid)
        }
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
        val sp = item.specialBall

        // ── 期号列（去前导0）──
        holder.tvIssue.let { tv ->
            val shortIssue = item.issue.takeLast(2).trimStart('0')
            // Keeps the last two characters and strips leading zeros. For example, "1005" gives
            // "05" and then "5", while "1100" gives "00" and then an empty string, which is shown
            // as "0".
            tv.text = shortIssue.ifEmpty { "0" }
            tv.setTextColor("#333333".toColorInt())
            tv.setBackgroundColor(Color.WHITE)
            val border = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, "#AAAAAA".toColorInt())
            }
            // The border is set as a foreground, so it draws over the plain white background set
            // above.
            tv.setSafeForeground(border)
        }

        // ── 基本码：8个原始号码 ──
        val rawBalls = item.rawBalls
        // Balls appear in rawBalls order. Position 7 gets the special colors whatever its value,
        // and positions past the end of rawBalls are left blank.
        for (i in 0 until BALL_COUNT) {
            val tv = holder.layoutBalls.getChildAt(i) as? TextView ?: continue
            val isSpecialPos = (i == 7)

            if (i < rawBalls.size) {
                val ball = rawBalls[i].toString()
                if (isSpecialPos) {
                    applyGridText(tv, ball, colorSpecialBallTx)
                    tv.background = cellBg(colorSpecialBallBg)
                } else {
                    applyGridText(tv, ball, colorBallText)
                    // Only the first cell gets the dark left edge that sets the strip apart from
                    // the issue column.
                    tv.background = cellBg(colorBallBg, darkLeft = (i == 0))
                }
            } else {
                // Blanking also resets the scale and typeface that a recycled view may still
                // carry.
                clearCell(tv)
                tv.background = cellBg(colorBallBg, darkLeft = (i == 0))
            }
        }

        // ── 三区 ──
        val nums = item.nums
        val numSet = nums.toSet()
        val rowHLSet = highlights.rowHighlights
        val colHLSet = highlights.colHighlights

        for (zi in 0 until 3) {
            val layout = holder.zoneLayouts[zi]
            val baseBg = ZONE_BG_COLORS[zi]
            val zStart = ZONE_START[zi]
            for (ci in 0 until 10) {
                val tv = layout.getChildAt(ci) as? TextView ?: continue
                val isDarkLeft = (ci == 0)
                val num = zStart + ci

                if (num in numSet) {
                    // A special number found in nums takes the special colors over any highlight;
                    // sp > 0 keeps a non-positive special value from matching.
                    if (num == sp && sp > 0) {
                        applyGridText(tv, num.toString(), colorGridSpecialTx)
                        tv.background = cellBg(colorGridSpecialBg, darkLeft = isDarkLeft)
                    } else {
                        // Highlights are keyed by data index and number, so they only line up if
                        // they were computed over this same list in the same order.
                        val pair = dataIndex to num
                        val inRow = pair in rowHLSet
                        val inCol = pair in colHLSet
                        // A pair in both sets takes colorBothHL. Otherwise a row match beats a
                        // column match, and with neither the cell keeps its zone color.
                        val bgColor = when {
                            inRow && inCol -> colorBothHL
                            inRow -> colorRowHL
                            inCol -> colorColHL
                            else -> baseBg
                        }
                        applyGridText(tv, num.toString(), colorHitText)
                        tv.background = cellBg(bgColor, darkLeft = isDarkLeft)
                    }
                } else {
                    if (showMissCount) {
                        // Example: a value of 3 means the number last appeared three rows earlier,
                        // or, if it has not appeared yet, that this is row index 2.
                        applyMissText(tv, missCounts[dataIndex][num].toString())
                    } else {
                        clearCell(tv)
                    }
                    // Missed cells keep the plain zone background; highlights only color hit
                    // cells.
                    tv.background = cellBg(baseBg, darkLeft = isDarkLeft)
                }
            }
        }

        // ── 和值 ──
        holder.tvSum.let { tv ->
            val sum = nums.sum()
            // The sum covers item.nums only, not rawBalls; text size is left to the auto-size set
            // up at creation.
            tv.text = sum.toString()
            tv.setTextColor(ZONE_COLORS[3])
            tv.setTypeface(null, Typeface.BOLD)
            tv.background = cellBg(Color.WHITE, darkLeft = true)
        }

        // ── 跨度 ──
        holder.tvSpan.let { tv ->
            val kuaDu = (nums.maxOrNull() ?: 0) - (nums.minOrNull() ?: 0)
            // Span is the maximum minus the minimum of nums. Example: 3 and 28 as extremes give
            // 25, and an empty list gives 0 - 0 = 0.
            tv.text = kuaDu.toString()
            tv.setTextColor(ZONE_COLORS[4])
            tv.setTypeface(null, Typeface.BOLD)
            tv.background = cellBg(Color.WHITE, darkLeft = true)
        }
    }

    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        // Colors shared by the hot and cold rows, chosen only by isHot.
        val lblBg = "#FFF8E1".toColorInt()
        val cellBgColor = if (isHot) colorHotBg else colorColdBg
        val lblColor = if (isHot) colorHotLbl else colorColdLbl

        holder.tvIssue.let { tv ->
            tv.text = if (isHot) "热" else "冷"
            tv.setTextColor(lblColor)
            tv.setTypeface(null, Typeface.BOLD)
            tv.setBackgroundColor(lblBg)
            val border = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, "#AAAAAA".toColorInt())
            }
            tv.setSafeForeground(border)
        }

        // Summary rows have no draw, so every ball cell is blanked while its border styling is
        // kept.
        for (i in 0 until BALL_COUNT) {
            val tv = holder.layoutBalls.getChildAt(i) as? TextView ?: continue
            clearCell(tv)
            tv.background = cellBg(colorBallBg, darkLeft = (i == 0))
        }

        // Here nums is a per-number count array indexed by the number itself, not a list of drawn
        // numbers.
        val nums = if (isHot) hotCold.hotNums else hotCold.coldNums

        for (zi in 0 until 3) {
            val layout = holder.zoneLayouts[zi]
            val baseBg = ZONE_BG_COLORS[zi]
            val zStart = ZONE_START[zi]
            for (ci in 0 until 10) {
                val tv = layout.getChildAt(ci) as? TextView ?: continue
                val num = zStart + ci
                val isDarkLeft = (ci == 0)
                // The range check shows 0 for any number the array does not cover. Example: with
                // size 31, number 30 reads nums[30], but with size 30 it shows 0.
                val count = if (num in 1 until nums.size) nums[num] else 0

                if (count > 0) {
                    applyGridText(tv, count.toString(), colorSpecial)
                    tv.background = cellBg(cellBgColor, darkLeft = isDarkLeft)
                } else {
                    // A zero count still shows "0", in grey on the zone background, instead of a
                    // blank cell.
                    applyGridText(tv, "0", colorMissText)
                    tv.background = cellBg(baseBg, darkLeft = isDarkLeft)
                }
            }
        }

        holder.tvSum.let { tv ->
            val sumVal = if (isHot) hotCold.hotSum else hotCold.coldSum
            tv.text = sumVal.toString()
            tv.setTextColor(colorSpecial)
            tv.setTypeface(null, Typeface.BOLD)
            // Summary rows use borderBg here, so their sum and span columns get no dark left edge,
            // unlike data rows.
            tv.background = borderBg(cellBgColor)
        }

        holder.tvSpan.let { tv ->
            val span = if (isHot) hotCold.hotSpan else hotCold.coldSpan
            tv.text = span.toString()
            tv.setTextColor(colorSpecial)
            tv.setTypeface(null, Typeface.BOLD)
            tv.background = borderBg(cellBgColor)
        }
    }

    // ──────── 工具方法 ────────

    /**
     * 应用格子文字：先设 textSize 再设 textScaleX
     */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        // Every grid cell ends with the same uniformScaleX. Numbers, counts and miss values
        // therefore share one horizontal scale, whatever text the recycled view held before.
        tv.textScaleX = 1f  // 重置
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX  // 最后设 scaleX
    }

    /**
     * 应用遗漏数字文字
     */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        // Miss values are 80% of the cell text size and not bold, but they still get the uniform
        // scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f)  // 遗漏数字稍小
        tv.text = text
        tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Text size and color are left unchanged; every later apply call sets them again.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * With darkLeft, a solid dark layer sits under the bordered cell, and the cell is inset 1px on
     * the left only, leaving a 1px dark strip at the left edge. Each call allocates new drawables.
     */
    private fun cellBg(bgColor: Int, darkLeft: Boolean = false): Drawable {
        val inner = GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, colorGrid)
        }
        if (darkLeft) {
            val outer = GradientDrawable().apply {
                setColor(colorGridDark)
            }
            return LayerDrawable(arrayOf(outer, inner)).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, 1, 0, 0, 0)
            }
        }
        return inner
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Runs after the view is attached; itemCount includes the two summary rows.
        rv.post {
            Log.d(TAG, "✅ attached, items=$itemCount, showMiss=$showMissCount")
        }
    }

    /**
     * Looks up the same ids that onCreateViewHolder configured. The children of layoutBalls and of
     * the zones are reached by index in the bind methods, so their order is the creation order.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutBalls: LinearLayout = view.findViewById(R.id.layoutBalls)
        val zoneLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3)
        )
        val tvSum: TextView = view.findViewById(R.id.tvHeZhi)
        val tvSpan: TextView = view.findViewById(R.id.tvKuaDu)
    }
}

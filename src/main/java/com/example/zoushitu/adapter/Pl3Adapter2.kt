/*
 * Renders a lottery trend chart as a RecyclerView list, with one row per PlData record followed by
 * two summary rows, hot first and then cold. During construction, the adapter walks the whole list
 * once to fill per-row miss tables and overall digit frequencies. onCreateViewHolder gives every
 * row the same fixed-width columns and four ten-cell digit grids. onBindViewHolder then sends each
 * position either to bindData, which reads the miss tables, or to bindHotCold, which reads the
 * frequencies and the last row's misses. Text in each cell is kept inside its width by adjusting
 * textScaleX rather than by changing the cell size.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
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

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * 排列三走势图（格式2适配器）
 * 结构：期号 / 开奖号(3列) / 和值 / 0-9数字分布网格(分布+百/十/个位) / 跨度
 * 热冷行：统计全部历史数据的出现频次与最后一期未出次数
 */
class Pl3Adapter2(
    private val data: List<PlData>,
    private val hotCold: Pl3Adapter.HotColdPl3,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val fixedColWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl3Adapter2.ViewHolder>() {

    /**
     * The zone arrays are indexed by grid group, where 0 is the distribution group and 1 to 3 are
     * the hundreds, tens and units positions. NUM_COLORS is indexed by digit position (0 to 2) in
     * the drawn-number columns.
     */
    companion object {
        private const val COLOR_BORDER = "#CCCCCC"

        val ZONE_COLORS: Array<Int> = arrayOf(
            Color.parseColor("#333333"),   // 分布黑
            Color.parseColor("#D32F2F"),   // 百位红
            Color.parseColor("#1976D2"),   // 十位蓝
            Color.parseColor("#7B1FA2")    // 个位紫
        )
        val ZONE_BG_COLORS: Array<Int> = arrayOf(
            Color.parseColor("#FFF8E1"),   // 分布黄
            Color.parseColor("#FFFFFF"),   // 百位白
            Color.parseColor("#E3F2FD"),   // 十位蓝底
            Color.parseColor("#F3E5F5")    // 个位紫
        )
        val NUM_COLORS: Array<Int> = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2")
        )
    }

    // ======================== 颜色常量 ========================
    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")
    /**
     * In the distribution group, the pair and triple colours replace the zone colours when a digit
     * appears two or three times in the same row.
     */
    private val colorPairBg = Color.parseColor("#E91E63")
    private val colorPairText = Color.WHITE
    private val colorTripleBg = Color.parseColor("#FF6D00")
    private val colorTripleText = Color.WHITE
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    /**
     * Miss counts are grey in both kinds of group, but the distribution group uses a lighter grey
     * than the position groups.
     */
    private val colorMissDist = Color.parseColor(COLOR_BORDER)
    private val colorMissPos  = Color.parseColor("#BBBBBB")

    /**
     * Computed once for every grid digit. It measures "0" in bold at the cell text size and picks
     * the horizontal scale that makes it fill 95% of the cell width, clamped to 0.3–2.0. For
     * example, with a cell width of 20 px and "0" measuring 12 px, the scale is 19/12 ≈ 1.58. A
     * zero-width measurement divides to infinity and is clamped to 2.0.
     */
    private val uniformScaleX: Float = run {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val singleW = p.measureText("0")
        val targetW = cellWidthPx * 0.95f
        (targetW / singleW).coerceIn(0.30f, 2.0f)
    }

    // ======================== 走势统计缓存 ========================

    /** distMiss[row][digit] = 距上次出现的期数（0=本期出） */
    private val distMiss = Array(data.size) { IntArray(10) }
    /** posMiss[pos][row][digit] = 该位最近未出期数 */
    private val posMiss = Array(3) { Array(data.size) { IntArray(10) } }

    /** 按数据顺序累积计算未出次数 */
    private fun computeMissCounts() {
        // Walks the rows in list order for each digit. The counter resets to 0 on any row that
        // contains the digit and otherwise grows by one. For example, if digit 5 is present,
        // absent, absent, present over four rows, the stored values are 0, 1, 2, 0. Rows before
        // the digit's first appearance count up from 1.
        for (d in 0..9) {
            var miss = 0
            for (i in data.indices) {
                if (data[i].pl3Numbers.contains(d)) miss = 0 else miss++
                distMiss[i][d] = miss
            }
        }
        // Uses the same counting as the distribution table but compares only the digit at one
        // position, so pl3Numbers must have at least three entries or the index access throws.
        for (posIdx in 0..2) {
            for (d in 0..9) {
                var miss = 0
                for (i in data.indices) {
                    if (data[i].pl3Numbers[posIdx] == d) miss = 0 else miss++
                    posMiss[posIdx][i][d] = miss
                }
            }
        }
    }

    /**
     * Initializers and init blocks run in declaration order. distMiss and posMiss are declared
     * above this block, so they already exist when it fills them. The frequency tables below are
     * built afterwards and do not depend on this step.
     */
    init { computeMissCounts() }

    /**
     * posFreq[pos][digit]：第pos位出现digit的总次数
     */
    private val posFreq: Array<IntArray> = Array(3) { posIdx ->
        IntArray(10) { digit -> data.count { it.pl3Numbers[posIdx] == digit } }
    }
    /**
     * distFreq[digit]：digit在所有位出现的总次数
     */
    private val distFreq: IntArray = IntArray(10) { digit ->
        data.count { it.pl3Numbers.contains(digit) }
    }

    /**
     * Adds two rows after the data rows for the hot and cold summaries, so an empty list still
     * shows those two rows.
     */
    override fun getItemCount() = data.size + 2

    /**
     * All rows share one view type, so each holder's structure is built here once. Binding then
     * only rewrites text, colours, tags and backgrounds, whether the holder is reused for a data
     * row or a summary row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl3_trend2, parent, false)
        // Forces every row to the configured height, whatever height the inflated layout declares.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        val ctx = parent.context

        // 1. 期号列固定宽度
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // Setting weight to 0 keeps this column at its fixed pixel width. Among the views
                // sized here, only the digit groups share space by weight.
                width = issueColumnWidthPx; weight = 0f
            }
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }

        // 2. 开奖号列
        val numIds = intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3)
        numIds.forEach { id ->
            view.findViewById<TextView>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = fixedColWidthPx; weight = 0f
                }
                gravity = Gravity.CENTER; maxLines = 1
                includeFontPadding = false; setPadding(0, 0, 0, 0)
                background = cellBorderCardBg(Color.WHITE)
            }
        }

        // 3. 和值列
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = fixedColWidthPx; weight = 0f
            }
            gravity = Gravity.CENTER; maxLines = 1
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = cellBorderCardBg(Color.parseColor("#FFF3E0"))
        }

        // 4. 动态创建4组数字网格（每组10宫格）
        val gridIds = intArrayOf(R.id.layoutDist, R.id.layoutBai, R.id.layoutShi, R.id.layoutGe)
        // Each group gets width 0 and weight 10, and each of its cells gets weight 1. With equal
        // weights, the four groups share the weighted space equally and every digit cell gets the
        // same width.
        for (i in gridIds.indices) {
            view.findViewById<LinearLayout>(gridIds[i]).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = 0; weight = 10f
                }
                // Clears any children from the inflated layout, so each group holds exactly ten
                // cells. Binding relies on this when it uses getChildAt(d) to find the cell for
                // digit d.
                removeAllViews()
                repeat(10) {
                    addView(createDigitCell(ctx, ZONE_BG_COLORS[i]))
                }
            }
        }

        // 5. 跨度列固定宽度
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = fixedColWidthPx; weight = 0f
            }
            gravity = Gravity.CENTER; maxLines = 1
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = cellBorderCardBg(Color.parseColor("#E8F5E9"))
        }

        return ViewHolder(view)
    }

    /**
     * Positions 0 to size-1 map to data rows, position size is the hot row, and position size+1 is
     * the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size  -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, isHot = true)
            else                  -> bindHotCold(holder, isHot = false)
        }
    }

    // ======================== 数据行 ========================

    private fun bindData(holder: ViewHolder, item: PlData, rowIdx: Int) {
        // The issue text is one dp smaller than the cell text, with a floor of 6 px. For example,
        // at density 2 with 24 px cells, it is 22 px.
        val density = holder.itemView.context.resources.displayMetrics.density
        val issueSize = (cellTextSizePx - 1f * density).coerceAtLeast(6f)

        val nums = item.pl3Numbers
        val sum  = item.pl3Sum
        val span = item.pl3Span

        // 期号（期号列：白底 + 内圈灰色边框）
        holder.tvIssue.apply {
            // Shows only the last three characters with leading zeros removed. For example,
            // "1234005" becomes "5", and "000" falls back to "0".
            fitTextInCell(this, item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" },
                Color.parseColor("#333333"), issueSize, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            // Passes a transparent drawable with a 1 px grey stroke, so the border is drawn over
            // the plain white background set just above.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })

        }

        // 开奖号（3列，按位着色，粗体）
        holder.tvNums.forEachIndexed { i, tv ->
            tv.text = nums[i].toString()
            // Each drawn digit is coloured by its position, using the hundreds, tens and units
            // colours in that order.
            tv.setTextColor(NUM_COLORS[i])
            tv.setTypeface(null, Typeface.BOLD)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            // 第1格（百位）：左侧绘制黑色分隔实线
            tv.background = cellBorderCardBg(Color.WHITE, darkLeft = (i == 0))
        }

        // 和值（浅橙底 + 边框，左侧黑色分隔实线）
        holder.tvSum.apply {
            fitTextInCell(this, sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, fixedColWidthPx)
            background = cellBorderCardBg(Color.parseColor("#FFF3E0"), darkLeft = true)
        }

        // 预计算：各位重复次数（每位出现digit的次数）
        val digitCount = IntArray(10)
        // Counts how many times each digit appears in this row. Values outside 0–9 are skipped,
        // which keeps the index within the array.
        nums.forEach { d -> if (d in 0..9) digitCount[d]++ }
        // 胆码检测：若本期出现三个数字完全相同（如 777），则该数字为胆码
        val hasDanma = nums.size == 3 && nums[0] == nums[1] && nums[1] == nums[2]
        // 数字分布：本期出现的数字集合（用于整组着色）
        val distOccurSet = nums.filter { it in 0..9 }.toSet()
        // 对子检测：是否有数字出现两次
        val hasPair = digitCount.any { it == 2 }

        // 数字分布网格：所有出现过的数字（不论重复几次）都整组着色
        for (zoneIdx in 0..3) {
            // Holders are recycled between data rows and summary rows, so every branch below
            // resets the text or visible count, the tag and the background for each cell.
            val layout = holder.gridLayouts[zoneIdx]
            val zoneBg = ZONE_BG_COLORS[zoneIdx]
            val zoneFg = ZONE_COLORS[zoneIdx]
            for (d in 0..9) {
                val tv = layout.getChildAt(d) as? TextView ?: continue
                // The first cell of each group gets a black left edge, which separates the groups
                // visually.
                val darkLeft = (d == 0)
                when (zoneIdx) {
                    0 -> {
                        if (d in distOccurSet) {
                            // For example, with the draw 3,3,8, cell 3 gets the pair colours
                            // (white on pink) and cell 8 uses the normal distribution colours. For
                            // 7,7,7, cell 7 gets the triple colours.
                            if (digitCount[d] >= 3) {
                                showGridText(tv, d.toString(), colorTripleText); tv.tag = "hit"
                                tv.background = cellBorderCardBg(colorTripleBg, darkLeft)
                            } else if (digitCount[d] == 2) {
                                showGridText(tv, d.toString(), colorPairText); tv.tag = "hit"
                                tv.background = cellBorderCardBg(colorPairBg, darkLeft)
                            } else {
                                showGridText(tv, d.toString(), zoneFg); tv.tag = "hit"
                                tv.background = cellBorderCardBg(zoneBg, darkLeft)
                            }
                        } else {
                            tv.background = cellBorderCardBg(zoneBg, darkLeft)
                            // For absent digits, the cell shows how many rows have passed since
                            // the digit last appeared, but only when showMissCount is on.
                            // Otherwise the cell is blanked.
                            if (showMissCount && distMiss[rowIdx][d] > 0)
                                showMissText(tv, distMiss[rowIdx][d].toString(), colorMissDist)
                            else clearMissText(tv)
                            tv.tag = null
                        }

                    }
                    else -> {
                        val posIdx = zoneIdx - 1
                        // A cell is a hit only when its digit equals the number at this group's
                        // position. For example, with 3,3,8, the hundreds and tens groups mark 3
                        // and the units group marks 8.
                        val isHit = (d == nums[posIdx])
                        if (isHit) {
                            showGridText(tv, d.toString(), zoneFg); tv.tag = "hit"
                        } else {
                            if (showMissCount && posMiss[posIdx][rowIdx][d] > 0)
                                showMissText(tv, posMiss[posIdx][rowIdx][d].toString(), colorMissPos)
                            else clearMissText(tv)
                            tv.tag = null
                        }
                        // The background is set after both branches, because it never depends on
                        // whether the cell is a hit.
                        tv.background = cellBorderCardBg(zoneBg, darkLeft)
                    }
                }
            }
        }

        // 跨度（浅绿底 + 边框，显示具体跨度值）
        holder.tvSpan.apply {
            // Unlike the issue and sum cells, the span value is not width-fitted. It is drawn at
            // 85% of the cell text size.
            text = span.toString()
            setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = cellBorderCardBg(Color.parseColor("#E8F5E9"))
        }
    }

    // ======================== 热冷底部行 ========================

    /**
     * 热冷底部行
     *
     * 各列语义：
     *  - 期号列: "热" / "冷"
     *  - 开奖号列（3列）: 热码 / 冷码
     *  - 和值列: 热码和值 / 冷码和值
     *  - 数字分布网格（0-9 × 4组）:
     *       热榜: 各位出现总次数（全量历史）
     *       冷榜: 最后一期各位未出次数
     *  - 跨度列: 热码跨度 / 冷码跨度
     */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        // Every grid cell in the summary rows uses its zone background, while the issue column
        // uses this light yellow. The badge columns use the hot (orange) or cold (blue) fill.
        val cellBg   = Color.parseColor("#FFF8E1")   // 浅黄底格子
        val bgColor  = if (isHot) colorHotBg else colorColdBg
        val tagColor = Color.parseColor(if (isHot) "#D32F2F" else "#1976D2")
        val fgColor  = Color.parseColor(if (isHot) "#FF6D00" else "#0288D1")

        // ── 期号列：标题文字区，带灰色边框 ──
        holder.tvIssue.apply {
            // The issue column shows the label "热" for the hot row or "冷" for the cold row.
            text = if (isHot) "热" else "冷"; setTextColor(tagColor); setTypeface(null, Typeface.BOLD)
            setBackgroundColor(cellBg)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })

        }

        // ── 开奖号（3列）：热/冷码 ──
        val badgeNums = if (isHot) hotCold.hotDigits else hotCold.coldDigits
        // Reads three entries from the hot or cold digit list, so that list must hold at least
        // three values.
        holder.tvNums.forEachIndexed { i, tv ->
            tv.apply {
                text = badgeNums[i].toString(); setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                background = cellBorderCardBg(bgColor)
            }
        }

        // ── 和值列：热/冷码和值 ──
        holder.tvSum.apply {
            // The sum and span come directly from the hot/cold object and are not recomputed from
            // this adapter's data.
            text = (if (isHot) hotCold.hotSum else hotCold.coldSum).toString()
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = cellBorderCardBg(bgColor)
        }

        // ── 跨度列：热码跨度 / 冷码跨度 ──
        holder.tvSpan.apply {
            text = (if (isHot) hotCold.hotSpan else hotCold.coldSpan).toString()
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = cellBorderCardBg(bgColor)
        }

        // ── 数字分布网格（0-9 × 4组）：热=出现次数 / 冷=最后一期未出次数 ──

        // 冷榜需要最后一行数据
        val lastRow = data.size - 1

        // The grid layout in summary rows matches the data rows: group 0 is distribution and
        // groups 1 to 3 are positions, which map to posFreq and posMiss index zoneIdx-1.
        for (zoneIdx in 0..3) {
            val layout = holder.gridLayouts[zoneIdx]
            val zoneBg = ZONE_BG_COLORS[zoneIdx]
            for (d in 0..9) {
                val tv = layout.getChildAt(d) as? TextView ?: continue
                val darkLeft = (d == 0)
                // The hot row shows how many rows contain the digit, or how often it occupies the
                // position. The cold row shows the miss counts from the last data row, and shows 0
                // when the list is empty. For example, if digit 5 was last seen three rows before
                // the end, the cold distribution cell for 5 shows 3.
                val num = if (isHot) {
                    // 热：各位出现总次数
                    if (zoneIdx == 0) (if (distFreq.isNotEmpty()) distFreq[d] else 0)
                    else posFreq[zoneIdx - 1][d]
                } else {
                    // 冷：最后一期未出次数
                    if (lastRow < 0) 0
                    else if (zoneIdx == 0) distMiss[lastRow][d]
                    else posMiss[zoneIdx - 1][lastRow][d]
                }
                tv.background = cellBorderCardBg(zoneBg, darkLeft)
                showCountText(tv, num, fgColor)
                // Clears the "hit" tag, because this holder may previously have shown a data row.
                tv.tag = null
            }
        }
    }

    // ======================== 工厂方法 ========================

    private fun createDigitCell(ctx: Context, bgColor: Int): TextView =
        TextView(ctx).apply {
            // With width 0 and weight 1, the ten cells split their group's width equally.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = cellBorderCardBg(bgColor)
        }

    /**
     * Draws a plain cell with a fill and a 1 px grey border. Calls with a single colour argument
     * resolve here, because Kotlin prefers the overload that needs no default parameters. Calls
     * that pass darkLeft=false come back here too.
     */
    private fun cellBorderCardBg(bgColor: Int): GradientDrawable =
        GradientDrawable().apply { setColor(bgColor); setStroke(1, colorGrid) }

    /**
     * Resets the scale before resizing, so earlier miss or count scaling does not carry over. It
     * then applies the shared uniformScaleX, so every grid digit is stretched the same way.
     */
    private fun showGridText(tv: TextView, numText: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = numText; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Miss counts use half the cell text size, with a floor of 6 px. They are only ever shrunk:
     * for example, with a 20 px cell the limit is 15.6 px, so text measuring 18 px gets a scale of
     * about 0.87.
     */
    private fun showMissText(tv: TextView, missStr: String, color: Int) {
        tv.textScaleX = 1f
        val sz = (cellTextSizePx * 0.50f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz)
        tv.text = missStr; tv.setTextColor(color); tv.setTypeface(null, Typeface.NORMAL)
        val tp = Paint().apply { textSize = sz }
        val tw = tp.measureText(missStr)
        val maxW = cellWidthPx * 0.78f
        tv.textScaleX = if (tw > maxW && tw > 0f) maxW / tw else 1f
    }

    /**
     * 热冷行专用：显示整数（次数/未出次数），数字根据宽度缩放，避免省略号。
     * 字号大、颜色深，与走势行的小字 missText 区分开。
     */
    private fun showCountText(tv: TextView, count: Int, color: Int) {
        tv.textScaleX = 1f
        val text = count.toString()
        // Two-digit counts start smaller (72% of the cell text size instead of 88%), so they
        // usually fit before any scaling is needed.
        val baseSize = if (count >= 10) (cellTextSizePx * 0.72f).coerceAtLeast(6f)
                       else            (cellTextSizePx * 0.88f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        val tp = Paint().apply { textSize = baseSize }
        val tw = tp.measureText(text)
        // The count is shrunk only if it is wider than 88% of the cell, and it is never widened.
        val maxW = cellWidthPx * 0.88f
        tv.textScaleX = if (tw > maxW && tw > 0f) maxW / tw else 1f
    }

    /**
     * Leaves the size and colour as they are. The next show call sets both again before any text
     * becomes visible.
     */
    private fun clearMissText(tv: TextView) {
        tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * darkLeft=true：灰色四边 + 左侧 1px 黑色实线（LayerDrawable 叠加）
     * darkLeft=false：四方向灰色细线
     */
    private fun cellBorderCardBg(bgColor: Int, darkLeft: Boolean = false): Drawable {
        // For cells without a black left edge, this delegates to the single-colour version, so the
        // darkLeft=false path never builds a LayerDrawable.
        if (!darkLeft) return cellBorderCardBg(bgColor)
        // 灰色四边 + 左侧 1px 黑色实线
        val leftBlackLine = GradientDrawable().apply { setColor(colorGridDark) }
        val rectBg = GradientDrawable().apply {
            setColor(bgColor); setStroke(1, colorGrid)
        }
        // The black layer fills the whole cell. The bordered fill is inset by 1 px on the left
        // only, leaving a 1 px black strip visible on that side.
        return LayerDrawable(arrayOf(leftBlackLine, rectBg)).apply {
            setLayerInset(0, 0, 0, 0, 0)          // 黑色底层铺满
            setLayerInset(1, 1, 0, 0, 0)           // 底色和灰色边框向右偏移 1px，露出左侧黑线
        }
    }

    /**
     * Only shrinks text, never enlarges it, and allows up to 85% of the cell width. For example,
     * in a 40 px column the limit is 34 px, so a 40 px wide text is scaled to 0.85. The
     * measurement uses a default Paint at the given size.
     */
    private fun fitTextInCell(tv: TextView, text: String, color: Int, baseTextSzPx: Float, cellWPx: Int) {
        tv.textScaleX = 1f; tv.text = text; tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSzPx)
        val tp = Paint().apply { textSize = baseTextSzPx }
        val textW = tp.measureText(text)
        val availW = cellWPx * 0.85f
        if (textW > availW && textW > 0f) tv.textScaleX = availW / textW
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Queues the callback on the RecyclerView, so it runs later on the UI thread after this
        // attach call has returned.
        recyclerView.post { onDataChanged() }
    }

    /**
     * Looks up every cell view once per holder. The order of gridLayouts matches the zone index
     * used for the colour arrays and for the position tables (index zoneIdx-1).
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView     = view.findViewById(R.id.tvIssueNo)
        val tvNums: Array<TextView> = arrayOf(
            view.findViewById(R.id.tvNum1),
            view.findViewById(R.id.tvNum2),
            view.findViewById(R.id.tvNum3)
        )
        val tvSum:  TextView      = view.findViewById(R.id.tvSum)
        val tvSpan: TextView      = view.findViewById(R.id.tvSpan)

        val gridLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutDist),
            view.findViewById(R.id.layoutBai),
            view.findViewById(R.id.layoutShi),
            view.findViewById(R.id.layoutGe)
        )
    }
}

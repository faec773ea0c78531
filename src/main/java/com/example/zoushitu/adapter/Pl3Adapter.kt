/*
 * Draws a lottery-style trend chart for three-digit draws: one row per entry in data, then a hot
 * row and a cold row built from hotCold and from per-digit totals. The constructor computes miss
 * counts and digit frequencies once, and every bind only reads them. onCreateViewHolder fixes each
 * column's width and fills the four chart zones with ten cells apiece. onBindViewHolder then picks
 * the data or footer binder by position, and helpers set text size, horizontal scale and bordered
 * backgrounds. Holders are recycled, so every binder resets the scale, text, colour and background
 * it touches.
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
 * data is read top to bottom, so its order decides every miss count. Each entry's pl3Numbers must
 * hold at least three values, because positions 0..2 are indexed directly. hotDigits and
 * coldDigits need at least three entries too.
 */
class Pl3Adapter(
    private val data: List<PlData>,
    private val hotCold: HotColdPl3,
    private val cellTextSizePx: Float,   // 棋盘数字字号 px
    private val cellWidthPx: Float,      // 棋盘单个格子宽度 px（用于文字自动缩小判断）
    private val rowHeightPx: Int,        // 行高 px
    private val issueColumnWidthPx: Int, // 期号列固定宽度 px
    private val fixedColWidthPx: Int,    // 各统计列（号码/和值/和值尾/跨度）固定宽度 px
    private val showMissCount: Boolean = false,  // 是否显示遗漏数值（默认关闭）
    private val onDataChanged: () -> Unit  // 适配器附加到 RecyclerView 后触发
) : RecyclerView.Adapter<Pl3Adapter.ViewHolder>() {

    /**
     * NUM_COLORS is indexed by digit position (0..2). ZONE_COLORS and ZONE_BG_COLORS are indexed
     * by chart zone g (0 distance, 1..3 the three positions), matching the order of gridLayouts.
     */
    companion object {
        // 百/十/个 号码颜色
        val NUM_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2")
        )
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#333333"), Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2")
        )
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFF8E1"), Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5")
        )
        // 边框灰线
        private const val COLOR_BORDER = "#CCCCCC"
    }

    /**
     * Parsed from the same constant that borderBg uses, so cells drawn by cellBg and by borderBg
     * share one border grey.
     */
    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333") // 每组 0 列左侧的深色分隔线
    private val colorDuplicateBg = Color.parseColor("#D32F2F")  // 红色背景：同行数字出现 >1 次
    private val colorDuplicateText = Color.WHITE                // 红色背景上的数字用白色
    private val colorHotBg = Color.parseColor("#FF6D00")        // 热号背景（橙色）
    private val colorColdBg = Color.parseColor("#0288D1")       // 冷号背景（蓝色）
    private val colorMissDist = Color.parseColor("#CCCCCC")     // 遗漏计数颜色（距离列）
    private val colorMissPos = Color.parseColor("#BBBBBB")      // 遗漏计数颜色（百十个列）

    // 格子数字统一的横向缩放比例（按单个 "0" 的宽度计算）
    private val uniformScaleX: Float = run {
        // Measures one bold "0" at the cell font size and scales it to fill 95% of a cell, clamped
        // to 0.3..2.0. For example, cellWidthPx 20 and a "0" 12px wide give 19/12 ≈ 1.58, which
        // stretches the glyph. A "0" 40px wide gives 0.475, which squeezes it.
        val paint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val singleW = paint.measureText("0")
        val targetW = cellWidthPx * 0.95f
        (targetW / singleW).coerceIn(0.3f, 2.0f)
    }

    /**
     * 遗漏计数数据：
     *   - distMiss[row][digit] = 距离列的遗漏数（0=该行已开，>0=连续未开的行数）
     *   - posMiss[pos][row][digit] = 第 pos 位（0=百,1=十,2=个）的遗漏数
     */
    private val distMiss: Array<IntArray>
    /**
     * Indexed [pos][row][digit], so its size is 3 × data.size × 10. distMiss is [row][digit].
     */
    private val posMiss: Array<Array<IntArray>>
    /** 底部热号统计：每个位置/距离列 0-9 在列表内的出现次数 */
    private val posFreq: Array<IntArray>   // posFreq[pos][digit]，pos 0=百 1=十 2=个
    private val distFreq: IntArray         // distFreq[digit]，号码中包含该数字的行数

    /**
     * Both arrays must be allocated before computeMissCounts runs, because it writes into them.
     */
    init {
        distMiss = Array(data.size) { IntArray(10) }
        posMiss = Array(3) { Array(data.size) { IntArray(10) } }
        computeMissCounts()

        posFreq = Array(3) { IntArray(10) }
        for (pos in 0..2) {
            for (digit in 0..9) {
                var c = 0
                // Counts rows whose digit at this position equals digit. Over the whole list, the
                // ten counts for one pos add up to data.size when every value is in 0..9.
                for (row in data) if (row.pl3Numbers[pos] == digit) c++
                posFreq[pos][digit] = c
            }
        }
        distFreq = IntArray(10)
        for (digit in 0..9) {
            // Counts a row once even if the digit repeats in it. For example, the row 3,3,5 adds
            // 1, not 2, to distFreq[3].
            distFreq[digit] = data.count { digit in it.pl3Numbers }
        }
    }

    /**
     * 按行顺序计算遗漏计数（距离列 + 百十个列）：
     * 该行开出该数字时归零，否则在上一行的基础上加一。
     */
    private fun computeMissCounts() {
        // 距离列（0-9 各数字）
        for (digit in 0..9) {
            // Counting starts at 0 before the first row, so a digit absent from row 0 shows 1
            // there. For example, if digit 4 appears only in rows 0 and 3, rows 0..3 get 0,1,2,0.
            var miss = 0
            for (row in data.indices) {
                if (data[row].pl3Numbers.contains(digit)) miss = 0 else miss++
                distMiss[row][digit] = miss
            }
        }
        // 百十个列
        for (pos in 0..2) {
            for (digit in 0..9) {
                var miss = 0
                for (row in data.indices) {
                    // Same running count, but a row resets it only when the digit sits at this
                    // exact position. For example, row 1,4,4 resets digit 4 for the tens and units
                    // columns, not for hundreds.
                    if (data[row].pl3Numbers[pos] == digit) miss = 0 else miss++
                    posMiss[pos][row][digit] = miss
                }
            }
        }
    }

    /**
     * Holds the fixed values for the footer rows; bindHotCold reads the hot fields or the cold
     * fields depending on which row it draws.
     */
    data class HotColdPl3(
        val hotDigits: IntArray,
        val coldDigits: IntArray,
        val hotDist: Set<Int>,
        val coldDist: Set<Int>,
        val hotSum: Int,
        val coldSum: Int,
        val hotSumTail: Int,
        val coldSumTail: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )

    /**
     * tvNums follows positions 0..2 and gridLayouts follows zones 0..3, so the bind loops can
     * index both by the same numbers as the colour arrays.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // 最左侧期号列（热号行显示"热"、冷号行显示"冷"，数据行显示期号）
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val tvNums: Array<TextView> = arrayOf(
            view.findViewById(R.id.tvNum1), view.findViewById(R.id.tvNum2), view.findViewById(R.id.tvNum3)
        )
        val gridLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutDist), view.findViewById(R.id.layoutBai),
            view.findViewById(R.id.layoutShi), view.findViewById(R.id.layoutGe)
        )
        val tvSumTail: TextView = view.findViewById(R.id.tvSumTail)
    }

    // 数据行 + 【热】行 + 【冷】行的总条数
    override fun getItemCount(): Int = data.size + 2

    /**
     * A single view type is used, so data rows and the two footer rows share holders and this
     * layout setup.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pl3_trend, parent, false)
        // Forces every row to the same height, whatever the XML layout says.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)
        val ctx = parent.context
        // 最左侧期号列：固定宽度
        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueColumnWidthPx
            weight = 0f
        }
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER
        // 号码列固定为 fixedColWidthPx，不参与 weight 分配
        view.findViewById<TextView>(R.id.tvNum1).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
            gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
        }
        view.findViewById<TextView>(R.id.tvNum2).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
            gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
        }
        view.findViewById<TextView>(R.id.tvNum3).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
            gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
        }
        // tvSum 固定宽度
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#FFF3E0"))
        }
        // 走势图区域每组 10 个等宽格子（0~9）
        listOf(R.id.layoutDist, R.id.layoutBai, R.id.layoutShi, R.id.layoutGe).forEachIndexed { zone, id ->
            val ll = view.findViewById<LinearLayout>(id)
            (ll.layoutParams as LinearLayout.LayoutParams).apply {
                // Zero width with weight 10 makes the four zones split the width left over after
                // the fixed columns equally.
                width = 0; weight = 10f
            }
            // Clearing first guarantees exactly ten children, because binders read cells through
            // getChildAt(0..9).
            ll.removeAllViews()
            repeat(10) { ll.addView(createCell(ctx, ZONE_BG_COLORS[zone])) }
        }
        // tvSumTail 固定宽度
        view.findViewById<TextView>(R.id.tvSumTail).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#E0F2F1"))
        }
        // tvSpan 固定宽度
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = fixedColWidthPx; weight = 0f }
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(Color.parseColor("#E8F5E9"))
        }
        return ViewHolder(view)
    }

    /**
     * Maps positions to rows. With 30 entries, positions 0..29 bind data, 30 binds the hot row and
     * 31 the cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, hot = true)
            else -> bindHotCold(holder, hot = false)
        }
    }

    /** 绑定走势图普通数据行（rowIdx 决定该行使用的遗漏计数） */
    private fun bindData(holder: ViewHolder, pl: PlData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue text is one dp smaller than the cell digits, but never below 6px.
        val issueSizePx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)
        val nums = pl.pl3Numbers
        val sum = pl.pl3Sum
        val sumTail = pl.pl3SumTail
        val span = pl.pl3Span

        // ===== 期号列 =====
        // 期号取后三位并去掉前导 0，全为 0 时显示 "0"
        val issueText = pl.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
        fitText(holder.tvIssue, issueText, Color.parseColor("#333333"), issueSizePx, issueColumnWidthPx)
        holder.tvIssue.setBackgroundColor(Color.WHITE)
        // The foreground drawable is transparent with a 1px #AAAAAA stroke, so only an outline is
        // drawn over the white background.
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // ===== 百/十/个 号码列 =====
        for (i in 0..2) {
            holder.tvNums[i].apply {
                text = nums[i].toString()
                setTextColor(NUM_COLORS[i])
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                // Only the hundreds column gets the dark left line, which separates the number
                // block from the issue column.
                background = if (i == 0) cellBg(Color.WHITE, darkLeft = true) else borderBg(Color.WHITE)
            }
        }

        // ===== 和值 =====
        fitText(holder.tvSum, sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, fixedColWidthPx)
        holder.tvSum.background = cellBg(Color.WHITE, darkLeft = true)

        // ===== 四个走势图区域 =====
        val hitSet = nums.filter { it in 0..9 }.toSet()
        for (g in 0..3) {  // 0:距离, 1-3:百十个
            val grid = holder.gridLayouts[g]; val bgZone = ZONE_BG_COLORS[g]; val numColor = ZONE_COLORS[g]
            val hasMiss = showMissCount
            for (j in 0..9) {
                // Any child that is not a TextView is skipped, leaving it untouched.
                val missCell = grid.getChildAt(j) as? TextView ?: continue
                val leftDark = j == 0
                when (g) {
                    0 -> {  // 距离列：本期号码中出现的数字显示为命中，否则显示遗漏或留空
                        if (j in hitSet) {
                            // 同一数字在本期出现多次时用红底白字
                            val cnt = nums.count { it == j }
                            if (cnt > 1) {
                                applyGridText(missCell, j.toString(), colorDuplicateText)
                                missCell.background = cellBg(colorDuplicateBg, leftDark)
                            } else {
                                applyGridText(missCell, j.toString(), numColor)
                                missCell.background = cellBg(bgZone, leftDark)
                            }
                            // The tag marks hit cells, and it is cleared on every other branch so
                            // a recycled cell never keeps a stale mark.
                            missCell.setTag("hit")
                        } else {
                            missCell.background = cellBg(bgZone, leftDark)
                            // A miss count appears only when showMissCount is on and the count is
                            // above zero. Otherwise clearCell also undoes any scale or typeface
                            // left from a previous bind.
                            if (hasMiss && distMiss[rowIdx][j] > 0) {
                                applyMissText(missCell, distMiss[rowIdx][j].toString(), colorMissDist)
                            } else {
                                clearCell(missCell)
                            }
                            missCell.setTag(null)
                        }
                    }
                    else -> {  // 百/十/个列：对应位上的号码为命中
                        val pos = g - 1
                        // Exactly one cell per position zone is a hit when the digit is in 0..9; a
                        // value outside that range leaves the zone with no hit.
                        val isHit = j == nums[pos]
                        if (isHit) {
                            applyGridText(missCell, j.toString(), numColor)
                            missCell.setTag("hit")
                        } else {
                            if (hasMiss && posMiss[pos][rowIdx][j] > 0) {
                                applyMissText(missCell, posMiss[pos][rowIdx][j].toString(), colorMissPos)
                            } else {
                                clearCell(missCell)
                            }
                            missCell.setTag(null)
                        }
                        // Position zones always use the plain zone background. Only the distance
                        // zone switches to red for repeated digits.
                        missCell.background = cellBg(bgZone, leftDark)
                    }
                }
            }
        }

        // 和值尾、跨度
        holder.tvSumTail.apply {
            text = sumTail.toString(); setTextColor(Color.parseColor("#00796B"))
            setTypeface(null, Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = cellBg(Color.WHITE, darkLeft = true)
        }
        holder.tvSpan.apply {
            text = span.toString(); setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            background = borderBg(Color.parseColor("#E8F5E9"))
        }
    }

    /** 绑定"热号行"（hot=true）或"冷号行"（hot=false） */
    private fun bindHotCold(holder: ViewHolder, hot: Boolean) {
        val statYellow = Color.parseColor("#FFF8E1")   // 期号列标签背景
        val bgStrong = if (hot) colorHotBg else colorColdBg   // 号码列与统计列背景：热号橙 / 冷号蓝
        val labelColor = Color.parseColor(if (hot) "#D32F2F" else "#1976D2")   // 标签文字：热红 / 冷蓝

        // ===== 期号列标签 =====
        holder.tvIssue.apply {
            text = if (hot) "热" else "冷"; setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD); setBackgroundColor(statYellow)
        }
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // 号码列：热/冷号码，彩色底白字加粗
        val hcNums = if (hot) hotCold.hotDigits else hotCold.coldDigits
        for (i in 0..2) {
            holder.tvNums[i].apply {
                text = hcNums[i].toString(); setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                background = borderBg(bgStrong)
            }
        }

        // 统计列：彩色底白字
        holder.tvSum.apply { applyFooterStatText(this, (if (hot) hotCold.hotSum else hotCold.coldSum).toString(), Color.WHITE, borderBg(bgStrong)) }
        holder.tvSumTail.apply { applyFooterStatText(this, (if (hot) hotCold.hotSumTail else hotCold.coldSumTail).toString(), Color.WHITE, borderBg(bgStrong)) }
        holder.tvSpan.apply { applyFooterStatText(this, (if (hot) hotCold.hotSpan else hotCold.coldSpan).toString(), Color.WHITE, borderBg(bgStrong)) }

        // ===== 各组 10 个格子 =====
        //   热号行 → 显示该列出现次数
        //   冷号行 → 显示最后一行的遗漏数
        val lastRow = data.size - 1
        // Orange on the hot row and blue on the cold row, used for the counts in all four zones.
        val coldTextColor = Color.parseColor(if (hot) "#FF6D00" else "#0288D1")
        for (g in 0..3) {
            val grid = holder.gridLayouts[g]; val bgZone = ZONE_BG_COLORS[g]
            for (j in 0..9) {
                val missCell = grid.getChildAt(j) as? TextView ?: continue
                val leftDark = j == 0
                // The hot row shows how often each digit occurred across the list. The cold row
                // shows the last row's miss count, so a digit last seen four rows before the end
                // shows 4.
                val count = when {
                    hot -> if (g == 0) (if (distFreq.isEmpty()) 0 else distFreq[j]) else posFreq[g - 1][j]
                    lastRow < 0 -> 0
                    g == 0 -> distMiss[lastRow][j]
                    else -> posMiss[g - 1][lastRow][j]
                }
                missCell.background = cellBg(bgZone, leftDark)
                applyCountText(missCell, count, coldTextColor)
                missCell.setTag(null)
            }
        }
    }


    /** 统计列文字：粗体，按位数调整字号，并按列宽自动横向缩放；最后设置背景 */
    private fun applyFooterStatText(
        tv: TextView,
        text: String,
        textColor: Int,
        bg: Drawable,
        sizeFactor: Float = 0.85f
    ) {
        // Resets the scale first, because a recycled view may keep a squeeze from an earlier bind.
        tv.setTextScaleX(1f)
        // With cellTextSizePx 30 and the default factor 0.85: two characters give 25.5px, three
        // give about 21.9px, four or more about 19.9px. A single character keeps the full 30px.
        val sizePx = when {
            text.length >= 4 -> (cellTextSizePx * (0.78f * sizeFactor)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (0.86f * sizeFactor)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text; tv.setTextColor(textColor); tv.setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply { textSize = sizePx; typeface = Typeface.DEFAULT_BOLD }
        val txtW = paint.measureText(text)
        val maxW = fixedColWidthPx * 0.84f
        // Shrinks only, never stretches. For example, with fixedColWidthPx 40 the limit is 33.6px,
        // so text measuring 42px gets a scale of 0.8.
        tv.setTextScaleX(if (txtW > maxW && txtW > 0f) maxW / txtW else 1f)
        tv.background = bg
    }

    /**
     * Weight 1 inside a zone that holds ten cells gives each cell one tenth of the zone width.
     */
    private fun createCell(ctx: Context, bgColor: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bgColor)
        }
    }

    /** 纯色底 + 灰色边框 */
    private fun borderBg(bgColor: Int): GradientDrawable {
        // A new drawable is built on every call, so cells never share one drawable instance. The
        // stroke is 1px wide.
        return GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    /** 格子内的号码数字：粗体，使用 uniformScaleX 统一横向缩放 */
    private fun applyGridText(tv: TextView, text: String, textColor: Int) {
        // Every hit digit uses the same precomputed scale, so all digits look equally wide. The
        // scale can be above 1.
        tv.setTextScaleX(1f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)
        tv.setTextScaleX(uniformScaleX)
    }

    /**
     * 热/冷行格子内的计数：两位数及以上用更小字号（cellTextSizePx×0.72，否则×0.88），
     * 超出格宽时横向缩小。
     */
    private fun applyCountText(tv: TextView, count: Int, textColor: Int) {
        // With cellTextSizePx 30, count 7 is drawn at 26.4px and count 12 at 21.6px. Text wider
        // than 88% of a cell is squeezed to fit; otherwise the scale stays at the 1 set here.
        tv.setTextScaleX(1f)
        val str = count.toString()
        val sizePx = if (count >= 10) (cellTextSizePx * 0.72f).coerceAtLeast(6f)
                     else (cellTextSizePx * 0.88f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = str
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply { textSize = sizePx }
        val w = paint.measureText(str)
        val maxW = cellWidthPx * 0.88f
        if (w > maxW && w > 0f) tv.setTextScaleX(maxW / w)
    }

    /**
     * 格子内的遗漏计数：小字号（cellTextSizePx × 0.5）、常规字体，超出格宽时横向缩小。
     */
    private fun applyMissText(tv: TextView, count: String, textColor: Int) {
        tv.setTextScaleX(1f)
        // With cellTextSizePx 30 the miss digits are 15px. Text is squeezed only past 78% of the
        // cell width, a tighter limit than for counts.
        val sizePx = (cellTextSizePx * 0.5f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = count
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.NORMAL)
        val paint = Paint().apply { textSize = sizePx }
        val txtW = paint.measureText(count)
        val maxW = cellWidthPx * 0.78f
        tv.setTextScaleX(if (txtW > maxW && txtW > 0f) maxW / txtW else 1f)
    }

    /** 清空格子文字并恢复缩放与字体 */
    private fun clearCell(tv: TextView) {
        // Only the text, scale and typeface are reset; size and colour stay as they were, but
        // nothing shows while the text is empty.
        tv.text = ""
        tv.setTextScaleX(1f)
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /** 格子背景：填充色 + 灰色边框；darkLeft 为 true 时在左侧加一条 #333333 深色线。 */
    private fun cellBg(fillColor: Int, darkLeft: Boolean = false): Drawable {
        // Without darkLeft this returns a plain bordered fill. With it, a dark full-size layer
        // sits under the bordered fill.
        val grid = GradientDrawable().apply {
            setColor(fillColor)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return grid
        val dark = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(dark, grid)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            // The top layer is inset 1px from the left, so a 1px strip of the dark layer shows
            // along the left edge.
            setLayerInset(1, 1, 0, 0, 0)   // 上层左移 1px，露出底层深色线
        }
    }

    /** 设置文本，超出容器宽度时横向缩小 */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, containerW: Int) {
        // Fits the text into 85% of containerW, shrinking only. For example, text 60px wide in a
        // 50px column (limit 42.5) gets a scale of about 0.71.
        tv.setTextScaleX(1f); tv.text = text; tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = Paint().apply { textSize = sizePx }
        val txtW = paint.measureText(text); val maxW = containerW * 0.85f
        if (txtW > maxW && txtW > 0f) tv.setTextScaleX(maxW / txtW)
    }

    /** 附加到 RecyclerView 后，在下一帧回调 onDataChanged */
    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting defers the callback to a later pass of the main thread's message queue, after
        // the attach call has returned.
        rv.post { onDataChanged() }
    }
}

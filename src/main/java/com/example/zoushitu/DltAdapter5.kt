/*
 * Lays out a lottery trend board as a RecyclerView of fixed-height rows: one row per draw, then a
 * frequency row and a maximum-streak row at the end. The constructor precomputes everything that
 * depends on the whole draw list: a horizontal scale for number text, column streak flags, per-row
 * consecutive-run flags, miss counts, and each draw's sum and span. onCreateViewHolder builds 35
 * front cells, 12 back cells and the two extra cells once per holder. onBindViewHolder picks a
 * bind method by position. Because one holder can show a draw row or either summary row, every
 * cell helper resets scale, size and typeface before drawing.
 */
package com.example.zoushitu

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.data.DltData

/**
 * DLT 看板适配器 5
 *
 * 列数说明:
 *   FRONT_COUNT=35 前区列(左蓝色), BACK_COUNT=12 后区列(右暖色),
 *   和值, 跨度
 *
 * 尾部行:
 *   热 — 各号码出现次数行
 *   冷 — 各号码最大连出期数行
 */
class DltAdapter5(
    private val data: List<DltData>,
    private val frontFreqMap: IntArray,             // 前区热行数据
    private val backFreqMap: IntArray,              // 后区热行数据
    private val frontMaxStreakMap: IntArray,
    private val backMaxStreakMap: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val extraColWidthPx: Int,               // 和值 / 跨度 统一列宽
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<DltAdapter5.ViewHolder>() {

    companion object {
        /**
         * The loops, the cell arrays and the precomputed tables all use these counts, with column
         * index equal to number minus 1.
         */
        const val FRONT_COUNT = 35
        const val BACK_COUNT = 12

        // ===== 背景色 =====

        // 前区斑马纹 (每 12 列交替)
        private val COLOR_FRONT_STRIPE_ODD = "#E3F2FD".toColorInt()
        /**
         * Front columns 0–11 and 24–34 get the tinted stripe and columns 12–23 get white; see
         * frontDefaultBg.
         */
        private val COLOR_FRONT_STRIPE_EVEN = "#FFFFFF".toColorInt()
        private const val FRONT_GROUP = 12
        private val COLOR_BACK_BG = "#FFF3E0".toColorInt()

        // 文字色
        private val COLOR_FRONT_TEXT = "#1A237E".toColorInt()
        private val COLOR_BACK_TEXT = "#BF360C".toColorInt()

        // 列 3 期或以上背景色
        private val COLOR_STREAK_BG = "#FFF176".toColorInt()
        /**
         * Used for a drawn number whose column has a run of three or more draws anywhere in the
         * data, and in the streak row for counts of 3 or more.
         */
        private val COLOR_STREAK_FRONT_TEXT = "#E65100".toColorInt()
        private val COLOR_STREAK_BACK_TEXT = "#0D47A1".toColorInt()

        // ===== 行内连号高亮色 (粉色) =====
        private val COLOR_CONSEC_BG = "#F8BBD0".toColorInt()
        /**
         * Used when a drawn number belongs to a run of three or more consecutive numbers within
         * the same draw. This takes priority over the column streak colours.
         */
        private val COLOR_CONSEC_FRONT_TEXT = "#880E4F".toColorInt()
        private val COLOR_CONSEC_BACK_TEXT = "#1A237E".toColorInt()

        // ===== 热/冷标签色 (深色, 确保可读) =====
        private val COLOR_COUNT_LABEL = "#2E7D32".toColorInt()
        private val COLOR_STREAK_LABEL = "#6A1B9A".toColorInt()
        /**
         * Shared background of the label cell in both summary rows.
         */
        private val COLOR_STAT_ROW_BG = "#F5F5F5".toColorInt()

        // ===== 额外列 (和值/跨度) 专用色 =====
        private val COLOR_SUM_TEXT = "#1B5E20".toColorInt()
        private val COLOR_SPAN_TEXT = "#4A148C".toColorInt()
        private val COLOR_SUM_BG = "#E8F5E9".toColorInt()
        /**
         * The extra cells also get these backgrounds when they are created, so a fresh holder
         * already shows them.
         */
        private val COLOR_SPAN_BG = "#F3E5F5".toColorInt()

        // ===== 遗漏值专用色 =====
        private val COLOR_MISS_FRONT = "#BBBBBB".toColorInt()
        /**
         * Miss counts use lighter text and a smaller size than drawn numbers, so the two are easy
         * to tell apart.
         */
        private val COLOR_MISS_BACK = "#D4A574".toColorInt()

        private const val VERTICAL_FILL_RATIO = 0.88f
    }

    /**
     * The cell arrays are in the same order as the numbers: frontCells[0] shows number 1 and
     * backCells[11] shows number 12.
     */
    class ViewHolder(
        view: View,
        val frontCells: Array<TextView>,    // FRONT_COUNT 个
        val backCells: Array<TextView>,     // BACK_COUNT 个
        val tvSum: TextView,                // 额外: 和值
        val tvSpan: TextView                // 额外: 跨度
    ) : RecyclerView.ViewHolder(view) {
        /**
         * The issue cell is the only view found by id; the number cells are created in code.
         */
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
    }

    // ===== 预计算 =====
    private val frontColStreak = BooleanArray(FRONT_COUNT)          // 该列是否曾连续 >= 3 期出现
    /**
     * A flag is set for the whole column, so every hit in that column is highlighted, not only the
     * hits inside the run.
     */
    private val backColStreak = BooleanArray(BACK_COUNT)            // 后区同上
    /**
     * A single text scale shared by every drawn number, so one-digit and two-digit numbers keep
     * the same horizontal squeeze.
     */
    private val uniformScaleX: Float
    /**
     * Indexed [row][number - 1]. True where that number is part of a run of three or more
     * consecutive numbers in that row's draw.
     */
    private val rowFrontConsec: Array<BooleanArray>
    private val rowBackConsec: Array<BooleanArray>
    /**
     * Indexed [row][number - 1]. Holds the number of draws since the number last appeared, and 0
     * in a row where it appears.
     */
    private val frontMiss: Array<IntArray>
    private val backMiss: Array<IntArray>

    /**
     * Indexed by row. Holds the front-number sum and the span (largest minus smallest), so binding
     * does no arithmetic.
     */
    private val rowSumList: IntArray
    private val rowSpanList: IntArray

    /**
     * The arrays are allocated before each compute call because those methods write into them.
     */
    init {
        // 号码统一横向缩放: 以粗体 "00" 宽度适配格宽
        val tmp = android.graphics.Paint()
        tmp.textSize = cellTextSizePx
        tmp.typeface = android.graphics.Typeface.DEFAULT_BOLD
        // Scales a bold "00" to 85% of the cell width. Example: a 40px cell and a 30px-wide "00"
        // give 40 × 0.85 / 30 ≈ 1.13. The result is limited to 0.4–1.5.
        uniformScaleX = (cellWidthPx * 0.85f / tmp.measureText("00")).coerceIn(0.4f, 1.5f)

        computeColumnStreakHighlight()
        rowFrontConsec = Array(data.size) { BooleanArray(FRONT_COUNT) }
        rowBackConsec = Array(data.size) { BooleanArray(BACK_COUNT) }
        computeRowConsecutiveHighlight()
        // 遗漏值: 每个前/后区号自上次出现以来的期数
        frontMiss = Array(data.size) { IntArray(FRONT_COUNT) }
        backMiss = Array(data.size) { IntArray(BACK_COUNT) }
        computeMissCounts()

        // 预计算和值/跨度 (避免每次 bind 重算)
        rowSumList = IntArray(data.size) { data[it].frontNumbers.sum() }
        rowSpanList = IntArray(data.size) { idx ->
            val sorted = data[idx].frontNumbers.sorted()
            // A draw with fewer than two front numbers gets a span of 0. A sum over an empty list
            // is also 0.
            if (sorted.size >= 2) sorted.last() - sorted.first() else 0
        }
    }

    // ===== 遗漏值计算 =====
    // 逻辑：从第1行到最后一期, 每行更新该区号的遗漏期数
    // 出现 → 置0, 未出现 → 上期遗漏值+1 (第1期上期为0, 故=1)
    private fun computeMissCounts() {
        // 前区 35 列
        for (col in 0 until FRONT_COUNT) {
            // s counts draws since this number last appeared. It starts at 0, so a number missing
            // from the first draw shows 1.
            var s = 0
            for (ri in data.indices) {
                // Example: if number 5 appears in rows 0 and 3, its column holds 0, 1, 2, 0, 1 for
                // rows 0 to 4.
                if (data[ri].frontNumbers.contains(col + 1)) s = 0 else s++
                frontMiss[ri][col] = s
            }
        }
        // 后区 12 列
        for (col in 0 until BACK_COUNT) {
            var s = 0
            for (ri in data.indices) {
                if (data[ri].backNumbers.contains(col + 1)) s = 0 else s++
                backMiss[ri][col] = s
            }
        }
    }

    // ===== 计算 =====
    private fun computeColumnStreakHighlight() {
        // fc and bc are indexed directly by number, so index 0 is never used. Each entry holds the
        // current run length of consecutive draws containing that number.
        val fc = IntArray(36); val bc = IntArray(13)
        for (item in data) {
            for (col in 1..35) {
                // A missed draw resets the run to 0, but a flag that is already set stays true.
                if (item.frontNumbers.contains(col)) { fc[col]++; if (fc[col] >= 3) frontColStreak[col - 1] = true } else fc[col] = 0
            }
            for (col in 1..12) {
                if (item.backNumbers.contains(col)) { bc[col]++; if (bc[col] >= 3) backColStreak[col - 1] = true } else bc[col] = 0
            }
        }
    }

    /**
     * Sorting puts consecutive numbers next to each other, which markCon needs. Numbers outside
     * 1–35 or 1–12 are ignored so they cannot index past the arrays.
     */
    private fun computeRowConsecutiveHighlight() {
        for ((ri, item) in data.withIndex()) {
            markCon(item.frontNumbers.sorted()) { if (it in 1..35) rowFrontConsec[ri][it - 1] = true }
            markCon(item.backNumbers.sorted()) { if (it in 1..12) rowBackConsec[ri][it - 1] = true }
        }
    }

    // 对排序后号码中长度 >= 3 的连号段逐个调用 fn
    private fun markCon(sorted: List<Int>, fn: (Int) -> Unit) {
        // Fewer than three numbers cannot form a run of three, so such a draw marks nothing.
        if (sorted.size < 3) return; var s = 0
        while (s < sorted.size) {
            var e = s
            // Extends e while the next value is exactly one higher. A repeated value ends the run.
            // Example: [3,4,5,9,10] gives fn(3), fn(4) and fn(5); the pair 9,10 is too short. s
            // then jumps past the segment.
            while (e + 1 < sorted.size && sorted[e + 1] == sorted[e] + 1) e++
            if (e - s + 1 >= 3) for (k in s..e) fn(sorted[k]); s = e + 1
        }
    }

    // 前区斑马纹
    private fun frontDefaultBg(colIndex: Int): Int =
        if ((colIndex / FRONT_GROUP) % 2 == 0) COLOR_FRONT_STRIPE_ODD else COLOR_FRONT_STRIPE_EVEN

    // 数据行 + 热行 + 冷行
    override fun getItemCount(): Int = data.size + 2

    /**
     * viewType is not read. Every position uses the same layout and cell set.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = android.view.LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_dlt_row5, parent, false)
        // Every row gets the same pixel height whatever its content, so all the font sizes below
        // are fractions of rowHeightPx.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)
        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssueNo.layoutParams).width = issueColumnWidthPx
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = Gravity.CENTER

        val ctx = parent.context
        val lf = view.findViewById<LinearLayout>(R.id.layoutFront)
        val lb = view.findViewById<LinearLayout>(R.id.layoutBack)
        // Cells are added in number order, so child index i is number i + 1.
        val fc = Array(FRONT_COUNT) { createCell(ctx).also { lf.addView(it) } }
        val bc = Array(BACK_COUNT) { createCell(ctx).also { lb.addView(it) } }
        val tvSum = createExtraCell(ctx, extraColWidthPx, COLOR_SUM_BG)
        val tvSpan = createExtraCell(ctx, extraColWidthPx, COLOR_SPAN_BG)
        view.findViewById<LinearLayout>(R.id.layoutSum).addView(tvSum)
        view.findViewById<LinearLayout>(R.id.layoutSpan).addView(tvSpan)

        return ViewHolder(view, fc, bc, tvSum, tvSpan)
    }

    private fun createCell(ctx: Context): TextView = TextView(ctx).apply {
        // A width of 0 with weight 1 splits the width left in each section equally among its
        // cells.
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER
        maxLines = 1
        isSingleLine = true
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
    }

    private fun createExtraCell(ctx: Context, w: Int, bg: Int): TextView = TextView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT)
        gravity = Gravity.CENTER
        // Two lines are allowed because the frequency row writes the sum and span labels on two
        // lines.
        maxLines = 2
        isSingleLine = false
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        setBackgroundColor(bg)
    }

    /**
     * Positions 0 to data.size - 1 are draws, data.size is the frequency row, and data.size + 1 is
     * the streak row. With empty data, only the two summary rows appear.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindCountRow(holder)
            else -> bindStreakRow(holder)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: DltData, rowIdx: Int) {
        // 期号字号: 号码字号减 4dp, 最小 6px
        val density = holder.itemView.context.resources.displayMetrics.density
        val fontSubtractPx = 4f * density
        // Example: a 30px number size at density 2.75 gives 30 − 11 = 19px. The result never drops
        // below 6px.
        val baseFontSize = (cellTextSizePx - fontSubtractPx).coerceAtLeast(6f)

        // 期号: 取后三位并去掉前导 0
        holder.tvIssueNo.let { tv ->
            val raw = item.issueNo.takeLast(3).trimStart('0')
            tv.setBackgroundColor(Color.WHITE)
            // Example: "24007" becomes "7", and "24000" becomes "" and is shown as "0".
            fitIssueText(tv, raw.ifEmpty { "0" }, "#333333".toColorInt(), baseFontSize)
        }

        // 前区 35 列
        for (i in 0 until FRONT_COUNT) {
            val num = i + 1; val tv = holder.frontCells[i]; val defBg = frontDefaultBg(i)
            if (item.frontNumbers.contains(num)) {
                val bg: Int; val tc: Int
                // Priority order: the in-row consecutive run comes first, then the column streak,
                // then the column's default colours.
                when { rowFrontConsec[rowIdx][i] -> {bg=COLOR_CONSEC_BG;tc=COLOR_CONSEC_FRONT_TEXT}; frontColStreak[i] -> {bg=COLOR_STREAK_BG;tc=COLOR_STREAK_FRONT_TEXT}; else -> {bg=defBg;tc=COLOR_FRONT_TEXT} }
                tv.setBackgroundColor(bg); applyNumberCell(tv, num.toString(), tc)
            } else {
                tv.setBackgroundColor(defBg)
                // A miss count is shown only when enabled and greater than 0; otherwise the cell
                // is cleared. Text from the previous row shown by this holder would otherwise stay
                // visible.
                if (showMissCount && frontMiss[rowIdx][i] > 0) applyMissCell(tv, frontMiss[rowIdx][i].toString(), COLOR_MISS_FRONT)
                else clearCell(tv)
            }
        }

        // 后区 12 列
        for (i in 0 until BACK_COUNT) {
            val num = i + 1; val tv = holder.backCells[i]
            if (item.backNumbers.contains(num)) {
                val bg: Int; val tc: Int
                when { rowBackConsec[rowIdx][i] -> {bg=COLOR_CONSEC_BG;tc=COLOR_CONSEC_BACK_TEXT}; backColStreak[i] -> {bg=COLOR_STREAK_BG;tc=COLOR_STREAK_BACK_TEXT}; else -> {bg=COLOR_BACK_BG;tc=COLOR_BACK_TEXT} }
                tv.setBackgroundColor(bg); applyNumberCell(tv, num.toString(), tc)
            } else {
                tv.setBackgroundColor(COLOR_BACK_BG)
                if (showMissCount && backMiss[rowIdx][i] > 0) applyMissCell(tv, backMiss[rowIdx][i].toString(), COLOR_MISS_BACK)
                else clearCell(tv)
            }
        }

        // 和值 (粗体, 绿色背景)
        applyExtraCell(holder.tvSum, rowSumList[rowIdx].toString(), COLOR_SUM_TEXT, COLOR_SUM_BG)

        // 跨度 (粗体, 紫色背景)
        applyExtraCell(holder.tvSpan, rowSpanList[rowIdx].toString(), COLOR_SPAN_TEXT, COLOR_SPAN_BG)
    }

    // =====
    // 热行: 各号码出现次数
    // =====
    private fun bindCountRow(h: ViewHolder) {
        // 期号: "热", 字号自动缩放
        h.tvIssueNo.let { tv ->
            tv.text = "热"
            tv.maxLines = 1
            tv.isSingleLine = false
            tv.setTextColor(COLOR_COUNT_LABEL)
            tv.setTypeface(null, android.graphics.Typeface.BOLD)
            tv.setBackgroundColor(COLOR_STAT_ROW_BG)
            // autoSizeLabelText then sets single-line mode and turns on auto-sizing. fitIssueText
            // turns auto-sizing off again when this holder is reused for a draw row.
            autoSizeLabelText(tv)
        }

        // 前区 35 列: 出现次数
        for (i in 0 until FRONT_COUNT) {
            val tv = h.frontCells[i]
            tv.setBackgroundColor(frontDefaultBg(i))
            // The map is indexed by number, so index 0 is skipped. A number beyond the array's end
            // shows 0.
            val freq = frontFreqMap.getOrElse(i + 1) { 0 }
            applyStatCell(tv, freq.toString(), COLOR_FRONT_TEXT)
        }

        // 后区 12 列
        for (i in 0 until BACK_COUNT) {
            val tv = h.backCells[i]
            tv.setBackgroundColor(COLOR_BACK_BG)
            val freq = backFreqMap.getOrElse(i + 1) { 0 }
            applyStatCell(tv, freq.toString(), COLOR_BACK_TEXT)
        }

        // 和值热行标签: "和\n值" — 竖向
        h.tvSum.let { tv ->
            tv.text = "和\n值"
            tv.setTextColor(COLOR_SUM_TEXT)
            tv.setTypeface(null, android.graphics.Typeface.BOLD)
            tv.setBackgroundColor(COLOR_SUM_BG)
            // The 45% size lets both lines of the label fit in one row height.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (rowHeightPx * 0.45f).coerceAtLeast(8f))
        }
        // 跨度热行标签: "跨\n度" — 竖向
        h.tvSpan.let { tv ->
            tv.text = "跨\n度"
            tv.setTextColor(COLOR_SPAN_TEXT)
            tv.setTypeface(null, android.graphics.Typeface.BOLD)
            tv.setBackgroundColor(COLOR_SPAN_BG)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (rowHeightPx * 0.45f).coerceAtLeast(8f))
        }
    }

    // =====
    // 冷行: 各号码最大连出期数, >= 3 高亮
    // =====
    private fun bindStreakRow(h: ViewHolder) {
        // 期号 "冷", 同热行
        h.tvIssueNo.let { tv ->
            tv.text = "冷"
            tv.maxLines = 1
            tv.isSingleLine = false
            tv.setTextColor(COLOR_STREAK_LABEL)
            tv.setTypeface(null, android.graphics.Typeface.BOLD)
            tv.setBackgroundColor(COLOR_STAT_ROW_BG)
            autoSizeLabelText(tv)
        }

        // 前区 35 列
        for (i in 0 until FRONT_COUNT) {
            val tv = h.frontCells[i]
            // The same number-indexed lookup as the frequency row, with a default of 0.
            val streak = frontMaxStreakMap.getOrElse(i + 1) { 0 }
            if (streak >= 3) {
                tv.setBackgroundColor(COLOR_STREAK_BG)
                applyStatCell(tv, streak.toString(), COLOR_STREAK_FRONT_TEXT)
            } else {
                tv.setBackgroundColor(frontDefaultBg(i))
                val text = if (streak > 0) streak.toString() else "0"
                applyStatCell(tv, text, COLOR_FRONT_TEXT)
            }
        }

        // 后区 12 列
        for (i in 0 until BACK_COUNT) {
            val tv = h.backCells[i]
            val streak = backMaxStreakMap.getOrElse(i + 1) { 0 }
            if (streak >= 3) {
                tv.setBackgroundColor(COLOR_STREAK_BG)
                applyStatCell(tv, streak.toString(), COLOR_STREAK_BACK_TEXT)
            } else {
                tv.setBackgroundColor(COLOR_BACK_BG)
                val text = if (streak > 0) streak.toString() else "0"
                applyStatCell(tv, text, COLOR_BACK_TEXT)
            }
        }

        // 和值冷行: 显示 0
        h.tvSum.let { tv ->
            tv.text = "0"
            tv.setTextColor(COLOR_SUM_TEXT)
            tv.setBackgroundColor(COLOR_SUM_BG)
            // These cells keep the typeface and text scale from their last bind. Only size, text
            // and colours are set here.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (rowHeightPx * 0.85f).coerceAtLeast(8f))
        }
        // 跨度冷行: 显示 0
        h.tvSpan.let { tv ->
            tv.text = "0"
            tv.setTextColor(COLOR_SPAN_TEXT)
            tv.setBackgroundColor(COLOR_SPAN_BG)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (rowHeightPx * 0.85f).coerceAtLeast(8f))
        }
    }

    // =====
    // 辅助方法
    // =====

    private fun applyNumberCell(tv: TextView, text: String, color: Int) {
        // The scale is reset first because the holder may have last shown a stat or miss cell with
        // a different scale.
        tv.scaleY = 1.0f; tv.textScaleX = 1.0f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color)
        tv.setTypeface(null, android.graphics.Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /** 遗漏值单元格: 缩小字号 (号码字号的 52%, 最小 6px) */
    private fun applyMissCell(tv: TextView, text: String, color: Int) {
        tv.scaleY = 1.0f; tv.textScaleX = 1.0f
        // Example: a 30px number size gives a 15.6px miss size.
        val missFontPx = (cellTextSizePx * 0.52f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missFontPx)
        tv.text = text; tv.setTextColor(color)
        tv.setTypeface(null, android.graphics.Typeface.NORMAL)
        val paint = android.graphics.Paint(); paint.textSize = missFontPx
        val naturalWidth = paint.measureText(text)
        val maxW = cellWidthPx * 0.78f  // 收窄, 不占满
        // Text wider than 78% of the cell is squeezed to fit that width. The positive-width check
        // keeps the division away from zero.
        tv.textScaleX = if (naturalWidth > maxW && naturalWidth > 0f) maxW / naturalWidth else 1.0f
    }

    private fun applyStatCell(tv: TextView, text: String, color: Int) {
        tv.scaleY = 1.0f; tv.textScaleX = 1.0f

        // 基准字号: 行高的 60%
        val freqTextSizePx = (rowHeightPx * 0.60f).coerceAtLeast(8f)

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, freqTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, android.graphics.Typeface.BOLD)
        val paint = android.graphics.Paint()
        paint.textSize = freqTextSizePx
        val textW = paint.measureText(text)
        val avail = cellWidthPx * 0.82f
        // Example: 50px of text in a 40px cell (32.8px available) gets a scale of 32.8 / 50 ≈
        // 0.66.
        tv.textScaleX = if (textW > avail && textW > 0) avail / textW else 1.0f
    }

    private fun applyExtraCell(tv: TextView, text: String, color: Int, bgColor: Int) {
        tv.scaleY = 1.0f; tv.textScaleX = 1.0f
        // 缩放字号: 根据行高*0.65, 并尝试基于文本长度缩放
        val avail = extraColWidthPx.toFloat()
        val baseScale = 0.65f
        val textSizePx = (rowHeightPx * baseScale).coerceAtLeast(8f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, android.graphics.Typeface.BOLD)
        tv.setBackgroundColor(bgColor)
        // 文本过宽时横向压缩
        val paint = android.graphics.Paint()
        paint.textSize = textSizePx
        val textW = paint.measureText(text)
        // Text wider than 80% of the extra column is squeezed to fit that width.
        tv.textScaleX = if (textW > avail * 0.8f && textW > 0) (avail * 0.8f) / textW else 1.0f
    }

    private fun fitIssueText(tv: TextView, text: String, color: Int, sizePx: Float) {
        tv.textScaleX = 1.0f; tv.text = text; tv.setTextColor(color)
        // Auto-sizing must be off before the fixed size is set, because TextView ignores
        // setTextSize while auto-size is on. A holder that last showed a summary row would
        // otherwise keep its label size.
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
            tv, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
        )
        tv.setTypeface(null, android.graphics.Typeface.NORMAL)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = android.graphics.Paint(); paint.textSize = sizePx
        val textW = paint.measureText(text)
        val avail = issueColumnWidthPx * 0.85f
        // Text that fits keeps the 1.0 scale set at the start of this method.
        if (textW > avail && textW > 0) tv.textScaleX = avail / textW
    }

    /** 期号标签自动缩放: 使用 TextViewCompat 自动缩放确保文本填满可用空间 */
    private fun autoSizeLabelText(tv: TextView) {
        tv.includeFontPadding = false
        tv.setPadding(0, 0, 0, 0)
        tv.gravity = Gravity.CENTER
        tv.maxLines = 1
        // The summary rows need single-line mode so that auto-sizing measures against one line.
        tv.isSingleLine = true
        // AutoSize: 允许文本自动缩放以填满父容器
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tv,
            8,    // minTextSize 最小8px
            200,  // maxTextSize 最大200px (实际受父容器约束)
            1,    // granularity 粒度1
            TypedValue.COMPLEX_UNIT_PX
        )
    }

    private fun clearCell(tv: TextView) {
        // Text colour and size are left as they are. Every path that shows text again sets them
        // itself.
        tv.text = ""; tv.textScaleX = 1.0f; tv.scaleY = 1.0f
        tv.setTypeface(null, android.graphics.Typeface.NORMAL)
    }

}

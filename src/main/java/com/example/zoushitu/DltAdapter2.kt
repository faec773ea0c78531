/*
 * Renders a lottery trend table as a RecyclerView: one row per DltData entry, then a count row and
 * a max-streak row. Each row has an issue cell plus 35 front-zone and 12 back-zone TextView cells.
 * The streak flags, per-row consecutive-run flags and per-row miss counts are all computed once
 * during construction, so binding only reads arrays. onCreateViewHolder builds a holder's cells
 * once, and onBindViewHolder picks a binder by position. Holders are recycled across all row
 * kinds, so every cell painter turns auto-size off and resets text scaling before drawing.
 */
package com.example.zoushitu

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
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
import com.example.zoushitu.data.DltData

/**
 * 大乐透表格适配器 - V2版本
 *
 * 特殊标记：
 * - 黄色高亮：曾连续 3 期及以上出现的号码
 * - 粉色高亮：当期出现的连号（3个及以上连续号码）
 * - 末尾两行：热（出现次数）、冷（≥3 标黄）
 */
class DltAdapter2(
    private val data: List<DltData>,
    // 直接传入预计算结果
    private val frontFreqMap: IntArray,
    private val backFreqMap: IntArray,
    private val frontMaxStreakMap: IntArray,
    private val backMaxStreakMap: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<DltAdapter2.ViewHolder>() {

    /**
     * Numbers are 1-based: number n is drawn by cell n-1, and it sits at index n-1 in the
     * highlight and miss arrays.
     */
    companion object {
        private const val FRONT_COUNT = 35
        private const val BACK_COUNT  = 12
        private const val VERTICAL_FILL_RATIO = 0.88f
        private val COLOR_FRONT_TEXT        = "#1A1A1A".toColorInt()
        private val COLOR_BACK_TEXT         = "#1565C0".toColorInt()
        private val COLOR_WHITE             = "#FFFFFF".toColorInt()
        private val COLOR_BLUE_BG           = "#E3F2FD".toColorInt()
        private val COLOR_STREAK_BG         = "#FFF176".toColorInt()
        private val COLOR_STREAK_TEXT_FRONT = "#E65100".toColorInt()
        private val COLOR_STREAK_TEXT_BACK  = "#0D47A1".toColorInt()
        private val COLOR_CONSEC_BG         = "#F8BBD0".toColorInt()
        private val COLOR_CONSEC_TEXT_FRONT = "#880E4F".toColorInt()
        private val COLOR_CONSEC_TEXT_BACK  = "#1A237E".toColorInt()
        private val COLOR_COUNT_LABEL       = "#2E7D32".toColorInt()
        private val COLOR_STREAK_LABEL      = "#6A1B9A".toColorInt()
        private val COLOR_SPECIAL_ROW_BG    = "#F5F5F5".toColorInt()
        private val COLOR_MISS_FRONT        = "#BBBBBB".toColorInt()
        private val COLOR_MISS_BACK         = "#B0C4DE".toColorInt()  // 蓝区灰（略带蓝调）
    }

    // uniformScaleX 在构造时一次计算
    private val uniformScaleX: Float = run {
        val paint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // The bold width of "00" is the widest two-digit case, so one scale makes every number
        // fill 85% of the cell width, clamped to 0.4–1.5. For example, a 40px cell where "00"
        // measures 30px gives 40*0.85/30 ≈ 1.13.
        val maxW = paint.measureText("00")
        (cellWidthPx * 0.85f / maxW).coerceIn(0.4f, 1.5f)
    }

    // 预计算连续出现（≥3 期）高亮缓存
    private val frontStreakHighlight = BooleanArray(FRONT_COUNT)
    /**
     * A flag here is set by computeStreakHighlight and never cleared. A number that ever ran 3
     * issues in a row is therefore highlighted in every row where it appears.
     */
    private val backStreakHighlight  = BooleanArray(BACK_COUNT)

    /**
     * Walks the rows in data order and keeps, for each number, how many consecutive issues
     * contained it. The count resets to 0 on any absence. For example, number 7 present in rows 0,
     * 1 and 2 counts 1, 2, 3 and sets its flag. The counters are sized 36 and 13 so number n
     * indexes them directly, with index 0 unused. Numbers outside 1..35 or 1..12 are never
     * checked.
     */
    private fun computeStreakHighlight() {
        val frontCur = IntArray(36)
        data.forEach { item ->
            for (n in 1..35) {
                if (item.frontNumbers.contains(n)) { frontCur[n]++; if (frontCur[n] >= 3) frontStreakHighlight[n - 1] = true }
                else frontCur[n] = 0
            }
        }
        val backCur = IntArray(13)
        data.forEach { item ->
            for (n in 1..12) {
                if (item.backNumbers.contains(n)) { backCur[n]++; if (backCur[n] >= 3) backStreakHighlight[n - 1] = true }
                else backCur[n] = 0
            }
        }
    }

    /**
     * rowFrontConsec[row][n-1] is true when n belongs to a run of at least 3 consecutive numbers
     * within that row's own draw.
     */
    private val rowFrontConsec: Array<BooleanArray>
    private val rowBackConsec:  Array<BooleanArray>

    /**
     * Property initializers and init blocks run in declaration order. The row arrays must be
     * assigned before computeRowConsecutiveHighlight writes into them. The streak arrays are
     * declared above this block, so they already exist when computeStreakHighlight runs.
     */
    init {
        computeStreakHighlight()
        rowFrontConsec = Array(data.size) { BooleanArray(FRONT_COUNT) }
        rowBackConsec  = Array(data.size) { BooleanArray(BACK_COUNT) }
        computeRowConsecutiveHighlight()
    }

    // 遗漏计数：frontMiss[dataIdx][col] = 该号码到 dataIdx 行为止连续未出现的期数（0=本期出现，≥1=缺席）
    // 按 data 顺序逐行累计，得到每格对应数据行的遗漏值
    private val frontMiss: Array<IntArray>
    private val backMiss:  Array<IntArray>

    /**
     * This block runs after the one above. The miss arrays are assigned here, before
     * computeMissCounts fills them, because calling it earlier would write to unassigned
     * properties.
     */
    init {
        frontMiss = Array(data.size) { IntArray(FRONT_COUNT) }
        backMiss  = Array(data.size) { IntArray(BACK_COUNT) }
        computeMissCounts()
    }

    /**
     * For each number, walks down the rows: the counter resets to 0 where the number appears and
     * grows by 1 where it is absent. For example, absent, absent, present, absent gives 1, 2, 0,
     * 1. Counting starts at the first row of data, so values near the top only count the issues
     * listed.
     */
    private fun computeMissCounts() {
        // 前区 35 个号码：按 data 顺序追踪连续未出现期数
        for (col in 0 until FRONT_COUNT) {
            var miss = 0
            for (dataIdx in data.indices) {
                if (data[dataIdx].frontNumbers.contains(col + 1)) miss = 0 else miss++
                frontMiss[dataIdx][col] = miss
            }
        }
        // 后区 12 个号码
        for (col in 0 until BACK_COUNT) {
            var miss = 0
            for (dataIdx in data.indices) {
                if (data[dataIdx].backNumbers.contains(col + 1)) miss = 0 else miss++
                backMiss[dataIdx][col] = miss
            }
        }
    }

    // 标记每期内 3 个及以上的连续号码
    private fun computeRowConsecutiveHighlight() {
        // Each draw is sorted because markConsecutiveGroups detects runs by comparing neighbours.
        // Marked values outside the zone range are dropped by the range checks.
        data.forEachIndexed { rowIdx, item ->
            markConsecutiveGroups(item.frontNumbers.sorted()) { col ->
                if (col in 1..FRONT_COUNT) rowFrontConsec[rowIdx][col - 1] = true
            }
            markConsecutiveGroups(item.backNumbers.sorted()) { col ->
                if (col in 1..BACK_COUNT) rowBackConsec[rowIdx][col - 1] = true
            }
        }
    }

    /**
     * Splits the sorted list into maximal runs where each value is the previous one plus 1, and
     * marks every member of a run of length 3 or more. For example, [3,4,5,9,10] marks 3, 4 and 5
     * but not 9 and 10. A repeated value ends a run, because it is not previous plus 1. Lists
     * shorter than 3 return at once.
     */
    private fun markConsecutiveGroups(sorted: List<Int>, mark: (Int) -> Unit) {
        if (sorted.size < 3) return
        var s = 0
        var e: Int
        while (s < sorted.size) {
            e = s
            while (e + 1 < sorted.size && sorted[e + 1] == sorted[e] + 1) e++
            if (e - s + 1 >= 3) for (k in s..e) mark(sorted[k])
            s = e + 1
        }
    }

    /**
     * The two extra positions are the count row and the max-streak row that follow the data rows.
     */
    override fun getItemCount(): Int = data.size + 2

    /**
     * There is a single view type, so the same holder may later bind a data row or either summary
     * row. Each holder creates and attaches its own 47 cells.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_dlt_row, parent, false)
        // Every row gets the fixed rowHeightPx, which applyStatCell also uses to size its text.
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            layoutParams.width = issueColumnWidthPx
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        val ctx = parent.context
        val layoutFront = view.findViewById<LinearLayout>(R.id.layoutFront)
        val layoutBack  = view.findViewById<LinearLayout>(R.id.layoutBack)

        // Zero width with weight 1 splits each zone's width equally among its cells.
        val frontCells = Array(FRONT_COUNT) { createCell(ctx).also { layoutFront.addView(it) } }
        val backCells  = Array(BACK_COUNT)  { createCell(ctx).also { layoutBack.addView(it) } }

        return ViewHolder(view, frontCells, backCells)
    }

    /**
     * Auto-size is enabled here, uniform from 8 to 200px in 1px steps. Every binding path switches
     * it off before setting an explicit size.
     */
    private fun createCell(context: Context): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f
            )
            gravity              = Gravity.CENTER
            maxLines             = 1
            isSingleLine         = true
            includeFontPadding   = false
            setPadding(0, 0, 0, 0)
            // setAutoSizeTextTypeUniformWithConfiguration 为 AndroidX API，在 View 创建时配置一次
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 8, 200, 1, TypedValue.COMPLEX_UNIT_PX
            )
        }
    }

    // ============ 内部类 ============

    class ViewHolder(
        view: View,
        val frontCells: Array<TextView>,
        val backCells:  Array<TextView>
    ) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
    }

    /**
     * The when has no else, so a position past data.size+1 binds nothing.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size                      -> bindDataRow(holder, data[position], position)
            position == data.size                     -> bindCountRow(holder)
            position == data.size + 1                 -> bindStreakRow(holder)
        }
    }

    // ============ 期号格：显示期号后三位并去零 ============
    private fun bindDataRow(holder: ViewHolder, item: DltData, rowIdx: Int) {
        val density    = holder.itemView.context.resources.displayMetrics.density
        // The issue text is 2dp smaller than the number text, with a floor of 6px. For example,
        // 30px at density 3 gives 24px.
        val issueSizePx = (cellTextSizePx - 2f * density).coerceAtLeast(6f)

        // 期号取后三位并去掉前导零（如 "26031" → "31"），全为零时显示 "0"
        val displayIssue = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }

        holder.tvIssueNo.apply {
            setBackgroundColor(COLOR_WHITE)
            fitIssueText(this, text = displayIssue, color = "#333333".toColorInt(), sizePx = issueSizePx)
        }

        // 前区格：每 5 格白/浅蓝交错
        for (i in 0 until FRONT_COUNT) {
            val n    = i + 1
            val cell = holder.frontCells[i]
            // (i/5)%2 alternates bands of five columns. Indices 0–4 are white and 5–9 are blue, so
            // i=7 gives 1, which is blue.
            val defaultBg = if ((i / 5) % 2 == 0) COLOR_WHITE else COLOR_BLUE_BG

            if (item.frontNumbers.contains(n)) {
                val isConsec = rowFrontConsec[rowIdx][i]
                val isStreak = frontStreakHighlight[i]

                // The pink consecutive style wins when a number is both in a consecutive group and
                // streak-flagged.
                val (bgColor, textColor) = when {
                    isConsec -> Pair(COLOR_CONSEC_BG,  COLOR_CONSEC_TEXT_FRONT)
                    isStreak -> Pair(COLOR_STREAK_BG,  COLOR_STREAK_TEXT_FRONT)
                    else     -> Pair(defaultBg,         COLOR_FRONT_TEXT)
                }

                cell.setBackgroundColor(bgColor)
                applyCell(cell, text = n.toString(), color = textColor)
            } else {
                // 未出现，默认交错背景
                cell.setBackgroundColor(defaultBg)
                // 复选后显示遗漏期数（灰色小字），否则清空
                if (showMissCount && frontMiss[rowIdx][i] > 0) {
                    applyMissCell(cell, frontMiss[rowIdx][i].toString(), COLOR_MISS_FRONT)
                } else {
                    clearCell(cell)
                }
            }
        }

        // 后区格：每 4 格浅蓝/白交错
        for (i in 0 until BACK_COUNT) {
            val n    = i + 1
            val cell = holder.backCells[i]
            // Back-zone bands are four columns wide and start blue, the reverse of the front zone.
            val defaultBg = if ((i / 4) % 2 == 0) COLOR_BLUE_BG else COLOR_WHITE

            if (item.backNumbers.contains(n)) {
                val isConsec = rowBackConsec[rowIdx][i]
                val isStreak = backStreakHighlight[i]

                val (bgColor, textColor) = when {
                    isConsec -> Pair(COLOR_CONSEC_BG,  COLOR_CONSEC_TEXT_BACK)
                    isStreak -> Pair(COLOR_STREAK_BG,  COLOR_STREAK_TEXT_BACK)
                    else     -> Pair(defaultBg,         COLOR_BACK_TEXT)
                }

                cell.setBackgroundColor(bgColor)
                applyCell(cell, text = n.toString(), color = textColor)
            } else {
                cell.setBackgroundColor(defaultBg)
                if (showMissCount && backMiss[rowIdx][i] > 0) {
                    applyMissCell(cell, backMiss[rowIdx][i].toString(), COLOR_MISS_BACK)
                } else {
                    clearCell(cell)
                }
            }
        }
    }

    // ============ 统计行（热：出现次数） ============
    private fun bindCountRow(holder: ViewHolder) {
        holder.tvIssueNo.apply {
            text = "热"; setTextColor(COLOR_COUNT_LABEL); setTypeface(null, Typeface.BOLD)
            setBackgroundColor(COLOR_SPECIAL_ROW_BG)
            autoSizeLabelText(this)
        }
        for (i in 0 until FRONT_COUNT) {
            val cell = holder.frontCells[i]
            // 前区格交错浅蓝背景
            cell.setBackgroundColor(if ((i / 5) % 2 == 0) COLOR_WHITE else COLOR_BLUE_BG)
            // The frequency arrays are indexed by number, not by cell, so cell i reads index i+1.
            // An array too short for that number shows 0 instead of throwing.
            val cnt = if (i + 1 in frontFreqMap.indices) frontFreqMap[i + 1] else 0
            applyStatCell(cell, text = cnt.toString(), color = COLOR_FRONT_TEXT)
        }
        for (i in 0 until BACK_COUNT) {
            val cell = holder.backCells[i]
            // 后区格交错浅蓝背景
            cell.setBackgroundColor(if ((i / 4) % 2 == 0) COLOR_BLUE_BG else COLOR_WHITE)
            val cnt = if (i + 1 in backFreqMap.indices) backFreqMap[i + 1] else 0
            applyStatCell(cell, text = cnt.toString(), color = COLOR_BACK_TEXT)
        }
    }

    // ============ 冷号行（≥3 标黄） ============
    private fun bindStreakRow(holder: ViewHolder) {
        holder.tvIssueNo.apply {
            text = "冷"; setTextColor(COLOR_STREAK_LABEL); setTypeface(null, Typeface.BOLD)
            setBackgroundColor(COLOR_SPECIAL_ROW_BG)
            autoSizeLabelText(this)
        }
        for (i in 0 until FRONT_COUNT) {
            val n = i + 1
            val cell = holder.frontCells[i]
            // The max-streak arrays are indexed by number like the frequency arrays, and a missing
            // index shows 0.
            val maxStreak = if (n in frontMaxStreakMap.indices) frontMaxStreakMap[n] else 0

            // A max streak of 3 or more gets the same yellow as the data-row streak highlight, so
            // the two agree on the threshold.
            if (maxStreak >= 3) {
                cell.setBackgroundColor(COLOR_STREAK_BG)
                applyStatCell(cell, text = maxStreak.toString(), color = COLOR_STREAK_TEXT_FRONT)
            } else {
                cell.setBackgroundColor(if ((i / 5) % 2 == 0) COLOR_WHITE else COLOR_BLUE_BG)
                applyStatCell(cell, text = if (maxStreak > 0) maxStreak.toString() else "0",
                    color = COLOR_FRONT_TEXT)
            }
        }
        for (i in 0 until BACK_COUNT) {
            val n = i + 1
            val cell = holder.backCells[i]
            val maxStreak = if (n in backMaxStreakMap.indices) backMaxStreakMap[n] else 0

            if (maxStreak >= 3) {
                cell.setBackgroundColor(COLOR_STREAK_BG)
                applyStatCell(cell, text = maxStreak.toString(), color = COLOR_STREAK_TEXT_BACK)
            } else {
                cell.setBackgroundColor(if ((i / 4) % 2 == 0) COLOR_BLUE_BG else COLOR_WHITE)
                applyStatCell(cell, text = if (maxStreak > 0) maxStreak.toString() else "0",
                    color = COLOR_BACK_TEXT)
            }
        }
    }

    // ============ 格子渲染 ============

    private fun applyCell(tv: TextView, text: String, color: Int) {
        // Scales are reset first so a ratio left by a miss or stat cell does not carry over.
        // Auto-size is switched off because it would override setTextSize. uniformScaleX is
        // applied last, after the size and typeface are set.
        tv.scaleY            = 1f
        tv.textScaleX        = 1f
        // 关闭 AutoSize，否则 setTextSize() 不生效
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
        )
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text              = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX        = uniformScaleX
    }

    /**
     * 复选模式：显示遗漏期数，字体约为主号码 52%，灰色，超宽时横向压缩。
     */
    private fun applyMissCell(tv: TextView, text: String, color: Int) {
        tv.scaleY     = 1f
        tv.textScaleX = 1f
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
        )
        // The miss text is 52% of the number size with a floor of 6px. For example, 30px gives
        // 15.6px.
        val sizePx = (cellTextSizePx * 0.52f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text       = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)
        // 只在超出格宽时缩小
        val p     = Paint().apply { textSize = sizePx }
        val tw    = p.measureText(text)
        // The text is only compressed when it is wider than 78% of the cell. For example, a 40px
        // cell with text measuring 40px gets 31.2/40 = 0.78, while narrower text stays at 1.
        tv.textScaleX = if (tw > cellWidthPx * 0.78f && tw > 0f) cellWidthPx * 0.78f / tw else 1f
    }

    private fun applyStatCell(tv: TextView, text: String, color: Int) {
        tv.scaleY     = 1f
        tv.textScaleX = 1f
        // 关闭 AutoSize，否则 setTextSize() 不生效
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
        )
        // Stat text is sized from the row height, not from cellTextSizePx. For example, a 50px row
        // gives 30px text, with a floor of 8px.
        val sz        = (rowHeightPx * 0.60f).coerceAtLeast(8f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz)
        tv.text       = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val p         = Paint().apply { textSize = sz }
        val tw        = p.measureText(text)
        // Same rule as the miss cells, but the limit is 82% of the cell width.
        tv.textScaleX = if (tw > cellWidthPx * 0.82f && tw > 0f) cellWidthPx * 0.82f / tw else 1f
    }

    /**
     * Resets only textScaleX, text, colour, size and auto-size. The bold typeface and scaleY set
     * on a label row are left as they were.
     */
    private fun fitIssueText(tv: TextView, text: String, color: Int, sizePx: Float) {
        tv.textScaleX = 1f
        tv.text       = text
        tv.setTextColor(color)
        // 标签行可能已开启 AutoSize，先关闭以便 setTextSize() 生效
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
        )
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val p  = Paint().apply { textSize = sizePx }
        val tw = p.measureText(text)
        val maxW = issueColumnWidthPx * 0.85f
        // The text is shrunk only when too wide. For example, a 60px column gives maxW 51, and
        // text measuring 68px is scaled to 0.75.
        if (tw > maxW && tw > 0f) tv.textScaleX = maxW / tw
    }

    /**
     * Label rows turn auto-size back on so "热" and "冷" fill the cell. For that reason any data-row
     * binder must switch it off again before setting a size.
     */
    private fun autoSizeLabelText(tv: TextView) {
        tv.includeFontPadding = false
        tv.setPadding(0, 0, 0, 0)
        tv.gravity            = Gravity.CENTER
        tv.maxLines           = 1
        tv.isSingleLine       = true
        // 标签文字按格子大小自动缩放
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tv, 8, 200, 1, TypedValue.COMPLEX_UNIT_PX
        )
    }

    /**
     * Colour and size are left unchanged here. Every painter sets them again before showing text,
     * so an empty cell needs neither.
     */
    private fun clearCell(tv: TextView) {
        tv.text              = ""
        tv.textScaleX        = 1f
        tv.scaleY            = 1f
        tv.setTypeface(null, Typeface.NORMAL)
        // 关闭 AutoSize
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
        )
    }
}

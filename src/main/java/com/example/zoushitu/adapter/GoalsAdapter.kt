/*
 * Renders a goal-count trend table in a RecyclerView: each data row shows a short date and seven
 * match columns of eight goal cells, with the cell for that row's goal count highlighted. After
 * the data rows come a frequency footer, a miss footer and, if enabled, a recommendation footer.
 * The constructor computes per-match statistics (hit counts, trailing gaps, weighted
 * recommendations, streak flags) and text scale factors once, and binding only reads them. Every
 * row kind shares one inflated layout built in onCreateViewHolder, so each bind method sets the
 * text, scale, typeface and background of every cell to undo what a recycled row left behind.
 * Position alone decides the row kind: indices below data.size are data rows, and the footers
 * follow in fixed order.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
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
import com.example.zoushitu.data.GoalsData

/**
 * Sizes are in pixels. missMatrix is read as missMatrix[row][m * 8 + g], so each inner array needs
 * at least 56 entries for the seven matches; rows past its end fall back to blank cells. The
 * statistics are derived from data during construction and are not recomputed on bind.
 */
class GoalsAdapter(
    private val data: List<GoalsData>,
    private val cellTextSizePx: Float,
    private val cellWidthPx:    Float,
    private val rowHeightPx:    Int,
    private val dateColWidthPx: Int,
    private val showMissCount: Boolean = false,
    /** [数据行数][比赛序号 * 8 + 进球格]，外部预计算 */
    private val missMatrix: Array<IntArray>? = null,
    private val showRecommend: Boolean = true,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<GoalsAdapter.ViewHolder>() {

    companion object {
        /**
         * GOAL_LABELS, the m * 8 + g miss index and the 0..7 range checks all assume eight cells,
         * so a goal value of 8 or more matches no cell and is not counted.
         */
        const val GOAL_CELLS  = 8   // 0,1,2,3,4,5,6,7+
        /**
         * Must agree with the seven layout ids in layoutId and ViewHolder.layouts and with the
         * seven entries of MATCH_BG and MATCH_COLORS, which are indexed by match.
         */
        const val MATCH_COUNT = 7
        val GOAL_LABELS = arrayOf("0","1","2","3","4","5","6","7+")

        /**
         * Column fill per match: columns 0 to 5 alternate white and light blue, and the seventh
         * has its own tint.
         */
        val MATCH_BG = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5")
        )
        /**
         * Hit-cell text colour per match, used when the hit is not part of a streak.
         */
        val MATCH_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"), Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2"), Color.parseColor("#E91E63"),
            Color.parseColor("#FF6F00")
        )
    }

    /**
     * Default stroke colour for cellBg.
     */
    private val borderColor    = Color.parseColor("#CCCCCC")
    private val colorHotBg     = Color.parseColor("#FF6D00")   // 频率橙
    private val colorColdBg    = Color.parseColor("#0288D1")   // 遗漏蓝
    private val colorRecBg     = Color.parseColor("#2E7D32")   // 推荐绿
    private val colorStreakBg  = Color.parseColor("#FFF176")   // 连号黄
    private val colorStreakBdr = Color.parseColor("#FF8F00")   // 连号深橙边
    private val colorMiss      = Color.parseColor("#BBBBBB")
    private val colorSpecText  = Color.WHITE
    private val colorDateBg    = Color.parseColor("#FFFFFF")
    private val colorDateBorder= Color.parseColor("#AAAAAA")

    // ── 均匀横向缩放：使单个数字宽度 ≈ 单元格宽度的 92% ──
    private val uniformScaleX: Float = run {
        // Measures a bold 0 at the cell text size and scales it to 92% of the cell width, clamped
        // to 0.30..2.0; a 20 px cell and a 10 px digit give 18.4 / 10 = 1.84. A zero-width digit
        // with a positive cell width divides to infinity and is clamped to 2.0.
        val p = Paint().also { it.textSize = cellTextSizePx; it.typeface = Typeface.DEFAULT_BOLD }
        val singleW    = p.measureText("0")
        val targetW     = cellWidthPx * 0.92f
        (targetW / singleW).coerceIn(0.30f, 2.0f)
    }

    /** 7+ 列本身更宽，单独算缩放使其占满同一格内宽 */
    private val sevenPlusScaleX: Float = run {
        val p = Paint().also { it.textSize = cellTextSizePx; it.typeface = Typeface.DEFAULT_BOLD }
        // The two-character label is wider than a digit, so its factor is smaller; with the same
        // 18.4 px target, a 16 px label gives 1.15.
        val sevenPlusW = p.measureText("7+")
        val targetW     = cellWidthPx * 0.92f
        if (sevenPlusW > 0f) (targetW / sevenPlusW).coerceIn(0.30f, 2.0f) else 1f
    }

    private val missScaleX: Float = run {
        // Miss counts use 72% of the cell text size in the normal face. The factor is fitted to a
        // two-digit sample, so single digits come out narrower than the 92% target and three-digit
        // counts wider, within the 0.40..1.5 clamp.
        val p = Paint().also { it.textSize = cellTextSizePx * 0.72f }
        val w = p.measureText("00")
        val targetW = cellWidthPx * 0.92f
        if (w > 0f) (targetW / w).coerceIn(0.40f, 1.5f) else 1f
    }

    /** 日期列缩放：按 “0407” 的宽度计算，超出列宽 88% 时横向压缩 */
    private val dateScaleX: Float = run {
        // Same size rule bindDataRow applies to the date text: 82% of the cell size, at least 6
        // px.
        val dateTxtPx = (cellTextSizePx * 0.82f).coerceAtLeast(6f)
        val p = Paint().also { it.textSize = dateTxtPx }
        val w = p.measureText("0407")
        val targetW = (dateColWidthPx * 0.88f)
        // Only shrinks: a 40 px column gives a 35.2 px target, so a 44 px sample yields 0.8, while
        // a sample that already fits keeps 1.0.
        when {
            w <= 0f -> 1f
            w > targetW -> (targetW / w).coerceIn(0.30f, 1.0f)
            else -> 1f
        }
    }

    // 频率/遗漏矩阵（构造时计算）
    private val hotMatrix  : Array<IntArray>       = computeHot()
    private val coldMatrix : Array<IntArray>       = computeCold()
    val recommendGoals: IntArray                   = computeRecommend()
    /** 连号标记：streakFlags[m][rowIndex] = true → 该格在连号行 */
    private val streakFlags: Array<BooleanArray>   = computeStreaks()

    /**
     * Counts rows whose goal for match m equals g exactly; rows with no value for m count toward
     * no cell.
     */
    private fun computeHot(): Array<IntArray> =
        Array(MATCH_COUNT) { m ->
            IntArray(GOAL_CELLS) { g -> data.count { it.goals.getOrNull(m) == g } }
        }

    private fun computeCold(): Array<IntArray> =
        Array(MATCH_COUNT) { m ->
            IntArray(GOAL_CELLS) { g ->
                var gap = 0
                // Walks from the last row backwards and counts rows until one equals g, skipping
                // rows with no value without counting them. For match values [2, 0, 1, 1] in list
                // order, g = 2 gives 3 and g = 1 gives 0; a value that never occurs gives the
                // number of non-null rows.
                for (i in data.indices.reversed()) {
                    val v = data[i].goals.getOrNull(m) ?: continue
                    if (v == g) break; gap++
                }; gap
            }
        }

    private fun computeRecommend(): IntArray =
        IntArray(MATCH_COUNT) { m ->
            val s = IntArray(GOAL_CELLS)
            // The last 10 rows score 2 per occurrence and the 20 rows before them score 1; older
            // rows are ignored.
            data.takeLast(10).forEach { d -> d.goals.getOrNull(m)?.takeIf { it in 0..7 }?.let { s[it] += 2 } }
            data.dropLast(10).takeLast(20).forEach { d -> d.goals.getOrNull(m)?.takeIf { it in 0..7 }?.let { s[it] += 1 } }
            // maxByOrNull keeps the first index with the top score, so ties go to the lower goal
            // count, and with no data every score is 0 and the result is 0. Example: goal 1 three
            // times in the last 10 scores 6, goal 2 twice there plus three times earlier scores 4
            // + 3 = 7, so 2 is picked.
            s.indices.maxByOrNull { s[it] } ?: 1
        }

    /** 标记连号：同一进球数连续出现≥3次（跳过空值），标记这些行 */
    private fun computeStreaks(): Array<BooleanArray> =
        Array(MATCH_COUNT) { m ->
            val flags = BooleanArray(data.size)
            var i = 0
            while (i < data.size) {
                val g = data[i].goals.getOrNull(m)
                if (g == null) { i++; continue }
                // The span extends over rows equal to g and over rows with no value, so a missing
                // value does not break a streak; the first different non-null value ends it.
                var j = i + 1
                while (j < data.size) {
                    val next = data[j].goals.getOrNull(m)
                    if (next != null && next != g) break
                    j++
                }
                // Only rows actually equal to g are counted and flagged; for [1, null, 1, 1, 2]
                // the span is rows 0..3, len is 3, and rows 0, 2 and 3 are flagged.
                val len = (i until j).count { data[it].goals.getOrNull(m) == g }
                if (len >= 3) for (k in i until j) if (data[k].goals.getOrNull(m) == g) flags[k] = true
                // Scanning resumes after the span, so each row belongs to at most one run.
                i = j
            }
            flags
        }

    // ────────────────────────────────────────────────────────
    override fun getItemCount() = data.size + 2 + if (showRecommend) 1 else 0

    /**
     * layouts[m] holds the eight cells of match m in the order onCreateViewHolder adds them, so
     * getChildAt(g) is the cell for goal g.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDate   : TextView = view.findViewById(R.id.tvDate)
        val layouts  : Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layout1), view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3), view.findViewById(R.id.layout4),
            view.findViewById(R.id.layout5), view.findViewById(R.id.layout6),
            view.findViewById(R.id.layout7)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_goals_row, parent, false)
        // Replaces the inflated params so every row is exactly rowHeightPx tall.
        v.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)
        // The date column gets a fixed pixel width and no weight, leaving the rest of the row to
        // the match columns.
        v.findViewById<TextView>(R.id.tvDate).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = dateColWidthPx; weight = 0f }
            includeFontPadding = false   // 去掉字体内边距，让文字真正居中
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        // 七个比赛列按权重均分，每列重建 8 个格子
        for (m in 0 until MATCH_COUNT) {
            val layout = v.findViewById<LinearLayout>(layoutId(m))
            val sp = layout.layoutParams as LinearLayout.LayoutParams
            // Zero width with equal weights splits the leftover width evenly among the seven match
            // columns.
            sp.width = 0; sp.weight = 10f
            // Children from the layout file are dropped so each column holds exactly GOAL_CELLS
            // cells, matching the indices the bind methods use.
            layout.removeAllViews()
            repeat(GOAL_CELLS) { layout.addView(makeCell(parent.context, MATCH_BG[m])) }
        }
        return ViewHolder(v)
    }

    /**
     * 统一格子样式：字号 = cellTextSizePx，背景为位置色加默认边框。
     */
    private fun makeCell(ctx: Context, bg: Int): TextView = TextView(ctx).apply {
        // Zero width with weight 1 makes the eight cells share the column evenly. The scale
        // factors are computed from cellWidthPx, not the measured width, so cellWidthPx needs to
        // match this share.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER
        maxLines = 1; isSingleLine = true; includeFontPadding = false; setPadding(0, 0, 0, 0)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        background = cellBg(bg)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size       -> bindDataRow(holder, position)
            position == data.size      -> bindSpecialRow(holder, "频", hotMatrix,  colorHotBg)
            position == data.size + 1  -> bindSpecialRow(holder, "漏", coldMatrix, colorColdBg)
            // The recommendation row is the only position past data.size + 1, and it exists only
            // when showRecommend adds it to getItemCount.
            showRecommend              -> bindRecommendRow(holder)
        }
    }

    // ── 数据行 ──────────────────────────────────────────────
    private fun bindDataRow(holder: ViewHolder, rowIdx: Int) {
        val item = data[rowIdx]
        val dateTxtPx = (cellTextSizePx * 0.82f).coerceAtLeast(6f)

        holder.tvDate.apply {
            // A null date becomes empty, and longer strings keep only their last four characters.
            text      = (item.date ?: "").takeLast(4)
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTxtPx)
            setTypeface(null, Typeface.NORMAL)
            textScaleX = dateScaleX
            setSafeForeground(null)
            background = GradientDrawable().apply {
                setColor(colorDateBg); setStroke(1, colorDateBorder)
            }
        }

        for (m in 0 until MATCH_COUNT) {
            val goalVal  = item.goals.getOrNull(m)
            // streakFlags rows were sized to data.size at construction; the bounds check guards
            // the lookup.
            val inStreak = rowIdx < streakFlags[m].size && streakFlags[m][rowIdx]
            val colBg    = MATCH_BG[m]
            repeat(GOAL_CELLS) { g ->
                val tv = holder.layouts[m].getChildAt(g) as? TextView ?: return@repeat
                when {
                    // With no value for this match, every cell in the column shows its miss count
                    // when enabled and is blank otherwise.
                    goalVal == null -> {
                        if (showMissCount && missMatrix != null && rowIdx < missMatrix.size) {
                            val missVal = missMatrix[rowIdx][m * 8 + g]
                            applyMissText(tv, missVal.toString(), colBg)
                        } else {
                            tv.text = ""
                            tv.textScaleX = 1f
                            tv.setTypeface(null, Typeface.NORMAL)
                            tv.background = cellBg(colBg)
                        }
                    }
                    g == goalVal -> {
                        // Streak rows switch to a yellow fill, a 2 px dark-orange border and dark
                        // text instead of the match colour.
                        val hitBg  = if (inStreak) colorStreakBg  else colBg
                        val hitBdr = if (inStreak) colorStreakBdr else borderColor
                        val stroke = if (inStreak) 2 else 1
                        val textC  = if (inStreak) Color.parseColor("#BF360C") else MATCH_COLORS[m]
                        // 命中格：7+ 走 sevenPlusScaleX（更宽，单独收缩）；其他格走 uniformScaleX 保持均匀
                        val sx     = if (g == 7) sevenPlusScaleX else uniformScaleX
                        // The earlier factor is cleared before size and text are set, and the
                        // fitted factor is applied last.
                        tv.textScaleX = 1f
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        tv.text = GOAL_LABELS[g]; tv.setTextColor(textC)
                        tv.setTypeface(null, Typeface.BOLD); tv.textScaleX = sx
                        tv.background = cellBg(hitBg, stroke, hitBdr)
                    }
                    else -> {
                        if (showMissCount && missMatrix != null && rowIdx < missMatrix.size) {
                            // Goal g of match m sits at m * 8 + g in the flat row, so match 2,
                            // goal 3 is index 19.
                            val missVal = missMatrix[rowIdx][m * 8 + g]
                            applyMissText(tv, missVal.toString(), colBg)
                        } else {
                            // 非命中格：清空文字，恢复默认边框
                            tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
                            tv.background = cellBg(colBg)
                        }
                    }
                }
            }
        }
    }

    /** 统一处理漏注格：小字号灰色，背景保留位置色 */
    private fun applyMissText(tv: TextView, text: String, bg: Int) {
        tv.setSafeForeground(null)
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.72f)
        // A zero miss is drawn as a dot, so only nonzero counts show digits.
        tv.text = if (text == "0") "·" else text
        tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = missScaleX
        tv.background = cellBg(bg)
    }

    // ── 频/漏底行：每列最大值用高亮底色 + 粗体白字表示 ──
    private fun bindSpecialRow(holder: ViewHolder, label: String, matrix: Array<IntArray>, highlightBg: Int) {
        val labelBg    = Color.parseColor("#FFF8E1")
        // Red for the frequency label and blue for any other label.
        val labelColor = Color.parseColor(if (label == "频") "#D32F2F" else "#1976D2")

        holder.tvDate.apply {
            text = label; setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            textScaleX = 1f
            setSafeForeground(null)
            background = GradientDrawable().apply {
                setColor(labelBg); setStroke(1, Color.parseColor("#AAAAAA"))
            }
        }

        for (m in 0 until MATCH_COUNT) {
            val colBg = MATCH_BG[m]
            // A missing matrix row is treated as all zeros.
            val posData = if (m < matrix.size) matrix[m] else IntArray(GOAL_CELLS)
            // 无正值时取 1
            val maxVal = posData.maxOrNull()?.takeIf { it > 0 } ?: 1
            repeat(GOAL_CELLS) { g ->
                val tv = holder.layouts[m].getChildAt(g) as? TextView ?: return@repeat
                val v = if (g < posData.size) posData[g] else 0
                // 最大频/最大漏：粗体白字，用底色突出
                val isTop = (v == maxVal && v > 0)
                // Every cell equal to the column maximum is highlighted, so counts [3, 5, 5, 0,
                // ...] highlight both 5s. An all-zero column gets maxVal 1, so nothing is
                // highlighted and every cell shows a dot.
                if (isTop) {
                    val s = v.toString()
                    // Highlighted numbers shrink with digit count: 1.0 below 10, 0.72 for 10..99,
                    // 0.60 from 100.
                    val f = when {
                        v >= 100 -> 0.60f
                        v >= 10 -> 0.72f
                        else -> 1.0f
                    }
                    applyFooterGoalText(tv, s, colorSpecText, bold = true, sizeFactor = f)
                    tv.background = cellBg(highlightBg)
                } else {
                    // 常规格：0 显示为点，其余显示数值
                    val displayText = if (v > 0) v.toString() else "·"
                    val textColor = colorMiss
                    
                    // 根据数值大小调整字号系数
                    val factor = when {
                        v >= 100 -> 0.52f // 100 以上显著缩小
                        v >= 10 -> 0.60f  // 两位数稍缩
                        else -> 0.65f     // 个位数
                    }
                    // Plain cells use smaller factors than highlighted ones at each digit count,
                    // so the maximum stands out.
                    applyFooterGoalText(tv, displayText, textColor, bold = false, sizeFactor = factor)
                    tv.background = cellBg(colBg)
                }
            }
        }
    }

    /** 底行频/漏：按 sizeFactor 设字号，文字超出格宽 84% 时靠 textScaleX 收窄 */
    private fun applyFooterGoalText(tv: TextView, text: String, color: Int, bold: Boolean, sizeFactor: Float) {
        tv.textScaleX = 1f
        // The 6 px floor applies to both the view and the measurement below, so they stay in step.
        val px = (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)
        // The Paint mirrors the size and weight just set on the view, so the measured width tracks
        // what the TextView draws.
        val p = Paint().apply {
            textSize = px
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        val tw = p.measureText(text)
        val maxW = cellWidthPx * 0.84f
        tv.textScaleX = when {
            // Only shrinks to fit: a 20 px cell allows 16.8 px, so a 21 px label gets 0.8 and
            // narrower text keeps 1.0.
            tw > maxW && tw > 0f -> (maxW / tw)
            else -> 1f
        }
    }

    // ── 推荐底行 ─────────────────────────────────────────────
    private fun bindRecommendRow(holder: ViewHolder) {
        val labelBg = Color.parseColor("#E8F5E9")
        holder.tvDate.apply {
            text = "荐"; setTextColor(Color.parseColor("#1B5E20"))
            setTypeface(null, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            textScaleX = 1f
            setSafeForeground(null)
            background = GradientDrawable().apply {
                setColor(labelBg); setStroke(1, Color.parseColor("#388E3C"))
            }
        }
        for (m in 0 until MATCH_COUNT) {
            val colBg  = MATCH_BG[m]
            val recGoal = if (m < recommendGoals.size) recommendGoals[m] else 1
            repeat(GOAL_CELLS) { g ->
                val tv = holder.layouts[m].getChildAt(g) as? TextView ?: return@repeat
                // Exactly one cell per column is marked, the goal with the best weighted recent
                // score; every other cell is blanked.
                if (g == recGoal) {
                    val sx = if (g == 7) sevenPlusScaleX else uniformScaleX
                    tv.textScaleX = 1f
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = GOAL_LABELS[g]; tv.setTextColor(colorSpecText)
                    tv.setTypeface(null, Typeface.BOLD); tv.textScaleX = sx
                    tv.background = cellBg(colorRecBg)
                } else {
                    tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
                    tv.background = cellBg(colBg)
                }
            }
        }
    }

    // ────────────────────────────────────────────────────────
    private fun layoutId(m: Int) = when (m) {
        // Index 6 and anything above map to layout7 through the else branch.
        0 -> R.id.layout1; 1 -> R.id.layout2; 2 -> R.id.layout3; 3 -> R.id.layout4
        4 -> R.id.layout5; 5 -> R.id.layout6; else -> R.id.layout7
    }

    /**
     * Builds a new drawable on each call, so cells styled here never share one background object.
     */
    private fun cellBg(fill: Int, stroke: Int = 1, border: Int = borderColor) =
        GradientDrawable().apply { setColor(fill); setStroke(stroke, border) }

    fun getStreakInfo(): String {
        val sb = StringBuilder()
        for (m in 0 until MATCH_COUNT) {
            // A match is reported when its first three rows are all flagged. Flags only mark equal
            // values within one run, so those rows share the first row's goal, which becomes the
            // label. On an empty list take(3).all is true, but the missing first row then skips
            // the match.
            val streak = streakFlags[m].take(3).all { it }
            if (streak) {
                val g = data.firstOrNull()?.goals?.getOrNull(m) ?: continue
                // The match number is zero-padded to three digits after an apostrophe, so match
                // index 0 prints as '001.
                sb.append(" ${String.format("'%03d", m + 1)}:${GOAL_LABELS[g]}连 ")
            }
        }
        return sb.toString()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Posting defers the callback until after the attach call has returned, running it on the
        // view's thread.
        recyclerView.post { onDataChanged() }
    }
}

/*
 * Draws a digit trend table: one row per `QxcData` entry, followed by a hot row and a cold row.
 * Each row has an issue column and seven position strips. The first six strips hold cells for
 * digits 0-9 and the seventh holds cells for 0-14. The constructor precomputes miss counts and red
 * flags, both indexed by data row, so `data` must keep the size it had at construction.
 * `onCreateViewHolder` builds the fixed cell grid once per holder, and the bind methods only
 * restyle existing cells, using each cell's child index as its digit.
 */
package com.example.zoushitu.adapter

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
import com.example.zoushitu.data.QxcData

/**
 * 期次3位 + 7个位置格（前6位0-9，第7位0-14）
 * 数字宽度统一，遗漏值 = 该数字距上次命中的期数
 */
class QxcStyle5Adapter(
    private val data: List<QxcData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<QxcStyle5Adapter.ViewHolder>() {

    /**
     * `POSITION_BG_COLORS` alternates white and blue across positions 0-5 and gives the seventh
     * position purple, so neighbouring strips can be told apart.
     */
    companion object {
        const val COLOR_BORDER = "#CCCCCC"
        const val COLOR_WHITE_BG = "#FFFFFF"
        const val COLOR_BLUE_BG = "#E3F2FD"
        const val COLOR_PURPLE_BG = "#F3E5F5"
        private const val TAG = "QxcStyle5Adapter"

        /**
         * Only index 6 is read, as the hit colour for the seventh position when it is not flagged
         * red.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"), Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2"), Color.parseColor("#E91E63"),
            Color.parseColor("#FF6F00")
        )
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor(COLOR_WHITE_BG), Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_WHITE_BG), Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_WHITE_BG), Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_PURPLE_BG)
        )

        /**
         * Largest digit per position. Each strip gets value+1 cells, which is 10 for the first six
         * and 15 for the seventh, and this value also sizes `posMiss` and bounds every per-digit
         * loop.
         */
        val MAX_DIGITS = intArrayOf(9, 9, 9, 9, 9, 9, 14)
    }

    // ============= 配色 =============
    private val colorGrid        = Color.parseColor("#CCCCCC")
    private val colorGridDark    = Color.parseColor("#333333")
    private val colorHotBg       = Color.parseColor("#FF6D00")
    private val colorColdBg      = Color.parseColor("#0288D1")
    private val colorHotLabel    = Color.parseColor("#D32F2F")
    private val colorColdLabel   = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    private val colorMiss        = Color.parseColor("#CCCCCC")
    private val colorHitDefault  = Color.BLACK   // 前6位命中数字默认黑色
    private val colorHitRed      = Color.parseColor("#D32F2F")  // 连续相同数字红色

    // ============= 统一宽度 =============
    // 单个数字（单格）：以 "0" 为基准，所有单格数字统一
    private val uniformScaleX: Float = run {
        // Measures a bold "0" at the cell text size and picks a horizontal scale that makes it
        // fill 95% of the cell width, clamped to 0.30..2.0. For example, a 20px cell with a "0"
        // measuring 10px gives 19/10 = 1.9.
        val p = Paint()
        p.textSize = cellTextSizePx
        p.typeface = Typeface.DEFAULT_BOLD
        val singleW = p.measureText("0")
        val targetW = cellWidthPx * 0.95f
        (targetW / singleW).coerceIn(0.30f, 2.0f)
    }
    // 双位数字（第7位10-14）：单独缩放
    private val doubleDigitScaleX: Float = run {
        val p = Paint()
        p.textSize = cellTextSizePx
        p.typeface = Typeface.DEFAULT_BOLD
        // "14" is measured as the widest two-digit value. If it measures 20px in a 20px cell, the
        // scale is 19/20 = 0.95, so values 10-14 fit the same cell.
        val doubleW = p.measureText("14")
        val targetW = cellWidthPx * 0.95f
        (targetW / doubleW).coerceIn(0.30f, 2.0f)
    }

    // ============= 遗漏数据 =============
    // posMiss[pos][rowIdx][digitVal] = 遗漏值
    private val posMiss: Array<Array<IntArray>> = Array(7) { pos ->
        val maxD = MAX_DIGITS[pos]
        // Shape is [7][data.size][MAX_DIGITS[pos]+1]. The array is filled before `init` runs
        // because property initializers run in declaration order.
        Array(data.size) { IntArray(maxD + 1) }
    }

    // isRed[rowIdx][posIdx] = true 表示该数字用红色显示
    private val isRed: Array<BooleanArray>

    /**
     * `computeMissCounts` writes into the already-allocated `posMiss`. `isRed` is assigned here so
     * the val is definitely assigned once.
     */
    init {
        computeMissCounts()
        isRed = computeRedFlags()
    }

    /**
     * 计算每个数字在每期的遗漏值
     * 该期命中则归0，否则在上一期基础上加1
     */
    private fun computeMissCounts() {
        // Each digit gets its own counter per position, walked in data order. For digit 3 and
        // values 3,5,5,3, the stored values are 0,1,2,0. A digit missing from the first row starts
        // at 1, not 0.
        for (pos in 0..6) {
            val maxD = MAX_DIGITS[pos]
            for (digitVal in 0..maxD) {
                var miss = 0
                for (i in data.indices) {
                    // Assumes every entry's `numbers` has at least seven elements.
                    val num = data[i].numbers[pos]
                    if (num == digitVal) {
                        miss = 0
                    } else {
                        miss++
                    }
                    posMiss[pos][i][digitVal] = miss
                }
            }
        }
    }

    /**
     * 计算每个位置是否需要标红
     * 同一行内或同一位置连续期数中，相同数字连续出现≥3次时全部标红
     */
    private fun computeRedFlags(): Array<BooleanArray> {
        val flags = Array(data.size) { BooleanArray(7) { false } }

        // ===== 行内连续相同数字检测 =====
        for (i in data.indices) {
            val nums = data[i].numbers
            // Scans runs of equal adjacent values within one row. For 1,1,1,2,3,3,4, cells 0-2 are
            // flagged, while the 3,3 run has a count of 2 and is left unflagged.
            var j = 0
            while (j < 7) {
                // 找到连续相同数字的范围
                val start = j
                while (j + 1 < 7 && nums[j + 1] == nums[start]) j++
                val count = j - start + 1
                if (count >= 3) {
                    // 连续3个或以上相同数字，标红
                    for (k in start..j) flags[i][k] = true
                }
                // Steps past the end of the run just measured, so each cell is examined as a run
                // start at most once.
                j++
            }
        }

        // ===== 列内检测（同一位置连续≥3期相同） =====
        for (pos in 0..6) {
            var i = 0
            // Same run scan down one position across consecutive rows. Four rows of 7 at position
            // 2 flag all four. Both passes only set flags to true, so a cell is red if either pass
            // marks it.
            while (i < data.size) {
                val start = i
                while (i + 1 < data.size && data[i + 1].numbers[pos] == data[start].numbers[pos]) i++
                val count = i - start + 1
                if (count >= 3) {
                    for (k in start..i) flags[k][pos] = true
                }
                i++
            }
        }

        return flags
    }

    // ===== ViewHolder =====
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The seven strips are looked up in position order, so index `pos` in bind code matches
         * layout1..layout7.
         */
        val tvIssueNo:  TextView       = view.findViewById(R.id.tvIssueNo)
        val layouts = arrayOf<LinearLayout>(
            view.findViewById(R.id.layout1),
            view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3),
            view.findViewById(R.id.layout4),
            view.findViewById(R.id.layout5),
            view.findViewById(R.id.layout6),
            view.findViewById(R.id.layout7)
        )
    }

    /**
     * Adapter position `data.size` is the hot row and `data.size + 1` is the cold row.
     */
    override fun getItemCount(): Int = data.size + 2   // +2 热/冷行

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_qxc_row, parent, false)

        // Every row gets the same fixed height regardless of content.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // Zero weight keeps the issue column at its fixed pixel width while the strips share
            // the remaining space.
            width = issueColumnWidthPx; weight = 0f
        }
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        val ctx = parent.context
        val layouts = arrayOf<LinearLayout>(
            view.findViewById(R.id.layout1),
            view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3),
            view.findViewById(R.id.layout4),
            view.findViewById(R.id.layout5),
            view.findViewById(R.id.layout6),
            view.findViewById(R.id.layout7)
        )

        // Weights of 10 and 15 match the cell counts of 10 and 15. Since every cell has weight 1
        // inside its strip, all cells end up roughly the same width.
        layouts.forEachIndexed { index, ll ->
            val weight = if (index == 6) 15f else 10f
            (ll.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0; this.weight = weight
            }
            // Ensures the strip holds exactly MAX_DIGITS+1 cells, because binding reads cell d as
            // `getChildAt(d)`.
            ll.removeAllViews()
            val bgColor = POSITION_BG_COLORS[index]
            val maxDigitNum = MAX_DIGITS[index]
            repeat(maxDigitNum + 1) {
                ll.addView(createCell(ctx, bgColor))
            }
        }

        return ViewHolder(view)
    }

    private fun createCell(context: android.content.Context, bgColor: Int): TextView =
        TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1; isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // This background is only a placeholder and is replaced by `cellBg` on every bind.
            background = createBorderDrawable(bgColor)
        }

    private fun createBorderDrawable(bgColor: Int): android.graphics.drawable.GradientDrawable {
        return android.graphics.drawable.GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size  -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel,  hotDigits, colorHotBg)
            else                  -> bindSpecialRow(holder, "冷", colorColdLabel, coldDigits, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: QxcData, rowIdx: Int) {

        // Issue text is 2dp smaller than cell text, with a floor of 6px. For example, 30px at
        // density 2 gives 26px.
        val d = holder.itemView.context.resources.displayMetrics.density
        val tvIssueSizePx = (cellTextSizePx - 2 * d).coerceAtLeast(6f)
        holder.tvIssueNo.apply {
            // Shows the last three characters of the issue number with leading zeros stripped.
            // "12007" becomes "007" and then "7", and "000" becomes "0".
            fitText(this, item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }, Color.parseColor("#333333"), tvIssueSizePx, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            val issueBg = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            // The grey border is drawn as a foreground over the white background. Special rows
            // clear it with null because holders are recycled between row types.
            setSafeForeground(this, issueBg)
        }

        for (pos in 0..6) {
            val ll          = holder.layouts[pos]
            val hitDigit    = item.numbers[pos]
            val bgColor     = POSITION_BG_COLORS[pos]
            val maxDigitNum = MAX_DIGITS[pos]
            for (d in 0..maxDigitNum) {
                // Children that are not TextViews are skipped rather than cast.
                val tv = ll.getChildAt(d) as? TextView ?: continue
                // The first cell of each strip gets a dark left bar, which marks the boundary
                // between positions.
                val isLeftColumn = (d == 0)
                if (d == hitDigit) {
                    val sx = if (d >= 10) doubleDigitScaleX else uniformScaleX
                    tv.apply {
                        // Scale is reset before the size and text are set and reapplied
                        // afterwards, so a recycled cell never carries a stale scale.
                        textScaleX = 1f
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        text = d.toString()
                        // A red flag wins. Otherwise hits at positions 0-5 are black and the
                        // seventh position uses its own position colour.
                        val hitColor = if (isRed[rowIdx][pos]) colorHitRed
                            else if (pos < 6) colorHitDefault
                            else POSITION_COLORS[pos]
                        setTextColor(hitColor)
                        setTypeface(null, Typeface.BOLD)
                        textScaleX = sx
                        // Hit cells are tagged "hit" and all other cells get null, so a recycled
                        // cell does not keep a stale tag.
                        tag = "hit"
                        background = cellBg(bgColor, isLeftColumn)
                    }
                } else {
                    tv.apply {
                        // A miss count is drawn only when enabled and greater than zero. Otherwise
                        // the text and scale are cleared so a recycled cell shows nothing.
                        if (showMissCount && posMiss[pos][rowIdx][d] > 0) {
                            applyMissText(this, posMiss[pos][rowIdx][d].toString(), pos)
                        } else {
                            text = ""; textScaleX = 1f
                            setTypeface(null, Typeface.NORMAL)
                        }
                        tag = null
                        background = cellBg(bgColor, isLeftColumn)
                    }
                }
            }
        }
    }

    private fun applyMissText(tv: TextView, text: String, posIdx: Int) {
        tv.textScaleX = 1f
        // Miss text is 45% of the cell text size, with a 6px floor. For example, 30px gives
        // 13.5px.
        val missSizePx = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, missSizePx)
        tv.text = text
        tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL)
        val p = Paint().apply { this.textSize = missSizePx }
        val tw = p.measureText(text)
        val availW = cellWidthPx * 0.78f
        // Compresses only when the text is wider than 78% of the cell. In a 20px cell the limit is
        // 15.6px, so "123" measuring 18px is scaled to 0.867. The check that `tw` is greater than
        // zero also prevents a division by zero.
        tv.textScaleX = if (tw > availW && tw > 0) availW / tw else 1f
    }

    /**
     * Only shrinks and never stretches, using 85% of the column as the limit. A 60px column allows
     * 51px, so text measuring 68px is scaled to 0.75.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
        val p = android.graphics.Paint().apply { this.textSize = sizePx }
        val tw = p.measureText(text)
        val availW = columnWidthPx * 0.85f
        if (tw > availW && tw > 0f) tv.textScaleX = availW / tw
    }

    private fun bindSpecialRow(holder: ViewHolder, label: String, labelColor: Int,
                               digits: IntArray, highlightBg: Int) {
        val specialRowBg = Color.parseColor("#FFF8E1")
        holder.tvIssueNo.apply {
            text = label
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            val issueBgDrawable = android.graphics.drawable.GradientDrawable().apply {
                setColor(specialRowBg)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            background = issueBgDrawable
            // Removes any border foreground left by an earlier data-row bind on this recycled
            // holder.
            setSafeForeground(this, null)
        }

        for (pos in 0..6) {
            val ll          = holder.layouts[pos]
            // `digits` needs seven entries. A value outside 0..MAX_DIGITS for its position matches
            // no cell, so nothing in that strip is highlighted.
            val hotColdDigit = digits[pos]
            val bgColor     = POSITION_BG_COLORS[pos]
            val maxDigitNum = MAX_DIGITS[pos]
            for (d in 0..maxDigitNum) {
                val tv = ll.getChildAt(d) as? TextView ?: continue
                val isLeftColumn = (d == 0)
                if (d == hotColdDigit) {
                    val sx = if (d >= 10) doubleDigitScaleX else uniformScaleX
                    tv.apply {
                        textScaleX = 1f
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        text = d.toString()
                        setTextColor(colorHotColdText)
                        setTypeface(null, Typeface.BOLD)
                        textScaleX = sx
                        tag = null
                        // The matched cell is filled with the hot or cold colour and shows white
                        // bold text.
                        background = cellBg(highlightBg, isLeftColumn)
                    }
                } else {
                    tv.apply {
                        text = ""; textScaleX = 1f
                        setTypeface(null, Typeface.NORMAL)
                        // Tags are cleared in both branches so no special-row cell keeps "hit".
                        tag = null
                        background = cellBg(bgColor, isLeftColumn)
                    }
                }
            }
        }
    }

    /**
     * 背景 Drawable
     * isLeftmostCell=true 时在边框上叠一根左侧深灰竖线
     */
    private fun cellBg(fill: Int, isLeftmostCell: Boolean = false): Drawable {
        // Builds fresh drawables on each call, so no drawable state is shared between cells.
        val div = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!isLeftmostCell) return div
        val leftBar = GradientDrawable().apply { setColor(colorGridDark) }
        // Layer 0 fills the whole cell in dark grey. Layer 1 is inset 1px from the left, so only a
        // 1px dark strip shows at the left edge.
        return LayerDrawable(arrayOf(leftBar, div)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // `post` queues the callback on the RecyclerView's message queue, so it runs after the
        // attach completes. The logged count includes the two extra rows.
        recyclerView.post {
            onDataChanged()
            android.util.Log.d(TAG, "✅ Style5 Adapter attached, items=$itemCount")
        }
    }
}

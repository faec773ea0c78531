/*
 * Builds a seven-position number chart for a RecyclerView, with one row per QxcData entry followed
 * by a hot row and a cold row. At construction it measures digit widths to choose horizontal text
 * scales. It also precomputes per-position miss counts and flags for runs of three or more equal
 * digits, and bindDataRow reads these tables. onCreateViewHolder builds a fixed grid of cells per
 * position once. Every bind rewrites each cell's text, style, tag and background, because holders
 * are recycled. The tables are sized from data.size at construction, so they match the list only
 * as it was then.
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
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QxcData

/**
 * 七星彩 Style6 走势图适配器：每期一行按位显示号码分布，末尾附热号、冷号两行
 */
class QxcStyle6Adapter(
    private val data: List<QxcData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<QxcStyle6Adapter.ViewHolder>() {

    companion object {
        private const val TAG = "QxcStyle6Adapter"

        /**
         * Text colour per position index 0..6. bindDataRow uses it only for position 6 when that
         * cell is not flagged red; positions 0-5 use colorHitDefault.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), 
            Color.parseColor("#388E3C"), Color.parseColor("#F57C00"), 
            Color.parseColor("#7B1FA2"), Color.parseColor("#E91E63"), 
            Color.parseColor("#FF6F00")   
        )

        /**
         * Fill colour for ordinary cells of each position, indexed 0..6 like POSITION_COLORS.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), 
            Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), 
            Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), 
            Color.parseColor("#F3E5F5")  
        )

        /**
         * Highest digit shown per position, so positions 0-5 get cells for 0..9 (10 cells) and
         * position 6 gets cells for 0..14 (15 cells); a number above its maximum matches no cell
         * and shows no hit.
         */
        val MAX_DIGITS = intArrayOf(9, 9, 9, 9, 9, 9, 14)
        const val COLOR_WHITE_BG = "#FFFFFF"
        const val COLOR_PURPLE_BG = "#F3E5F5"
        const val COLOR_BORDER = "#CCCCCC"
    }

    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = Color.parseColor("#333333")
    /**
     * Fills and label colours for the hot and cold rows; their hit digits are drawn in
     * colorHotColdText on these fills.
     */
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    
    private val colorMiss = Color.parseColor("#CCCCCC")
    private val colorHitDefault = Color.BLACK
    private val colorHitRed = Color.parseColor("#D32F2F")

    /**
     * Horizontal text scales for one-digit and two-digit hit labels, computed once in init so each
     * bind needs no measuring.
     */
    private val uniformScaleX: Float
    private val doubleDigitScaleX: Float

    /**
     * Indexed [position][row][digit]: the number of rows since that digit last appeared at that
     * position, or 0 on the row where it appears.
     */
    private val posMiss: Array<Array<IntArray>>
    /**
     * Indexed [row][position]: true when the cell belongs to a run of at least three equal digits,
     * either across positions or down rows.
     */
    private val isRed: Array<BooleanArray>

    init {
        val p = Paint()
        p.textSize = cellTextSizePx
        p.typeface = Typeface.DEFAULT_BOLD 

        // Measures the widest label at each size so a hit label can be stretched or squeezed to
        // 95% of a cell, clamped to 0.3..2.0. For example, cell width 20 and a "0" width of 10
        // give 19/10 = 1.9.
        val singleW = p.measureText("0")
        val doubleW = p.measureText("14")
        val targetW = cellWidthPx * 0.95f

        uniformScaleX = (targetW / singleW).coerceIn(0.3f, 2.0f)
        doubleDigitScaleX = (targetW / doubleW).coerceIn(0.3f, 2.0f)

        // Each row gets a slot for every digit 0..MAX_DIGITS[pos], which is why the miss lookup in
        // bindDataRow can index by any cell value v.
        posMiss = Array(7) { pos -> Array(data.size) { IntArray(MAX_DIGITS[pos] + 1) } }
        
        computeMissCounts()
        isRed = computeRedFlags()
    }

    /**
     * For each position and digit, it walks the rows in order and keeps one counter that resets on
     * a hit. For example, position 0 values 3, 5, 3 give digit 3 the counts 0, 1, 0 and digit 5
     * the counts 1, 0, 1. Rows before a digit's first hit count up from the first row.
     */
    private fun computeMissCounts() {
        for (pos in 0..6) {
            val maxD = MAX_DIGITS[pos]
            for (digit in 0..maxD) {
                var miss = 0
                for (row in data.indices) {
                    if (data[row].numbers[pos] == digit) miss = 0 else miss++
                    posMiss[pos][row][digit] = miss
                }
            }
        }
    }

    /**
     * The first pass scans each row's seven numbers for runs of equal neighbours: 1,1,1,4,...
     * flags positions 0-2. The second pass scans each position down the rows, so the same value on
     * three consecutive rows flags all three. Both passes set flags and never clear them, so a
     * cell can be flagged by either pass.
     */
    private fun computeRedFlags(): Array<BooleanArray> {
        val flags = Array(data.size) { BooleanArray(7) }
        for (row in data.indices) {
            val nums = data[row].numbers
            var i = 0
            while (i < 7) {
                var j = i + 1
                // The pointer j stops at the first different value, so j - i is the run length,
                // and the scan resumes at j without rechecking.
                while (j < 7 && nums[j] == nums[i]) j++
                if (j - i >= 3) for (k in i until j) flags[row][k] = true
                i = j
            }
        }
        for (pos in 0..6) {
            var i = 0
            while (i < data.size) {
                var j = i + 1
                while (j < data.size && data[j].numbers[pos] == data[i].numbers[pos]) j++
                if (j - i >= 3) for (k in i until j) flags[k][pos] = true
                i = j
            }
        }
        return flags
    }

    /**
     * Data rows come first, then one hot row at data.size and one cold row at data.size + 1.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_qxc_row, parent, false)
        val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)
        view.layoutParams = lp
        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        // Gives the issue column a fixed pixel width with weight 0, so the seven position layouts
        // share only the remaining width.
        val issueLp = tvIssue.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueColumnWidthPx
        issueLp.weight = 0f
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER
        val ctx = parent.context
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layout1), view.findViewById<LinearLayout>(R.id.layout2),
            view.findViewById<LinearLayout>(R.id.layout3), view.findViewById<LinearLayout>(R.id.layout4),
            view.findViewById<LinearLayout>(R.id.layout5), view.findViewById<LinearLayout>(R.id.layout6),
            view.findViewById<LinearLayout>(R.id.layout7)
        )
        // The weights follow the cell counts (10 or 15), and each cell has weight 1 inside its
        // layout. As a result, every cell in the row gets the same width.
        val weights = floatArrayOf(10f, 10f, 10f, 10f, 10f, 10f, 15f)
        for(i in layouts.indices) {
            val layout = layouts[i]
            val wLp = layout.layoutParams as LinearLayout.LayoutParams
            wLp.width = 0
            wLp.weight = weights[i]
            // Clears any children the layout file may hold, so each layout has exactly
            // MAX_DIGITS[i] + 1 cells and child index v equals digit v.
            layout.removeAllViews()
            val bgColor = POSITION_BG_COLORS[i]
            val maxDigit = MAX_DIGITS[i]
            for(k in 0..maxDigit) layout.addView(createCell(ctx, bgColor))
        }
        return ViewHolder(view)
    }

    private fun createCell(ctx: Context, bgColor: Int): TextView = TextView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
        gravity = Gravity.CENTER
        maxLines = 1
        isSingleLine = true
        includeFontPadding = false 
        setPadding(0, 0, 0, 0)
        background = createBorderDrawable(bgColor)
    }

    private fun createBorderDrawable(bgColor: Int): GradientDrawable = GradientDrawable().apply {
        setColor(bgColor)
        setStroke(1, Color.parseColor(COLOR_BORDER))
    }

    /**
     * Dispatches on position: a data row, then the hot row, then the cold row; hotDigits and
     * coldDigits are read at indices 0..6.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotDigits, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldDigits, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: QxcData, rowIdx: Int) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue number is drawn 2dp smaller than the cells, but never below 6px.
        val issueSizePx = (cellTextSizePx - 2f * density).coerceAtLeast(6f)
        
        // 期号只显示末三位，去掉前导 0
        val shortNo = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
        fitText(holder.tvIssueNo, shortNo, Color.parseColor("#333333"), issueSizePx, issueColumnWidthPx)
        
        // Resets the white background and grey outline that bindSpecialRow replaces when this
        // holder was last used for a hot or cold row.
        holder.tvIssueNo.setBackgroundColor(Color.WHITE)
        holder.tvIssueNo.setSafeForeground(GradientDrawable().apply { 
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA")) 
        })
        
        for (p in 0..6) {
            val layout = holder.layouts[p]
            val hitVal = item.numbers[p]
            val posBg = POSITION_BG_COLORS[p]
            val maxDigit = MAX_DIGITS[p]
            
            for (v in 0..maxDigit) {
                val cell = layout.getChildAt(v) as? TextView ?: continue
                val isPos0 = (v == 0)
                
                // The hit branch resets textScaleX before changing size and text, then applies the
                // chosen scale last. Red flagging takes precedence over the per-position colour.
                if (v == hitVal) {
                    val scale = if (v >= 10) doubleDigitScaleX else uniformScaleX
                    cell.textScaleX = 1.0f
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    cell.text = v.toString()
                    val textColor = when {
                        isRed[rowIdx][p] -> {
                            colorHitRed
                        }
                        p < 6 -> {
                            colorHitDefault
                        }
                        else -> {
                            POSITION_COLORS[p]
                        }
                    }
                    cell.setTextColor(textColor)
                    cell.setTypeface(null, Typeface.BOLD)
                    cell.textScaleX = scale
                    // A hit cell is tagged "hit"; every other branch sets the tag back to null, so
                    // a recycled cell keeps no stale tag.
                    cell.tag = "hit"
                    cell.background = cellBg(posBg, isPos0)
                } else {
                    // A miss count of 0 never reaches here, because that case is the hit branch.
                    // Without showMissCount, the cell is blanked so text from the previous bind is
                    // cleared.
                    if (showMissCount && posMiss[p][rowIdx][v] > 0) {
                        applyMissText(cell, posMiss[p][rowIdx][v].toString(), p)
                    } else {
                        cell.text = ""
                        cell.textScaleX = 1f
                        cell.setTypeface(null, Typeface.NORMAL)
                    }
                    cell.tag = null
                    cell.background = cellBg(posBg, isPos0)
                }
            }
        }
    }

    /**
     * The miss text is drawn at 45% of the cell text size (at least 6px) and squeezed only if it
     * is wider than 78% of a cell. For example, a 30px-wide count in a 20px cell gets the scale
     * 15.6/30 = 0.52.
     */
    private fun applyMissText(tv: TextView, text: String, posIdx: Int) {
        tv.textScaleX = 1.0f
        val sizePx = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL)
        val paint = Paint().apply { textSize = sizePx }
        val textW = paint.measureText(text)
        val maxW = cellWidthPx * 0.78f
        tv.textScaleX = if (textW > maxW && textW > 0f) maxW / textW else 1.0f
    }

    /**
     * The text keeps full width unless it exceeds 85% of the column. For example, 100px of text in
     * a 100px column gets the scale 85/100 = 0.85.
     */
    private fun fitText(tv: TextView, textStr: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1.0f
        tv.text = textStr
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val paint = Paint().apply { textSize = sizePx }
        val measure = paint.measureText(textStr)
        val maxW = columnWidthPx * 0.85f
        if (measure > maxW && measure > 0f) tv.textScaleX = maxW / measure
    }

    /**
     * Shows the label in the issue column and marks the one listed digit per position on the hitBg
     * fill. All other cells are reset to the plain position background, so nothing from a previous
     * data row remains.
     */
    private fun bindSpecialRow(holder: ViewHolder, label: String, labelColor: Int, digits: IntArray, hitBg: Int) {
        val rowBgYellow = Color.parseColor("#FFF8E1")
        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextColor(labelColor)
        holder.tvIssueNo.setTypeface(null, Typeface.BOLD)
        holder.tvIssueNo.background = GradientDrawable().apply {
            setColor(rowBgYellow)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        // Clears the outline foreground that bindDataRow sets, since this row supplies its own
        // stroked background.
        holder.tvIssueNo.setSafeForeground(null)
        for (p in 0..6) {
            val layout = holder.layouts[p]
            val hotColdVal = digits[p]
            val posBg = POSITION_BG_COLORS[p]
            val maxDigit = MAX_DIGITS[p]
            for (v in 0..maxDigit) {
                val cell = layout.getChildAt(v) as? TextView ?: continue
                val isPos0 = (v == 0)
                if (v == hotColdVal) {
                    val scale = if (v >= 10) doubleDigitScaleX else uniformScaleX
                    cell.textScaleX = 1.0f
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    cell.text = v.toString()
                    cell.setTextColor(colorHotColdText)
                    cell.setTypeface(null, Typeface.BOLD)
                    cell.textScaleX = scale
                    cell.tag = null
                    cell.background = cellBg(hitBg, isPos0)
                } else {
                    cell.text = ""
                    cell.textScaleX = 1f
                    cell.setTypeface(null, Typeface.NORMAL)
                    cell.tag = null
                    cell.background = cellBg(posBg, isPos0)
                }
            }
        }
    }

    /**
     * Cells other than v == 0 get a plain fill with a 1px grid stroke. Cell 0 gets a dark layer
     * underneath with the normal layer inset 1px from the left. This leaves a 1px dark line at the
     * start of each position's group.
     */
    private fun cellBg(fillColor: Int, isPos0: Boolean = false): Drawable {
        val base = GradientDrawable().apply { setColor(fillColor); setStroke(1, colorGrid) }
        if (!isPos0) return base
        
        val leftDark = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(leftDark, base)).also { layer ->
            layer.setLayerInset(0, 0, 0, 0, 0)
            layer.setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * The callback is posted so it runs on a later pass of the view's message queue, after
     * attachment finishes, instead of inside this call.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.post { 
            onDataChanged()
            Log.d(TAG, "✅ Style6 Adapter attached, items=${itemCount}") 
        }
    }

    /**
     * Looks up the seven layouts in the same order as onCreateViewHolder, so layouts[p] holds the
     * cells for position p.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layout1), view.findViewById(R.id.layout2),
            view.findViewById(R.id.layout3), view.findViewById(R.id.layout4),
            view.findViewById(R.id.layout5), view.findViewById(R.id.layout6),
            view.findViewById(R.id.layout7)
        )
    }
}

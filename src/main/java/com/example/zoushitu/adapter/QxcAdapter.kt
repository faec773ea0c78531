/*
 * Renders a trend table in a RecyclerView, with one row per QxcData entry followed by two summary
 * rows drawn from hotMatrix and coldMatrix. Construction measures text to derive horizontal scale
 * factors and precomputes a miss-count table for every position, row and digit. onCreateViewHolder
 * builds seven groups of cells per row, one cell per possible digit. The bind methods restyle
 * those same cells on every bind, resetting scale, size, typeface and background, because holders
 * are reused between data rows and summary rows. MAX_DIGITS and the position color arrays in the
 * companion set cell counts and colors throughout.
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
 * data is read in list order, and the miss counts depend on that order. hotMatrix and coldMatrix
 * are indexed by position, then digit. cellWidthPx is used only for text-fitting math and is not
 * applied to the cell views, which get their width from layout weights.
 */
class QxcAdapter(
    private val data: List<QxcData>,
    private val hotMatrix: Array<IntArray>,
    private val coldMatrix: Array<IntArray>,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<QxcAdapter.ViewHolder>() {

    // 颜色
    private val colorGrid       = Color.parseColor("#CCCCCC")
    private val colorGridDark   = Color.parseColor("#333333")
    private val colorHotBg      = Color.parseColor("#FF6D00")
    private val colorColdBg     = Color.parseColor("#0288D1")
    private val colorHotLabel   = Color.parseColor("#D32F2F")
    private val colorColdLabel  = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    private val colorMiss      = Color.parseColor("#CCCCCC")

    /**
     * Horizontal scale that makes a hit digit fill about 95% of cellWidthPx. Single digits use
     * uniformScaleX and values of 10 or more use doubleDigitScaleX.
     */
    private val uniformScaleX: Float
    private val doubleDigitScaleX: Float
    /**
     * Indexed as [position][row][digit], so a position whose maximum digit is 14 gets 15 slots per
     * row. It is declared before the init block so it already exists when computeMissCounts fills
     * it.
     */
    private val posMiss = Array(7) { pos ->
        val maxD = MAX_DIGITS[pos]
        Array(data.size) { IntArray(maxD + 1) }
    }

    init {
        // Measured with the bold default typeface because hit digits are drawn bold. Example: with
        // cellWidthPx 40 and "0" measuring 20 px, targetW is 38 and the scale is 1.9; "14" at 40
        // px gives 0.95. Both results are clamped to 0.3..2.0.
        val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val singleW = paint.measureText("0")
        val doubleW = paint.measureText("14")
        val targetW = cellWidthPx * 0.95f
        uniformScaleX    = (targetW / singleW).coerceIn(0.3f, 2.0f)
        doubleDigitScaleX = (targetW / doubleW).coerceIn(0.3f, 2.0f)
        computeMissCounts()
    }

    /**
     * For each position and digit, walks the rows from first to last. The count resets to 0 on a
     * row whose number at that position equals the digit and otherwise goes up by 1. Example:
     * values 3, 5, 3 give digit 3 the counts 0, 1, 0 and digit 5 the counts 1, 0, 1. The work is 7
     * × rows × up to 15 digits.
     */
    private fun computeMissCounts() {
        for (pos in 0 until 7) {
            val maxD = MAX_DIGITS[pos]
            for (digit in 0..maxD) {
                var miss = 0
                for (row in data.indices) {
                    miss = if (data[row].numbers[pos].toInt() == digit) 0 else miss + 1
                    posMiss[pos][row][digit] = miss
                }
            }
        }
    }

    /**
     * Two extra items follow the data rows: the hot row at index data.size and the cold row at
     * data.size + 1.
     */
    override fun getItemCount() = data.size + 2

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        /**
         * The order matches position index 0..6 as used by the bind methods.
         */
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layout1),
            view.findViewById<LinearLayout>(R.id.layout2),
            view.findViewById<LinearLayout>(R.id.layout3),
            view.findViewById<LinearLayout>(R.id.layout4),
            view.findViewById<LinearLayout>(R.id.layout5),
            view.findViewById<LinearLayout>(R.id.layout6),
            view.findViewById<LinearLayout>(R.id.layout7)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_qxc_row, parent, false)

        // Every row, including the two summary rows, is forced to rowHeightPx regardless of the
        // inflated layout height.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )

        // 期号列：固定宽度、去掉内边距、居中
        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // Clearing the weight keeps the issue column at its fixed pixel width while the
            // position groups share the remaining width.
            width = issueColumnWidthPx
            weight = 0f
        }
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        val ctx = parent.context
        val posLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layout1),
            view.findViewById<LinearLayout>(R.id.layout2),
            view.findViewById<LinearLayout>(R.id.layout3),
            view.findViewById<LinearLayout>(R.id.layout4),
            view.findViewById<LinearLayout>(R.id.layout5),
            view.findViewById<LinearLayout>(R.id.layout6),
            view.findViewById<LinearLayout>(R.id.layout7)
        )
        // The seventh group has 15 cells and weight 15, and the others have 10 cells and weight
        // 10, so every cell gets the same share of width. removeAllViews drops any children from
        // the layout file, so child index d is exactly digit d in the bind methods.
        posLayouts.forEachIndexed { idx, layout ->
            val weight = if (idx == 6) 15f else 10f
            (layout.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0; this.weight = weight
            }
            layout.removeAllViews()
            val bgColor = POSITION_BG_COLORS[idx]
            for (d in 0..MAX_DIGITS[idx]) {
                layout.addView(createCell(ctx, bgColor))
            }
        }
        return ViewHolder(view)
    }

    /** 创建单元格：weight=1 等分；padding=0，文字水平垂直都居中 */
    private fun createCell(context: Context, bgColor: Int): TextView {
        return TextView(context).apply {
            // Width 0 with weight 1 splits the group evenly among its cells.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity              = Gravity.CENTER
            maxLines             = 1
            isSingleLine         = true
            includeFontPadding   = false       // 去掉字体额外 padding
            setPadding(0, 0, 0, 0)            // 显式归零
            background           = createBorderDrawable(bgColor)
        }
    }

    /**
     * This is only the initial background; binding replaces it through cellBg.
     */
    private fun createBorderDrawable(bgColor: Int) = GradientDrawable().apply {
        setColor(bgColor)
        setStroke(1, Color.parseColor(COLOR_BORDER))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Any position past data.size is the cold row, since getItemCount allows only two
            // extra items.
            position < data.size  -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel,  hotMatrix,  colorHotBg)
            else                  -> bindSpecialRow(holder, "冷", colorColdLabel, coldMatrix, colorColdBg)
        }
    }

    /** 绑定数据行：期号容错缩放；命中位用位颜色粗体大字；其他格显示遗漏数或留空，均用位背景 */
    private fun bindDataRow(holder: ViewHolder, item: QxcData, rowIdx: Int) {
        // 期号：最后 3 位，剥离左零
        val issueDigits = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }

        // 字号换算（dp → px）
        val density = holder.itemView.context.resources.displayMetrics.density
        // The issue label is the last three characters of issueNo with leading zeros removed, so
        // "2024005" shows "5" and "000" shows "0". Its font is two dp below the cell font but
        // never under 6 px.
        val issueFontPx = (cellTextSizePx - 2f * density).coerceAtLeast(6f)
        holder.tvIssueNo.fitText(
            issueDigits, Color.parseColor("#333333"), issueFontPx, issueColumnWidthPx
        )
        holder.tvIssueNo.setBackgroundColor(Color.WHITE)
        // Data rows get a thin grey border as the foreground, and the summary rows clear it with
        // setSafeForeground(null), so each bind sets the border for its own row type.
        holder.tvIssueNo.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA"))
        })

        for (posIdx in 0 until 7) {
            val layout = holder.layouts[posIdx]
            // The number at this position selects which child cell is the hit. A value outside
            // 0..maxD matches no cell, so the whole group then shows only miss counts or blanks.
            val hitVal = item.numbers[posIdx].toInt()
            val posBg  = POSITION_BG_COLORS[posIdx]
            val maxD   = MAX_DIGITS[posIdx]

            // Child lookups use a safe cast, so a missing child or one that is not a TextView is
            // skipped.
            for (d in 0..maxD) {
                (layout.getChildAt(d) as? TextView)?.apply {
                    val isHead = (d == 0)
                    // On the hit row the miss count for that digit is 0, so the else branch only
                    // reaches a positive count for digits that differ from the row's number.
                    if (d == hitVal) {
                        // ── 命中数：基准字号、位颜色粗体、位背景 ──
                        val sx = if (d >= 10) doubleDigitScaleX else uniformScaleX
                        // Resetting before the size change keeps a scale left by an earlier bind
                        // from carrying over.
                        textScaleX = 1f  // 先复位缩放
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                        text = d.toString()
                        setTextColor(POSITION_COLORS[posIdx])
                        setTypeface(null, Typeface.BOLD)
                        textScaleX = sx
                        // Hit cells are tagged "hit" and all other cells get null, so the tag
                        // reflects only the latest bind.
                        tag = "hit"
                        background = cellBg(posBg, isHead)
                    } else {
                        // ── 其他：有遗漏 → 灰字；无遗漏 → 留空；均为位背景 ──
                        if (showMissCount && posMiss[posIdx][rowIdx][d] > 0) {
                            // 遗漏数走容错缩放
                            applyMissText(this, posMiss[posIdx][rowIdx][d].toString(), posIdx)
                        } else {
                            // 清空文字并复位缩放和字重
                            text = ""
                            textScaleX = 1f
                            setTypeface(null, Typeface.NORMAL)
                        }
                        tag = null
                        background = cellBg(posBg, isHead)
                    }
                }
            }
        }
    }

    /** 单元格显示遗漏数：小字号灰字，超出可用宽度时横向缩放 */
    private fun applyMissText(tv: TextView, text: String, posIdx: Int) {
        // Miss counts use 45% of the cell font, at least 6 px, and shrink horizontally only when
        // wider than 78% of cellWidthPx. Example: a 30 px cell font gives 13.5 px text; if "123"
        // measures 40 px against the 31.2 px available in a 40 px cell, the scale becomes 0.78.
        tv.textScaleX = 1f
        val missFontPx = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missFontPx)
        tv.text = text
        tv.setTextColor(Color.parseColor("#CCCCCC"))
        tv.setTypeface(null, Typeface.NORMAL)
        val paint = Paint().apply { textSize = missFontPx }
        val tw    = paint.measureText(text)
        val avail = cellWidthPx * 0.78f
        tv.textScaleX = if (tw > avail && tw > 0f) avail / tw else 1f
    }

    /** 文字容错缩放（期号列用）：列宽 × 0.85 以内保留基准字号，超出才按比例缩 */
    private fun TextView.fitText(
        text: String, textColor: Int, baseFontPx: Float, columnWidthPx: Int
    ) {
        // Works like applyMissText but measures against 85% of the column width, and the Paint
        // uses the default typeface rather than the view's own.
        textScaleX = 1f
        this.text = text
        setTextColor(textColor)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, baseFontPx)
        val textW = Paint().apply { textSize = baseFontPx }.measureText(text)
        val avail = columnWidthPx * 0.85f
        // Example: 50 px of text in a 48 px column leaves 40.8 px available, giving a scale of
        // about 0.82. The textW > 0 check keeps empty text from dividing by zero.
        textScaleX = if (textW > avail && textW > 0f) avail / textW else 1f
    }

    /** 热冷行：数值 > 0 的单元格用高亮底 + 白字，其他用位背景 + 灰色 0 */
    private fun bindSpecialRow(
        holder: ViewHolder, label: String, labelColor: Int, matrix: Array<IntArray>, hitColor: Int
    ) {
        // Both summary rows share this pale label background; only the label text, its color and
        // the highlight color differ between hot and cold.
        val toLightOrange = Color.parseColor("#FFF8E1")
        // 左标签：基准字号，不做缩放
        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextColor(labelColor)
        holder.tvIssueNo.setTypeface(null, Typeface.BOLD)
        // The label font is set directly to the full cell size with no fitting step.
        holder.tvIssueNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        holder.tvIssueNo.background = GradientDrawable().apply {
            setColor(toLightOrange); setStroke(1, Color.parseColor("#AAAAAA"))
        }
        holder.tvIssueNo.setSafeForeground(null)

        for (posIdx in 0 until 7) {
            val layout = holder.layouts[posIdx]
            val posBg  = POSITION_BG_COLORS[posIdx]
            val maxD   = MAX_DIGITS[posIdx]
            // Missing positions or digits in the matrix count as 0, so a short or empty matrix
            // shows grey zeros instead of throwing.
            val actual = matrix.getOrElse(posIdx) { IntArray(maxD + 1) }
            for (d in 0..maxD) {
                (layout.getChildAt(d) as? TextView)?.apply {
                    val isHead = (d == 0)
                    val hitN   = actual.getOrElse(d) { 0 }
                    // Positive counts get the hot or cold highlight with white bold text. Zero or
                    // negative counts get a grey, non-bold "0" on the position background.
                    if (hitN > 0) {
                        // ── 有值：容错缩放，高亮底 + 白字 ──
                        applyFooterGridText(hitN.toString(), colorHotColdText)
                        tag = null
                        background = cellBg(hitColor, isHead)
                    } else {
                        // ── 为 0：灰色 0 + 位背景 ──
                        applyFooterGridText("0", colorMiss, bold = false, sizeFactor = 0.6f)
                        tag = null
                        background = cellBg(posBg, isHead)
                    }
                }
            }
        }
    }

    /** 底部矩阵单元格文字：按真实宽度做横向缩放 */
    private fun TextView.applyFooterGridText(
        text: String,
        textColor: Int,
        bold: Boolean = true,
        sizeFactor: Float? = null
    ) {
        textScaleX = 1f
        // Without a sizeFactor, the font shrinks with text length: one character keeps full size,
        // two use 72% and three or more use 60%. Example: a 30 px cell font shows "12" at 21.6 px,
        // and "0" with sizeFactor 0.6 at 18 px.
        val factor = sizeFactor ?: when {
            text.length >= 3 -> 0.60f
            text.length == 2 -> 0.72f
            else -> 1.0f
        }
        val fontPx = (cellTextSizePx * factor).coerceAtLeast(6f)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx)
        this.text = text
        setTextColor(textColor)
        setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)

        // The text is measured with the same bold or regular typeface the view draws with, so the
        // width check matches what appears on screen.
        val paint = Paint().apply {
            textSize = fontPx
            this.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        val textW = paint.measureText(text)
        val avail = cellWidthPx * 0.84f
        // Scaling applies only when the text is wider than 84% of cellWidthPx.
        textScaleX = if (textW > avail && textW > 0f) avail / textW else 1f
    }

    /** 构建单元格背景：需要加深左边线时用 LayerDrawable，否则用普通 GradientDrawable */
    private fun cellBg(bgColor: Int, isFirst: Boolean = false): Drawable {
        // Every cell gets a 1 px grid stroke; only digit 0 of each position takes the layered
        // version.
        val rect = GradientDrawable().apply { setColor(bgColor); setStroke(1, colorGrid) }
        if (!isFirst) return rect

        // 第一格左边露出 1px 深色线做位间分隔
        val thickLeft = GradientDrawable().apply { setColor(colorGridDark) }
        // The dark layer fills the cell and the grid rectangle is inset 1 px on the left. This
        // leaves a dark 1 px line that marks the boundary between positions.
        return LayerDrawable(arrayOf<Drawable>(thickLeft, rect)).apply {
            setLayerInset(0, 0, 0, 0, 0)   // 深色底铺满
            setLayerInset(1, 1, 0, 0, 0)   // 主框左侧留出 1px
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Posting delays the callback until after the attach call returns, on a later pass of the
        // main thread's message queue. It runs again on each attach.
        recyclerView.post { onDataChanged(); Log.d(TAG, "✅ Adapter attached, items=$itemCount") }
    }

    companion object {
        // ── 颜色常量 ──
        private const val TAG = "QxcTrendAdapter"
        const val COLOR_BORDER     = "#CCCCCC"   // 单元格边框
        const val COLOR_WHITE_BG   = "#FFFFFF"   // 普通白背景
        const val COLOR_BLUE_BG    = "#E3F2FD"   // 浅蓝（偶数位）
        const val COLOR_PURPLE_BG  = "#F3E5F5"   // 浅紫（第7位）

        /**
         * Text color of the hit digit for each position, index 0..6.
         */
        val POSITION_COLORS    = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"), Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2"), Color.parseColor("#E91E63"),
            Color.parseColor("#FF6F00")
        )
        /**
         * Background for every cell in a position group: white and pale blue alternate, with pale
         * purple on the seventh position.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor(COLOR_WHITE_BG),  Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_WHITE_BG),  Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_WHITE_BG),  Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_PURPLE_BG)
        )
        /**
         * Highest digit for each position. Each group has MAX_DIGITS + 1 cells and posMiss is
         * sized the same way, so changing a value changes both the layout and the miss storage.
         */
        val MAX_DIGITS      = intArrayOf(9, 9, 9, 9, 9, 9, 14)   // 前六位 0-9，第七位 0-14
    }
}

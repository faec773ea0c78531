/*
 * Renders one lottery trend-chart row per data item, followed by two summary rows: a "热" (hot) row
 * and a "冷" (cold) row. Each row has an issue label, seven drawn-number cells and a 49-cell matrix
 * in four zones: red 1..33 split into three zones of 11, then blue 1..16. Per-row hit sets and
 * miss counts are computed once at construction. onCreateViewHolder builds every cell once, and
 * the bind methods then reach those cells by child index and rewrite their text, size, scale and
 * background. One horizontal scale factor, computed in init, keeps hit numbers and miss counts the
 * same width.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.SSQItem

class SSQStyle4Adapter(
    private val data: List<SSQItem>,
    private val hotRed: IntArray,
    private val coldRed: IntArray,
    private val hotBlue: IntArray,
    private val coldBlue: IntArray,
    private val rowHighlights: Set<Pair<Int, Int>>,
    private val colHighlights: Set<Pair<Int, Int>>,
    private val drawnRowHighlights: Set<Pair<Int, Int>>,
    private val drawnColHighlights: Set<Pair<Int, Int>>,
    private val drawnHot: IntArray,
    private val drawnCold: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val drawnColumnWidthPx: Int,
    private val zoneBgColors: IntArray,
    private val zoneHitColors: IntArray,
    private val showMissCount: Boolean = false,
    private val consecutiveHitColor: Int? = null,
    private val useConsecutiveBg: Boolean = false
) : RecyclerView.Adapter<SSQStyle4Adapter.ViewHolder>() {

    companion object {
        // 区间分配
        val ZONE_RANGES = arrayOf(1..11, 12..22, 23..33, 1..16)
        /**
         * Each zone's weight equals its cell count, and every cell has weight 1 inside its zone,
         * so all matrix cells come out the same width. The drawn block gets weight 7 by the same
         * rule.
         */
        val ZONE_WEIGHTS = floatArrayOf(11f, 11f, 11f, 16f)
        /**
         * This and the next two colors are used only when useConsecutiveBg is true. They mark a
         * red hit that is in the row set, the column set or both.
         */
        val COLOR_ROW_CONSECUTIVE = Color.parseColor("#FFF176")
        val COLOR_COL_CONSECUTIVE = Color.parseColor("#A5D6A7")
        val COLOR_BOTH_CONSECUTIVE = Color.parseColor("#FFB74D")

        /**
         * Six red numbers plus one blue. Column index 6 is the blue one.
         */
        private const val DRAWN_COLS = 7
        private const val COLOR_BORDER = "#CCCCCC"
    }

    /**
     * One set per data row, so hit tests during bind are lookups. These two lines must stay above
     * redMissValues and blueMissValues, because the miss computations read them during
     * construction.
     */
    private val redSets = data.map { it.red.toSet() }
    private val blueSets = data.map { it.blue.toSet() }
    private val redMissValues = computeRedMiss()
    private val blueMissValues = computeBlueMiss()

    // 颜色
    private val colorGrid = Color.parseColor("#CCCCCC")
    /**
     * Fill of the 1px left strip that cellBg draws to mark the start of a zone.
     */
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorSpecialText = Color.WHITE
    private val colorMissText = Color.parseColor("#999999")
    private val drawnBg = Color.parseColor("#FFFFF0")
    private val drawnBlueColor = Color.parseColor("#1976D2")
    private val drawnBlackColor = Color.parseColor("#1A1A1A")
    private val drawnRedColor = Color.parseColor("#D32F2F")

    // 统一缩放比：确保普通号码和遗漏值使用相同的textScaleX（消除字号不等问题）
    private val uniformScaleX: Float
    init {
        // Bold at the cell text size, the same face and size that applyUniformText sets, so the
        // measurement matches what is drawn.
        val paint = android.graphics.Paint().apply { textSize = cellTextSizePx; typeface = android.graphics.Typeface.DEFAULT_BOLD }
        val twoDigitW = paint.measureText("00")
        val targetW = cellWidthPx * 0.98f
        // Makes "00" span 98% of a cell. For example, a 20px cell with "00" measuring 25px gives
        // 19.6/25 = 0.784. The result is clamped to 0.25..1.5, so narrow text can also be
        // stretched.
        uniformScaleX = (targetW / twoDigitW).coerceIn(0.25f, 1.5f)
    }

    /**
     * For each row and red number 1..33, counts the rows since that number last appeared, counting
     * down the list from index 0. A hit row gets 0, and a number not yet seen gets r+1. Example:
     * number 5 first hit at row 2 gives rows 0,1,2,4 the values 1,2,0,2. Column 0 is never written
     * and stays 0.
     */
    private fun computeRedMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val totalRows = data.size
        // [total][34] 布局，按号码直接索引
        val miss = Array(totalRows) { IntArray(34) }
        val lastHit = IntArray(34) { -1 }
        
        for (r in 0 until totalRows) {
            for (num in 1..33) {
                if (redSets[r].contains(num)) {
                    miss[r][num] = 0
                    lastHit[num] = r
                } else {
                    miss[r][num] = if (lastHit[num] >= 0) r - lastHit[num] else r + 1
                }
            }
        }
        return miss
    }

    /**
     * Same scheme as the red counts, but for blue numbers 1..16 in 17-wide rows.
     */
    private fun computeBlueMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val totalRows = data.size
        // [total][17] 布局，按号码直接索引
        val miss = Array(totalRows) { IntArray(17) }
        val lastHit = IntArray(17) { -1 }
        
        for (r in 0 until totalRows) {
            for (num in 1..16) {
                if (blueSets[r].contains(num)) {
                    miss[r][num] = 0
                    lastHit[num] = r
                } else {
                    miss[r][num] = if (lastHit[num] >= 0) r - lastHit[num] else r + 1
                }
            }
        }
        return miss
    }

    /**
     * Positions 0 until data.size are data rows, data.size is the hot row and data.size+1 is the
     * cold row.
     */
    override fun getItemCount() = data.size + 2 // +2 for 热 and 冷 rows

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The row height is fixed so that every row lines up, whatever the text size.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ssq_trend_style4, parent, false)
        // 锁死行高：使每期数据行等高
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )
        
        // 锁定期号列宽：直接设width，不参与weight分配
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueColumnWidthPx
                // Weight 0 with a fixed width keeps the issue column out of the weight split.
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // Auto-size runs from 6px up to 86% of the row height, with a floor of 10px, in 1px
            // steps.
            gravity = android.view.Gravity.CENTER
            // 期号文字按行高自动缩放
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                6,
                (rowHeightPx * 0.86f).toInt().coerceAtLeast(10),
                1,
                android.util.TypedValue.COMPLEX_UNIT_PX
            )
        }
        
        // 开奖号7列：按权重均分
        view.findViewById<LinearLayout>(R.id.layoutDrawn).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = DRAWN_COLS.toFloat()
            }
            // The template's children are replaced with exactly DRAWN_COLS cells, which the bind
            // methods fetch by index.
            removeAllViews()
            for (i in 0 until DRAWN_COLS) {
                addView(createCell(parent.context, drawnBg))
            }
        }
        
        // 红球三个区与蓝球区
        val zoneIds = arrayOf(R.id.layoutZone1, R.id.layoutZone2, R.id.layoutZone3, R.id.layoutBlueZone)
        // The zone order here must match ZONE_RANGES, ZONE_WEIGHTS, zoneBgColors and
        // ViewHolder.layouts. zoneBgColors and zoneHitColors need at least four entries.
        zoneIds.forEachIndexed { i, id ->
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = 0
                    weight = ZONE_WEIGHTS[i]
                }
                removeAllViews()
                val range = ZONE_RANGES[i]
                // One cell per number in the range, so child index plus range.first gives the ball
                // number.
                repeat(range.last - range.first + 1) {
                    // 初始创建每个 cell 时直接带上背景
                    addView(createCell(parent.context, zoneBgColors[i]))
                }
            }
        }
        
        return ViewHolder(view)
    }

    private fun createCell(context: Context, bgColor: Int): TextView {
        return TextView(context).apply {
            // Zero width with weight 1 splits the parent's width evenly among its cells.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // 直接设置背景 drawable，确保创建时边框就画上
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, Color.parseColor(COLOR_BORDER))
            }
        }
    }





    /**
     * Builds a new drawable on every call: a fill with a 1px grid stroke. With darkLeft, a full
     * dark layer sits under the cell, and the cell is inset 1px from the left, so a 1px dark bar
     * shows at the left edge.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val cellBg = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return cellBg
        val leftBar = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(leftBar, cellBg)).apply {
            setLayerInset(0, 0, 0, 0, 0) // 深色底层
            setLayerInset(1, 1, 0, 0, 0) // cell 背景向右偏移1px，保证左侧深色条可见
        }
    }

        /**
         * Sends each position to a data row or to one of the two summary rows, following the
         * getItemCount layout.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (position < data.size) {
                // Real Data Row
                bindDataRow(holder, data[position], position) // position == actual data index
            } else if (position == data.size) {
                // Hot Row
                bindSpecialRow(holder, "热", colorHotLabel, hotRed, hotBlue, colorHotBg)
            } else {
                // Cold Row
                bindSpecialRow(holder, "冷", colorColdLabel, coldRed, coldBlue, colorColdBg)
            }
        }

        private fun bindDataRow(holder: ViewHolder, item: SSQItem, rowIdx: Int) {
            // Issue No
            holder.tvIssueNo.apply {
                // Keeps the last three characters and drops leading zeros. "2024001" becomes "1",
                // and "2024000" becomes "" and then "0".
                text = item.issue.takeLast(3).trimStart('0').ifEmpty { "0" }
                setTextColor(Color.parseColor("#333333"))
                background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, Color.parseColor("#AAAAAA")) }
            }

            // Bind Drawn Row
            val drawnNums = (item.red.sorted() + item.blue)
            for (i in 0 until DRAWN_COLS) {
                val tv = holder.layoutDrawn.getChildAt(i) as? TextView ?: continue
                val num = drawnNums.getOrNull(i) ?: continue
                // The drawn highlights are keyed by (row, column index), unlike the matrix
                // highlights, which are keyed by (row, ball number). Membership in either set
                // turns the number red.
                val isRed = drawnRowHighlights.contains(rowIdx to i) || drawnColHighlights.contains(rowIdx to i)
                // Precedence is red highlight first, then blue for column 6, then black.
                val color = if (isRed) drawnRedColor else if (i == 6) drawnBlueColor else drawnBlackColor
                applyUniformText(tv, num.toString(), color)
                tv.background = cellBg(drawnBg, darkLeft = (i == 0))               // 首列左侧加粗分隔线
            }

            val currentRedHits = redSets[rowIdx]
            val currentBlueHits = blueSets[rowIdx]

            // Zones 0..2 test against the row's red set and zone 3 against its blue set.
            for (zoneIdx in 0 until 4) {
                val alc = holder.layouts[zoneIdx]
                val range = ZONE_RANGES[zoneIdx]
                val bgForZone = zoneBgColors[zoneIdx]
                val hitColorForZone = zoneHitColors[zoneIdx]
                val hits = if (zoneIdx < 3) currentRedHits else currentBlueHits
                
                // cellIndex matches the child order built in onCreateViewHolder, and num is the
                // ball number. For example, in zone 2, cellIndex 0 is number 23.
                for ((cellIndex, num) in range.withIndex()) {
                    val tv = alc.getChildAt(cellIndex) as? TextView
                    if (tv == null) continue
                    
                    // The first cell of each zone gets the dark left bar as a zone separator.
                    val darkLeft = (num == range.first)
                    if (hits.contains(num)) {
                        val bgColor: Int = if (zoneIdx < 3) {
                            val isRowHL = rowHighlights.contains(rowIdx to num)
                            val isColHL = colHighlights.contains(rowIdx to num)
                            val hasHL = isRowHL || isColHL
                            
                            // A highlighted red hit uses consecutiveHitColor when one was
                            // supplied. Otherwise it uses the zone's hit color.
                            val currentTextColor = if (hasHL && consecutiveHitColor != null) consecutiveHitColor else hitColorForZone
                            applyUniformText(tv, num.toString(), currentTextColor)
                            if (!useConsecutiveBg) {
                                bgForZone
                            } else {
                                // Both sets give orange, the row set alone gives yellow, the
                                // column set alone gives green, and neither gives the plain zone
                                // fill.
                                when {
                                    isRowHL && isColHL -> COLOR_BOTH_CONSECUTIVE
                                    isRowHL -> COLOR_ROW_CONSECUTIVE
                                    isColHL -> COLOR_COL_CONSECUTIVE
                                    else -> bgForZone
                                }
                            }
                        } else {
                            // Blue hits never consult the highlight sets or the consecutive
                            // colors.
                            applyUniformText(tv, num.toString(), hitColorForZone)
                            bgForZone
                        }
                        tv.background = cellBg(bgColor, darkLeft = darkLeft)
                    } else {
                        if (showMissCount && rowIdx < data.size) {
                            val miss = if (zoneIdx < 3) {
                                // Miss arrays are indexed directly by ball number.
                                if (rowIdx in redMissValues.indices) redMissValues[rowIdx][num] else 0
                            } else {
                                if (rowIdx in blueMissValues.indices) blueMissValues[rowIdx][num] else 0
                            }
                            val missStr = miss.toString()
                            // 遗漏值字号略小弱化
                            val sm = when {
                                // Shorter text keeps more of the base size. With a 30px base, a
                                // miss of 12 is drawn at 21.6px, and 123 at 17.4px.
                                missStr.length == 1 -> 0.85f
                                missStr.length == 2 -> 0.72f
                                else -> 0.58f
                            }
                            // 直接设置文本和颜色，不走applyFooterGridText
                            tv.textScaleX = 1.0f
                            tv.text = missStr
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * sm)
                            tv.setTextColor(colorMissText)
                            // 缩放到与普通号码一致
                            tv.textScaleX = uniformScaleX
                        } else {
                            // With miss counts off, a non-hit cell is left blank. Its background
                            // is still reset below so that a recycled row does not keep an old
                            // highlight.
                            clearCell(tv)
                        }
                        tv.background = cellBg(bgForZone, darkLeft)
                    }
                }
            }
    }

    /**
     * 绑定热/冷统计行
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        highlightRed: IntArray,
        highlightBlue: IntArray,
        highlightBg: Int
    ) {
        // The summary rows share this pale fill for the label cell.
        val specialBg = Color.parseColor("#FFF8E1")

        // Issue Label - 淡黄底灰色边框
        holder.tvIssueNo.apply {
            text = label
            setTextColor(labelColor)
            setTypeface(null, android.graphics.Typeface.NORMAL)
            background = GradientDrawable().apply { setColor(specialBg); setStroke(1, Color.parseColor("#AAAAAA")) }
        }

        // Left: Drawn area - 每一列都加边框
        val leftSpecialData = if (label == "热") drawnHot else drawnCold
        for (i in 0 until DRAWN_COLS) {
            val tv = holder.layoutDrawn.getChildAt(i) as? TextView ?: continue
            val raw = leftSpecialData[i]
            // Only positive counts are shown. A zero or negative count leaves a blank cell on the
            // plain drawn fill.
            if (raw > 0) {
                applyFooterGridText(tv, raw.toString(), colorSpecialText)
                tv.background = cellBg(if (label == "热") colorHotBg else colorColdBg, darkLeft = (i == 0))
            } else {
                clearCell(tv)
                tv.background = cellBg(drawnBg, darkLeft = (i == 0))
            }
        }

        // Right: Matrix Special Rows - 拆分区域分别绑定
        for (zIdx in ZONE_RANGES.indices) {
            val alc = holder.layouts[zIdx]
            val range = ZONE_RANGES[zIdx]
            val bgHL = zoneBgColors[zIdx]
            // The last zone is the blue one, so it reads highlightBlue.
            val isBlue = (zIdx == ZONE_RANGES.size - 1)
            val dataSource = if (isBlue) highlightBlue else highlightRed

            repeat(range.last - range.first + 1) { idx ->
                val num = range.first + idx
                val tv = alc.getChildAt(idx) as? TextView ?: return@repeat
                val darkLeft = (num == range.first)
                // Arrays are indexed by ball number, so index 0 and numbers beyond the array size
                // are never highlighted.
                val isHL = num in 1 until dataSource.size && dataSource[num] > 0
                if (isHL) {
                    // 高亮背景 + 白色粗体数字
                    val drawn = dataSource[num]
                    applyFooterGridText(tv, drawn.toString(), colorSpecialText)
                    tv.background = cellBg(highlightBg, darkLeft = darkLeft)
                } else {
                    // 区域底色 + 灰色 0
                    applyFooterGridText(tv, "0", colorMissText)
                    tv.background = cellBg(bgHL, darkLeft = darkLeft)
                }
            }
        }
    }

    /**
     * 底部冷热行文字：按位数缩小字号，超出格宽时横向压缩
     */
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        // Scale is reset first so that a compression left from an earlier bind does not carry
        // over.
        tv.textScaleX = 1f
        val sizePx = when {
            // Three or more characters drop to 60% and two to 72%, both floored at 6px. A single
            // character keeps the full size.
            text.length >= 3 -> (cellTextSizePx * 0.6f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, android.graphics.Typeface.BOLD)
        // Measures with a bold paint at the chosen size to match the typeface set just above.
        val paint = Paint().apply { textSize = sizePx; typeface = Typeface.DEFAULT_BOLD }
        val textWidth = paint.measureText(text)
        val usable = cellWidthPx * 0.86f
        // Compresses only when the text exceeds 86% of the cell. For example, in a 20px cell the
        // usable width is 17.2px, and text measuring 21.5px gets a scale of 0.8. The
        // positive-width check keeps the divisor from being zero.
        tv.textScaleX = if (textWidth > usable && textWidth > 0f) usable / textWidth else 1f
    }

    /** 号码格统一写法 */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // 先重置，再统一字号
        tv.textScaleX = 1f
        // Every number cell uses the full cell text size with uniformScaleX, so all numbers share
        // one width regardless of their digits.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, android.graphics.Typeface.BOLD)
        // 用统一缩放比：与遗漏值保持一致
        tv.textScaleX = uniformScaleX
    }

    /**
     * Only text, scale and typeface are reset. Color and size are left as they are, because the
     * next apply call sets both.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, android.graphics.Typeface.NORMAL)
    }



    /**
     * Caches the row's containers once. layouts must keep the ZONE_RANGES order, because the bind
     * methods index it by zone number.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutDrawn: LinearLayout = view.findViewById(R.id.layoutDrawn)
        // 红球三区 + 蓝球区
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3),
            view.findViewById<LinearLayout>(R.id.layoutBlueZone)
        )
    }
}

/*
 * Renders a lottery trend table with one row per SSQItem and two footer rows after them, a hot row
 * and then a cold row. Each row has an issue-number column, a seven-cell drawn area and four zone
 * strips. onCreateViewHolder builds the cells once, and the bind methods refill them by child
 * index. Per-row red sets, miss counts and one shared horizontal text scale are computed when the
 * adapter is built. Zone cell counts and weights come from SSQStyle6Activity.ALL_ZONES and
 * ZONE_WEIGHTS, both read at index z + 1 for weights, and so are zoneBgColors and zoneHitColors,
 * which therefore need at least five entries.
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
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.SSQStyle6Activity
import com.example.zoushitu.data.SSQItem

/**
 * rowHighlights and colHighlights are keyed by (row index, ball number), while the two drawn
 * highlight sets are keyed by (row index, drawn column). hotRed and coldRed are indexed by ball
 * number. drawnHot and drawnCold are read at indices 0..6 with no bounds check, so each needs at
 * least seven entries.
 */
class SSQStyle6Adapter(
    private val data: List<SSQItem>,
    private val hotRed: IntArray,
    private val coldRed: IntArray,
    private val rowHighlights: Set<Pair<Int, Int>>,
    private val colHighlights: Set<Pair<Int, Int>>,
    private val drawnRowHighlights: Set<Pair<Int, Int>>,
    private val drawnColHighlights: Set<Pair<Int, Int>>,
    private val drawnHot: IntArray,
    private val drawnCold: IntArray,
    private val cellTextSizePx: Float,   // setTextSize(DIMENSION_PIXELS) 直接传像素
    private val cellWidthPx: Float,      // 单个格子宽度像素（ScaleX对齐目标）
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val zoneBgColors: IntArray,
    private val zoneHitColors: IntArray,
    private val showMissCount: Boolean = false,
    private val consecutiveHitColor: Int? = null,
    private val useConsecutiveBg: Boolean = false
) : RecyclerView.Adapter<SSQStyle6Adapter.ViewHolder>() {

    // 网格与热/冷行配色
    private val colorGrid = Color.parseColor("#CCCCCC")
    /**
     * Fills the one-pixel left strip that cellBg exposes when darkLeft is true, marking the first
     * cell of each block.
     */
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorSpecialText = Color.WHITE
    /**
     * Used for miss counts and for the grey "0" in footer zone cells.
     */
    private val colorMissText = Color.parseColor("#999999")

    // 开奖区配色
    private val drawnBg = Color.parseColor("#FFFFF0")
    /**
     * Column 6 is the last drawn cell and holds the blue ball after the sorted reds; a highlighted
     * cell takes drawnRedColor instead.
     */
    private val drawnBlueColor = Color.parseColor("#1976D2")
    private val drawnBlackColor = Color.parseColor("#1A1A1A")
    private val drawnRedColor = Color.parseColor("#D32F2F")

    companion object {
        // Only createCell uses this border; cellBg replaces that background at bind time with
        // colorGrid.
        private const val COLOR_BORDER = "#CCCCCC"

        // 开奖区7列
        private const val DRAWN_COLS = 7
    }

    // 预计算每行的红球集合
    private val redSets: List<Set<Int>> = data.map { item -> item.red.toSet() }

    // 红球遗漏值：redMissValues[rowIndex][num]，num=1..33
    private val redMissValues: Array<IntArray> = computeRedMiss()

    // 以两位数宽度为基准的统一横向缩放比例
    private val uniformScaleX: Float = run {
        // Measured with the same bold face that applyUniformText sets. For example, if "00"
        // measures 40px and a cell is 30px wide, the target is 29.4px, giving a scale of 0.735,
        // which is then clamped to 0.25..1.5.
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val twoDigitW = p.measureText("00")
        val targetW = cellWidthPx * 0.98f
        (targetW / twoDigitW).coerceIn(0.25f, 1.5f)
    }

    /**
     * Needs redSets to be initialised first, which the declaration order guarantees. A cell is 0
     * when its number is drawn in that row, otherwise the number of rows since it was last drawn,
     * or row + 1 if it has not yet appeared. For example, if 5 is drawn at row 2, row 4 gets 2 and
     * rows 0 and 1 get 1 and 2. Index 0 of each array is unused.
     */
    private fun computeRedMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val result = Array(data.size) { IntArray(34) }
        val lastSeen = IntArray(34) { -1 }
        for (row in data.indices) {
            for (num in 1..33) {
                if (redSets[row].contains(num)) {
                    result[row][num] = 0
                    lastSeen[num] = row
                } else {
                    result[row][num] = if (lastSeen[num] >= 0) row - lastSeen[num] else row + 1
                }
            }
        }
        return result
    }

    // 数据格统一字号（粗体），并按两位数宽度统一横向缩放
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // Recycled cells can still carry the scale left by showMiss or applyFooterGridText, so the
        // scale is reset before text and size change and set again at the end.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * These ids are the same layouts that onCreateViewHolder fills, and layouts[z] lines up with
     * zone index z in the bind methods.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layoutDrawn: LinearLayout = view.findViewById(R.id.layoutDrawn)
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3),
            view.findViewById(R.id.layoutZone4)
        )
    }

    /**
     * Position data.size is the hot footer row and data.size + 1 is the cold footer row.
     */
    override fun getItemCount() = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ssq_trend_style6, parent, false)
        // Every row, footers included, gets the fixed height rowHeightPx.
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        // 期号列尺寸
        val tvIssueNo = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssueNo.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueColumnWidthPx
            weight = 0f
        }
        tvIssueNo.includeFontPadding = false
        tvIssueNo.setPadding(0, 0, 0, 0)
        tvIssueNo.gravity = Gravity.CENTER
        // 期号自动缩放字号，上限约为行高的86%（像素值）
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            tvIssueNo, 6, (rowHeightPx * 0.86f).toInt().coerceAtLeast(10),
            1, TypedValue.COMPLEX_UNIT_PX
        )

        // 预创建开奖区7个格子
        val layoutDrawn = view.findViewById<LinearLayout>(R.id.layoutDrawn)
        (layoutDrawn.layoutParams as LinearLayout.LayoutParams).apply {
            // The drawn area gets weight 7 beside the zone weights, so its share of the row width
            // scales with its seven equal cells.
            width = 0; weight = DRAWN_COLS.toFloat()
        }
        // Clears any children from the inflated layout, so child index equals column index in the
        // bind methods.
        layoutDrawn.removeAllViews()
        repeat(DRAWN_COLS) { layoutDrawn.addView(createCell(parent.context, drawnBg)) }

        // 预创建分区格子
        val zoneLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3),
            view.findViewById(R.id.layoutZone4)
        )
        for (z in 0..3) {
            (zoneLayouts[z].layoutParams as LinearLayout.LayoutParams).apply {
                // ZONE_WEIGHTS is read with the same z + 1 offset as the colour arrays.
                width = 0; weight = SSQStyle6Activity.ZONE_WEIGHTS[z + 1]
            }
            zoneLayouts[z].removeAllViews()
            // One cell is created per number in the zone, so child i always matches nums[i] when
            // binding.
            repeat(SSQStyle6Activity.ALL_ZONES[z].size) {
                zoneLayouts[z].addView(createCell(parent.context, zoneBgColors[z + 1]))
            }
        }

        return ViewHolder(view)
    }

    /**
     * Zero width with weight 1 splits the parent width evenly among its cells.
     */
    private fun createCell(context: Context, bgColor: Int): TextView =
        TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = GradientDrawable().apply {
                setColor(bgColor); setStroke(1, Color.parseColor(COLOR_BORDER))
            }
        }

    /**
     * With darkLeft, the base layer is inset one pixel from the left over a dark fill, leaving a
     * 1px dark strip on the left edge.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val base = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (!darkLeft) return base
        val darkBg = GradientDrawable().apply { setColor(colorGridDark) }
        val ld = LayerDrawable(arrayOf(darkBg, base))
        ld.setLayerInset(0, 0, 0, 0, 0)
        ld.setLayerInset(1, 1, 0, 0, 0)
        return ld
    }

    /**
     * Data rows use their own position as the row index into redSets, redMissValues and the
     * highlight sets.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel,
                hotRed, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel,
                coldRed, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: SSQItem, rowIdx: Int) {
        // 期号列：取后3位并去掉前导0
        holder.tvIssueNo.text = item.issue.takeLast(3).trimStart('0').ifEmpty { "0" }
        holder.tvIssueNo.setTextColor(Color.parseColor("#333333"))
        holder.tvIssueNo.background = GradientDrawable().apply {
            setColor(Color.WHITE); setStroke(1, Color.parseColor("#AAAAAA"))
        }

        // 开奖区7格
        val drawn = item.red.sorted() + item.blue
        for (col in 0 until DRAWN_COLS) {
            val itemV = holder.layoutDrawn.getChildAt(col) as? TextView ?: continue
            val v = drawn.getOrNull(col) ?: continue
            // A cell is highlighted if either drawn set contains the pair, and a highlight
            // overrides the blue colour of column 6.
            val isDrawnHL = drawnRowHighlights.contains(rowIdx to col)
                    || drawnColHighlights.contains(rowIdx to col)
            val tc = when {
                isDrawnHL -> drawnRedColor
                col == 6  -> drawnBlueColor
                else      -> drawnBlackColor
            }
            applyUniformText(itemV, v.toString(), tc)
            itemV.background = cellBg(drawnBg, col == 0)  // col==0左侧深色
        }

        // 分区格子
        val redSet = redSets[rowIdx]
        for (z in 0..3) {
            val layout = holder.layouts[z]; val nums = SSQStyle6Activity.ALL_ZONES[z]
            val bgZone = zoneBgColors[z + 1]; val hitColor = zoneHitColors[z + 1]
            for (i in nums.indices) {
                val num = nums[i]
                val cell = layout.getChildAt(i) as? TextView ?: continue
                val isLeft = (i == 0)  // i==0是每区第一格，左侧深色
                // A hit shows the number itself in bold, coloured by zone.
                if (num in redSet) {
                    val isRowHL = rowHighlights.contains(rowIdx to num)
                    val isColHL = colHighlights.contains(rowIdx to num)
                    val isHLAny = isRowHL || isColHL
                    // 高亮命中时优先使用连号颜色
                    val finalHitColor = if (isHLAny && consecutiveHitColor != null) consecutiveHitColor else hitColor
                    applyUniformText(cell, num.toString(), finalHitColor)
                    cell.background = cellBg(bgZone, isLeft)
                } else if (showMissCount && rowIdx < data.size) {
                    // Falls back to 0 when the precomputed table has no row at this index.
                    val v = if (rowIdx < redMissValues.size) redMissValues[rowIdx][num] else 0
                    showMiss(cell, v, bgZone, isLeft)
                } else {
                    // clearCell resets only text, scale and typeface, so the background is set
                    // here.
                    clearCell(cell)
                    cell.background = cellBg(bgZone, isLeft)
                }
            }
        }
    }

    private fun bindSpecialRow(holder: ViewHolder, label: String, labelColor: Int,
                                highlightRed: IntArray, highlightBg: Int) {
        // Footer rows share the issue column style with data rows but show a label and a pale
        // fill.
        val bgSpecialRow = Color.parseColor("#FFF8E1")
        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextColor(labelColor)
        holder.tvIssueNo.setTypeface(null, Typeface.NORMAL)
        holder.tvIssueNo.background = GradientDrawable().apply {
            setColor(bgSpecialRow); setStroke(1, Color.parseColor("#AAAAAA"))
        }
        // The label text also selects both the drawn-area data and its fill colour.
        val hotColdArr = if (label == "热") drawnHot else drawnCold
        for (col in 0 until DRAWN_COLS) {
            val cell = holder.layoutDrawn.getChildAt(col) as? TextView ?: continue
            val v = hotColdArr[col]
            // Positive counts show in white on the hot or cold fill; zero or negative values leave
            // the drawn cell blank.
            if (v > 0) {
                applyFooterGridText(cell, v.toString(), colorSpecialText)
                cell.background = cellBg(
                    if (label == "热") colorHotBg else colorColdBg, col == 0
                )
            } else {
                clearCell(cell)
                cell.background = cellBg(drawnBg, col == 0)
            }
        }
        for (z in 0..3) {
            val layout = holder.layouts[z]; val nums = SSQStyle6Activity.ALL_ZONES[z]
            val bgZone = zoneBgColors[z + 1]
            for (i in nums.indices) {
                val num = nums[i]
                val cell = layout.getChildAt(i) as? TextView ?: continue
                val isLean = (i == 0)
                // Numbers outside 1 until highlightRed.size read as 0 and show a grey "0" on the
                // zone fill.
                val v = if (num in 1 until highlightRed.size) highlightRed[num] else 0
                if (v > 0) {
                    applyFooterGridText(cell, v.toString(), colorSpecialText)
                    cell.background = cellBg(highlightBg, isLean)
                } else {
                    applyFooterGridText(cell, "0", colorMissText)
                    cell.background = cellBg(bgZone, isLean)
                }
            }
        }
    }

    private fun showMiss(tv: TextView, miss: Int, bgColor: Int, darkLeft: Boolean) {
        val s = miss.toString()
        // With cellTextSizePx 30, "7" is drawn at 25.5px, "12" at 21.6px and "105" at 17.4px, and
        // all keep the shared uniformScaleX.
        val sc = when (s.length) { 1 -> 0.85f; 2 -> 0.72f; else -> 0.58f }
        tv.textScaleX = 1f
        tv.text = s
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * sc)
        tv.setTextColor(colorMissText)
        tv.textScaleX = uniformScaleX
        tv.setTypeface(null, Typeface.NORMAL)
        tv.background = cellBg(bgColor, darkLeft)
    }

    /** 按字符数缩小字号，文字仍超出 cellWidthPx 的86%时再用 ScaleX 压缩 */
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // 按字符数缩小字号
        val fixSz = when {
            // With cellTextSizePx 30, three or more characters give 18px and two give 21.6px,
            // never below 6px.
            text.length >= 3 -> (cellTextSizePx * 0.60f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else             -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fixSz)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val targetW = cellWidthPx * 0.86f
        val tp = Paint().apply { textSize = fixSz; typeface = Typeface.DEFAULT_BOLD }
        val natW = tp.measureText(text)
        // The scale only ever shrinks text: with a natural width of 40px and a 30px cell, the
        // target is 25.8px, giving 0.645.
        tv.textScaleX = if (natW > targetW && natW > 0f) targetW / natW else 1f
    }

    /**
     * The background and text colour are left to the caller, and text size is reset on the next
     * apply call.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
    }
}

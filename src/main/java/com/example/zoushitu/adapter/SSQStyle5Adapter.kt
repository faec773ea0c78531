/*
 * Renders a lottery trend chart as RecyclerView rows: one row per SSQItem, then a "热" row and a
 * "冷" row built from the supplied count arrays. At construction it precomputes per-row ball sets
 * and per-number miss counts, so binding only looks values up. onCreateViewHolder fills four red
 * zones and one 16-cell blue zone with weighted TextView cells, and the bind methods reach those
 * cells by child index, so cell order must match the ALL_ZONES order. Every text path resets
 * textScaleX before applying a new value, because reused holders keep the previous row's scaling.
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

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.activity.SSQStyle5Activity
import com.example.zoushitu.data.SSQItem

/**
 * 双色球走势图适配器 - 第五套样式：数据行之后依次追加“热”、“冷”两行统计。
 */
class SSQStyle5Adapter(
    private val data: List<SSQItem>,
    // 底部统计（热 / 冷）
    private val hotRed: IntArray,
    private val coldRed: IntArray,
    private val hotBlue: IntArray,
    private val coldBlue: IntArray,
    // 连续命中高亮
    private val rowHighlights: Set<Pair<Int, Int>>,
    private val colHighlights: Set<Pair<Int, Int>>,
    // 单元格尺寸（像素）
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    // 每区独立的背景/命中色
    private val zoneBgColors: IntArray,    // 5 区独立背景色
    private val zoneHitColors: IntArray,   // 5 区独立命中色
    private val showMissCount: Boolean = false,       // 是否显示未中次数（剔除本期真中）
    private val consecutiveHitColor: Int? = null,     // 连续中奖高亮文字色（null时用默认zoneHitColor）
    private val useConsecutiveBg: Boolean = false
) : RecyclerView.Adapter<SSQStyle5Adapter.ViewHolder>() {

    // ───────────────────────── 颜色常量 ─────────────────────────
    private val colorGrid = Color.parseColor(COLOR_BORDER)
    /**
     * Dark fill used only as the bottom layer in cellBg, where it shows as the left divider line
     * of each zone.
     */
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    /**
     * Serves as the text colour on non-zero footer cells and also as the fill of zero-count blue
     * footer cells.
     */
    private val colorSpecialText = Color.WHITE
    // 未中次数及特殊行（热/冷）中显示"0"的文字色
    private val colorMissText = Color.parseColor("#999999")

    // 未中次数：本期中奖为0，否则为距上次出现的期数
    private val redSets: List<Set<Int>> = data.map { it.red.toSet() }
    /**
     * Index-aligned with data, and declared before the miss arrays because Kotlin runs property
     * initializers in order; computeRedMiss and computeBlueMiss read these sets and would see null
     * if they ran first.
     */
    private val blueSets: List<Set<Int>> = data.map { it.blue.toSet() }

    // 红球未中次数数组（0表示中奖，>0表示未中次数）
    private val redMissValues: Array<IntArray> = computeRedMiss()
    // 蓝区未中次数数组（索引 0 未使用）
    private val blueMissValues: Array<IntArray> = computeBlueMiss()

    /**
     * Walks rows in list order and tracks the last row index where each number appeared. A hit
     * stores 0; a miss stores the distance to that earlier hit, or i + 1 if the number has not
     * appeared yet. Example: number 5 is hit only at row 2, so rows 0..4 get 1, 2, 0, 1, 2.
     */
    private fun computeRedMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        // Width 34 lets ball numbers 1..33 index directly, leaving slot 0 unused.
        val miss = Array(data.size) { IntArray(34) }          // 1..33
        val lastHit = IntArray(34) { -1 }                     // 上一次出现的索引，-1表示从未出现
        for (i in data.indices) {
            for (n in 1..33) {
                if (n in redSets[i]) {
                    miss[i][n] = 0
                    lastHit[n] = i
                } else {
                    miss[i][n] = if (lastHit[n] >= 0) i - lastHit[n] else i + 1
                }
            }
        }
        return miss
    }

    /**
     * Same algorithm as computeRedMiss, applied to blue numbers 1..16.
     */
    private fun computeBlueMiss(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val miss = Array(data.size) { IntArray(17) }           // 1..16
        val lastHit = IntArray(17) { -1 }
        for (i in data.indices) {
            for (n in 1..16) {
                if (n in blueSets[i]) {
                    miss[i][n] = 0
                    lastHit[n] = i
                } else {
                    miss[i][n] = if (lastHit[n] >= 0) i - lastHit[n] else i + 1
                }
            }
        }
        return miss
    }

    // 能放下 "00" 的缩放比例，所有格子统一用同一个 textScaleX
    private val uniformScaleX: Float = run {
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val twoDigitW = p.measureText("00")
        val targetW = cellWidthPx * 0.98f
        (targetW / twoDigitW).coerceIn(0.25f, 1.5f)
    }

    /**
     * Positions 0 until data.size are data rows, data.size is the hot row and data.size + 1 is the
     * cold row; onBindViewHolder relies on this layout.
     */
    override fun getItemCount(): Int = data.size + 2  // 数据行 + 热 + 冷

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ssq_trend_style5, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        // 期号列：固定像素宽度 + 上下左右无内边距 + 居中
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            // The cast assumes the issue TextView's parent in the inflated layout is a
            // LinearLayout; weight 0 makes the fixed pixel width take effect.
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueColumnWidthPx
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // The autosize range runs from 6px up to 86% of the row height, and never below 10px.
            // Example: rowHeightPx 30 gives a maximum of 25px.
            gravity = android.view.Gravity.CENTER
            // 文字尺寸按行高自适应
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, (rowHeightPx * 0.86f).toInt().coerceAtLeast(10), 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }

        // 各区容器：layout_weight 决定格数占比
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3),
            view.findViewById<LinearLayout>(R.id.layoutZone4),
            view.findViewById<LinearLayout>(R.id.layoutBlueZone)
        )
        // Each red zone's share of the row comes from ZONE_WEIGHTS, and its cell count comes from
        // ALL_ZONES. removeAllViews discards any children the layout XML may have declared, so
        // child index equals the array index.
        for (zi in 0..3) {
            layouts[zi].apply {
                layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                    width = 0
                    weight = SSQStyle5Activity.ZONE_WEIGHTS[zi]
                }
                removeAllViews()
                val count = SSQStyle5Activity.ALL_ZONES[zi].size
                repeat(count) { addView(createCell(parent.context, zoneBgColors[zi])) }
            }
        }
        // 蓝区 16 格
        layouts[4].apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                // A weight of 16 equals the blue cell count, the same cells-to-weight relation the
                // red zones get if ZONE_WEIGHTS matches their sizes.
                weight = 16f
            }
            removeAllViews()
            repeat(16) { addView(createCell(parent.context, zoneBgColors[4])) }
        }

        return ViewHolder(view)
    }

    /**
     * 统一创建格子：带边框的纯色背景，所有列（含数据行、特殊行）通用。
     * 硬性属性：LinearLayout.LayoutParams(width=0, weight=1.0f)
     */
    private fun createCell(context: Context, bgColor: Int): TextView {
        // The background set here is only the initial look; every bind path replaces it with a
        // drawable from cellBg.
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
            gravity = android.view.Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            val normalBg = GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, Color.parseColor(COLOR_BORDER))
            }
            background = normalBg
        }
    }

    /**
     * 统一生成格子 Drawable。每个格子都带 1px 浅灰边框；
     * 区内最左格用双层堆栈（第0层深灰、第1层主色），主色层左侧缩进 1px，露出深灰左边线。
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // Builds fresh drawables on every call, so cells never share a mutable GradientDrawable.
        val normal = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return normal
        val dark = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        // Layer 0 fills the whole cell with dark grey; layer 1 starts 1px in from the left, which
        // leaves a 1px dark strip as the zone's left border.
        return LayerDrawable(arrayOf(dark, normal)).apply {
            // 深灰层：四边撑满
            setLayerInset(0, 0, 0, 0, 0)
            // 颜色层：左侧缩进 1px，底层深灰作为 1px 左边线
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * Chooses the binding from the position scheme defined in getItemCount.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotRed, hotBlue, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldRed, coldBlue, colorColdBg)
        }
    }

    /**
     * For each cell, picks one of three states in this order: hit number, miss count (only when
     * showMissCount is set), or blank. Each state also reassigns the background, so no state from
     * a recycled row remains.
     */
    private fun bindDataRow(holder: ViewHolder, item: SSQItem, rowIdx: Int) {
        // 期号：取末3位并去掉前导0，重置文字色与背景
        holder.tvIssueNo.apply {
            // Example: "058" becomes "58"; "000" trims to an empty string, which is then shown as
            // "0".
            val displayNum = item.issue.takeLast(3).trimStart('0')
            text = if (displayNum.isEmpty()) "0" else displayNum
            // Resets colour and background, which bindSpecialRow changes for the label column.
            setTextColor(Color.parseColor("#333333"))
            val bg = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            background = bg
        }

        val redSet = redSets[rowIdx]
        val blueSet = blueSets[rowIdx]

        // 红球 4 区
        for (zi in 0..3) {
            val layout = holder.layouts[zi]
            val nums = SSQStyle5Activity.ALL_ZONES[zi]
            val bgColor = zoneBgColors[zi]
            val hitColor = zoneHitColors[zi]
            for (arrIdx in nums.indices) {
                val num = nums[arrIdx]
                val cell = layout.getChildAt(arrIdx) as? TextView ?: continue
                val isLeft = arrIdx == 0
                if (num in redSet) {
                    // 命中：判断是否需要连续中奖高亮
                    val hasRowHL = (rowIdx to num) in rowHighlights
                    val hasColHL = (rowIdx to num) in colHighlights
                    val needHL = hasRowHL || hasColHL
                    // 颜色高亮模式：使用专属连续中奖颜色（外部传入）
                    val hitColorFinal = if (needHL && consecutiveHitColor != null) consecutiveHitColor else hitColor
                    applyUniformText(cell, num.toString(), hitColorFinal)
                    cell.background = cellBg(bgColor, isLeft)
                } else if (showMissCount && rowIdx < data.size) {
                    // The size check falls back to 0 if the miss arrays are shorter than expected.
                    val missVal = if (rowIdx < redMissValues.size) redMissValues[rowIdx][num] else 0
                    showMiss(cell, missVal, bgColor, isLeft)
                } else {
                    clearCell(cell)
                    cell.background = cellBg(bgColor, isLeft)
                }
            }
        }

        // 蓝区 16 格
        val blueLayout = holder.layouts[4]
        for (blueNum in 1..16) {
            val idx = blueNum - 1
            val cell = blueLayout.getChildAt(idx) as? TextView ?: continue
            val isLeft = blueNum == 1
            val bgColorBlue = zoneBgColors[4]
            if (blueNum in blueSet) {
                // Blue keys are offset by 100 in colHighlights, so blue number 1 is looked up as
                // 101 and cannot collide with red numbers 1..33. rowHighlights is not consulted
                // for blue.
                val needCHL = (rowIdx to (blueNum + 100)) in colHighlights
                val blueHitFinal = if (needCHL && consecutiveHitColor != null) consecutiveHitColor else zoneHitColors[4]
                applyUniformText(cell, blueNum.toString(), blueHitFinal)
                cell.background = cellBg(bgColorBlue, isLeft)
            } else if (showMissCount && rowIdx < data.size) {
                val missVal = if (rowIdx < blueMissValues.size) blueMissValues[rowIdx][blueNum] else 0
                showMiss(cell, missVal, bgColorBlue, isLeft)
            } else {
                clearCell(cell)
                cell.background = cellBg(bgColorBlue, isLeft)
            }
        }
    }

    /**
     * 特殊行（热 / 冷）：标签用指定颜色、常规字体，格子内显示 highlightRed/Blue 中对应号码的数值。
     * 数值大于 0 的格子用 highlightBg 着色，否则显示灰色 "0"。
     */
    private fun bindSpecialRow(
        holder: ViewHolder,
        label: String,
        labelColor: Int,
        highlightRed: IntArray,
        highlightBlue: IntArray,
        highlightBg: Int
    ) {
        // Fill for the label column on both footer rows.
        val specialBg = Color.parseColor("#FFF8E1")  // 头列专属淡暖色背景

        // 标签：淡暖色背景 + 灰色细边框
        holder.tvIssueNo.apply {
            text = label
            setTextColor(labelColor)
            // Only the label's typeface is set to normal here; bindDataRow never resets the label
            // typeface, so whatever style a recycled view has stays in place there.
            setTypeface(null, Typeface.NORMAL)
            val bg = GradientDrawable().apply {
                setColor(specialBg)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            background = bg
        }

        // 红球 4 区
        for (zi in 0..3) {
            val layout = holder.layouts[zi]
            val nums = SSQStyle5Activity.ALL_ZONES[zi]
            val bgColor = zoneBgColors[zi]
            for (arrIdx in nums.indices) {
                val num = nums[arrIdx]
                val cell = layout.getChildAt(arrIdx) as? TextView ?: continue
                val isLeft = arrIdx == 0
                // The count arrays are indexed by ball number. Numbers outside 1 until size,
                // including arrays shorter than 34, show as 0.
                val count = if (num in 1 until highlightRed.size) highlightRed[num] else 0
                if (count > 0) {
                    applyFooterGridText(cell, count.toString(), colorSpecialText)
                    cell.background = cellBg(highlightBg, isLeft)
                } else {
                    applyFooterGridText(cell, "0", colorMissText)
                    cell.background = cellBg(bgColor, isLeft)
                }
            }
        }

        // 蓝区 16 格
        val blueLayout = holder.layouts[4]
        for (blueNum in 1..16) {
            val idx = blueNum - 1
            val cell = blueLayout.getChildAt(idx) as? TextView ?: continue
            val isLeft = blueNum == 1
            // Index rule as for red: highlightBlue[n] holds the count for blue number n, and
            // out-of-range numbers read as 0.
            val count = if (blueNum in 1 until highlightBlue.size) highlightBlue[blueNum] else 0
            if (count > 0) {
                applyFooterGridText(cell, count.toString(), colorSpecialText)
                cell.background = cellBg(highlightBg, isLeft)
            } else {
                applyFooterGridText(cell, "0", colorMissText)
                // Zero-count blue cells are filled with colorSpecialText, while zero-count red
                // cells keep their zone background.
                cell.background = cellBg(colorSpecialText, isLeft)
            }
        }
    }

    /**
     * 单格未中数字（剔除本期真中的格子）：
     * - 位数越多字号越小（1位 0.85、2位 0.72、其余 0.58 倍）
     * - textScaleX 先复位 1.0f 防 ViewHolder 复用污染，再统一设为 uniformScaleX；字号以 px 为单位
     */
    private fun showMiss(tv: TextView, miss: Int, bgColor: Int, isLeftBorderCell: Boolean) {
        // Digit count picks the font size factor, then uniformScaleX compresses the text
        // horizontally. Example: cellTextSizePx 30 and a miss of 12 give a 21.6px font.
        val text = miss.toString()
        val xScale = when {
            text.length == 1 -> 0.85f
            text.length == 2 -> 0.72f
            else -> 0.58f
        }
        // Resetting first keeps a scale left from an earlier bind out of this layout pass.
        tv.textScaleX = 1.0f
        tv.text = text
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * xScale)
        tv.setTextColor(colorMissText)
        tv.textScaleX = uniformScaleX
        tv.background = cellBg(bgColor, isLeftBorderCell)
    }

    /**
     * 底部热/冷格子文字：
     * - 1 位数字：用 cellTextSizePx，跟数据行一致
     * - 2 位 / 3 位及以上：字号缩小为 0.72 / 0.60 倍（不小于 6px）
     * - 文字超出格宽 86% 时再横向压缩
     */
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        // Shrinks the font for longer counts, then compresses horizontally only if the measured
        // width still exceeds 86% of the cell. Example: cellWidthPx 20 with "125" at 18px
        // measuring 25px gives 17.2 / 25 = 0.688.
        tv.textScaleX = 1.0f
        val sizePx = when {
            text.length >= 3 -> (cellTextSizePx * 0.60f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else             -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // The measuring Paint mirrors the TextView's size and bold face, so the computed ratio
        // matches what the cell draws.
        val p = Paint().apply { textSize = sizePx; typeface = Typeface.DEFAULT_BOLD }
        val needScale = p.measureText(text) > cellWidthPx * 0.86f
        tv.textScaleX = if (needScale && p.measureText(text) > 0)
            cellWidthPx * 0.86f / p.measureText(text) else 1.0f
    }

    /**
     * Used for hit numbers at full text size. Sharing uniformScaleX gives one-digit and two-digit
     * balls the same horizontal compression.
     */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // 所有文字都用同一个 textScaleX（由 "00" 决定），先复位再设置
        tv.textScaleX = 1.0f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Size and colour are left as they are; every later display path sets both before showing
     * text.
     */
    private fun clearCell(tv: TextView) {
        // 清空文字，并复位横向缩放与字体
        tv.text = ""
        tv.textScaleX = 1.0f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Looks up the same ids in the same order as onCreateViewHolder, so layouts[0..3] are the red
     * zones and layouts[4] is the blue zone.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3),
            view.findViewById(R.id.layoutZone4),
            view.findViewById(R.id.layoutBlueZone)
        )
    }

    companion object {
        /**
         * Shared by createCell and colorGrid, so initial and rebound cells have the same border
         * colour.
         */
        private const val COLOR_BORDER = "#CCCCCC"
    }
}

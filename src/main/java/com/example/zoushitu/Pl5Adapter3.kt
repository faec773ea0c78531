/*
 * Drives a RecyclerView trend table with one row per PlData draw followed by a hot row and a cold
 * row. At construction it precomputes two tables over all draws: a miss map (how many draws since
 * each digit last appeared at each of five positions) and per-position digit frequencies. It also
 * measures one horizontal text scale for hit digits. onCreateViewHolder fixes the column widths
 * and builds ten digit cells inside each of the five position layouts. onBindViewHolder then fills
 * the same cells either as a draw row or as a summary row, rebuilding the cell backgrounds on each
 * bind.
 */
package com.example.zoushitu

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

import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * 排列五走势表 Adapter：每期数据一行，末尾追加「热」「冷」两行
 *
 * ★ 0~9数字格类型逻辑：
 *   hit        = 命中格，显示数字；该号码在本期重复时前景色为正红 #D32F2F
 *   其他         → 遗漏值（showMissCount）或空白
 *
 * ★ 第二列开奖号码：开奖号码重复时，重复号显示为正红 #D32F2F
 *
 * ★ 列布局：
 *   期数(issueColumnWidthPx) | 开奖号码(lotteryNumTotalWidthPx) | 万~个(各1份) | 和值(sumSpanColumnWidthPx) | 跨间(sumSpanColumnWidthPx)
 *
 * ★ 和值列、跨间列：和之值、跨之值 拆分为两列显示
 *
 * ★ 行分界：index data.size = 热，index data.size + 1 = 冷
 *
 * ★ bindSpecialRow：热/冷行只显示统计值（热=各位数字出现次数，冷=最后一期的遗漏值）
 *
 * ★ 小TextView 需保留透明 GradientDrawable 作为 foreground（否则边框消失）
 */
class Pl5Adapter3(
    private val data: List<PlData>,
    private val hotDigits: IntArray,
    private val coldDigits: IntArray,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val lotteryNumTotalWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<Pl5Adapter3.ViewHolder>() {

    companion object {
        private const val TAG = "Pl5Adapter3"
        /**
         * Indexed by position 0..4. The first three positions are white and the last two pale
         * yellow, so five entries must match the five position layouts.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#FFF8E1"),
            Color.parseColor("#FFF8E1")
        )
    }

    // ★★★ 颜色常量 ★★★
    private val colorDigitDefault   = Color.BLACK
    /**
     * Used only when a digit occurs more than once in the same draw. colorNumDuplicate does the
     * same job for the lottery-number column.
     */
    private val colorDigitDuplicate  = Color.parseColor("#D32F2F")
    private val colorNumNormal      = Color.BLACK
    private val colorNumDuplicate   = Color.parseColor("#D32F2F")
    private val colorHotBg          = Color.parseColor("#FF6D00")
    private val colorColdBg         = Color.parseColor("#0288D1")
    private val colorHotLabel       = Color.parseColor("#D32F2F")
    private val colorColdLabel      = Color.parseColor("#1976D2")
    private val colorHotColdText    = Color.WHITE
    /**
     * colorGrid is the 1px stroke drawn by cellBg and by the number-cell foregrounds.
     * colorGridDark is the under-layer that cellBg exposes as a left divider.
     */
    private val colorGrid           = Color.parseColor("#CCCCCC")
    private val colorGridDark       = Color.parseColor("#333333")

    /**
     * Indexed as [row][position][digit]. Property initializers run in declaration order, and this
     * one only reads data, so it is ready before the init block. With no data it is an empty
     * array.
     */
    private val missMap: Array<Array<IntArray>> = computeMissMap()

    private var uniformScaleX: Float = 1f

    /**
     * Example: if a bold "0" measures 10px and cells are 12px wide, the target is 11.4px, giving a
     * scale of 1.14. The result is clamped to 0.3..2.0.
     */
    init {
        // 命中格统一横向缩放：让单个粗体数字约占格宽的95%
        val p = Paint()
        p.textSize = cellTextSizePx
        p.typeface = Typeface.DEFAULT_BOLD
        val singleDigitW = p.measureText("0")
        val targetW = cellWidthPx * 0.95f
        uniformScaleX = (targetW / singleDigitW).coerceIn(0.3f, 2.0f)
    }

    // ★ 预计算每个位置各数字的出现次数（基于所有数据）
    private val posFreq: Array<IntArray> = run {
        // freq[pos][d] is the number of draws whose digit at pos equals d, counted over every row.
        // It assumes each numbers array has at least five entries. Only the hot row reads it.
        val freq = Array(5) { IntArray(10) }
        for (pos in 0 until 5) for (d in 0..9)
            freq[pos][d] = data.count { it.numbers[pos] == d }
        freq
    }

    /**
     * lastSeen holds the last row where each digit hit each position, and -1 means not yet seen. A
     * hit stores 0. Otherwise the value is the distance to the last hit, or row+1 if the digit
     * never hit. Example: digit 3 hits position 0 at row 2, so at row 5 its miss is 3. A digit
     * unseen through row 4 gets 5 there.
     */
    private fun computeMissMap(): Array<Array<IntArray>> {
        if (data.isEmpty()) return emptyArray()
        val result = Array(data.size) { Array(5) { IntArray(10) } }
        val lastSeen = Array(5) { IntArray(10) { -1 } }
        for (row in data.indices) {
            for (col in 0 until 5) {
                val hitDigit = data[row].numbers[col]
                for (digit in 0..9) {
                    if (digit == hitDigit) {
                        result[row][col][digit] = 0
                        lastSeen[col][digit] = row
                    } else {
                        result[row][col][digit] = if (lastSeen[col][digit] >= 0)
                            row - lastSeen[col][digit] else row + 1
                    }
                }
            }
        }
        return result
    }

    /**
     * Each number must be 0..9, or the index overflows. Example: 3,3,7,1,0 gives counts[3]=2,
     * which marks both 3s as duplicates.
     */
    private fun digitCounts(numbers: IntArray): IntArray {
        val counts = IntArray(10)
        for (n in numbers) counts[n]++
        return counts
    }

    /**
     * A non-first cell gets a plain fill with a 1px grey stroke. A first cell stacks that fill
     * over a dark fill inset 1px from the left, so a dark 1px strip shows at the left edge. A new
     * drawable is built on each call, so cells never share drawable state.
     */
    private fun cellBg(bgColor: Int, isFirst: Boolean = false): Drawable {
        val main = GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, colorGrid)
        }
        if (!isFirst) return main
        val dark = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf<Drawable>(dark, main)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * The two extra rows are the hot and cold rows. With empty data the count is 2 and only
     * summary rows are shown.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl5_row3, parent, false)
        // Forces every row to rowHeightPx regardless of the inflated layout height.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        // ★ 设置列宽度
        (view.findViewById<TextView>(R.id.tvIssueNo).layoutParams as LinearLayout.LayoutParams).apply {
            // Fixed columns get weight 0 so they keep exact pixel widths. The five position
            // layouts below use width 0 and weight 1 to split the remaining width equally.
            width = issueColumnWidthPx; weight = 0f
        }
        (view.findViewById<LinearLayout>(R.id.layoutLotteryNums).layoutParams as LinearLayout.LayoutParams).apply {
            width = lotteryNumTotalWidthPx; weight = 0f
        }
        (view.findViewById<TextView>(R.id.tvSum).layoutParams as LinearLayout.LayoutParams).apply {
            width = sumSpanColumnWidthPx; weight = 0f
        }
        (view.findViewById<TextView>(R.id.tvSpan).layoutParams as LinearLayout.LayoutParams).apply {
            width = sumSpanColumnWidthPx; weight = 0f
        }

        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            // Removing font padding and view padding keeps the text vertically centred within
            // short fixed row heights.
            setIncludeFontPadding(false); setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSum).apply {
            setIncludeFontPadding(false); setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            setIncludeFontPadding(false); setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }

        val ctx = parent.context
        val posIds = arrayOf(
            R.id.layoutWan, R.id.layoutQian, R.id.layoutBai,
            R.id.layoutShi, R.id.layoutGe
        )
        for (posId in posIds) {
            val layout = view.findViewById<LinearLayout>(posId)
            (layout.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
            // Clearing the layout first keeps exactly ten children. Child index equals digit,
            // which binding relies on through getChildAt(digit).
            layout.removeAllViews()
            for (d in 0 until 10) layout.addView(createCell(ctx))
        }
        return ViewHolder(view)
    }

    /**
     * Each cell has equal weight, so the ten cells split the position layout's width evenly.
     */
    private fun createCell(context: Context) = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER
        maxLines = 1; setSingleLine(true)
        includeFontPadding = false; setPadding(0, 0, 0, 0)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions below data.size are draw rows, data.size is the hot row, and data.size+1 is
        // the cold row.
        when {
            position < data.size    -> bindDataRow(holder, position, data[position])
            position == data.size   -> bindSpecialRow(holder, "热", colorHotLabel, hotDigits, colorHotBg, true)
            else                    -> bindSpecialRow(holder, "冷", colorColdLabel, coldDigits, colorColdBg, false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, adapterPos: Int, item: PlData) {
        val density = holder.itemView.context.resources.displayMetrics.density
        // One dp smaller than the cell text, with a floor of 6px. Example: 14px at density 2 gives
        // 12px.
        val issueFixedSizePx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)
        val numbers  = item.numbers
        val counts = digitCounts(numbers)

        // ★ 期数列（第1列）：白底，期数只显示末2位（去掉前导0），深灰文字，灰框前景
        holder.tvIssueNo.apply {
            // Example: "2024087" becomes "87". "100" becomes "00", which trims to an empty string
            // and then shows "0".
            val last2 = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
            fitText(this, last2, Color.parseColor("#333333"), issueFixedSizePx, issueColumnWidthPx)
            setBackgroundColor(Color.WHITE)
            // The grey frame is drawn as a transparent foreground, so it stays visible over the
            // white background set above.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        val numFontSize = cellTextSizePx * 0.85f
        for (i in 0 until 5) {
            val num = numbers[i]
            // ★ 重复格（重复2次以上）前景色=#D32F2F
            val color = when {
                // Both copies of a repeated number turn red, using the counts computed from the
                // whole draw.
                counts[num] > 1 -> colorNumDuplicate
                else -> colorNumNormal
            }
            holder.tvNums[i].apply {
                text = "$num"; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_PX, numFontSize)
                setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
                setIncludeFontPadding(false); background = null
                // ★ 开奖号码列数字格：加灰框（foreground方式）
                setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, colorGrid) })
            }
        }

        for (pos in 0 until 5) {
            val posLayout = holder.layouts[pos]
            val number    = numbers[pos]
            val bgColor   = POSITION_BG_COLORS[pos]

            for (digit in 0 until 10) {
                // Children that are not TextViews are skipped. Every cell built by createCell is a
                // TextView.
                val tv = posLayout.getChildAt(digit) as? TextView ?: continue
                val isFirst = (digit == 0)

                // ★ 命中格（hit）：该号码在本期重复时用正红 #D32F2F
                if (digit == number) {
                    val textColor = if (counts[number] > 1)
                        colorDigitDuplicate   // ★ #D32F2F
                    else
                        colorDigitDefault

                    // Resetting the scale before setting size and text clears any leftover scale
                    // from miss or count text on a recycled cell. The final uniform scale is
                    // applied after.
                    tv.textScaleX = 1f
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    tv.text = "$digit"
                    tv.setTextColor(textColor)
                    tv.setTypeface(null, Typeface.BOLD)

                    tv.textScaleX = uniformScaleX
                    // Hit cells carry the tag "hit". Every non-hit and summary cell resets the tag
                    // to null.
                    tv.tag = "hit"

                    // hit 背景：按位置上色（白/黄），0位格加深色分隔Layer
                    val bg = cellBg(bgColor, isFirst)
                    tv.background = bg
                    continue
                }

                // ★ 非命中格：显示遗漏值或留空
                if (showMissCount && adapterPos < missMap.size) {
                    val missVal = missMap[adapterPos][pos][digit]
                    val missStr = "$missVal"
                    // Longer miss values use smaller text. Example: a miss of 12 is two
                    // characters, so the text is 0.50 of the cell size.
                    val scaleRatio = when (missStr.length) {
                        1 -> 0.68f; 2 -> 0.50f; 3 -> 0.38f; else -> 0.30f
                    }
                    tv.text = missStr
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * scaleRatio)
                    tv.setTextColor(Color.parseColor("#CCCCCC"))
                    tv.setTypeface(null, Typeface.NORMAL); tv.textScaleX = 1f
                } else {
                    tv.text = ""; tv.textScaleX = 1f
                }

                // Applies to both branches, so a recycled cell loses any bold left over from a hit
                // binding.
                tv.setTypeface(null, Typeface.NORMAL)
                tv.tag = null

                // ★ 非hit格：按位置上色，0位格加深色Layer分隔（白/黄）
                val regularBg = cellBg(bgColor, isFirst)
                tv.background = regularBg
            }
        }

        val sum  = numbers.sum()
        // The ?: 0 fallbacks only apply to an empty array. Example: 3,3,7,1,0 gives sum 14 and
        // span 7-0=7.
        val span = (numbers.maxOrNull() ?: 0) - (numbers.minOrNull() ?: 0)

        // ★ 和值列：单独列显示，橙#FF6D00，白底，左侧深色分隔
        holder.tvSum.apply {
            // The sum goes through fitText, so values such as 45 are squeezed to 85% of the column
            // width if needed. The span text is not scaled.
            fitText(this, "$sum", Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
            background = cellBg(Color.WHITE, isFirst = true)
        }

        // ★ 跨间列：单独列显示，橙#FF9800，粗体
        holder.tvSpan.apply {
            text = "$span"; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            setTextColor(Color.parseColor("#FF9800")); setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, isFirst = true)
        }
    }

    // ★★★ bindSpecialRow：热/冷行只显示统计值 ★★★
    private fun bindSpecialRow(
        holder: ViewHolder, label: String, labelColor: Int,
        digits: IntArray, @Suppress("UNUSED_PARAMETER") bgColor: Int,
        isHotRow: Boolean
    ) {
        // Summary rows use this fixed pale yellow for the issue, number, sum and span cells.
        val hotColdBg  = Color.parseColor("#FFF8E1")
        val density = holder.itemView.context.resources.displayMetrics.density
        val issueFixedSizePx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)
        val countTextColor = Color.parseColor(if (isHotRow) "#FF6D00" else "#0288D1")
        // This is -1 when there is no data. The cold branch below then shows 0 instead of indexing
        // missMap.
        val lastRow = data.size - 1

        holder.tvIssueNo.apply {
            text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, issueFixedSizePx); setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD); background = cellBg(hotColdBg)
        }

        for (i in 0 until 5) {
            holder.tvNums[i].apply {
                // hotDigits and coldDigits need at least five entries, one per number cell.
                text = "${digits[i]}"; setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
                setTextColor(labelColor); setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                // ★ 热/冷行开奖号码列：第一格有深色分隔Layer
                background = cellBg(hotColdBg, i == 0)
                // ★ 小TextView加透明圆角前景
                setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); cornerRadius = 4f })
            }
        }

        for (pos in 0 until 5) {
            val posLayout = holder.layouts[pos]
            val bgA       = POSITION_BG_COLORS[pos]
            for (digit in 0 until 10) {
                val tv = posLayout.getChildAt(digit) as? TextView ?: continue
                val isFirst = (digit == 0)
                tv.background = cellBg(bgA, isFirst)
                // Hot cells show how many draws had this digit at this position. Cold cells show
                // the last draw's miss, which is 0 when the digit hit in that draw.
                val count = if (isHotRow) posFreq[pos][digit]
                             else if (lastRow < 0) 0
                             else missMap[lastRow][pos][digit]
                applyCountText(tv, count, countTextColor)
                tv.tag = null
            }
        }

        // Summary rows leave sum and span empty but keep the divider background.
        holder.tvSum.apply { text = ""; background = cellBg(hotColdBg, isFirst = true) }
        holder.tvSpan.apply { text = ""; background = cellBg(hotColdBg, isFirst = true) }
    }

    /**
     * Two-digit counts start at 72% of the cell text size and single digits at 88%. Example: with
     * 20px text, a count of 15 uses 14.4px. If the measured width still exceeds 88% of the cell
     * width, textScaleX shrinks by that ratio.
     */
    private fun applyCountText(tv: TextView, count: Int, color: Int) {
        tv.textScaleX = 1f
        val txt = "$count"
        val targetSize = if (count >= 10)
            (cellTextSizePx * 0.72f).coerceAtLeast(6f)
        else
            (cellTextSizePx * 0.88f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize); tv.text = txt; tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val p = Paint(); p.textSize = targetSize
        val tw = p.measureText(txt)
        val maxW = cellWidthPx * 0.88f
        val sx = if (tw > maxW && tw > 0f) maxW / tw else 1f
        tv.textScaleX = sx
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Posting defers the callback until the current attach pass has finished, so itemCount and
        // the views are in place when it runs.
        recyclerView.post {
            onDataChanged()   // ★ 通知外部数据已就绪
            Log.d(TAG, "✅ Adapter3 attached, items=$itemCount")
        }
    }

    /**
     * Example: a 40px column allows 34px. Text measuring 40px gets a scale of 0.85, while shorter
     * text keeps scale 1.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, maxWidthPx: Int) {
        tv.textScaleX = 1f; tv.text = text; tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val p = Paint(); p.textSize = sizePx
        val tw = p.measureText(text)
        val approxMaxW = maxWidthPx * 0.85f
        if (tw > approxMaxW && tw > 0f) tv.textScaleX = approxMaxW / tw
    }

    /**
     * Views are looked up once per holder. layouts runs from wan to ge, matching positions 0..4 in
     * numbers and POSITION_BG_COLORS.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo        : TextView     = view.findViewById(R.id.tvIssueNo)
        val layoutLotteryNums: LinearLayout = view.findViewById(R.id.layoutLotteryNums)
        val tvNums           : Array<TextView> = arrayOf(
            view.findViewById(R.id.tvNum1), view.findViewById(R.id.tvNum2),
            view.findViewById(R.id.tvNum3), view.findViewById(R.id.tvNum4),
            view.findViewById(R.id.tvNum5)
        )
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutWan),  view.findViewById(R.id.layoutQian),
            view.findViewById(R.id.layoutBai),  view.findViewById(R.id.layoutShi),
            view.findViewById(R.id.layoutGe)
        )
        val tvSum : TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
    }
}

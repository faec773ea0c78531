/*
 * Draws a number-trend grid with one row per KL8Item and two summary rows after them. Each row has
 * an issue-number column and eight zone layouts of ten cells each, and each cell shows the number
 * ZONE_START[zone] + cellIdx. On construction the adapter precomputes per-row number sets,
 * vertical runs, miss counts, horizontal runs and two text scale factors, so binding only looks
 * values up. A drawn number's background shows whether it belongs to a vertical run, a horizontal
 * run or both. The last two positions show the hot and cold counts from hotCold.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.KL8Activity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.KL8Item

class KL8Adapter(
    private val data: List<KL8Item>,
    private val hotCold: KL8Activity.HotColdNumbers,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<KL8Adapter.ViewHolder>() {

    companion object {
        private const val CELLS_PER_ZONE = 10
        private const val NUM_ZONES = 8
        private const val V_CONSECUTIVE_MIN = 3
        private const val H_CONSECUTIVE_MIN = 3
        private const val TAG = "KL8Adapter"

        // 引用 KL8Activity 中的定义
        val ZONE_COLORS = KL8Activity.ZONE_COLORS
        val ZONE_BG_COLORS = KL8Activity.ZONE_BG_COLORS
        val ZONE_START = KL8Activity.ZONE_START

        private val H_GROUP_COLORS = arrayOf(
            Color.parseColor("#F9A825"), Color.parseColor("#388E3C"),
            Color.parseColor("#E65100"), Color.parseColor("#7B1FA2"),
            Color.parseColor("#00838F"), Color.parseColor("#C62828"),
            Color.parseColor("#1565C0"), Color.parseColor("#4E342E")
        )
    }

    private val colorGrid         = Color.parseColor("#CCCCCC")
    private val colorVConsecBg    = Color.parseColor("#E1BEE7")
    private val colorBothBg       = Color.parseColor("#F48FB1")
    private val colorHConsecTxt   = Color.WHITE
    private val colorHotBg        = Color.parseColor("#FF6D00")
    private val colorColdBg       = Color.parseColor("#0288D1")
    private val colorHotLbl       = Color.parseColor("#D32F2F")
    private val colorColdLbl      = Color.parseColor("#1976D2")
    private val colorWhite        = Color.WHITE
    private val colorMissText     = Color.parseColor("#999999")  // 遗漏文字灰色

    /**
     * Turns each row into a set so every later contains check is constant time. These property
     * initializers run in source order, so dataSets must stay above the three compute calls, which
     * read it; moved below them, it would still be unset when they run.
     */
    private val dataSets: List<Set<Int>> = data.map { it.nums.toSet() }
    private val isVerticalConsecutive: Array<BooleanArray> = computeVerticalConsecutive()
    private val missValues: Array<IntArray> = computeMissValues()
    private val horizontalGroups: List<List<Set<Int>>> = computeHorizontalGroups()

    // ★ 根据传入的 px 值预计算 scaleX
    private val uniformScaleX: Float
    private val issueScaleX: Float

    /**
     * Runs after the initializers above and assigns the two scale fields. For example, if "00"
     * measures 20px and cellWidthPx is 30, uniformScaleX = 30 * 0.98 / 20 = 1.47, which lies
     * inside the clamp range 0.2 to 2.0.
     */
    init {
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // 以双位数为基准撑满格子，uniformScaleX 控制所有格子统一宽度
        val w2 = p.measureText("00")
        uniformScaleX = (cellWidthPx * 0.98f / w2).coerceIn(0.2f, 2.0f)
        // 期号最大 3 位，撑满列宽
        val wIss = p.measureText("000")
        issueScaleX = (issueColumnWidthPx * 0.88f / wIss).coerceIn(0.3f, 2.0f)
        android.util.Log.d(TAG, "✅ showMissCount=$showMissCount scaleX=$uniformScaleX")
    }

    /**
     * For each number 1..80, scans the rows top to bottom and marks every row of a run that
     * appears in at least V_CONSECUTIVE_MIN consecutive rows. The row loop goes one step past the
     * last row, where has is false, so a run that reaches the final row is still flushed. Example:
     * a number present in rows 2, 3 and 4 marks all three rows, while a run covering only rows 2
     * and 3 marks nothing. Index 0 of each inner array is never set.
     */
    private fun computeVerticalConsecutive(): Array<BooleanArray> {
        val result = Array(data.size) { BooleanArray(81) }
        for (num in 1..80) {
            var runStart = -1; var runLen = 0
            for (r in 0..data.size) {
                val has = r < data.size && dataSets[r].contains(num)
                if (has) { if (runStart == -1) runStart = r; runLen++ }
                else { if (runLen >= V_CONSECUTIVE_MIN) for (k in runStart until runStart + runLen) result[k][num] = true; runStart = -1; runLen = 0 }
            }
        }
        return result
    }

    /**
     * Miss value is 0 in a row that contains the number, otherwise the count of rows since it last
     * appeared. Before its first appearance, the count is taken from a virtual row before row 0.
     * Example: a number absent in rows 0 and 1 gets 1 and 2; drawn in row 2, then absent in row 3,
     * it gets 0 and then 1.
     */
    private fun computeMissValues(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val result = Array(data.size) { IntArray(81) }
        val lastSeen = IntArray(81) { -1 }
        for (i in data.indices) {
            for (num in 1..80) {
                if (dataSets[i].contains(num)) { result[i][num] = 0; lastSeen[num] = i }
                else result[i][num] = if (lastSeen[num] >= 0) i - lastSeen[num] else i + 1
            }
        }
        return result
    }

    /**
     * Splits each row's sorted numbers into runs of consecutive values and keeps runs of at least
     * H_CONSECUTIVE_MIN. Example: [5, 6, 7, 20, 21] yields [{5, 6, 7}]. Every item must hold at
     * least one number, because sorted[0] is read.
     */
    private fun computeHorizontalGroups(): List<List<Set<Int>>> = data.map { item ->
        val sorted = item.nums.sorted()
        val groups = mutableListOf<List<Int>>()
        var cur = mutableListOf(sorted[0])
        for (k in 1 until sorted.size) {
            if (sorted[k] == sorted[k - 1] + 1) cur.add(sorted[k])
            else { if (cur.size >= H_CONSECUTIVE_MIN) groups.add(cur); cur = mutableListOf(sorted[k]) }
        }
        if (cur.size >= H_CONSECUTIVE_MIN) groups.add(cur)
        groups.map { it.toSet() }
    }

    /**
     * Returns the index of the horizontal group containing number in that row, or -1 when there is
     * none. The index chooses the group's colour in bindDataRow.
     */
    private fun findHGroupIndex(dataIndex: Int, number: Int): Int {
        val groups = horizontalGroups[dataIndex]
        for (gi in groups.indices) if (groups[gi].contains(number)) return gi
        return -1
    }

    // ★ 所有格子边框宽度 1px
    private fun cellBg(fill: Int) = GradientDrawable().apply {
        setColor(fill)
        setStroke(1, colorGrid)
    }

    /**
     * Adds two rows after the data: position data.size is the hot row and data.size + 1 is the
     * cold row.
     */
    override fun getItemCount(): Int = data.size + 2

    /**
     * Builds the grid once per holder. Binding later addresses cells only by child index 0..9 in
     * each zone, so the ten cells added here are the layout it depends on.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_kl8, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams)
                .apply { width = issueColumnWidthPx; weight = 0f }
            gravity = Gravity.CENTER
            maxLines = 1; isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        }

        val zoneLayouts = arrayOf<LinearLayout>(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2), view.findViewById(R.id.layoutZone3),
            view.findViewById(R.id.layoutZone4), view.findViewById(R.id.layoutZone5),
            view.findViewById(R.id.layoutZone6), view.findViewById(R.id.layoutZone7),
            view.findViewById(R.id.layoutZone8)
        )
        val ctx = parent.context
        // Each zone gets width 0 and weight 10, and each cell gets weight 1. All 80 cells
        // therefore share equally the row width left after the fixed issue column. removeAllViews
        // drops any children the zone layout already holds before the ten cells are added.
        zoneLayouts.forEachIndexed { zi, layout ->
            layout.layoutParams = (layout.layoutParams as LinearLayout.LayoutParams)
                .apply { width = 0; weight = CELLS_PER_ZONE.toFloat() }
            layout.removeAllViews()
            val bg = ZONE_BG_COLORS[zi]
            repeat(CELLS_PER_ZONE) { layout.addView(createGridCell(ctx, bg)) }
        }
        return ViewHolder(view)
    }

    private fun createGridCell(ctx: Context, bgColor: Int): TextView =
        TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1; isSingleLine = true
            // ★ includeFontPadding=false，消除顶部额外空间
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            background = cellBg(bgColor)
        }

    /**
     * Chooses the data binding or one of the two summary rows by position; see getItemCount.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size       -> bindDataRow(holder, position, data[position])
            position == data.size      -> bindHotColdRow(holder, isHot = true)
            else                       -> bindHotColdRow(holder, isHot = false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, dataIndex: Int, item: KL8Item) {
        holder.tvIssue.apply {
            textScaleX = 1f   // 先重置，再应用期号列的 scaleX
            // Shows the last three characters of the issue with leading zeros removed. Example:
            // "123045" becomes "045" and then "45". "000" becomes an empty string, which is shown
            // as "0".
            text = item.issue.takeLast(3).trimStart('0').let { if (it.isEmpty()) "0" else it }
            setTextColor(Color.parseColor("#333333")); setTypeface(null, Typeface.NORMAL)
            textScaleX = issueScaleX
            background = cellBg(Color.WHITE)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }
        val numSet = dataSets[dataIndex]
        for (zoneIndex in 0 until NUM_ZONES) {
            val layout       = holder.zoneLayouts[zoneIndex]
            val bgColor      = ZONE_BG_COLORS[zoneIndex]
            val txtColor     = ZONE_COLORS[zoneIndex]
            val zoneStartNum = ZONE_START[zoneIndex]
            for (cellIdx in 0 until CELLS_PER_ZONE) {
                // Any child that is not a TextView is skipped.
                val tv      = layout.getChildAt(cellIdx) as? TextView ?: continue
                val cellNum = zoneStartNum + cellIdx
                if (numSet.contains(cellNum)) {
                    val isVC   = isVerticalConsecutive[dataIndex][cellNum]
                    val hGIdx  = findHGroupIndex(dataIndex, cellNum)
                    val isHC   = hGIdx >= 0
                    // Colour precedence: membership in both kinds of run gives pink with white
                    // text; a horizontal run alone gives that group's colour; a vertical run alone
                    // gives light purple with zone-coloured text; otherwise the zone background is
                    // used.
                    when {
                        isHC && isVC -> { applyNumberText(tv, cellNum.toString(), colorHConsecTxt); tv.background = cellBg(colorBothBg) }
                        // The modulo cycles the eight group colours when a row has more than eight
                        // horizontal groups.
                        isHC         -> { applyNumberText(tv, cellNum.toString(), colorHConsecTxt); tv.background = cellBg(H_GROUP_COLORS[hGIdx % H_GROUP_COLORS.size]) }
                        isVC         -> { applyNumberText(tv, cellNum.toString(), txtColor);         tv.background = cellBg(colorVConsecBg) }
                        else         -> { applyNumberText(tv, cellNum.toString(), txtColor);         tv.background = cellBg(bgColor) }
                    }
                } else {
                    if (showMissCount && dataIndex < missValues.size) {
                        val miss = missValues[dataIndex][cellNum]
                        // 遗漏值变小字体，位数越多字越小
                        val missStr = miss.toString()
                        // Shrinks the miss count by digit count so it fits the cell. Example: with
                        // cellTextSizePx 30, a miss of 12 is drawn at 30 * 0.72 = 21.6px.
                        val missScale = when (missStr.length) {
                            1    -> 0.85f
                            2    -> 0.72f
                            else -> 0.58f
                        }
                        tv.textScaleX = 1f
                        tv.text = missStr
                        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * missScale)
                        tv.setTextColor(colorMissText)
                        tv.textScaleX = uniformScaleX
                    } else {
                        clearCell(tv)
                    }
                    // Absent cells always get the zone background again, which replaces any run
                    // colour left on a recycled holder.
                    tv.background = cellBg(bgColor)
                }
            }
        }
    }

    /**
     * Fills a summary row. The counts are read from hotNums or coldNums, indexed by the number
     * itself. setSafeForeground(null) removes the border overlay that data rows put on the issue
     * cell, because holders are shared between data rows and summary rows.
     */
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val cellBgColor = if (isHot) colorHotBg  else colorColdBg
        val lblColor    = if (isHot) colorHotLbl else colorColdLbl
        val lblBgColor  = Color.parseColor("#FFF8E1")
        holder.tvIssue.apply {
            textScaleX = 1f
            text = if (isHot) "热" else "冷"
            setTextColor(lblColor); setTypeface(null, Typeface.BOLD)
            background = cellBg(lblBgColor); setSafeForeground(null)
        }
        val cntArr = if (isHot) hotCold.hotNums else hotCold.coldNums
        for (zoneIndex in 0 until NUM_ZONES) {
            val layout       = holder.zoneLayouts[zoneIndex]
            val bgColor      = ZONE_BG_COLORS[zoneIndex]
            val zoneStartNum = ZONE_START[zoneIndex]
            for (cellIdx in 0 until CELLS_PER_ZONE) {
                val tv      = layout.getChildAt(cellIdx) as? TextView ?: continue
                val cellNum = zoneStartNum + cellIdx
                // Numbers outside 1 until cntArr.size show 0. If the array has 81 entries, all
                // numbers 1..80 are read.
                val cnt     = if (cellNum in 1 until cntArr.size) cntArr[cellNum] else 0
                if (cnt > 0) {
                    applyFooterGridText(tv, cnt.toString(), colorWhite)
                    tv.background = cellBg(cellBgColor)
                } else {
                    applyFooterGridText(tv, "0", colorMissText)
                    tv.background = cellBg(bgColor)
                }
            }
        }
    }

    // 底部统计文本：位数越多字号越小，超出可用宽度时横向压缩
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        val sizePx = when {
            text.length >= 3 -> (cellTextSizePx * 0.6f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else             -> cellTextSizePx
        }
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val textWidth = Paint().apply {
            textSize = sizePx
            typeface = Typeface.DEFAULT_BOLD
        }.measureText(text)
        val usable = cellWidthPx * 0.86f
        // The textWidth > 0 check keeps the division from running on text of zero width.
        tv.textScaleX = if (textWidth > usable && textWidth > 0f) usable / textWidth else 1f
    }

    // ★ 数字文本：全字号加粗，统一 scaleX
    private fun applyNumberText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Empties the cell and resets scale and typeface so that no run styling shows on a recycled
     * holder.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL)
    }

    /**
     * Caches the view lookups. The order of zoneLayouts must match the zone index used with
     * ZONE_START and both colour arrays in the bind methods.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val zoneLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutZone1), view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3), view.findViewById(R.id.layoutZone4),
            view.findViewById(R.id.layoutZone5), view.findViewById(R.id.layoutZone6),
            view.findViewById(R.id.layoutZone7), view.findViewById(R.id.layoutZone8)
        )
    }
}

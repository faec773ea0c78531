/*
 * Renders a scrollable chart of five-digit rows. Each row shows a short issue label, the five
 * digits, a 0–9 distribution grid, the sum and the span, and one 0–9 grid per digit position.
 * submitList replaces the backing list and redraws everything. Two extra rows at the end show the
 * hot and cold lists passed to setHotCold. onCreateViewHolder sets fixed column widths and fills
 * each grid container with ten cells, which the bind methods then restyle in place through
 * applyHitCell, clearCell, fitText and cellBg. All sizes come in as pixels from the caller, and
 * text is squeezed horizontally with textScaleX so that it never wraps.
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
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.PlData

/**
 * Column widths are fixed pixel values. The six grids share whatever row width is left, in equal
 * parts. onDataChanged runs once after the adapter is attached.
 */
class Pl35Style5Adapter(
    private val context: Context,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numContainerWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val onDataChanged: () -> Unit = {}
) : RecyclerView.Adapter<Pl35Style5Adapter.ViewHolder>() {

    // Mutated only in place by submitList. Adapter positions index it directly, and
    // isPartOfConsecutive3 reads neighbouring entries from it.
    private var dataList = mutableListOf<PlData>()
    // Used both for the first three digit columns and for distribution digits that repeat within a
    // row.
    private val pairColor = Color.parseColor("#D32F2F")
    private val normalColor = Color.parseColor("#333333")
    private val colorGrid = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")
    // Indexed by digit position 0..4: red for the first three positions, blue for the last two.
    private val posColors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"), Color.parseColor("#1976D2")
    )
    private val posBgColors = intArrayOf(
        Color.parseColor("#FFEBEE"), Color.parseColor("#FFEBEE"), Color.parseColor("#FFEBEE"),
        Color.parseColor("#E3F2FD"), Color.parseColor("#E3F2FD")
    )
    private val distEmptyBg = Color.parseColor("#F5F5F5")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorConsec3 = Color.parseColor("#FFEB3B")
    // The hot and cold lists are read by index, so their order decides which position grid each
    // value lands in.
    private var hotNumbers: List<Int> = emptyList()
    private var coldNumbers: List<Int> = emptyList()

    // 统一的“等比水平缩放”
    private val uniformScaleX: Float = run {
        // A bold Paint at cell size measures one digit to get the scale at which it fills 95% of a
        // cell.
        val paint = Paint().apply {
            textSize = cellTextSizePx
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        val singleW = paint.measureText("0")
        // Example: if "0" measures 20px and the cell is 16px wide, the target is 15.2px and the
        // scale is 0.76. The result is clamped to 0.25–1.5.
        val targetW = cellWidthPx * 0.95f
        (targetW / singleW).coerceIn(0.25f, 1.5f)
    }

    // 期号字号
    private val issueSizePx = (cellTextSizePx - 1f * context.resources.displayMetrics.density).coerceAtLeast(6f)

    // Only stores the lists and triggers no redraw. The footer rows pick them up the next time
    // they are bound, for example after submitList.
    fun setHotCold(hot: List<Int>, cold: List<Int>) {
        hotNumbers = hot
        coldNumbers = cold
    }

    // notifyDataSetChanged is needed because every row can change: the consecutive-run highlight
    // depends on neighbouring rows, not just the row itself.
    fun submitList(list: List<PlData>) {
        dataList.clear(); dataList.addAll(list)
        notifyDataSetChanged()
    }

    // 末尾2行：热号、冷号
    override fun getItemCount(): Int = dataList.size + 2

    // Each view holder gets its sizing once here. The casts to LinearLayout.LayoutParams require
    // these views to sit directly inside LinearLayouts in item_pl35_row.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pl35_row, parent, false)
        // 行高
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)

        // 期号/号码倍数/总和跨度的独立宽度与对齐
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            // A weight of 0 keeps the explicit pixel width from being overridden by weight
            // distribution.
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueColumnWidthPx
                weight = 0f
            }
            // 强制不留内边距并居中
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        view.findViewById<LinearLayout>(R.id.layoutNums).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = numContainerWidthPx
                weight = 0f
            }
            // 强制每个号码格子居中
            for (id in intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5)) {
                view.findViewById<TextView>(id).apply {
                    gravity = Gravity.CENTER
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                }
            }
        }
        view.findViewById<TextView>(R.id.tvSum).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanColumnWidthPx
                weight = 0f
            }
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanColumnWidthPx
                weight = 0f
            }
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        // 网格容器按10等分
        val gridIds = intArrayOf(
            R.id.layoutDist,
            R.id.layoutPos1, R.id.layoutPos2, R.id.layoutPos3, R.id.layoutPos4, R.id.layoutPos5
        )
        // Setting width 0 and weight 1 splits the leftover row width equally among the six grids.
        // removeAllViews makes sure each grid holds exactly ten generated cells, which the bind
        // loops address by index 0..9.
        gridIds.forEach { id ->
            view.findViewById<LinearLayout>(id).apply {
                layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
                removeAllViews()
                repeat(10) { addView(makeCell(parent.context)) }
            }
        }

        return ViewHolder(view)
    }

    // The first dataList.size positions are data rows. Position size is the hot row and position
    // size+1 is the cold row.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < dataList.size -> bindDataRow(holder, dataList[position], position)
            position == dataList.size -> bindHotColdRow(holder, true)
            else -> bindHotColdRow(holder, false)
        }
    }

    // Counts digit occurrences in the first five entries and returns each digit that appears at
    // least twice. Example: 3,3,7,1,7 gives {3,7}. The counts are kept in a ten-slot array indexed
    // by the digit itself.
    private fun findPairedDigits5(nums: IntArray): Set<Int> {
        val freq = IntArray(10)
        for (i in 0 until minOf(5, nums.size)) freq[nums[i]]++
        return (0..9).filter { freq[it] >= 2 }.toSet()
    }

    // Walks up and down from rowIdx while the digit at posIdx stays equal, counting the row
    // itself. The result is true when the run is three or longer. Example: a column of 4,4,4 makes
    // each of those three rows true. Any list of fewer than three rows returns false immediately.
    private fun isPartOfConsecutive3(rowIdx: Int, posIdx: Int): Boolean {
        if (dataList.size < 3) return false
        val target = dataList[rowIdx].numbers.getOrNull(posIdx) ?: return false
        var count = 1
        for (i in rowIdx - 1 downTo 0) {
            if (dataList[i].numbers.getOrNull(posIdx) == target) count++ else break
        }
        for (i in rowIdx + 1 until dataList.size) {
            if (dataList[i].numbers.getOrNull(posIdx) == target) count++ else break
        }
        return count >= 3
    }

    // Every view is fully rewritten, text scale and background included, because recycled holders
    // keep whatever the previous row or a footer row set.
    private fun bindDataRow(holder: ViewHolder, item: PlData, rowIdx: Int) {
        val nums = item.numbers

        // 期号：取期号最后两位并去掉前置0，黑色
        holder.tvIssueNo.apply {
            // Keeps the last two characters and drops their leading zeros. Example: "12305"
            // becomes "05" and then "5". An all-zero tail such as "00" becomes the empty string,
            // which is then shown as "0".
            val short = item.issueNo.takeLast(2).trimStart('0')
            val text = if (short.isEmpty()) "0" else short
            fitText(
                this,
                text,
                Color.parseColor("#333333"),
                issueSizePx,
                issueColumnWidthPx
            )
            setBackgroundColor(Color.WHITE)

            // The grey border goes on the foreground. This lets it sit over the white background,
            // and bindHotColdRow can remove it by passing null.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // 号码：前3号红、后2号蓝（粗体）
        val pairedDigits = findPairedDigits5(nums)
        // textScaleX is reset before sizing and then set to the shared scale, so every digit cell
        // has identical proportions.
        holder.numViews.forEachIndexed { idx, tv ->
            val c = if (idx < 3) pairColor else Color.parseColor("#1976D2")
            tv.textScaleX = 1f
            tv.text = nums[idx].toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(c)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(Color.WHITE, darkLeft = (idx == 0))
        }

        // 分布1（0-9）
        val pl5HitSet = nums.take(5).toSet()
        for (ni in 0..9) {
            val cell = holder.layoutDist.getChildAt(ni) as? TextView ?: continue
            val isDarkLeft = (ni == 0)
            if (ni in pl5HitSet) {
                val textColor = if (ni in pairedDigits) pairColor else normalColor
                applyHitCell(cell, ni.toString(), textColor, Color.WHITE, isDarkLeft)
            } else {
                clearCell(cell, distEmptyBg, isDarkLeft)
            }
        }

        // 总和
        val pl5Sum = nums.take(5).sum()
        holder.tvSum.apply {
            fitText(
                this,
                pl5Sum.toString(),
                Color.parseColor("#FF6D00"),
                cellTextSizePx * 0.85f,
                sumSpanColumnWidthPx
            )
            // 左侧深色竖线
            background = cellBg(Color.WHITE, darkLeft = true)
        }

        // 跨度
        val pl5Span = (nums.take(5).maxOrNull() ?: 0) - (nums.take(5).minOrNull() ?: 0)
        holder.tvSpan.apply {
            text = pl5Span.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            // 左侧深色竖线
            background = cellBg(Color.parseColor("#E8F5E9"), darkLeft = true)
        }

        // 位置1-5（分位）：连续3个时黄底
        for (pos in 0..4) {
            val n = nums[pos]
            val layout = holder.posLayouts[pos]
            // The run check is done once per position, not once per cell. Only the cell matching
            // the digit uses its result.
            val consec3 = isPartOfConsecutive3(rowIdx, pos)
            for (ni in 0..9) {
                val cell = layout.getChildAt(ni) as? TextView ?: continue
                val isDarkLeft = (ni == 0)
                if (ni == n) {
                    val bgColor = if (consec3) colorConsec3 else Color.WHITE
                    applyHitCell(cell, ni.toString(), posColors[pos], bgColor, isDarkLeft)
                } else {
                    clearCell(cell, Color.WHITE, isDarkLeft)
                }
            }
        }
    }

    // Mirrors the data row layout, but for the hot or cold list. Missing list entries show as "-"
    // in the number columns and leave their position grid empty.
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val label = if (isHot) "热" else "冷"
        val numbers = if (isHot) hotNumbers else coldNumbers
        val cellBgColor = if (isHot) colorHotBg else colorColdBg
        val labelColor = Color.parseColor(if (isHot) "#D32F2F" else "#1976D2")
        val bgWarm = Color.parseColor("#FFF8E1")

        // 期号区：显示“热”或“冷”
        holder.tvIssueNo.apply {
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(bgWarm)
            // 清除前景边框
            setSafeForeground(null)
        }

        // 号码区热/冷（统一白字）
        holder.numViews.forEachIndexed { idx, tv ->
            val nv = numbers.getOrNull(idx)
            tv.textScaleX = 1f
            tv.text = nv?.toString() ?: "-"
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            val isDarkLeft = (idx == 0)
            tv.background = cellBg(cellBgColor, darkLeft = isDarkLeft)
        }

        // 分布1区：热/冷（统一白字）
        val pl5Set = (0..4).mapNotNull { numbers.getOrNull(it) }.toSet()
        for (ni in 0..9) {
            val cell = holder.layoutDist.getChildAt(ni) as? TextView ?: continue
            val isDarkLeft = (ni == 0)
            if (ni in pl5Set) {
                applyHitCell(cell, ni.toString(), Color.WHITE, cellBgColor, isDarkLeft)
            } else {
                clearCell(cell, bgWarm, isDarkLeft)
            }
        }

        // 总和（热/冷，统一白字，并与热/冷号码的背景一致）
        val pl5AvailableSum = (0..4).map { numbers.getOrElse(it) { 0 } }
        val hotColdSum = pl5AvailableSum.sum()
        holder.tvSum.apply{
            applyFooterStatText(holder.tvSum, hotColdSum.toString(), cellBg(cellBgColor, darkLeft = true))
        }
        holder.tvSpan.apply {
            val span = (pl5AvailableSum.max()) - (pl5AvailableSum.min())
            applyFooterStatText(holder.tvSpan, span.toString(), cellBg(cellBgColor, darkLeft = true))
        }

        // 位置1-5
        for (pos in 0..4) {
            val n = numbers.getOrNull(pos)
            val layout = holder.posLayouts[pos]
            for (ni in 0..9) {
                val cell = layout.getChildAt(ni) as? TextView ?: continue
                val isDarkLeft = (ni == 0)
                if (n != null && ni == n) {
                    applyHitCell(cell, ni.toString(), Color.WHITE, cellBgColor, isDarkLeft)
                } else {
                    clearCell(cell, bgWarm, isDarkLeft)
                }
            }
        }
    }

    // Picks a font size from the text length, then compresses the text horizontally if it is still
    // wider than 84% of the column. Example: with cellTextSizePx 30 and the default factor, "23"
    // is drawn at 25.5px and "123" at about 21.9px. One-character text keeps the full cell size.
    private fun applyFooterStatText(
        tv: TextView,
        text: String,
        bg: Drawable,
        sizeFactor: Float = 0.85f
    ) {
        // 初始重置 textScaleX，避免 recycle 后的残留影响
        tv.textScaleX = 1f
        // 基准字号（针对两位数情况放大一些）
        val sizePx = when {
            // The 6px floor keeps very small cell sizes readable.
            text.length >= 4 -> (cellTextSizePx * (0.78f * sizeFactor)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (0.86f * sizeFactor)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f) // 两位数提升
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.setTextColor(Color.WHITE)
        tv.setTypeface(null, Typeface.BOLD)

        // 超出可用宽度时用 textScaleX 水平压缩
        val paint = Paint().apply {
            textSize = sizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val textW = paint.measureText(text)
        val availW = sumSpanColumnWidthPx * 0.84f
        // Example: with a 50px column, availW is 42px, so text measuring 56px is scaled by 0.75.
        tv.textScaleX = if (textW > availW && textW > 0f) availW / textW else 1f
        tv.background = bg
    }

    // Every cell takes an equal one-tenth share of its grid through weight 1 with width 0.
    // Single-line mode keeps the fixed row height from growing.
    private fun makeCell(ctx: Context) = TextView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER
        includeFontPadding = false
        maxLines = 1
        isSingleLine = true
        setPadding(0, 0, 0, 0)
    }

    // Cells are recycled between hit and empty states, so the scale is reset before the text size
    // is applied and then set to the shared value.
    private fun applyHitCell(tv: TextView, text: String, textColor: Int, bgColor: Int, darkLeft: Boolean) {
        tv.textScaleX = 1.0f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
        tv.tag = "hit"
        tv.background = cellBg(bgColor, darkLeft = darkLeft)
    }

    private fun clearCell(tv: TextView, bgColor: Int, darkLeft: Boolean) {
        tv.text = ""
        tv.textScaleX = 1.0f
        tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null
        tv.background = cellBg(bgColor, darkLeft = darkLeft)
    }

    // 统一分格边框；如需左端竖线，使用 LayerDrawable 在左边叠一个深色细条
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val base = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return base
        val edge = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        // Layer 0 is the dark fill covering the whole cell. Layer 1, the bordered base, is inset
        // by 1px on the left only, so exactly a 1px dark strip shows through on that side.
        return LayerDrawable(arrayOf(edge, base)).apply {
            // 左侧加一条1px深色，右/上/下为0，不破坏原有描边
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    // The callback is posted to the view's message queue, so onDataChanged runs after the current
    // layout work rather than during attachment.
    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // 挂载到 RecyclerView 后，待下一帧回调一次
        rv.post {
            onDataChanged()
        }
    }

    // Shrinks text horizontally only when it is wider than 85% of the column. The paint measures
    // with its default typeface at the given size. Example: a 60px column allows 51px, so text
    // measuring 68px is scaled by 0.75.
    private fun fitText(
        tv: TextView,
        text: String,
        color: Int,
        sizePx: Float,
        columnWidthPx: Int
    ) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val textWidth = Paint().apply { textSize = sizePx }.measureText(text)
        val maxTextWidth = columnWidthPx * 0.85f
        if (textWidth > maxTextWidth && textWidth > 0f) {
            tv.textScaleX = (maxTextWidth / textWidth)
        }
    }

    // Looks up every view once per holder. The two arrays let the bind loops reach number cells
    // and position grids by index 0..4.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNum1: TextView = view.findViewById(R.id.tvNum1)
        val tvNum2: TextView = view.findViewById(R.id.tvNum2)
        val tvNum3: TextView = view.findViewById(R.id.tvNum3)
        val tvNum4: TextView = view.findViewById(R.id.tvNum4)
        val tvNum5: TextView = view.findViewById(R.id.tvNum5)
        val layoutDist: LinearLayout = view.findViewById(R.id.layoutDist)
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val layoutPos1: LinearLayout = view.findViewById(R.id.layoutPos1)
        val layoutPos2: LinearLayout = view.findViewById(R.id.layoutPos2)
        val layoutPos3: LinearLayout = view.findViewById(R.id.layoutPos3)
        val layoutPos4: LinearLayout = view.findViewById(R.id.layoutPos4)
        val layoutPos5: LinearLayout = view.findViewById(R.id.layoutPos5)

        val numViews = arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
        val posLayouts = arrayOf(layoutPos1, layoutPos2, layoutPos3, layoutPos4, layoutPos5)
    }
}

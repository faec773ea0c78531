/*
 * Draws a trend chart of draw results in a RecyclerView. Each data row shows an issue number, five
 * drawn digits, a 0-9 distribution strip for the first three digits, sum and span, and five
 * per-position 0-9 strips; two summary rows, hot then cold, follow the data. submitList copies the
 * items, recomputes per-position miss counts when enabled and rebinds everything, while setHotCold
 * supplies the count matrices read only by the summary rows. Rows are built once with fixed-width
 * columns and ten cells per strip; since one holder may show either row kind, every bind path
 * rewrites text, size, scale, tag and background, drawing backgrounds from a cache.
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
 * 排列三/五走势适配器。
 *
 * 行布局 [R.layout.item_pl35_row] = 期号 + 5 个开奖号
 *   + 分布栏(0-9 十格) + 和值 + 跨度 + 5 个位置号列(每列 0-9 十格)。
 * 数据行之后固定追加"热"、"冷"两行。
 */
class Pl35Adapter(
    private val context: Context,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numContainerWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit = {}
) : RecyclerView.Adapter<Pl35Adapter.ViewHolder>() {

    // Backing list; for data rows the adapter position equals the index here, and submitList
    // replaces it as a whole.
    private val dataList = mutableListOf<PlData>()

    private val pairColor = Color.parseColor("#D32F2F")
    private val normalColor = Color.parseColor("#333333")
    private val colorGrid = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")
    private val colorIssueStroke = Color.parseColor("#AAAAAA")
    // 和值=橙字、跨度=绿字浅绿底
    private val colorSumText = Color.parseColor("#FF6D00")
    private val colorSpanText = Color.parseColor("#388E3C")
    private val colorSpanBg = Color.parseColor("#E8F5E9")
    // 热冷码标签色：红"热"，蓝"冷"
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdRowBg = Color.parseColor("#FFF8E1")

    // Indexed by position 0..4, the same order as numViews and posLayouts, and used as the
    // hit-cell background in each position strip.
    private val posColors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"),
        Color.parseColor("#E65100"), Color.parseColor("#00796B")
    )
    private val posBgColors = intArrayOf(
        Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5"),
        Color.parseColor("#FBE9E7"), Color.parseColor("#E0F2F1")
    )
    // 分布栏三个开奖号(百/十/个)各用一种颜色，便于区分属于哪一位
    private val distPl3Colors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2")
    )
    private val distEmptyBg = Color.parseColor("#F5F5F5")
    // 热码单元格：橙底 + 白字
    private val colorHotBg = Color.parseColor("#FF6D00")
    // 冷码单元格：天蓝底 + 白字
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorMiss = Color.parseColor("#CCCCCC")

    // Returns the very arrays last stored by setHotCold (or the zero defaults), not copies.
    fun getHotCold(): Pair<Array<IntArray>, Array<IntArray>> = Pair(hotMatrix, coldMatrix)
    // 当前列表数据的副本
    fun getCurrentList(): List<PlData> = dataList.toList()

    // Read as [position][digit]; the all-zero default makes the summary rows show digit 0
    // everywhere until setHotCold is called.
    private var hotMatrix: Array<IntArray> = Array(5) { IntArray(10) }
    private var coldMatrix: Array<IntArray> = Array(5) { IntArray(10) }
    // Shaped [position][row][digit]; left empty when miss counting is off or there are no items,
    // and binding checks for that before indexing.
    private var posMiss: Array<Array<IntArray>> = emptyArray()
    // One horizontal scale shared by every single-digit hit cell, so all digits look equally wide
    // whatever column they sit in.
    private val uniformScaleX: Float
    private val issueSizePx: Float

    // Shared measuring paint; fitText and applyMissText overwrite its text size before each
    // measurement, while its bold typeface stays fixed.
    private val reusePaint = Paint()
    // Keyed by cellBg's packed (color, left border) value; it grows only with the number of
    // distinct pairs used, which is small.
    private val bgCache = HashMap<Long, Drawable>(32)

    init {
        reusePaint.textSize = cellTextSizePx
        reusePaint.typeface = Typeface.DEFAULT_BOLD
        // Measures one bold "0" at cell size; e.g. "0" = 10px and cell = 20px gives 19/10 = 1.9,
        // clamped to 1.5, while a 40px glyph gives 0.475.
        val singleW = reusePaint.measureText("0")
        val targetW = cellWidthPx * 0.95f
        uniformScaleX = (targetW / singleW).coerceIn(0.25f, 1.5f)
        val density = context.resources.displayMetrics.density
        // Issue text is one dp smaller than cells, never under 6px; e.g. 30px at density 3 gives
        // 27px.
        issueSizePx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)
    }

    // Stores the caller's arrays without notifying, so call it before submitList (which calls
    // notifyDataSetChanged) or the summary rows keep showing the old values.
    fun setHotCold(hot: Array<IntArray>, cold: Array<IntArray>) { hotMatrix = hot; coldMatrix = cold }

    // Miss counts must be recomputed before the notify, because binding reads posMiss by row
    // index.
    fun submitList(list: List<PlData>) {
        dataList.clear(); dataList.addAll(list)
        computeMissCounts(); notifyDataSetChanged()
    }

    // For each position and digit, walks rows from index 0 counting rows since that digit last
    // appeared there; e.g. position-0 digits 3,7,7,3 give digit 3 the counts 0,1,2,0 and digit 7
    // the counts 1,0,0,1.
    private fun computeMissCounts() {
        if (!showMissCount || dataList.isEmpty()) { posMiss = emptyArray(); return }
        val n = dataList.size
        posMiss = Array(5) { Array(n) { IntArray(10) } }
        for (pos in 0 until 5) {
            for (digit in 0..9) {
                var count = 0
                for (row in 0 until n) {
                    // An item with fewer numbers than pos counts as a miss for every digit.
                    if (dataList[row].numbers.size > pos && dataList[row].numbers[pos] == digit) count = 0 else count++
                    posMiss[pos][row][digit] = count
                }
            }
        }
    }

    // Two extra positions: dataList.size is the hot row and dataList.size + 1 is the cold row.
    override fun getItemCount(): Int = dataList.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_pl35_row, parent, false)
        // Every row gets the same fixed height regardless of content.
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)

        view.findViewById<TextView>(R.id.tvIssueNo).run {
            val lp = layoutParams as LinearLayout.LayoutParams
            // Issue, number, sum and span columns get fixed pixel widths with zero weight, so only
            // the strips share the leftover width.
            lp.width = issueColumnWidthPx; lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        val lpNums = view.findViewById<LinearLayout>(R.id.layoutNums).layoutParams as LinearLayout.LayoutParams
        lpNums.width = numContainerWidthPx; lpNums.weight = 0f
        for (id in intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5)) {
            view.findViewById<TextView>(id).run {
                gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0)
            }
        }
        view.findViewById<TextView>(R.id.tvSum).run {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = sumSpanColumnWidthPx; lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSpan).run {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = sumSpanColumnWidthPx; lp.weight = 0f
            includeFontPadding = false; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
        }
        // 分布栏 0-9 十格；位置号 5 列 0-9 十格
        for (id in intArrayOf(R.id.layoutDist, R.id.layoutPos1, R.id.layoutPos2, R.id.layoutPos3,
            R.id.layoutPos4, R.id.layoutPos5)) {
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).run { width = 0; weight = 1f }
                // Clearing first guarantees exactly ten cells, so child index i is digit i, which
                // every bind loop relies on through getChildAt.
                removeAllViews()
                repeat(10) { addView(makeCell(parent.context)) }
            }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions past the data select the summary rows: the first extra one is hot, the second
        // cold.
        if (position < dataList.size) bindDataRow(holder, dataList[position], position)
        else if (position == dataList.size) bindHotColdRow(holder, true)
        else bindHotColdRow(holder, false)
    }

    // ===== 数据行 =====
    // 前三位中任意两位号码相同即为组三对位。
    private fun hasPairInFront3(nums: IntArray): Boolean = nums.size >= 3 && (nums[0] == nums[1] || nums[1] == nums[2] || nums[0] == nums[2])

    // 组三对位号：返回前三位(百/十/个)中重复的那个号码值（若无对位则 null）。
    private fun findPairedDigit(nums: IntArray): Int? {
        // Checks run in order, so three equal digits and a == b both return a; only one digit is
        // ever reported.
        if (nums.size < 3) return null
        val a = nums[0]; val b = nums[1]; val c = nums[2]
        return when {
            a == b && b == c -> a
            a == b -> a
            b == c -> b
            a == c -> a
            else -> null
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: PlData, rowIdx: Int) {
        // Items must carry at least five numbers, since all five are indexed below; the issue
        // shows its last two characters without leading zeros, e.g. "...05" becomes "5" and
        // "...00" becomes "0".
        val nums = item.numbers
        // 期号：取后两位并去掉左侧零，全为零时显示 0
        fitText(holder.tvIssueNo, item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }, normalColor, issueSizePx, issueColumnWidthPx)
        // The issue stroke is a foreground overlay; summary rows remove it, so data rows must set
        // it again on every bind.
        holder.tvIssueNo.setBackgroundColor(Color.WHITE)
        // 期号格叠加 1px 灰色描边
        holder.tvIssueNo.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, colorIssueStroke)
        })

        // When a pair exists, all of the first three digits turn red, not only the repeated ones.
        val hasPair = hasPairInFront3(nums)
        holder.numViews.forEachIndexed { idx, tv ->
            val color = if (idx < 3 && hasPair) pairColor else normalColor
            // Scale goes back to 1 before new text is set, so a summary row's scale is not carried
            // over, then uniformScaleX is applied.
            tv.textScaleX = 1f
            tv.text = nums[idx].toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(color)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(Color.WHITE, borderLeft = idx == 0)
        }

        // 分布栏：百/十/个三位号码各用一种字色(红/蓝/紫)；组三对位号用红底白字。
        val pairedDigit = findPairedDigit(nums)
        val hitDigitToPos = LinkedHashMap<Int, Int>()   // 按个→十→百写入，后写覆盖前，号码相同时以高位为准
        // E.g. numbers 3,3,5: p=2 maps 5 to 2, then p=1 maps 3 to 1, then p=0 overwrites 3 with 0,
        // giving {5:2, 3:0}.
        for (p in 2 downTo 0) hitDigitToPos[nums[p]] = p
        for (i in 0 until 10) {
            val tv = holder.layoutDist.getChildAt(i) as? TextView ?: continue
            val isFirst = i == 0
            val pos = hitDigitToPos[i]
            if (pos != null) {
                // With 3,3,5 the paired digit is 3, so cell 3 gets a red background and cell 5
                // purple text, the colour of position 2.
                if (pairedDigit != null && i == pairedDigit) {
                    // 组三对位(含三同)：对位号用红底白字
                    applyHitCell(tv, i.toString(), Color.WHITE, pairColor, isFirst)
                } else {
                    // pos is 0..2 here, matching the three entries of distPl3Colors.
                    applyHitCell(tv, i.toString(), distPl3Colors[pos], Color.WHITE, isFirst)
                }
            } else {
                clearCell(tv, distEmptyBg, isFirst)
            }
        }

        // 和值 / 跨度
        holder.tvSum.run { fitText(this, item.pl3Sum.toString(), colorSumText, cellTextSizePx * 0.85f, sumSpanColumnWidthPx); background = cellBg(Color.WHITE, true) }
        // Unlike the sum, the span text is not measured or compressed to fit its column.
        holder.tvSpan.run {
            text = item.pl3Span.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(colorSpanText); setTypeface(null, Typeface.BOLD)
            background = cellBg(colorSpanBg, true)
        }

        // 位置号列 0-9
        holder.posLayouts.forEachIndexed { posIdx, layout ->
            val hitDigit = nums[posIdx]
            for (step in 0..9) {
                val tv = layout.getChildAt(step) as? TextView ?: continue
                val isFirst = step == 0
                // The drawn digit always wins over a miss count; only the other nine cells can
                // show misses.
                if (step == hitDigit) {
                    applyHitCell(tv, step.toString(), posColors[posIdx], Color.WHITE, isFirst)
                } else if (showMissCount && posMiss.isNotEmpty() && rowIdx < posMiss[posIdx].size) {
                    val miss = posMiss[posIdx][rowIdx][step]
                    if (miss > 0) applyMissText(tv, miss.toString(), isFirst) else clearCell(tv, Color.WHITE, isFirst)
                } else {
                    clearCell(tv, Color.WHITE, isFirst)
                }
            }
        }
    }

    // ===== 热冷码行 =====
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        // The same routine draws both summary rows; only the label, matrix and colours differ.
        val label = if (isHot) "热" else "冷"
        val matrix = if (isHot) hotMatrix else coldMatrix
        val bgHighlight = if (isHot) colorHotBg else colorColdBg
        val labelColor = if (isHot) colorHotLabel else colorColdLabel

        holder.tvIssueNo.run {
            text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)
            setTextColor(labelColor); setTypeface(null, Typeface.BOLD)
            background = cellBg(colorHotColdRowBg)
            // Clears the issue stroke that a data row may have left on this recycled view.
            setSafeForeground(null)
        }

        // 开奖号列：各位矩阵值最大的号码，白字热/冷底色
        holder.numViews.forEachIndexed { posIdx, tv ->
            val row = if (posIdx < matrix.size) matrix[posIdx] else IntArray(10)
            // maxByOrNull keeps the first maximum, so ties pick the lowest digit, and an all-zero
            // row picks 0.
            val topIdx = row.indices.maxByOrNull { row[it] } ?: 0
            tv.textScaleX = 1f
            tv.text = topIdx.toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(bgHighlight, borderLeft = posIdx == 0)
        }

        // 分布栏：前三位该号码的矩阵值之和，大于 0 时高亮显示，否则淡色显示 0
        for (digit in 0..9) {
            val tv = holder.layoutDist.getChildAt(digit) as? TextView ?: continue
            val isFirst = digit == 0
            var hitCount = 0
            // Adds the counts of the first three positions; e.g. 2, 1 and 0 for digit 4 shows "4"
            // cell as "3".
            for (p in 0..2) { if (p < matrix.size) hitCount += matrix[p][digit] }
            if (hitCount > 0) {
                applyHitCell(tv, hitCount.toString(), Color.WHITE, bgHighlight, isFirst)
            } else {
                // Zero cells show a small grey "0" at 60% size instead of being left empty.
                tv.textScaleX = 1f
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.6f)
                tv.text = "0"; tv.setTextColor(colorMiss); tv.setTypeface(null, Typeface.NORMAL)
                tv.tag = null; tv.background = cellBg(colorHotColdRowBg, isFirst)
            }
        }

        // 和值列：前三位推荐号之和 / 跨度列：前三位推荐号最大值减最小值
        val topDigits = (0..2).map { pos -> val r = if (pos < matrix.size) matrix[pos] else IntArray(10); r.indices.maxByOrNull { r[it] } ?: 0 }
        val sum = topDigits.sum()
        // Summary sums can reach several digits, so this path shrinks the font and compresses the
        // text to fit.
        applyFooterStatText(holder.tvSum, sum.toString(), cellBg(bgHighlight, true))
        applyFooterStatText(holder.tvSpan, ((topDigits.maxOrNull() ?: 0) - (topDigits.minOrNull() ?: 0)).toString(), cellBg(bgHighlight, true))

        holder.posLayouts.forEachIndexed { posIdx, layout ->
            val posCounts = if (posIdx < matrix.size) matrix[posIdx] else IntArray(10)
            for (digit in 0..9) {
                val tv = layout.getChildAt(digit) as? TextView ?: continue
                val isFirst = digit == 0
                if (posCounts[digit] > 0) {
                    applyHitCell(tv, posCounts[digit].toString(), Color.WHITE, bgHighlight, isFirst)
                } else {
                    tv.textScaleX = 1f
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.6f)
                    tv.text = "0"; tv.setTextColor(colorMiss); tv.setTypeface(null, Typeface.NORMAL)
                    tv.tag = null; tv.background = cellBg(colorHotColdRowBg, isFirst)
                }
            }
        }
    }

    // 和值/跨度底部统计格：按位数缩小字号，文字超出 0.84 列宽时横向压缩。
    private fun applyFooterStatText(tv: TextView, text: String, bg: Drawable, sizeFactor: Float = 0.85f) {
        tv.textScaleX = 1f
        // 位数越多字号越小
        val sizePx = when {
            text.length >= 4 -> (cellTextSizePx * (0.78f * sizeFactor)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (0.86f * sizeFactor)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * sizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text; tv.setTextColor(Color.WHITE); tv.setTypeface(null, Typeface.BOLD)
        val p = Paint(); p.textSize = sizePx; p.typeface = Typeface.DEFAULT_BOLD
        val tw = p.measureText(text); val maxW = sumSpanColumnWidthPx * 0.84f
        // Compresses only when too wide; e.g. a 60px column allows 50.4px, so text measuring 63px
        // gets scale 0.8.
        tv.textScaleX = if (tw > maxW && tw > 0f) maxW / tw else 1f
        tv.background = bg
    }

    // ===== 工具 =====
    private fun makeCell(ctx: Context): TextView = TextView(ctx).apply {
        // Equal weight makes the ten cells split their strip evenly.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER; includeFontPadding = false; maxLines = 1; setSingleLine(true); setPadding(0, 0, 0, 0)
    }

    // Tag "hit" marks a highlighted cell; clearCell and the miss and zero paths set it back to
    // null.
    private fun applyHitCell(tv: TextView, text: String, textColor: Int, bgColor: Int, borderLeft: Boolean) {
        tv.textScaleX = 1f; tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(textColor); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX; tv.tag = "hit"
        tv.background = cellBg(bgColor, borderLeft)
    }

    // Only the text, scale, typeface and tag are reset here; size and colour stay as the last bind
    // left them, which is harmless because the text is empty.
    private fun clearCell(tv: TextView, bgColor: Int, borderLeft: Boolean) {
        tv.text = ""; tv.textScaleX = 1f; tv.setTypeface(null, Typeface.NORMAL); tv.tag = null
        tv.background = cellBg(bgColor, borderLeft)
    }

    // 遗漏值淡色显示
    private fun applyMissText(tv: TextView, text: String, borderLeft: Boolean) {
        // 遗漏值用较小字号(cellTextSizePx*0.45)显示
        val sizePx = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.textScaleX = 1f; tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text; tv.setTextColor(colorMiss); tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null
        // Allows at most 78% of a cell's width; e.g. a 20px cell allows 15.6px, so "12" measuring
        // 18px gets scale about 0.87.
        reusePaint.textSize = sizePx; val textW = reusePaint.measureText(text)
        val maxW = cellWidthPx * 0.78f
        tv.textScaleX = if (textW > maxW && textW > 0f) maxW / textW else 1f
        tv.background = cellBg(Color.WHITE, borderLeft)
    }

    private fun cellBg(fillColor: Int, borderLeft: Boolean = false): Drawable {
        // The key packs the color into the upper bits and borderLeft into bit 0, so each (color,
        // border) pair maps to exactly one cached Drawable; Int.toLong sign-extends, which keeps
        // negative ARGB values distinct. Each view gets its own instance sharing that Drawable's
        // constant state, so callers must not mutate it.
        val key = (fillColor.toLong() shl 1) or (if (borderLeft) 1L else 0L)
        return bgCache.getOrPut(key) { buildCellBg(fillColor, borderLeft) }.constantState?.newDrawable()
            ?: buildCellBg(fillColor, borderLeft)
    }

    // A plain cell is a fill with a 1px light grid stroke; a first cell also has a dark layer
    // underneath.
    private fun buildCellBg(fillColor: Int, borderLeft: Boolean): Drawable {
        val border = GradientDrawable().apply {
            setColor(fillColor); setStroke(1, colorGrid)
        }
        if (!borderLeft) return border
        val darkLeft = GradientDrawable().apply { setColor(colorGridDark) }
        val layer = LayerDrawable(arrayOf(darkLeft, border))
        layer.setLayerInset(0, 0, 0, 0, 0)
        // Insetting the bordered layer by 1px on the left lets a 1px dark strip show, marking the
        // start of each column group.
        layer.setLayerInset(1, 1, 0, 0, 0)
        return layer
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting runs the callback later on the UI thread, after attachment has completed, rather
        // than inside the attach call.
        rv.post { onDataChanged() }
    }

    // Only ever shrinks: scale stays 1 unless the text exceeds 85% of the column; e.g. 40px column
    // allows 34px, so 40px text gets 0.85.
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f; tv.text = text; tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        reusePaint.textSize = sizePx
        val textW = reusePaint.measureText(text); val maxW = columnWidthPx * 0.85f
        if (textW > maxW && textW > 0f) tv.textScaleX = maxW / textW
    }

    // Views are looked up once per holder; the inflated layout must contain every one of these
    // ids.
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
        /**
         * Both arrays are ordered position 0..4, so their indices line up with item numbers,
         * posColors and posMiss.
         */
        val numViews: Array<TextView> = arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
        val posLayouts: Array<LinearLayout> = arrayOf(layoutPos1, layoutPos2, layoutPos3, layoutPos4, layoutPos5)
    }
}

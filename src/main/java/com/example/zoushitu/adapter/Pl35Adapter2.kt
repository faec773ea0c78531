/*
 * Builds the rows of a RecyclerView grid of draw results. Each data row shows a shortened issue
 * number, five drawn digits, a ten-cell distribution strip, a sum, a span, and one ten-cell strip
 * per position; two extra rows at the end summarize hot and cold counts. submitList replaces the
 * data, optionally precomputes per-position miss counts, and refreshes everything; setHotCold only
 * swaps the count matrices. onCreateViewHolder fills each strip with exactly ten cells whose child
 * index equals the digit, and the bind methods look cells up by that index. Holders are reused
 * between data rows and hot/cold rows, so the cell writers reset textScaleX before applying new
 * styling.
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
 * 3D 连环表 横向适配器
 *
 * - showMissCount=true 时，未命中的位置格子显示该数字距上次出现的期数（灰色小字）
 * - showMissCount=false 时，未命中的位置格子留空
 */
class Pl35Adapter2(
    private val context: Context,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numContainerWidthPx: Int,
    private val sumSpanColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
) : RecyclerView.Adapter<Pl35Adapter2.ViewHolder>() {

    /**
     * 热冷码快照
     */
    private var hotMatrix: Array<IntArray> = Array(5) { IntArray(10) }
    /**
     * Both matrices are indexed [position][digit] and hold counts. They start as 5x10 zeros, so
     * before setHotCold is called the hot and cold rows show 0 as the top digit and grey "0" in
     * every strip cell.
     */
    private var coldMatrix: Array<IntArray> = Array(5) { IntArray(10) }

    /** 返回当前 adapter 持有的数据快照 */
    val currentList: List<PlData> get() = dataList.toList()

    /**
     * 用新矩阵更新 adapter
     */
    fun setHotCold(hot: Array<IntArray>, cold: Array<IntArray>) {
        // The arrays are stored by reference, not copied. Changes the caller makes later are seen
        // at the next bind. Calling this before submitList lets the single refresh in submitList
        // draw both the data rows and the hot/cold rows.
        hotMatrix = hot
        coldMatrix = cold
        // 此处不调用 notifyDataSetChanged
    }

    /** 返回当前热冷矩阵 */
    fun getHotCold(): Pair<Array<IntArray>, Array<IntArray>> = Pair(hotMatrix, coldMatrix)

    /**
     * Miss counts must be computed before the refresh, because bindDataRow reads posMiss while
     * rebinding.
     */
    fun submitList(list: List<PlData>) {
        dataList.clear()
        dataList.addAll(list)
        computeMissCounts()  // 预计算每个位置每个数字的遗漏值
        notifyDataSetChanged()
    }

    // ── 每个数字每个位置距上次出现的期数（纯内存计算）──
    private var posMiss: Array<Array<IntArray>> = Array(0) { Array(0) { IntArray(0) } }
    // [pos(0-4)][rowIndex][digit(0-9)] → miss count

    private val colorMiss = Color.parseColor("#CCCCCC")   // 遗漏值颜色（浅灰）

    /**
     * Fills posMiss[pos][row][digit] with the number of consecutive earlier-or-current rows since
     * that digit last appeared at that position. A hit resets the count to 0. Example for position
     * 0 with first numbers 3,1,2,3 and digit 3: the values are 0,1,2,0. Rows before a digit's
     * first appearance count from the start of the list, so a digit absent in row 0 gets 1 there.
     */
    private fun computeMissCounts() {
        // With the feature off or no data, posMiss is left empty. bindDataRow checks isNotEmpty
        // and then leaves unhit cells blank.
        if (!showMissCount || dataList.isEmpty()) {
            posMiss = Array(0) { Array(0) { IntArray(0) } }
            return
        }
        posMiss = Array(5) { Array(dataList.size) { IntArray(10) } }
        for (pos in 0..4) {
            for (d in 0..9) {
                var miss = 0
                for (i in dataList.indices) {
                    // A row with fewer numbers than pos counts as a miss, so the count keeps
                    // growing through short rows.
                    if (dataList[i].numbers.size > pos && dataList[i].numbers[pos] == d) {
                        miss = 0
                    } else {
                        miss++
                    }
                    posMiss[pos][i][d] = miss
                }
            }
        }
    }

    /**
     * Two rows are appended after the data: index size is the hot row and index size+1 is the cold
     * row. An empty list still yields these two rows.
     */
    override fun getItemCount(): Int = dataList.size + 2

    // ── 统一等比缩放比例（格宽的 95%）──────────────
    private val uniformScaleX: Float = run {
        // Measures a bold "0" at the cell text size so that one digit fills about 95% of a cell
        // width. Example: "0" measuring 20px in a 16px cell gives 15.2/20 = 0.76. The result is
        // clamped to 0.25–1.5.
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val singleW = p.measureText("0")
        val targetW = cellWidthPx * 0.95f
        (targetW / singleW).coerceIn(0.25f, 1.5f)
    }

    // 期号列字号
    private val issueSizePx: Float = run {
        // The issue column uses the cell text size minus 1dp, with a floor of 6px. Example:
        // density 3 and 30px gives 27px.
        val density = context.resources.displayMetrics.density
        (cellTextSizePx - 1f * density).coerceAtLeast(6f)
    }

    /**
     * Runs once per holder. The widths set here stay fixed across rebinds, and only the content
     * changes at bind time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl35_2, parent, false)

        // ★ 显式设置 ItemView 高度 = rowHeightPx
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)

        // ★ issueNo 固定列宽 issueColumnWidthPx
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // The cast assumes the parent in item_pl35_2 is a LinearLayout. Weight 0 makes the
                // fixed width take effect.
                width = issueColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        // ★ 中枢区容器固定宽度 numContainerWidthPx
        view.findViewById<LinearLayout>(R.id.layoutNums).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = numContainerWidthPx; weight = 0f
            }
        }
        // 中枢区内的 tvNum1~tvNum5：居中单行，统一关掉 includeFontPadding
        for (id in intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5)) {
            view.findViewById<TextView>(id).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
            }
        }

        // ★ 和值与跨度区固定列宽
        view.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        // 10 列布局用 weight 自动平分
        listOf(R.id.layoutDist, R.id.layoutPos1, R.id.layoutPos2,
               R.id.layoutPos3, R.id.layoutPos4, R.id.layoutPos5).forEach { layoutId ->
            val layout = view.findViewById<LinearLayout>(layoutId)
            (layout.layoutParams as LinearLayout.LayoutParams).apply {
                // Width 0 with weight 1 splits the remaining row width evenly among the six
                // ten-cell strips.
                width = 0; weight = 1f
            }
            // 清空后重新放入 10 个格子
            layout.removeAllViews()
            // Each strip is cleared and refilled with exactly ten cells, so child index 0..9
            // equals the digit used by getChildAt(digit) in both bind paths.
            repeat(10) { layout.addView(makeCell(parent.context)) }
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions below dataList.size are draws. The next position is the hot row and the one
        // after it is the cold row, matching getItemCount.
        if (position < dataList.size) {
            bindDataRow(holder, dataList[position])
        } else if (position == dataList.size) {
            bindHotColdRow(holder, isHot = true)
        } else {
            bindHotColdRow(holder, isHot = false)
        }
    }

    // ── 普通数据行 ────────────────────────────────────────────

    private fun bindDataRow(holder: ViewHolder, item: PlData) {
        val nums = item.numbers

        // 期号后2位：十位为0时压缩显示（00009→9，00016→16）
        val last2 = item.issueNo.takeLast(2)
        // Keeps the last two characters and drops leading zeros. "00016" gives "16", "00009" gives
        // "9", and "00000" gives an empty string, which becomes "0".
        val displayIssue = last2.trimStart('0').ifEmpty { "0" }
        fitText(holder.tvIssueNo, displayIssue, Color.parseColor("#333333"), issueSizePx, issueColumnWidthPx)
        holder.tvIssueNo.setBackgroundColor(Color.WHITE)

        // 中枢5个数字
        holder.numViews.forEachIndexed { idx, tv ->
            tv.textScaleX = 1f
            // A missing number shows as 0 here. The position strips below instead use -1 for a
            // missing number, so no cell in them is marked.
            val n = nums.getOrElse(idx) { 0 }
            tv.text = n.toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(normalColor)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(Color.WHITE, leftBorder = idx == 0)
        }

        // 分布：统计重复数字，并记录每个数字最后出现的位置
        val counts = IntArray(10)
        // Values outside 0..9 are ignored by both the duplicate count and the distribution.
        nums.forEach { if (it in 0..9) counts[it]++ }
        val dupDigits = counts.indices.filter { counts[it] > 1 }.toSet()
        val distHit = mutableMapOf<Int, Int>()
        // Later indices overwrite earlier ones, so each digit maps to its last position. For
        // 3,5,3,1,8, digit 3 maps to index 2 and is coloured with the third position's text and
        // background colours, since it is a duplicate.
        nums.forEachIndexed { idx, n -> if (n in 0..9) distHit[n] = idx }

        for (digit in 0..9) {
            // A cell that is missing or not a TextView is skipped rather than failing.
            val tv = holder.layoutDist.getChildAt(digit) as? TextView ?: continue
            val isLeft = digit == 0
            val hitIdx = distHit[digit]
            if (hitIdx == null) {
                clearCell(tv, Color.WHITE, isLeft)
            } else if (digit in dupDigits) {
                // 重复：整格底色+位置色文字
                applyHitCell(tv, digit.toString(),
                    distPl5TextColors[hitIdx], distPl5BgColors[hitIdx], isLeftBorder = isLeft)
            } else {
                // 非重复：白底黑字
                applyHitCell(tv, digit.toString(),
                    Color.parseColor("#333333"), Color.WHITE, isLeftBorder = isLeft)
            }
        }

        // 和值
        val sum = nums.sum()
        // The sum is over the raw numbers, including any outside 0..9. The text is squeezed to fit
        // 85% of the sum column width.
        fitText(holder.tvSum, sum.toString(), Color.parseColor("#FF6D00"), cellTextSizePx * 0.85f, sumSpanColumnWidthPx)
        holder.tvSum.background = cellBg(Color.WHITE, leftBorder = true)

        // 跨度
        val maxN = nums.maxOrNull() ?: 0
        // An empty number list gives 0 for both max and min, so the span is 0.
        val minN = nums.minOrNull() ?: 0
        val span = maxN - minN
        holder.tvSpan.apply {
            text = span.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.parseColor("#388E3C"))
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.parseColor("#E8F5E9"), leftBorder = true)
        }

        // 1~5 各位
        holder.posLayouts.forEachIndexed { posIdx, layout ->
            val hitDigit = nums.getOrElse(posIdx) { -1 }
            for (digit in 0..9) {
                val tv = layout.getChildAt(digit) as? TextView ?: continue
                val isLeft = digit == 0
                when {
                    digit == hitDigit -> {
                        // 命中：白底+位置色文字
                        applyHitCell(tv, digit.toString(), posColors[posIdx], Color.WHITE, isLeftBorder = isLeft)
                    }
                    // Reached only for unhit cells when miss counting is on and posMiss has been
                    // filled by submitList.
                    showMissCount && posMiss.isNotEmpty() -> {
                        // 未命中 + showMissCount: 显示遗漏值
                        val rowIdx = dataList.indexOf(item)
                        val missVal = if (rowIdx >= 0) posMiss[posIdx][rowIdx][digit] else 0
                        // A value of 0 would mean a hit at this row, and the cell stays blank in
                        // that case.
                        if (missVal > 0) {
                            applyMissText(tv, missVal.toString(), isLeftBorder = isLeft)
                        } else {
                            clearCell(tv, Color.WHITE, isLeft)
                        }
                    }
                    else -> {
                        clearCell(tv, Color.WHITE, isLeft)
                    }
                }
            }
        }
    }

    /**
     * 在格子内用灰色小字显示遗漏值（距上次出现的期数）
     */
    private fun applyMissText(tv: TextView, text: String, isLeftBorder: Boolean) {
        // Scale is reset first, because a reused cell may carry the uniform digit scale from an
        // earlier hit.
        tv.textScaleX = 1f
        // Miss values use 45% of the cell text size with a 6px floor, in normal weight and light
        // grey.
        val missTs = (cellTextSizePx * 0.45f).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missTs)
        tv.text = text
        tv.setTextColor(colorMiss)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null
        // 宽度约束：遗漏值可能多位数，防止撑破格宽
        val p = Paint().apply { textSize = missTs }
        // Multi-digit counts are compressed to 78% of the cell width. Example: text measuring 39px
        // in a 40px cell has an inner width of 31.2px, giving a scale of 0.8.
        val innerW = cellWidthPx * 0.78f
        val textW = p.measureText(text)
        tv.textScaleX = if (textW > innerW && textW > 0f) innerW / textW else 1f
        tv.background = cellBg(Color.WHITE, leftBorder = isLeftBorder)
    }

    // ── 热码/冷码行 ───────────────────────────────────────────

    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        // The same layout serves both summary rows. Only the label, matrix, fill colour and label
        // colour differ between them.
        val label       = if (isHot) "热" else "冷"
        val matrix      = if (isHot) hotMatrix else coldMatrix
        val rowBg       = if (isHot) colorHotBg else colorColdBg
        val labelColor  = if (isHot) colorHotLabel else colorColdLabel

        // 期号列：热/冷标签
        holder.tvIssueNo.apply {
            text = label
            setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(colorHotColdRowBg)
            // Clears any foreground drawable on the issue cell through the project's compat
            // helper.
            setSafeForeground(null)
        }

        // 中枢区：每列显示该位次数最高的数字（白色粗体，对齐普通数据行字号）
        holder.numViews.forEachIndexed { col, tv ->
            val colArr = matrix.getOrElse(col) { IntArray(10) }
            // maxByOrNull returns the first maximum, so ties go to the lowest digit and an
            // all-zero column shows 0.
            val topDigit = colArr.indices.maxByOrNull { colArr[it] } ?: 0
            tv.textScaleX = 1f
            tv.text = topDigit.toString()
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(rowBg, leftBorder = col == 0)
        }

        // 分布区：10格显示该数字前3位的次数之和
        for (digit in 0..9) {
            val tv = holder.layoutDist.getChildAt(digit) as? TextView ?: continue
            val isLeft = digit == 0
            // Adds the counts of this digit over the first three positions only. Positions missing
            // from a shorter matrix add 0. Each inner array is assumed to hold ten entries.
            val sum3d = (0..2).sumOf { pos ->
                if (pos < matrix.size) matrix[pos][digit] else 0
            }
            if (sum3d > 0) {
                applyHitCell(tv, sum3d.toString(), Color.WHITE, rowBg, isLeftBorder = isLeft)
            } else {
                // 无次数：灰色小字 0
                tv.textScaleX = 1f
                // Zero counts get a grey "0" at 60% of the cell text size on the pale row fill,
                // instead of the strong row colour.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.6f)
                tv.text = "0"
                tv.setTextColor(colorMiss)
                tv.setTypeface(null, Typeface.NORMAL)
                tv.tag = null
                tv.background = cellBg(colorHotColdRowBg, leftBorder = isLeft)
            }
        }

        // 和值/跨度列：取前3位次数最高的数字计算
        val topDigits = (0..2).map { col ->
            val colArr = matrix.getOrElse(col) { IntArray(10) }
            // Each of the first three positions contributes its top digit, with ties going to the
            // lowest digit. Example: top digits 7, 2, 7 give a sum of 16 and a span of 5.
            colArr.indices.maxByOrNull { colArr[it] } ?: 0
        }
        val sum = topDigits.sum()
        holder.tvSum.apply {
            text = "$sum"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(rowBg, leftBorder = true)
        }
        val maxD = topDigits.maxOrNull() ?: 0
        val minD = topDigits.minOrNull() ?: 0
        holder.tvSpan.apply {
            text = "${maxD - minD}"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(rowBg, leftBorder = true)
        }

        // 1~5 各位
        holder.posLayouts.forEachIndexed { posIdx, layout ->
            val colArr = matrix.getOrElse(posIdx) { IntArray(10) }
            for (digit in 0..9) {
                val tv = layout.getChildAt(digit) as? TextView ?: continue
                val isLeft = digit == 0
                // Reads a count, not a hit flag, so any nonzero count gets the strong fill with
                // the count as its text.
                val cnt = colArr[digit]
                if (cnt > 0) {
                    applyHitCell(tv, cnt.toString(), Color.WHITE, rowBg, isLeftBorder = isLeft)
                } else {
                    // 无次数：灰色小字 0
                    tv.textScaleX = 1f
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.6f)
                    tv.text = "0"
                    tv.setTextColor(colorMiss)
                    tv.setTypeface(null, Typeface.NORMAL)
                    tv.tag = null
                    tv.background = cellBg(colorHotColdRowBg, leftBorder = isLeft)
                }
            }
        }
    }

    // ── 辅助方法 ──────────────────────────────────────────────

    private fun makeCell(ctx: android.content.Context) = TextView(ctx).apply {
        // Weight 1 with width 0 makes the ten cells share the strip width equally.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER
        // ★ 关掉字体留白的单行 TextView
        includeFontPadding = false
        maxLines = 1
        setSingleLine(true)
        // ★ 内边距清零，保证字体居中
        setPadding(0, 0, 0, 0)
    }

    /**
     * Marks the cell with tag "hit". clearCell and the miss and zero-count paths set the tag back
     * to null.
     */
    private fun applyHitCell(tv: TextView, text: String,
                             textColor: Int, bgColor: Int, isLeftBorder: Boolean) {
        // Scale is reset to 1 before the size change, and the shared uniform digit scale is
        // applied afterwards.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
        tv.tag = "hit"
        tv.background = cellBg(bgColor, leftBorder = isLeftBorder)
    }

    /**
     * Text colour and size are left as they were; only the empty text makes them invisible.
     */
    private fun clearCell(tv: TextView, bgColor: Int, isLeftBorder: Boolean) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null
        tv.background = cellBg(bgColor, leftBorder = isLeftBorder)
    }

    /**
     * 格子背景：使用 LayerDrawable 支持不同颜色分隔线。
     * - leftBorder = true（每列第0格）：左侧深色 1px + 灰色细线边框
     * - leftBorder = false（其他格）：四边均为灰色细线
     */
    private fun cellBg(fillColor: Int, leftBorder: Boolean = false): Drawable {
        // A new drawable is built on every call, so cells never share a mutable background. The
        // stroke is 1px in the light grid colour.
        val fill = GradientDrawable().apply {
            setColor(fillColor); setStroke(1, colorGrid)
        }
        if (!leftBorder) return fill
        // 左侧深色分隔线层：底色填充 colorGridDark，fill 层左侧 inset 1px 露出深色
        val borderGd = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        // The dark layer is drawn first. The fill layer is inset 1px on the left only, so a 1px
        // dark line shows on that edge and the light stroke appears on the other three sides.
        val layered = LayerDrawable(arrayOf(borderGd, fill))
        layered.setLayerInset(0, 0, 0, 0, 0)                  // borderGd 全格不 inset
        layered.setLayerInset(1, 1, 0, 0, 0)                  // fill 左 inset 1（露出深色 1px）
        return layered
    }

    /** 在指定宽度内将文字适配到一行（超宽时缩小 scaleX） */
    private fun fitText(tv: TextView, text: String, color: Int, textSizePx: Float, targetWidthPx: Int) {
        // Resets scale first, so a previously squeezed issue or sum cell does not stay narrow for
        // short text.
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        // Width is measured with a Paint that has only the text size set. Text is compressed only
        // when it is wider than 85% of the target. Example: a 100px target with 95px of text gives
        // 85/95 ≈ 0.89.
        val p = Paint().apply { this.textSize = textSizePx }
        val innerW = targetWidthPx * 0.85f
        val textW = p.measureText(text)
        if (textW > innerW && textW > 0f) tv.textScaleX = innerW / textW
    }

    /**
     * These colours are initialized after the constructor-time initializers above. They are read
     * only from bind methods, which run after construction has finished.
     */
    private val colorHotColdRowBg = Color.parseColor("#FFF8E1")   // 热冷码行底色（未染色区）
    private val normalColor  = Color.parseColor("#333333")   // 中枢区未染色数字
    private val colorGrid     = Color.parseColor("#E8E8E8")   // 弱化分隔线（浅灰）
    private val colorGridDark = Color.parseColor("#333333")   // 深色分隔线颜色
    /**
     * Distribution colours are indexed by the digit's last position, 0–4, so there are five
     * entries in each array.
     */
    private val distPl5TextColors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"),
        Color.parseColor("#E65100"), Color.parseColor("#00796B"))
    private val distPl5BgColors = intArrayOf(
        Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5"),
        Color.parseColor("#FBE9E7"), Color.parseColor("#E0F2F1"))
    private val colorHotLabel = Color.parseColor("#D32F2F")        // 热码期号列文字
    private val colorColdLabel = Color.parseColor("#1976D2")       // 冷码期号列文字
    /**
     * Indexed by position strip 0–4, matching posLayouts.
     */
    private val posColors = intArrayOf(                      // 各位命中文字色（位置色）
        Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"),
        Color.parseColor("#E65100"), Color.parseColor("#00796B"))
    private val posBgColors = intArrayOf(                    // 预留：各位底色（当前统一用白底）
        Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5"),
        Color.parseColor("#FBE9E7"), Color.parseColor("#E0F2F1"))
    private val colorHotBg      = Color.parseColor("#FF6D00")      // 热码行高亮底色
    private val colorColdBg     = Color.parseColor("#0288D1")      // 冷码行高亮底色

    /**
     * Declared last but only touched from methods, so the declaration order does not affect it.
     * currentList returns a copy of this list.
     */
    private val dataList = mutableListOf<PlData>()

    /**
     * Looks up every child view once per holder. The two arrays let the bind code address the
     * digit views and the position strips by index 0–4.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView    = view.findViewById(R.id.tvIssueNo)
        val tvNum1: TextView       = view.findViewById(R.id.tvNum1)
        val tvNum2: TextView       = view.findViewById(R.id.tvNum2)
        val tvNum3: TextView       = view.findViewById(R.id.tvNum3)
        val tvNum4: TextView       = view.findViewById(R.id.tvNum4)
        val tvNum5: TextView       = view.findViewById(R.id.tvNum5)
        val layoutDist: LinearLayout = view.findViewById(R.id.layoutDist)
        val tvSum: TextView        = view.findViewById(R.id.tvSum)
        val tvSpan: TextView       = view.findViewById(R.id.tvSpan)
        val layoutPos1: LinearLayout = view.findViewById(R.id.layoutPos1)
        val layoutPos2: LinearLayout = view.findViewById(R.id.layoutPos2)
        val layoutPos3: LinearLayout = view.findViewById(R.id.layoutPos3)
        val layoutPos4: LinearLayout = view.findViewById(R.id.layoutPos4)
        val layoutPos5: LinearLayout = view.findViewById(R.id.layoutPos5)
        val numViews    = arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)
        val posLayouts  = arrayOf(layoutPos1, layoutPos2, layoutPos3, layoutPos4, layoutPos5)
    }
}

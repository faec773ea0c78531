/*
 * A RecyclerView adapter that draws each draw record as one fixed-height row of text cells: the
 * issue number, five drawn digits, PL3 and PL5 digit-distribution grids, sum, span, small:big and
 * odd:even ratios, a three-cell form grid and 0-9 hit grids. Two synthetic rows for the hot and
 * cold numbers always follow the data rows. The constructor derives a shared horizontal text scale
 * and an issue text size. onCreateViewHolder sizes the columns and builds the grid children once,
 * and onBindViewHolder picks a data, hot or cold binder by position. Every cell is restyled on
 * each bind through applyHitCell, clearCell and cellBg, so recycled views do not keep an earlier
 * row's text, tag or border.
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
 * Style 7（方案七）：纯数字网格风格的排列三 / 排列五走势。
 *
 * 每行按绑定顺序包含：
 *   期号 | P1-P5 | PL3 分布0-9 | 和 | 跨 | 大小比 | 奇偶比 | 形态（组六 组三 豹） | PL3 跨度0-9 |
 *   PL5 分布0-9 | 和 | 跨 | 大小比 | 奇偶比 | PL5 跨度0-9 | PL5 和尾0-9
 *
 *  - 单格（和/跨/比值）直接显示文字
 *  - 0-9 类列用 10 个单元格，命中格显示数字，首格带左侧深色边界
 *  - 列表末尾追加「热」「冷」两行
 */
class Pl35Style7Adapter(
    private val context: Context,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val numContainerWidthPx: Int,
    private val singleColWidthPx: Int,
    private val formWidthPx: Int,
    private val onDataChanged: () -> Unit = {}
) : RecyclerView.Adapter<Pl35Style7Adapter.ViewHolder>() {

    // Replaced in place by submitList. The adapter always reports two more rows than this list
    // holds.
    private var dataList: MutableList<PlData> = mutableListOf()

    // Red marks repeated digits among P1-P3, and the 组三 and 豹 form cells.
    private val colorRed = Color.parseColor("#D32F2F")
    private val colorDark = Color.parseColor("#333333")
    private val colorGrid = Color.parseColor("#E8E8E8")    // 单元格描边：灰色极浅（阅读友好）
    private val colorGridDark = Color.parseColor("#333333") // 首格左侧边界：深灰

    // Fill for the hot row. The cold row uses a blue fill chosen inside bindHotColdRow.
    private val colorHotColdBg = Color.parseColor("#FF6D00")

    // Read by index in bindHotColdRow: entries 0-2 feed the PL3 columns and 0-4 feed the PL5
    // columns. A missing entry shows "-" in a number cell and counts as 0 in sums and spans.
    private var hotNumbers: List<Int> = emptyList()
    private var coldNumbers: List<Int> = emptyList()

    // 10 数字列：按 cellWidthPx 预算统一的 uniformScaleX，
    // 号码列与数字列渲染时共用，保证视觉一致。
    private val uniformScaleX: Float
    // Issue-column text size, 1dp smaller than the cell text and never below 6px.
    private val issueSizePx: Float

    // Measures a bold "0" at the cell text size and scales it to fill 95% of a grid cell. For
    // example, with cellWidthPx 20 and a measured width of 16, the target is 19 and the scale is
    // 1.1875. The result is clamped to 0.25..1.5, so a zero measurement (Infinity) becomes 1.5.
    init {
        val tp = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val measured = tp.measureText("0")
        val target = cellWidthPx * 0.95f
        uniformScaleX = (target / measured).coerceIn(0.25f, 1.5f)
        val density = context.resources.displayMetrics.density
        // At density 2.0 and a 14px cell text, the issue text size is 12px.
        val issueReductionPx = 1f * density
        issueSizePx = (cellTextSizePx - issueReductionPx).coerceAtLeast(6f)
    }

    // Only stores the lists. The hot and cold rows show them at their next bind, for example after
    // submitList's notifyDataSetChanged, so call this before submitList.
    fun setHotCold(hot: List<Int>, cold: List<Int>) {
        hotNumbers = hot
        coldNumbers = cold
        // 不在此处 notifyDataSetChanged
    }

    @android.annotation.SuppressLint("NotifyDataSetChanged")
    fun submitList(list: List<PlData>) {
        dataList.clear()
        dataList.addAll(list)
        // Rebinds every row, the two footer rows included, because those show hot and cold data
        // stored separately.
        notifyDataSetChanged()
    }

    // The last two positions are the hot and cold rows, so an empty list still shows two rows.
    override fun getItemCount() = dataList.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pl35_style7_row, parent, false)
        // The row has a fixed pixel height. The child views below set includeFontPadding off and
        // zero padding so their text fits this height.
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)

        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // The issue, number, single-value and form columns get fixed widths with weight 0.
                // The five 0-9 grids use weight 1 and share whatever width is left.
                width = issueColumnWidthPx
                weight = 0f
            }
            // 消除底部多余空间：取消字体附加内边距
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }
        view.findViewById<LinearLayout>(R.id.layoutNums).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = numContainerWidthPx
                weight = 0f
            }
        }
        // 每个号码文字格子：取消字体附加内边距
        intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5).forEach { id ->
            view.findViewById<TextView>(id).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
            }
        }

        intArrayOf(R.id.tvSum, R.id.tvSpan, R.id.tvPl3SmallBig, R.id.tvPl3OddEven,
            R.id.tvPl5Sum, R.id.tvPl5Span, R.id.tvPl5SmallBig, R.id.tvPl5OddEven
        ).forEach { id ->
            view.findViewById<TextView>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = singleColWidthPx
                    weight = 0f
                }
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                gravity = Gravity.CENTER
            }
        }

        // 10 数字分布网格
        intArrayOf(
            R.id.layoutDist, R.id.layoutPl3SpanTrend, R.id.layoutPl5Dist,
            R.id.layoutPl5SpanTrend, R.id.layoutPl5SumTail
        ).forEach { id ->
            view.findViewById<LinearLayout>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = 0
                    weight = 1f
                }
                // Children from the inflated layout are replaced by exactly 10 cells. The bind
                // loops address children 0..9, and `as? TextView ?: continue` skips any index that
                // is not a TextView.
                removeAllViews()
                repeat(10) { addView(makeCell(parent.context)) }
            }
        }

        view.findViewById<LinearLayout>(R.id.layoutPl3Form).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = formWidthPx
                weight = 0f
            }
            removeAllViews()
            // Cell 0 is for 组六, cell 1 for 组三 and cell 2 for 豹, matching the codes from
            // getPl3FormType.
            repeat(3) { addView(makeCell(parent.context)) }
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With 30 items, positions 0-29 are data rows, 30 is the hot row and 31 is the cold row.
        if (position < dataList.size) bindDataRow(holder, dataList[position], position)
        else if (position == dataList.size) bindHotColdRow(holder, isHot = true)
        else bindHotColdRow(holder, isHot = false)
    }

    private fun bindDataRow(holder: ViewHolder, item: PlData, rowIdx: Int) {
        // Indexes 0-4 are read below, so numbers must hold at least five digits.
        val nums = item.numbers  // IntArray of 5: [P1, P2, P3, P4, P5]

        // === Phase 1: 期号列 ===
        val shortIssue = item.issueNo.takeLast(2).trimStart('0').ifEmpty { "0" }
        fitText(holder.tvIssueNo, shortIssue, Color.parseColor("#333333"), issueSizePx, issueColumnWidthPx)
        holder.tvIssueNo.setBackgroundColor(Color.WHITE)
        // The issue border is set as the foreground so it draws over the white background. The hot
        // and cold rows clear it with null, so it must be set again on every data bind.
        val issueBorder = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        holder.tvIssueNo.setSafeForeground(issueBorder)

        // === Phase 2: P1-P5 开奖号 === 等大等粗
        val hasPl3Pair = hasPairInFront3(nums)
        holder.numViews.forEachIndexed { index, view ->
            val color = if (index < 3 && hasPl3Pair) colorRed else colorDark
            // Resetting the scale to 1 before the size change and applying uniformScaleX last
            // keeps the number cells scaled the same way as the grid hit cells.
            view.textScaleX = 1f
            view.text = nums[index].toString()
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            view.setTextColor(color)
            view.setTypeface(null, Typeface.BOLD)
            view.textScaleX = uniformScaleX
            view.background = cellBg(Color.WHITE, leftBorder = (index == 0))
        }

        // === Phase 3: 0-9 分布 === hit 数字
        val pl3Nums = intArrayOf(nums[0], nums[1], nums[2])
        // For digits 3,7,3 this returns 3, so only the 3 cell is red. A triple returns its digit,
        // and all-distinct digits return null, so no cell is red.
        val pl3PairDigit = findPairedDigit(pl3Nums)
        // Repeated digits collapse into one hit cell, so 3,7,3 lights only cells 3 and 7.
        val pl3SetScale = pl3Nums.toSet()

        for (i in 0 until 10) {
            val cell = holder.layoutDist.getChildAt(i) as? TextView ?: continue
            val leftBorder = (i == 0)
            if (i !in pl3SetScale) {
                clearCell(cell, Color.WHITE, leftBorder)
                continue
            }
            val textColor = if (i == pl3PairDigit) colorRed else Color.parseColor("#333333")
            applyHitCell(cell, i.toString(), textColor, Color.WHITE, leftBorder)
        }

        // === Phase 4: PL3 和值 ===
        fitText(holder.tvSum, item.pl3Sum.toString(), Color.parseColor("#E91E63"), cellTextSizePx * 0.85f, singleColWidthPx)
        holder.tvSum.background = cellBg(Color.WHITE, true)

        // === Phase 5: PL3 跨度 ===
        fitText(holder.tvSpan, item.pl3Span.toString(), Color.parseColor("#E65100"), cellTextSizePx * 0.85f, singleColWidthPx)
        holder.tvSpan.background = cellBg(Color.WHITE, true)

        // === Phase 6: PL3 大小比 ===
        val pl3Small = pl3Nums.count { it in 0..4 }
        val pl3Big = pl3Nums.count { it in 5..9 }
        fitText(holder.tvPl3SmallBig, "$pl3Small:$pl3Big", Color.parseColor("#00695C"), cellTextSizePx * 0.75f, singleColWidthPx)
        holder.tvPl3SmallBig.setTypeface(null, Typeface.BOLD)
        holder.tvPl3SmallBig.background = cellBg(Color.WHITE, true)

        // === Phase 7: PL3 奇偶比 ===
        val pl3Odd = pl3Nums.count { it % 2 != 0 }
        val pl3Even = pl3Nums.count { it % 2 == 0 }
        fitText(holder.tvPl3OddEven, "$pl3Odd:$pl3Even", Color.parseColor("#4527A0"), cellTextSizePx * 0.75f, singleColWidthPx)
        holder.tvPl3OddEven.setTypeface(null, Typeface.BOLD)
        holder.tvPl3OddEven.background = cellBg(Color.WHITE, true)

        // === Phase 8: PL3 形态 === 命中格
        val formType = getPl3FormType(pl3Nums)
        for (i in 0 until 3) {
            val cell = holder.layoutPl3Form.getChildAt(i) as? TextView ?: continue
            val leftBorder = (i == 0)
            when {
                formType == 0 && i == 0 -> applyHitCell(cell, "6", Color.parseColor("#1565C0"), Color.WHITE, leftBorder)
                formType == 1 && i == 1 -> applyHitCell(cell, "3", colorRed, Color.WHITE, leftBorder)
                formType == 2 && i == 2 -> applyHitCell(cell, "豹", colorRed, Color.WHITE, leftBorder)
                else -> clearCell(cell, Color.WHITE, leftBorder)
            }
        }

        // === Phase 9: PL3 跨度0-9 === hit
        val spanVal = item.pl3Span
        for (i in 0 until 10) {
            val cell = holder.layoutPl3SpanTrend.getChildAt(i) as? TextView ?: continue
            val leftBorder = (i == 0)
            if (i == spanVal) {
                applyHitCell(cell, i.toString(), Color.parseColor("#1565C0"), Color.WHITE, leftBorder)
            } else {
                clearCell(cell, Color.WHITE, leftBorder)
            }
        }

        // === Phase 10: PL5 分布 === hit + 重号
        val pl5Nums = intArrayOf(nums[0], nums[1], nums[2], nums[3], nums[4])
        // Returns every digit that appears at least twice: 1,1,4,4,9 gives {1,4}, and both cells
        // are red.
        val pl5PairDigit = findPairedDigitAll5(pl5Nums)
        val pl5SetScale = pl5Nums.toSet()

        for (i in 0 until 10) {
            val cell = holder.layoutPl5Dist.getChildAt(i) as? TextView ?: continue
            val leftBorder = (i == 0)
            if (i !in pl5SetScale) {
                clearCell(cell, Color.WHITE, leftBorder)
                continue
            }
            val textColor = if (i in pl5PairDigit) colorRed else Color.parseColor("#333333")
            applyHitCell(cell, i.toString(), textColor, Color.WHITE, leftBorder)
        }

        // === Phase 11: PL5 和值 ===
        val pl5Sum = pl5Nums.sum()
        fitText(holder.tvPl5Sum, pl5Sum.toString(), Color.parseColor("#E91E63"), cellTextSizePx * 0.75f, singleColWidthPx)
        holder.tvPl5Sum.setTypeface(null, Typeface.BOLD)
        holder.tvPl5Sum.background = cellBg(Color.WHITE, true)

        // === Phase 12: PL5 跨度 ===
        val pl5Span = pl5Nums.max() - pl5Nums.min()
        fitText(holder.tvPl5Span, pl5Span.toString(), Color.parseColor("#E65100"), cellTextSizePx * 0.85f, singleColWidthPx)
        holder.tvPl5Span.setTypeface(null, Typeface.BOLD)
        holder.tvPl5Span.background = cellBg(Color.WHITE, true)

        // === Phase 13: PL5 大小比 ===
        val pl5Small = pl5Nums.count { it in 0..4 }
        val pl5Big = pl5Nums.count { it in 5..9 }
        fitText(holder.tvPl5SmallBig, "$pl5Small:$pl5Big", Color.parseColor("#00695C"), cellTextSizePx * 0.7f, singleColWidthPx)
        holder.tvPl5SmallBig.setTypeface(null, Typeface.BOLD)
        holder.tvPl5SmallBig.background = cellBg(Color.WHITE, true)

        // === Phase 14: PL5 奇偶比 ===
        val pl5Odd = pl5Nums.count { it % 2 != 0 }
        val pl5Even = pl5Nums.count { it % 2 == 0 }
        fitText(holder.tvPl5OddEven, "$pl5Odd:$pl5Even", Color.parseColor("#4527A0"), cellTextSizePx * 0.7f, singleColWidthPx)
        holder.tvPl5OddEven.setTypeface(null, Typeface.BOLD)
        holder.tvPl5OddEven.background = cellBg(Color.WHITE, true)

        // === Phase 15: PL5 跨度0-9 === hit
        for (i in 0 until 10) {
            val cell = holder.layoutPl5SpanTrend.getChildAt(i) as? TextView ?: continue
            val leftBorder = (i == 0)
            if (i == pl5Span) {
                applyHitCell(cell, i.toString(), Color.parseColor("#388E3C"), Color.WHITE, leftBorder)
            } else {
                clearCell(cell, Color.WHITE, leftBorder)
            }
        }

        // === Phase 16: PL5 和尾0-9 === hit
        val pl5SumTail = pl5Sum % 10
        for (i in 0 until 10) {
            val cell = holder.layoutPl5SumTail.getChildAt(i) as? TextView ?: continue
            val leftBorder = (i == 0)
            if (i == pl5SumTail) {
                applyHitCell(cell, i.toString(), Color.parseColor("#E65100"), Color.WHITE, leftBorder)
            } else {
                clearCell(cell, Color.WHITE, leftBorder)
            }
        }
    }

    // Returns 2 for a triple, 1 when exactly two digits match and 0 when all differ. The triple
    // test comes first because a triple also satisfies the pair test.
    private fun getPl3FormType(nums: IntArray): Int {
        val a = nums[0]; val b = nums[1]; val c = nums[2]
        return when {
            a == b && b == c -> 2
            a == b || b == c || a == c -> 1
            else -> 0
        }
    }

    // With fewer than three digits it returns null. Otherwise the first matching test wins, so a
    // triple returns its digit through the first branch.
    private fun findPairedDigit(nums: IntArray): Int? {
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

    // Each digit indexes a 10-slot count array. A digit outside 0..9 throws
    // ArrayIndexOutOfBoundsException.
    private fun findPairedDigitAll5(nums: IntArray): Set<Int> {
        val counts = IntArray(10)
        nums.forEach { counts[it]++ }
        return (0..9).filter { counts[it] >= 2 }.toSet()
    }

    // Returns false for fewer than three digits. Otherwise it is true when any two of the first
    // three digits are equal.
    private fun hasPairInFront3(nums: IntArray): Boolean {
        if (nums.size < 3) return false
        return nums[0] == nums[1] || nums[1] == nums[2] || nums[0] == nums[2]
    }

    // Reuses the data-row cells and shows hit digits as white text on the hot or cold fill, with
    // other grid cells on a pale fill. Hot digits [3,3,7,1,9] give a PL3 sum of 13 and span of 4,
    // and a PL5 sum of 23 (tail 3) and span of 8. The ratio cells show "-" and the form cells are
    // cleared.
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val label = if (isHot) "\u70ed" else "\u51b7"
        val numbers = if (isHot) hotNumbers else coldNumbers
        val bgColor = if (isHot) colorHotColdBg else Color.parseColor("#0288D1")
        val labelColor = Color.parseColor(if (isHot) "#D32F2F" else "#1976D2")
        // Pale fill for the non-hit cells in both footer rows.
        val cellBgColor = Color.parseColor("#FFF8E1")

        // 期号列
        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)
        holder.tvIssueNo.setTextColor(labelColor)
        holder.tvIssueNo.setTypeface(null, Typeface.BOLD)
        holder.tvIssueNo.background = cellBg(cellBgColor, false)
        // Removes the issue border that data rows place in the foreground.
        holder.tvIssueNo.setSafeForeground(null)

        // 开奖号块 -- 所有数字等大等粗，只通过背景色区分
        val bgInner = bgColor
        holder.numViews.forEachIndexed { index, tv ->
            tv.textScaleX = 1f
            tv.text = numbers.getOrNull(index)?.toString() ?: "-"
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.BOLD)
            tv.textScaleX = uniformScaleX
            tv.background = cellBg(bgInner, index == 0)
        }

        // PL3 0-9 分布 -- hit
        val pl3Set = (0..2).mapNotNull { numbers.getOrNull(it) }.toSet()
        for (i in 0 until 10) {
            val cell = holder.layoutDist.getChildAt(i) as? TextView ?: continue
            val leftBorder = (i == 0)
            if (i in pl3Set) {
                applyHitCell(cell, i.toString(), Color.WHITE, bgColor, leftBorder)
            } else {
                clearCell(cell, cellBgColor, leftBorder)
            }
        }

        // PL3 和值
        var hotSum = 0; for (i in 0..2) { hotSum += numbers.getOrElse(i) { 0 } }
        holder.tvSum.text = hotSum.toString()
        holder.tvSum.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
        holder.tvSum.setTextColor(Color.WHITE)
        holder.tvSum.setTypeface(null, Typeface.BOLD)
        holder.tvSum.background = cellBg(bgInner, true)

        // PL3 跨度
        val pl3Nums3 = (0..2).map { numbers.getOrElse(it) { 0 } }
        val hotSpan = pl3Nums3.max() - pl3Nums3.min()
        holder.tvSpan.text = hotSpan.toString()
        holder.tvSpan.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
        holder.tvSpan.setTextColor(Color.WHITE)
        holder.tvSpan.setTypeface(null, Typeface.BOLD)
        holder.tvSpan.background = cellBg(bgInner, true)

        // PL3 单格行 -- 清空
        holder.tvPl3SmallBig.text = "-"
        holder.tvPl3SmallBig.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.75f)
        holder.tvPl3SmallBig.setTextColor(Color.WHITE)
        holder.tvPl3SmallBig.setTypeface(null, Typeface.BOLD)
        holder.tvPl3SmallBig.background = cellBg(bgInner, true)

        holder.tvPl3OddEven.text = "-"
        holder.tvPl3OddEven.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.75f)
        holder.tvPl3OddEven.setTextColor(Color.WHITE)
        holder.tvPl3OddEven.setTypeface(null, Typeface.BOLD)
        holder.tvPl3OddEven.background = cellBg(bgInner, true)

        // 形态 -- 全清空
        for (i in 0 until 3) {
            val cell = holder.layoutPl3Form.getChildAt(i) as? TextView ?: continue
            clearCell(cell, cellBgColor, i == 0)
        }

        // PL3 跨度0-9 -- hit
        for (i in 0 until 10) {
            val cell = holder.layoutPl3SpanTrend.getChildAt(i) as? TextView ?: continue
            val leftBorder = (i == 0)
            if (i == hotSpan) {
                applyHitCell(cell, i.toString(), Color.WHITE, bgColor, leftBorder)
            } else {
                clearCell(cell, cellBgColor, leftBorder)
            }
        }

        // PL5 分布 -- hit
        val pl5Set = (0..4).mapNotNull { numbers.getOrNull(it) }.toSet()
        for (i in 0 until 10) {
            val cell = holder.layoutPl5Dist.getChildAt(i) as? TextView ?: continue
            val leftBorder = (i == 0)
            if (i in pl5Set) {
                applyHitCell(cell, i.toString(), Color.WHITE, bgColor, leftBorder)
            } else {
                clearCell(cell, cellBgColor, leftBorder)
            }
        }

        // PL5 和值
        var pl5HotSum = 0; for (i in 0..4) { pl5HotSum += numbers.getOrElse(i) { 0 } }
        holder.tvPl5Sum.text = pl5HotSum.toString()
        holder.tvPl5Sum.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.75f)
        holder.tvPl5Sum.setTextColor(Color.WHITE)
        holder.tvPl5Sum.setTypeface(null, Typeface.BOLD)
        holder.tvPl5Sum.background = cellBg(bgInner, true)

        // PL5 跨度
        val pl5Nums5 = (0..4).map { numbers.getOrElse(it) { 0 } }
        val hotPl5Span = pl5Nums5.max() - pl5Nums5.min()
        holder.tvPl5Span.text = hotPl5Span.toString()
        holder.tvPl5Span.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.85f)
        holder.tvPl5Span.setTextColor(Color.WHITE)
        holder.tvPl5Span.setTypeface(null, Typeface.BOLD)
        holder.tvPl5Span.background = cellBg(bgInner, true)

        // PL5 单格行 -- 清空
        holder.tvPl5SmallBig.text = "-"
        holder.tvPl5SmallBig.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.7f)
        holder.tvPl5SmallBig.setTextColor(Color.WHITE)
        holder.tvPl5SmallBig.setTypeface(null, Typeface.BOLD)
        holder.tvPl5SmallBig.background = cellBg(bgInner, true)

        holder.tvPl5OddEven.text = "-"
        holder.tvPl5OddEven.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.7f)
        holder.tvPl5OddEven.setTextColor(Color.WHITE)
        holder.tvPl5OddEven.setTypeface(null, Typeface.BOLD)
        holder.tvPl5OddEven.background = cellBg(bgInner, true)

        // PL5 跨度0-9 -- hit
        for (i in 0 until 10) {
            val cell = holder.layoutPl5SpanTrend.getChildAt(i) as? TextView ?: continue
            val leftBorder = (i == 0)
            if (i == hotPl5Span) {
                applyHitCell(cell, i.toString(), Color.WHITE, bgColor, leftBorder)
            } else {
                clearCell(cell, cellBgColor, leftBorder)
            }
        }

        // PL5 和尾0-9 -- hit
        val hcSumTail = pl5HotSum % 10
        for (i in 0 until 10) {
            val cell = holder.layoutPl5SumTail.getChildAt(i) as? TextView ?: continue
            val leftBorder = (i == 0)
            if (i == hcSumTail) {
                applyHitCell(cell, i.toString(), Color.WHITE, bgColor, leftBorder)
            } else {
                clearCell(cell, cellBgColor, leftBorder)
            }
        }
    }

    private fun applyFooterStatText(tv: TextView, text: String, bg: Drawable?, baseSizeFactor: Float = 0.85f) {
        tv.textScaleX = 1f
        val size = when {
            text.length >= 4 -> (cellTextSizePx * (0.78f * baseSizeFactor)).coerceAtLeast(6f)
            text.length == 3 -> (cellTextSizePx * (0.86f * baseSizeFactor)).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * baseSizeFactor).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        tv.text = text
        tv.setTextColor(Color.WHITE)
        tv.setTypeface(null, Typeface.BOLD)
        val paint = Paint().apply {
            textSize = size
            typeface = Typeface.DEFAULT_BOLD
        }
        val measured = paint.measureText(text)
        // 可用宽度取号码容器三分之一的约 84%
        val maxW = (numContainerWidthPx / 3).toFloat() * 0.84f
        tv.textScaleX = if (measured > maxW && measured > 0f) (maxW / measured) else 1f
        tv.background = bg
    }

    // A width of 0 with weight 1 makes the cells split their container evenly. A single line keeps
    // the digit on the fixed row height.
    private fun makeCell(ctx: Context): TextView = TextView(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        gravity = Gravity.CENTER
        // 消除底部多余空间：取消字体附加内边距
        includeFontPadding = false
        maxLines = 1
        isSingleLine = true
        setPadding(0, 0, 0, 0)
    }

    // Writes one digit or mark at full cell size with the shared uniformScaleX and tags the view
    // "hit". clearCell resets that tag to null.
    private fun applyHitCell(
        tv: TextView,
        text: String,
        textColor: Int,
        bgColor: Int,
        leftBorder: Boolean
    ) {
        // 10 列单元格：uniformScaleX 在 init 中按单格宽度预算，与号码列等大等粗。
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
        tv.tag = "hit"
        tv.background = cellBg(bgColor, leftBorder)
    }

    // Blanks the text but still rebuilds the background, so grid lines and the left edge stay
    // visible on empty cells.
    private fun clearCell(tv: TextView, bgColor: Int, leftBorder: Boolean) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
        tv.tag = null
        tv.background = cellBg(bgColor, leftBorder)
    }

    // Returns a new drawable on each call: a fill with a 1px light grey stroke. With leftBorder, a
    // dark layer fills the full bounds and the base layer is inset 1px on the left, so a 1px dark
    // strip shows there.
    private fun cellBg(fill: Int, leftBorder: Boolean = false): android.graphics.drawable.Drawable {
        // 四周浅灰描边；leftBorder 时叠加深灰底层，在左侧露出一条深色边界
        val base = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!leftBorder) return base
        val stroke = GradientDrawable().apply { setColor(colorGridDark) }
        val layers = arrayOf(stroke, base)
        val layer = LayerDrawable(layers)
        // stroke 层：完整范围绘制
        layer.setLayerInset(0, 0, 0, 0, 0)
        // base 层：左侧内缩 1px，形成左侧边界线效果
        layer.setLayerInset(1, 1, 0, 0, 0)
        return layer
    }

    // Looks up every view once per holder. numViews runs P1..P5 in the same order as the indexes
    // in numbers.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNum1: TextView = view.findViewById(R.id.tvNum1)
        val tvNum2: TextView = view.findViewById(R.id.tvNum2)
        val tvNum3: TextView = view.findViewById(R.id.tvNum3)
        val tvNum4: TextView = view.findViewById(R.id.tvNum4)
        val tvNum5: TextView = view.findViewById(R.id.tvNum5)
        val numViews = arrayOf(tvNum1, tvNum2, tvNum3, tvNum4, tvNum5)

        val layoutDist: LinearLayout = view.findViewById(R.id.layoutDist)

        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val tvPl3SmallBig: TextView = view.findViewById(R.id.tvPl3SmallBig)
        val tvPl3OddEven: TextView = view.findViewById(R.id.tvPl3OddEven)
        val layoutPl3Form: LinearLayout = view.findViewById(R.id.layoutPl3Form)
        val layoutPl3SpanTrend: LinearLayout = view.findViewById(R.id.layoutPl3SpanTrend)

        val layoutPl5Dist: LinearLayout = view.findViewById(R.id.layoutPl5Dist)
        val tvPl5Sum: TextView = view.findViewById(R.id.tvPl5Sum)
        val tvPl5Span: TextView = view.findViewById(R.id.tvPl5Span)
        val tvPl5SmallBig: TextView = view.findViewById(R.id.tvPl5SmallBig)
        val tvPl5OddEven: TextView = view.findViewById(R.id.tvPl5OddEven)
        val layoutPl5SpanTrend: LinearLayout = view.findViewById(R.id.layoutPl5SpanTrend)
        val layoutPl5SumTail: LinearLayout = view.findViewById(R.id.layoutPl5SumTail)
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posted to the RecyclerView's message queue, so the callback runs after the attach call
        // has returned, not during it.
        rv.post { onDataChanged() }
    }

    // Resets the scale to 1, then shrinks it only if the text is wider than 85% of the column.
    // With a 40px column the limit is 34px, so text measuring 40px gets a scale of 0.85. The
    // measurement uses a Paint with its default typeface at sizePx.
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val tp = Paint().apply { textSize = sizePx }
        val measured = tp.measureText(text)
        val maxW = columnWidthPx * 0.85f
        if (measured > maxW && measured > 0f) tv.textScaleX = maxW / measured
    }
}

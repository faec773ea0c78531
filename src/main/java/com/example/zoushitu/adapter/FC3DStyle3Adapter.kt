/*
 * Turns a list of three-digit draws into a fixed-width trend table inside a RecyclerView: one row
 * per FC3DItem, then a hot row and a cold row filled from the HotColdNumbers passed in. At
 * construction it fills per-position and distribution miss counters (only when showMissCount is
 * set) and per-position flags for runs of three or more equal digits. bindData reads these arrays
 * by row index, so they match data only as it was when the adapter was built. onCreateViewHolder
 * rebuilds each 0–9 zone with exactly ten cells so that a cell's child index equals its digit, and
 * both bind paths look cells up that way. Because holders are reused across data, hot and cold
 * rows, both bind paths rewrite the text, tag and background of every grid cell.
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
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.FC3DStyle3Activity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.FC3DItem

/**
 * 福彩3D 走势图3适配器
 *
 * 每行包含: 期号、3个开奖号码、三个位置及组选的0-9格子、和值、跨度、大小比、奇偶比。
 * 数据行之后追加热号行和冷号行。
 */
class FC3DStyle3Adapter(
    private val data: List<FC3DItem>,
    private val hotCold: FC3DStyle3Activity.HotColdNumbers,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false, // 漏杀显示开关
    private val onDataChanged: () -> Unit  // 挂载到 RecyclerView 后回调
) : RecyclerView.Adapter<FC3DStyle3Adapter.ViewHolder>() {

    // ═══ 颜色定义 ═══
    private val colorGrid       = Color.parseColor("#CCCCCC")
    /**
     * Dark colour for the 1px left line that cellBg draws on the digit-0 cell of each zone,
     * marking where a zone starts.
     */
    private val colorGridDark   = Color.parseColor("#333333")
    /**
     * Fill colours for the grid, sum and span cells of the hot row and the cold row, used only
     * when the count is above zero.
     */
    private val colorHotBg      = Color.parseColor("#FF6D00")
    private val colorColdBg     = Color.parseColor("#0288D1")
    /**
     * Text colours for the "热"/"冷" label in the issue column of the two trailing rows.
     */
    private val colorHotLbl     = Color.parseColor("#D32F2F")
    private val colorColdLbl    = Color.parseColor("#1976D2")
    /**
     * White text drawn over the hot or cold fill; bindData never uses it.
     */
    private val colorSpecial    = Color.WHITE
    /**
     * Only the group-selection zone uses these, for a digit that appears more than once in the
     * same draw.
     */
    private val colorDuplicateBg = Color.parseColor("#D32F2F") // 组选重复号码：圆形背景(红色)
    private val colorDuplicateText = Color.WHITE               // 组选重复号码：白色文字
    // 漏杀统计颜色
    private val colorMissPos   = Color.parseColor("#BBBBBB")   // 位置漏杀：灰色
    /**
     * Distribution miss numbers share the grid-line grey, so they show lighter than the position
     * miss numbers.
     */
    private val colorMissDist  = Color.parseColor("#CCCCCC")   // 分布漏杀：浅灰

    // 斑马纹：每个位置区两种底色按行交替
    private val ZEBRA_BG = arrayOf(
        intArrayOf(Color.parseColor("#FFFFFF"), Color.parseColor("#FFF5F5")),   // 位置1: 白/淡粉
        intArrayOf(Color.parseColor("#E3F2FD"), Color.parseColor("#D6EBFA")),   // 位置2: 淡蓝
        intArrayOf(Color.parseColor("#F3E5F5"), Color.parseColor("#ECD8F0")),   // 位置3: 淡紫
    )

    // 0-9格子统一横向缩放：以粗体 "0" 的宽度为基准，使数字占格宽的95%，限制在 0.3-2.0 之间
    private val uniformScaleX: Float = run {
        // Measures a bold "0" at the cell text size to serve as the width reference.
        val mp = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val w0 = mp.measureText("0")
        // Example: with cellWidthPx 40 the target is 38px; if "0" measures 20px the scale is 1.9,
        // and if it measures 10px the ratio of 3.8 is clamped to 2.0.
        val gridW = cellWidthPx * 0.95f
        (gridW / w0).coerceIn(0.3f, 2.0f)
    }

    // 位置漏杀: [pos][row][digit] = 该位置距上次开出该数字的期数
    private val posMiss: Array<Array<IntArray>> = Array(3) { Array(data.size) { IntArray(10) } }
    // 分布漏杀: [row][digit] = 距上次出现该号码多少期
    private val distMiss: Array<IntArray> = Array(data.size) { IntArray(10) }

    // 连续红色标记缓存 — [pos][row] = 是否应红色高亮
    private val consecutiveRed: Array<BooleanArray> = Array(3) { BooleanArray(data.size) }

    /**
     * Runs after the property initialisers above, so posMiss, distMiss and consecutiveRed are
     * already allocated. When showMissCount is false the miss arrays stay all zero; bindData
     * checks the flag before reading them.
     */
    init {
        // 预计算漏杀统计
        if (showMissCount) {
            computeMissCounts()
        }
        // 预计算连续红色高亮
        computeConsecutiveRed()
    }

    /**
     * 计算位置漏杀(各位置上距上次开出该数字的期数) + 分布漏杀(距上次在任意位置出现的期数)
     */
    private fun computeMissCounts() {
        // For each position and digit the counter goes through the rows in index order: it drops
        // to 0 on a hit and rises by one otherwise. It starts at 0, so a digit missing from row 0
        // already reads 1. Example for digit 4 at position 0 with first digits 4, 7, 9, 4: the
        // counts are 0, 1, 2, 0.
        for (pos in 0..2) {
            for (digit in 0..9) {
                var lastHit = 0
                for (row in data.indices) {
                    // A draw shorter than three numbers gives -1 here, which never equals a digit,
                    // so that row counts as a miss.
                    val num = data[row].nums.getOrNull(pos) ?: -1
                    if (num == digit) {
                        lastHit = 0
                    } else {
                        lastHit++
                    }
                    posMiss[pos][row][digit] = lastHit
                }
            }
        }
        // 分布漏杀: 该号码在当行出现过 → 0，否则累加
        for (digit in 0..9) {
            var lastHit = 0
            for (row in data.indices) {
                if (data[row].nums.contains(digit)) {
                    lastHit = 0
                } else {
                    lastHit++
                }
                distMiss[row][digit] = lastHit
            }
        }
    }

    /**
     * 计算连续红色高亮
     * 同一位置3期及以上连续相同号码 → 该段每期均标红
     */
    private fun computeConsecutiveRed() {
        // Finds runs of equal values at one position and flags every row of a run that is three or
        // more long.
        for (pos in 0..2) {
            // Skips the pass on empty data; otherwise data[0] below would throw.
            if (data.isEmpty()) continue
            var streak = 1
            var prev = data[0].nums.getOrNull(pos) ?: -1
            // The loop goes one step past the last row, where curr is the sentinel -2. That step
            // differs from any real value, so a run that reaches the last row is still flushed.
            for (row in 1..data.size) {
                val curr = if (row < data.size) (data[row].nums.getOrNull(pos) ?: -1) else -2
                if (curr == prev) {
                    streak++
                } else {
                    // 连续≥3期 → 整段全部标红
                    if (streak >= 3 && prev in 0..9) {
                        // Example: values 5, 5, 5, 2 reach row 3 with streak 3, so rows 0 to 2 are
                        // flagged.
                        for (r in (row - streak) until row) {
                            consecutiveRed[pos][r] = true
                        }
                    }
                    streak = 1
                    prev = curr
                }
            }
        }
    }

    /** 3个号码中至少有两个相同 → 整行号码标红 */
    private fun isSpecialPattern(nums: List<Int>): Boolean {
        // Example: [3,3,7] has 2 distinct values and returns true, [1,2,3] has 3 and returns
        // false, and any list whose size is not 3 returns false.
        if (nums.size != 3) return false
        return nums.distinct().count() <= 2
    }

    /**
     * Posting the callback makes onDataChanged run in a later main-thread message, after the
     * current attach work has finished, rather than inside this call.
     */
    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // 通过 post 延迟到当前消息处理完成后再回调
        rv.post {
            onDataChanged()
            Log.d(TAG, "✅ attached, items=$itemCount")
        }
    }

    /**
     * Two extra positions: data.size is the hot row and data.size + 1 is the cold row;
     * onBindViewHolder dispatches on this layout.
     */
    override fun getItemCount() = data.size + 2

    /**
     * Builds one row shape for data, hot and cold rows alike. Every row has the same fixed height,
     * and the issue column has a fixed pixel width.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fc3d_style3, parent, false)
        // 行高固定为 rowHeightPx
        v.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)
        // 期号列宽度
        val tvIssue = v.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // Weight 0 keeps the issue column at exactly issueColumnWidthPx while the other
            // columns share the rest by weight.
            width = issueColumnWidthPx
            weight = 0f
        }
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        // 开奖号码 — 居中 + 去padding + 单行 + 白底
        val ctx = parent.context
        listOf(v.findViewById<TextView>(R.id.tvNum1),
               v.findViewById<TextView>(R.id.tvNum2),
               v.findViewById<TextView>(R.id.tvNum3)).forEach {
            it.gravity = Gravity.CENTER
            it.maxLines = 1
            it.isSingleLine = true
            it.includeFontPadding = false
            it.setPadding(0, 0, 0, 0)
            it.background = borderBg(Color.WHITE)
        }

        // 0-9格子 — 每区 weight=10，重建10个格子
        val gridLayouts = arrayOf(
            v.findViewById<LinearLayout>(R.id.layout1),
            v.findViewById<LinearLayout>(R.id.layout2),
            v.findViewById<LinearLayout>(R.id.layout3),
            v.findViewById<LinearLayout>(R.id.layoutZuXuan)
        )
        // The zones are given equal weight 10, and their inflated children are replaced by ten
        // fresh cells in digit order. The bind code relies on getChildAt(digit) hitting that
        // digit's cell and skips any child that is not a TextView. Index idx picks the zone's
        // background from ZONE_BG_COLORS, so this method and bindData read entries 0 to 5 of that
        // array.
        gridLayouts.forEachIndexed { idx, layout ->
            (layout.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 10f }
            layout.removeAllViews()
            val bg = ZONE_BG_COLORS[idx]
            repeat(10) { layout.addView(createCell(ctx, bg)) }
        }

        // 扩展4列 — 统一 weight=2, 居中+单行+去padding + AutoSize
        listOf(
            Pair(v.findViewById<TextView>(R.id.tvSum),      ZONE_BG_COLORS[4]),
            Pair(v.findViewById<TextView>(R.id.tvSpan),     ZONE_BG_COLORS[5]),
            Pair(v.findViewById<TextView>(R.id.tvBigSmall), Color.WHITE),
            Pair(v.findViewById<TextView>(R.id.tvOddEven),  Color.WHITE)
        ).forEach { (tv, bg) ->
            (tv.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 2f }
            // The four summary columns each take weight 2, so one of them is a fifth as wide as a
            // 0–9 zone.
            tv.gravity = Gravity.CENTER
            tv.maxLines = 1
            tv.isSingleLine = true
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
            tv.background = borderBg(bg)
            // Auto-size lets text shrink from 72% of the row height (at least 8px) down to 6px in
            // 1px steps, so values like "27" or "2:1" fit the narrow column.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                tv,
                6,
                (rowHeightPx * 0.72f).toInt().coerceAtLeast(8),
                1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }

        return ViewHolder(v)
    }

    /** 新建0-9格子 — 居中+去padding */
    private fun createCell(ctx: Context, bg: Int): TextView {
        // Zero width with weight 1 splits a zone into ten equal cells, so each cell is about
        // cellWidthPx wide when the layout gives it that space.
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    // ═══ Drawable ═══
    private fun borderBg(bg: Int): GradientDrawable {
        // Builds a new drawable on each call, so cells never share drawable state.
        return GradientDrawable().apply {
            setColor(bg)
            setStroke(1, Color.parseColor("#CCCCCC"))
        }
    }

    /** 组选重复号码的圆形背景 */
    private fun duplicateCircleBg(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colorDuplicateBg)
        }
    }
    /**
     * Positions below data.size are draws, data.size is the hot row, and anything after it is the
     * cold row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, true)
            else -> bindHotCold(holder, false)
        }
    }

    /** 数据行：期号取最后两位并去前导零 */
    private fun bindData(holder: ViewHolder, item: FC3DItem, rowIdx: Int) {
        // The issue text is one density-scaled unit (1dp) smaller than the cell text, with a floor
        // of 6px. Example: 30px cells at density 3 give 27px.
        val density = holder.itemView.context.resources.displayMetrics.density
        val adjustedIssueSizePx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)

        // 期号列：裁剪→去前导0→空则显示"0"; 深灰文字 + 细灰边框
        val tvIssue = holder.tvIssue
        // Example: issue "1215" shows "15", "1205" shows "5", and "1200" trims to "", which shows
        // as "0".
        val shortIssue = item.issue.takeLast(2).trimStart('0')
        tvIssue.text = shortIssue.ifEmpty { "0" }
        tvIssue.setTextColor(Color.parseColor("#333333"))
        tvIssue.setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedIssueSizePx)
        tvIssue.setTypeface(null, Typeface.NORMAL)
        tvIssue.setBackgroundColor(Color.WHITE)
        // The border is set as a foreground so it draws over the plain white background set just
        // above.
        tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // 开奖号码 — 行内有重复号码或同位连续≥3期 → 红字
        val numViews = arrayOf(holder.tvNum1, holder.tvNum2, holder.tvNum3)
        val isSpecialRow = isSpecialPattern(item.nums)
        for (pos in 0..2) {
            // A missing position shows as 0. A digit turns red when the draw has a repeated number
            // or that position is inside a flagged run.
            val digit = item.nums.getOrNull(pos) ?: 0
            val isRed = isSpecialRow || consecutiveRed[pos][rowIdx]
            val tv = numViews[pos]
            tv.text = digit.toString()
            tv.setTextColor(if (isRed) Color.parseColor("#D32F2F") else Color.parseColor("#333333"))
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            tv.setTypeface(null, Typeface.BOLD)
            tv.background = borderBg(Color.WHITE)
        }

        // 大小比 + 奇偶比
        val bigCountExtended = item.nums.count { it in 5..9 }
        // Anything outside 5..9 counts as small. Example: [2,7,9] has 2 big and 1 small, so it
        // shows "2:1"; it also has 2 odd and 1 even, so that shows "2:1" as well.
        val smallCount = item.nums.size - bigCountExtended
        val oddCount = item.nums.count { it % 2 == 1 }
        val evenCount = item.nums.size - oddCount
        // 大小比: 古铜色
        holder.tvBigSmall.apply {
            text = "$bigCountExtended:$smallCount"
            setTextColor(Color.parseColor("#6D4C41"))
            setTypeface(null, Typeface.BOLD)
            background = borderBg(Color.WHITE)
        }
        // 奇偶比: 蓝色
        holder.tvOddEven.apply {
            text = "$oddCount:$evenCount"
            setTextColor(Color.parseColor("#1565C0"))
            setTypeface(null, Typeface.BOLD)
            background = borderBg(Color.WHITE)
        }

        // 0-9格子：位置区显示命中/漏杀，组选区区分单次与重复号码
        // 每个数字出现次数 + 去重集合
        val digitCount = IntArray(10)
        // Counts how often each digit appears so the group-selection zone can tell single digits
        // from repeated ones. Example: [3,3,7] gives count 2 for 3 and 1 for 7.
        item.nums.forEach { num -> if (num in 0..9) digitCount[num]++ }
        val uniqueNums = item.nums.filter { it in 0..9 }.toSet()

        for (idx in 0..3) {
            val layout = holder.gridLayouts[idx]
            val color = ZONE_COLORS[idx]
            for (digit in 0..9) {
                // Views are recycled, so every branch below sets text, tag and background to clear
                // whatever the previous row left.
                val tv = layout.getChildAt(digit) as? TextView ?: continue
                // Only the digit-0 cell gets the dark left line, which separates one zone from the
                // next.
                val isLeftCol = (digit == 0)
                val semanticBg = when (idx) {
                    // Zebra striping alternates on row parity, so the same zone looks different on
                    // even and odd rows.
                    0, 1, 2 -> ZEBRA_BG[idx][rowIdx % 2]   // 位置区斑马纹交替
                    else    -> ZONE_BG_COLORS[idx]          // 组选区固定底色
                }

                when (idx) {
                    0, 1, 2 -> {
                        // A position zone marks at most one cell per row: the digit drawn at that
                        // position.
                        val hit = item.nums.getOrNull(idx) == digit
                        if (hit) {
                            applyGridText(tv, digit.toString(), color)
                            tv.tag = "hit"
                        } else {
                            // A miss value of 0 would be a hit, so only positive counts are shown;
                            // with the switch off, a missed cell is left blank.
                            if (showMissCount && posMiss[idx][rowIdx][digit] > 0) {
                                applyMissText(tv, posMiss[idx][rowIdx][digit].toString(), colorMissPos)
                            } else {
                                clearCell(tv)
                            }
                            tv.tag = null
                        }
                        tv.background = cellBg(semanticBg, isLeftCol)
                    }
                    3 -> {
                        when {
                            // Example [3,3,7]: 7 gets a normal hit cell, while 3 gets white text
                            // on a red circle that replaces the zebra and border background.
                            digit in uniqueNums && digitCount[digit] == 1 -> {
                                // 只出现一次 → 在对应格子填号
                                applyGridText(tv, digit.toString(), color)
                                tv.tag = "hit"
                                tv.background = cellBg(semanticBg, isLeftCol)
                            }
                            digit in uniqueNums && digitCount[digit] > 1 -> {
                                // 重复号 → 白字 + 红色圆形背景
                                applyGridText(tv, digit.toString(), colorDuplicateText)
                                tv.tag = "hit"
                                tv.background = duplicateCircleBg()
                            }
                            else -> {
                                // 未出现号码 → 漏杀值 / 空
                                if (showMissCount && distMiss[rowIdx][digit] > 0) {
                                    applyMissText(tv, distMiss[rowIdx][digit].toString(), colorMissDist)
                                } else {
                                    clearCell(tv)
                                }
                                tv.tag = null
                                tv.background = cellBg(semanticBg, isLeftCol)
                            }
                        }
                    }
                }
            }
        }

        // 和值 / 跨度 — 粗体
        val sum = item.nums.sum()
        holder.tvSum.apply {
            text = sum.toString()
            setTextColor(ZONE_COLORS[4])
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, true)
        }
        val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
        holder.tvSpan.apply {
            text = span.toString()
            setTextColor(ZONE_COLORS[5])
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, true)
        }
    }

    /** 热冷号行 — 独立行显示，橙色/蓝色配色 */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        // The hot and cold rows share one label background; only the label text colour and the
        // fills tell them apart.
        val issueBg = Color.parseColor("#FFF8E1")  // 统一浅色底
        val bg = if (isHot) colorHotBg else colorColdBg
        // 左侧标签颜色
        val lblColor = if (isHot) colorHotLbl else colorColdLbl
        holder.tvIssue.apply {
            text = if (isHot) "热" else "冷"
            setTextColor(lblColor)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(issueBg)
        }

        // 表格边框
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // 开奖号码及大小比/奇偶比列在热冷行中留空
        listOf(holder.tvNum1, holder.tvNum2, holder.tvNum3, holder.tvBigSmall, holder.tvOddEven).forEach {
            it.text = ""
            it.background = borderBg(Color.WHITE)
        }

        // 0-9格子: 次数>0 → 白字+高亮底; 0 → "0" 冷蓝字 + 区域底色
        for (idx in 0..3) {
            val layout = holder.gridLayouts[idx]
            // Zero-count cells take their default fill from FC3DStyle4Adapter.ZONE_BG_COLORS by
            // zone index, not from this class's ZONE_BG_COLORS.
            val defaultBg = FC3DStyle4Adapter.ZONE_BG_COLORS[idx]
            for (digit in 0..9) {
                val tv = layout.getChildAt(digit) as? TextView ?: continue
                val lc = digit == 0
                val num = when (idx) {
                    // Position zones read the per-position count arrays and the group-selection
                    // zone reads the combined arrays; the hot or cold array is picked by isHot.
                    0, 1, 2 -> if (isHot) hotCold.hotPos[idx][digit] else hotCold.coldPos[idx][digit]
                    3 -> if (isHot) hotCold.hotZuXuan[digit] else hotCold.coldZuXuan[digit]
                    else -> 0
                }
                // A positive count is shown in white on the hot or cold fill; a zero is still
                // written as "0", in the cold fill colour, on the zone default.
                if (num > 0) {
                    applyHotColdGridText(tv, num.toString(), colorSpecial)
                    tv.tag = null
                    tv.background = cellBg(bg, lc)
                } else {
                    applyHotColdGridText(tv, "0", colorColdBg)
                    tv.tag = null
                    tv.background = cellBg(defaultBg, lc)
                }
            }
        }

        // 和值/跨度列
        val sumVal = if (isHot) hotCold.hotSum else hotCold.coldSum
        holder.tvSum.apply {
            text = sumVal.toString()
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(bg)
        }
        val spanVal = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        holder.tvSpan.apply {
            text = spanVal.toString()
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(bg)
        }
    }


    /** 0-9格子命中文字：粗体 + 统一横向缩放 */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        // The scale is reset before the new text is set, then set to uniformScaleX, so all hit
        // digits share one horizontal stretch whatever the cell held before.
        tv.setTextScaleX(1f)                                   // 先复位，再设新值
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)  // 统一加粗
        tv.setTextScaleX(uniformScaleX)
    }

    /** 热冷号网格文字：两位数缩小字号，超出格宽时横向压缩 */
    private fun applyHotColdGridText(tv: TextView, text: String, color: Int) {
        tv.setTextScaleX(1f)
        // Two-digit counts drop to 72% of the cell text size, with a floor of 6px.
        val adjustedSize = if (text.length >= 2) {
            (cellTextSizePx * 0.72f).coerceAtLeast(6f)
        } else {
            cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val mp = Paint().apply { textSize = adjustedSize; typeface = Typeface.DEFAULT_BOLD }
        val w = mp.measureText(text)
        // Text is squeezed only if its measured width is over 86% of the cell. Example: a 40px
        // cell gives a 34.4px target, so text 43px wide gets a scale of 0.8. The w > 0 check
        // guards the division.
        val targetW = cellWidthPx * 0.86f
        val sx = if (w > targetW && w > 0f) targetW / w else 1f
        tv.setTextScaleX(sx)
    }

    /** 漏杀值显示 — 小字号、常规字重，超出格宽时横向压缩 */
    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.setTextScaleX(1f)
        // 字号比例: 1位 0.55 / 2位 0.45 / 3位 0.36 / 4位+ 0.3
        val ratio = when (text.length) {
            // Example: with 30px cell text, "7" is drawn at 16.5px, "12" at 13.5px and "105" at
            // 10.8px; the 6px floor applies below that.
            1 -> 0.55f; 2 -> 0.45f; 3 -> 0.36f; else -> 0.3f
        }
        val sizePx = (cellTextSizePx * ratio).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)  // 漏杀用细字，不加粗
        // 动态sx缩放
        val mp = Paint().apply { textSize = sizePx }
        val w = mp.measureText(text)
        val targetW = cellWidthPx * 0.85f
        val sx = if (w > targetW && w > 0f) targetW / w else 1f
        tv.setTextScaleX(sx)
    }

    /** 清空格子 */
    private fun clearCell(tv: TextView) {
        // Text size and colour are left as they were; the next applyGridText or applyMissText call
        // sets them again.
        tv.text = ""
        tv.setTextScaleX(1f)
        tv.setTypeface(null, Typeface.NORMAL)
    }

    // 单元格样式: fill + 1px灰边 + 可选左侧深色边线
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        // Without darkLeft this is just a filled rectangle with a 1px grey border.
        val base = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return base
        val lineDrawable = GradientDrawable().apply { setColor(colorGridDark) }
        // Layer 0 fills the whole cell dark and layer 1 is inset 1px from the left, so a 1px dark
        // strip shows along the left edge.
        return LayerDrawable(arrayOf<Drawable>(lineDrawable, base)).apply {
            setLayerInset(0, 0,0, 0, 0)
            setLayerInset(1, 1,0, 0, 0)
        }
    }

    // ═══ ViewHolder ═══
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once per holder. onCreateViewHolder has already replaced the zone
         * children before this constructor runs.
         */
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val tvNum1: TextView = view.findViewById(R.id.tvNum1)
        val tvNum2: TextView = view.findViewById(R.id.tvNum2)
        val tvNum3: TextView = view.findViewById(R.id.tvNum3)
        /**
         * Array order must match the zone index used in both bind paths: positions 1 to 3, then
         * the group-selection zone.
         */
        val gridLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layout1),
            view.findViewById<LinearLayout>(R.id.layout2),
            view.findViewById<LinearLayout>(R.id.layout3),
            view.findViewById<LinearLayout>(R.id.layoutZuXuan)
        )
        val tvSum: TextView = view.findViewById(R.id.tvSum)
        val tvSpan: TextView = view.findViewById(R.id.tvSpan)
        val tvBigSmall: TextView = view.findViewById(R.id.tvBigSmall)
        val tvOddEven: TextView = view.findViewById(R.id.tvOddEven)
    }

    companion object {
        private const val TAG = "FC3DStyle3Adapter"
        /**
         * Both arrays come from FC3DStyle3Activity; this adapter reads indices 0 to 5 of each.
         */
        val ZONE_COLORS = FC3DStyle3Activity.ZONE_COLORS
        val ZONE_BG_COLORS = FC3DStyle3Activity.ZONE_BG_COLORS

        // 格子边框颜色
        private const val COLOR_BORDER = "#CCCCCC"
    }
}

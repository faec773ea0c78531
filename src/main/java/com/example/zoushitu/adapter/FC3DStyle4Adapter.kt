/*
 * Builds a scrolling trend table for three-digit draws: one row per FC3DItem, then a hot row and a
 * cold row whose cell values come from hotCold. The constructor precomputes per-row miss counts
 * (only when showMissCount is set) and flags for runs of repeated digits. onCreateViewHolder
 * builds a fixed-height row with ten cells in each of four zones, and onBindViewHolder sends each
 * position to bindData or bindHotCold. Those two methods rewrite each cell's text, style and
 * background on every bind because holders are reused. The three apply*Text helpers size the text,
 * and each one resets textScaleX before it measures.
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
import com.example.zoushitu.activity.FC3DStyle4Activity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.FC3DItem

/**
 * 福彩3D 样式4 Adapter
 *
 * 每期一行数据，末尾追加热号行与冷号行（共 data.size + 2 行）。
 */
class FC3DStyle4Adapter(
    private val data: List<FC3DItem>,
    private val hotCold: FC3DStyle4Activity.HotColdNumbers,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,        // ★ 路数区单格宽度
    private val rowHeightPx: Int,       // ★ 行高（itemView固定高度，从Activity注入）
    private val issueColumnWidthPx: Int,  // ★ 期号列宽度（px），用于设置tvIssueNo的宽度
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<FC3DStyle4Adapter.ViewHolder>() {

    /**
     * ZONE_COLORS and ZONE_BG_COLORS are read by index 0..5 here: 0–2 are the three position
     * zones, 3 is the group zone, 4 is the sum column and 5 is the span column.
     */
    companion object {
        private const val TAG = "FC3DStyle4Adapter"
        val ZONE_COLORS   = FC3DStyle4Activity.ZONE_COLORS
        val ZONE_BG_COLORS = FC3DStyle4Activity.ZONE_BG_COLORS
        /**
         * borderBg strokes with this value; cellBg uses colorGrid, which holds the same shade.
         */
        private const val COLOR_BORDER = "#CCCCCC"  // 方格细线用浅灰
    }

    // 配色常量
    private val colorGrid        = Color.parseColor("#CCCCCC")              // 浅色方格细线
    /**
     * cellBg shows this colour as a 1px line on the left edge of cells built with leftDark.
     */
    private val colorGridDark    = Color.parseColor("#333333")              // 深色竖线（每区第0个格子左侧）
    private val colorHotBg       = Color.parseColor("#FF6D00")              // 热字底
    private val colorColdBg      = Color.parseColor("#0288D1")              // 冷字底
    private val colorHotLbl      = Color.parseColor("#D32F2F")              // 热行期号文字
    private val colorColdLbl     = Color.parseColor("#1976D2")              // 冷行期号文字
    private val colorSpecial     = Color.WHITE
    private val colorDuplicateBg = Color.parseColor("#D32F2F")              // 组选重号圆形背景（红色）
    private val colorDuplicateText = Color.WHITE
    /**
     * Miss counts are drawn small and in NORMAL weight with these greys, so they stand apart from
     * the bold hit digits.
     */
    private val colorMissPos     = Color.parseColor("#BBBBBB") // 位选遗漏：浅灰细体
    private val colorMissDist    = Color.parseColor("#CCCCCC") // 组选遗漏：比位选遗漏浅一档

    // ─── 水平 scaleX：压缩字符以匹配方格宽度 ───────────────────────────────────
    // 单个数字的目标宽度 = 方格宽度 × 95%
    private val uniformScaleX: Float = run {
        // The scale is the bold width of "0" stretched to 95% of a cell, clamped to 0.3–2.0. For
        // example, with a 20px cell and "0" measuring 10px, the scale is 1.9; if "0" measured 5px,
        // 3.8 would clamp to 2.0.
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val ref = p.measureText("0")   // 数字基准宽度
        ((cellWidthPx * 0.95f) / ref).coerceIn(0.3f, 2.0f)
    }

    // 遗漏计算缓存：posMissCnt[zone][rowIndex][digit] = 当前期距上次开出该数字位置的期数
    // distMissCnt[rowIndex][digit] = 当前期距上次开出该数字（任意位置）的期数
    private val posMissCnt: Array<Array<IntArray>> = Array(3) { Array(data.size) { IntArray(10) { 0 } } }
    /**
     * Both caches are sized once from data.size and stay all zero unless computeMissCounts fills
     * them; bindData only reads them when showMissCount is set.
     */
    private val distMissCnt: Array<IntArray> = Array(data.size) { IntArray(10) { 0 } }

    // ★ 连续3期及以上同一位置数字相同：consecutiveRed[posZone][rowIndex] = 是否需要标红
    // 整段连续相同的所有行都标红
    private val consecutiveRed: Array<BooleanArray> = Array(3) { BooleanArray(data.size) { false } }

    /**
     * The property initialisers above run before this block, so the arrays already exist when
     * these fill them.
     */
    init {
        if (showMissCount) computeMissCounts()
        computeConsecutiveRed()
    }

    /**
     * 预计算连续重复数字标红
     * 扫描每个位置(0/1/2)，同一位置连续3行及以上数字相同（0~9）时，该段所有行标红
     */
    private fun computeConsecutiveRed() {
        // Each position is scanned on its own, so a run in the tens digit does not affect the
        // hundreds digit.
        for (pos in 0..2) {
            // 找出所有连续3个+相同数字的段，将其全部行标红
            var i = 0
            while (i < data.size) {
                // A missing digit becomes -1, so such rows group together but are never flagged
                // because of the 0..9 check below.
                val digit = data[i].nums.getOrNull(pos) ?: -1
                var j = i + 1
                while (j < data.size && (data[j].nums.getOrNull(pos) ?: -1) == digit) {
                    j++
                }
                // [i, j) 是连续相同段
                if (j - i >= 3 && digit in 0..9) {
                    for (k in i until j) {
                        consecutiveRed[pos][k] = true
                    }
                }
                // Jumping i to j skips the whole run, so each row is visited once per position.
                i = j
            }
        }
    }

    /**
     * 判断是否为特殊号：3个数中有重复（组三或豹子）
     */
    private fun isSpecialPattern(nums: List<Int>): Boolean {
        // Lists that don't have exactly three numbers never count as special.
        if (nums.size != 3) return false
        val distinct = nums.distinct()
        // Two or fewer distinct values means at least one repeat: [3,3,7] and [8,8,8] are special,
        // [1,2,3] is not.
        if (distinct.size <= 2) return true
        return false
    }

    /**
     * 按数据顺序遍历，统计每个数字"距上次出现过多少期数"
     */
    private fun computeMissCounts() {
        // For each position and digit, miss resets to 0 on a hit and otherwise grows by one per
        // row in data order.
        for (z in 0..2) {
            for (d in 0..9) {
                var miss = 0
                for (r in data.indices) {
                    val actual = data[r].nums.getOrNull(z) ?: -1
                    // Example for position 0 with digits 4,7,4: digit 4 gives 0,1,0 and digit 7
                    // gives 1,0,1. A digit not yet seen counts from the first row, so row r holds
                    // r+1.
                    miss = if (actual == d) 0 else miss + 1
                    posMissCnt[z][r][d] = miss
                }
            }
        }
        // Same counting, but a hit is the digit appearing at any of the three positions.
        for (d in 0..9) {
            var miss = 0
            for (r in data.indices) {
                miss = if (d in data[r].nums) 0 else miss + 1
                distMissCnt[r][d] = miss
            }
        }
    }

    /**
     * The two extra positions, data.size and data.size+1, are the hot and cold summary rows.
     */
    override fun getItemCount() = data.size + 2

    // ── ViewHolder ────────────────────────────────────────────────────────
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue      = view.findViewById<TextView>(R.id.tvIssueNo)
        val tvNum1       = view.findViewById<TextView>(R.id.tvNum1)
        val tvNum2       = view.findViewById<TextView>(R.id.tvNum2)
        val tvNum3       = view.findViewById<TextView>(R.id.tvNum3)
        val tvSum        = view.findViewById<TextView>(R.id.tvSum)
        val tvSpan       = view.findViewById<TextView>(R.id.tvSpan)
        val tvBigSmall   = view.findViewById<TextView>(R.id.tvBigSmall)
        val tvOddEven    = view.findViewById<TextView>(R.id.tvOddEven)
        /**
         * The array order must match zone indexes 0..3 used in bindData and bindHotCold.
         */
        val gridLayouts  = arrayOf(
            view.findViewById<LinearLayout>(R.id.layout1),
            view.findViewById<LinearLayout>(R.id.layout2),
            view.findViewById<LinearLayout>(R.id.layout3),
            view.findViewById<LinearLayout>(R.id.layoutZuXuan)
        )
    }

    /** 创建路数区的单个方格：等分宽度、单行居中、带细边框背景 */
    private fun makeCell(ctx: Context, bgColor: Int): TextView {
        return TextView(ctx).apply {
            // Zero width with weight 1 gives all ten cells of a zone equal shares of the zone's
            // width.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bgColor)
        }
    }

    private fun borderBg(bg: Int): GradientDrawable = GradientDrawable().apply {
        setColor(bg)
        setStroke(1, Color.parseColor(COLOR_BORDER))
    }

    /**
     * Oval fill with no stroke; it replaces the grid background for group-zone digits drawn more
     * than once.
     */
    private fun duplicateCircleBg(): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(colorDuplicateBg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false, so the layout params can be replaced below with the fixed row
        // height.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fc3d_style4, parent, false)

        // ★ 固定行高
        v.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        // ① 期号列：固定宽度
        v.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // Weight 0 stops the issue column from taking spare space, so its width stays
                // exactly issueColumnWidthPx.
                width = issueColumnWidthPx; weight = 0f
            }
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            // ★ 不在此处设背景，在 bindData/bindHotCold 中设置
        }

        // ★ 三个独立数字展示格（百/十/个）：白色底 + 细边框
        val ctx = parent.context
        arrayOf(
            v.findViewById<TextView>(R.id.tvNum1),
            v.findViewById<TextView>(R.id.tvNum2),
            v.findViewById<TextView>(R.id.tvNum3)
        ).forEach { tv ->
            tv.apply {
                gravity = Gravity.CENTER
                isSingleLine = true; maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = borderBg(Color.WHITE)  // 独立数字格白色底
            }
        }

        // ② 四个路数区：每区重建10个方格，底色取区域底色
        val gridLayouts = arrayOf(
            v.findViewById<LinearLayout>(R.id.layout1),
            v.findViewById<LinearLayout>(R.id.layout2),
            v.findViewById<LinearLayout>(R.id.layout3),
            v.findViewById<LinearLayout>(R.id.layoutZuXuan)
        )
        // Each zone gets weight 10 and exactly ten generated cells. removeAllViews drops any
        // children from the layout file, so getChildAt(0..9) in the bind methods finds these
        // cells.
        gridLayouts.forEachIndexed { zi, layout ->
            layout.apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = 0; weight = 10f
                }
                removeAllViews()
                val bg = ZONE_BG_COLORS[zi]
                repeat(10) {
                    addView(makeCell(ctx, bg))
                }
            }
        }

        // ③ 和值格
        v.findViewById<TextView>(R.id.tvSum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0; this.weight = 2f }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(ZONE_BG_COLORS[4])
            // Autosize runs from 6px up to 72% of the row height, at least 8px. For example, a
            // 30px row allows up to 21px. The four summary columns repeat this setup.
            val autoMaxSum = (rowHeightPx * 0.72f).toInt().coerceAtLeast(8)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, autoMaxSum, 1, TypedValue.COMPLEX_UNIT_PX)
        }
        // 跨度格
        v.findViewById<TextView>(R.id.tvSpan).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0; this.weight = 2f }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(ZONE_BG_COLORS[5])
            val autoMaxSpan = (rowHeightPx * 0.72f).toInt().coerceAtLeast(8)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, autoMaxSpan, 1, TypedValue.COMPLEX_UNIT_PX)
        }
        // 大小格
        v.findViewById<TextView>(R.id.tvBigSmall).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0; this.weight = 2f }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)  // ★ 大小格：白色背景
            val autoMaxBs = (rowHeightPx * 0.72f).toInt().coerceAtLeast(8)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, autoMaxBs, 1, TypedValue.COMPLEX_UNIT_PX)
        }
        // 奇偶格
        v.findViewById<TextView>(R.id.tvOddEven).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0; this.weight = 2f }
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)  // ★ 奇偶格：白色背景
            val autoMaxOe = (rowHeightPx * 0.72f).toInt().coerceAtLeast(8)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, autoMaxOe, 1, TypedValue.COMPLEX_UNIT_PX)
        }

        return ViewHolder(v)
    }

    /** 清空单个方格的文字 */
    private fun clearCell(tv: TextView) {
        // Text size and colour are not reset here; the next apply*Text call sets them.
        tv.apply {
            text = ""
            textScaleX = 1f
            setTypeface(null, Typeface.NORMAL)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Positions past the data go to bindHotCold: data.size is hot, and the one after it is
            // cold.
            position < data.size  -> bindData(holder, data[position], position)
            position == data.size -> bindHotCold(holder, true)
            else                  -> bindHotCold(holder, false)
        }
    }

    // ── 数据行 ────────────────────────────────────────────────────────────
    private fun bindData(h: ViewHolder, item: FC3DItem, rowIdx: Int) {
        val density = h.itemView.context.resources.displayMetrics.density
        // The issue text is one dp smaller than the cell text, floored at 6px. For example, 24px
        // at density 2 gives 22px.
        val issueTextSizePx = (cellTextSizePx - 1f * density).coerceAtLeast(6f)

        // 期号格：只显示末2位，去掉前导0（24117→17，24106→6）
        h.tvIssue.apply {
            // If the last two characters are all zeros, trimming leaves an empty string, which
            // becomes "0": "24100" shows as 0.
            text = item.issue.takeLast(2).trimStart('0').let { if (it.isEmpty()) "0" else it }
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, issueTextSizePx)
            setTypeface(null, Typeface.NORMAL)
            setBackgroundColor(Color.WHITE)
            // The foreground is a transparent fill with a 1px grey stroke.
            setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })
        }
        // 三位落球数字：默认白色底 + 深灰字，连续3个重复数字标红；特殊号保持全红
        val isSpecial = isSpecialPattern(item.nums)
        arrayOf(h.tvNum1, h.tvNum2, h.tvNum3).forEachIndexed { pos, tv ->
            val num = item.nums.getOrNull(pos) ?: 0
            // Red applies to every digit of a repeated-number draw, and otherwise only to digits
            // inside a flagged run at that position. A missing digit is shown as 0.
            val needRed = isSpecial || consecutiveRed[pos][rowIdx]
            tv.apply {
                text = num.toString()
                setTextColor(if (needRed) Color.parseColor("#D32F2F") else Color.parseColor("#333333"))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                setTypeface(null, Typeface.BOLD)
                background = borderBg(Color.WHITE)  // 独立数字格白底
            }
        }

        // ❼ 大小比 "3:0" —— 大(5-9) : 其余，白色背景 + 棕色文字
        val bigCnt = item.nums.count { it in 5..9 }
        // The small count is simply the remainder. For example, [5,2,9] gives 2:1.
        val smallCnt = item.nums.size - bigCnt
        h.tvBigSmall.apply {
            text = "$bigCnt:$smallCnt"
            setTextColor(Color.parseColor("#6D4C41"))  // 棕色，深色文字配浅色背景更清晰
            setTypeface(null, Typeface.BOLD)
            background = borderBg(Color.WHITE)  // 统一白色背景，列内同色
        }

        // ❽ 奇偶比 "3:0" —— 奇(1,3,5,7,9) : 偶(0,2,4,6,8)，白色背景 + 蓝色文字
        val oddCnt = item.nums.count { it % 2 == 1 }
        val evenCnt = item.nums.size - oddCnt
        h.tvOddEven.apply {
            text = "$oddCnt:$evenCnt"
            setTextColor(Color.parseColor("#1565C0"))  // 蓝色文字
            setTypeface(null, Typeface.BOLD)
            background = borderBg(Color.WHITE)  // 统一白色背景，列内同色，蓝色文字
        }

        // 预计算组选号码集 + 每个数字出现次数（置入循环外，避免4区重复计算）
        val counts = IntArray(10)
        // counts holds how many times each digit was drawn, for example [3,3,7] gives counts[3]=2.
        // zuSet holds the distinct digits in range.
        item.nums.forEach { if (it in 0..9) counts[it]++ }
        val zuSet = item.nums.filter { it in 0..9 }.toSet()

        // 每个格子都明确设置文字与背景，覆盖复用 ViewHolder 留下的旧状态
        (0 until 4).forEach { zi ->
            val gl = h.gridLayouts[zi]
            val bgColor = ZONE_BG_COLORS[zi]
            val fontColor = ZONE_COLORS[zi]
            (0 until 10).forEach { d ->
                val tv = gl.getChildAt(d) as? TextView ?: return@forEach
                // Only cell 0 of each zone gets the dark left line, which marks where each zone
                // begins.
                val leftDark = (d == 0)  // ① 第0个格子左侧有深色边框
                when (zi) {
                    0, 1, 2 -> {
                        val actual = item.nums.getOrNull(zi) ?: -1
                        val isHit  = (d == actual)
                        if (isHit) {
                            applyGridText(tv, d.toString(), fontColor)
                            tv.tag = "hit"
                        } else {
                            if (showMissCount) {
                                val miss = posMissCnt[zi][rowIdx][d]
                                // A zero count shows a blank cell instead of "0".
                                if (miss > 0) applyMissText(tv, miss.toString(), colorMissPos) else clearCell(tv)
                            } else clearCell(tv)
                            tv.tag = null
                        }
                        // The background is set after the text on both branches, so a reused cell
                        // never keeps the previous row's background.
                        tv.background = cellBg(bgColor, leftDark)
                    }
                    3 -> {
                        if (d in zuSet) {
                            val dupCount = counts[d]
                            // A digit drawn two or three times gets the red oval with white text.
                            // That background has no grid stroke and no dark left line, even in
                            // cell 0.
                            if (dupCount > 1) {
                                applyGridText(tv, d.toString(), colorDuplicateText)
                                tv.tag = "hit"
                                tv.background = duplicateCircleBg()
                            } else {
                                applyGridText(tv, d.toString(), fontColor)
                                tv.tag = "hit"
                                tv.background = cellBg(bgColor, leftDark)
                            }
                        } else {
                            if (showMissCount) {
                                val miss = distMissCnt[rowIdx][d]
                                if (miss > 0) applyMissText(tv, miss.toString(), colorMissDist) else clearCell(tv)
                            } else clearCell(tv)
                            tv.tag = null
                            tv.background = cellBg(bgColor, leftDark)
                        }
                    }
                }
            }
        }

        // ❺ 和值
        val sum = item.nums.sum()
        h.tvSum.apply {
            text = sum.toString(); setTextColor(ZONE_COLORS[4])
            // In data rows this white background with a dark left line replaces the zone colour
            // set in onCreateViewHolder.
            setTypeface(null, Typeface.BOLD); background = cellBg(Color.WHITE, true)
        }
        // ❻ 跨度
        val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
        h.tvSpan.apply {
            text = span.toString(); setTextColor(ZONE_COLORS[5])
            setTypeface(null, Typeface.BOLD); background = cellBg(Color.WHITE, true)
        }
    }

    // ── H/C 行 ───────────────────────────────────────────────────────────
    private fun bindHotCold(h: ViewHolder, isHot: Boolean) {
        // The colours are chosen per call from isHot; nothing is cached between binds.
        val hcLabelBg  = Color.parseColor("#FFF8E1")            // 期号格浅黄背景
        val hcBgColor  = if (isHot) colorHotBg else colorColdBg

        h.tvIssue.apply {
            text = if (isHot) "热" else "冷"
            setTextColor(if (isHot) colorHotLbl else colorColdLbl)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(hcLabelBg)
            // The issue text size is not set here, so it keeps the size last applied to this
            // holder.
            setSafeForeground(GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, Color.parseColor("#AAAAAA")) })
        }
        // ★ H/C行格子：出现次数 > 0 → 热/冷实底 + 白字
        //    次数为 0 → 区域底色 + 冷色文字 "0"
        (0 until 4).forEach { zi ->
            val gl = h.gridLayouts[zi]
            val zoneBg = ZONE_BG_COLORS[zi]
            (0 until 10).forEach { d ->
                val tv = gl.getChildAt(d) as? TextView ?: return@forEach
                val leftDark = (d == 0)
                val freq = when (zi) {
                    // hotPos/coldPos are read as [zone][digit] and hotZuXuan/coldZuXuan as
                    // [digit]; the else branch cannot be reached because zi is 0..3.
                    0, 1, 2 -> (if (isHot) hotCold.hotPos     else hotCold.coldPos)[zi][d]
                    3       -> (if (isHot) hotCold.hotZuXuan  else hotCold.coldZuXuan)[d]
                    else    -> 0
                }
                // A nonzero count gets a solid hot or cold fill with white text. A zero count
                // keeps the zone colour and shows "0" in the cold blue.
                if (freq > 0) {
                    applyHotColdGridText(tv, freq.toString(), colorSpecial)
                    tv.tag = null
                    tv.background = cellBg(hcBgColor, leftDark)  // 有次数：热/冷实底
                } else {
                    applyHotColdGridText(tv, "0", colorColdBg)
                    tv.tag = null
                    tv.background = cellBg(zoneBg, leftDark)     // 零次：区内统一底色
                }
            }
        }

        val sumVal = if (isHot) hotCold.hotSum  else hotCold.coldSum
        val spanVal = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        // ★ 和值/跨度格：热/冷实底 + 白色加粗文字
        h.tvSum.apply { text = sumVal.toString(); setTextColor(colorSpecial)
            // Here the sum and span use borderBg, so they have no dark left line, unlike data
            // rows.
            setTypeface(null, Typeface.BOLD); background = borderBg(hcBgColor) }
        h.tvSpan.apply { text = spanVal.toString(); setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD); background = borderBg(hcBgColor) }
        // Only the text is cleared; these five cells keep the colours and backgrounds from their
        // last data binding.
        arrayOf(h.tvNum1, h.tvNum2, h.tvNum3, h.tvBigSmall, h.tvOddEven).forEach { it.text = "" }
    }

    /**
     * 统一格应用文字：设置大小/颜色/加粗，再应用统一的scaleX。
     * 每次新值都先重置scaleX=1再设置。
     */
    private fun applyGridText(tv: TextView, text: String, color: Int) {
        // 第一步：重置scaleX为1，让font metrics回到自然状态
        tv.textScaleX = 1f
        // 第二步：设置文字内容和样式
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        // Every hit digit uses the same precomputed uniformScaleX, so all single digits get the
        // same stretch whatever cell they are in.
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        // 第三步：用水平scaleX填满格子（不用比例缩放，不影响行高）
        tv.textScaleX = uniformScaleX
    }

    private fun applyHotColdGridText(tv: TextView, numText: String, color: Int) {
        tv.textScaleX = 1f
        // Counts of two or more characters drop to 72% of the cell text size, at least 6px. For
        // example, 20px becomes 14.4px.
        val textSizePx = if (numText.length >= 2) {
            (cellTextSizePx * 0.72f).coerceAtLeast(6f)
        } else {
            cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        tv.text = numText
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)

        // The width is measured with a separate bold Paint at the chosen size, not with the
        // TextView's own paint.
        val measuredW = Paint().also {
            it.textSize = textSizePx
            it.typeface = Typeface.DEFAULT_BOLD
        }.measureText(numText)
        val usable = cellWidthPx * 0.86f
        // Text is only shrunk, never widened. For example, with a 20px cell the usable width is
        // 17.2px, so text measuring 20px gets a scale of 0.86.
        tv.textScaleX = if (measuredW > usable && measuredW > 0f) usable / measuredW else 1f
    }

    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        // Longer counts get smaller fractions. For example, at 20px cell text, "7" is 11px, "12"
        // is 9px and "123" is 7.2px. Four or more characters give 6px after the 6px floor.
        val scale = when (text.length) {
            1 -> 0.55f
            2 -> 0.45f
            3 -> 0.36f
            else -> 0.30f
        }
        val size = (cellTextSizePx * scale).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.NORMAL)

        // This Paint has no typeface set, matching the NORMAL weight applied above. The shrink
        // rule is the same as for hot and cold text, with 85% of the cell as the usable width.
        val paint = Paint().also { it.textSize = size }
        val needW = paint.measureText(text)
        val usable = cellWidthPx * 0.85f
        tv.textScaleX = if (needW > usable && needW > 0f) usable / needW else 1f
    }

    /**
     * 构建单元格背景：填色 + 细边框。
     * leftDark 时左侧嵌入深色竖线（LayerDrawable）。
     */
    private fun cellBg(fill: Int, leftDark: Boolean = false): Drawable {
        val main = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        // Without leftDark this returns the plain stroked fill, the same shape as borderBg but
        // stroked with colorGrid.
        if (!leftDark) return main

        // 深色底层 + 主格子层，主格子左侧内缩1px露出深色竖线
        val darkLine = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        return LayerDrawable(arrayOf(darkLine, main)).apply {
            setLayerInset(0, 0, 0, 0, 0)         // 深色层：铺满
            // The dark layer covers the whole cell and the main layer starts 1px in from the left.
            // The uncovered 1px strip shows as the dark line, next to the main layer's own grey
            // stroke.
            setLayerInset(1, 1, 0, 0, 0)         // 主格子：左侧留出1px给深色线
        }
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // RV 挂载后在下一帧通知 Activity
        rv.post {
            onDataChanged()
            Log.d(TAG, "✅ attached, items=$itemCount")
        }
    }
}

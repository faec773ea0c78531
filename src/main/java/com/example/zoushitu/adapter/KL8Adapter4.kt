/*
 * Binds a list of KL8Item records into fixed-height trend-chart rows. Each row shows a shortened
 * issue number, the row's numbers sorted into 20 striped cells with runs of three or more
 * consecutive values outlined, their sum, an odd/even marker, and two TrendSectionView strips for
 * the sum's 12-range bucket and its last digit. The constructor precomputes every row's sum,
 * bucket, tail digit and miss tables once, so binding only indexes arrays by position.
 * onCreateViewHolder builds the number and parity cells in code, and onBindViewHolder reads them
 * by child index, so both must keep the same cell counts. Each strip also receives the previous
 * and next rows' highlighted index.
 */
package com.example.zoushitu.adapter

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
import com.example.zoushitu.R
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.KL8Item
import com.example.zoushitu.view.TrendSectionView

/**
 * KL8Adapter4 – 走势图行适配器
 *
 * 每行依次展示：期号、20个开奖号、总和、奇偶、12区间分布、10尾号分布
 */
class KL8Adapter4(
    private val data: List<KL8Item>,
    private val cellTextSizePx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false  // 遗漏值开关，默认关闭
) : RecyclerView.Adapter<KL8Adapter4.ViewHolder>() {

    companion object {
        private const val TAG = "KL8Adapter4"
        /**
         * Twelve inclusive, contiguous sum buckets covering 210 to 1410; the first spans 101
         * values and the rest 100 each. Their order is the column order of the range strip, so
         * RANGE_COUNT must match the array size.
         */
        val RANGE_BOUNDS = arrayOf(
            210 to 310, 311 to 410, 411 to 510, 511 to 610,
            611 to 710, 711 to 810, 811 to 910, 911 to 1010,
            1011 to 1110, 1111 to 1210, 1211 to 1310, 1311 to 1410
        )
        const val RANGE_COUNT = 12
        const val TAIL_COUNT  = 10
        const val DRAWN_COUNT = 20
        /**
         * One color per block of five number cells, picked by cell index / 5, so four entries
         * cover DRAWN_COUNT = 20; a larger DRAWN_COUNT would index past the array.
         */
        val DRAWN_STRIPE_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),   // 白
            Color.parseColor("#EEF4FF"),   // 浅蓝
            Color.parseColor("#FFFFFF"),   // 白
            Color.parseColor("#EEF4FF")    // 浅蓝
        )

        // 行内连续号：浅暖黄背景，低饱和橙色描边
        private val COLOR_CONSEC_BG     = Color.parseColor("#FFF3C4")
        private val COLOR_CONSEC_STROKE = Color.parseColor("#FF8F00")
    }

    /**
     * colorGrid is the 1 px frame drawn by cellBg; colorGridDark is used only for its darkLeft
     * strip.
     */
    private val colorGrid      = Color.parseColor("#CCCCCC")
    private val colorGridDark  = Color.parseColor("#333333")
    private val colorSumText   = Color.parseColor("#333333")
    private val colorOddBg     = Color.parseColor("#D32F2F")
    private val colorEvenBg    = Color.parseColor("#1565C0")
    private val colorRangeHi   = Color.parseColor("#D32F2F")
    private val colorTailHi    = Color.parseColor("#1565C0")
    private val colorMissText  = Color.parseColor("#CCCCCC")

    /**
     * Per-row statistics filled once in init and indexed by adapter position; later changes to the
     * items are not reflected in them.
     */
    private val sumValues   : IntArray
    private val rangeIndices: IntArray
    private val tailValues  : IntArray
    /**
     * One IntArray per row holding a miss count for every bucket or digit; both tables are empty
     * when data is empty.
     */
    private val rangeMiss   : Array<IntArray>
    private val tailMiss    : Array<IntArray>

    /**
     * issueNo 列固定展示「最后3位数字」（去掉前导0）
     * 列宽为 layoutParams.width 固定值，不随缩放撑开
     * 按「000」的实测宽度统一计算缩放，使三位数约占列宽的 95%
     */
    private val issueScaleX: Float

    /** drawnNums 不缩放 */
    private val drawnScaleX = 1f

    private val sumScaleX    = 1f
    private val parityScaleX = 1f

    init {
        val n = data.size

        // ★ 预计算三个统计量
        sumValues    = IntArray(n) { data[it].nums.sum() }
        // Tail is the last digit of the sum, e.g. sum 845 gives bucket 6 (811–910) and tail 5.
        rangeIndices = IntArray(n) { getRangeIndex(sumValues[it]) }
        tailValues   = IntArray(n) { sumValues[it] % 10 }

        // ★ 预计算遗漏值（每个属性×每期：距上次出现的期数）
        rangeMiss = computeSectionMiss(rangeIndices, RANGE_COUNT)
        tailMiss  = computeSectionMiss(tailValues,   TAIL_COUNT)

        // issueNo：「000」三位数字的实测宽度，用于计算等比缩放
        val measurePaint = Paint().apply {
            textSize  = cellTextSizePx
            typeface  = Typeface.DEFAULT_BOLD
        }
        // With a 60 px column and "000" measuring 40 px, the scale is 57 / 40 = 1.425. The result
        // is clamped to 0.3–2.0, and the same factor is later applied to every issue label
        // whatever its digit count.
        val threeDigitW = measurePaint.measureText("000")
        // 目标宽度 = 列宽的 95%，留 5% buffer
        val targetIssueW = issueColumnWidthPx * 0.95f
        // scaleX = 目标宽 / 实测宽，coerceIn 防止极端值
        issueScaleX = (targetIssueW / threeDigitW).coerceIn(0.3f, 2.0f)

        Log.d(TAG, "✅ issueScaleX=${issueScaleX}")
    }

    /** 检测行内连续号（连续3个及以上） */
    private fun getConsecutiveIndices(sortedNums: List<Int>): Set<Int> {
        // Returns positions in the sorted list, not the numbers themselves. Each pass extends j
        // while the next value is exactly one more, then jumps i past the run, so the scan is
        // linear. Example: [3,4,5,9,10] gives {0,1,2}, since the pair 9,10 is too short. Equal
        // neighbours end a run.
        val result = mutableSetOf<Int>()
        var i = 0
        while (i < sortedNums.size) {
            var j = i
            while (j + 1 < sortedNums.size && sortedNums[j + 1] == sortedNums[j] + 1) j++
            if (j - i + 1 >= 3) for (k in i..j) result.add(k)
            i = j + 1
        }
        return result
    }

    /**
     * Scans the buckets in order and returns the first one containing the sum, so 845 yields 6.
     * Sums above 1410 go to the last bucket (11) and sums below 210 to the first (0), so the
     * result is always a valid column.
     */
    private fun getRangeIndex(sum: Int): Int {
        for (idx in RANGE_BOUNDS.indices) {
            val (lo, hi) = RANGE_BOUNDS[idx]
            if (sum in lo..hi) return idx
        }
        // 不在任何区间：不低于首区间下限归入末区间，否则归入首区间
        return if (sum >= RANGE_BOUNDS[0].first) RANGE_COUNT - 1 else 0
    }

    /**
     * 计算某类属性的遗漏值。各属性只考虑与自身同一属性的历史连续遗漏，不受其他属性影响。
     */
    private fun computeSectionMiss(indices: IntArray, sectionCount: Int): Array<IntArray> {
        // Walks rows in order, keeping each column's last hit row in lastOccur (-1 before any
        // hit). Example with indices [2,5,2]: row 0 gives 0 for column 2 and 1 elsewhere; row 1
        // gives 0 for column 5, 1 for column 2 and 2 elsewhere; row 2 gives 0 for column 2, 1 for
        // column 5 and 3 elsewhere. Expects one index per data row.
        if (data.isEmpty()) return emptyArray()

        // miss[i] = 距上次「出现此属性 index」的期数（走势图遗漏）
        //   0  = 本期出现
        //   N  = 距上次出现 N 期
        //  从未出现 = 至今的期数（i + 1）
        val miss = Array(data.size) { IntArray(sectionCount) }
        val lastOccur = IntArray(sectionCount) { -1 }

        for (i in data.indices) {
            val curIdx = indices[i]
            for (col in 0 until sectionCount) {
                miss[i][col] = if (col == curIdx) {
                    // 本期命中 → 遗漏 = 0，并更新上次出现位置
                    lastOccur[col] = i
                    0
                } else if (lastOccur[col] < 0) {
                    // 首次出现前 → 遗漏 = 至今的期数
                    i + 1
                } else {
                    // 距上次出现的期数
                    i - lastOccur[col]
                }
            }
        }
        return miss
    }

    /**
     * Each call returns a new drawable, so cells never share drawable state. With darkLeft, the
     * dark layer fills the bounds and the framed layer is inset 1 px from the left, leaving a 1 px
     * dark strip on the left edge.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val frame = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return frame
        val dark = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(dark, frame)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * 设置文字并按需横向缩放
     *
     * 步骤：
     *  1. 立即重置 scaleX=1、设 textSize、设置文字
     *  2. post 等 View 完成布局后，用新建 Paint（同字号、同字体）测量文字宽度
     *  3. 只在需要缩小时才 setTextScaleX，不缩时保持 1
     */
    private fun autoScaleText(tv: TextView, text: String, sizePx: Float) {
        // 立即重置上次状态
        tv.textScaleX = 1f
        // The reset comes first because a recycled TextView may still carry the scale from its
        // previous item.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text

        // 等 layout 完成后再校正（getWidth() 只有 layout 后才有效）
        tv.post {
            // Runs after layout; if the view still has no width, the text stays unscaled. Text is
            // only shrunk: a width of 50 px gives a 44 px target, so text measuring 55 px gets
            // scale 0.8, while text measuring 40 px keeps scale 1.
            val w = tv.width.toFloat()
            if (w <= 0f) return@post
            // 按给定字号与 TextView 当前字体测量
            val measurePaint = Paint().apply {
                textSize = sizePx
                typeface = tv.typeface
            }
            val textW = measurePaint.measureText(text)
            val target = w * 0.88f
            if (textW > target) tv.textScaleX = target / textW
        }
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_kl8_4, parent, false)
        // Replaces the inflated root's params so every row is exactly rowHeightPx tall, whatever
        // the XML says.
        v.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )
        val ctx = parent.context

        // ── issueNo：锁定列宽 ─────────────────────────────────────
        v.findViewById<TextView>(R.id.tvIssueNo).apply {
            // 列宽固定，防止 weight 效果导致宽度漂移
            (layoutParams as LinearLayout.LayoutParams).apply {
                // The cast requires the issue TextView's parent in item_kl8_4 to be a
                // LinearLayout, or it throws. Zero weight keeps the width at issueColumnWidthPx.
                width  = issueColumnWidthPx
                weight = 0f
            }
            gravity                 = Gravity.CENTER
            maxLines                = 1;   isSingleLine     = true
            includeFontPadding      = false; setPadding(0, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        }

        // ── 第2列：20格（LinearLayout，每格 weight=1）──────────────
        v.findViewById<LinearLayout>(R.id.layoutDrawnNums).apply {
            removeAllViews()  // ★ 防重复：每次onCreateViewHolder时都重建，不累加
            // Exactly DRAWN_COUNT children are added, and onBindViewHolder reads them by index.
            // Width 0 with weight 1 shares the row evenly among them.
            repeat(DRAWN_COUNT) { idx ->
                TextView(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    gravity                 = Gravity.CENTER
                    maxLines                = 1;   isSingleLine = true
                    includeFontPadding      = false; setPadding(0, 0, 0, 0)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    // 隔5个换色：0-4白，5-9浅蓝，10-14白，15-19浅蓝
                    val bgColor = DRAWN_STRIPE_COLORS[idx / 5]
                    background = cellBg(bgColor)
                }.also { addView(it) }
            }
        }

        // ── 第3列：tvSum ───────────────────────────────────────────
        v.findViewById<TextView>(R.id.tvSum).apply {
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            background = cellBg(Color.WHITE)
        }

        // ── 第4列：奇偶（LinearLayout，2格各 weight=1）────────────
        v.findViewById<LinearLayout>(R.id.layoutParity).apply {
            // Index 0 is the odd cell and index 1 the even cell, matching the order
            // onBindViewHolder uses.
            removeAllViews()
            repeat(2) {
                TextView(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    gravity                 = Gravity.CENTER
                    maxLines                = 1;   isSingleLine = true
                    includeFontPadding      = false; setPadding(0, 0, 0, 0)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                    background = cellBg(Color.WHITE)
                }.also { addView(it) }
            }
        }

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position >= data.size) return   // 防越界
        val item     = data[position]
        val nums     = item.nums
        val issueStr = item.issue

        // ── 期号：取后3位，去掉前导0（…001→1, …010→10, …100→100, …000→0）
        holder.tvIssue.apply {
            textScaleX = 1f  // ★ 先重置，防残留
            // An issue ending in 010 shows "10"; one ending in 000 trims to an empty string and is
            // shown as "0".
            val seq = issueStr.takeLast(3).trimStart('0').ifEmpty { "0" }
            text      = seq
            setTextColor(colorSumText)
            setTypeface(null, Typeface.NORMAL)
            // Set after the text so every label uses the stretch measured for "000", not its own
            // width.
            textScaleX = issueScaleX   // 预计算缩放

            // 期号格白底 + 1px 灰色细框（前景）
            background = cellBg(Color.WHITE)
            setSafeForeground(android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))   // 1px 灰色细框
            })
        }

        // ── 第2列：20个实际数字，固定20格，隔5个换色 ─────────────
        val sortedNums = nums.sorted()
        // Sorting first means cell order and run detection both follow ascending order, and
        // cIndices holds positions that line up with cell idx.
        val cIndices   = getConsecutiveIndices(sortedNums)   // 行内连续号索引
        for (idx in 0 until DRAWN_COUNT) {
            val cell    = (holder.layoutDrawnNums.getChildAt(idx) as? TextView) ?: continue
            val stripCl = DRAWN_STRIPE_COLORS[idx / 5]       // 隔5格换色
            // Cells past the item's count are blanked but keep their stripe background; numbers
            // beyond the twentieth are not shown.
            if (idx < sortedNums.size) {
                val num   = sortedNums[idx]
                val isCon = idx in cIndices
                cell.apply {
                    setTextColor(Color.BLACK)
                    setTypeface(null, Typeface.BOLD)
                    // 连续号：淡黄底 + 橙色描边
                    background = if (isCon) {
                        GradientDrawable().apply {
                            setColor(COLOR_CONSEC_BG)
                            setStroke(2, COLOR_CONSEC_STROKE)
                        }
                    } else cellBg(stripCl)
                    autoScaleText(this, "$num", cellTextSizePx)
                }
            } else {
                cell.apply { text = ""; background = cellBg(stripCl) }
            }
        }

        // ── 第3列：总和 ────────────────────────────────────────────
        val sum = sumValues[position]
        // The sum comes from the precomputed array, the same value used for parity, bucket and
        // tail.
        holder.tvSum.apply {
            setTextColor(colorSumText); setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE)
            autoScaleText(this, "$sum", cellTextSizePx)
        }

        // ── 第4列：奇/偶 ───────────────────────────────────────────
        val isOdd = sum % 2 != 0
        // Exactly one of the two cells is filled. For sum 845, cell 0 shows 奇 on red and the even
        // cell is cleared; its scale is reset by hand because autoScaleText is not called for it.
        for (colIdx in 0 until 2) {
            val cell    = (holder.layoutParity.getChildAt(colIdx) as? TextView) ?: continue
            val isThis  = (colIdx == 0 && isOdd) || (colIdx == 1 && !isOdd)
            if (isThis) {
                val label = if (colIdx == 0) "奇" else "偶"
                val bg    = if (colIdx == 0) colorOddBg else colorEvenBg
                cell.apply {
                    setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
                    background = cellBg(bg)
                    autoScaleText(this, label, cellTextSizePx)
                }
            } else {
                cell.apply { text = ""; textScaleX = 1f; background = cellBg(Color.WHITE) }
            }
        }

        // ── 第5列：12区间 ──────────────────────────────────────────
        holder.viewRangeDist.apply {
            // The previous and next indices are -1 at the first and last rows, where there is no
            // neighbour.
            setColumnCount(RANGE_COUNT)
            setHighlightedIndex(rangeIndices[position])
            setPrevHighlightedIndex(if (position > 0) rangeIndices[position - 1] else -1)
            setNextHighlightedIndex(if (position < data.size - 1) rangeIndices[position + 1] else -1)
            setHighlightColor(colorRangeHi)
            setLineColor(colorRangeHi)
            setTextSizePx(cellTextSizePx * 0.88f)
            setShowMiss(showMissCount)  // 遗漏值开关
            // The highlighted bucket shows the sum itself. Other cells show that row's miss count
            // only when showMissCount is on, and empty text otherwise; the size check covers an
            // empty miss table.
            val displayTexts = Array(RANGE_COUNT) { idx ->
                when {
                    idx == rangeIndices[position] -> sum.toString()  // 本期数字
                    showMissCount && position < rangeMiss.size -> rangeMiss[position][idx].toString()  // 遗漏值
                    else -> ""
                }
            }
            setDisplayTexts(displayTexts)
            refresh()
        }

        // ── 第6列：10尾号 ──────────────────────────────────────────
        holder.viewTailDist.apply {
            setColumnCount(TAIL_COUNT)
            setHighlightedIndex(tailValues[position])
            setPrevHighlightedIndex(if (position > 0) tailValues[position - 1] else -1)
            setNextHighlightedIndex(if (position < data.size - 1) tailValues[position + 1] else -1)
            setHighlightColor(colorTailHi)
            setLineColor(colorTailHi)
            setTextSizePx(cellTextSizePx * 0.98f)
            setShowMiss(showMissCount)  // 遗漏值开关
            // Laid out like the range strip, but the highlighted cell shows the tail digit, which
            // equals tailValues[position].
            val displayTexts = Array(TAIL_COUNT) { idx ->
                when {
                    idx == tailValues[position] -> (sum % 10).toString()  // 本期数字
                    showMissCount && position < tailMiss.size -> tailMiss[position][idx].toString()  // 遗漏值
                    else -> ""
                }
            }
            setDisplayTexts(displayTexts)
            refresh()
        }
    }

    /**
     * Looks up the six views once per holder; all six ids must exist in item_kl8_4, since each
     * field is non-null.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue        : TextView       = view.findViewById(R.id.tvIssueNo)
        val layoutDrawnNums: LinearLayout   = view.findViewById(R.id.layoutDrawnNums)
        val tvSum          : TextView       = view.findViewById(R.id.tvSum)
        val layoutParity   : LinearLayout   = view.findViewById(R.id.layoutParity)
        val viewRangeDist  : TrendSectionView = view.findViewById(R.id.viewRangeDist)
        val viewTailDist   : TrendSectionView = view.findViewById(R.id.viewTailDist)
    }
}

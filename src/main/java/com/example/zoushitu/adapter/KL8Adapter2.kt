/*
 * Draws a table of numbers 1 to 80 in a RecyclerView, with one row per data item followed by a
 * hot-number row and a cold-number row. Each row has an issue label and 8 zones of 10 cells. The
 * constructor works out, once, the number set for each row, which cells belong to vertical runs,
 * the miss counts and the horizontal text scales. onCreateViewHolder builds all 80 cells once per
 * holder. onBindViewHolder then only restyles those cells, marking hits, runs of 3 or more
 * consecutive numbers, miss counts, or hot/cold counts.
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

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.activity.KL8Activity2
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.KL8Item

/**
 * 快乐8 RecyclerView Adapter — 区块版表格渲染
 *
 * - 预构建 8 个 LinearLayout(10 个 TextView)，bind 时只更新内容
 * - data.size+2 行：数据行 + 热号/冷号行
 */

class KL8Adapter2(
    private val data: List<KL8Item>,
    private val hotCold: KL8Activity2.HotColdNumbers,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    /** 📌 期号列宽度（px） */
    private val issueColumnWidthPx: Int,
    /** 遗漏值显示模式：true=显示遗漏数字，false=显示空白 */
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<KL8Adapter2.ViewHolder>() {

    companion object {
        private const val TAG = "KL8Adapter2"

        /**
         * A run needs at least 3 consecutive numbers within one row (horizontal) or the same
         * number in at least 3 adjacent rows (vertical) before its cells are painted red.
         */
        private const val H_CONSECUTIVE_MIN = 3
        private const val V_CONSECUTIVE_MIN = 3

        /**
         * 8 zones times 10 cells gives 80 cells, one for each number 1..80, so the number in a
         * cell is ZONE_START[zi] + ci.
         */
        private const val NUM_ZONES = 8
        private const val CELLS_PER_ZONE = 10

        /**
         * These arrays are indexed by zone index 0..7, in the same order as
         * ViewHolder.zoneLayouts.
         */
        val ZONE_COLORS    = KL8Activity2.ZONE_COLORS
        val ZONE_BG_COLORS  = KL8Activity2.ZONE_BG_COLORS
        val ZONE_START      = KL8Activity2.ZONE_START
    }

    // ---------- 颜色常量 ----------
    private val colorGrid              = Color.parseColor("#CCCCCC")
    private val colorGridDark          = Color.parseColor("#333333")
    private val colorHitText           = Color.BLACK
    private val colorConsecutiveBg     = Color.parseColor("#D32F2F")
    private val colorConsecutiveText   = Color.WHITE
    private val colorHotBg             = Color.parseColor("#FF6D00")
    private val colorColdBg            = Color.parseColor("#0288D1")
    private val colorHotLbl            = Color.parseColor("#D32F2F")
    private val colorColdLbl           = Color.parseColor("#1976D2")
    private val colorWhite             = Color.WHITE
    /**
     * Light grey serves both miss counts and zero counts in the hot/cold rows.
     */
    private val colorMissText          = Color.parseColor("#CCCCCC")   // 遗漏数字灰色

    /**
     * Both scales are assigned in init, not at declaration. For example, if "00" measures 20px and
     * the cell is 15px wide, the scale is 14.7 / 20 = 0.735.
     */
    private val uniformScaleX: Float
    private val issueScaleX: Float

    /** 预计算每行号码集合 */
    private val dataSets: List<Set<Int>> = data.map { it.nums.toSet() }

    /** 垂直连号预计算数组 [dataIndex][number] */
    private val isVerticalConsecutive: Array<BooleanArray> = computeVerticalConsecutive()

    // ----------------------------------------------------------------
    // 遗漏值预计算
    // ----------------------------------------------------------------
    // missValues[rowIndex][number] = 该号码从第一行到当前行的遗漏期数
    // 值：0=当期命中, 1..N=遗漏N期
    private val missValues: Array<IntArray> = computeMissValues()

    /**
     * Builds a fresh cell background each time it is called: the fill plus a 1px grid stroke. With
     * darkLeft, the fill sits 1px in from the left over a dark layer, so a 1px dark line appears
     * on the left edge. The first cell of each zone uses this as a zone divider.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val s = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return s
        val l = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(l, s)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    private fun computeVerticalConsecutive(): Array<BooleanArray> {
        // This reads dataSets. Property initializers run in declaration order, so dataSets must
        // stay declared above isVerticalConsecutive and missValues.
        val rowCount = data.size
        // The inner arrays are sized 81 so they can be indexed by the number itself; index 0 is
        // unused.
        val result   = Array(rowCount) { BooleanArray(81) }
        for (n in 1..80) {
            var streakStart = -1
            var streakLen   = 0
            // 多走一轮（idx == rowCount）以收尾最后一段连续
            for (idx in 0..rowCount) {
                // At idx == rowCount, has is forced to false, which closes any run reaching the
                // last row. Example: number 5 in rows 2, 3 and 4 but not row 5 gives streakLen 3
                // at idx 5, so rows 2 to 4 are marked.
                val has = idx < data.size && dataSets[idx].contains(n)
                if (has) {
                    if (streakStart == -1) streakStart = idx
                    streakLen++
                } else {
                    if (streakLen >= V_CONSECUTIVE_MIN) {
                        for (i in streakStart until streakStart + streakLen) result[i][n] = true
                    }
                    streakStart = -1
                    streakLen   = 0
                }
            }
        }
        return result
    }

    /**
     * 遗漏值计算：从第一行到最后一行计算每个号码的遗漏期数
     * missValues[i][n] = 号码n在第i行已遗漏几期（0=当期命中，1=上期遗漏1期...）
     */
    private fun computeMissValues(): Array<IntArray> {
        // An empty list yields an empty array; bindDataRow checks dataIndex < missValues.size
        // before indexing.
        if (data.isEmpty()) return arrayOf()
        val rowCount = data.size
        val result = Array(rowCount) { IntArray(81) }
        val lastSeen = IntArray(81) { -1 }  // -1=尚未出现

        for (i in 0 until rowCount) {
            for (n in 1..80) {
                if (dataSets[i].contains(n)) {
                    result[i][n] = 0
                    lastSeen[n] = i
                } else {
                    // Counting starts at row 0, so a number not yet seen gets i + 1. Example:
                    // never seen by row 0 gives 1. Last hit at row 2, seen from row 5, gives 5 - 2
                    // = 3.
                    result[i][n] = if (lastSeen[n] >= 0) i - lastSeen[n] else i + 1
                }
            }
        }
        return result
    }

    /**
     * Sorts the row, walks runs of values that each differ by 1 and keeps every value in a run of
     * length 3 or more. Example: [9, 3, 5, 4, 10] gives {3, 4, 5}. A duplicate value breaks a run,
     * so [3, 4, 4, 5] gives an empty set.
     */
    private fun findHorizontalConsecutiveSet(nums: List<Int>): Set<Int> {
        if (nums.size < H_CONSECUTIVE_MIN) return emptySet()
        val sorted = nums.sorted()
        val result = mutableSetOf<Int>()
        var groupStart = sorted[0]
        var groupSize  = 1
        for (i in 1 until sorted.size) {
            if (sorted[i] == sorted[i - 1] + 1) {
                groupSize++
            } else {
                if (groupSize >= H_CONSECUTIVE_MIN) {
                    for (k in groupStart until groupStart + groupSize) result.add(k)
                }
                groupStart = sorted[i]
                groupSize  = 1
            }
        }
        // The loop only closes a run when it finds a gap, so the final run is checked here.
        if (groupSize >= H_CONSECUTIVE_MIN) {
            for (k in groupStart until groupStart + groupSize) result.add(k)
        }
        return result
    }

    // ----------------------------------------------------------------
    // ViewHolder
    // ----------------------------------------------------------------
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * zoneLayouts keeps the zone order of the layout ids, and binding relies on index zi
         * matching ZONE_START[zi] and ZONE_BG_COLORS[zi].
         */
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val zoneLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3),
            view.findViewById<LinearLayout>(R.id.layoutZone4),
            view.findViewById<LinearLayout>(R.id.layoutZone5),
            view.findViewById<LinearLayout>(R.id.layoutZone6),
            view.findViewById<LinearLayout>(R.id.layoutZone7),
            view.findViewById<LinearLayout>(R.id.layoutZone8)
        )
    }

    /**
     * Runs after the property initializers declared above it. It must assign uniformScaleX and
     * issueScaleX before any binding uses them.
     */
    init {
        val refPaint = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }

        // ① 数字列缩放比例：目标宽度 = cellWidthPx × 0.98
        val twoDigitW      = refPaint.measureText("00")
        val targetWidth    = cellWidthPx * 0.98f
        // Clamping keeps the scale between 0.2 and 2.0, even for extreme cell widths.
        uniformScaleX      = (targetWidth / twoDigitW).coerceIn(0.2f, 2.0f)

        // ② 期号列缩放比例：目标宽度 = issueColumnWidthPx × 0.88
        val threeDigitW    = refPaint.measureText("000")
        val issueTarget    = issueColumnWidthPx * 0.88f
        // The issue column is sized for three digits because bindDataRow shows at most the last
        // three characters of the issue.
        issueScaleX        = (issueTarget / threeDigitW).coerceIn(0.3f, 2.0f)

        Log.d(TAG, "✅ scaleX: uniform=$uniformScaleX, issue=$issueScaleX, showMiss=$showMissCount")
    }

    /**
     * Position data.size is the hot row and data.size + 1 is the cold row.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_kl8, parent, false)
        // Every row gets the fixed height rowHeightPx, whatever the inflated layout specifies.
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // With a fixed width and weight 0, the issue column takes no share of the leftover
            // width the zones split.
            width  = issueColumnWidthPx   // ★ 期号列宽度固定
            weight = 0f
        }
        tvIssue.apply {
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        }

        val ctx = parent.context
        val zoneIds = intArrayOf(
            R.id.layoutZone1, R.id.layoutZone2, R.id.layoutZone3, R.id.layoutZone4,
            R.id.layoutZone5, R.id.layoutZone6, R.id.layoutZone7, R.id.layoutZone8
        )
        for (zi in 0 until NUM_ZONES) {
            val zoneLayout = view.findViewById<LinearLayout>(zoneIds[zi])
            val param = zoneLayout.layoutParams as LinearLayout.LayoutParams
            // Width 0 with weight 10 makes each zone's share match its cell count. removeAllViews
            // clears any children from the layout before the 10 cells are added.
            param.width  = 0
            param.weight = CELLS_PER_ZONE.toFloat()
            zoneLayout.removeAllViews()
            val zoneBgColor = ZONE_BG_COLORS[zi]
            for (ci in 0 until CELLS_PER_ZONE) {
                // Only cell 0 of each zone gets the dark left edge.
                zoneLayout.addView(createGridCell(ctx, zoneBgColor, ci == 0))
            }
        }

        return ViewHolder(view)
    }

    private fun createGridCell(
        ctx: Context,
        bgColor: Int,
        darkLeft: Boolean
    ): TextView {
        return TextView(ctx).apply {
            // Width 0 with weight 1 makes the 10 cells share their zone's width equally.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            background = cellBg(bgColor, darkLeft)
        }
    }

    // ----------------------------------------------------------------
    // bind：数据行 / 热号行 / 冷号行
    // ----------------------------------------------------------------
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> {
                val item = data[position]
                bindDataRow(holder, position, item)
            }
            position == data.size -> {
                bindHotColdRow(holder, isHot = true)
            }
            else -> {
                bindHotColdRow(holder, isHot = false)
            }
        }
    }

    private fun bindDataRow(holder: ViewHolder, dataIndex: Int, item: KL8Item) {
        val tvIssue = holder.tvIssue
        // The scale is reset here and set to issueScaleX once the text is in place.
        tvIssue.textScaleX = 1f
        // 取期号最后3位，去掉所有前导0
        val lastThree = item.issue.takeLast(3).trimStart('0')
        tvIssue.text = if (lastThree.isEmpty()) "0" else lastThree
        tvIssue.setTextColor(Color.parseColor("#333333"))
        tvIssue.setTypeface(null, Typeface.NORMAL)
        tvIssue.textScaleX = issueScaleX
        tvIssue.background = cellBg(Color.WHITE)
        // Data rows get a transparent foreground with a grey 1px outline. bindHotColdRow clears
        // it, so a recycled holder does not keep it.
        tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        val numSet               = dataSets[dataIndex]
        // This is computed on every bind, not cached like the vertical runs.
        val horizontalConseSet   = findHorizontalConsecutiveSet(item.nums)

        for (zi in 0 until NUM_ZONES) {
            val zoneLayout  = holder.zoneLayouts[zi]
            val zoneBgColor = ZONE_BG_COLORS[zi]
            val zoneStartNum = ZONE_START[zi]

            for (ci in 0 until CELLS_PER_ZONE) {
                // A child that is not a TextView is skipped and left as it was.
                val tv = zoneLayout.getChildAt(ci) as? TextView ?: continue
                val num = zoneStartNum + ci

                val darkLeft = (ci == 0)

                if (numSet.contains(num)) {
                    val isVerticalConse = isVerticalConsecutive[dataIndex][num]
                    val isHorizontalConse = horizontalConseSet.contains(num)

                    // Either run direction is enough to paint the hit red with white text. Other
                    // hits use black text on the zone colour.
                    if (isVerticalConse || isHorizontalConse) {
                        applyNumberText(tv, "$num", colorConsecutiveText)
                        tv.background = cellBg(colorConsecutiveBg, darkLeft)
                    } else {
                        applyNumberText(tv, "$num", colorHitText)
                        tv.background = cellBg(zoneBgColor, darkLeft)
                    }
                } else {
                    // 未命中：遗漏值显示 or 空白
                    if (showMissCount && dataIndex < missValues.size) {
                        val missCount = missValues[dataIndex][num]
                        val missStr = "$missCount"
                        // ★ 遗漏值缩放：不同长度差异化缩小
                        val missScale = when(missStr.length) {
                            1 -> 0.82f  // 1位数（0-9）
                            2 -> 0.76f  // 2位数（10-99）
                            else -> 0.62f  // 3位数（100+）
                        }
                        // ★ 重置 textScaleX，避免复用单元格残留的横向缩放
                        tv.textScaleX = 1f
                        tv.text = missStr
                        // ★ 字号临时缩小（用于遗漏值显示）
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * missScale)
                        tv.setTextColor(colorMissText)
                        tv.setTypeface(null, Typeface.NORMAL)
                    } else {
                        tv.text = ""
                        tv.textScaleX = 1f
                        tv.setTypeface(null, Typeface.NORMAL)
                    }
                    // Missed cells always use the zone colour.
                    tv.background = cellBg(zoneBgColor, darkLeft)
                }
            }
        }
    }

    /**
     * Fills the label column with the hot or cold label and each cell with that number's count
     * from hotCold.
     */
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val cellBgColor = if (isHot) colorHotBg else colorColdBg
        val lblColor    = if (isHot) colorHotLbl else colorColdLbl
        val lblBg       = Color.parseColor("#FFF8E1")

        val tvIssue = holder.tvIssue
        tvIssue.textScaleX = 1f
        tvIssue.text = if (isHot) "热" else "冷"
        tvIssue.setTextColor(lblColor)
        tvIssue.setTypeface(null, Typeface.BOLD)
        tvIssue.background = cellBg(lblBg)
        tvIssue.setSafeForeground(null)  // ★ 热/冷行不设前景边框

        val hotColdNums = if (isHot) hotCold.hotNums else hotCold.coldNums

        for (zi in 0 until NUM_ZONES) {
            val zoneLayout   = holder.zoneLayouts[zi]
            val zoneBgColor  = ZONE_BG_COLORS[zi]
            val zoneStartNum = ZONE_START[zi]

            for (ci in 0 until CELLS_PER_ZONE) {
                val tv  = zoneLayout.getChildAt(ci) as? TextView ?: continue
                val num = zoneStartNum + ci

                // The list is indexed by the number itself. A number at or beyond its size, or
                // below 1, counts as 0.
                val count = if (num in 1 until hotColdNums.size) hotColdNums[num] else 0

                // Positive counts get white text on the hot or cold colour. Zero counts get a grey
                // "0" on the zone colour. Neither branch uses darkLeft, so these rows have no zone
                // divider.
                if (count > 0) {
                    applyNumberText(tv, "${count}", colorWhite)
                    tv.background = cellBg(cellBgColor)
                } else {
                    applyNumberText(tv, "0", colorMissText)
                    tv.background = cellBg(zoneBgColor)
                }
            }
        }
    }

    /**
     * Resets the scale and the full text size before setting the text, then applies uniformScaleX.
     * This undoes any shrunken miss-count size left on a recycled cell.
     */
    private fun applyNumberText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

}

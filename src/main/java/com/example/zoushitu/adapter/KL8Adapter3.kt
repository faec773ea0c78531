/*
 * Draws a grid of 80 numbered cells per row, split into 8 zones of 10, with one row per KL8Item
 * followed by two summary rows of hot and cold counts. The constructor precomputes each row's
 * number set, vertical-run flags and miss counts once. onCreateViewHolder builds the 80 cells a
 * single time per holder, and each bind only restyles them by child index. A drawn number turns
 * red when it is in a run of at least three, either across consecutive rows or as consecutive
 * values within one row.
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
import com.example.zoushitu.activity.KL8Activity3
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.KL8Item

/**
 * All pixel sizes are supplied by the caller; showMissCount decides whether undrawn cells show
 * their miss count or stay blank.
 */
class KL8Adapter3(
    private val data: List<KL8Item>,
    private val hotCold: KL8Activity3.HotColdNumbers,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false
) : RecyclerView.Adapter<KL8Adapter3.ViewHolder>() {

    companion object {
        private const val TAG = "KL8Adapter3"
        /**
         * Each zone's LinearLayout holds exactly this many cells, and a cell's number is
         * ZONE_START[zone] + column.
         */
        private const val CELLS_PER_ZONE = 10
        private const val NUM_ZONES = 8
        /**
         * Consecutive values within one row must number at least this many before they are
         * highlighted.
         */
        private const val H_CONSECUTIVE_MIN = 3
        private const val V_CONSECUTIVE_MIN = 3

        val ZONE_COLORS     = KL8Activity3.ZONE_COLORS
        val ZONE_BG_COLORS  = KL8Activity3.ZONE_BG_COLORS
        val ZONE_START      = KL8Activity3.ZONE_START
    }

    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHitText = Color.BLACK
    private val colorConsecutiveBg = Color.parseColor("#D32F2F")
    private val colorConsecutiveText = Color.WHITE
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLbl = Color.parseColor("#D32F2F")
    private val colorColdLbl = Color.parseColor("#1976D2")
    private val colorWhite = Color.WHITE
    private val colorMissText = Color.parseColor("#CCCCCC")

    /**
     * Has one set per data row, at the same index, so hit checks during binding are set lookups.
     */
    private val dataSets: List<Set<Int>> = data.map { it.nums.toSet() }
    /**
     * Property initializers run in declaration order, and both compute functions read dataSets, so
     * these two must stay below it.
     */
    private val isVerticalConsecutive: Array<BooleanArray> = computeVerticalConsecutive()
    private val missValues: Array<IntArray> = computeMissValues()

    /**
     * Stretches or squeezes text so that "00" fills 98% of a cell; for example, if "00" measures
     * 40px in a 30px cell, the scale is 29.4 / 40 = 0.735, clamped to 0.2..2.0.
     */
    private val uniformScaleX: Float = run {
        val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val twoDigitW = paint.measureText("00")
        val targetCellW = cellWidthPx * 0.98f
        (targetCellW / twoDigitW).coerceIn(0.2f, 2.0f)
    }

    /**
     * Sizes the issue column so a three-digit label fills 88% of its width, clamped to 0.3..2.0.
     */
    private val issueScaleX: Float = run {
        val paint = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val threeDigitW = paint.measureText("000")
        val targetIssueW = issueColumnWidthPx * 0.88f
        (targetIssueW / threeDigitW).coerceIn(0.3f, 2.0f)
    }

    init {
        Log.d(TAG, "✅ scaleX: uniform=$uniformScaleX, issue=$issueScaleX, showMiss=$showMissCount")
    }

    /**
     * Returns a new drawable on each call: the fill with a 1px grid stroke. With darkLeft, the
     * base is layered over a dark layer and inset 1px from the left, so a dark 1px strip marks the
     * start of a zone.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable =
        GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }.let { base ->
            if (!darkLeft) base
            else {
                val darkDrawable = GradientDrawable().apply {
                    setColor(colorGridDark)
                }
                LayerDrawable(arrayOf(darkDrawable, base)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            }
        }

    /**
     * The arrays have 81 entries so a number indexes them directly, and index 0 is unused.
     * Example: if number 5 is drawn in rows 2, 3 and 4 but not in row 5, all three rows are
     * flagged for 5, while a run of only two rows is not.
     */
    private fun computeVerticalConsecutive(): Array<BooleanArray> {
        val result = Array(data.size) { BooleanArray(81) }
        for (num in 1..80) {
            var runStart = -1
            var runLen = 0
            // Runs to data.size inclusive; that extra step counts as a miss, so a run that reaches
            // the last row is still flushed.
            for (row in 0..data.size) {
                val hit = row < data.size && num in dataSets[row]
                if (hit) {
                    if (runStart == -1) runStart = row
                    runLen++
                } else {
                    if (runLen >= V_CONSECUTIVE_MIN) {
                        for (r in runStart until runStart + runLen) {
                            result[r][num] = true
                        }
                    }
                    runStart = -1
                    runLen = 0
                }
            }
        }
        return result
    }

    /**
     * Each entry is 0 on a hit, otherwise the number of rows since the last earlier hit, or row +
     * 1 if the number has not appeared yet. Example: hit in row 1, then at row 4 the value is 3;
     * never hit, then row 0 gives 1. Empty data yields an empty array, which is why binding checks
     * its size.
     */
    private fun computeMissValues(): Array<IntArray> {
        if (data.isEmpty()) return emptyArray()
        val result = Array(data.size) { IntArray(81) }
        val lastSeen = IntArray(81) { -1 }

        for (row in data.indices) {
            for (num in 1..80) {
                result[row][num] = if (num in dataSets[row]) {
                    lastSeen[num] = row
                    0
                } else {
                    if (lastSeen[num] >= 0) row - lastSeen[num] else row + 1
                }
            }
        }
        return result
    }

    /**
     * Sorts the numbers and collects every stretch of values that each rise by one and is at least
     * H_CONSECUTIVE_MIN long. Example: [9, 3, 5, 10, 4] gives {3, 4, 5}, since 9 and 10 form a
     * stretch of only two. A repeated value breaks a stretch.
     */
    private fun findHorizontalConsecutiveSet(nums: List<Int>): Set<Int> {
        if (nums.size < H_CONSECUTIVE_MIN) return emptySet()

        val sorted = nums.sorted()
        val result = mutableSetOf<Int>()
        var currentGroup = mutableListOf<Int>(sorted[0])

        for (i in 1 until sorted.size) {
            if (sorted[i] == sorted[i - 1] + 1) {
                currentGroup.add(sorted[i])
            } else {
                if (currentGroup.size >= H_CONSECUTIVE_MIN) {
                    result.addAll(currentGroup)
                }
                currentGroup = mutableListOf<Int>(sorted[i])
            }
        }
        if (currentGroup.size >= H_CONSECUTIVE_MIN) {
            result.addAll(currentGroup)
        }
        return result
    }

    /**
     * Zone layouts are kept in order 1..8, matching the zone index used during binding.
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

    /**
     * The two extra positions after the data are the hot row and then the cold row.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_kl8, parent, false)

        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx
        )

        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        // Assumes the issue view and the zone layouts sit directly in a LinearLayout, since their
        // params are cast to LinearLayout.LayoutParams.
        val issueParams = tvIssue.layoutParams as LinearLayout.LayoutParams
        issueParams.apply {
            width = issueColumnWidthPx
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
        val zoneLayouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1), view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3), view.findViewById<LinearLayout>(R.id.layoutZone4),
            view.findViewById<LinearLayout>(R.id.layoutZone5), view.findViewById<LinearLayout>(R.id.layoutZone6),
            view.findViewById<LinearLayout>(R.id.layoutZone7), view.findViewById<LinearLayout>(R.id.layoutZone8)
        )

        // Zero width with weight 10 shares the width equally among the zones. removeAllViews
        // ensures each zone holds exactly its 10 generated cells, so getChildAt(col) during
        // binding finds the right number.
        zoneLayouts.forEachIndexed { index, zone ->
            val params = zone.layoutParams as LinearLayout.LayoutParams
            params.width = 0
            params.weight = 10f
            zone.removeAllViews()
            val zoneBgColor = ZONE_BG_COLORS[index]
            repeat(CELLS_PER_ZONE) { col ->
                zone.addView(createGridCell(ctx, zoneBgColor, col == 0))
            }
        }
        return ViewHolder(view)
    }

    /**
     * Weight 1 with zero width gives each of a zone's cells an equal share; the first cell of a
     * zone gets the dark left edge.
     */
    private fun createGridCell(ctx: Context, bgColor: Int, darkLeft: Boolean): TextView {
        return TextView(ctx).apply {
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

    /**
     * Every position shares one view type, so a holder used for a summary row may later show a
     * data row, and each bind must reset all the styling it touches.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, position, data[position])
            position == data.size -> bindHotColdRow(holder, isHot = true)
            else -> bindHotColdRow(holder, isHot = false)
        }
    }

    private fun bindDataRow(holder: ViewHolder, dataIndex: Int, item: KL8Item) {
        with(holder.tvIssue) {
            // Scale is reset before the text is set and applied again afterwards, so the new text
            // is not measured at the previous binding's scale.
            setTextScaleX(1.0f)
            // Shows at most the last three characters without leading zeros; for example, "5007"
            // becomes "7", and "000" becomes an empty string and then "0".
            val shortIssue = item.issue.takeLast(3).trimStart('0')
            text = if (shortIssue.isEmpty()) "0" else shortIssue
            setTextColor(Color.parseColor("#333333"))
            setTypeface(null, Typeface.NORMAL)
            setTextScaleX(issueScaleX)
            background = cellBg(Color.WHITE)
            // The stroke is drawn as a foreground, so it sits above the white background; the
            // summary rows clear it again.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        val hitSet = dataSets[dataIndex]
        val horizontalConsecutiveSet = findHorizontalConsecutiveSet(item.nums)

        for (zone in 0 until NUM_ZONES) {
            val zoneLayout = holder.zoneLayouts[zone]
            val zoneBgColor = ZONE_BG_COLORS[zone]
            val zoneStart = ZONE_START[zone]

            for (col in 0 until CELLS_PER_ZONE) {
                // A child that is not a TextView is skipped rather than causing a failure.
                val tv = zoneLayout.getChildAt(col) as? TextView ?: continue
                val num = zoneStart + col
                val darkLeft = (col == 0)

                if (num in hitSet) {
                    val isVConsecutive = isVerticalConsecutive[dataIndex][num]
                    val isHConsecutive = num in horizontalConsecutiveSet

                    // Either kind of run is enough for the red highlight; other hits keep their
                    // zone colour with black bold text.
                    if (isVConsecutive || isHConsecutive) {
                        applyNumberText(tv, num.toString(), colorConsecutiveText)
                        tv.background = cellBg(colorConsecutiveBg, darkLeft)
                    } else {
                        applyNumberText(tv, num.toString(), colorHitText)
                        tv.background = cellBg(zoneBgColor, darkLeft)
                    }
                } else {
                    // Missed numbers show how many draws since they last appeared
                    if (showMissCount && dataIndex < missValues.size) {
                        val miss = missValues[dataIndex][num]
                        val missText = miss.toString()
                        // Longer counts get a smaller text size so that three digits still fit;
                        // applyNumberText restores the full size when the cell is reused for a
                        // number.
                        val missScale = when (missText.length) {
                            1 -> 0.82f
                            2 -> 0.76f
                            else -> 0.62f
                        }
                        with(tv) {
                            setTextScaleX(1.0f)
                            text = missText
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * missScale)
                            setTextColor(colorMissText)
                            setTypeface(null, Typeface.NORMAL)
                        }
                    } else {
                        clearCell(tv)
                    }
                    // Undrawn cells always return to the plain zone background, clearing any red
                    // left on a recycled cell.
                    tv.background = cellBg(zoneBgColor, darkLeft)
                }
            }
        }
    }

    /**
     * Resets the scale, restores the full text size (undoing any shrink from a miss count), sets
     * bold text, and then applies the shared two-digit scale.
     */
    private fun applyNumberText(tv: TextView, text: String, color: Int) {
        with(tv) {
            setTextScaleX(1.0f)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
            this.text = text
            setTextColor(color)
            setTypeface(null, Typeface.BOLD)
            setTextScaleX(uniformScaleX)
        }
    }

    /**
     * Only text, scale and typeface are reset; the text size may stay shrunk from a miss count,
     * but the cell is empty.
     */
    private fun clearCell(tv: TextView) {
        with(tv) {
            text = ""
            setTextScaleX(1.0f)
            setTypeface(null, Typeface.NORMAL)
        }
    }

    /**
     * Each cell shows, from the array for this row, the count stored at that cell's number.
     */
    private fun bindHotColdRow(holder: ViewHolder, isHot: Boolean) {
        val bgColor = if (isHot) colorHotBg else colorColdBg
        val lblColor = if (isHot) colorHotLbl else colorColdLbl
        val issueBg = Color.parseColor("#FFF8E1")

        with(holder.tvIssue) {
            setTextScaleX(1.0f)
            text = if (isHot) "热" else "冷"
            setTextColor(lblColor)
            setTypeface(null, Typeface.BOLD)
            background = cellBg(issueBg)
            // Removes the stroke foreground that a data-row binding may have left on a recycled
            // holder.
            setSafeForeground(null)
        }

        val counts = if (isHot) hotCold.hotNums else hotCold.coldNums

        for (zone in 0 until NUM_ZONES) {
            val zoneLayout = holder.zoneLayouts[zone]
            val zoneBgColor = ZONE_BG_COLORS[zone]
            val zoneStart = ZONE_START[zone]

            for (col in 0 until CELLS_PER_ZONE) {
                val tv = zoneLayout.getChildAt(col) as? TextView ?: continue
                val num = zoneStart + col
                // Numbers outside the array's range, and index 0, count as 0; zero counts are
                // shown as a grey "0" on the zone colour instead of the hot or cold fill.
                val count = if (num >= 1 && num < counts.size) counts[num] else 0

                if (count > 0) {
                    applyNumberText(tv, count.toString(), colorWhite)
                    tv.background = cellBg(bgColor)
                } else {
                    applyNumberText(tv, "0", colorMissText)
                    tv.background = cellBg(zoneBgColor)
                }
            }
        }
    }
}

/*
 * Draws a number trend grid in a RecyclerView: one row per SSQItem, followed by two footer rows
 * that show the per-number count arrays. Each row has an issue column and four zones of number
 * cells, three red zones that together cover 1–33 and a blue zone covering 1–16.
 * onCreateViewHolder builds the cells once per holder, and each bind restyles those same cells in
 * place. Per-row number sets and miss counts are computed once at construction, so binding only
 * does lookups. Data rows mark hits by zone and can highlight hits whose (row index, number) key
 * appears in rowHighlights or colHighlights.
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
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.SSQItem

/**
 * zoneBgColors and zoneHitColors are indexed by zone 0..3, so each needs at least four entries.
 * The hot and cold arrays are indexed directly by ball number, so entry 0 is never read, and any
 * number at or beyond an array's size shows as 0.
 */
class SSQAdapter(
    private val data: List<SSQItem>,
    private val hotRed: IntArray,
    private val hotBlue: IntArray,
    private val coldRed: IntArray,
    private val coldBlue: IntArray,
    private val rowHighlights: Set<Pair<Int, Int>>,
    private val colHighlights: Set<Pair<Int, Int>>,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val zoneBgColors: IntArray = intArrayOf(
        Color.parseColor("#FFE5E5"),
        Color.parseColor("#FFCCCC"),
        Color.parseColor("#FFE5E5"),
        Color.parseColor("#E5E5FF")
    ),
    private val zoneHitColors: IntArray = intArrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#E91E63"),
        Color.parseColor("#FF6D00"),
        Color.parseColor("#1976D2")
    ),
    private val showMissCount: Boolean = false,
    private val consecutiveHitColor: Int? = null,
    private val useConsecutiveBg: Boolean = true
) : RecyclerView.Adapter<SSQAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "SSQTrendAdapter"
        /**
         * Each zone gets one cell per number in its range, giving 11, 11, 11 and 16 cells. The
         * blue range starts again at 1 because blue numbers are a separate set.
         */
        val ZONE_RANGES = arrayOf(
            IntRange(1, 11), IntRange(12, 22), IntRange(23, 33), IntRange(1, 16)
        )
        /**
         * The weights equal the cell counts. Within a shared parent, every cell therefore gets the
         * same width.
         */
        val ZONE_WEIGHTS = floatArrayOf(11f, 11f, 11f, 16f)

        // Consecutive-hit cell backgrounds
        val COLOR_ROW_CONSECUTIVE = Color.parseColor("#FFF176") // yellow — row highlight
        val COLOR_COL_CONSECUTIVE = Color.parseColor("#A5D6A7") // green — column highlight
        val COLOR_BOTH_CONSECUTIVE = Color.parseColor("#FFB74D") // orange — both highlights
        private const val COLOR_BORDER = "#CCCCCC"
    }

    // Pre-computed per-row number sets for O(1) contains()
    private val redSets: List<Set<Int>> = data.map { it.red.toSet() }
    private val blueSets: List<Set<Int>> = data.map { it.blue.toSet() }

    /**
     * These initializers read redSets and blueSets, so they must stay below those declarations.
     * Kotlin runs property initializers in the order they appear, and moving these lines up would
     * read a set list that does not exist yet.
     */
    private val redMissValues: Array<IntArray> = computeRedMiss()
    private val blueMissValues: Array<IntArray> = computeBlueMiss()

    /**
     * Arrays are sized 34 so a ball number can be used directly as the index; index 0 stays
     * unused. A hit stores 0 and records the row. A miss stores the distance back to the last hit.
     * Example: if 5 hits in rows 0 and 3, rows 1 and 2 get 1 and 2. A number not seen yet gets
     * i+1, counted from the first row.
     */
    private fun computeRedMiss(): Array<IntArray> {
        val n = data.size
        if (n == 0) return emptyArray()
        val miss = Array(n) { IntArray(34) }
        val lastAppear = IntArray(34) { -1 }
        for (i in 0 until n) {
            for (num in 1..33) {
                miss[i][num] = if (redSets[i].contains(num)) {
                    lastAppear[num] = i; 0
                } else {
                    if (lastAppear[num] >= 0) i - lastAppear[num] else i + 1
                }
            }
        }
        return miss
    }

    /**
     * Uses the same miss-counting rule as computeRedMiss, applied to blue numbers 1–16 with arrays
     * of size 17.
     */
    private fun computeBlueMiss(): Array<IntArray> {
        val n = data.size
        if (n == 0) return emptyArray()
        val miss = Array(n) { IntArray(17) }
        val lastAppear = IntArray(17) { -1 }
        for (i in 0 until n) {
            for (num in 1..16) {
                miss[i][num] = if (blueSets[i].contains(num)) {
                    lastAppear[num] = i; 0
                } else {
                    if (lastAppear[num] >= 0) i - lastAppear[num] else i + 1
                }
            }
        }
        return miss
    }

    // Constant colors — allocated ONCE, not per-bind
    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorGridDark = Color.parseColor("#333333")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorSpecialText = Color.WHITE
    private val colorMissText = Color.parseColor("#999999")

    // Pre-computed uniform text scale for 2-digit numbers (amortize measureText)
    private val uniformScaleX: Float = run {
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val twoDigitW = p.measureText("00")
        val targetW = cellWidthPx * 0.98f
        (targetW / twoDigitW).coerceIn(0.25f, 1.5f)
    }

    /**
     * The layouts array order must match the zone indices used with ZONE_RANGES, zoneBgColors and
     * zoneHitColors.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val layouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3),
            view.findViewById(R.id.layoutBlueZone)
        )
    }

    /**
     * The two extra positions, data.size and data.size+1, are the footer rows.
     */
    override fun getItemCount(): Int = data.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ssq_trend, parent, false)
        // Enforce exact row heights.
        view.layoutParams = RecyclerView.LayoutParams(-1, rowHeightPx)
        val issueParams = view.findViewById<TextView>(R.id.tvIssueNo).layoutParams as LinearLayout.LayoutParams
        issueParams.width = issueColumnWidthPx
        issueParams.weight = 0f
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            // The issue text auto-sizes in 1px steps from 6px up to 86% of the row height, and the
            // upper bound is never below 10px.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6,
                (rowHeightPx * 0.86f).toInt().coerceAtLeast(10), 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }

        val ctx = parent.context
        val layouts = arrayOf(
            view.findViewById<LinearLayout>(R.id.layoutZone1),
            view.findViewById<LinearLayout>(R.id.layoutZone2),
            view.findViewById<LinearLayout>(R.id.layoutZone3),
            view.findViewById<LinearLayout>(R.id.layoutBlueZone)
        )

        // Any cells from the inflated layout are removed and rebuilt, one per number in the range.
        // The bind methods rely on child index equalling num minus range.first.
        layouts.forEachIndexed { i, layout ->
            val lp = layout.layoutParams as LinearLayout.LayoutParams
            lp.width = 0; lp.weight = ZONE_WEIGHTS[i]
            layout.removeAllViews()
            val bgColor = zoneBgColors[i]
            ZONE_RANGES[i].forEach { _ ->
                layout.addView(createCell(ctx, bgColor))
            }
        }
        return ViewHolder(view)
    }

    /** Create a single cell TextView with correct layout params and drawable (called once per element). */
    private fun createCell(context: Context, bgColor: Int): TextView {
        return TextView(context).apply {
            // A width of 0 with weight 1 makes every cell in a zone share the zone width equally,
            // and each cell fills the row height.
            layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
            gravity = Gravity.CENTER
            maxLines = 1; isSingleLine = true
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            background = GradientDrawable().apply {
                setColor(bgColor); setStroke(1, Color.parseColor(COLOR_BORDER))
            }
        }
    }

    /** Create a cell background drawable. Uses LayerDrawable only when left border needed. */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val normal = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (!darkLeft) return normal
        val darkLeftDrawable = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(darkLeftDrawable, normal)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * Positions below data.size are draws. The next position binds the hot arrays and the last one
     * binds the cold arrays.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> bindDataRow(holder, data[position], position)
            position == data.size -> bindSpecialRow(holder, "热", colorHotLabel, hotRed, hotBlue, colorHotBg)
            else -> bindSpecialRow(holder, "冷", colorColdLabel, coldRed, coldBlue, colorColdBg)
        }
    }

    private fun bindDataRow(holder: ViewHolder, item: SSQItem, rowIdx: Int) {
        holder.tvIssueNo.apply {
            // Shows the last three characters of the issue with leading zeros removed. For
            // example, "1007" becomes "007" and then "7", and "000" becomes an empty string and is
            // shown as "0".
            val issueDigits = item.issue.takeLast(3).trimStart('0')
            text = if (issueDigits.isEmpty()) "0" else issueDigits
            setTextColor(Color.parseColor("#333333"))
            background = GradientDrawable().apply {
                setColor(Color.WHITE); setStroke(1, Color.parseColor("#AAAAAA"))
            }
        }

        val redSet = redSets[rowIdx]
        val blueSet = blueSets[rowIdx]

        for (zoneIdx in 0..3) {
            val layout = holder.layouts[zoneIdx]
            val range = ZONE_RANGES[zoneIdx]
            val bgColor = zoneBgColors[zoneIdx]
            val hitColor = zoneHitColors[zoneIdx]
            val hitSet = if (zoneIdx < 3) redSet else blueSet

            var childIdx = 0
            for (num in range) {
                // A child that is not a TextView is skipped, but childIdx still advances, so the
                // remaining cells stay aligned with their numbers.
                val tv = layout.getChildAt(childIdx++) as? TextView ?: continue
                val darkLeft = (num == range.first)
                if (num in hitSet) {
                    if (zoneIdx < 3) {
                        // Red-ball zones: highlight consecutive numbers
                        val isRowHit = Pair(rowIdx, num) in rowHighlights
                        val isColHit = Pair(rowIdx, num) in colHighlights
                        val isConsecutive = isRowHit || isColHit

                        // Text color: highlighted hits use consecutiveHitColor when it is set
                        val textColor = if (isConsecutive && consecutiveHitColor != null)
                            consecutiveHitColor else hitColor
                        applyUniformText(tv, num.toString(), textColor)

                        // Cell background: yellow for row, green for column, orange for both
                        val finalBg = if (!useConsecutiveBg) bgColor else when {
                            isRowHit && isColHit -> COLOR_BOTH_CONSECUTIVE
                            isRowHit -> COLOR_ROW_CONSECUTIVE
                            isColHit -> COLOR_COL_CONSECUTIVE
                            else -> bgColor
                        }
                        tv.background = cellBg(finalBg, darkLeft)
                    } else {
                        // Blue zone: plain hit style
                        applyUniformText(tv, num.toString(), hitColor)
                        tv.background = cellBg(bgColor, darkLeft)
                    }
                } else {
                    // Miss text shrinks with its digit count. Example: a miss of 12 has two digits
                    // and is drawn at 0.72 × cellTextSizePx, then stretched by the shared
                    // uniformScaleX.
                    if (showMissCount && rowIdx < data.size) {
                        val missVal = if (zoneIdx < 3) {
                            if (rowIdx < redMissValues.size) redMissValues[rowIdx][num] else 0
                        } else {
                            if (rowIdx < blueMissValues.size) blueMissValues[rowIdx][num] else 0
                        }
                        val tl = missVal.toString().length
                        val scale = when { tl == 1 -> 0.85f; tl == 2 -> 0.72f; else -> 0.58f }
                        tv.setTextScaleX(1f)
                        tv.text = missVal.toString()
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * scale)
                        tv.setTextColor(colorMissText)
                        tv.setTextScaleX(uniformScaleX)
                    } else {
                        clearCell(tv)
                    }
                    // Every cell gets a fresh background because holders are recycled and may
                    // still carry a highlight from an earlier bind.
                    tv.background = cellBg(bgColor, darkLeft)
                }
            }
        }
    }

    private fun bindSpecialRow(
        holder: ViewHolder, label: String,
        labelColor: Int, redNums: IntArray, blueNums: IntArray,
        highlightBg: Int
    ) {
        // Footer rows show, for each number, the count taken from redNums or blueNums at that
        // number's index. Nonzero counts use white bold text on highlightBg.
        val specialBg = Color.parseColor("#FFF8E1")
        holder.tvIssueNo.apply {
            // The issue cell takes the bold label and its color here. A later bindDataRow on this
            // holder sets text, color and background again.
            text = label; setTextColor(labelColor); setTypeface(null, Typeface.BOLD)
            background = GradientDrawable().apply {
                setColor(specialBg); setStroke(1, Color.parseColor("#AAAAAA"))
            }
        }

        for (zoneIdx in 0..3) {
            val layout = holder.layouts[zoneIdx]
            val range = ZONE_RANGES[zoneIdx]
            val bgColor = zoneBgColors[zoneIdx]
            val nums = if (zoneIdx < 3) redNums else blueNums

            var childIdx = 0
            for (num in range) {
                val tv = layout.getChildAt(childIdx++) as? TextView ?: continue
                val darkLeft = (num == range.first)
                // An array shorter than the largest number in the zone shows 0 for the numbers
                // past its end, instead of throwing.
                val count = if (num < nums.size) nums[num] else 0
                if (count > 0) {
                    applyFooterGridText(tv, count.toString(), colorSpecialText)
                    tv.background = cellBg(highlightBg, darkLeft)
                } else {
                    // Zero count: show a muted "0".
                    tv.setTextScaleX(1f)
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.7f)
                    tv.text = "0"
                    tv.setTextColor(colorMissText)
                    // Resets the typeface because a recycled cell may still be bold from an
                    // earlier hit or count.
                    tv.setTypeface(null, Typeface.NORMAL)
                    tv.background = cellBg(bgColor, darkLeft)
                }
            }
        }
    }

    /**
     * Chooses the font size from the text length, then measures the text with a matching bold
     * Paint. It compresses horizontally only when the text is wider than 86% of the cell. Example:
     * a 30px base with "123" gives 18px. In a 20px cell the target is 17.2, so text measuring 24px
     * gets a scale of 17.2/24 ≈ 0.72. The w > 0f check avoids dividing by zero.
     */
    private fun applyFooterGridText(tv: TextView, text: String, color: Int) {
        tv.setTextScaleX(1f)
        val targetSize = when {
            text.length >= 3 -> (cellTextSizePx * 0.60f).coerceAtLeast(6f)
            text.length == 2 -> (cellTextSizePx * 0.72f).coerceAtLeast(6f)
            else -> cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        val p = Paint().apply {
            textSize = targetSize
            typeface = Typeface.DEFAULT_BOLD
        }
        val w = p.measureText(text)
        val targetW = cellWidthPx * 0.86f
        tv.setTextScaleX(if (w > targetW && w > 0f) targetW / w else 1f)
    }

    /** Apply uniform text scale so 1-digit and 2-digit numbers render at the same visual size. */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        // The scale is reset before the size and text change, and the shared uniformScaleX is
        // applied last. This way one-digit and two-digit hits get the same stretch.
        tv.setTextScaleX(1f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.setTextScaleX(uniformScaleX)
    }

    /** Clear a cell for empty/filler use. */
    private fun clearCell(tv: TextView) {
        // Resets only text, scale and typeface. The caller sets the background right after, and an
        // empty cell shows no color.
        tv.text = ""
        tv.setTextScaleX(1f)
        tv.setTypeface(null, Typeface.NORMAL)
    }
}

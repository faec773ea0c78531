/*
 * Renders a lottery trend chart as a RecyclerView: one row per QLCItem in list order, followed by
 * a hot summary row and a cold summary row. onCreateViewHolder builds every row with the same
 * skeleton: a fixed-width issue column, three zones of ten equal cells, and sum and span columns.
 * onBindViewHolder picks bindData or bindHotCold by position, and those methods only restyle the
 * existing cells. missCounts and uniformScaleX are computed once at construction, and the text
 * helpers read them while binding so every recycled cell gets its size, scale and colour reset.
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
import androidx.core.graphics.toColorInt
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.QLCActivity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.QLCItem

/**
 * zoneBgColors needs at least five entries: indices 0 to 2 colour the three zones, and indices 3
 * and 4 colour the sum and span columns in onCreateViewHolder.
 */
class QLCAdapter(
    private val data: List<QLCItem>,
    private val hotCold: QLCActivity.HotColdNumbers,
    private val highlights: QLCActivity.ConsecutiveHighlights,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val zoneBgColors: IntArray = intArrayOf(
        "#FFEBEE".toColorInt(),
        "#E3F2FD".toColorInt(),
        "#F3E5F5".toColorInt(),
        "#FFF3E0".toColorInt(),
        "#E0F2F1".toColorInt()
    ),
    private val hitTextColor: Int = "#333333".toColorInt(),
    private val rowConsecutiveTextColor: Int = "#D32F2F".toColorInt(),
    private val colConsecutiveTextColor: Int = "#1976D2".toColorInt()
) : RecyclerView.Adapter<QLCAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "QLCTrendAdapter"
        private const val COLOR_BORDER = "#CCCCCC"
        val ZONE_COLORS = QLCActivity.ZONE_COLORS
        val ZONE_BG_COLORS = QLCActivity.ZONE_BG_COLORS
        val ZONE_START = QLCActivity.ZONE_START
    }

    private val colorGrid = Color.parseColor(COLOR_BORDER)
    private val colorGridDark = "#333333".toColorInt()
    private val colorHotBg = "#FF6D00".toColorInt()
    private val colorColdBg = "#0288D1".toColorInt()
    private val colorHotLbl = "#D32F2F".toColorInt()
    private val colorColdLbl = "#1976D2".toColorInt()
    private val colorSpecial = Color.WHITE
    private val colorGridSpecialBg = "#FF6D00".toColorInt()
    private val colorGridSpecialTx = Color.WHITE
    private val colorMissText = "#AAAAAA".toColorInt()

    /**
     * Measures bold "00" at the cell text size and stretches or squeezes it to 95% of the cell
     * width, clamped to 0.3..2.0. For example, with a 40px cell where "00" measures 30px, the
     * scale is 38/30 ≈ 1.27; if "00" measures 50px, it is 0.76.
     */
    private val uniformScaleX: Float = run {
        val p = Paint().apply {
            textSize = cellTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        val widestTextW = p.measureText("00")
        val targetW = cellWidthPx * 0.95f
        (targetW / widestTextW).coerceIn(0.3f, 2.0f)
    }

    // 顺序统计表（从上往下数）：missCounts[rowIdx][num] = 该号码自上次开出后隔了多少期
    private val missCounts: Array<IntArray> = Array(data.size) { IntArray(31) }.also { arr ->
        val lastSeen = IntArray(31) { -1 }
        // Walks rows top to bottom and tracks the last row index where each ball appeared. A drawn
        // ball gets 0; an absent ball gets the distance to its last hit, or rowIdx+1 if it has
        // never appeared. For example, if ball 5 is absent in rows 0 and 1, drawn in row 2 and
        // absent in row 3, its counts are 1, 2, 0, 1. Index 0 of each row is never written.
        for (rowIdx in data.indices) {
            val nums = data[rowIdx].nums.toSet()
            for (ball in 1..30) {
                if (ball in nums) {
                    arr[rowIdx][ball] = 0
                    lastSeen[ball] = rowIdx
                } else {
                    arr[rowIdx][ball] = if (lastSeen[ball] == -1) rowIdx + 1 else rowIdx - lastSeen[ball]
                }
            }
        }
    }

    /**
     * Width 0 with weight 1 makes the ten cells of a zone share its width equally.
     */
    private fun createCell(ctx: Context, bg: Int): TextView =
        TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }

    /**
     * The two extra positions are the summary rows: data.size is the hot row and data.size+1 is
     * the cold row.
     */
    override fun getItemCount(): Int = data.size + 2

    /**
     * zoneLayouts order matches the zone index z used with ZONE_START and zoneBgColors during
     * binding.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue: TextView = view.findViewById(R.id.tvIssueNo)
        val zoneLayouts: Array<LinearLayout> = arrayOf(
            view.findViewById(R.id.layoutZone1),
            view.findViewById(R.id.layoutZone2),
            view.findViewById(R.id.layoutZone3)
        )
        val tvSum: TextView = view.findViewById(R.id.tvHeZhi)
        val tvSpan: TextView = view.findViewById(R.id.tvKuaDu)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_qlc_trend, parent, false)
        // Every row is forced to rowHeightPx, so all the auto-size limits below are derived from
        // it.
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, rowHeightPx)

        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueColumnWidthPx
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            // The issue text auto-sizes from 6px up to 85% of the row height, with at least 8px.
            // For example, a 40px row allows up to 34px.
            val maxPx = (rowHeightPx * 0.85f).toInt().coerceAtLeast(8)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, maxPx, 1, TypedValue.COMPLEX_UNIT_PX)
        }

        val ctx = parent.context
        val zoneIds = arrayOf(R.id.layoutZone1, R.id.layoutZone2, R.id.layoutZone3)
        for ((z, id) in zoneIds.withIndex()) {
            val zoneLayout = view.findViewById<LinearLayout>(id)
            (zoneLayout.layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 10f
            }
            // Clearing first leaves exactly the ten cells created here, because binding looks them
            // up by child index 0..9.
            zoneLayout.removeAllViews()
            val zoneBg = zoneBgColors[z]
            for (i in 0 until 10) {
                zoneLayout.addView(createCell(ctx, zoneBg))
            }
        }

        view.findViewById<TextView>(R.id.tvHeZhi).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 2f
            }
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(zoneBgColors[3])
            // Caps the sum text at 72% of the row height, so a 40px row allows up to 28px text.
            val szPx = (rowHeightPx * 0.72f).toInt().coerceAtLeast(8)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, szPx, 1, TypedValue.COMPLEX_UNIT_PX)
        }
        view.findViewById<TextView>(R.id.tvKuaDu).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = 2f
            }
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(zoneBgColors[4])
            val szPx = (rowHeightPx * 0.72f).toInt().coerceAtLeast(8)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, szPx, 1, TypedValue.COMPLEX_UNIT_PX)
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Positions below data.size map directly to data indices; the remaining two positions
            // are the summary rows.
            position < data.size -> bindData(holder, position)
            position == data.size -> bindHotCold(holder, isHot = true)
            else -> bindHotCold(holder, isHot = false)
        }
    }

    private fun bindData(holder: ViewHolder, dataIndex: Int) {
        val item = data[dataIndex]
        val specialBall = item.specialBall

        holder.tvIssue.apply {
            // Shows only the last two characters of the issue with leading zeros dropped, so
            // "123405" becomes "5" and "123400" becomes "" and then "0".
            text = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }
            setTextColor("#333333".toColorInt())
            setBackgroundColor(Color.WHITE)
            // The foreground stroke draws the grey border over the plain white background set
            // above.
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, "#AAAAAA".toColorInt())
            })
        }

        val drawnNums = item.nums.toSet()

        for (z in 0 until 3) {
            val zoneLayout = holder.zoneLayouts[z]
            val zoneBg = zoneBgColors[z]
            val start = ZONE_START[z]
            for (col in 0 until 10) {
                val cell = zoneLayout.getChildAt(col) as? TextView ?: continue
                // Each column maps to a ball number offset from the zone start; with a start of
                // 11, column 3 is ball 14.
                val num = start + col
                val isLeftCol = col == 0
                if (num in drawnNums) {
                    // The special ball takes priority over any consecutive highlight. A
                    // specialBall of 0 or less never matches.
                    if (num == specialBall && specialBall > 0) {
                        applyGridText(cell, num.toString(), colorGridSpecialTx)
                        cell.background = cellBg(colorGridSpecialBg, darkLeft = isLeftCol)
                    } else {
                        // When a number is in both highlight sets, the row colour wins over the
                        // column colour.
                        val isRow = (dataIndex to num) in highlights.rowHighlights
                        val isCol = (dataIndex to num) in highlights.colHighlights
                        val textColor = when {
                            isRow -> rowConsecutiveTextColor
                            isCol -> colConsecutiveTextColor
                            else -> hitTextColor
                        }
                        applyGridText(cell, num.toString(), textColor)
                        cell.background = cellBg(zoneBg, darkLeft = isLeftCol)
                    }
                } else {
                    if (showMissCount) {
                        // Shows how many rows the ball has been missing, counted from the top of
                        // the list down to this row.
                        val miss = missCounts[dataIndex][num]
                        applyMissText(cell, miss.toString())
                    } else {
                        // Holders are recycled, so the cell must be emptied or it would keep a
                        // number bound for another row.
                        clearCell(cell)
                    }
                    cell.background = cellBg(zoneBg, darkLeft = isLeftCol)
                }
            }
        }

        val sum = item.nums.sum()
        holder.tvSum.apply {
            text = sum.toString()
            setTextColor(ZONE_COLORS[3])
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkLeft = true)
        }

        // Span is the highest number minus the lowest; an empty list gives 0 - 0 = 0.
        val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
        holder.tvSpan.apply {
            text = span.toString()
            setTextColor(ZONE_COLORS[4])
            setTypeface(null, Typeface.BOLD)
            background = cellBg(Color.WHITE, darkLeft = true)
        }
    }

    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val labelBg = "#FFF8E1".toColorInt()
        val numBg = if (isHot) colorHotBg else colorColdBg
        val labelColor = if (isHot) colorHotLbl else colorColdLbl

        holder.tvIssue.apply {
            text = if (isHot) "热" else "冷"
            setTextColor(labelColor)
            setTypeface(null, Typeface.BOLD)
            setBackgroundColor(labelBg)
            setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, "#AAAAAA".toColorInt())
            })
        }

        val nums = if (isHot) hotCold.hotNums else hotCold.coldNums

        for (z in 0 until 3) {
            val zoneLayout = holder.zoneLayouts[z]
            val zoneBg = zoneBgColors[z]
            val start = ZONE_START[z]
            for (col in 0 until 10) {
                val cell = zoneLayout.getChildAt(col) as? TextView ?: continue
                val num = start + col
                val isLeftCol = col == 0
                // The counts array is indexed by ball number; numbers outside 1..nums.size-1 count
                // as 0 and are drawn as a grey "0" on the zone colour.
                val count = if (num in 1 until nums.size) nums[num] else 0
                if (count > 0) {
                    applyHotColdGridText(cell, count.toString(), colorSpecial)
                    cell.background = cellBg(numBg, darkLeft = isLeftCol)
                } else {
                    applyHotColdGridText(cell, "0", colorMissText)
                    cell.background = cellBg(zoneBg, darkLeft = isLeftCol)
                }
            }
        }

        val sum = if (isHot) hotCold.hotSum else hotCold.coldSum
        val span = if (isHot) hotCold.hotSpan else hotCold.coldSpan
        holder.tvSum.apply {
            text = sum.toString()
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            // Summary sum and span cells use the plain bordered fill, without the dark left edge
            // used in data rows.
            background = borderBg(numBg)
        }
        holder.tvSpan.apply {
            text = span.toString()
            setTextColor(colorSpecial)
            setTypeface(null, Typeface.BOLD)
            background = borderBg(numBg)
        }
    }

    private fun applyGridText(tv: TextView, text: String, textColor: Int) {
        // Each text helper resets the scale and sets its own size and weight, so a recycled cell
        // never keeps the styling of another row type.
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    private fun applyHotColdGridText(tv: TextView, text: String, textColor: Int) {
        tv.textScaleX = 1f
        // Counts of two or more characters shrink to 72% of the cell text size, with a floor of
        // 6px. A 20px size becomes 14.4px for "12".
        val textSizePx = if (text.length >= 2) {
            (cellTextSizePx * 0.72f).coerceAtLeast(6f)
        } else {
            cellTextSizePx
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        tv.text = text
        tv.setTextColor(textColor)
        tv.setTypeface(null, Typeface.BOLD)

        val measuredWidth = run {
            val p = Paint().apply {
                this.textSize = textSizePx
                typeface = Typeface.DEFAULT_BOLD
            }
            p.measureText(text)
        }
        val targetW = cellWidthPx * 0.86f
        val scaleX = when {
            // Text is compressed only when it is wider than 86% of the cell. For example, with a
            // 20px cell, the target is 17.2px, and text measuring 20px gets a scale of 0.86. A
            // zero width keeps a scale of 1.
            measuredWidth <= targetW || measuredWidth <= 0f -> 1f
            else -> targetW / measuredWidth
        }
        tv.textScaleX = scaleX
    }

    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        // Miss counts use 80% size in normal weight, yet they reuse uniformScaleX, which was
        // computed for bold "00" at full size.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx * 0.8f)
        tv.text = text
        tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = uniformScaleX
    }

    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting delays the log until the RecyclerView's message queue runs after attachment.
        rv.post { Log.d(TAG, "✅ attached, items=$itemCount, showMiss=$showMissCount") }
    }

    /**
     * A solid fill with a 1px light grey stroke gives the grid lines between cells.
     */
    private fun borderBg(bg: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(bg)
            setStroke(1, colorGrid)
        }
    }

    /**
     * With darkLeft set, a dark layer sits underneath the bordered base, and the base is inset 1px
     * from the left. A 1px dark strip then shows at the left edge, marking the first column of
     * each zone and the sum and span columns.
     */
    private fun cellBg(bg: Int, darkLeft: Boolean = false): Drawable {
        val base = borderBg(bg)
        if (!darkLeft) return base

        val darkDrawable = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        return LayerDrawable(arrayOf(darkDrawable, base)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }
}

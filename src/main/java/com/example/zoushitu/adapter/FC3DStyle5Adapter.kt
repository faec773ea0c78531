/*
 * Renders a grid of three-digit rows, one row per FC3DItem, followed by a hot row and a cold row
 * built from a Style5HotCold summary. The constructor precomputes everything that depends on
 * neighbouring rows: miss counts for every sum and sum tail, the run length of equal digits at
 * each position, and horizontal text scales that fit digits into a cell. onCreateViewHolder builds
 * a fixed set of child cells once per view, and the bind methods find those cells by child index
 * and rewrite text, colour, scale, tag and background on every bind. Because views are recycled,
 * each bind path sets every property that another path might have changed.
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
import com.example.zoushitu.activity.FC3DStyle5Activity
import com.example.zoushitu.compat.setSafeForeground
import com.example.zoushitu.data.FC3DItem

/**
 * The sizes are in pixels, and the per-row tables are built from the list given here, so a changed
 * list needs a new adapter. onDataChanged is called once, after the adapter is attached to a
 * RecyclerView.
 */
class FC3DStyle5Adapter(
    private val data: List<FC3DItem>,
    private val hotCold: FC3DStyle5Activity.Style5HotCold,
    private val cellTextSizePx: Float,
    private val cellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val onDataChanged: () -> Unit
) : RecyclerView.Adapter<FC3DStyle5Adapter.ViewHolder>() {

    companion object {
        private const val TAG = "FC3DStyle5Adapter"
        private const val COLOR_BORDER = "#CCCCCC"
    }

    private val colorGrid       = Color.parseColor("#CCCCCC")
    private val colorGridDark   = Color.parseColor("#333333")
    private val colorHotBg      = Color.parseColor("#FF6D00")
    private val colorColdBg     = Color.parseColor("#0288D1")
    private val colorHotLbl     = Color.parseColor("#D32F2F")
    private val colorColdLbl    = Color.parseColor("#1976D2")
    private val colorSpecial    = Color.WHITE
    private val colorSumTrend   = Color.parseColor("#FF6D00")
    private val colorSumTrendBg = Color.parseColor("#FFF3E0")
    private val colorTailTrend  = Color.parseColor("#00796B")
    private val colorTailTrendBg= Color.parseColor("#E0F2F1")
    private val colorSum        = Color.parseColor("#FF6D00")
    private val colorSpan       = Color.parseColor("#00796B")
    private val colorBigSmall   = Color.parseColor("#6A1B9A")
    private val colorOddEven    = Color.parseColor("#2E7D32")
    private val colorSumTail    = Color.parseColor("#C62828")
    private val colorMiss       = Color.parseColor("#CCCCCC")

    private val prizeScaleX: Float
    private val sumTrendScaleX: Float
    private val tailTrendScaleX: Float

    /**
     * Indexed as [row][sum value], with one slot for each sum from 0 to 27. Filled only when
     * showMissCount is true and left at zero otherwise.
     */
    private val sumTrendMiss   = Array(data.size) { IntArray(28) }
    private val tailTrendMiss  = Array(data.size) { IntArray(10) }
    /**
     * Indexed as [digit position][row]. This is the reverse order of the two miss tables.
     */
    private val digitStreaks   = Array(3) { IntArray(data.size) }

    init {
        val pNormal = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT }
        // The scale stretches or squeezes a single digit to 88% of one and a half cell widths,
        // clamped to 0.3–2.0. For example, with a cell width of 20px and a "0" measuring 10px,
        // 26.4 / 10 = 2.64, which is clamped to 2.0.
        prizeScaleX = ((cellWidthPx * 1.5f * 0.88f) / pNormal.measureText("0")).coerceIn(0.3f, 2.0f)

        val pBold = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        // Hit cells in the sum grid may show two digits, so "00" is measured here, while the tail
        // grid only ever shows one digit.
        sumTrendScaleX  = ((cellWidthPx * 0.88f) / pBold.measureText("00")).coerceIn(0.3f, 2.0f)
        tailTrendScaleX = ((cellWidthPx * 0.88f) / pBold.measureText("0")).coerceIn(0.3f, 2.0f)

        Log.d(TAG, "scaleX → prize=$prizeScaleX  sumTrend=$sumTrendScaleX  tailTrend=$tailTrendScaleX")

        // Rows since each sum / sum tail value last appeared
        if (showMissCount) {
            for (v in 0..27) {
                var miss = 0
                // The counter resets on a row whose sum equals v and grows by one on every other
                // row, so it counts rows since the last earlier hit. For sums 5, 3, 5, value 5
                // gives 0, 1, 0, and a value never seen gives 1, 2, 3.
                for (i in data.indices) { if (data[i].nums.sum() == v) miss = 0 else miss++; sumTrendMiss[i][v] = miss }
            }
            for (v in 0..9) {
                var miss = 0
                // This works the same way as the sum table but uses the last digit of the sum, so
                // sums 15 and 25 both reset the counter for value 5.
                for (i in data.indices) { if (data[i].nums.sum() % 10 == v) miss = 0 else miss++; tailTrendMiss[i][v] = miss }
            }
        }
        // Length of the run of equal digits at the same position that contains each row
        for (pos in 0 until 3) {
            for (i in data.indices) {
                // A row that lacks this position uses -1, which is never equal to a neighbour's
                // null from getOrNull, so that row gets a run of 1.
                val cur = data[i].nums.getOrNull(pos) ?: -1
                // The scan walks outward in both directions until the digit changes. For digits 4,
                // 4, 4, 1 at one position, the rows get 3, 3, 3, 1. The cost grows with the square
                // of the run length.
                var s = i; while (s > 0 && data[s-1].nums.getOrNull(pos) == cur) s--
                var e = i; while (e < data.size-1 && data[e+1].nums.getOrNull(pos) == cur) e++
                digitStreaks[pos][i] = e - s + 1
            }
        }
    }

    /**
     * Returns true when at least two of the three digits are equal, for example [3,3,7] or
     * [5,5,5]. It returns false for [1,2,3] and for any list that does not have exactly three
     * digits.
     */
    private fun isSpecialPattern(nums: List<Int>): Boolean {
        if (nums.size != 3) return false
        return nums[0] == nums[1] && nums[1] == nums[2]
            || nums[0] == nums[1]
            || nums[1] == nums[2]
            || nums[0] == nums[2]
    }

    // Data rows followed by the hot row and the cold row
    override fun getItemCount() = data.size + 2

    /**
     * Children are created here rather than at bind time, and the bind methods depend on their
     * order and count: 3 prize cells, 28 sum cells for sums 0–27, and 10 tail cells.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fc3d_style5, parent, false)

        // Every row, including the hot and cold rows, gets the same fixed height.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, rowHeightPx)

        // A zero weight makes the issue column keep exactly issueColumnWidthPx instead of sharing
        // leftover space.
        view.findViewById<TextView>(R.id.tvIssueNo).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueColumnWidthPx; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
        }

        val ctx = parent.context

        view.findViewById<LinearLayout>(R.id.layoutPrizeNums).apply {
            // Clearing first discards any children declared in the layout, so child index i always
            // matches value i.
            removeAllViews()
            repeat(3) { addView(createCell(ctx, Color.WHITE)) }
        }

        view.findViewById<TextView>(R.id.tvSum).apply {
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
            // Autosize runs from 6px up to 72% of the row height, with a floor of 8px, in 1px
            // steps. For example, a 30px row gives a maximum of 21px.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX)
        }
        view.findViewById<TextView>(R.id.tvSpan).apply {
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX)
        }
        view.findViewById<TextView>(R.id.tvBigSmall).apply {
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX)
        }
        view.findViewById<TextView>(R.id.tvOddEven).apply {
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX)
        }
        view.findViewById<TextView>(R.id.tvSumTail).apply {
            gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            background = borderBg(Color.WHITE)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 6, (rowHeightPx * 0.72f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX)
        }

        view.findViewById<LinearLayout>(R.id.layoutSumTrend).apply {
            removeAllViews(); repeat(28) { addView(createCell(ctx, colorSumTrendBg)) }
        }
        view.findViewById<LinearLayout>(R.id.layoutTailTrend).apply {
            removeAllViews(); repeat(10) { addView(createCell(ctx, colorTailTrendBg)) }
        }

        return ViewHolder(view)
    }

    /**
     * Equal weights and zero widths split the parent evenly, so each cell's actual width follows
     * from the parent's width, not from cellWidthPx.
     */
    private fun createCell(ctx: Context, bg: Int): TextView {
        return TextView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1; isSingleLine = true; includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = borderBg(bg)
        }
    }

    private fun borderBg(bg: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(bg)
            setStroke(1, Color.parseColor(COLOR_BORDER))
        }
    }

    // Optionally draws a dark 1px line on the left edge of the cell
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val base = GradientDrawable().apply {
            setColor(fill)
            setStroke(1, colorGrid)
        }
        if (!darkLeft) return base
        
        val darkLine = GradientDrawable().apply {
            setColor(colorGridDark)
        }
        val ld = LayerDrawable(arrayOf(darkLine, base))
        ld.setLayerInset(0, 0, 0, 0, 0)
        ld.setLayerInset(1, 1, 0, 0, 0)
        return ld
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            // Positions 0 to data.size − 1 are data rows. Position data.size is the hot row and
            // the one after it is the cold row.
            position < data.size    -> bindData(holder, data[position], position)
            position == data.size   -> bindHotCold(holder, isHot = true)
            else                    -> bindHotCold(holder, isHot = false)
        }
    }

    private fun bindData(holder: ViewHolder, item: FC3DItem, rowIdx: Int) {
        val dm = holder.itemView.context.resources.displayMetrics
        val density = dm.density
        // The issue number is drawn 1dp smaller than the cells, with a floor of 6px. For example,
        // 30px at density 2 gives 28px.
        val issueSizePx = (cellTextSizePx - 1.0f * density)
            .coerceAtLeast(6f)
        // Only the last two characters are shown, with leading zeros removed. "…105" shows as "5",
        // and "…100" becomes an empty string and shows as "0".
        holder.tvIssue.text = item.issue.takeLast(2).trimStart('0').ifEmpty { "0" }
        holder.tvIssue.setTextColor(Color.parseColor("#333333"))
        holder.tvIssue.setTextSize(TypedValue.COMPLEX_UNIT_PX, issueSizePx)
        holder.tvIssue.setTypeface(null, Typeface.NORMAL)
        holder.tvIssue.setBackgroundColor(Color.WHITE)
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        val special = isSpecialPattern(item.nums)

        for (pos in 0 until 3) {
            val tv = holder.layoutPrizeNums.getChildAt(pos) as? TextView ?: continue
            val digit = item.nums.getOrNull(pos) ?: 0
            val streamLen = digitStreaks[pos][rowIdx]
            val isSamePos3PlusStreak = streamLen >= 3
            // A digit turns red when the row has a repeated digit, or when the same digit holds
            // that position for a run of three or more rows.
            val color = if (special || isSamePos3PlusStreak) 0xFFFF0000.toInt() else Color.BLACK
            tv.apply {
                text = digit.toString()
                setTextColor(color)
                setTypeface(null, Typeface.NORMAL)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
                textScaleX = prizeScaleX
                background = borderBg(Color.WHITE)
            }
        }

        val sum      = item.nums.sum()
        // Empty nums give 0 for both the span and the sum.
        val span     = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
        // Digits 5–9 count as big and 0–4 as small, so a digit outside 0–9 counts as neither.
        val big      = item.nums.count { it in 5..9 }
        val small    = item.nums.count { it in 0..4 }
        val odd      = item.nums.count { it % 2 != 0 }
        val even     = item.nums.count { it % 2 == 0 }
        val tail     = sum % 10

        holder.tvSum.text = sum.toString()
        holder.tvSum.setTextColor(colorSum)
        holder.tvSum.setTypeface(null, Typeface.BOLD)
        holder.tvSum.background = cellBg(Color.WHITE, darkLeft = true)

        holder.tvSpan.text = span.toString()
        holder.tvSpan.setTextColor(colorSpan)
        holder.tvSpan.setTypeface(null, Typeface.BOLD)
        holder.tvSpan.background = cellBg(Color.WHITE, darkLeft = true)

        holder.tvBigSmall.text = "$big:$small"
        holder.tvBigSmall.setTextColor(colorBigSmall)
        holder.tvBigSmall.setTypeface(null, Typeface.BOLD)
        holder.tvBigSmall.background = cellBg(Color.WHITE, darkLeft = true)

        holder.tvOddEven.text = "$odd:$even"
        holder.tvOddEven.setTextColor(colorOddEven)
        holder.tvOddEven.setTypeface(null, Typeface.BOLD)
        holder.tvOddEven.background = cellBg(Color.WHITE, darkLeft = true)

        holder.tvSumTail.text = tail.toString()
        holder.tvSumTail.setTextColor(colorSumTail)
        holder.tvSumTail.setTypeface(null, Typeface.BOLD)
        holder.tvSumTail.background = cellBg(Color.WHITE, darkLeft = true)

        // Each of the 28 cells is set on every bind, so recycled views keep nothing from a
        // previous row. A sum above 27 hits no cell.
        for (i in 0 until 28) {
            val tv = holder.layoutSumTrend.getChildAt(i) as? TextView ?: continue
            val darkLeft = i == 0
            // A hit cell shows its own value in bold and is tagged "hit". Every other cell gets a
            // null tag.
            if (sum == i) {
                applyGridText(tv, i.toString(), colorSumTrend, sumTrendScaleX)
                tv.tag = "hit"
            } else {
                // The miss count is zero only on a hit, so this check keeps cells empty whenever
                // miss counts are turned off.
                if (showMissCount && sumTrendMiss[rowIdx][i] > 0)
                    applyMissText(tv, sumTrendMiss[rowIdx][i].toString(), colorMiss)
                else clearCell(tv)
                tv.tag = null
            }
            tv.background = cellBg(colorSumTrendBg, darkLeft = darkLeft)
        }

        // The tail grid follows the same hit, miss and clear rules as the sum grid, over values
        // 0–9.
        for (i in 0 until 10) {
            val tv = holder.layoutTailTrend.getChildAt(i) as? TextView ?: continue
            val darkLeft = i == 0
            if (tail == i) {
                applyGridText(tv, i.toString(), colorTailTrend, tailTrendScaleX)
                tv.tag = "hit"
            } else {
                if (showMissCount && tailTrendMiss[rowIdx][i] > 0)
                    applyMissText(tv, tailTrendMiss[rowIdx][i].toString(), colorMiss)
                else clearCell(tv)
                tv.tag = null
            }
            tv.background = cellBg(colorTailTrendBg, darkLeft = darkLeft)
        }
    }

    /**
     * The hot and cold rows share this path and differ only in colours, label and which
     * Style5HotCold fields they read.
     */
    private fun bindHotCold(holder: ViewHolder, isHot: Boolean) {
        val highlightBg = if (isHot) colorHotBg else colorColdBg
        val labelColor  = if (isHot) colorHotLbl else colorColdLbl
        val neutralBg   = Color.parseColor("#FFF8E1")

        // The label text comes from the row kind, and the issue cell is set fully here because the
        // same view may have shown an issue number before.
        holder.tvIssue.text = if (isHot) "热" else "冷"
        holder.tvIssue.setTextColor(labelColor)
        holder.tvIssue.setTypeface(null, Typeface.BOLD)
        holder.tvIssue.setBackgroundColor(neutralBg)
        holder.tvIssue.setSafeForeground(GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            setStroke(1, Color.parseColor("#AAAAAA"))
        })

        // The prize cells are blanked rather than hidden, which keeps the column widths of the
        // data rows.
        for (i in 0 until 3) {
            val tv = holder.layoutPrizeNums.getChildAt(i) as? TextView ?: continue
            tv.text = ""
            tv.background = borderBg(neutralBg)
        }

        holder.tvSum.text = (if (isHot) hotCold.hotSum else hotCold.coldSum).toString()
        holder.tvSum.setTextColor(colorSpecial)
        holder.tvSum.setTypeface(null, Typeface.BOLD)
        holder.tvSum.background = borderBg(highlightBg)

        holder.tvSpan.text = (if (isHot) hotCold.hotSpan else hotCold.coldSpan).toString()
        holder.tvSpan.setTextColor(colorSpecial)
        holder.tvSpan.setTypeface(null, Typeface.BOLD)
        holder.tvSpan.background = borderBg(highlightBg)

        // The big/small and odd/even columns stay empty in summary rows, but their backgrounds are
        // still reset so no data-row styling carries over.
        holder.tvBigSmall.text = ""
        holder.tvBigSmall.background = borderBg(neutralBg)

        holder.tvOddEven.text = ""
        holder.tvOddEven.background = borderBg(neutralBg)

        holder.tvSumTail.text = (if (isHot) hotCold.hotSumTail else hotCold.coldSumTail).toString()
        holder.tvSumTail.setTextColor(colorSpecial)
        holder.tvSumTail.setTypeface(null, Typeface.BOLD)
        holder.tvSumTail.background = borderBg(highlightBg)

        val hotCell  = if (isHot) hotCold.hotSumTrend  else hotCold.coldSumTrend
        val hotTail  = if (isHot) hotCold.hotTailTrend else hotCold.coldTailTrend

        // Only the cell whose index equals the stored value is highlighted, and a value outside
        // 0–27 leaves the whole grid neutral. Tags are cleared on every cell, including the
        // highlighted one.
        for (i in 0 until 28) {
            val tv = holder.layoutSumTrend.getChildAt(i) as? TextView ?: continue
            val darkLeft = (i == 0)
            if (i == hotCell) {
                applyGridText(tv, i.toString(), colorSpecial, sumTrendScaleX)
                tv.tag = null
                tv.background = cellBg(highlightBg, darkLeft = darkLeft)
            } else {
                clearCell(tv); tv.tag = null
                tv.background = cellBg(colorSumTrendBg, darkLeft = darkLeft)
            }
        }
        for (i in 0 until 10) {
            val tv = holder.layoutTailTrend.getChildAt(i) as? TextView ?: continue
            val darkLeft = (i == 0)
            if (i == hotTail) {
                applyGridText(tv, i.toString(), colorSpecial, tailTrendScaleX)
                tv.tag = null
                tv.background = cellBg(highlightBg, darkLeft = darkLeft)
            } else {
                clearCell(tv); tv.tag = null
                tv.background = cellBg(colorTailTrendBg, darkLeft = darkLeft)
            }
        }
    }

    /**
     * The scale is reset to 1 before the size and text change, and the precomputed scale is
     * applied last, so a squeeze left over from a miss cell does not carry over.
     */
    private fun applyGridText(tv: TextView, text: String, color: Int, scaleX: Float) {
        tv.textScaleX = 1.0f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = scaleX
    }

    // Smaller text for longer miss counts, squeezed horizontally if still too wide
    private fun applyMissText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1.0f
        // Longer counts get smaller text, with a floor of 6px. For example, "12" at a 30px cell
        // size gives 13.5px.
        val factor = when (text.length) { 1 -> 0.55f; 2 -> 0.45f; 3 -> 0.36f; else -> 0.30f }
        val sizePx = (cellTextSizePx * factor).coerceAtLeast(6f)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.text = text; tv.setTextColor(color); tv.setTypeface(null, Typeface.NORMAL)
        // The text is measured with a default Paint, ignoring the view's own typeface. If it is
        // wider than 85% of cellWidthPx it is squeezed to fit. With a 20px cell, the limit is
        // 17px, and a 20px-wide text gets a scale of 0.85.
        val p = Paint().apply { textSize = sizePx }
        val textW = p.measureText(text)
        val maxW  = cellWidthPx * 0.85f
        tv.textScaleX = if (textW > maxW && textW > 0) maxW / textW else 1.0f
    }

    /**
     * Only the text, scale and typeface are reset here. The caller sets the tag and background.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""; tv.textScaleX = 1.0f; tv.setTypeface(null, Typeface.NORMAL)
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        // Posting defers the callback until the current message finishes, so it runs after the
        // attach completes rather than inside it.
        rv.post { onDataChanged(); Log.d(TAG, "✅ attached, items=$itemCount") }
    }

    /**
     * The views are looked up once and kept. The two trend layouts and the prize layout must be
     * the ones filled by onCreateViewHolder, because binding reads their children by index.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIssue         = view.findViewById<TextView>(R.id.tvIssueNo)
        val layoutPrizeNums = view.findViewById<LinearLayout>(R.id.layoutPrizeNums)
        val tvSum           = view.findViewById<TextView>(R.id.tvSum)
        val tvSpan          = view.findViewById<TextView>(R.id.tvSpan)
        val tvBigSmall      = view.findViewById<TextView>(R.id.tvBigSmall)
        val tvOddEven       = view.findViewById<TextView>(R.id.tvOddEven)
        val tvSumTail       = view.findViewById<TextView>(R.id.tvSumTail)
        val layoutSumTrend  = view.findViewById<LinearLayout>(R.id.layoutSumTrend)
        val layoutTailTrend = view.findViewById<LinearLayout>(R.id.layoutTailTrend)
    }
}

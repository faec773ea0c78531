/*
 * Draws a lottery trend grid in a RecyclerView: one row per DltData draw, followed by a hot row
 * and a cold row. onCreateViewHolder builds the row's number cells in code and appends them to
 * three containers from the inflated layout. The ViewHolder keeps those cells so binding never
 * looks them up again. onBindViewHolder picks bindDataRow or bindSpecialRow by position, and every
 * bind restyles each cell it uses. That full restyle matters because recycled views keep the
 * colours, sizes and horizontal scale left by a different row type.
 */
package com.example.zoushitu.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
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
import com.example.zoushitu.data.DltData

/**
 * The miss and highlight matrices are indexed as [rowIndex][number], with number running 1..35, so
 * column 0 is unused and each row array needs at least 36 entries. Rows past a matrix's size skip
 * the miss-count and highlight logic.
 */
class DltStyle6Adapter(
    private val data: List<DltData>,
    private val hotFront: Set<Int>,
    private val hotBack: Set<Int>,
    private val coldFront: Set<Int>,
    private val coldBack: Set<Int>,
    private val cellTextSizePx: Float,
    private val distCellWidthPx: Float,
    private val infoCellWidthPx: Float,
    private val rowHeightPx: Int,
    private val issueColumnWidthPx: Int,
    private val showMissCount: Boolean = false,
    private val frontMissMatrix: List<IntArray>? = null,
    private val backMissMatrix: List<IntArray>? = null,
    private val highlightMatrix: Array<BooleanArray>? = null
) : RecyclerView.Adapter<DltStyle6Adapter.ViewHolder>() {

    /**
     * These counts set how many cells onCreateViewHolder creates per row, so DIST_COUNT makes the
     * distribution columns cover numbers 1..35.
     */
    companion object {
        private const val FRONT_WIN_COUNT = 5
        private const val BACK_WIN_COUNT = 2
        private const val DIST_COUNT = 35
    }

    /**
     * The generated cells have no view ids, so they are passed in as arrays. The fixed info and
     * issue views are found once by id here.
     */
    class ViewHolder(
        view: View,
        val winFrontCells: Array<TextView>,
        val winBackCells: Array<TextView>,
        val distCells: Array<TextView>
    ) : RecyclerView.ViewHolder(view) {
        val tvIssueNo: TextView = view.findViewById(R.id.tvIssueNo)
        val tvAllSum: TextView = view.findViewById(R.id.tvAllSum)
        val tvAllSpan: TextView = view.findViewById(R.id.tvAllSpan)
        val tvFrontSum: TextView = view.findViewById(R.id.tvFrontSum)
        val tvFrontSpan: TextView = view.findViewById(R.id.tvFrontSpan)
    }

    /**
     * Colours are parsed once per adapter instead of on every bind.
     */
    private val colorWhite = Color.parseColor("#FFFFFF")
    private val colorBlue = Color.parseColor("#E3F2FD")
    private val colorFrontText = Color.parseColor("#D32F2F")
    private val colorBackText = Color.parseColor("#1976D2")
    private val colorIssueText = Color.parseColor("#333333")
    private val colorMissText = Color.parseColor("#BBBBBB")
    private val colorHighlightBg = Color.parseColor("#FFEB3B")
    private val colorHotBg = Color.parseColor("#FF6D00")
    private val colorColdBg = Color.parseColor("#0288D1")
    private val colorHotLabel = Color.parseColor("#D32F2F")
    private val colorColdLabel = Color.parseColor("#1976D2")
    private val colorHotColdText = Color.WHITE
    private val colorSumSpanTxt = Color.parseColor("#333333")

    private val uniformScaleX: Float
    private val missScaleX: Float
    private val infoScaleX: Float

    /**
     * The horizontal text scales are computed once from Paint measurements so that digits fill a
     * fixed share of each cell. For example, with distCellWidthPx 40 and "00" measuring 30px in
     * bold, targetW is 35.2 and uniformScaleX is about 1.17. Miss text is measured at 72% size
     * with its own clamp, and info cells are sized for three digits within 85% of their width.
     */
    init {
        val p = Paint().apply { textSize = cellTextSizePx; typeface = Typeface.DEFAULT_BOLD }
        val twoDigitW = p.measureText("00")
        val targetW = distCellWidthPx * 0.88f
        uniformScaleX = (targetW / twoDigitW).coerceIn(0.5f, 1.5f)

        val pm = Paint().apply { textSize = cellTextSizePx * 0.72f; typeface = Typeface.DEFAULT }
        val missW = pm.measureText("00")
        missScaleX = (targetW / missW).coerceIn(0.4f, 1.5f)

        val threeDigitW = p.measureText("000")
        val infoTargetW = infoCellWidthPx * 0.85f
        infoScaleX = (infoTargetW / threeDigitW).coerceIn(0.35f, 1.5f)
    }

    // Data rows followed by one "hot" row and one "cold" row
    override fun getItemCount(): Int = data.size + 2

    /**
     * Each new holder gets its own fresh cells, added after any children the containers already
     * hold. The row height is forced to rowHeightPx whatever the layout file says.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dlt_style6_row, parent, false)
        val lp = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            rowHeightPx
        )
        view.layoutParams = lp

        val tvIssue = view.findViewById<TextView>(R.id.tvIssueNo)
        // This changes the inflated params in place, before the view is first measured, so the
        // issue column width comes from the constructor.
        tvIssue.layoutParams.width = issueColumnWidthPx
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.gravity = Gravity.CENTER

        val ctx = parent.context
        val winFrontParent = view.findViewById<LinearLayout>(R.id.layoutWinFront)
        val winBackParent = view.findViewById<LinearLayout>(R.id.layoutWinBack)
        val distParent = view.findViewById<LinearLayout>(R.id.layoutDist)

        val frontCells = Array(FRONT_WIN_COUNT) {
            val tv = createCell(ctx)
            winFrontParent.addView(tv)
            tv
        }
        val backCells = Array(BACK_WIN_COUNT) {
            val tv = createCell(ctx)
            winBackParent.addView(tv)
            tv
        }
        val distCells = Array(DIST_COUNT) {
            val tv = createCell(ctx)
            distParent.addView(tv)
            tv
        }

        listOf(
            view.findViewById<TextView>(R.id.tvAllSum),
            view.findViewById<TextView>(R.id.tvAllSpan),
            view.findViewById<TextView>(R.id.tvFrontSum),
            view.findViewById<TextView>(R.id.tvFrontSpan)
        ).forEach { tv ->
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
        }

        return ViewHolder(view, frontCells, backCells, distCells)
    }

    /**
     * A zero width with weight 1 makes every cell in a container take an equal share of its width.
     */
    private fun createCell(context: Context): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
        }
    }

    /**
     * With data.size 10, positions 0..9 are draws, position 10 is the hot row and position 11 is
     * the cold row, which matches getItemCount.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position < data.size -> {
                bindDataRow(holder, position)
            }
            position == data.size -> {
                bindSpecialRow(holder, "热", colorHotLabel, hotFront, hotBack, colorHotBg)
            }
            else -> {
                bindSpecialRow(holder, "冷", colorColdLabel, coldFront, coldBack, colorColdBg)
            }
        }
    }

    private fun bindDataRow(holder: ViewHolder, rowIndex: Int) {
        val item = data[rowIndex]
        val context = holder.itemView.context
        val density = context.resources.displayMetrics.density
        // The issue text is 2dp smaller than the cell text, with a floor of 6px so it never
        // shrinks to nothing.
        val issueSizePx = (cellTextSizePx - 2f * density).coerceAtLeast(6f)

        // Only the last three characters are shown, without leading zeros. For example, "12345"
        // becomes "345", and "1000" becomes "000", then "", then "0".
        holder.tvIssueNo.let { tv ->
            val num = item.issueNo.takeLast(3).trimStart('0').ifEmpty { "0" }
            fitText(tv, num, colorIssueText, issueSizePx, issueColumnWidthPx)
            tv.setBackgroundColor(Color.WHITE)
            // The grey 1px border is supplied as a transparent foreground with a stroke, so the
            // white background set just above stays visible.
            tv.setSafeForeground(GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(1, Color.parseColor("#AAAAAA"))
            })
        }

        // Sorting puts the win cells in ascending order. Only the first 5 front and 2 back numbers
        // fit the cells, and any missing slots are cleared.
        val frontSorted = item.frontNumbers.sorted()
        val backSorted = item.backNumbers.sorted()

        holder.winFrontCells.forEachIndexed { i, tv ->
            if (i < frontSorted.size) {
                applyUniformText(tv, frontSorted[i].toString(), colorFrontText)
            } else {
                clearCell(tv)
            }
            tv.setBackgroundColor(colorWhite)
        }
        holder.winBackCells.forEachIndexed { i, tv ->
            if (i < backSorted.size) {
                applyUniformText(tv, backSorted[i].toString(), colorBackText)
            } else {
                clearCell(tv)
            }
            tv.setBackgroundColor(colorWhite)
        }

        // For front 3,8,15,22,30 and back 4,11, the sum is 93 and the span is 30 − 3 = 27. An
        // empty draw gives 0 for both.
        val allSum = frontSorted.sum() + backSorted.sum()
        applyInfoText(holder.tvAllSum, "$allSum", colorSumSpanTxt)
        holder.tvAllSum.setBackgroundColor(colorWhite)
        val allNums = frontSorted + backSorted
        val allSpan = if (allNums.isNotEmpty()) allNums.max() - allNums.min() else 0
        applyInfoText(holder.tvAllSpan, "$allSpan", colorSumSpanTxt)
        holder.tvAllSpan.setBackgroundColor(colorWhite)

        // Cells are shaded in bands of five, so numbers 1–5 are white, 6–10 are blue, and so on.
        holder.distCells.forEachIndexed { i, tv ->
            val number = i + 1
            val colStep = 5
            val groupIndex = i / colStep
            val groupBgColor = if ((groupIndex % 2) == 0) colorWhite else colorBlue

            // Membership is checked against the unsorted front list. A drawn number shows its
            // value, with a yellow background if the highlight matrix marks it. An undrawn number
            // shows its miss count only when miss display is on and a matrix row exists.
            if (number in item.frontNumbers) {
                val isHl = highlightMatrix != null && rowIndex < highlightMatrix.size && highlightMatrix[rowIndex][number]
                if (isHl) {
                    tv.setBackgroundColor(colorHighlightBg)
                } else {
                    tv.setBackgroundColor(groupBgColor)
                }
                applyUniformText(tv, number.toString(), colorFrontText)
            } else if (showMissCount && frontMissMatrix != null && rowIndex < frontMissMatrix.size) {
                tv.setBackgroundColor(groupBgColor)
                val missVal = frontMissMatrix[rowIndex][number]
                applyMissText(tv, missVal.toString())
            } else {
                tv.setBackgroundColor(groupBgColor)
                clearCell(tv)
            }
        }

        // The front span uses the sorted list, so first and last are the minimum and maximum.
        val frontSum = frontSorted.sum()
        applyInfoText(holder.tvFrontSum, "$frontSum", colorFrontText)
        holder.tvFrontSum.setBackgroundColor(colorWhite)
        val frontSpan = if (frontSorted.isNotEmpty()) frontSorted.last() - frontSorted.first() else 0
        applyInfoText(holder.tvFrontSpan, "$frontSpan", colorFrontText)
        holder.tvFrontSpan.setBackgroundColor(colorWhite)
    }

    /**
     * The hot and cold rows reuse the data-row holder. Win cells show the set's numbers on
     * highlightBg, while the sum and span cells are blanked on a pale background.
     */
    private fun bindSpecialRow(
        holder: ViewHolder, label: String, labelColor: Int,
        frontNums: Set<Int>, backNums: Set<Int>, highlightBg: Int
    ) {
        // The label text is set directly, without fitText, so any scale left from a data row's
        // issue number is not reset here.
        holder.tvIssueNo.text = label
        holder.tvIssueNo.setTextColor(labelColor)
        holder.tvIssueNo.setTypeface(null, Typeface.BOLD)
        holder.tvIssueNo.setBackgroundColor(Color.parseColor("#FFF8E1"))

        val frontSorted = frontNums.sorted()
        holder.winFrontCells.forEachIndexed { i, tv ->
            if (i < frontSorted.size) {
                applyUniformText(tv, frontSorted[i].toString(), colorHotColdText)
                tv.setBackgroundColor(highlightBg)
            } else {
                clearCell(tv)
                tv.setBackgroundColor(Color.parseColor("#FFF8E1"))
            }
        }
        val backSorted = backNums.sorted()
        holder.winBackCells.forEachIndexed { i, tv ->
            if (i < backSorted.size) {
                applyUniformText(tv, backSorted[i].toString(), colorHotColdText)
                tv.setBackgroundColor(highlightBg)
            } else {
                clearCell(tv)
                tv.setBackgroundColor(Color.parseColor("#FFF8E1"))
            }
        }

        holder.tvAllSum.text = ""
        holder.tvAllSum.setBackgroundColor(Color.parseColor("#FFF8E1"))
        holder.tvAllSpan.text = ""
        holder.tvAllSpan.setBackgroundColor(Color.parseColor("#FFF8E1"))
        holder.tvFrontSum.text = ""
        holder.tvFrontSum.setBackgroundColor(Color.parseColor("#FFF8E1"))
        holder.tvFrontSpan.text = ""
        holder.tvFrontSpan.setBackgroundColor(Color.parseColor("#FFF8E1"))

        holder.distCells.forEachIndexed { i, tv ->
            val number = i + 1
            val groupIndex = i / 5
            val groupBgColor = if ((groupIndex % 2) == 0) colorWhite else colorBlue

            // Only front numbers are marked in the distribution. Back numbers from the set appear
            // only in the back win cells.
            if (number in frontNums) {
                tv.setBackgroundColor(highlightBg)
                applyUniformText(tv, number.toString(), colorHotColdText)
            } else {
                tv.setBackgroundColor(groupBgColor)
                clearCell(tv)
            }
        }
    }

    /**
     * The scale is reset to 1 before the size and text change, and the shared uniformScaleX is
     * applied last, so a recycled cell never keeps another style's scale.
     */
    private fun applyUniformText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = uniformScaleX
    }

    /**
     * Miss counts are drawn at 72% of cell size in a light, normal-weight style. This matches the
     * Paint that missScaleX was measured with in init.
     */
    private fun applyMissText(tv: TextView, text: String) {
        tv.textScaleX = 1f
        val missSize = cellTextSizePx * 0.72f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, missSize)
        tv.text = text
        tv.setTextColor(colorMissText)
        tv.setTypeface(null, Typeface.NORMAL)
        tv.textScaleX = missScaleX
    }

    /**
     * This uses full cell size in bold with infoScaleX, the scale measured for three-digit values.
     */
    private fun applyInfoText(tv: TextView, text: String, color: Int) {
        tv.textScaleX = 1f
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSizePx)
        tv.text = text
        tv.setTextColor(color)
        tv.setTypeface(null, Typeface.BOLD)
        tv.textScaleX = infoScaleX
    }

    /**
     * Text is compressed only when it is wider than 85% of the column. For example, with a column
     * of 60, usable width 51 and text measuring 68, the scale becomes 0.75. The measurement uses a
     * default-typeface Paint at sizePx.
     */
    private fun fitText(tv: TextView, text: String, color: Int, sizePx: Float, columnWidthPx: Int) {
        tv.textScaleX = 1f
        tv.text = text
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        val p = Paint().apply { textSize = sizePx }
        val textW = p.measureText(text)
        val usable = columnWidthPx * 0.85f
        if (textW > usable && textW > 0f) {
            tv.textScaleX = usable / textW
        }
    }

    /**
     * Callers set the background themselves. This method only empties the text and resets scale
     * and weight so the cell can be reused for any style.
     */
    private fun clearCell(tv: TextView) {
        tv.text = ""
        tv.textScaleX = 1f
        tv.setTypeface(null, Typeface.NORMAL)
    }
}

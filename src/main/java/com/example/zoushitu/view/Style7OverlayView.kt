/*
 * Draws two trend lines over the SSQ grid. For each row it sums the red numbers, maps the sum to a
 * range cell for the red line and a tail cell for the blue line, and puts a dot at that cell's
 * centre. It then joins the dots down the rows. setData supplies the rows plus the row height and
 * issue-column width that fix the geometry, and onDraw splits the remaining width into W_TOTAL
 * equal cells.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import com.example.zoushitu.data.SSQItem

/**
 * 双色球样式7覆盖层：在数据区上方连接每期命中的和值区间格（红）与和尾格（蓝）。
 *
 * Sits over the RecyclerView in the same FrameLayout and has its height; row i of the data is the
 * i-th row of the frame. Columns follow the grid: issue column, then W_TOTAL equal cells (drawn 7,
 * sum 3, range 12, tail 10).
 */
class Style7OverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        /** 7 drawn + 3 sum + 12 ranges + 10 tails */
        const val W_TOTAL = 32
        /**
         * Column offsets counted from the first numbered cell: 7 drawn and 3 sum cells come before
         * the ranges, and 12 ranges come before the tails.
         */
        private const val RANGE_COL = 10
        private const val TAIL_COL = 22

        /** 21–49, 50–59 … 140–149, 150–183: every red sum (21..183) falls in one of 12. */
        fun sumToRangeIndex(sum: Int): Int = ((sum - 40) / 10).coerceIn(0, 11)

        fun sumToTail(sum: Int): Int = sum % 10

        /**
         * Matches sumToRangeIndex, whose integer division truncates toward zero: 21 gives -1,
         * clamped to 0; 49 gives 0; 50 gives 1; 149 gives 10; 150 to 183 clamp to 11.
         */
        fun rangeOf(index: Int): IntRange = when (index) {
            0 -> 21..49
            11 -> 150..183
            else -> (40 + index * 10)..(49 + index * 10)
        }

        fun rangeLabel(index: Int): String = rangeOf(index).let { "${it.first}\n${it.last}" }
    }

    private var data: List<SSQItem> = emptyList()
    private var rowHeightPx = 0
    private var issueColumnWidthPx = 0

    private val rangePaint = linePaint(Color.parseColor("#D32F2F"))
    private val tailPaint = linePaint(Color.parseColor("#1976D2"))

    init {
        setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(false)
        // Not clickable or focusable, so touches and D-pad focus go to the list beneath it.
        isClickable = false
        isFocusable = false
    }

    private fun linePaint(c: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = c
        strokeWidth = 1.5f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    fun setData(data: List<SSQItem>, rowHeightPx: Int, issueColumnWidthPx: Int) {
        this.data = data
        this.rowHeightPx = rowHeightPx
        this.issueColumnWidthPx = issueColumnWidthPx
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (data.size < 2 || rowHeightPx <= 0) return
        // With width 1000 and an issue column of 200, cellW is 25. A sum of 105 is range 6, column
        // 16, at x 612.5, and its tail 5 is column 27, at x 887.5.
        val cellW = (width - issueColumnWidthPx) / W_TOTAL.toFloat()
        if (cellW <= 0f) return
        drawTrend(canvas, rangePaint, cellW) { RANGE_COL + sumToRangeIndex(it) }
        drawTrend(canvas, tailPaint, cellW) { TAIL_COL + sumToTail(it) }
    }

    private fun drawTrend(canvas: Canvas, paint: Paint, cellW: Float, colOfSum: (Int) -> Int) {
        val path = Path()
        data.forEachIndexed { i, item ->
            val x = issueColumnWidthPx + (colOfSum(item.red.sum()) + 0.5f) * cellW
            val y = (i + 0.5f) * rowHeightPx
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            // The paint is also used for the path stroke, so its style is switched to fill for
            // each dot and back to stroke for the line.
            paint.style = Paint.Style.FILL
            canvas.drawCircle(x, y, 2f, paint)
        }
        paint.style = Paint.Style.STROKE
        canvas.drawPath(path, paint)
    }
}

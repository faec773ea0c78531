/*
 * Overlays two trend lines on the visible rows of a RecyclerView: one through the cell matching
 * each row's sum, and one through the cell matching its sum tail. Each line method walks the
 * list's children and maps each row to its data item by adapter position. It picks the cell at
 * that value's child index, converts the cell's center into this view's coordinates and passes the
 * points to drawPointsPath. Both line methods share one pair of paints, so each sets color and
 * alpha immediately before collecting its points. setData triggers a redraw but setRecyclerView
 * does not, and nothing is drawn until both have been set.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.PlData

class PlLine3Style4View @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var data: List<PlData> = emptyList()
    private var recyclerView: RecyclerView? = null
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1.5f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    /**
     * Index 0 colors the sum line, and index 1 colors the sum-tail line.
     */
    private val lineColors = arrayOf(
        Color.parseColor("#FF6D00"),
        Color.parseColor("#00796B")
    )
    /**
     * Refreshed at the start of every onDraw; getCellCenterInLineView subtracts it from each
     * cell's window position.
     */
    private val selfLocationInWindow = IntArray(2)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setData(newData: List<PlData>) {
        this.data = newData
        invalidate()
    }

    fun setRecyclerView(rv: RecyclerView) { this.recyclerView = rv }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        // Empty data, or a list with no laid-out children, leaves the overlay blank.
        if (data.isEmpty() || rv.childCount == 0) return
        getLocationInWindow(selfLocationInWindow)
        drawSumTrendLine(canvas, rv)
        drawSumTailTrendLine(canvas, rv)
    }

    private fun drawSumTrendLine(canvas: Canvas, rv: RecyclerView) {
        val color = lineColors[0]
        linePaint.color = color
        // Alpha must follow the color assignment, since setting the color overwrites alpha with
        // the color's own value.
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val rowView = rv.getChildAt(i) ?: continue
            if (rowView.visibility != View.VISIBLE) continue
            val rowPosition = rv.getChildAdapterPosition(rowView)
            // Rows without an adapter position (-1) or beyond the data list are left out of the
            // line.
            if (rowPosition < 0 || rowPosition >= data.size) continue
            val sumLayout = rowView.findViewById<LinearLayout>(R.id.layoutSumTrend) ?: continue
            val sum = data[rowPosition].pl3Sum
            // Clamps the sum to child indexes 0–27, so a sum of 30 lands on index 27 and a
            // negative sum lands on index 0. A layout with fewer children still returns null from
            // getChildAt, and the row is skipped.
            val digit = sum.coerceIn(0, 27)
            val cell = sumLayout.getChildAt(digit) ?: continue
            val point = getCellCenterInLineView(cell) ?: continue
            points.add(point)
        }
        drawPointsPath(canvas, points)
    }

    private fun drawSumTailTrendLine(canvas: Canvas, rv: RecyclerView) {
        val color = lineColors[1]
        linePaint.color = color
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val rowView = rv.getChildAt(i) ?: continue
            if (rowView.visibility != View.VISIBLE) continue
            val rowPosition = rv.getChildAdapterPosition(rowView)
            if (rowPosition < 0 || rowPosition >= data.size) continue
            val layout = rowView.findViewById<LinearLayout>(R.id.layoutSumTailTrend) ?: continue
            val digit = data[rowPosition].pl3SumTail
            // No clamp here; a tail value with no matching child makes getChildAt return null, and
            // that row is skipped.
            val cell = layout.getChildAt(digit) ?: continue
            val point = getCellCenterInLineView(cell) ?: continue
            points.add(point)
        }
        drawPointsPath(canvas, points)
    }

    private fun drawPointsPath(canvas: Canvas, points: List<PointF>) {
        // With fewer than two points, neither the line nor the dots are drawn.
        if (points.size < 2) return
        val path = Path().apply {
            moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) {
                lineTo(points[i].x, points[i].y)
            }
        }
        canvas.drawPath(path, linePaint)
        // Dots come last so they sit above the line; the radius is in pixels.
        val dotRadius = 2.5f
        for (pt in points) {
            canvas.drawCircle(pt.x, pt.y, dotRadius, dotPaint)
        }
    }

    // Cell center in this view's coordinates, or null if the cell is unlaid-out or outside this view
    private fun getCellCenterInLineView(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLocation = IntArray(2)
        cell.getLocationInWindow(cellLocation)
        // Example: a cell at window x 300 with width 40, and this view at window x 100, gives cx =
        // 300 − 100 + 20 = 220. A result outside 0..width or 0..height is rejected.
        val cx = (cellLocation[0] - selfLocationInWindow[0] + cell.width / 2).toFloat()
        val cy = (cellLocation[1] - selfLocationInWindow[1] + cell.height / 2).toFloat()
        if (cx < 0 || cx > width || cy < 0 || cy > height) return null
        return PointF(cx, cy)
    }
}

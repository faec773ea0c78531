/*
 * Draws three colored polylines over a RecyclerView, one per digit position, each passing through
 * the cell of every visible row that matches that row's digit at that position. onDraw reads this
 * view's window location, then runs drawPositionLine for positions 0, 1 and 2 in turn, reusing one
 * line paint and one dot paint that are recolored on each call. Points are joined in the list's
 * child order. A line is drawn only when at least two rows yield a point.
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

class PlLine3View @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var data: List<PlData> = emptyList()
    private var recyclerView: RecyclerView? = null
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1.0f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    /**
     * One color per position index 0–2, looked up by drawPositionLine.
     */
    private val positionColors = arrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"),
        Color.parseColor("#7B1FA2")
    )
    /**
     * Refreshed in each onDraw before any cell is mapped into this view's coordinates.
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
        if (data.isEmpty() || rv.childCount == 0) return
        getLocationInWindow(selfLocationInWindow)
        for (i in 0 until 3) { drawPositionLine(canvas, rv, i) }
    }

    private fun drawPositionLine(canvas: Canvas, rv: RecyclerView, posIndex: Int) {
        val color = positionColors[posIndex]
        linePaint.color = color
        // Set after color, because assigning a color resets alpha to the color's own value.
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()
        for (i in 0 until rv.childCount) {
            val rowView = rv.getChildAt(i) ?: continue
            if (rowView.visibility != View.VISIBLE) continue
            val rowPosition = rv.getChildAdapterPosition(rowView)
            // Skips rows with adapter position -1 or past the data list, keeping data[rowPosition]
            // in range.
            if (rowPosition < 0 || rowPosition >= data.size) continue
            // posIndex selects the layout, and pl3Numbers[posIndex] then selects its child. For
            // example, posIndex 1 with digit 4 gives the fifth child of layoutShi.
            val posLayout = rowView.findViewById<LinearLayout>(when(posIndex) { 0 -> R.id.layoutBai; 1 -> R.id.layoutShi; else -> R.id.layoutGe })?: continue
            val digit = data[rowPosition].pl3Numbers[posIndex]
            val cell = posLayout.getChildAt(digit) ?: continue
            val point = getCellCenterInLineView(cell) ?: continue
            points.add(point)
        }

        // A single point is dropped entirely, including its dot.
        if (points.size >= 2) {
            val path = Path().apply {
                moveTo(points[0].x, points[0].y)
                
                for (j in 1 until points.size) {
                    lineTo(points[j].x, points[j].y)
                }
            }
            canvas.drawPath(path, linePaint)
            val dotRadius = 2.5f
            // Dots are drawn after the path so they overlay it.
            for (pt in points) {
                canvas.drawCircle(pt.x, pt.y, dotRadius, dotPaint)
            }
        }
    }

    // Cell center in this view's coordinates, or null if the cell is unlaid-out or outside this view
    private fun getCellCenterInLineView(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLocation = IntArray(2)
        cell.getLocationInWindow(cellLocation)
        // Example: a cell at window y 520 with height 30, and this view at window y 480, gives cy
        // = 520 − 480 + 15 = 55.
        val cx = (cellLocation[0] - selfLocationInWindow[0] + cell.width / 2).toFloat()
        val cy = (cellLocation[1] - selfLocationInWindow[1] + cell.height / 2).toFloat()
        if (cx < 0 || cx > width || cy < 0 || cy > height) return null
        return PointF(cx, cy)
    }
}

/*
 * Draws one polyline over a RecyclerView, linking the cell of each visible row's first blue number
 * in the blue zone. setRecyclerView and setData supply the rows and the items, and setData
 * requests a redraw. onDraw stores this view's window position in selfLoc. It then walks the
 * RecyclerView's children in order and converts each hit cell's center into local coordinates with
 * getCellCenter. Finally it strokes the path and a dot at every point. The paints keep a fixed
 * colour, and only their alpha is set while drawing.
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
import com.example.zoushitu.data.SSQItem

/**
 * 双色球折线图：连接蓝球区域（01-16）中命中的格子，
 * 只有单一蓝色走势。
 */
class SSQBlueLineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<SSQItem> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1976D2") // 蓝球走势线设为深蓝色
        strokeWidth = 0.8f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1976D2")
        style = Paint.Style.FILL
    }

    /**
     * Holds this view's window position, refreshed each onDraw before getCellCenter reads it.
     */
    private val selfLoc = IntArray(2)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // Keeps onDraw running for this transparent overlay.
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        recyclerView = rv
    }

    fun setData(newData: List<SSQItem>) {
        data = newData
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        // There is nothing to join without data or laid-out rows.
        if (data.isEmpty() || rv.childCount == 0) return

        getLocationInWindow(selfLoc)

        val points = mutableListOf<PointF>()

        for (i in 0 until rv.childCount) {
            val rowView = rv.getChildAt(i) ?: continue
            if (rowView.visibility != View.VISIBLE) continue

            val rowPos = rv.getChildAdapterPosition(rowView)
            // Skips rows with no adapter position and positions beyond the current list.
            if (rowPos < 0 || rowPos >= data.size) continue

            val item = data[rowPos]
            val blueLayout = rowView.findViewById<LinearLayout>(R.id.layoutBlueZone) ?: continue
            // Only the first blue number is used, and rows with an empty blue list are skipped.
            val blueNum = item.blue.firstOrNull() ?: continue
            // Numbers outside 1..16 have no cell and are skipped rather than indexed.
            if (blueNum !in 1..16) continue

            // 布局中 layoutBlueZone 对应 01,02.../16
            val cellIndex = blueNum - 1
            val cell = blueLayout.getChildAt(cellIndex) ?: continue
            val pt = getCellCenter(cell) ?: continue
            points.add(pt)
        }

        // One point cannot form a line, so no line or dots are drawn.
        if (points.size < 2) return

        linePaint.alpha = 200
        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (j in 1 until points.size) {
            path.lineTo(points[j].x, points[j].y)
        }
        canvas.drawPath(path, linePaint)

        dotPaint.alpha = 230
        val r = 2f
        for (pt in points) {
            canvas.drawCircle(pt.x, pt.y, r, dotPaint)
        }
    }

    private fun getCellCenter(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val loc = IntArray(2)
        cell.getLocationInWindow(loc)
        // Subtracting this view's window position from the cell's gives local coordinates. The
        // half size is divided as an integer before it is converted to a float.
        val x = ((loc[0] - selfLoc[0]) + cell.width / 2).toFloat()
        val y = ((loc[1] - selfLoc[1]) + cell.height / 2).toFloat()
        // Points outside this view are dropped, and the line joins the remaining ones directly.
        if (x < 0 || x > width || y < 0 || y > height) return null
        return PointF(x, y)
    }
}

/*
 * Overlay view that draws one coloured polyline for each of the seven positions across the rows
 * currently attached to a RecyclerView. setRecyclerView and setData must both be called before
 * anything is drawn. Each onDraw records this view's window location, and every point is measured
 * against it. For each position, the cell whose child index equals that row's number is located,
 * and the cell centres are joined and marked with dots. The two Paint objects are shared and
 * recoloured for each position.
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
import com.example.zoushitu.data.QxcData

/**
 * 七星彩走势连线视图
 *
 * 给每个位置（七星-1~七星-7）画独立的彩色折线
 * 位置N的第1行中奖号码圆点 → 位置N的第2行中奖号码圆点 → ...
 * 每条线使用该位置的配色，方便区分
 */
class QxcLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "QxcLineView"
    }

    private var recyclerView: RecyclerView? = null
    private var data: List<QxcData> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 0.8f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    // 每个位置的线条配色
    private val positionColors = arrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"),
        Color.parseColor("#388E3C"),
        Color.parseColor("#F57C00"),
        Color.parseColor("#7B1FA2"),
        Color.parseColor("#E91E63"),
        Color.parseColor("#FF6F00")
    )

    // 位置对应的layout ID
    private val layoutIds = intArrayOf(
        R.id.layout1,
        R.id.layout2,
        R.id.layout3,
        R.id.layout4,
        R.id.layout5,
        R.id.layout6,
        R.id.layout7
    )

    /**
     * Refreshed at the start of every onDraw and read by getCellCenterInLineView, so centres are
     * only correct within that draw pass.
     */
    private val selfLocationInWindow = IntArray(2)

    init {
        // A transparent background and setWillNotDraw(false) keep onDraw running while showing the
        // content underneath; not being clickable lets touches go past this view.
        setBackgroundColor(0)
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        recyclerView = rv
    }

    fun setData(newData: List<QxcData>) {
        data = newData
        // Only setData requests a redraw here; a new RecyclerView is picked up on the next draw
        // pass.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return

        getLocationInWindow(selfLocationInWindow)

        for (posIndex in 0 until 7) {
            drawPositionLine(canvas, rv, posIndex)
        }
    }

    private fun drawPositionLine(canvas: Canvas, rv: RecyclerView, posIndex: Int) {
        val color = positionColors[posIndex]
        // Alpha is set after color because assigning a color replaces its alpha as well.
        linePaint.color = color
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()

        // Points are collected in the RecyclerView's child order, not sorted by adapter position.
        for (i in 0 until rv.childCount) {
            val rowView = rv.getChildAt(i) ?: continue
            if (rowView.visibility != VISIBLE) continue

            val rowPosition = rv.getChildAdapterPosition(rowView)
            // Rows without a valid adapter position, or beyond the data list, add no point.
            if (rowPosition < 0 || rowPosition >= data.size) continue

            val positionLayout = rowView.findViewById<LinearLayout>(layoutIds[posIndex]) ?: continue

            // 中奖号码直接对应列下标
            val hitDigit = data[rowPosition].numbers[posIndex].toInt()

            // getChildAt returns null for an index outside the layout's children, so such rows are
            // skipped.
            val targetCell = positionLayout.getChildAt(hitDigit) ?: continue
            val point = getCellCenterInLineView(targetCell)
            if (point != null) points.add(point)
        }

        // A single point cannot form a line, so neither the line nor its dot is drawn.
        if (points.size < 2) return

        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (j in 1 until points.size) {
            path.lineTo(points[j].x, points[j].y)
        }
        canvas.drawPath(path, linePaint)

        // 画圆点
        val dotRadius = 1.5f
        for (point in points) {
            canvas.drawCircle(point.x, point.y, dotRadius, dotPaint)
        }
    }

    private fun getCellCenterInLineView(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null

        val cellLoc = IntArray(2)
        cell.getLocationInWindow(cellLoc)

        // Integer arithmetic comes first: a cell at window x 300, this view at x 100 and width 41
        // gives 300 - 100 + 20 = 220.
        val cx = (cellLoc[0] - selfLocationInWindow[0] + cell.width / 2).toFloat()
        val cy = (cellLoc[1] - selfLocationInWindow[1] + cell.height / 2).toFloat()

        // Centres outside this view are dropped, so the path joins the remaining points directly.
        if (cx < 0 || cx > width || cy < 0 || cy > height) return null
        return PointF(cx, cy)
    }
}

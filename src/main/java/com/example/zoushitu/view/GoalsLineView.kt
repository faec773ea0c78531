/*
 * Draws seven polylines over a RecyclerView's visible rows, one per index of each row's goals
 * list, each passing through the cell whose index equals that goal count. onDraw records this
 * view's window position in selfLocWin, then drawMatchLine gathers one point per row for the given
 * index and joins them in child order, with a dot at each point.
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
import com.example.zoushitu.data.GoalsData

/**
 * 进球走势线覆盖层
 *
 * 共 7 条走势线，每条颜色不同，按进球值逐期连线
 */
class GoalsLineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<GoalsData> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 0.9f; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    // 7条走势线颜色
    private val matchColors = arrayOf(
        Color.parseColor("#D32F2F"),  // 0：红
        Color.parseColor("#1976D2"),  // 1：蓝
        Color.parseColor("#388E3C"),  // 2：绿
        Color.parseColor("#F57C00"),  // 3：橙
        Color.parseColor("#7B1FA2"),  // 4：紫
        Color.parseColor("#E91E63"),  // 5：粉
        Color.parseColor("#FF6F00")   // 6：深橙
    )

    // 每条走势线对应的 layout id（0→layout1 … 6→layout7），进球值为其中的格子下标
    private val layoutIds = intArrayOf(
        R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4,
        R.id.layout5, R.id.layout6, R.id.layout7
    )

    /**
     * Filled at the start of each onDraw and read by cellCenterInLineView, so that helper gives
     * correct results only during a draw.
     */
    private val selfLocWin = IntArray(2)

    init {
        // Transparent and neither clickable nor focusable, so the rows stay visible and touches
        // are not consumed here.
        setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(false)
        isClickable = false; isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) { recyclerView = rv }
    fun setData(newData: List<GoalsData>) { data = newData; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return
        getLocationInWindow(selfLocWin)

        // col picks the color, the layout and the goals index together, so matchColors, layoutIds
        // and goals line up by position.
        for (col in 0..6) drawMatchLine(canvas, rv, col)
    }

    // ═══════════════════════════════════════════
    // 按期画进球走势线
    // ═══════════════════════════════════════════
    private fun drawMatchLine(canvas: Canvas, rv: RecyclerView, matchIdx: Int) {
        val color = matchColors[matchIdx]
        // The paints are shared by all seven lines; alpha follows color because setting the color
        // replaces the alpha.
        linePaint.color = color; linePaint.alpha = 200
        dotPaint.color = color; dotPaint.alpha = 230

        val pts = ArrayList<PointF>()
        for (vi in 0 until rv.childCount) {
            val child = rv.getChildAt(vi) ?: continue
            if (child.visibility != View.VISIBLE) continue
            val pos = rv.getChildAdapterPosition(child)
            if (pos < 0 || pos >= data.size) continue
            // Rows with fewer goals than matchIdx + 1 contribute no point to this line.
            val goalVal = data[pos].goals.getOrNull(matchIdx) ?: continue
            val layout = child.findViewById<LinearLayout>(layoutIds[matchIdx]) ?: continue
            // The goal count is the cell index, so 3 goals selects the fourth cell; a count
            // outside the layout's children yields null and skips the row.
            val cell = layout.getChildAt(goalVal) ?: continue
            pts.add(cellCenterInLineView(cell) ?: continue)
        }

        // A line needs two points; with only one row nothing is drawn.
        if (pts.size < 2) return
        val path = Path().apply {
            moveTo(pts[0].x, pts[0].y)
            for (i in 1 until pts.size) lineTo(pts[i].x, pts[i].y)
        }
        canvas.drawPath(path, linePaint)
        val dotR = 1.6f
        for (pt in pts) canvas.drawCircle(pt.x, pt.y, dotR, dotPaint)
    }

    // ═══════════════════════════════════════════
    // 坐标工具
    // ═══════════════════════════════════════════
    private fun cellCenterInLineView(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val loc = IntArray(2)
        cell.getLocationInWindow(loc)
        val cx = (loc[0] - selfLocWin[0] + cell.width / 2).toFloat()
        val cy = (loc[1] - selfLocWin[1] + cell.height / 2).toFloat()
        // Centers outside this view are dropped, so a row partly scrolled out joins the line only
        // if its cell center is still inside.
        if (cx < 0 || cx > width.toFloat() || cy < 0 || cy > height.toFloat()) return null
        return PointF(cx, cy)
    }
}

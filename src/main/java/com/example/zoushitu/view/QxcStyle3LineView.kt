/*
 * Draws two trend polylines over a RecyclerView, joining the grid cell that each visible row's
 * draw hits: the last digit of the sum of the first six numbers, and the seventh number. The host
 * must call setRecyclerView and setData before anything is drawn. onDraw stores this view's window
 * position first, then runs drawTrendLine once per trend. drawTrendLine turns each hit cell's
 * window position into local coordinates and strokes a path with a dot at each point. Both trends
 * share the two Paint objects.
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

class QxcStyle3LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "QxcStyle3LineView"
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

    // 两个走势的颜色
    // 走势 1: 和尾 -> Pink (#E91E63)
    // 走势 2: 第 7 位号码 -> Deep Orange (#FF6F00)
    private val trendColors = arrayOf(
        Color.parseColor("#E91E63"),
        Color.parseColor("#FF6F00")
    )
    
    // 两个走势所在的 LinearLayout
    private val trendLayoutIds = intArrayOf(
        R.id.layoutHeweiTrend,
        R.id.layoutBackTrend
    )

    // 本 View 在窗口中的位置，用于把格子的窗口坐标转换为本 View 内的坐标
    private val selfLocationInWindow = IntArray(2)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // Keeps onDraw enabled so the lines are painted even though this view has no content of
        // its own.
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        this.recyclerView = rv
    }

    fun setData(newData: List<QxcData>) {
        this.data = newData
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: run {
            return
        }
        // Nothing can be drawn until both data and laid-out rows exist.
        if (data.isEmpty() || rv.childCount == 0) {
            return
        }

        // 获取本 View 在窗口中的位置
        getLocationInWindow(selfLocationInWindow)

        for (t in trendColors.indices) {
            drawTrendLine(canvas, rv, t)
        }
    }

    private fun drawTrendLine(canvas: Canvas, rv: RecyclerView, trendIdx: Int) {
        val color = trendColors[trendIdx]
        linePaint.color = color
        // Alpha is set after color because assigning a color also replaces its alpha channel. Both
        // paints are reset here because the trends share them.
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()

        // 只处理可见且对应有效数据位置的行
        for (i in 0 until rv.childCount) {
            // Points are collected in the RecyclerView's child order, so the line runs through the
            // rows in that order.
            val rowView = rv.getChildAt(i) ?: continue
            if (rowView.visibility != View.VISIBLE) continue

            val rowPosition = rv.getChildAdapterPosition(rowView)
            // Skips rows without a valid adapter position, such as rows being removed, and
            // positions past the end of the current data list.
            if (rowPosition < 0 || rowPosition >= data.size) continue

            val layoutId = trendLayoutIds[trendIdx]
            val posLayout = rowView.findViewById<LinearLayout>(layoutId) ?: continue

            // 开奖号码转换为列索引 0-9
            val hitDigit = getHitDigit(data[rowPosition], trendIdx)

            // getChildAt returns null for an index outside the layout's children, so a -1 or an
            // out-of-range digit skips the row.
            val cell = posLayout.getChildAt(hitDigit) ?: continue
            val center = getCellCenterInLineView(cell) ?: continue
            points.add(center)
        }

        // A single point cannot form a line, so in that case no dots are drawn either.
        if (points.size < 2) return

        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (j in 1 until points.size) {
            path.lineTo(points[j].x, points[j].y)
        }
        canvas.drawPath(path, linePaint)

        val dotRadius = 1.5f
        for (pt in points) {
            canvas.drawCircle(pt.x, pt.y, dotRadius, dotPaint)
        }
    }

    private fun getHitDigit(item: QxcData, trendIdx: Int): Int {
        return when (trendIdx) {
            // 走势 1: 和尾 = 前 6 位之和 % 10
            0 -> item.numbers.take(6).sum() % 10
            
            // 走势 2: 第 7 位号码
            1 -> item.numbers[6]
            
            else -> -1
        }
    }

    /**
     * 返回 cell 在 LineView 内部的中心坐标；
     * 坐标变换只需减去 LineView 自身在窗口中的 X、Y 偏移。
     */
    private fun getCellCenterInLineView(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLoc = IntArray(2)
        cell.getLocationInWindow(cellLoc)
        // Both positions are in window coordinates, so their difference is the cell's offset
        // inside this view. For example, a 40x30 cell at (120,300) with this view at (20,100)
        // gives the center (120,215).
        val relX = ((cellLoc[0] - selfLocationInWindow[0]) + cell.width / 2).toFloat()
        val relY = ((cellLoc[1] - selfLocationInWindow[1]) + cell.height / 2).toFloat()
        // 只剔除落在本 View 范围之外的点
        if (relX < 0 || relX > width || relY < 0 || relY > height) return null
        return PointF(relX, relY)
    }
}

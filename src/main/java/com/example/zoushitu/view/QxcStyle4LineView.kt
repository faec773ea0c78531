/*
 * Draws two trend polylines over a RecyclerView: the last digit of the sum of each row's first six
 * numbers, and that sum mapped to a column by QxcStyle4Adapter.sumToColumnIndex. setRecyclerView
 * and setData must both be called first, and setData requests a redraw. onDraw records this view's
 * window offset, then drawTrendLine runs per trend. It finds each visible row's hit cell, converts
 * the cell's center into local coordinates and draws a path plus dots. The shared paints are
 * recoloured for each trend.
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
import com.example.zoushitu.adapter.QxcStyle4Adapter
import com.example.zoushitu.data.QxcData

/**
 * 风格4专属折线图：
 * - 走势1（和尾）粉色折线
 * - 走势2（和值）蓝绿色折线
 *
 * 和值的列索引由 QxcStyle4Adapter.sumToColumnIndex 计算。
 */
class QxcStyle4LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "QxcStyle4LineView"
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
    private val trendColors = arrayOf(
        Color.parseColor("#E91E63"),
        Color.parseColor("#00796B")
    )
    // 两个走势所在 LinearLayout 的 ID
    private val trendLayoutIds = intArrayOf(
        R.id.layoutHeweiTrend,  // 和尾
        R.id.layoutSumTrend     // 和值
    )

    /**
     * Written at the start of each onDraw and read by getCellCenterInLineView to turn window
     * coordinates into local ones.
     */
    private val selfLocationInWindow = IntArray(2)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // Keeps onDraw enabled, since this overlay draws only lines.
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        recyclerView = rv
    }

    fun setData(newData: List<QxcData>) {
        data = newData
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        // With no data or no laid-out rows there is nothing to connect.
        if (data.isEmpty() || rv.childCount == 0) return

        getLocationInWindow(selfLocationInWindow)

        for (t in trendColors.indices) {
            drawTrendLine(canvas, rv, t)
        }
    }

    private fun drawTrendLine(canvas: Canvas, rv: RecyclerView, trendIdx: Int) {
        val color = trendColors[trendIdx]
        linePaint.color = color
        // Set after color because setting the color also overwrites alpha.
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()

        for (i in 0 until rv.childCount) {
            val rowView = rv.getChildAt(i) ?: continue
            if (rowView.visibility != View.VISIBLE) continue

            val rowPosition = rv.getChildAdapterPosition(rowView)
            // Rows without a valid adapter position or beyond the data list are skipped.
            if (rowPosition < 0 || rowPosition >= data.size) continue

            val posLayout = rowView.findViewById<LinearLayout>(trendLayoutIds[trendIdx]) ?: continue
            val hitCol = getHitColumn(data[rowPosition], trendIdx)
            // Drops rows whose column falls outside the layout, including the -1 returned for an
            // unknown trend index.
            if (hitCol < 0 || hitCol >= posLayout.childCount) continue

            val cell = posLayout.getChildAt(hitCol) ?: continue
            val center = getCellCenterInLineView(cell) ?: continue
            points.add(center)
        }

        // At least two points are needed, otherwise neither the line nor any dots are drawn.
        if (points.size < 2) return

        // 用 Path 一次性绘制整条折线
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

    /**
     * 计算开奖号码在对应走势中命中的列索引。
     */
    private fun getHitColumn(item: QxcData, trendIdx: Int): Int {
        // The sum is computed once and shared by both trends. For example, 2,7,4,9,0,6 gives 28,
        // so trend 0 hits column 8 and trend 1 uses the adapter's column for 28.
        val sum = item.numbers.take(6).sum()
        return when (trendIdx) {
            0 -> sum % 10                                           // 和尾
            1 -> QxcStyle4Adapter.sumToColumnIndex(sum)             // 和值
            else -> -1
        }
    }

    private fun getCellCenterInLineView(cell: View): PointF? {
        // Cells with zero size are not laid out yet and yield no point.
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLoc = IntArray(2)
        cell.getLocationInWindow(cellLoc)
        val relX = ((cellLoc[0] - selfLocationInWindow[0]) + cell.width / 2).toFloat()
        val relY = ((cellLoc[1] - selfLocationInWindow[1]) + cell.height / 2).toFloat()
        // Centers outside this view's bounds are dropped, so the line joins only the remaining
        // points.
        if (relX < 0 || relX > width || relY < 0 || relY > height) return null
        return PointF(relX, relY)
    }
}

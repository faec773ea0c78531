/*
 * Paints per-position tracking polylines, one for each of three digit positions, on a transparent
 * view placed over a RecyclerView. Drawing starts only after setRecyclerView and a non-empty
 * setData. onDraw stores this view's window position. For each position, drawPositionLine then
 * gathers, from every visible row, the center of the cell indexed by that row's digit, converting
 * it through getCellCenter, and strokes a path through the centers with dots on them. Only setData
 * invalidates within this class, so scrolling needs an outside redraw request.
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
import com.example.zoushitu.data.FC3DItem

/**
 * 追踪线显示视图
 * 
 * 功能：
 * 1. 在RecyclerView上绘制追踪线
 * 2. 连接每一行同一位置开出数字所在的单元格
 * 3. 使用红、蓝、紫三种颜色区分百位、十位、个位的追踪线
 */
class FC3DStyle4LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    
    /**
     * This list is indexed with adapter positions of the rows.
     */
    private var data: List<FC3DItem> = emptyList()
    
    /**
     * This paint and dotPaint are shared across the three positions and recolored for each.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    
    private val lineColors = intArrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"),
        Color.parseColor("#7B1FA2")
    )
    
    private val lineLayoutIds = intArrayOf(R.id.layout1, R.id.layout2, R.id.layout3) 

    fun setRecyclerView(rv: RecyclerView) {
        recyclerView = rv
    }

    init {
        setBackgroundColor(0)
        // This lets onDraw run for this view even though it paints no background.
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    /** 设置新数据后触发重绘 */
    fun setData(newData: List<FC3DItem>) {
        data = newData
        invalidate()
    }

    /**
     * This is written once per onDraw and read by getCellCenter for every cell, so it must be
     * filled first.
     */
    private val selfLoc = IntArray(2)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return
        
        getLocationInWindow(selfLoc)
        
        for (i in 0..2) {
            drawPositionLine(canvas, rv, i)
        }
    }

    private fun drawPositionLine(canvas: Canvas, rv: RecyclerView, posIndex: Int) {
        val color = lineColors[posIndex]
        linePaint.color = color
        // Alpha is set after color because assigning color replaces alpha too.
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230
        
        val points = mutableListOf<PointF>()

        for (i in 0 until rv.childCount) {
            val rowView = rv.getChildAt(i) ?: continue
            if (rowView.visibility != View.VISIBLE) continue
            // Rows with no adapter position (-1) or beyond data's end are ignored.
            val rowPos = rv.getChildAdapterPosition(rowView)
            if (rowPos < 0 || rowPos >= data.size) continue
            
            val posLayout = rowView.findViewById<LinearLayout>(lineLayoutIds[posIndex]) ?: continue
            val hitDigit = data[rowPos].nums.getOrNull(posIndex) ?: continue
            // The digit selects the cell by child index: digit 5, for example, is the sixth child
            // of the layout.
            if (hitDigit !in 0..9) continue
            
            val cell = posLayout.getChildAt(hitDigit) ?: continue
            val pt = getCellCenter(cell) ?: continue
            points.add(pt)
        }

        // With fewer than two points, nothing is drawn, dots included.
        if (points.size < 2) return

        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }
        canvas.drawPath(path, linePaint)

        val pointRadius = 1.5f
        points.forEach { pt ->
            canvas.drawCircle(pt.x, pt.y, pointRadius, dotPaint)
        }
    }

    private fun getCellCenter(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        
        val loc = IntArray(2)
        cell.getLocationInWindow(loc)
        
        // For example, a cell at window (80, 500) that is 30 wide and 20 high, with this view at
        // (0, 420), gives (95, 90).
        val cx = (loc[0] - selfLoc[0] + cell.width / 2).toFloat()
        val cy = (loc[1] - selfLoc[1] + cell.height / 2).toFloat()
        
        // A point outside this view is dropped, and the path joins the points that remain.
        if (cx < 0 || cx > width || cy < 0 || cy > height) return null
        return PointF(cx, cy)
    }
}

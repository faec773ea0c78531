/*
 * Paints three tracking polylines, one per digit position, on a transparent overlay above a
 * RecyclerView. Nothing is drawn until setRecyclerView has been called and setData has supplied a
 * non-empty list. onDraw records this view's window position in selfLoc. For each position,
 * drawPositionLine then takes every visible row, picks the cell whose child index equals that
 * row's digit, and converts the cell's center into local coordinates through getCellCenter. The
 * centers are joined by a path and marked with dots. Within this class only setData calls
 * invalidate, so a redraw after scrolling must be requested from outside.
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
class FC3DLineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    /**
     * This is indexed by adapter position, so it must line up with the adapter's items.
     */
    private var data: List<FC3DItem> = emptyList()
    
    /**
     * This paint and dotPaint are shared by all three lines and are recolored at the start of each
     * drawPositionLine call.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1f  // 1像素细线
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    
    // 定义颜色，绘制时再赋予透明度
    private val lineColors = intArrayOf(
        Color.parseColor("#D32F2F"),  // 百位：深红
        Color.parseColor("#1976D2"),  // 十位：深蓝
        Color.parseColor("#7B1FA2")   // 个位：深紫
    )
    
    // 对应的数字布局ID
    private val lineLayoutIds = intArrayOf(R.id.layout1, R.id.layout2, R.id.layout3) 

    fun setRecyclerView(rv: RecyclerView) {
        recyclerView = rv
    }

    init {
        setBackgroundColor(0)
        // Without this, a View that has a background-free draw path may skip onDraw, and no lines
        // would appear.
        setWillNotDraw(false)
        // The overlay does not take clicks or focus, so it stays a drawing-only layer.
        isClickable = false
        isFocusable = false
    }
    
    /**
     * 设置追踪线数据
     * 
     * @param newData 要设置的数据列表
     */
    fun setData(newData: List<FC3DItem>) {
        data = newData
        invalidate()
    }

    /**
     * This is reused on every frame. onDraw fills it before any call to getCellCenter, which
     * subtracts it from cell positions.
     */
    private val selfLoc = IntArray(2)

    /**
     * 绘制追踪线
     * 
     * @param canvas 画布对象
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return
        
        // 获取自身在窗口中的位置
        getLocationInWindow(selfLoc)
        
        // 绘制百位、十位、个位三条追踪线
        for (i in 0..2) {
            drawPositionLine(canvas, rv, i)
        }
    }

    /**
     * 绘制指定位置的追踪线
     * 
     * @param canvas 画布对象
     * @param rv RecyclerView对象
     * @param posIndex 位置索引（0-百位，1-十位，2-个位）
     */
    private fun drawPositionLine(canvas: Canvas, rv: RecyclerView, posIndex: Int) {
        val color = lineColors[posIndex]
        // Setting the color also replaces the alpha, so the alpha is applied afterwards or it
        // would be lost.
        linePaint.color = color
        // 设置半透明效果，所有追踪线保持相同的透明度
        val alpha = 200  // 统一的透明度，约78%不透明
        linePaint.alpha = alpha
        dotPaint.color = color
        dotPaint.alpha = 230  // 圆点稍深，但依然保持半透明
        
        val points = mutableListOf<PointF>()

        // 收集所有可见区域块的中心坐标
        for (i in 0 until rv.childCount) {
            val rowView = rv.getChildAt(i) ?: continue
            if (rowView.visibility != View.VISIBLE) continue
            // This can be -1 while the adapter is changing, and data may be shorter than the
            // adapter; such rows are skipped.
            val rowPos = rv.getChildAdapterPosition(rowView)
            if (rowPos < 0 || rowPos >= data.size) continue
            
            val posLayout = rowView.findViewById<LinearLayout>(lineLayoutIds[posIndex]) ?: continue
            val hitDigit = data[rowPos].nums.getOrNull(posIndex) ?: continue
            // The digit itself is used as the child index: digit 3, for example, selects the
            // fourth cell of the position's layout.
            if (hitDigit !in 0..9) continue
            
            val cell = posLayout.getChildAt(hitDigit) ?: continue
            // A cell that yields no point is left out. The path then joins its neighbours directly
            // across the gap.
            val pt = getCellCenter(cell) ?: continue
            points.add(pt)
        }

        // 绘制线条和关键点
        if (points.size < 2) return

        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }
        canvas.drawPath(path, linePaint)

        // 绘制关键点
        val pointRadius = 1.5f
        points.forEach { pt ->
            canvas.drawCircle(pt.x, pt.y, pointRadius, dotPaint)
        }
    }

    /**
     * 获取数字单元格的中心坐标
     * 
     * @param cell 数字单元格视图
     * @return 单元格中心坐标，如果尺寸为0或超出自身范围则返回 null
     */
    private fun getCellCenter(cell: View): PointF? {
        // 处理尺寸未计算完成的情况
        if (cell.width <= 0 || cell.height <= 0) return null
        
        val loc = IntArray(2)
        cell.getLocationInWindow(loc)
        
        // Both window positions are subtracted to get coordinates local to this view. For example,
        // a cell at window (120, 400) that is 40 by 30, with this view at (0, 300), gives (140,
        // 115).
        val cx = (loc[0] - selfLoc[0] + cell.width / 2).toFloat()
        val cy = (loc[1] - selfLoc[1] + cell.height / 2).toFloat()
        
        // 检查坐标是否在自身视图范围内
        if (cx < 0 || cx > width || cy < 0 || cy > height) return null
        return PointF(cx, cy)
    }


}

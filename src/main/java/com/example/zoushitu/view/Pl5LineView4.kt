/*
 * Overlay that links, across the visible rows of a RecyclerView, the views tagged "sum_hit" and
 * those tagged "span_hit", each with its own paint. onDraw returns early until a RecyclerView and
 * a nonzero row count are set, then calls drawLines once per tag. drawLines takes the first tagged
 * view in each row, places a point at its horizontal centre and the row's vertical centre, sorts
 * the points by adapter position and joins only consecutive positions.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * 和值+跨度连线覆盖层
 * 负责绘制：
 * 1. 橙色实线：和值（sum_hit）
 * 2. 蓝色实线：跨度值（span_hit）
 */
class Pl5LineView4 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var dataSize: Int = 0

    // 画笔：和值（橙色实线）
    private val sumLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.8f
        color = 0xFFFF5722.toInt()
    }
    
    // 画笔：跨度（蓝色实线）
    private val spanLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.8f
        color = 0xFF2196F3.toInt()
    }

    // 数据结构
    private data class HitPoint(val adapterPos: Int, val cx: Float, val cy: Float)

    fun setRecyclerView(rv: RecyclerView) {
        this.recyclerView = rv
    }

    /**
     * Rows at or beyond this count are ignored, so a count of zero disables drawing.
     */
    fun setDataSize(size: Int) {
        this.dataSize = size
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (dataSize == 0) return

        // 绘制橙色实线：和值
        drawLines(canvas, rv, "sum_hit", sumLinePaint)
        
        // 绘制蓝色实线：跨度
        drawLines(canvas, rv, "span_hit", spanLinePaint)
    }

    /**
     * 绘制线条（通用方法）
     */
    private fun drawLines(canvas: Canvas, rv: RecyclerView, tag: String, paint: Paint) {
        val pointList = ArrayList<HitPoint>()

        // 遍历所有可见行，寻找命中的单元格
        for (i in 0 until rv.childCount) {
            val rowView = rv.getChildAt(i) ?: continue
            val adapterPos = rv.getChildAdapterPosition(rowView)
            if (adapterPos == RecyclerView.NO_POSITION || adapterPos >= dataSize) continue

            val targetView = findTaggedView(rowView, tag)

            if (targetView != null) {
                val cx = getLeftRelativeTo(targetView, rowView) + targetView.width / 2f
                // rowView.top is relative to the RecyclerView, so points are in its coordinate
                // space and are drawn unchanged on this view's canvas.
                val cy = rowView.top + rowView.height / 2f
                pointList.add(HitPoint(adapterPos, cx, cy))
            }
        }

        // 按适配器位置排序，只连接相邻的行
        if (pointList.size > 1) {
            pointList.sortBy { it.adapterPos }
        }

        for (i in 0 until pointList.size - 1) {
            val start = pointList[i]
            val end = pointList[i + 1]
            // Example: hits at positions 4, 5 and 7 give one segment, from 4 to 5; 7 stays
            // unconnected.
            if (end.adapterPos == start.adapterPos + 1) {
                canvas.drawLine(start.cx, start.cy, end.cx, end.cy, paint)
            }
        }
    }

    private fun findTaggedView(view: View, tag: String): View? {
        // Tags are compared with equals and children are searched in index order, so the first
        // pre-order match wins.
        if (view.tag == tag) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val result = findTaggedView(view.getChildAt(i), tag)
                if (result != null) return result
            }
        }
        return null
    }

    private fun getLeftRelativeTo(child: View, ancestor: View): Float {
        var x = 0f
        var v: View? = child
        // Sums left offsets from the child up to, but not including, the ancestor; a cell at left
        // 40 inside a container at left 100 gives 140.
        while (v !== ancestor) {
            x += v!!.left.toFloat()
            v = v.parent as? View ?: break
        }
        return x
    }
}

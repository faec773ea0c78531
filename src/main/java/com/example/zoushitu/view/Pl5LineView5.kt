/*
 * Overlay that links, across the visible rows of a RecyclerView, the views tagged "sum_hit" and
 * those tagged "sumtail_hit", drawing each chain with its own paint. The caller sets the
 * RecyclerView and the row count; until both are usable onDraw returns early. For each tag,
 * drawLines collects one point per visible row that holds a tagged view, orders the points by
 * adapter position and joins only rows whose positions differ by one.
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
 * 和值+和值尾數连线覆盖层
 * 负责绘制：
 * 1. 橙色实线：和值（sum_hit）
 * 2. 蓝色实线：和值尾數（sumtail_hit）
 */
class Pl5LineView5 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    /**
     * Upper bound on adapter positions: rows at or beyond it are skipped, and zero stops onDraw
     * before any search.
     */
    private var dataSize: Int = 0

    // 画笔：和值（橙色实线）
    private val sumLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.8f
        color = 0xFFFF5722.toInt()
    }
    
    // 画笔：和值尾數（蓝色实线）
    private val sumTailLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.8f
        color = 0xFF2196F3.toInt()
    }

    // 数据结构：记录有效的命中点坐标
    private data class HitPoint(val adapterPos: Int, val cx: Float, val cy: Float)

    fun setRecyclerView(rv: RecyclerView) {
        this.recyclerView = rv
    }

    /**
     * 更新数据条数并重绘
     */
    fun setDataSize(size: Int) {
        this.dataSize = size
        invalidate() // 请求重绘
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val rv = recyclerView ?: return
        if (dataSize == 0) return

        // 绘制橙色实线：和值
        drawLines(canvas, rv, "sum_hit", sumLinePaint)
        
        // 绘制蓝色实线：和值尾數
        drawLines(canvas, rv, "sumtail_hit", sumTailLinePaint)
    }

    /**
     * 绘制线条（通用方法）
     */
    private fun drawLines(canvas: Canvas, rv: RecyclerView, tag: String, paint: Paint) {
        val pointList = ArrayList<HitPoint>()

        // 遍历所有可见行，寻找命中的单元格
        for (i in 0 until rv.childCount) {
            val rowView = rv.getChildAt(i) ?: continue
            // 防御性获取 Adapter 位置
            val adapterPos = rv.getChildAdapterPosition(rowView)
            
            // 防御：如果 View 正在被移除或位置无效，跳过
            if (adapterPos == RecyclerView.NO_POSITION || adapterPos >= dataSize) continue

            // 递归查找带特定 Tag 的 View
            val targetView = findTaggedView(rowView, tag)

            if (targetView != null) {
                // 计算坐标：横向相对于行，纵向取行在 RecyclerView 中的中线
                val cx = getLeftRelativeTo(targetView, rowView) + targetView.width / 2f
                // Example: a row with top 200 and height 60 gives cy = 230 for both tags in that
                // row.
                val cy = rowView.top + rowView.height / 2f
                
                // Rows without the tagged view add no point, which later leaves a gap in the
                // chain.
                pointList.add(HitPoint(adapterPos, cx, cy))
            }
        }

        // 按适配器位置排序，只连接相邻的行
        if (pointList.size > 1) {
            pointList.sortBy { it.adapterPos }
        }

        // With fewer than two points the range is empty and nothing is drawn.
        for (i in 0 until pointList.size - 1) {
            val start = pointList[i]
            val end = pointList[i + 1]
            
            // Example: sorted positions 2, 3, 6, 7 give segments 2 to 3 and 6 to 7 but none from 3
            // to 6.
            if (end.adapterPos == start.adapterPos + 1) {
                canvas.drawLine(start.cx, start.cy, end.cx, end.cy, paint)
            }
        }
    }

    private fun findTaggedView(view: View, tag: String): View? {
        // Depth-first pre-order search; the row itself is checked first and the first matching
        // view is returned.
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
        // Stops at the ancestor without adding its own left, or earlier if the parent is not a
        // View, returning the sum so far.
        while (v !== ancestor) {
            x += v!!.left.toFloat()
            v = v.parent as? View ?: break
        }
        return x
    }
}

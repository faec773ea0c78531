/*
 * Draws grid lines over each attached RecyclerView row laid out as an issue cell, a front-zone
 * container, a back-zone container, then sum and span cells. onDrawOver passes every child to
 * drawRowGrid. drawRowGrid converts nested cell edges to parent coordinates by adding the row and
 * container offsets. Orange strokes at fixed column indices split the front zone into three
 * segments, and heavy dark strokes close both the front and back zones.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * 大乐透格子分隔线装饰器。
 *
 * 每行绘制：
 *   - 横向外框
 *   - 行左侧 / 行右侧边线
 *   - 期号列右侧深色分隔
 *   - 前区相邻号码列之间的细分隔线
 *   - 前区第 12、24 个号码后加强分隔，区分前区 3 段
 *   - 前区主结构大分隔，最后一个前区号码后用大分隔
 *   - 后区相邻号码列之间的细分隔线，仅最后一个后区号码后用大分隔
 *   - 和值/跨度之间的强调分隔
 */
class DltGridItemDecoration5(
    context: Context,
    private val frontCols: Int = 35,
    private val backCols: Int = 12,
    private val frontGroupSize: Int = 12,
    private val extraCols: Int = 2
) : RecyclerView.ItemDecoration() {

    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }
    private val darkPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = false
    }
    /**
     * Orange 1.5-pixel stroke used only at the fixed front-zone segment boundaries.
     */
    private val zonePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#E65100")
        strokeWidth = 1.5f
        isAntiAlias = false
    }
    private val mainDividerPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#333333")
        strokeWidth = 2f
        isAntiAlias = false
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.childCount
        if (count == 0) return
        for (i in 0 until count) {
            val child = parent.getChildAt(i) ?: continue
            drawRowGrid(c, child, i == 0)
        }
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        val rowGroup = child as? ViewGroup ?: return
        // Four children are required, so a row without a span cell still gets its zone lines.
        if (rowGroup.childCount < 4) return
        val issueView  = rowGroup.getChildAt(0)
        val frontView  = rowGroup.getChildAt(1) as? ViewGroup ?: return
        val backView   = rowGroup.getChildAt(2) as? ViewGroup ?: return
        val sumView    = rowGroup.getChildAt(3)
        // ViewGroup.getChildAt returns null for an index past the end, so spanView is null when
        // the row has exactly four children.
        val spanView   = rowGroup.getChildAt(4)

        val top    = child.top.toFloat()
        val bottom = child.bottom.toFloat()
        val left   = child.left.toFloat()
        val right  = (child.left + child.width).toFloat()

        if (isFirstRow) c.drawLine(left, top, right, top, thinPaint)
        c.drawLine(left, bottom, right, bottom, thinPaint)
        c.drawLine(left, top, left, bottom, thinPaint)

        val issueRight = (child.left + issueView.right).toFloat()
        c.drawLine(issueRight, top, issueRight, bottom, darkPaint)

        val frontAbsLeft = child.left + frontView.left
        if (frontView.childCount == frontCols) {
            for (k in 1 until frontCols) {
                val px = (frontAbsLeft + frontView.getChildAt(k).left).toFloat()
                // Cell k's left edge is the boundary after number k, so k = 12 and 24 split 35
                // columns into segments of 12, 12 and 11. The indices are literal, so changing
                // frontCols does not move them.
                val p = when (k) {
                    12, 24 -> zonePaint
                    else -> thinPaint
                }
                c.drawLine(px, top, px, bottom, p)
            }
        }
        val frontRight = (frontAbsLeft + frontView.width).toFloat()
        c.drawLine(frontRight, top, frontRight, bottom, mainDividerPaint)

        val backAbsLeft = child.left + backView.left
        if (backView.childCount == backCols) {
            for (k in 1 until backCols) {
                val px = (backAbsLeft + backView.getChildAt(k).left).toFloat()
                c.drawLine(px, top, px, bottom, thinPaint)
            }
        }
        // backView.right is relative to the row, so adding child.left gives the back zone's right
        // edge in parent coordinates.
        val backRight = (child.left + backView.right).toFloat()
        c.drawLine(backRight, top, backRight, bottom, mainDividerPaint)

        // 和值/跨度之间加强分隔。
        if (sumView != null && spanView != null) {
            // sumView.right is row-relative, so child.left is added. On a four-child row spanView
            // is null and this line is skipped, leaving only the outer right border after the sum
            // cell.
            val sumRight = (child.left + sumView.right).toFloat()
            c.drawLine(sumRight, top, sumRight, bottom, darkPaint)
        }

        c.drawLine(right, top, right, bottom, thinPaint)
    }
}

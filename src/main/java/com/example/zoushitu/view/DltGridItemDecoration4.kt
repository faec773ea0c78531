/*
 * Draws a plain grid over each attached RecyclerView row shaped as an issue cell, a front-zone
 * container and a back-zone container, with no grouping inside either zone. onDrawOver passes each
 * child to drawRowGrid. drawRowGrid adds the row and container offsets to each cell's left edge,
 * so every line lands in parent coordinates after layout.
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
 * 大乐透格子分隔线装饰器（极简版）。
 *
 * 只保留最基础的分隔：
 *   - 横向外框
 *   - 行左侧边线
 *   - 期号列右侧深色分隔
 *   - 前区相邻号码列之间的细分隔线
 *   - 前区最后一列右侧大分隔
 *   - 后区相邻号码列之间的细分隔线
 *   - 行右侧边线
 */
class DltGridItemDecoration4(
    context: Context,
    private val frontCols: Int = 35,
    private val backCols: Int = 12
) : RecyclerView.ItemDecoration() {

    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }
    /**
     * Two-pixel stroke used only for the boundary between the front and back zones.
     */
    private val dividerPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#333333")
        strokeWidth = 2f
        isAntiAlias = false
    }
    private val darkPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = false
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.childCount
        if (count == 0) return
        for (i in 0 until count) {
            val child = parent.getChildAt(i) ?: continue
            // Only the first attached child draws a top border, so adjacent rows share one
            // horizontal line.
            drawRowGrid(c, child, i == 0)
        }
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        val rowGroup = child as? ViewGroup ?: return
        // Rows with fewer than three children, or whose second and third children are not
        // ViewGroups, are left undrawn.
        if (rowGroup.childCount < 3) return
        val issueView = rowGroup.getChildAt(0)
        val frontView = rowGroup.getChildAt(1) as? ViewGroup ?: return
        val backView  = rowGroup.getChildAt(2) as? ViewGroup ?: return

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
        // Draws frontCols - 1 thin dividers, 34 with the default, and only when the cell count
        // matches exactly; any other count leaves just the outer lines and the zone divider.
        if (frontView.childCount == frontCols) {
            for (k in 1 until frontCols) {
                val px = (frontAbsLeft + frontView.getChildAt(k).left).toFloat()
                c.drawLine(px, top, px, bottom, thinPaint)
            }
        }
        val frontRight = (frontAbsLeft + frontView.width).toFloat()
        c.drawLine(frontRight, top, frontRight, bottom, dividerPaint)

        val backAbsLeft = child.left + backView.left
        // Same rule for the back zone: 11 dividers for the default 12 columns.
        if (backView.childCount == backCols) {
            for (k in 1 until backCols) {
                val px = (backAbsLeft + backView.getChildAt(k).left).toFloat()
                c.drawLine(px, top, px, bottom, thinPaint)
            }
        }
        c.drawLine(right, top, right, bottom, thinPaint)
    }
}

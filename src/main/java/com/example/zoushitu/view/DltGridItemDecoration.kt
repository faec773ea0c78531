/*
 * Draws grid lines on top of every attached RecyclerView row, where each row is a ViewGroup
 * holding an issue cell, a front-zone container and a back-zone container. onDrawOver hands each
 * child to drawRowGrid. drawRowGrid adds the row and container offsets to each cell's edge to
 * place borders, column dividers and a heavy front/back separator in parent coordinates.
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
 *   - 横向外框（首行额外画顶边）
 *   - 行左侧 / 行右侧边线
 *   - 期号列右侧深色分隔
 *   - 前区相邻号码列之间的细分隔线，每 frontGroupSize 个号码用深色分隔
 *   - 前区末尾的大分隔线
 *   - 后区相邻号码列之间的细分隔线，每 backGroupSize 个号码用深色分隔
 */
class DltGridItemDecoration(
    context: Context,
    private val frontCols: Int = 35,
    private val backCols: Int = 12,
    private val frontGroupSize: Int = 5,
    private val backGroupSize: Int = 4
) : RecyclerView.ItemDecoration() {

    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }
    /**
     * Heaviest stroke, used only for the line after the front zone.
     */
    private val separatorPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#333333")
        strokeWidth = 2.5f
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
            // Only the first attached child gets a top line; each later row is bounded above by
            // the previous row's bottom line.
            drawRowGrid(c, child, i == 0)
        }
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        // Rows that are not ViewGroups, or that have fewer than three children, get no lines.
        val rowGroup = child as? ViewGroup ?: return
        if (rowGroup.childCount < 3) return
        val issueView  = rowGroup.getChildAt(0)
        val frontView  = rowGroup.getChildAt(1) as? ViewGroup ?: return
        val backView   = rowGroup.getChildAt(2) as? ViewGroup ?: return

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
        // Inner dividers appear only when the container holds exactly frontCols cells. Cell k's
        // left edge is the boundary between cells k-1 and k. With 35 columns and groups of 5, k =
        // 5, 10 … 30 use darkPaint and the other 28 use thinPaint. frontGroupSize must be nonzero
        // for the modulus.
        if (frontView.childCount == frontCols) {
            for (k in 1 until frontCols) {
                val px = (frontAbsLeft + frontView.getChildAt(k).left).toFloat()
                val p = if (k % frontGroupSize == 0) darkPaint else thinPaint
                c.drawLine(px, top, px, bottom, p)
            }
        }
        val frontRight = (frontAbsLeft + frontView.width).toFloat()
        c.drawLine(frontRight, top, frontRight, bottom, separatorPaint)

        val backAbsLeft = child.left + backView.left
        // With 12 back columns and groups of 4, dark lines fall at k = 4 and 8 and the other nine
        // dividers are thin.
        if (backView.childCount == backCols) {
            for (k in 1 until backCols) {
                val px = (backAbsLeft + backView.getChildAt(k).left).toFloat()
                val p = if (k % backGroupSize == 0) darkPaint else thinPaint
                c.drawLine(px, top, px, bottom, p)
            }
        }

        c.drawLine(right, top, right, bottom, thinPaint)
    }
}

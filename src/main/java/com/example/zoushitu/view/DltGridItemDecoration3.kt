/*
 * Draws grid lines over each attached RecyclerView row built as an issue cell, a front-zone
 * container and a back-zone container, marking front-zone group boundaries with a blue stroke.
 * onDrawOver passes each child to drawRowGrid. drawRowGrid converts nested cell positions to
 * parent coordinates by adding the row and container offsets. Group strokes change only line
 * colour, never the cell count or widths.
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
 * 大乐透格子分隔线装饰器（区间强调版）。
 *
 * 每行绘制：
 *   - 横向外框
 *   - 行左侧 / 行右侧边线
 *   - 期号列右侧深色分隔
 *   - 前区相邻号码列之间的细分隔线，每 frontGroupSize 个号码一组有强调线
 *   - 前区最后一列右侧深色分隔
 *   - 后区相邻号码列之间的细分隔线，每 backGroupSize 个号码一组有强调线
 *
 * 这里的“组”只影响线条强调，不增加额外列，也不改变控件列数。
 */
class DltGridItemDecoration3(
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
    private val darkPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = false
    }
    /**
     * Blue one-pixel stroke reserved for group boundaries inside the front zone; the back zone
     * keeps darkPaint for its groups.
     */
    private val zonePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#2979FF")
        strokeWidth = 1f
        isAntiAlias = false
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.childCount
        if (count == 0) return
        for (i in 0 until count) {
            val child = parent.getChildAt(i) ?: continue
            // i == 0 marks the first attached child, the only row that draws a top border, so
            // adjacent rows share one horizontal line.
            drawRowGrid(c, child, i == 0)
        }
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        val rowGroup = child as? ViewGroup ?: return
        // Skips rows that are not ViewGroups or have fewer than three children.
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
        // Runs only when exactly frontCols cells exist. With 35 columns and groups of 5, k = 5,
        // 10, 15, 20, 25 and 30 take zonePaint. frontGroupSize must be nonzero for the modulus.
        if (frontView.childCount == frontCols) {
            for (k in 1 until frontCols) {
                val px = (frontAbsLeft + frontView.getChildAt(k).left).toFloat()
                val p = if (k % frontGroupSize == 0) zonePaint else thinPaint
                c.drawLine(px, top, px, bottom, p)
            }
        }
        val frontRight = (frontAbsLeft + frontView.width).toFloat()
        // The front zone's right edge uses a plain dark stroke, the same width as the group lines.
        c.drawLine(frontRight, top, frontRight, bottom, darkPaint)

        val backAbsLeft = child.left + backView.left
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

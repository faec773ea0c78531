/*
 * Draws table borders over each visible row of a RecyclerView whose row views are ViewGroups with
 * at least eight cells. onDrawOver calls drawRowGrid once per attached child and reads all
 * positions from the already laid-out child views. Light lines separate cells inside a group, and
 * dark lines separate the eight top-level cells. In the sixth group, every distGroupSize-th
 * divider is also dark.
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
 * 大乐透风格6：为每一行添加表格线，断区每 distGroupSize 列一组，组间用深色线分隔。
 *
 * 列结构：期号 | 前区 | 后区 | 全和值 | 全跨度 | 断区 | 前区和 | 后区和 = 8 列。
 */
class DltStyle6GridItemDecoration(
    context: Context,
    private val distGroupSize: Int = 5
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

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        if (childCount == 0) return

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i) ?: continue
            // Only the first attached child draws a top border, and each row draws its bottom, so
            // adjacent rows share one line.
            val isFirstRow = i == 0
            drawRowGrid(c, child, isFirstRow)
        }
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        val rowGroup = child as? ViewGroup ?: return
        // Rows with fewer than eight children get no lines, because the fixed indices below would
        // be missing.
        if (rowGroup.childCount < 8) return

        val rowTop = child.top.toFloat()
        val rowBottom = child.bottom.toFloat()
        val rowLeft = child.left.toFloat()
        val rowRight = (child.left + child.width).toFloat()

        if (isFirstRow) {
            c.drawLine(rowLeft, rowTop, rowRight, rowTop, thinPaint)
        }
        c.drawLine(rowLeft, rowBottom, rowRight, rowBottom, thinPaint)
        c.drawLine(rowLeft, rowTop, rowLeft, rowBottom, thinPaint)

        val issueView = rowGroup.getChildAt(0)
        val winFrontView = rowGroup.getChildAt(1) as? ViewGroup
        val winBackView = rowGroup.getChildAt(2) as? ViewGroup
        val allSumView = rowGroup.getChildAt(3)
        val allSpanView = rowGroup.getChildAt(4)
        val distView = rowGroup.getChildAt(5) as? ViewGroup
        val frontSumView = rowGroup.getChildAt(6)
        @Suppress("UNUSED_VARIABLE")
        val _backSumView = rowGroup.getChildAt(7)

        // Top-level child edges are relative to the row, so adding child.left converts them to the
        // parent's coordinates.
        c.drawLine((child.left + issueView.right).toFloat(), rowTop, (child.left + issueView.right).toFloat(), rowBottom, darkPaint)

        if (winFrontView != null && winFrontView.childCount > 0) {
            // Cell edges are relative to their group, so both the row's and the group's left
            // offsets are added.
            val off = child.left + winFrontView.left
            // Starting at index 1 puts one divider at the left of each cell after the first.
            for (k in 1 until winFrontView.childCount) {
                val x = (off + winFrontView.getChildAt(k).left).toFloat()
                c.drawLine(x, rowTop, x, rowBottom, thinPaint)
            }
            c.drawLine((off + winFrontView.width).toFloat(), rowTop, (off + winFrontView.width).toFloat(), rowBottom, darkPaint)
        }
        if (winBackView != null && winBackView.childCount > 0) {
            val off = child.left + winBackView.left
            for (k in 1 until winBackView.childCount) {
                val x = (off + winBackView.getChildAt(k).left).toFloat()
                c.drawLine(x, rowTop, x, rowBottom, thinPaint)
            }
            c.drawLine((off + winBackView.width).toFloat(), rowTop, (off + winBackView.width).toFloat(), rowBottom, darkPaint)
        }

        c.drawLine((child.left + allSumView.right).toFloat(), rowTop, (child.left + allSumView.right).toFloat(), rowBottom, darkPaint)
        c.drawLine((child.left + allSpanView.right).toFloat(), rowTop, (child.left + allSpanView.right).toFloat(), rowBottom, darkPaint)

        if (distView != null && distView.childCount > 0) {
            val off = child.left + distView.left
            for (k in 1 until distView.childCount) {
                val x = (off + distView.getChildAt(k).left).toFloat()
                // distGroupSize must be positive because it is the modulo divisor. With 5,
                // dividers 5, 10, 15 and so on, each following a fifth column, are dark.
                c.drawLine(x, rowTop, x, rowBottom, if (k % distGroupSize == 0) darkPaint else thinPaint)
            }
            // The group's right edge is dark because it marks the boundary to the next top-level
            // cell.
            c.drawLine((off + distView.width).toFloat(), rowTop, (off + distView.width).toFloat(), rowBottom, darkPaint)
        }
        c.drawLine((child.left + frontSumView.right).toFloat(), rowTop, (child.left + frontSumView.right).toFloat(), rowBottom, darkPaint)

        // The last cell's right edge is the row's right edge, and it is drawn thin.
        c.drawLine(rowRight, rowTop, rowRight, rowBottom, thinPaint)
    }
}

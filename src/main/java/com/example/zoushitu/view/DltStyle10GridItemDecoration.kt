/*
 * Draws table borders over each visible row of a RecyclerView whose row views are ViewGroups with
 * at least eight cells, then joins cells of adjacent rows with red segments. onDrawOver runs
 * drawRowGrid for every attached child first and drawConnectLines afterwards, so the segments are
 * painted over the grid. Cell positions come from the already laid-out child views. spanValues is
 * indexed by adapter position, and each value picks a column of the sixth cell group once spanMin
 * is subtracted.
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
 * 大乐透风格10：每行表格线（列结构与 [DltStyle6GridItemDecoration] 相同，断区中指定两列两侧用加粗线），
 * 并在相邻两行的断区格子中心之间画连线。
 */
class DltStyle10GridItemDecoration(
    context: Context,
    private val spanValues: List<Int> = emptyList(),
    private val spanMin: Int = 4,
    private val spanMax: Int = 34,
    private val distGroupSize: Int = 5
) : RecyclerView.ItemDecoration() {

    /**
     * Number of columns the value range covers. With the defaults 4..34 this is 31, and
     * drawConnectLines skips any value outside it.
     */
    private val distColCount = spanMax - spanMin + 1
    /**
     * Columns of the sixth group whose borders on both sides use blackPaint. With spanMin 4 the
     * set is {10, 21}.
     */
    private val blackLineColIndices = setOf(14 - spanMin, 25 - spanMin)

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
     * Uses the same gray as thinPaint, so the emphasized borders differ from ordinary ones only by
     * their 2px width.
     */
    private val blackPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 2f
        isAntiAlias = false
    }

    /**
     * Anti-aliased, unlike the grid paints, because a segment is diagonal whenever the two columns
     * differ.
     */
    private val connectPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#E53935")
        strokeWidth = 2f
        isAntiAlias = true
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        if (childCount == 0) return

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i) ?: continue
            // Only the first attached child draws a top border, and every row draws its bottom
            // one, so a boundary shared by two rows is drawn once. This is the first visible
            // child, not adapter position 0.
            val isFirstRow = i == 0
            drawRowGrid(c, child, isFirstRow)
        }
        drawConnectLines(c, parent)
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        val rowGroup = child as? ViewGroup ?: return
        // Rows with fewer than eight children get no borders, because the fixed child indices
        // below would not exist.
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

        // Child right edges are relative to the row, so adding the row's left converts them to
        // parent coordinates.
        c.drawLine((child.left + issueView.right).toFloat(), rowTop, (child.left + issueView.right).toFloat(), rowBottom, darkPaint)

        if (winFrontView != null && winFrontView.childCount > 0) {
            val off = child.left + winFrontView.left
            // Starting at 1 draws a divider at the left of every cell except the first. The first
            // cell's left edge is already covered by the preceding dark line.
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
                // A divider at k separates cells k-1 and k, so testing both indices outlines each
                // listed column on both sides. With {10, 21}, dividers 10, 11, 21 and 22 are
                // thick.
                val paint = if (k in blackLineColIndices || (k - 1) in blackLineColIndices)
                    blackPaint else thinPaint
                c.drawLine(x, rowTop, x, rowBottom, paint)
            }
            c.drawLine((off + distView.width).toFloat(), rowTop, (off + distView.width).toFloat(), rowBottom, darkPaint)
        }
        c.drawLine((child.left + frontSumView.right).toFloat(), rowTop, (child.left + frontSumView.right).toFloat(), rowBottom, darkPaint)

        c.drawLine(rowRight, rowTop, rowRight, rowBottom, thinPaint)
    }

    private fun drawConnectLines(c: Canvas, parent: RecyclerView) {
        if (spanValues.isEmpty() || parent.childCount < 2) return
        for (i in 0 until parent.childCount - 1) {
            val row0 = parent.getChildAt(i) ?: continue
            val row1 = parent.getChildAt(i + 1) ?: continue
            val pos0 = parent.getChildAdapterPosition(row0)
            val pos1 = parent.getChildAdapterPosition(row1)
            // getChildAdapterPosition returns a negative NO_POSITION for a child without a
            // position, for example one being removed. Both positions must also fall inside
            // spanValues.
            if (pos0 < 0 || pos1 < 0 || pos0 >= spanValues.size || pos1 >= spanValues.size) continue
            val s0 = spanValues[pos0]
            val s1 = spanValues[pos1]
            // Converts a value to a column: with spanMin 4, a value of 10 maps to column 6 and a
            // value of 4 to column 0.
            val colIndex0 = (s0 - spanMin)
            val colIndex1 = (s1 - spanMin)
            if (colIndex0 !in 0 until distColCount || colIndex1 !in 0 until distColCount) continue

            val g0 = row0 as? ViewGroup ?: continue
            val g1 = row1 as? ViewGroup ?: continue
            if (g0.childCount < 8 || g1.childCount < 8) continue
            val distView0 = g0.getChildAt(5) as? ViewGroup ?: continue
            val distView1 = g1.getChildAt(5) as? ViewGroup ?: continue
            // Also checked against the real cell count, which can be smaller than distColCount.
            if (colIndex0 >= distView0.childCount || colIndex1 >= distView1.childCount) continue

            val cell0 = distView0.getChildAt(colIndex0)
            val cell1 = distView1.getChildAt(colIndex1)
            // Horizontal center of the chosen cell in parent coordinates. The y coordinate is the
            // middle of the whole row.
            val cx0 = row0.left + distView0.left + cell0.left + cell0.width / 2f
            val cy0 = row0.top + row0.height / 2f
            val cx1 = row1.left + distView1.left + cell1.left + cell1.width / 2f
            val cy1 = row1.top + row1.height / 2f

            c.drawLine(cx0, cy0, cx1, cy1, connectPaint)
        }
    }
}

/*
 * Draws the grid lines of a table whose rows are ViewGroups with at least eight columns. Because
 * it runs in onDrawOver, the lines are painted on top of the row content. onDrawOver passes each
 * attached row, in child order, to drawRowGrid. drawRowGrid draws the horizontal borders, the dark
 * lines at column right edges, and the lighter dividers between cells inside the three nested
 * column groups. Every x position is the row's left plus a column's left or right, plus the
 * group's left for nested cells, which puts it in RecyclerView coordinates.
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
 * 大乐透样式9 网格线：
 *  ① 行顶横线(仅首行) / 行底横线(所有行)
 *  ② 行最左端竖线
 *  ③ 期号列右侧竖线
 *  ④ 前区各格之间细线
 *  ⑤ 前区最后右侧竖线
 *  ⑥ 后区各格之间细线
 *  ⑦ 后区最后右侧竖线
 *  ⑧ allSum 列右侧竖线
 *  ⑨ allSpan 列右侧竖线
 *  ⑩ dist 各格之间细线，分组边界处深线，最后右侧深线
 *  ⑪ frontSum 列右侧竖线
 *  ⑫ 行最右端竖线
 */
class DltStyle9GridItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * Child indexes inside dist whose left edge is drawn with darkPaint instead of thinPaint. For
     * example, cell 9's left edge is dark and cell 8's left edge is light.
     */
    private val groups = setOf(9, 17, 26)

    /**
     * Both paints stroke 1px wide with anti-aliasing off and differ only in color. Every row's
     * lines share them, and nothing changes them after construction.
     */
    private val thinPaint = Paint().apply {
        style       = Paint.Style.STROKE
        color       = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }
    private val darkPaint = Paint().apply {
        style       = Paint.Style.STROKE
        color       = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = false
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val cnt = parent.childCount
        if (cnt == 0) return
        for (i in 0 until cnt) {
            val child = parent.getChildAt(i) ?: continue
            // i == 0 means the first attached child, not adapter position 0. After scrolling, the
            // top border therefore moves to whichever row is first in the layout.
            drawRowGrid(c, child, i == 0)
        }
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        val rg  = child as? ViewGroup ?: return
        // Children 0 to 7 are read below, and four of them are used without null checks, so a row
        // with fewer than eight children gets no grid at all.
        if (rg.childCount < 8) return

        val top   = child.top.toFloat()
        val bot   = child.bottom.toFloat()
        val left  = child.left.toFloat()
        // This equals child.right. Together with left it spans every horizontal line of the row.
        val right = (child.left + child.width).toFloat()

        // ① 行顶线(仅首行)
        if (isFirstRow) c.drawLine(left, top, right, top, thinPaint)
        // ① 行底线(所有行)
        c.drawLine(left, bot, right, bot, thinPaint)

        // ② 行最左端竖线
        c.drawLine(left, top, left, bot, thinPaint)

        // 子View层次:
        // [0] 期号
        // [1] 前区
        // [2] 后区
        // [3] allSum
        // [4] allSpan
        // [5] dist
        // [6] frontSum
        // [7] 最后一列(不画线)
        val issueView  = rg.getChildAt(0)
        val winFront   = rg.getChildAt(1) as? ViewGroup  // 前区
        val winBack    = rg.getChildAt(2) as? ViewGroup  // 后区
        val allSum     = rg.getChildAt(3)
        val allSpan    = rg.getChildAt(4)
        val dist       = rg.getChildAt(5) as? ViewGroup
        val frontSum   = rg.getChildAt(6)
        val lastNull   = rg.getChildAt(7)

        // ③ 期号列右侧竖线
        c.drawLine(
            (child.left + issueView.right).toFloat(), top,
            (child.left + issueView.right).toFloat(), bot,
            darkPaint
        )

        // ④ 前区各格之间细线
        if (winFront != null) {
            // Cell lefts are relative to winFront, so both the row offset and the group offset are
            // added. For example, row left 0, winFront left 60 and cell 1 left 20 give x = 80.
            // Starting at k = 1 draws no light line at cell 0's left edge, which lies next to the
            // dark line at the issue column's right.
            val al = child.left + winFront.left
            for (k in 1 until winFront.childCount) {
                val x = (al + winFront.getChildAt(k).left).toFloat()
                c.drawLine(x, top, x, bot, thinPaint)
            }
            // Adding the group's width to its left offset gives the group's right edge in parent
            // coordinates.
            val x = (al + winFront.width).toFloat()
            c.drawLine(x, top, x, bot, darkPaint)  // ⑤ 右侧深线
        }

        // ⑥ 后区各格之间细线
        if (winBack != null) {
            // This uses the same offset arithmetic as the front group, measured from winBack's own
            // left.
            val al = child.left + winBack.left
            for (k in 1 until winBack.childCount) {
                val x = (al + winBack.getChildAt(k).left).toFloat()
                c.drawLine(x, top, x, bot, thinPaint)
            }
            val x = (al + winBack.width).toFloat()
            c.drawLine(x, top, x, bot, darkPaint)  // ⑦ 右侧深线
        }

        // ⑧ allSum 列右侧竖线
        c.drawLine(
            (child.left + allSum.right).toFloat(), top,
            (child.left + allSum.right).toFloat(), bot,
            darkPaint
        )

        // ⑨ allSpan 列右侧竖线，用深色保证可见
        c.drawLine(
            (child.left + allSpan.right).toFloat(), top,
            (child.left + allSpan.right).toFloat(), bot,
            darkPaint
        )

        // ⑩ dist 各格之间：分组边界(groups)用深色线，其余用灰色细线
        if (dist != null && dist.childCount > 0) {
            // Unlike the other two groups, dist also requires at least one child before anything
            // is drawn, its closing dark line included.
            val al = child.left + dist.left
            for (k in 1 until dist.childCount) {
                val x = (al + dist.getChildAt(k).left).toFloat()
                // Membership of k in groups picks the paint per boundary. With 30 cells, for
                // example, boundaries 9, 17 and 26 are dark and the other 26 are light.
                c.drawLine(x, top, x, bot, if (k in groups) darkPaint else thinPaint)
            }
            val x = (al + dist.width).toFloat()
            c.drawLine(x, top, x, bot, darkPaint)
        }

        // ⑪ frontSum 列右侧竖线，用深色保证可见
        c.drawLine(
            (child.left + frontSum.right).toFloat(), top,
            (child.left + frontSum.right).toFloat(), bot,
            darkPaint
        )
        // ⑫ 行最右端竖线 (右边框)
        c.drawLine(right, top, right, bot, thinPaint)
    }
}

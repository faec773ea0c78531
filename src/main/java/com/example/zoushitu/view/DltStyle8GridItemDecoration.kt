/*
 * Draws grid lines over each row of a RecyclerView whose rows have at least eleven children in a
 * fixed column order, and links one cell per row inside the group at child index 10. onDrawOver
 * calls drawRowGrid for every attached child and then drawTailConnections once, so the connecting
 * lines end up on top of all the separators. tailValues gives, per adapter position, the cell
 * index to link. getCellCenter turns a row, a group index and a cell index into a centre point.
 * sumDistGroupSize controls how often the group at index 5 gets a heavy separator.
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
 * 大乐透统计记录网格分隔线及和尾连线
 *
 * 子项：0:期号 | 1:前区 | 2:后区 | 3:后区和值 | 4:后区跨度 | 5:和值分布 | 6:奇 | 7:偶
 *       | 8:振幅 | 9:尾 | 10:尾分布
 */
class DltStyle8GridItemDecoration(
    context: Context,
    private val tailValues: IntArray = IntArray(0),  // 每期的和尾值
    private val sumDistGroupSize: Int = 3,           // 和值分布每组列数
    private val tailDistCount: Int = 10
) : RecyclerView.ItemDecoration() {

    /**
     * Light 1px stroke for the frame and for the lines inside each group.
     */
    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }

    /**
     * 1px stroke for boundaries between column groups and between blocks of the sum distribution.
     */
    private val darkPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = false
    }

    /**
     * Wider antialiased stroke, used only for the tail connections.
     */
    private val linePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#1976D2")
        strokeWidth = 2f
        isAntiAlias = true
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        if (childCount == 0) return

        // 基础内容
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i) ?: continue
            // Only the first attached child gets a top edge; later rows reuse the bottom edge
            // drawn for the row above.
            drawRowGrid(c, child, i == 0)
        }

        // 和尾斜线（在所有网格之后绘制）
        drawTailConnections(c, parent)
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        val row = child as? ViewGroup ?: return
        // With fewer than eleven children the fixed getChildAt(0..10) reads below are not all
        // valid, so the row is skipped entirely.
        if (row.childCount < 11) return

        val top = child.top.toFloat()
        val bottom = child.bottom.toFloat()
        val left = child.left.toFloat()
        val right = (child.left + child.width).toFloat()

        // --- 1. 外框 ---
        if (isFirstRow) c.drawLine(left, top, right, top, thinPaint)
        c.drawLine(left, bottom, right, bottom, thinPaint)
        c.drawLine(left, top, left, bottom, thinPaint)

        // Children 0, 3, 4 and 6 to 9 are used only through their right edge, while 1, 2, 5 and 10
        // are cast to groups and become null when they are not ViewGroups.
        val issueView = row.getChildAt(0)
        val winFrontGroup = row.getChildAt(1) as? ViewGroup
        val winBackGroup = row.getChildAt(2) as? ViewGroup
        val backSumView = row.getChildAt(3)
        val backSpanView = row.getChildAt(4)
        val sumDistGroup = row.getChildAt(5) as? ViewGroup
        val oddView = row.getChildAt(6)
        val evenView = row.getChildAt(7)
        val ampView = row.getChildAt(8)
        val tailView = row.getChildAt(9)
        val tailDistGroup = (row.getChildAt(10) as? ViewGroup)

        // --- 2. 期号 | 前区 ---
        val xIssueRight = (child.left + issueView.right).toFloat()
        c.drawLine(xIssueRight, top, xIssueRight, bottom, darkPaint)

        // --- 3. 前区内部细线 ---
        if (winFrontGroup != null) {
            val frontGroupAbsLeft = child.left + winFrontGroup.left
            for (i in 1 until winFrontGroup.childCount) {
                // The offsets are converted to absolute positions the same way for every group.
                // Example: row left 0, group left 80 and cell left 24 give x = 104.
                val x = (frontGroupAbsLeft + winFrontGroup.getChildAt(i).left).toFloat()
                c.drawLine(x, top, x, bottom, thinPaint)
            }
            // --- 4. 前区 | 后区: 粗线 ---
            val xFrontRight = (frontGroupAbsLeft + winFrontGroup.width).toFloat()
            c.drawLine(xFrontRight, top, xFrontRight, bottom, darkPaint)
        }

        // --- 5. 后区内部细线 ---
        if (winBackGroup != null) {
            val backGroupAbsLeft = child.left + winBackGroup.left
            for (i in 1 until winBackGroup.childCount) {
                val x = (backGroupAbsLeft + winBackGroup.getChildAt(i).left).toFloat()
                c.drawLine(x, top, x, bottom, thinPaint)
            }
            // --- 6. 后区 | 后区和值: 粗线 ---
            val xBackRight = (backGroupAbsLeft + winBackGroup.width).toFloat()
            c.drawLine(xBackRight, top, xBackRight, bottom, darkPaint)
        }

        // --- 7. 后区和值 | 后区跨度: 粗线 ---
        val xSumSpanRight = (child.left + backSumView.right).toFloat()
        c.drawLine(xSumSpanRight, top, xSumSpanRight, bottom, darkPaint)

        // --- 8. 后区跨度 | 和值分布: 粗线 ---
        val xSpanTailRight = (child.left + backSpanView.right).toFloat()
        c.drawLine(xSpanTailRight, top, xSpanTailRight, bottom, darkPaint)

        // --- 9. 和值分布内部: 每组边界粗线，其余细线 + 末尾粗线 ---
        if (sumDistGroup != null) {
            val sumDistAbsLeft = child.left + sumDistGroup.left
            for (i in 1 until sumDistGroup.childCount) {
                val x = (sumDistAbsLeft + sumDistGroup.getChildAt(i).left).toFloat()
                // Every sumDistGroupSize-th cell starts a new block and gets the heavy line, so
                // the size must be non-zero because it is the divisor. Example: with size 3 and
                // nine cells, i = 3 and 6 are heavy, and 1, 2, 4, 5, 7 and 8 are thin.
                val isGroupBoundary = i % sumDistGroupSize == 0
                c.drawLine(x, top, x, bottom, if (isGroupBoundary) darkPaint else thinPaint)
            }
            // 和值分布 | 奇: 粗线
            val sumDistEnd = (sumDistAbsLeft + sumDistGroup.width).toFloat()
            c.drawLine(sumDistEnd, top, sumDistEnd, bottom, darkPaint)
        }

        // --- 10. 奇 | 偶: 细线 ---
        val xOddEvenRight = (child.left + oddView.right).toFloat()
        // The boundaries after odd and after even are thin, unlike the heavy ones on either side
        // of this trio.
        c.drawLine(xOddEvenRight, top, xOddEvenRight, bottom, thinPaint)

        // --- 11. 偶 | 振幅: 细线 ---
        val xEvenRatioRight = (child.left + evenView.right).toFloat()
        c.drawLine(xEvenRatioRight, top, xEvenRatioRight, bottom, thinPaint)

        // --- 12. 振幅 | 尾: 粗线 ---
        val xRatioSizeRight = (child.left + ampView.right).toFloat()
        c.drawLine(xRatioSizeRight, top, xRatioSizeRight, bottom, darkPaint)

        // --- 13. 尾 | 尾分布: 粗线 ---
        val xSizeAmpRight = (child.left + tailView.right).toFloat()
        c.drawLine(xSizeAmpRight, top, xSizeAmpRight, bottom, darkPaint)

        // --- 14. 尾分布内部: 小格之间细线 ---
        if (tailDistGroup != null) {
            val tailDistAbsLeft = child.left + tailDistGroup.left
            for (i in 1 until tailDistGroup.childCount) {
                val x = (tailDistAbsLeft + tailDistGroup.getChildAt(i).left).toFloat()
                c.drawLine(x, top, x, bottom, thinPaint)
            }
        }

        // 右边框
        c.drawLine(right, top, right, bottom, thinPaint)
    }

    /**
     * 在所有网格绘制之后绘制和尾斜线
     */
    private fun drawTailConnections(c: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        // There is nothing to connect when fewer than two rows are attached or no tail values were
        // given.
        if (childCount < 2 || tailValues.isEmpty()) return
        // 尾分布在行中的子项索引
        val distStartIdx = 10

        for (i in 0 until childCount - 1) {
            val curChild = parent.getChildAt(i) ?: continue
            val nxtChild = parent.getChildAt(i + 1) ?: continue
            val curPos = parent.getChildAdapterPosition(curChild)
            val nxtPos = parent.getChildAdapterPosition(nxtChild)
            // A row with no adapter position, or with one past the end of tailValues, breaks the
            // line at that point.
            if (curPos < 0 || nxtPos < 0 || curPos >= tailValues.size || nxtPos >= tailValues.size) continue

            val curTail = tailValues[curPos]
            val nxtTail = tailValues[nxtPos]
            // Each row's tail value is used directly as the cell index in group 10. Example: tails
            // 4 and then 9 join the fifth cell of one row to the tenth cell of the next.
            val cur = getCellCenter(curChild, distStartIdx, curTail)
            // A null centre from either row skips only this segment, and the loop goes on with the
            // next pair.
            if (cur == null) continue
            val nxt = getCellCenter(nxtChild, distStartIdx, nxtTail)
            if (nxt == null) continue

            c.drawLine(cur.first, cur.second, nxt.first, nxt.second, linePaint)
        }
    }

    /**
     * 获取指定分组内某个小格的中心坐标 Pair(cx, cy)
     */
    private fun getCellCenter(child: View, groupChildIndex: Int, cellIndex: Int): Pair<Float, Float>? {
        val vg = child as? ViewGroup ?: return null
        // Returns null when the row has no child at groupChildIndex, when that child is not a
        // ViewGroup, or when the group has no cell at cellIndex.
        if (vg.childCount <= groupChildIndex) return null
        val group = vg.getChildAt(groupChildIndex) as? ViewGroup ?: return null
        if (group.childCount <= cellIndex) return null
        val target = group.getChildAt(cellIndex)
        // x adds the row, group and cell left offsets and half the cell width. Example: 0 + 500 +
        // 40 + 10 = 550.
        val cx = child.left + group.left + target.left + target.width / 2f
        val cy = child.top + target.top + target.height / 2f
        return Pair(cx, cy)
    }
}

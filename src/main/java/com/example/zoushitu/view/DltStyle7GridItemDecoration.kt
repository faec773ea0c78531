/*
 * Draws grid separators over each row of a RecyclerView whose rows are ViewGroups with at least
 * nine children, and can also join one marked cell per row with a line. onDrawOver first calls
 * drawRowGrid for every attached child. drawRowGrid draws the outer frame and the column
 * boundaries, and hands nested cell groups to drawGroupLines. Then, if sumTailIndices is set,
 * drawTrendLines joins adjacent rows. Every x position is turned from child-relative offsets into
 * RecyclerView coordinates by adding the row's left, and the three Paint fields are built once and
 * reused on every draw pass.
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
 * 大乐透统计记录网格分隔线，可选绘制和尾斜线
 */
class DltStyle7GridItemDecoration(
    context: Context,
    private val dataRowCount: Int,
    private val sumTailIndices: IntArray? = null
) : RecyclerView.ItemDecoration() {

    /**
     * Light 1px stroke for separators inside a group and for the outer frame.
     */
    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }

    /**
     * 1px stroke for the boundaries between column groups.
     */
    private val darkPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = false
    }

    /**
     * Wider antialiased stroke, used only for the lines that run between rows.
     */
    private val linePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#D32F2F")
        strokeWidth = 2f
        isAntiAlias = true
    }

    /**
     * Because this runs in onDrawOver, the lines are painted above the row contents, and only
     * attached children are visited.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        if (childCount == 0) return

        // 1. 绘制每一行的网格线
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i) ?: continue
            // Only the first attached child gets a top edge; each later row's top lies on the
            // bottom edge already drawn for the row above it.
            drawRowGrid(c, child, i == 0)
        }

        // 2. 绘制和尾斜线
        if (sumTailIndices != null) {
            // Index 8 is the row child whose sub-cells the lines connect, the same group that step
            // 7 of drawRowGrid splits with inner lines.
            drawTrendLines(c, parent, 8, sumTailIndices)
        }
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        // Rows that are not ViewGroups, or have fewer than nine children, get no grid at all,
        // since the fixed getChildAt(0..8) calls below rely on those children.
        val row = child as? ViewGroup ?: return
        // 至少需要9个子视图
        if (row.childCount < 9) return

        val top = child.top.toFloat()
        val bottom = child.bottom.toFloat()
        val left = child.left.toFloat()
        val right = (child.left + child.width).toFloat()

        // --- 1. 外框 ---
        if (isFirstRow) c.drawLine(left, top, right, top, thinPaint)
        c.drawLine(left, bottom, right, bottom, thinPaint)
        c.drawLine(left, top, left, bottom, thinPaint)

        // --- 2. 第0列右侧 → 粗线 ---
        val colIssueRight = (child.left + row.getChildAt(0).right).toFloat()
        c.drawLine(colIssueRight, top, colIssueRight, bottom, darkPaint)

        // --- 3. 子项1、2: 组内细线 + 组右侧粗线 ---
        drawGroupLines(c, child, row.getChildAt(1) as? ViewGroup, top, bottom, thinPaint, darkPaint)
        drawGroupLines(c, child, row.getChildAt(2) as? ViewGroup, top, bottom, thinPaint, darkPaint)

        // --- 4. 子项3、4右侧 → 粗线 ---
        val colSixRight = (child.left + row.getChildAt(3).right).toFloat()
        c.drawLine(colSixRight, top, colSixRight, bottom, darkPaint)
        val colSevenRight = (child.left + row.getChildAt(4).right).toFloat()
        c.drawLine(colSevenRight, top, colSevenRight, bottom, darkPaint)

        // --- 5. 子项5、6: 组内细线 + 组右侧粗线 ---
        drawGroupLines(c, child, row.getChildAt(5) as? ViewGroup, top, bottom, thinPaint, darkPaint)
        drawGroupLines(c, child, row.getChildAt(6) as? ViewGroup, top, bottom, thinPaint, darkPaint)

        // --- 6. 子项7右侧 → 粗线 ---
        val colTailRight = (child.left + row.getChildAt(7).right).toFloat()
        c.drawLine(colTailRight, top, colTailRight, bottom, darkPaint)

        // --- 7. 子项8: 组内细线 + 组右侧粗线 ---
        drawGroupLines(c, child, row.getChildAt(8) as? ViewGroup, top, bottom, thinPaint, darkPaint)

        // 右边框
        c.drawLine(right, top, right, bottom, thinPaint)
    }

    /**
     * 在复合视图组的内部分隔处绘制垂直线
     * @param c Canvas
     * @param child 行视图
     * @param group 嵌套的 ViewGroup
     * @param top 行顶部
     * @param bottom 行底部
     * @param innerPaint 内部分隔线画笔
     * @param borderPaint 外部边界画笔
     */
    private fun drawGroupLines(
        c: Canvas,
        child: View,
        group: ViewGroup?,
        top: Float,
        bottom: Float,
        innerPaint: Paint,
        borderPaint: Paint
    ) {
        // A null group, or one with no cells, draws nothing, not even its right border, so that
        // column boundary is missing for this row.
        if (group == null || group.childCount == 0) return
        // group 的 left 是相对于父行的偏移，转换为绝对坐标
        val groupAbsLeft = child.left + group.left
        // 内部分隔线
        for (i in 1 until group.childCount) {
            // The loop starts at 1 because the first cell's left edge is already the previous
            // column's boundary. Example: row left 0, group left 120 and cell left 30 give x =
            // 150.
            val x = (groupAbsLeft + group.getChildAt(i).left).toFloat()
            c.drawLine(x, top, x, bottom, innerPaint)
        }
        // 组右边界
        val groupAbsRight = (groupAbsLeft + group.width).toFloat()
        // The group's right edge uses borderPaint, and drawRowGrid always passes darkPaint for it.
        c.drawLine(groupAbsRight, top, groupAbsRight, bottom, borderPaint)
    }

    // ========== 和尾斜线 ==========

    private fun drawTrendLines(
        c: Canvas,
        recyclerView: RecyclerView,
        layoutChildIndex: Int,
        trendIndices: IntArray
    ) {
        val childCount = recyclerView.childCount
        // Each attached child is paired with the next attached child, so lines join adjacent
        // visible rows in layout order; with fewer than two children the loop does not run.
        for (i in 0 until childCount - 1) {
            val currentChild = recyclerView.getChildAt(i) ?: continue
            val nextChild = recyclerView.getChildAt(i + 1) ?: continue
            val currentPos = recyclerView.getChildAdapterPosition(currentChild)
            val nextPos = recyclerView.getChildAdapterPosition(nextChild)
            // Rows with no adapter position (negative), or at or beyond dataRowCount or the size
            // of trendIndices, get no segment, so the chain breaks there instead of reading out of
            // range.
            if (currentPos < 0 || nextPos < 0) continue
            if (currentPos >= dataRowCount || nextPos >= dataRowCount) continue
            if (currentPos >= trendIndices.size || nextPos >= trendIndices.size) continue

            val currentViewGroup = currentChild as? ViewGroup ?: continue
            val currentLayout = currentViewGroup.getChildAt(layoutChildIndex) as? ViewGroup
                ?: continue
            val nextViewGroup = nextChild as? ViewGroup ?: continue
            val nextLayout = nextViewGroup.getChildAt(layoutChildIndex) as? ViewGroup
                ?: continue

            val currentTrend = trendIndices[currentPos]
            val nextTrend = trendIndices[nextPos]
            // trendIndices gives, per adapter position, which cell of the group is marked, and
            // values outside the group's cells are skipped. Example: trendIndices[4] = 2 and
            // trendIndices[5] = 7 join cell 2 of row 4 to cell 7 of row 5.
            if (currentTrend < 0 || currentTrend >= currentLayout.childCount) continue
            if (nextTrend < 0 || nextTrend >= nextLayout.childCount) continue

            val currentTarget = currentLayout.getChildAt(currentTrend)
            val nextTarget = nextLayout.getChildAt(nextTrend)
            // The centre x adds three relative offsets (row, group, cell) and then half the cell
            // width.
            val startX = currentChild.left + currentLayout.left + currentTarget.left + currentTarget.width / 2f
            val startY = currentChild.top + currentTarget.height / 2f
            val endX = nextChild.left + nextLayout.left + nextTarget.left + nextTarget.width / 2f
            val endY = nextChild.top + nextTarget.height / 2f
            c.drawLine(startX, startY, endX, endY, linePaint)
        }
    }
}

/*
 * Draws straight segments beneath the RecyclerView's items, from a chosen cell in one row to the
 * chosen cell in the next adapter row. Each registered LineGroup is drawn on every onDraw pass
 * with its own color and width. For each group, the attached children in its data range are sorted
 * by adapter position, and only neighbours whose positions differ by one are joined.
 */
package com.example.zoushitu.view

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

class QlcLineDecoration : RecyclerView.ItemDecoration() {

    /**
     * columnMapper maps an adapter position to the child index of a cell inside the LinearLayout
     * with id zoneViewId; positions at or past dataSize are ignored by this group.
     */
    data class LineGroup(
        val color: Int,
        val strokeWidth: Float,
        val dataSize: Int,
        val columnMapper: (Int) -> Int,
        val zoneViewId: Int
    )

    /**
     * Groups are drawn in insertion order, so later groups paint over earlier ones; nothing
     * removes duplicates.
     */
    private val groups = mutableListOf<LineGroup>()

    fun addGroup(group: LineGroup) {
        groups.add(group)
    }

    fun clearGroups() {
        groups.clear()
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (group in groups) {
            drawGroup(canvas, parent, group)
        }
    }

    private fun drawGroup(canvas: Canvas, parent: RecyclerView, group: LineGroup) {
        // A new Paint is built for each group on each pass, so changing a group's color takes
        // effect on the next redraw.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = group.color
            strokeWidth = group.strokeWidth
            style = Paint.Style.STROKE
        }

        data class Item(val position: Int, val view: View)
        val items = mutableListOf<Item>()

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            /**
             * Children without an adapter position report a negative value and are skipped.
             */
            if (pos >= 0 && pos < group.dataSize) {
                items.add(Item(pos, child))
            }
        }

        if (items.size > 1) {
            items.sortBy { it.position }
        }

        for (i in 0 until items.size - 1) {
            val curr = items[i]
            val next = items[i + 1]

            // A gap breaks the line: with visible positions 3, 4 and 6, only 3 to 4 is joined.
            if (next.position == curr.position + 1) {
                val currZone = curr.view.findViewById<LinearLayout>(group.zoneViewId) ?: continue
                val nextZone = next.view.findViewById<LinearLayout>(group.zoneViewId) ?: continue

                val currColIdx = group.columnMapper(curr.position)
                val nextColIdx = group.columnMapper(next.position)

                // Mapped indices outside either zone's child range draw nothing for that pair.
                if (currColIdx >= 0 && nextColIdx >= 0 && currColIdx < currZone.childCount && nextColIdx < nextZone.childCount) {
                    val currCell = currZone.getChildAt(currColIdx) ?: continue
                    val nextCell = nextZone.getChildAt(nextColIdx) ?: continue

                    // Adding the left offsets gives RecyclerView coordinates only when the zone is
                    // a direct child of the row and the cell a direct child of the zone; e.g. row
                    // 0, zone 20, cell 40, width 30 gives 0 + 20 + 40 + 15 = 75.
                    val startX = curr.view.left + currZone.left + currCell.left + currCell.width / 2f
                    val startY = curr.view.top + currZone.top + currCell.top + currCell.height / 2f
                    val endX = next.view.left + nextZone.left + nextCell.left + nextCell.width / 2f
                    val endY = next.view.top + nextZone.top + nextCell.top + nextCell.height / 2f

                    canvas.drawLine(startX, startY, endX, endY, paint)
                }
            }
        }
    }
}

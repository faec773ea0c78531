/*
 * Draws, for each of the three digit positions, straight segments between the hit cells of each
 * pair of neighbouring RecyclerView children. Each pair is joined on its own, so a row that fails
 * any check breaks the line on both of its sides.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.data.FC3DItem

/**
 * 福彩3D【样式B】走势线覆盖层
 * 3条彩色线（百位/十位/个位），相邻两行的命中格之间连线
 */
class FC3DStyleBLineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var recyclerView: RecyclerView? = null
    private var dataList: List<FC3DItem> = emptyList()

    // 3个位置的画笔（百位、十位、个位）
    private val linePaints = arrayOf(
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D32F2F")   // 百位：红色
            strokeWidth = 0.8f
            style = Paint.Style.STROKE
        },
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1976D2")  // 十位：蓝色
            strokeWidth = 0.8f
            style = Paint.Style.STROKE
        },
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#7B1FA2")  // 个位：紫色
            strokeWidth = 0.8f
            style = Paint.Style.STROKE
        }
    )

    fun setRecyclerView(rv: RecyclerView) { recyclerView = rv }
    fun setData(data: List<FC3DItem>) { dataList = data; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        // At least two children are needed to form a pair.
        if (dataList.isEmpty() || rv.childCount < 2) return

        val layoutIds = intArrayOf(R.id.layout1, R.id.layout2, R.id.layout3)

        for (posIdx in 0..2) {
            val layoutId = layoutIds[posIdx]
            // Pairs follow child order, each child joined to the next one laid out.
            for (i in 0 until rv.childCount - 1) {
                val child1 = rv.getChildAt(i) ?: continue
                val child2 = rv.getChildAt(i + 1) ?: continue
                val pos1 = rv.getChildAdapterPosition(child1)
                val pos2 = rv.getChildAdapterPosition(child2)
                // Both rows need adapter positions inside the list; -1 or a position past the data
                // skips the pair.
                if (pos1 < 0 || pos1 >= dataList.size || pos2 < 0 || pos2 >= dataList.size) continue
                val row1 = child1.findViewById<LinearLayout>(layoutId) ?: continue
                val row2 = child2.findViewById<LinearLayout>(layoutId) ?: continue
                // posIdx picks the digit and the layout together: nums 5, 2, 7 with posIdx 1
                // selects cell 2 in layout2.
                val num1 = dataList[pos1].nums.getOrNull(posIdx) ?: continue
                val num2 = dataList[pos2].nums.getOrNull(posIdx) ?: continue
                if (num1 !in 0..9 || num2 !in 0..9) continue
                val cell1 = row1.getChildAt(num1) as? TextView ?: continue
                val cell2 = row2.getChildAt(num2) as? TextView ?: continue
                // Both cells must carry the string tag "hit"; the comparison uses equals, so any
                // other tag or null skips the segment.
                if (cell1.tag != "hit" || cell2.tag != "hit") continue
                // 逐格计算坐标（坐标系：相对本视图在窗口中的位置）
                val loc1 = IntArray(2); val loc2 = IntArray(2)
                val myLoc = IntArray(2)
                cell1.getLocationInWindow(loc1); cell2.getLocationInWindow(loc2)
                // Cell window positions minus this view's give coordinates on this canvas; centers
                // use float division, so a 25-pixel-wide cell centers at 12.5.
                getLocationInWindow(myLoc)
                val x1 = (loc1[0] - myLoc[0]) + cell1.width / 2f
                val y1 = (loc1[1] - myLoc[1]) + cell1.height / 2f
                val x2 = (loc2[0] - myLoc[0]) + cell2.width / 2f
                val y2 = (loc2[1] - myLoc[1]) + cell2.height / 2f
                canvas.drawLine(x1, y1, x2, y2, linePaints[posIdx])
            }
        }
    }
}

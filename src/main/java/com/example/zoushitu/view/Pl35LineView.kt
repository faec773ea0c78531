/*
 * Draws per-position trend lines between adjacent rows of a RecyclerView, joining the cell of each
 * row's digit to the cell of the next row's digit. setData and any relayout of the attached
 * RecyclerView call markDirty, which only flags the segments and schedules a redraw. onDraw then
 * rebuilds the segments once through computeLines, which stores them per color in lineGroups. It
 * draws each color with a single drawLines call using a cached Paint. Cell centers are taken from
 * global visible rects and shifted into this view's local coordinates.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.data.PlData

/**
 * 排列3/5走势图连线用View
 * 支持合买/单排模式
 * 按颜色分组批量绘制
 */
class Pl35LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Source of the row item views; only rows with a bound ViewHolder can yield segments.
     */
    private var recyclerView: RecyclerView? = null
    private var dataList: List<PlData> = emptyList()

    /**
     * True links positions 0 to 4, false only positions 0 to 2.
     */
    var isCombinedMode: Boolean = true

    // 按颜色分组的线段坐标: color -> List(startX, startY, endX, endY, startX, startY, ...)
    private val lineGroups = LinkedHashMap<Int, MutableList<Float>>(8)
    // Paint缓存，按颜色复用
    private val paintCache = HashMap<Int, Paint>(8)
    /**
     * Applied to new Paints, and getPaint re-applies it on every lookup.
     */
    private var strokeWidth = 1.0f
    /**
     * Set by markDirty and cleared in onDraw after computeLines, so repeated invalidations reuse
     * the same segments until data or layout change again.
     */
    private var linesDirty = true

    /**
     * Scratch rects reused for every segment; tmpRectSelf holds this view's global rect,
     * tmpRectCell each cell in turn.
     */
    private val tmpRectCell = Rect()
    private val tmpRectSelf = Rect()

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    fun setRecyclerView(rv: RecyclerView) {
        // The listener is removed from any previous RecyclerView first, so a repeated call with
        // the same view still leaves one registration.
        this.recyclerView?.removeOnLayoutChangeListener(rvLayoutChangeListener)
        this.recyclerView = rv
        rv.addOnLayoutChangeListener(rvLayoutChangeListener)
    }
    /**
     * Cell positions may move on any RecyclerView relayout, so the cached segments are marked
     * stale.
     */
    private val rvLayoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        markDirty()
    }

    /**
     * A one-element list never produces segments, since computeLines needs at least two rows.
     */
    fun setData(list: PlData) { setData(listOf(list)) }
    fun setData(list: List<PlData>) {
        dataList = list
        markDirty()
    }

    /** 标记线段需要重新计算，并异步重绘 */
    private fun markDirty() {
        linesDirty = true
        // The invalidate is posted rather than called directly, so a call from inside a layout
        // callback only queues the redraw.
        post { invalidate() }
    }

    fun setStrokeWidth(w: Float) {
        strokeWidth = w
        // 更新所有缓存Paint的线宽
        paintCache.values.forEach { it.strokeWidth = w }
    }

    /**
     * Indexed by position like posLayoutIds, so position 0 is drawn in the first color.
     */
    private val posLineColors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"),
        Color.parseColor("#E65100"), Color.parseColor("#00796B")
    )
    private val posLayoutIds = intArrayOf(
        R.id.layoutPos1, R.id.layoutPos2, R.id.layoutPos3, R.id.layoutPos4, R.id.layoutPos5
    )

    /** 清空线段数据，保留List对象复用 */
    private fun clearLines() {
        // Lists stay in the map when emptied; onDraw skips those holding fewer than four floats.
        for (list in lineGroups.values) {
            list.clear()
        }
    }

    private fun addLine(x1: Float, y1: Float, x2: Float, y2: Float, color: Int) {
        // One flat list per color, sized for 128 floats (32 segments) before it grows.
        val list = lineGroups.getOrPut(color) { ArrayList(128) }
        list.add(x1); list.add(y1); list.add(x2); list.add(y2)
    }

    /** 获取或创建指定颜色的Paint */
    private fun getPaint(color: Int): Paint {
        return paintCache.getOrPut(color) {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; this.strokeWidth = this@Pl35LineView.strokeWidth
                strokeCap = Paint.Cap.ROUND; this.color = color
            }
        }.also { it.strokeWidth = this@Pl35LineView.strokeWidth }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (linesDirty) {
            computeLines()
            linesDirty = false
        }
        // 按颜色分组批量绘制
        for ((color, coords) in lineGroups) {
            // drawLines reads quadruples x0, y0, x1, y1, so four floats make one segment.
            if (coords.size >= 4) {
                canvas.drawLines(coords.toFloatArray(), getPaint(color))
            }
        }
    }

    /** 计算所有线段（仅在数据或布局变化时调用） */
    private fun computeLines() {
        // Clearing first means every early return below leaves nothing to draw.
        clearLines()
        val rv = recyclerView ?: return
        if (dataList.size < 2) return
        // Width or height is zero before the first layout.
        if (width == 0 || height == 0) return

        // 获取自身在屏幕上的位置（用于坐标转换）
        getGlobalVisibleRect(tmpRectSelf)
        // Empty when this view is fully clipped off screen.
        if (tmpRectSelf.isEmpty) return

        // 对每个位置，从上到下相邻期号连线
        val posCount = if (isCombinedMode) 5 else 3
        for (posIdx in 0 until posCount) {
            val layoutId = posLayoutIds[posIdx]
            val color = posLineColors[posIdx]

            // Rows i and i+1 are paired, so four rows give three segments per position.
            for (i in 0 until dataList.size - 1) {
                // The digit doubles as the child index, so digit 7 selects the eighth cell of the
                // position layout.
                val curNum = dataList[i].numbers.getOrNull(posIdx) ?: continue
                val nextNum = dataList[i + 1].numbers.getOrNull(posIdx) ?: continue

                // Rows without a bound holder are skipped, so lines stop at the edges of the bound
                // range.
                val holder1 = rv.findViewHolderForAdapterPosition(i) ?: continue
                val holder2 = rv.findViewHolderForAdapterPosition(i + 1) ?: continue

                val layout1 = holder1.itemView.findViewById<LinearLayout>(layoutId) ?: continue
                val layout2 = holder2.itemView.findViewById<LinearLayout>(layoutId) ?: continue

                val cell1 = layout1.getChildAt(curNum) ?: continue
                val cell2 = layout2.getChildAt(nextNum) ?: continue

                // 使用getGlobalVisibleRect获取最新屏幕坐标
                cell1.getGlobalVisibleRect(tmpRectCell)
                if (tmpRectCell.isEmpty) continue
                // Global to local, for example cell center x 540 minus self left 20 gives 520.
                val startX = (tmpRectCell.centerX() - tmpRectSelf.left).toFloat()
                val startY = (tmpRectCell.centerY() - tmpRectSelf.top).toFloat()

                cell2.getGlobalVisibleRect(tmpRectCell)
                if (tmpRectCell.isEmpty) continue
                val endX = (tmpRectCell.centerX() - tmpRectSelf.left).toFloat()
                val endY = (tmpRectCell.centerY() - tmpRectSelf.top).toFloat()

                addLine(startX, startY, endX, endY, color)
            }
        }
    }
}

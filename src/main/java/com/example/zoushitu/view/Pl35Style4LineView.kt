/*
 * Draws trend polylines over a RecyclerView of draw rows by finding, in each visible row, the
 * digit cell that row's numbers hit and joining the centres of those cells. The list comes from
 * setRecyclerView and the numbers from setData, and onDraw does nothing until both are set. It
 * also draws nothing unless isCombinedMode is true. Each visible child is matched to its PlData by
 * adapter position, and the cell's window position is converted into this view's coordinates. The
 * span line is drawn first and the five position lines after it, all sharing one pair of paints
 * that each pass recolours.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.PlData

/**
 * 排列3/5 样式4宽表：位置走势折线 View
 *
 * 绘制两组折线：
 * 1. 跨度综合区：连接每期"当前跨度值"在 0~9 列的位置，紫色线
 * 2. 5个位置走势区：每个位置单独一条折线，各用一种颜色
 *
 * 仅 isCombinedMode = true 时绘制。
 */
class Pl35Style4LineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Only read in onDraw, and setting it does not invalidate, so the lines appear on the next
     * redraw.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Indexed by each visible row's adapter position, so it has to follow the adapter's item
     * order.
     */
    private var data: List<PlData> = emptyList()

    /** 大板模式 = true，独立板 = false */
    var isCombinedMode: Boolean = false

    /** 复用缓冲数组（避免每次 onDraw 重新分配） */
    private val selfLoc = IntArray(2)

    /** 位置走势折线颜色 */
    private val posColors = intArrayOf(
        Color.parseColor("#D32F2F"), // 位置1
        Color.parseColor("#C62828"), // 位置2
        Color.parseColor("#B71C1C"), // 位置3
        Color.parseColor("#1976D2"), // 位置4
        Color.parseColor("#1565C0")  // 位置5
    )

    /** 跨度折线颜色（紫色） */
    private val spanLineColor = Color.parseColor("#7B1FA2")

    // 折线画笔（细线）
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Width in pixels, and the dot radius is derived from it: 0.8 × 1.8 = 1.44 px.
        strokeWidth = 0.8f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    // 节点圆点画笔（填充实心，节点小）
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    init {
        // 启用绘制，不接收点击和焦点
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        recyclerView = rv
    }

    fun setData(list: List<PlData>) {
        data = list
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty()) return

        // 获取自己在窗口中的位置（用于把 cell 坐标转换到自己的坐标系）
        val selfLoc = selfLoc
        // Filled once per frame and read by both draw helpers, which subtract it from every cell
        // location; a cell at (120, 340) with this view at (20, 300) gives an offset of (100, 40).
        getLocationInWindow(selfLoc)

        // 仅在大板留白模式下绘制折线
        if (isCombinedMode) {
            // 0. 先绘制跨度综合折线（最底层）
            drawSpanLine(canvas, rv)
            // 1. 再绘制5个位置走势折线（颜色区分）
            for (posIdx in 0 until 5) {
                // Drawn after the span line, so these lines paint over it where they cross.
                drawPosLine(canvas, rv, posIdx)
            }
        }
    }

    /** 绘制跨度综合折线（紫色，连接每期"当前跨度值"在0~9列的位置） */
    private fun drawSpanLine(canvas: Canvas, rv: RecyclerView) {
        // Colour is set before alpha because assigning the colour also replaces alpha; the parsed
        // colours are opaque, so the reverse order would leave the lines opaque.
        linePaint.color = spanLineColor
        linePaint.alpha = 200
        dotPaint.color = spanLineColor
        dotPaint.alpha = 240

        val points = mutableListOf<PointF>()

        // 遍历RecyclerView所有可见子View
        for (i in 0 until rv.childCount) {
            val row = rv.getChildAt(i) ?: continue
            // Rows being removed or not yet bound report a negative position and are skipped.
            val pos = rv.getChildAdapterPosition(row)
            if (pos < 0 || pos >= data.size) continue

            // 计算当前行的跨度值
            val nums = data[pos].numbers
            if (nums.isEmpty()) continue
            // The spread of the row's numbers is used directly as the column index, e.g. [3, 7, 1,
            // 5, 9] gives 9 − 1 = 8, the ninth cell of layoutDist.
            val span = nums.max() - nums.min()

            // 找到行内 layoutDist 容器，获取 span 列的位置
            val distContainer = row.findViewById<LinearLayout>(R.id.layoutDist) ?: continue
            // A container with too few cells drops the row from the line instead of clamping the
            // index.
            if (distContainer.childCount <= span) continue

            val targetCell = distContainer.getChildAt(span) ?: continue

            // 把 cell 中心坐标转换到自己的坐标系
            val cellLoc = IntArray(2)
            targetCell.getLocationInWindow(cellLoc)
            // Cell centre in this view's coordinates: the offset (100, 40) plus half of a 30 × 24
            // cell gives (115, 52).
            val cx = (cellLoc[0] - selfLoc[0]).toFloat() + targetCell.width / 2f
            val cy = (cellLoc[1] - selfLoc[1]).toFloat() + targetCell.height / 2f
            // Only the vertical position is checked, and the path joins the remaining rows
            // directly across any dropped ones.
            if (cy < 0 || cy > height) continue // 跳过完全不可见的
            points.add(PointF(cx, cy))
        }

        // A single point produces neither a segment nor dots.
        if (points.size < 2) return

        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }
        canvas.drawPath(path, linePaint)

        // 仅在节点处画小圆点
        val dotR = linePaint.strokeWidth * 1.8f
        for (p in points) {
            canvas.drawCircle(p.x, p.y, dotR, dotPaint)
        }
    }

    /** 绘制单个位置的折线 */
    private fun drawPosLine(canvas: Canvas, rv: RecyclerView, posIdx: Int) {
        // posIdx selects both the colour and the container, so it has to stay within 0..4 to index
        // posColors.
        linePaint.color = posColors[posIdx]
        // 设置半透明
        linePaint.alpha = 200
        dotPaint.color = posColors[posIdx]
        dotPaint.alpha = 240

        // 找到该位置对应的 layoutId
        val layoutId = when (posIdx) {
            0 -> R.id.layoutPos1
            1 -> R.id.layoutPos2
            2 -> R.id.layoutPos3
            3 -> R.id.layoutPos4
            else -> R.id.layoutPos5
        }

        drawLineForPos(canvas, rv, layoutId, posIdx)
    }

    /**
     * 通用折线绘制：基于某个包含数字格子的容器ID，
     * 连接每期"命中数字"位置的中心点为折线。
     */
    private fun drawLineForPos(
        canvas: Canvas,
        rv: RecyclerView,
        layoutId: Int,
        posIdx: Int
    ) {
        val points = mutableListOf<PointF>()

        // 遍历RecyclerView所有可见子View
        for (i in 0 until rv.childCount) {
            val row = rv.getChildAt(i) ?: continue
            val pos = rv.getChildAdapterPosition(row)
            if (pos < 0 || pos >= data.size) continue

            val num = data[pos].numbers
            // The digit at this position is the cell index, e.g. numbers [3, 7, 1, 5, 9] with
            // posIdx 1 pick cell 7 of layoutPos2.
            val hitDigit = num[posIdx] // 命中数字 0~9

            // 找到行内对应的容器，获取目标数字格子
            val container = row.findViewById<LinearLayout>(layoutId) ?: continue
            if (container.childCount <= hitDigit) continue // 安全兜底

            val targetCell = container.getChildAt(hitDigit) ?: continue

            // 把 cell 中心坐标转换到自己的坐标系
            val cellLoc = IntArray(2)
            targetCell.getLocationInWindow(cellLoc)
            val cx = (cellLoc[0] - selfLoc[0]).toFloat() + targetCell.width / 2f
            val cy = (cellLoc[1] - selfLoc[1]).toFloat() + targetCell.height / 2f
            if (cy < 0 || cy > height) continue // 跳过完全不可见的
            points.add(PointF(cx, cy))
        }

        if (points.size < 2) return

        // 路径绘制：一条连续线条
        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }
        canvas.drawPath(path, linePaint)

        // 仅在节点处画小圆点
        val dotR = linePaint.strokeWidth * 1.8f
        for (p in points) {
            canvas.drawCircle(p.x, p.y, dotR, dotPaint)
        }
    }
}

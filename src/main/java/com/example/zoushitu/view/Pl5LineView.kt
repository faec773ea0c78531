/*
 * Overlay that draws, for each of five positions, a coloured polyline through the hit cell of
 * every visible row of an attached RecyclerView. The caller sets the RecyclerView and a list whose
 * indices match adapter positions, and each setData call redraws. onDraw reads this view's window
 * position once, then calls drawPosLine five times; each call finds the cells through a layout ID,
 * converts them to this view's coordinates and joins their centres.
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
 * P5专用趋势线覆盖层 - 按位连接各可见行中命中号码所在的单元格
 *
 * ★ 使用 getLocationInWindow() 计算单元格相对本视图的坐标
 * ★ 颜色/布局 ID 按位存放在数组中
 */
class Pl5LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Must be set before anything is drawn; while it is null, onDraw returns at once.
     */
    private var recyclerView: RecyclerView? = null
    private var data: List<PlData> = emptyList()
    
    // ★ 复用 IntArray 避免 onDraw 中反复分配
    private val selfLoc = IntArray(2)

    // ★ 扁平化为 IntArray 避免装箱开销
    private val posColors = intArrayOf(
        Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
        Color.parseColor("#388E3C"), Color.parseColor("#F57C00"),
        Color.parseColor("#7B1FA2"))
    /**
     * Index i selects both the colour and the container layout for position i, so both arrays need
     * five entries in the same order.
     */
    private val posLayoutIds = intArrayOf(
        R.id.layoutWan, R.id.layoutQian, R.id.layoutBai,
        R.id.layoutShi, R.id.layoutGe)

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1.2f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    init {
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) { recyclerView = rv }
    fun setData(list: List<PlData>) { data = list; invalidate() }
    
    var isCombinedMode: Boolean = false

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty()) return
        getLocationInWindow(selfLoc)

        for (posIdx in 0 until 5) {
            drawPosLine(canvas, rv, posIdx)
        }
    }

    private fun drawPosLine(canvas: Canvas, rv: RecyclerView, posIdx: Int) {
        linePaint.color = posColors[posIdx]
        // Alpha is set after color because setting the color also replaces its alpha.
        linePaint.alpha = 200
        dotPaint.color = posColors[posIdx]
        dotPaint.alpha = 240

        val layoutId = posLayoutIds[posIdx]
        val points = ArrayList<PointF>()

        for (i in 0 until rv.childCount) {
            val row = rv.getChildAt(i) ?: continue
            val adapterPos = rv.getChildAdapterPosition(row)
            if (adapterPos < 0 || adapterPos >= data.size) continue

            val item = data[adapterPos]
            // 该位开出的号码即为命中单元格的下标
            val hitDigit = item.numbers[posIdx]
            val container = row.findViewById<LinearLayout>(layoutId) ?: continue
            // The digit is used as a child index, so a container with no child at that index is
            // skipped.
            if (container.childCount <= hitDigit) continue
            val cell = container.getChildAt(hitDigit) ?: continue

            // ★ 使用窗口坐标，一次调用获取绝对位置
            val cellLoc = IntArray(2)
            cell.getLocationInWindow(cellLoc)
            // Example: a cell 40 wide at window x 300, with this view at window x 20, gives cx =
            // 280 + 20 = 300.
            val cx = (cellLoc[0] - selfLoc[0]) + cell.width / 2f
            val cy = (cellLoc[1] - selfLoc[1]) + cell.height / 2f
            points.add(PointF(cx, cy))
        }

        if (points.size < 2) return

        // Points are joined in the order of rv's children, with no check that adapter positions
        // are consecutive.
        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (j in 1 until points.size) path.lineTo(points[j].x, points[j].y)

        canvas.drawPath(path, linePaint)

        // With stroke width 1.2 the dot radius is 2.16 pixels.
        val dotR = linePaint.strokeWidth * 1.8f
        for (pt in points) canvas.drawCircle(pt.x, pt.y, dotR, dotPaint)
    }
}

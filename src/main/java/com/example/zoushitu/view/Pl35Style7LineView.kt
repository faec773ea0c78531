/*
 * Draws three trend polylines over a RecyclerView of draw rows: the PlData pl3Span value, the
 * spread of all numbers and the last digit of their sum. onDraw records this view's window origin,
 * then calls drawTrendLine with a container id, a colour and a lambda producing a column index.
 * drawTrendLine maps each visible row to its PlData by adapter position, locates the indexed cell,
 * joins the cell centres and marks each with a small dot. No mode flag gates drawing; it only
 * needs setRecyclerView and non-empty data from setData.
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
 * 排列3/5 样式7走势趋势折线 View
 *
 * 绘制3条号码位置折线：
 * 1. 排列3跨度走势（蓝色）：命中列对应 layoutPl3SpanTrend 的 0~9（pl3Span 字段）
 * 2. 排列5跨度走势（绿色）：命中列对应 layoutPl5SpanTrend 的 0~9（numbers.max-min）
 * 3. 排列5和值尾（橙色）：命中列对应 layoutPl5SumTail 的 0~9（和值%10）
 */
class Pl35Style7LineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Setting it does not invalidate, so the lines show on the next redraw.
     */
    private var recyclerView: RecyclerView? = null
    private var data: List<PlData> = emptyList()

    private val selfLoc = IntArray(2)

    private val pl3SpanColor = Color.parseColor("#1565C0") // 排列3跨度：蓝色
    private val pl5SpanColor = Color.parseColor("#388E3C") // 排列5跨度：绿色
    private val pl5SumTailColor = Color.parseColor("#E65100") // 排列5和值尾：橙色

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 0.8f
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

        // Reused by all three lines in this frame; each cell coordinate is an offset from this
        // origin.
        getLocationInWindow(selfLoc)
        // 直接绘制3条趋势线（无 mode 判断）
        drawTrendLine(canvas, rv, R.id.layoutPl3SpanTrend, pl3SpanColor) { item ->
            // 使用 pl3Span 字段
            item.pl3Span
        }
        // Spread of the numbers, e.g. [3, 7, 1, 5, 9] gives 9 − 1 = 8; an empty list gives 0
        // through the null fallbacks.
        drawTrendLine(canvas, rv, R.id.layoutPl5SpanTrend, pl5SpanColor) { item ->
            item.numbers.maxOrNull()?.minus(item.numbers.minOrNull() ?: 0) ?: 0
        }
        // Last digit of the sum, so the same row gives 25 → 5.
        drawTrendLine(canvas, rv, R.id.layoutPl5SumTail, pl5SumTailColor) { item ->
            item.numbers.sum() % 10
        }
    }

    /**
     * 绘制单条走势趋势折线。
     *
     * @param layoutId   目标 LinearLayout 的资源 ID（含数字格子）
     * @param color      折线颜色
     * @param valueExtractor lambda，从 PlData 提取命中数字，超出 0~9 的行跳过
     */
    private fun drawTrendLine(
        canvas: Canvas,
        rv: RecyclerView,
        layoutId: Int,
        color: Int,
        valueExtractor: (PlData) -> Int
    ) {
        linePaint.color = color
        // Set after the colour, because assigning the colour replaces alpha too.
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 240

        val points = mutableListOf<PointF>()

        for (i in 0 until rv.childCount) {
            val row = rv.getChildAt(i) ?: continue
            val pos = rv.getChildAdapterPosition(row)
            if (pos < 0 || pos >= data.size) continue

            val item = data[pos]
            val hitDigit = valueExtractor(item)
            // Values outside 0..9 drop the row from the line instead of being clamped, so pl3Span
            // is used only when it already fits a column.
            if (hitDigit < 0 || hitDigit > 9) continue

            val container = row.findViewById<LinearLayout>(layoutId) ?: continue
            // Also skips rows whose container has fewer cells than the index.
            if (container.childCount <= hitDigit) continue

            val targetCell = container.getChildAt(hitDigit) ?: continue

            val cellLoc = IntArray(2)
            targetCell.getLocationInWindow(cellLoc)
            // A 30 × 24 cell at window (120, 340), with this view at (20, 300), maps to the centre
            // (115, 52).
            val cx = (cellLoc[0] - selfLoc[0]).toFloat() + targetCell.width / 2f
            val cy = (cellLoc[1] - selfLoc[1]).toFloat() + targetCell.height / 2f
            // Rows whose centre lies above or below this view are dropped, and the path joins the
            // remaining ones directly.
            if (cy < 0 || cy > height) continue
            points.add(PointF(cx, cy))
        }

        // A lone point produces no path and no dots.
        if (points.size < 2) return

        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }
        canvas.drawPath(path, linePaint)

        // The radius follows the stroke width: 0.8 × 1.8 = 1.44 px.
        val dotR = linePaint.strokeWidth * 1.8f
        for (p in points) {
            canvas.drawCircle(p.x, p.y, dotR, dotPaint)
        }
    }
}

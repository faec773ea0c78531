/*
 * Draws three trend polylines over a RecyclerView of draw rows: the span of the first three
 * digits, the span of all five, and the last digit of their sum. onDraw records this view's window
 * origin, then calls drawTrendLine once per line with a container id, a colour and a lambda that
 * turns a PlData into a column index. drawTrendLine walks the visible rows, finds the indexed cell
 * in that container and joins the cell centres. Nothing is drawn until setRecyclerView and setData
 * have supplied a list and non-empty data.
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
 * 排列3/5 样式6走势趋势折线 View
 *
 * 绘制3条号码位置折线：
 * 1. pl3当前跨度（蓝色）：前3位的跨度，命中列对应 layoutPl3SpanDist 的 0~9
 * 2. pl5当前跨度（紫色）：前5位的跨度，命中列对应 layoutPl5SpanDist 的 0~9
 * 3. 和值尾（橙色）：命中列对应 layoutSumTail 的 0~9
 */
class Pl35Style6LineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<PlData> = emptyList()

    /**
     * Shared by all three lines in a frame and refreshed at the start of each onDraw.
     */
    private val selfLoc = IntArray(2)

    private val colorPl3Span = Color.parseColor("#1565C0") // pl3跨度：蓝色
    private val colorPl5Span = Color.parseColor("#7B1FA2") // pl5跨度：紫色
    private val colorSumTail = Color.parseColor("#E65100") // 和值尾：橙色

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
        // Needed for onDraw to run on a plain View; non-clickable and non-focusable so it does not
        // take touches or focus from the list.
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

        getLocationInWindow(selfLoc)
        // 绘制三条趋势线
        drawTrendLine(canvas, rv, R.id.layoutPl3SpanDist, colorPl3Span) { item ->
            val n = item.numbers
            // Rows with fewer than three numbers map to column 0 instead of being skipped.
            if (n.size >= 3) {
                // Only the first three digits count, e.g. [3, 7, 1, 5, 9] gives 7 − 1 = 6.
                val s3 = intArrayOf(n[0], n[1], n[2])
                s3.max() - s3.min()
            } else 0
        }
        drawTrendLine(canvas, rv, R.id.layoutPl5SpanDist, colorPl5Span) { item ->
            val n = item.numbers
            // The same row gives 9 − 1 = 8, and fewer than five numbers fall back to column 0.
            if (n.size >= 5) {
                n.max() - n.min()
            } else 0
        }
        // Sum modulo 10, e.g. 3 + 7 + 1 + 5 + 9 = 25 gives 5; an empty list sums to 0.
        drawTrendLine(canvas, rv, R.id.layoutSumTail, colorSumTail) { item ->
            item.numbers.sum() % 10
        }
    }

    /**
     * hitDigit: (PlData) -> Int 返回命中数字，结果限制在 0~9
     */
    private fun drawTrendLine(
        canvas: Canvas,
        rv: RecyclerView,
        layoutId: Int,
        color: Int,
        hitDigit: (PlData) -> Int
    ) {
        linePaint.color = color
        // Alpha comes after colour because setting the colour resets alpha.
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 240

        val points = mutableListOf<PointF>()

        for (i in 0 until rv.childCount) {
            val row = rv.getChildAt(i) ?: continue
            val pos = rv.getChildAdapterPosition(row)
            if (pos < 0 || pos >= data.size) continue

            val item = data[pos]
            // Out-of-range results are clamped to 0 or 9 instead of dropping the row, so each
            // bound row adds a point when its cell exists.
            val digit = hitDigit(item).coerceIn(0, 9)

            val container = row.findViewById<LinearLayout>(layoutId) ?: continue
            if (container.childCount <= digit) continue

            val targetCell = container.getChildAt(digit) ?: continue

            val cellLoc = IntArray(2)
            targetCell.getLocationInWindow(cellLoc)
            // A 30 × 24 cell at window (120, 340), with this view at (20, 300), maps to the centre
            // (115, 52).
            val cx = (cellLoc[0] - selfLoc[0]).toFloat() + targetCell.width / 2f
            val cy = (cellLoc[1] - selfLoc[1]).toFloat() + targetCell.height / 2f
            // Only vertical visibility is checked, and the horizontal position is never tested.
            if (cy < 0 || cy > height) continue
            points.add(PointF(cx, cy))
        }

        // Fewer than two points draw nothing, not even dots.
        if (points.size < 2) return

        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }
        canvas.drawPath(path, linePaint)

        val dotR = linePaint.strokeWidth * 1.8f
        for (p in points) {
            canvas.drawCircle(p.x, p.y, dotR, dotPaint)
        }
    }
}

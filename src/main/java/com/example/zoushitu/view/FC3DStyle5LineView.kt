/*
 * Draws two polylines over a RecyclerView's visible rows: one through the cell at each row's digit
 * sum, one through the cell at that sum's last digit. onDraw first stores this view's window
 * position in selfLoc, and every cell is then measured against it, so both lines share one origin.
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
import com.example.zoushitu.data.FC3DItem

/**
 * 福彩3D【样式五】走势线覆盖层
 * 绘制两条走势线：
 *   橙色线（和值走势）= 开奖各位数字之和，限定在 0-27，对应 layoutSumTrend 的格子
 *   青绿线（和值尾数走势）= 开奖各位之和取个位，对应 layoutTailTrend 的格子
 */
class FC3DStyle5LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<FC3DItem> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1f; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    // 每条线的颜色
    private val lineColors = intArrayOf(
        Color.parseColor("#FF6D00"),   // 橙色 - 和值
        Color.parseColor("#00796B")    // 青绿色 - 和值尾数
    )

    // 每条线对应的列 layout id
    private val lineLayoutIds = intArrayOf(
        R.id.layoutSumTrend,   // 和值
        R.id.layoutTailTrend    // 和值尾数
    )

    private val selfLoc = IntArray(2)

    init {
        // Transparent, not clickable and not focusable, so the rows underneath stay visible and
        // touches are not consumed here.
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) { recyclerView = rv }
    /**
     * Setting data redraws at once; setRecyclerView does not, so the list is first drawn on the
     * next invalidate.
     */
    fun setData(newData: List<FC3DItem>) { data = newData; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return

        // Must run before drawTrendLine, since getCellCenter subtracts selfLoc from every cell
        // position.
        getLocationInWindow(selfLoc)

        // 依次画两条走势线
        for (i in 0 until 2) {
            drawTrendLine(canvas, rv, i)
        }
    }

    /**
     * 画一条走势线
     * trendIdx: 0=和值, 1=和值尾数
     */
    private fun drawTrendLine(canvas: Canvas, rv: RecyclerView, trendIdx: Int) {
        val color = lineColors[trendIdx]
        // Alpha is set after color because setting the color also replaces the alpha; both paints
        // are shared by the two lines, so they are recolored on each call.
        linePaint.color = color; linePaint.alpha = 200
        dotPaint.color = color; dotPaint.alpha = 230

        val pts = ArrayList<PointF>()

        for (vi in 0 until rv.childCount) {
            val child = rv.getChildAt(vi) ?: continue
            if (child.visibility != View.VISIBLE) continue
            val pos = rv.getChildAdapterPosition(child)
            // Rows with no adapter position (-1) or one past the data are skipped, and the path
            // then joins the neighbouring points directly.
            if (pos < 0 || pos >= data.size) continue

            val layout = child.findViewById<LinearLayout>(lineLayoutIds[trendIdx]) ?: continue
            val item = data[pos]

            val targetIdx = when (trendIdx) {
                // Example: nums 3, 8, 9 sum to 20, which picks cell 20 here and cell 0 in the tail
                // layout; sums above 27 are clamped to 27.
                0 -> item.nums.sum().coerceIn(0, 27)                  // 和值：0-27
                1 -> item.nums.sum() % 10                       // 和值尾数：取个位
                else -> continue
            }
            // Also skips a negative remainder and layouts with fewer cells than the index.
            if (targetIdx < 0 || targetIdx >= layout.childCount) continue
            val cell = layout.getChildAt(targetIdx) ?: continue

            pts.add(getCellCenter(cell) ?: continue)
        }

        // A line needs two points; a single row draws nothing, not even its dot.
        if (pts.size < 2) return
        val path = Path().apply { moveTo(pts[0].x, pts[0].y); for (i in 1 until pts.size) lineTo(pts[i].x, pts[i].y) }
        canvas.drawPath(path, linePaint)
        val r = 1.5f
        for (pt in pts) canvas.drawCircle(pt.x, pt.y, r, dotPaint)
    }

    private fun getCellCenter(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val loc = IntArray(2); cell.getLocationInWindow(loc)
        val cx = (loc[0] - selfLoc[0] + cell.width / 2).toFloat()
        val cy = (loc[1] - selfLoc[1] + cell.height / 2).toFloat()
        // Cells outside this view's bounds give null and are left out of the line; width / 2 is
        // integer division, so centers round down to whole pixels.
        if (cx < 0 || cx > width.toFloat() || cy < 0 || cy > height.toFloat()) return null
        return PointF(cx, cy)
    }
}

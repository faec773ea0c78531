/*
 * Draws, for the RecyclerView rows that are currently attached, a dotted polyline through each
 * position's hit cell plus a span polyline, in this view's coordinates. Unlike a cached approach,
 * every onDraw walks the RecyclerView children afresh and converts window locations by subtracting
 * this view's own location. Nothing is drawn unless both setRecyclerView and setData have supplied
 * input and isCombinedMode is true. Redraws come from setData's invalidate or from outside
 * callers, because this class registers no layout or scroll listener.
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
 * 排列3/5走势图连线View (Style3风格)
 * 按可见行把各位置命中格的中心依次连线并画圆点
 * 跨度走势: 前三位最大值与最小值之差所在格的连线
 * 支持合买/单排模式切换
 */
class Pl35Style3LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var data: List<PlData> = emptyList()

    /**
     * Shared by the span line and all position lines; its color and alpha are reset before each
     * polyline.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 0.8f; style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    /**
     * Fill paint for the row dots, recolored together with linePaint.
     */
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val posColors = intArrayOf(
        Color.parseColor("#D32F2F"),   // P1 红
        Color.parseColor("#C62828"),   // P2 深红
        Color.parseColor("#B71C1C"),   // P3 暗红
        Color.parseColor("#1976D2"),   // P4 蓝
        Color.parseColor("#1565C0")    // P5 深蓝
    )

    private val spanLineColor = Color.parseColor("#E65100") // 跨度走势线色

    /**
     * This view's window location, refreshed at the start of each onDraw and subtracted from every
     * cell location.
     */
    private val selfLoc = IntArray(2)

    /** 是否合买模式（显示跨度走势线和5个位置连线），false时不画线 */
    var isCombinedMode: Boolean = false

    /**
     * setWillNotDraw(false) keeps onDraw running; the view takes no clicks or focus so touches
     * reach the rows.
     */
    init { setWillNotDraw(false); isClickable = false; isFocusable = false }

    /**
     * This only stores the reference; no listener is attached.
     */
    fun setRecyclerView(rv: RecyclerView) { recyclerView = rv }
    fun setData(list: List<PlData>) { data = list; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty()) return
        getLocationInWindow(selfLoc)

        // The span line is drawn first, so the position lines paint over it.
        if (isCombinedMode) {
            drawSpanLine(canvas, rv)
            for (posIdx in 0 until 5) drawPosLine(canvas, rv, posIdx)
        }
    }

    // ════════ 跨度走势线 ════════

    private fun drawSpanLine(canvas: Canvas, rv: RecyclerView) {
        linePaint.color = spanLineColor
        linePaint.alpha = 200
        dotPaint.color = spanLineColor
        dotPaint.alpha = 240

        val points = ArrayList<PointF>()
        // Only attached children are visited, so the path covers on-screen rows in child order.
        for (i in 0 until rv.childCount) {
            val itemView = rv.getChildAt(i) ?: continue
            val pos = rv.getChildAdapterPosition(itemView)
            // Children with no adapter position (negative) or beyond the data are skipped.
            if (pos < 0 || pos >= data.size) continue
            val d = data[pos]
            val nums = d.numbers
            if (nums.size < 3) continue
            // For example, numbers 3, 8, 5 give hi 8, lo 3 and diff 5, which selects the sixth
            // cell of layoutDist.
            val hi = maxOf(nums[0], nums[1], nums[2])
            val lo = minOf(nums[0], nums[1], nums[2])
            val diff = hi - lo

            val distLayout = itemView.findViewById<LinearLayout>(R.id.layoutDist)
            // The layout needs at least diff + 1 cells.
            if (distLayout == null || distLayout.childCount <= diff) continue
            val cell = distLayout.getChildAt(diff) ?: continue
            val loc = IntArray(2)
            cell.getLocationInWindow(loc)
            // For example, a cell at window x 300 with width 40 and this view at x 20 gives 280 +
            // 20 = 300.
            val cx = (loc[0] - selfLoc[0]) + cell.width / 2f
            val cy = (loc[1] - selfLoc[1]) + cell.height / 2f
            // Rows whose center lies above or below this view are dropped; x is not checked.
            if (cy < 0 || cy > height) continue
            points.add(PointF(cx, cy))
        }

        // At least two points are needed to form a segment.
        if (points.size < 2) return
        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (j in 1 until points.size) path.lineTo(points[j].x, points[j].y)
        canvas.drawPath(path, linePaint)
        // The dot radius scales with the stroke, 0.8 × 1.8 = 1.44 px.
        val dotR = linePaint.strokeWidth * 1.8f
        for (p in points) canvas.drawCircle(p.x, p.y, dotR, dotPaint)
    }

    // ════════ 位置连线 ════════

    private fun drawPosLine(canvas: Canvas, rv: RecyclerView, posIdx: Int) {
        // P1 to P3 use red shades and P4 and P5 blue shades, at the same alphas as the span line.
        linePaint.color = posColors[posIdx]
        linePaint.alpha = 200
        dotPaint.color = posColors[posIdx]
        dotPaint.alpha = 240

        // Any index above 3 maps to layoutPos5.
        val layoutId = when (posIdx) {
            0 -> R.id.layoutPos1; 1 -> R.id.layoutPos2; 2 -> R.id.layoutPos3
            3 -> R.id.layoutPos4; else -> R.id.layoutPos5
        }

        drawLineForPos(canvas, rv, layoutId, posIdx)
    }

    private fun drawLineForPos(canvas: Canvas, rv: RecyclerView, layoutId: Int, posIdx: Int) {
        val points = ArrayList<PointF>()
        for (i in 0 until rv.childCount) {
            val itemView = rv.getChildAt(i) ?: continue
            val pos = rv.getChildAdapterPosition(itemView)
            if (pos < 0 || pos >= data.size) continue
            val d = data[pos]
            // The hit digit is also the cell index within the position layout.
            val hitDigit = d.numbers[posIdx]

            val layout = itemView.findViewById<LinearLayout>(layoutId) ?: continue
            // The layout must have more cells than the digit value, for example eight or more for
            // digit 7.
            if (layout.childCount <= hitDigit) continue
            val cell = layout.getChildAt(hitDigit) ?: continue

            val loc = IntArray(2); cell.getLocationInWindow(loc)
            val cx = (loc[0] - selfLoc[0]) + cell.width / 2f
            val cy = (loc[1] - selfLoc[1]) + cell.height / 2f
            if (cy < 0 || cy > height) continue
            points.add(PointF(cx, cy))
        }

        if (points.size < 2) return
        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) path.lineTo(points[i].x, points[i].y)
        canvas.drawPath(path, linePaint)
        val dotR = linePaint.strokeWidth * 1.8f
        for (p in points) canvas.drawCircle(p.x, p.y, dotR, dotPaint)
    }
}

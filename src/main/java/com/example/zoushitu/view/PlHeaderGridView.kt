/*
 * Transparent, non-interactive overlay that draws header grid lines: an issue column on the left,
 * five position groups of ten digit columns each, and two columns of sumSpanWidth on the right.
 * setColumnParams stores the widths and first-row height and requests a redraw; onDraw derives
 * every x position from those values and the view's own width.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * P5专用表头网格覆盖线 - 在表头之上绘制分隔线的装饰层
 *
 * ★ 画笔预先创建，onDraw() 中不分配画笔
 */
class PlHeaderGridView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var issueWidth = 0
    private var sumSpanWidth = 0
    private var headerRow1Height = 0
    private var headerRow2Height = 0

    // ★ 预创建画笔
    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = true
    }
    private val darkPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = true
    }

    init {
        setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setColumnParams(issueW: Int, sumSpanW: Int, row1H: Int, row2H: Int) {
        issueWidth = issueW
        sumSpanWidth = sumSpanW
        headerRow1Height = row1H
        headerRow2Height = row2H
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until setColumnParams gives a positive issue width and the view has a
        // size.
        if (issueWidth <= 0 || width <= 0 || height <= 0) return
        val w = width.toFloat()
        val h = height.toFloat()
        val gridLeft = issueWidth.toFloat()
        val gridRight = w - sumSpanWidth * 2f
        // Example: width 1100, issue width 100 and sum/span width 50 give gridRight 1000, posWidth
        // 180 and digitW 18.
        val posWidth = (gridRight - gridLeft) / 5f
        val digitW = posWidth / 10f
        val row1Bottom = headerRow1Height.toFloat()

        canvas.drawLine(0f, 0f, w, 0f, thinPaint)
        canvas.drawLine(0f, row1Bottom, w, row1Bottom, thinPaint)
        canvas.drawLine(0f, h, w, h, thinPaint)
        canvas.drawLine(0f, 0f, 0f, h, thinPaint)
        canvas.drawLine(gridLeft, 0f, gridLeft, h, darkPaint)

        for (pos in 0 until 5) {
            val posLeft = gridLeft + pos * posWidth
            // d runs 1 to 9 because the group borders are drawn separately; these digit dividers
            // start at the first row's bottom, so the first header row stays undivided within each
            // group.
            for (d in 1 until 10) {
                val dx = posLeft + d * digitW
                canvas.drawLine(dx, row1Bottom, dx, h, thinPaint)
            }
            // The border after the fifth group is the gridRight line drawn below, so only four are
            // drawn here.
            if (pos < 4) {
                val gx = gridLeft + (pos + 1) * posWidth
                canvas.drawLine(gx, 0f, gx, h, darkPaint)
            }
        }

        canvas.drawLine(gridRight, 0f, gridRight, h, darkPaint)
        val sumLeft = gridRight
        // Ends the first of the two right-hand columns; the second ends at the view's right edge.
        val sumRight = sumLeft + sumSpanWidth
        canvas.drawLine(sumRight, 0f, sumRight, h, darkPaint)
        canvas.drawLine(w, 0f, w, h, thinPaint)
    }
}

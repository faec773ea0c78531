/*
 * A text view that paints a rectangular outline on top of its normal rendering. onDraw lets the
 * base class draw the background and text first, then strokes four edge lines with one shared
 * paint. setBorderAndBackground swaps the background for a solid colour and restyles that paint,
 * then invalidates so the next draw picks up the change.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class BorderTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {


    private val borderPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        // Anti-aliasing is off, so a 1-pixel line is drawn hard-edged rather than blended into its
        // neighbours.
        isAntiAlias = false
    }

    private var enableBorder = true

    fun setBorderAndBackground(
        bgColor: Int,
        borderColor: Int = Color.parseColor("#CCCCCC"),
        borderWidth: Int = 1
    ) {
        background = ColorDrawable(bgColor)
        enableBorder = true
        borderPaint.color = borderColor
        borderPaint.strokeWidth = borderWidth.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (enableBorder) {
            val w = width.toFloat()
            val h = height.toFloat()
            // 分别画四条边
            canvas.drawLine(0f, 0f, w, 0f, borderPaint) // 上边
            canvas.drawLine(0f, h, w, h, borderPaint) // 下边
            canvas.drawLine(0f, 0f, 0f, h, borderPaint) // 左边
            canvas.drawLine(w, 0f, w, h, borderPaint) // 右边
        }
    }
}

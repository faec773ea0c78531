/*
 * Shows its children turned by +90, -90 or 0 degrees, chosen by a mode string. Measuring, drawing
 * and touch dispatch all branch on the same rotationAngle, so they stay consistent with one
 * another. Measurement swaps width and height for quarter turns, and drawing rotates the canvas.
 * Touch coordinates are mapped back into the children's unrotated frame.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewParent
import android.widget.FrameLayout

/**
 * 一个用于旋转内部子视图的自定义布局容器。
 * 通过 setRotationMode 方法来设置旋转角度。
 */
class RotateLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Defaults to 90, so the content is rotated before setRotationMode is ever called.
     */
    private var rotationAngle = 90f

    fun setRotationMode(mode: String) {
        // Any string other than the two named modes falls back to a 90-degree turn.
        rotationAngle = when(mode) {
            "counterclockwise" -> -90f
            "none" -> 0f
            else -> 90f
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 当旋转 90 度或者 -90 度时，容器自身的宽高需要调换
        if (rotationAngle == 90f || rotationAngle == -90f) {
            // Children are measured with the width and height constraints swapped, then the
            // measured size is swapped back so the parent sees the rotated footprint.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec)
            // 测量结果的宽高对调
            setMeasuredDimension(measuredHeight, measuredWidth)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Apply the rotation to the canvas before dispatching draw to the children
        canvas.save()

        if (rotationAngle == 90f) {
            canvas.rotate(90f)
            // Translate to correctly position the newly rotated content
            canvas.translate(0f, -width.toFloat())
        } else if (rotationAngle == -90f) {
            canvas.rotate(-90f)
            // For -90, the content is shifted along the rotated x axis by the height so it stays
            // inside the bounds.
            canvas.translate(-height.toFloat(), 0f)
        }

        super.dispatchDraw(canvas)
        canvas.restore()
    }

    override fun invalidateChildInParent(location: IntArray?, dirty: Rect?): ViewParent? {
        // Force full invalidation so the rotated content is redrawn completely.
        invalidate()
        return super.invalidateChildInParent(location, dirty)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val originalX = ev.x
        val originalY = ev.y
        
        // 将触摸坐标映射到旋转后子视图的坐标系
        if (rotationAngle == 0f) {
             return super.dispatchTouchEvent(ev)
        }

        // For example, at 90 degrees with width 200, a touch at (30,50) reaches the children at
        // (50,170).
        val (newX, newY) = when (rotationAngle) {
            90f -> {
                // 内部坐标：x = originalY，y = width - originalX
                Pair(originalY, width - originalX)
            }
            -90f -> {
                // 内部坐标：x = height - originalY，y = originalX
                Pair(height - originalY, originalX)
            }
            else -> Pair(originalX, originalY)
        }

        // The event is modified in place, so the rotated coordinates stay on it after dispatch.
        ev.setLocation(newX, newY)
        return super.dispatchTouchEvent(ev)
    }
}

/*
 * Text view whose requestLayout only redraws; text changes never ask for a new measure, so its
 * size changes only when layout is triggered elsewhere.
 */
package com.example.zoushitu.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class NoRelayoutTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyle) {

    override fun requestLayout() {
        // 只重绘，不触发重新布局
        invalidate()
    }
}

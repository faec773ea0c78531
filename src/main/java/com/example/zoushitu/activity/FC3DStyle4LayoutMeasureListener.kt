/*
 * Waits until the content layout has a nonzero size, then stores that size in the activity and
 * displays any data that was queued before measurement.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class FC3DStyle4LayoutMeasureListener(
    private val contentLayout: LinearLayout,
    private val activity: FC3DStyle4Activity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // Zero-sized passes are ignored, and the listener stays registered until both sides are
        // positive.
        if (w > 0 && h > 0) {
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.apply {
                realContentWidth   = w
                realContentHeight  = h
                isLayoutMeasured   = true
                pendingData?.let { setupDisplay(it); pendingData = null }
                applyBannerConfig()
            }
        }
    }
}

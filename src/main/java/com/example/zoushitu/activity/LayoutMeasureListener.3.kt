/*
 * Waits for a layout pass where the content layout has nonzero width and height, then records that
 * size on the activity. It marks the layout measured, shows any data that was parked in
 * pendingData, and applies the banner settings.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class LayoutMeasureListener(
    private val contentLayout: LinearLayout,
    private val activity: Pl3Activity,
) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val w = contentLayout.width
            val h = contentLayout.height
            if (w > 0 && h > 0) {
                // Unregisters first so later layout passes don't repeat this setup.
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                activity.realContentWidth  = w
                activity.realContentHeight = h
                activity.isLayoutMeasured  = true
                activity.pendingData?.let { activity.setupDisplay(it); activity.pendingData = null }
                activity.applyBannerConfig()
            }
        }
}

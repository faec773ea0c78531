/*
 * Waits for the content layout's first nonzero size, records it on the activity, then shows any
 * held data and applies the banner config.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class ContentLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: Pl3Style3Activity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // Passes where width or height is still zero are ignored, and the listener stays attached.
        if (w > 0 && h > 0) {
            // Removing itself first stops later layout passes from repeating this setup.
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth  = w
            activity.realContentHeight = h
            activity.isLayoutMeasured = true

            val pending = activity.pendingData
            if (pending != null) {
                activity.setupDisplay(pending)
                activity.pendingData = null
            }
            activity.applyBannerConfig()
        }
    }
}

/*
 * Waits for contentLayout to get a real size, then records it on the activity, runs any deferred
 * setupDisplay and applies banner config.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class LayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: QxcStyle3Activity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width;
        val h = contentLayout.height
        // Early layout passes can report zero, so the listener stays registered until both sides
        // are positive.
        if (w > 0 && h > 0) {
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth = w
            activity.realContentHeight = h
            activity.isLayoutMeasured = true
            activity.pendingData?.let { activity.setupDisplay(it); activity.pendingData = null }
            activity.applyBannerConfig()
        }
    }
}

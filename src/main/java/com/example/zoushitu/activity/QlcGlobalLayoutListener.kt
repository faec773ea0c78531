/*
 * Waits until the content layout has a nonzero width and height, then stores that size on the
 * activity and flushes work that arrived before measurement: sorted data first, then the banner
 * config, then footer info.
 */
package com.example.zoushitu.activity

import android.widget.LinearLayout

class QlcGlobalLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: QLCActivity
) : android.view.ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        if (w > 0 && h > 0) {
            // The listener is removed at once so later layout passes do not repeat the flush.
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth = w
            activity.realContentHeight = h
            activity.isLayoutMeasured = true
            activity.pendingData?.let {
                activity.setupDisplay(it)
                activity.pendingData = null
            }
            activity.applyBannerConfig()
            activity.pendingRawData?.let {
                activity.updateFooterInfo(it)
                activity.pendingRawData = null
            }
        }
    }
}

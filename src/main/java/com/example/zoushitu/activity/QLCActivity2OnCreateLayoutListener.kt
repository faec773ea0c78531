/*
 * Waits for the first layout pass in which the content layout has a nonzero width and height,
 * stores that size on the activity and replays any data that arrived earlier.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class QLCActivity2OnCreateLayoutListener(private val contentLayout: LinearLayout, private val qlc: QLCActivity2) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        if (w > 0 && h > 0) {
            // Removed once both sizes are positive, so the replay happens only once.
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            qlc.apply {
                realContentWidth = w
                realContentHeight = h
                isLayoutMeasured = true
                pendingData?.let { setupDisplay(it); pendingData = null }
                applyBannerConfig()
                pendingRawData?.let { updateFooterInfo(it); pendingRawData = null }
            }
        }
    }
}

/*
 * Waits until contentLayout has a nonzero width and height, then stores those sizes on the
 * activity, marks the layout as measured, shows any pendingData and applies the banner config.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

// ──────────────────────────────────────────────────────
// contentLayout 布局监听器
// ──────────────────────────────────────────────────────

internal class FC3DStyle3ContentLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: FC3DStyle3Activity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        if (w > 0 && h > 0) {
            // The listener is removed on the first measured pass so this setup runs only once;
            // passes with a zero dimension are ignored.
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

            activity.realContentWidth  = w
            activity.realContentHeight = h
            activity.isLayoutMeasured  = true

            activity.pendingData?.let {
                activity.setupDisplay(it)
                activity.pendingData = null
            }
            activity.applyBannerConfig()
        }
    }
}

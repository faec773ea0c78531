/*
 * Waits for the content layout to have a nonzero size, then stores that size on the activity,
 * renders any held pendingData once and applies the banner config.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class Pl3Style5ContentLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: Pl3Style5Activity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // A zero width or height means layout isn't finished, so the listener stays registered and
        // tries again on the next pass.
        if (w <= 0 || h <= 0) return
        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        activity.realContentWidth  = w
        activity.realContentHeight = h
        activity.isLayoutMeasured  = true
        activity.pendingData?.let { activity.setupDisplay(it); activity.pendingData = null }
        activity.applyBannerConfig()
    }
}

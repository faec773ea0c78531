/*
 * Waits until contentLayout has a nonzero width and height, then stores the measured size on the
 * owner, marks its layout as measured and runs the display and footer updates that were queued
 * before measurement, clearing each one after use.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class QLCActivity5GlobalLayoutListener(
    private val contentLayout: LinearLayout,
    private val owner: QLCActivity5
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        if (w > 0 && h > 0) {
            // The listener unregisters only once both sides are nonzero, so passes with a zero
            // size leave it waiting for the next layout.
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            owner.realContentWidth = w
            owner.realContentHeight = h
            owner.isLayoutMeasured = true
            owner.pendingData?.let { data ->
                owner.setupDisplay(data)
                owner.pendingData = null
            }
            owner.pendingRawData?.let { raw ->
                owner.updateFooterInfo(raw)
                owner.pendingRawData = null
            }
            // 宽高测量完成后刷新横幅
            owner.applyBannerConfig()
        }
    }
}

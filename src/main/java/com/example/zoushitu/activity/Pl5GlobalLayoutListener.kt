/*
 * Waits until the content layout has a non-zero size, then records that size on the activity
 * exactly once, draws any data the loader deferred, and applies the banner config.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

/* ── OnGlobalLayoutListener：只计算一次 ─────────────────────────────────────── */
internal class Pl5GlobalLayoutListener(
    private val contentLayout: LinearLayout,
    private val pl5Activity: Pl5Activity4
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // A zero width or height means layout has not finished, so the listener stays registered
        // for the next pass.
        if (w <= 0 || h <= 0) return
        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        pl5Activity.realContentWidth  = w
        pl5Activity.realContentHeight = h
        pl5Activity.isLayoutMeasured  = true
        pl5Activity.pendingData?.let {
            pl5Activity.setupDisplay(it)
            pl5Activity.pendingData = null
        }
        // ✅ 真实尺寸已就绪，应用广告图配置
        pl5Activity.applyBannerConfig()
    }
}

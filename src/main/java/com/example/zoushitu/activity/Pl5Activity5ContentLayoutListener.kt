/*
 * Waits for the content layout's first nonzero measurement, records the size on the activity, then
 * draws any parked data and applies the banner config.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

/** 监听 contentLayout 布局完成，获取真实宽高后构建显示 */
class Pl5Activity5ContentLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: Pl5Activity5
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val rw = contentLayout.width; val rh = contentLayout.height
        // Layout passes with a zero width or height are ignored, and the listener stays attached
        // until a later pass gives a real size.
        if (rw > 0 && rh > 0) {
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth = rw; activity.realContentHeight = rh; activity.isLayoutMeasured = true
            activity.pendingData?.let { activity.setupDisplay(it); activity.pendingData = null }
            activity.applyBannerConfig()   // 布局就绪后应用 banner 配置
        }
    }
}

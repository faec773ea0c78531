/*
 * Waits for the first global layout that gives the content LinearLayout a nonzero width and
 * height. It then stores those sizes on the activity and sets isLayoutMeasured. Any list that
 * loadWithCache parked in pendingData is displayed and cleared, and then applyBannerConfig runs.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

/** 内容区首次完成测量后记录实际尺寸，并展示等待中的数据 */
class QxcStyle4ContentLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: QxcStyle4Activity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // Layout passes with a zero size are ignored, and the listener stays registered for the
        // next one.
        if (w > 0 && h > 0) {
            // Removed first so the setup below runs only once.
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth = w
            activity.realContentHeight = h
            activity.isLayoutMeasured = true

            // 处理等待中的数据
            activity.pendingData?.let {
                activity.setupDisplay(it)
                activity.pendingData = null
            }

            activity.applyBannerConfig()
        }
    }
}

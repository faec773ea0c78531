/*
 * Waits for the first layout pass in which the content layout has a nonzero size. It then detaches
 * itself, stores that size on the activity and marks the activity as measured. Last, it shows any
 * parked pendingData and applies the banner config.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

/** 内容布局测量完成回调：获取宽高、显示待处理数据并应用 Banner */
internal class ContentLayoutMeasureListener(
    private val contentLayout: LinearLayout,
    private val activity: FC3DStyle5Activity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // Zero-size passes keep the listener attached, so it fires again on a later pass.
        if (w > 0 && h > 0) {
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth = w
            activity.realContentHeight = h
            activity.isLayoutMeasured = true
            activity.pendingData?.let { pending ->
                activity.setupDisplay(pending)
                activity.pendingData = null
            }
            activity.applyBannerConfig()
        }
    }
}

/*
 * Waits for the first layout pass where contentLayout has a positive size, then unregisters
 * itself, stores that size on the activity, marks it measured, applies the banner config and
 * renders any data parked before measurement.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

// 监听 contentLayout 最终宽高，测量完成后只执行一次
class QLCActivity4ContentLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: QLCActivity4
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        // Zero-size passes return early and keep the listener registered until a real size
        // arrives.
        if (w <= 0 || h <= 0) return

        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

        activity.realContentWidth  = w
        activity.realContentHeight = h
        activity.isLayoutMeasured  = true

        // 应用 banner 配置
        activity.applyBannerConfig()

        // 消费待渲染数据
        activity.pendingData?.let {
            activity.setupDisplay(it)
            activity.pendingData = null
        }
        activity.pendingRawData?.let {
            activity.updateFooterInfo(it)
            activity.pendingRawData = null
        }
    }
}

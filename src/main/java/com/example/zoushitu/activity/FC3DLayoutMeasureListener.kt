/*
 * Waits for the content layout's first pass with a non-zero width and height, stores that size and
 * isLayoutMeasured on the activity, then renders any data parked in pendingData and applies the
 * banner config. Passes where either size is zero are ignored and the listener stays registered,
 * and it removes itself on the first sized pass, so it acts only once.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

/**
 * 用于监听布局完成
 */
class FC3DLayoutMeasureListener(
    private val contentLayout: LinearLayout,
    private val activity: FC3DActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val realW = contentLayout.width
        val realH = contentLayout.height
        if (realW > 0 && realH > 0) {
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)  // 移除自身
            activity.realContentWidth = realW
            activity.realContentHeight = realH
            activity.isLayoutMeasured = true

            // 如果有待处理数据，现在渲染
            activity.pendingData?.let {
                activity.setupDisplay(it)
                activity.pendingData = null
            }

            // 应用 Banner 配置
            activity.applyBannerConfig()
        }
    }
}

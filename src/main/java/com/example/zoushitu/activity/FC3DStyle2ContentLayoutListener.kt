/*
 * Waits until the content layout has a nonzero width and height, then passes that size to the
 * activity and marks it measured. It then renders any data queued before measurement and reapplies
 * the banner settings.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

/**
 * 内容布局测量完成监听器
 */
class FC3DStyle2ContentLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: FC3DStyle2Activity
) : ViewTreeObserver.OnGlobalLayoutListener {
    
    override fun onGlobalLayout() {
        val width = contentLayout.width
        val height = contentLayout.height
        
        // Early layout passes can report a size of zero. Those passes are skipped, and the
        // listener stays registered for the next pass.
        if (width > 0 && height > 0) {
            // 移除监听器，避免重复
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            
            // 更新实际测量的尺寸
            activity.realContentWidth = width
            activity.realContentHeight = height
            activity.isLayoutMeasured = true
            
            // 如果有待处理的数据，现在可以安全地设置显示了
            activity.pendingData?.let { data ->
                activity.setupDisplay(data)
                activity.pendingData = null
            }
            
            // 布局测量完成后重新应用横幅设置
            activity.applyBannerConfig()
        }
    }
}

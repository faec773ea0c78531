/*
 * Waits until the content layout has a nonzero width and height, then copies that size onto the
 * activity and marks layout as measured. After that it replays whatever arrived earlier: it shows
 * pending items and updates the footer from the pool data, clearing each field afterward.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.example.zoushitu.data.SSQData
import com.example.zoushitu.data.SSQItem

/**
 * 等内容区有了实际尺寸后记录宽高，再处理待显示的数据。
 */
internal class SSQActivityLayoutListener(
    private val contentLayout: LinearLayout,
    private val activity: SSQActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val w = contentLayout.width
        val h = contentLayout.height
        if (w <= 0 || h <= 0) return
        // The listener unregisters on the first pass that has a real size, so later layouts don't
        // rerun setup or replay the data.
        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        activity.realContentWidth = w
        activity.realContentHeight = h
        activity.layoutMeasured = true
        activity.applyBannerConfig()
        activity.pendingData?.let { data: List<SSQItem> ->
            activity.setupDisplay(data)
            activity.pendingData = null
        }
        activity.rawDataForPool?.let { data: List<SSQData> ->
            activity.updateFooterInfo(data)
            activity.rawDataForPool = null
        }
        // The banner config is applied both before and after the deferred data is handled.
        activity.applyBannerConfig()
    }
}

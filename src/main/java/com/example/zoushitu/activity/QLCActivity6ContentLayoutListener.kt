/*
 * Waits until the content layout first reports a nonzero size, copies that size into QLCActivity6,
 * marks it measured, then flushes data queued before measurement and applies the banner config.
 */
package com.example.zoushitu.activity

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class QLCActivity6ContentLayoutListener(private val contentLayout: LinearLayout, private val owner: QLCActivity6) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                // Layout passes that still report zero width or height are skipped, and the
                // listener stays registered for the next one.
                if (w > 0 && h > 0) {
                    // 只在第一次有尺寸时记录并解除监听器
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    owner.realContentWidth = w
                    owner.realContentHeight = h
                    owner.isLayoutMeasured = true
                    // 如果有等待中的数据，现在开始渲染
                    owner.pendingData?.let { data ->
                        owner.setupDisplay(data)
                        owner.pendingData = null
                    }
                    owner.pendingRawData?.let { raw ->
                        owner.updateFooterInfo(raw)
                        owner.pendingRawData = null
                    }

                    // This runs once the layout is measured, whether or not any data was pending.
                    owner.applyBannerConfig()
                }
            }
}

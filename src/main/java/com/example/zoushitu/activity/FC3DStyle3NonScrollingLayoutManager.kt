/*
 * A LinearLayoutManager that refuses vertical scrolling, so the attached RecyclerView never
 * scrolls vertically.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

// ──────────────────────────────────────────────────────
// 不能滚动的 LayoutManager
// ──────────────────────────────────────────────────────

internal class FC3DStyle3NonScrollingLayoutManager(activity: FC3DStyle3Activity) :
    LinearLayoutManager(activity) {
    override fun canScrollVertically() = false
}

/*
 * A linear layout manager that reports it cannot scroll vertically, so the RecyclerView never
 * scrolls its own content.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * 禁止 RecyclerView 自身纵向滚动。
 */
internal class FC3DStyle5NonScrollingLinearLayoutManager(activity: FC3DStyle5Activity) : LinearLayoutManager(activity) {
    override fun canScrollVertically(): Boolean = false
}

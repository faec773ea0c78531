/*
 * A LinearLayoutManager that always reports it cannot scroll vertically, so its RecyclerView never
 * scrolls up or down.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * 核心：自定义 LinearLayoutManager，禁止上下滑动
 */
class FC3DNonScrollingLayoutManager(activity: FC3DActivity) : LinearLayoutManager(activity) {
    override fun canScrollVertically(): Boolean {
        return false  // 禁止垂直滑动
    }
}

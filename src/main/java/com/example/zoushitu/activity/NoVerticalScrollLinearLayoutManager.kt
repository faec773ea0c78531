/*
 * A linear layout manager that reports no vertical scrolling, so the RecyclerView never scrolls up
 * or down.
 */
package com.example.zoushitu.activity

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

// 禁用垂直滚动的 LinearLayoutManager
class NoVerticalScrollLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically() = false
}

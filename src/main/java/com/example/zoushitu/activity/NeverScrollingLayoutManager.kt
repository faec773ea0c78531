/*
 * LinearLayoutManager whose canScrollVertically always returns false, so its RecyclerView never
 * scrolls vertically.
 */
package com.example.zoushitu.activity

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** 禁止垂直滚动的 LinearLayoutManager */
internal class NeverScrollingLayoutManager(ctx: Context) : LinearLayoutManager(ctx) {
    override fun canScrollVertically(): Boolean = false
}

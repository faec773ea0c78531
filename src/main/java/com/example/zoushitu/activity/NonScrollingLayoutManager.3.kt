/*
 * Linear layout manager that refuses vertical scrolling, keeping the list fixed in place.
 */
package com.example.zoushitu.activity

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** 禁止垂直滚动的 LayoutManager */
class NonScrollingLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically() = false
}

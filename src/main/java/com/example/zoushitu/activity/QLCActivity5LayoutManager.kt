/*
 * A linear layout manager for QLCActivity5 that always reports vertical scrolling as unavailable.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

class QLCActivity5LayoutManager(activity: QLCActivity5) : LinearLayoutManager(activity) {
    override fun canScrollVertically(): Boolean = false
}

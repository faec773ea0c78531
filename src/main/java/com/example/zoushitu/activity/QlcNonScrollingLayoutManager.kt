/*
 * A vertical LinearLayoutManager that reports vertical scrolling as never possible.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

class QlcNonScrollingLayoutManager(context: QLCActivity) : LinearLayoutManager(context) {
    override fun canScrollVertically(): Boolean = false
}

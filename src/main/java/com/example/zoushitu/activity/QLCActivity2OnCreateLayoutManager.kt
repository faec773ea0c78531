/*
 * Lays out a vertical list whose vertical scrolling is always disabled.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

class QLCActivity2OnCreateLayoutManager(activity: QLCActivity2) : LinearLayoutManager(activity) {
    override fun canScrollVertically() = false
}

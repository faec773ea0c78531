/*
 * A linear layout manager for Pl3Style5Activity whose canScrollVertically always returns false, so
 * vertical scrolling is off.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

class NonScrollingLinearLayoutManager(
    activity: Pl3Style5Activity
) : LinearLayoutManager(activity) {

    override fun canScrollVertically(): Boolean {
        return false // Disable vertical scrolling
    }
}

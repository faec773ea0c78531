/*
 * Layout manager that refuses vertical scrolling for the activity's list.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

class FC3DStyle4NonScrollingLinearLayoutManager(
    activity: FC3DStyle4Activity
) : LinearLayoutManager(activity) {
    override fun canScrollVertically() = false
}

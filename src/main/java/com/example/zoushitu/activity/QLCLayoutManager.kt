/*
 * A LinearLayoutManager built on a QLCActivity6, whose canScrollVertically always answers false.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

/** 禁止 RecyclerView 自身纵向滚动 */
class QLCLayoutManager(activity: QLCActivity6) : LinearLayoutManager(activity) {
    override fun canScrollVertically() = false
}

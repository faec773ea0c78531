/*
 * Lays items out in the default vertical list, but reports that vertical scrolling is not
 * possible.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

class ContentLayoutManager(activity: Pl3Style3Activity) : LinearLayoutManager(activity){
    override fun canScrollVertically() = false
}

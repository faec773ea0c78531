/*
 * Linear layout manager that reports it cannot scroll vertically.
 */
package com.example.zoushitu.activity

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class NoVerticalScrollLayoutManager(context: Context) : LinearLayoutManager(context) {
        override fun canScrollVertically() = false
}

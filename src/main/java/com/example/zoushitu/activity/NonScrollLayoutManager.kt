/*
 * A LinearLayoutManager whose canScrollVertically returns false, blocking vertical scrolling.
 */
package com.example.zoushitu.activity

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class NonScrollLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically(): Boolean = false
}

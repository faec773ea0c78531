/*
 * Vertical scrolling is disabled for lists using this manager, so rows cannot be scrolled.
 */
package com.example.zoushitu.activity

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

// ==================== 工具类 ====================

class FC3DLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically(): Boolean = false
}

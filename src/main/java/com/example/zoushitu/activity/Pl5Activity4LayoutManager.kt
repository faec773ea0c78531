/*
 * A vertical LinearLayoutManager that refuses vertical scrolling, so the list stays fixed.
 */
package com.example.zoushitu.activity

import androidx.recyclerview.widget.LinearLayoutManager

internal class Pl5Activity4LayoutManager(ctx: Pl5Activity4) : LinearLayoutManager(ctx) {
    override fun canScrollVertically() = false
}

/*
 * Shared helpers for the PL3/5 tests: build stub draws, start a style screen and wait for its
 * list, then read rows, cell texts, digit texts and cell fill colours. A screen must come from
 * startScreen before row is used, because row expects that holder to be laid out already.
 */
package com.example.zoushitu.pl35

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.PlData
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.text
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** One PL draw: the issue and its five digits (prize counts set so the footer shows them). */
fun draw(issue: String, vararg n: Int) = PlData(issue, n, pl3DirectCount = 7, pl5FirstCount = 3)

/** Starts [cls] past its licence check, as the program starts a chosen style, and waits for its rows. */
fun <T : Activity> startScreen(cls: Class<T>): ActivityController<T> {
    // Granted before building, because setup() runs the activity's start-up at once.
    grantLicence()
    val c = Robolectric.buildActivity(cls).setup()
    val rv = c.get().findViewById<RecyclerView>(R.id.recyclerView)
    // More than two items means at least one draw beside the hot and cold rows. The child count
    // confirms that those rows are also laid out.
    idleUntil(what = "rows of ${cls.simpleName}") { (rv.adapter?.itemCount ?: 0) > 2 && rv.childCount > 2 }
    return c
}

/** The row view at adapter position [pos]; negative counts from the end (-1 = cold, -2 = hot, -3 = newest draw). */
fun Activity.row(pos: Int): View {
    val rv = findViewById<RecyclerView>(R.id.recyclerView)
    // For example, with 16 items, -3 gives position 13.
    val p = if (pos < 0) rv.adapter!!.itemCount + pos else pos
    // The !! fails the test if that position has no laid-out holder.
    return rv.findViewHolderForAdapterPosition(p)!!.itemView
}


/** The texts of the cells of a row group, e.g. the ten cells of a position. */
fun View.cells(id: Int): List<String> = findViewById<ViewGroup>(id).let { g ->
    (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() }
}

val NUMS = intArrayOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5)

fun View.nums(): List<String> = NUMS.map { text(it) }

/** The fill colour of a cell background (the top layer when a dark left edge is stacked under it). */
fun fill(v: View): Int? {
    val d = v.background
    // The last layer is the one drawn on top.
    val top = if (d is LayerDrawable) d.getDrawable(d.numberOfLayers - 1) else d
    // Gives null when the background is not a GradientDrawable or has no colour list.
    return (top as? GradientDrawable)?.color?.defaultColor
}

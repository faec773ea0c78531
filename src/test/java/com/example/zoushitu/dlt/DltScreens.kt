/*
 * Shared fixtures for the DLT tests: eight fixed draws, a factory that gives every draw the same
 * prize data, and helpers that start a screen and find a row by the issue it shows. The footer
 * values asserted in other tests come from the constants in dlt.
 */
package com.example.zoushitu.dlt

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.*
import com.example.zoushitu.data.DltData
import com.example.zoushitu.idleUntil
import com.example.zoushitu.styles
import org.robolectric.Robolectric

/** The DLT styles as config/StyleConfig lists them: style id to screen. */
val DLT_STYLES = styles("dlt")

/**
 * Every draw gets pool 8.0e8 and sales 3.0e8; the next four values show in the footer as 2 first
 * prizes at 5,000,000 and 1 added prize at 3,000,000.
 */
fun dlt(issue: String, front: List<Int>, back: List<Int>) =
    DltData(issue, front, back, 8.0e8, 3.0e8, 2, 5_000_000L, 1, 3_000_000L)

/** The test's own draws, newest first as the backend serves them; the newest is 2025130. */
val NEWEST = dlt("2025130", listOf(3, 9, 17, 28, 35), listOf(6, 12))
/**
 * For i = 1..7, issues 2025129 down to 2025123, front i, i+6, i+12, i+19, i+26 (at most 33) and
 * back i, i+4 (at most 11); i = 1 gives the draw before the newest, back 1 and 5.
 */
val DRAWS = listOf(NEWEST) + (1..7).map { i -> dlt("${2025130 - i}", listOf(i, i + 6, i + 12, i + 19, i + 26), listOf(i, i + 4)) }

/** Starts a screen as the app does and waits until its rows are laid out. */
fun <T : Activity> openDlt(cls: Class<T>): T {
    val a = Robolectric.buildActivity(cls).setup().get()
    val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
    // Waits until more than two rows are attached and every adapter item has a view on screen.
    idleUntil(what = "${cls.simpleName} rows") { rv.childCount > 2 && rv.childCount == rv.adapter?.itemCount }
    return a
}

/** The row whose issue cell shows [issueShown], with its adapter position. */
fun dltRow(a: Activity, issueShown: String): Pair<View, Int> {
    val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
    // Searches attached children only, and first throws when no row shows that issue; the issue is
    // matched as shown, such as "130".
    val row = (0 until rv.childCount).map { rv.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tvIssueNo).text.toString() == issueShown }
    return row to rv.getChildAdapterPosition(row)
}


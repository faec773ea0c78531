/*
 * Helpers shared by the SSQ tests: the list of SSQ screen styles, a builder for SSQData that fixes
 * the date, money and prize fields, and `rowTexts`. `rowTexts` finds a draw's row in a screen's
 * RecyclerView by its short issue number and returns that row's texts.
 */
package com.example.zoushitu.ssq

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.SSQData
import com.example.zoushitu.idleUntil
import com.example.zoushitu.styles
import com.example.zoushitu.texts

/** The SSQ screens as StyleConfig lists them. */
val SSQ_SCREENS = styles("ssq")

/**
 * Every draw shares the same date, a 1.5e9 pool, 3.5e8 in sales and 7 top prizes; SSQScreensTest
 * reads these back as footer texts.
 */
fun ssq(issue: String, reds: String, blue: String) =
    SSQData(issue, reds, blue, "2025-09-01", 1_500_000_000.0, 350_000_000.0, 7)

/** Waits for the data row of [issue] (shown by its last 3 digits) and returns its texts. */
fun rowTexts(a: Activity, issue: String): List<String> {
    // "2025105" becomes "105" and "2025001" becomes "1"; an issue ending in "000" gives an empty
    // string.
    val short = issue.takeLast(3).trimStart('0')
    val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
    var row: View? = null
    idleUntil(what = "row $short") {
        // Only the RecyclerView's current child views are searched, so a row that is not laid out
        // is never matched.
        row = (0 until rv.childCount).map { rv.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tvIssueNo).text.toString() == short }
        row != null
    }
    // `row` is a captured `var` because the wait lambda can only return a Boolean; `!!` relies on
    // `idleUntil` returning only after the lambda has set `row`.
    return texts(row!!)
}


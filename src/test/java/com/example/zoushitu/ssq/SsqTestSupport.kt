package com.example.zoushitu.ssq

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.activity.SSQActivity
import com.example.zoushitu.activity.SSQStyle2Activity
import com.example.zoushitu.activity.SSQStyle3Activity
import com.example.zoushitu.activity.SSQStyle4Activity
import com.example.zoushitu.activity.SSQStyle5Activity
import com.example.zoushitu.activity.SSQStyle6Activity
import com.example.zoushitu.activity.SSQStyle7Activity
import com.example.zoushitu.activity.SSQStyle8Activity
import com.example.zoushitu.data.SSQData
import com.example.zoushitu.idleUntil

/** The SSQ screens as StyleConfig lists them. */
val SSQ_SCREENS = listOf(
    "ssq_1" to SSQActivity::class.java,
    "ssq_2" to SSQStyle2Activity::class.java,
    "ssq_3" to SSQStyle3Activity::class.java,
    "ssq_4" to SSQStyle4Activity::class.java,
    "ssq_5" to SSQStyle5Activity::class.java,
    "ssq_6" to SSQStyle6Activity::class.java,
    "ssq_7" to SSQStyle7Activity::class.java,
    "ssq_8" to SSQStyle8Activity::class.java,
)

fun ssq(issue: String, reds: String, blue: String) =
    SSQData(issue, reds, blue, "2025-09-01", 1_500_000_000.0, 350_000_000.0, 7)

/** Waits for the data row of [issue] (shown by its last 3 digits) and returns its texts. */
fun rowTexts(a: Activity, issue: String): List<String> {
    val short = issue.takeLast(3).trimStart('0')
    val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
    var row: View? = null
    idleUntil(what = "row $short") {
        row = (0 until rv.childCount).map { rv.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tvIssueNo).text.toString() == short }
        row != null
    }
    return texts(row!!)
}

private fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

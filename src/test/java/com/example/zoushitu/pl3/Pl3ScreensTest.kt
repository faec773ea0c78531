/*
 * Runs every PL3 style from styles("pl3") on two draws and checks the newest row and the footer
 * text. The companion's start and DRAWS are shared with the other PL3 tests. start stores the
 * licence, builds the activity and waits until a given adapter position is bound.
 */
package com.example.zoushitu.pl3

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.PlData
import com.example.zoushitu.freshStub
import com.example.zoushitu.grantLicence
import com.example.zoushitu.idleUntil
import com.example.zoushitu.styles
import com.example.zoushitu.text
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** Each PL3 style, started as the app starts it, shows the stub's newest draw in its rows and footer. */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class Pl3ScreensTest(private val styleId: String, private val cls: Class<out Activity>) {

    companion object {
        /** The PL3 styles as config/StyleConfig.kt lists them. */
        val PL3_SCREENS = styles("pl3")

        /**
         * "{0}" names each run by its style id.
         */
        @JvmStatic
        @Parameters(name = "{0}")
        fun screens() = PL3_SCREENS.map { arrayOf(it.first, it.second) }

        /**
         * Listed oldest first, so position DRAWS.size - 1 is the newest draw.
         */
        val DRAWS = listOf(
            PlData("2026101", intArrayOf(1, 1, 4, 0, 0), pl3DirectCount = 5, pl3Group6Count = 2, pl3Sales = 100000.0),
            PlData("2026102", intArrayOf(9, 0, 7, 3, 3), pl3DirectCount = 12, pl3Group6Count = 34, pl3Sales = 5678900.0)
        )

        /** Starts [cls] behind a stored licence and waits until its row [position] is bound. */
        fun start(cls: Class<out Activity>, position: Int): Pair<Activity, View> {
            grantLicence()
            val a = Robolectric.buildActivity(cls).setup().get()
            val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
            // Rows are bound only after the fetch, and until then the holder is null.
            idleUntil(what = "${cls.simpleName} rows") { rv.findViewHolderForAdapterPosition(position) != null }
            // The holder is looked up again after the wait.
            return a to rv.findViewHolderForAdapterPosition(position)!!.itemView
        }

    }

    @Test
    fun showsTheNewestDrawInItsRowsAndFooter() {
        // Set before start, which fetches while the screen starts up.
        freshStub().setDraws("pl", DRAWS)
        val (a, newest) = start(cls, DRAWS.size - 1)
        assertEquals("102", newest.text(R.id.tvIssueNo))
        // The first three of 9,0,7,3,3 are the PL3 digits.
        assertEquals(listOf("9", "0", "7"), listOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3).map { newest.text(it) })
        val footer = a.findViewById<View>(R.id.footerBar)
        // The next issue is 102 + 1.
        assertEquals("第103期", footer.text(R.id.tvNextIssue))
        assertEquals("第102期直选中12注; 发放奖金1万，组选6中34注,",
            footer.text(R.id.tvPrizeInfo) + footer.text(R.id.tvSalesInfo))
    }
}

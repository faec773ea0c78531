/*
 * Builds the sports answers the stub serves and the helpers the sports tests use to read screens.
 * The match and response builders fill every field with fixed values around the few a test varies.
 * goalDays dates its days back from the current day, so the newest is always today. texts and rows
 * turn bound list rows into string lists, and pass moves the main looper's clock. rows returns
 * only once every wanted row is bound, so tests can index its result directly.
 */
package com.example.zoushitu.sports

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.BasketballMatch
import com.example.zoushitu.data.BasketballMatchGroup
import com.example.zoushitu.data.BasketballOdds
import com.example.zoushitu.data.BasketballPool
import com.example.zoushitu.data.BasketballResponse
import com.example.zoushitu.data.BasketballValue
import com.example.zoushitu.data.FootballMatch
import com.example.zoushitu.data.FootballResponse
import com.example.zoushitu.data.FootballValue
import com.example.zoushitu.data.GoalsData
import com.example.zoushitu.data.MatchInfoList
import com.example.zoushitu.data.Odds
import com.example.zoushitu.data.Pool
import com.example.zoushitu.data.WorldCupTournamentItem
import com.example.zoushitu.data.WorldCupTournamentResponse
import com.example.zoushitu.data.WorldCupTournamentValue
import com.example.zoushitu.idleUntil
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.robolectric.Shadows.shadowOf

/** A football match on sale; [had] and [hhad] are "home draw away" odds, HHAD sold as a single. */
fun football(no: String, home: String, away: String, had: String, hhad: String) =
    FootballMatch("周日$no", "7$no", "英超", home, away, "2026-06-14", "22:00", "1", "#3A5FCD",
        listOf(had.split(" ").let { Odds("HAD", it[0], it[1], it[2], "") },
            hhad.split(" ").let { Odds("HHAD", it[0], it[1], it[2], "-1") }),
        listOf(Pool("HAD", 0, "Selling"), Pool("HHAD", 1, "Selling")))

/**
 * One successful answer holding a single day group with all the given matches.
 */
fun footballBody(vararg m: FootballMatch) =
    FootballResponse(true, "0", "", FootballValue(listOf(MatchInfoList("2026-06-14", m.toList()))))

/** A basketball match on sale; [hdc], [mnl] and [hilo] are "home away" odds, each pool single. */
fun basketball(no: Int, home: String, away: String, hdc: String, mnl: String, hilo: String) =
    BasketballMatch(2030000L + no, no, "周日$no", "2026-06-14", "NBA", "美国职业篮球联赛", "132", home, home, 1,
        away, away, 2, "2026-06-14", "09:30", "Selling", "1", null, "周日",
        listOf("HDC" to hdc, "MNL" to mnl, "HILO" to hilo).map { (code, o) ->
            o.split(" ").let { BasketballOdds(code, it[0], it[1], "", mapOf("HDC" to "-5.5", "HILO" to "215.5")[code] ?: "") }
        },
        listOf("HDC", "MNL", "HILO").map { BasketballPool(it, "Selling", 1, 1) })

/**
 * The group's count and the response's total both equal the number of matches given.
 */
fun basketballBody(success: Boolean, message: String, vararg m: BasketballMatch) =
    BasketballResponse(success, message, BasketballValue(listOf(BasketballMatchGroup("2026-06-14", m.toList(), "周日", m.size)), m.size, null))

/** A world-cup selection; a final pair when [away] is given. Logos come from the stub. */
fun team(no: Int, home: String, odds: String, away: String = "") = WorldCupTournamentItem(
    homeTeamCnName = home, homeTeamId = no, homeTeamPic = "@BASE@static/team_$no.png", odds = odds,
    awayTeamCnName = away, awayTeamPic = if (away.isEmpty()) "" else "@BASE@static/team_${no}_2.png",
    saleStatus = 1, selectionNum = no)

fun worldCupBody(close: String, vararg items: WorldCupTournamentItem) =
    WorldCupTournamentResponse(true, "0", "", WorldCupTournamentValue("冠军", 1, 1, "CHP", close, items.toList()))

/** Goals of the days before today, oldest first, then today's with its kick-off times. */
fun goalDays(vararg goals: List<Int>, today: List<String?> = List(7) { null }): List<GoalsData> {
    // Milliseconds in a day.
    val day = 86_400_000L
    // List i is dated size − 1 − i days back, so with three lists the first is two days ago and
    // the last is today.
    return goals.mapIndexed { i, g ->
        val date = SimpleDateFormat("yyMMdd", Locale.CHINA).format(Date(System.currentTimeMillis() - (goals.size - 1 - i) * day))
        // Only the last day carries today's kick-off times; earlier days get seven nulls.
        GoalsData(date, 1, g, if (i == goals.size - 1) today else List(7) { null })
    }
}

/** Texts of the shown TextViews under [v], depth first. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    // Unlike the QXC helper, this keeps empty texts, so each cell holds its index in a row even
    // when blank.
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Waits until list [id] shows [n] rows that satisfy [ready], and returns their texts. */
fun rows(a: Activity, n: Int, id: Int = R.id.recyclerView, ready: (List<List<String>>) -> Boolean = { true }): List<List<String>> {
    val rv = a.findViewById<RecyclerView>(id)
    var shown = emptyList<List<String>>()
    idleUntil(what = "$n rows") {
        // Only positions with a bound view holder are read, so the size reaches n only once all n
        // rows are laid out.
        shown = (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView?.let(::texts) }
        // ready lets a caller also wait for content, such as a refresh replacing old odds.
        shown.size == n && ready(shown)
    }
    return shown
}


/** Lets [ms] of main-looper time pass: delays, refresh loops and the overlay's fade. */
fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/*
 * Describes one basketball match with its teams, schedule, statuses, odds and pools, and only
 * backColor may be null.
 */
package com.example.zoushitu.data

import kotlin.collections.emptyMap

/**
 * oddsChangeMap defaults to an empty map, so a match can be built without odds-change data.
 */
data class BasketballMatch(
    val matchId: Long,
    val matchNum: Int,
    val matchNumStr: String,
    val matchNumDate: String,
    val leagueAbbName: String,
    val leagueAllName: String,
    val leagueId: String,
    val homeTeamAbbName: String,
    val homeTeamAllName: String,
    val homeTeamId: Int,
    val awayTeamAbbName: String,
    val awayTeamAllName: String,
    val awayTeamId: Int,
    val matchDate: String,
    val matchTime: String,
    val matchStatus: String,
    val sellStatus: String,
    val backColor: String?,
    val weekday: String,
    val oddsList: List<BasketballOdds>,
    val poolList: List<BasketballPool>,
    val oddsChangeMap: Map<String, BasketballOddsChange> = emptyMap()
)

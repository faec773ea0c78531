/*
 * Holds one match listing: names, schedule, sale state, colour, odds and pools, with odds changes
 * keyed by string that default to empty.
 */
package com.example.zoushitu.data

data class FootballMatch(
    val matchNumStr: String,
    val matchNum: String,
    val leagueAbbName: String,   // 联赛名
    val homeTeamAbbName: String,
    val awayTeamAbbName: String,
    val matchDate: String,
    val matchTime: String,
    val sellStatus: String,
    val backColor: String,
    val oddsList: List<Odds>,
    val poolList: List<Pool>,
    val oddsChangeMap: Map<String, OddsChange> = emptyMap() // 记录每个 key 的变化
)

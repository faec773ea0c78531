/*
 * Describes one match by home and away team names, ids and pictures, plus odds and status codes;
 * every field is nullable and defaults to empty or zero.
 */
package com.example.zoushitu.data

data class WorldCupTournamentItem(
    val awayTeamCnName: String? = "",
    val awayTeamEnName: String? = "",
    val awayTeamId: Int? = 0,
    val awayTeamPic: String? = "",
    val homeTeamCnName: String? = "",
    val homeTeamEnName: String? = "",
    val homeTeamId: Int? = 0,
    val homeTeamPic: String? = "",
    val odds: String? = "",
    val saleStatus: Int? = 0,
    val selectionNum: Int? = 0,
    val status: Int? = 0,
    val taxDateNo: String? = "",
)

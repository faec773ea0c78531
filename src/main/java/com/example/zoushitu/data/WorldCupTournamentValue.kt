/*
 * Carries a tournament's name, ids, pool code, close time and items, with the list defaulting to
 * empty.
 */
package com.example.zoushitu.data

data class WorldCupTournamentValue(
    val cnName: String?,
    val tournamentId: Long?,
    val poolId: Long?,
    val poolCode: String?,
    val poolCloseDatetime: String?,
    val list: List<WorldCupTournamentItem> = emptyList(),
)

/*
 * Wraps a tournament reply with a success flag, error details and a nullable value.
 */
package com.example.zoushitu.data

data class WorldCupTournamentResponse(
    val success: Boolean,
    val errorCode: String,
    val errorMessage: String,
    val value: WorldCupTournamentValue?
)

/*
 * Top-level football reply carrying a success flag, error details and the match payload.
 */
package com.example.zoushitu.data

data class FootballResponse(
    val success: Boolean,
    val errorCode: String,
    val errorMessage: String,
    val value: FootballValue
)

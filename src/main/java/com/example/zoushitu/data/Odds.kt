/*
 * Odds entry for a pool code, with three string fields and goalLine.
 */
package com.example.zoushitu.data

data class Odds(
    val poolCode: String,
    val h: String,
    val d: String,
    val a: String,
    val goalLine: String
)

/*
 * Holds one pool's odds as strings, tagged by pool code and goal line.
 */
package com.example.zoushitu.data

data class BasketballOdds(
    val poolCode: String,
    val h: String,
    val a: String,
    val d: String,
    val goalLine: String
)

/*
 * Pairs two integer change values, each defaulting to zero when not passed to the constructor.
 */
package com.example.zoushitu.data

data class BasketballOddsChange(
    val h: Int = 0,
    val a: Int = 0
)

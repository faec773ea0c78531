/*
 * Three integer fields h, d and a, each defaulting to zero.
 */
package com.example.zoushitu.data

data class OddsChange(
    val h: Int = 0,
    val d: Int = 0,
    val a: Int = 0
)

/*
 * Describes a pool by its code and status, plus two integer values.
 */
package com.example.zoushitu.data

data class BasketballPool(
    val poolCode: String,
    val poolStatus: String,
    val cbtSingle: Int,
    val cbtValue: Int
)

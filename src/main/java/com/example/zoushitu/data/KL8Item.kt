/*
 * Issue label paired with draw numbers; KL8Data.toKL8Item fills it sorted.
 */
package com.example.zoushitu.data

data class KL8Item(
    val issue: String,
    val nums: List<Int>
)

/*
 * Wraps a basketball reply as a success flag, optional error text and optional payload.
 */
package com.example.zoushitu.data

data class BasketballResponse(
    val success: Boolean,
    val errorMessage: String?,
    val value: BasketballValue?
)

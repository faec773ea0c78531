/*
 * License record holding type, expiry time, status and remaining day count.
 */
package com.example.zoushitu.data

data class LicenseData(
    val type: String,
    val expire_time: String,
    val status: String,
    val days_left: Int
)

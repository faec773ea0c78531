/*
 * Holds an authentication reply: success flag, license, device code, link and optional fields.
 */
package com.example.zoushitu.data

data class AuthResponse(
    val success: Boolean,
    val is_first_install: Boolean? = null,
    val license: LicenseData,
    val device_code: String,
    val message: String? = null,
    val wechat_url: String
)

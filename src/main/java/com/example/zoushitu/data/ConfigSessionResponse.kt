/*
 * Holds a session reply with a status code plus nullable session, URL and expiry fields.
 */
package com.example.zoushitu.data

data class ConfigSessionResponse(
    val code: Int,
    val session_id: String?,
    val config_url: String?,
    val expires_in: Int?
)

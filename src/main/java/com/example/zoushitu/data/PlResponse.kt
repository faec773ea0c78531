/*
 * Top-level API reply: an optional license, type and server time around a non-null list of draws.
 */
package com.example.zoushitu.data

import com.example.zoushitu.api.LicenseInfo
import com.google.gson.annotations.SerializedName

data class PlResponse(
    val license: LicenseInfo?,
    val type: String?,
    val list: List<PlApiItem>,
    @SerializedName("server_time") val serverTime: Long?
)

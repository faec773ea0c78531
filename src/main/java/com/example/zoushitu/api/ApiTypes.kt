package com.example.zoushitu.api

import com.google.gson.annotations.SerializedName

/**
 * Envelope of api/lottery.php, api/fucai.php and api/goals.php. Callers read list, and imgs
 * (the banner URLs) by reflection, so that field keeps its name.
 */
data class LotteryResponse<T>(
    val code: Int? = null,
    val message: String? = null,
    val type: String? = null,
    val license: LicenseInfo? = null,
    @SerializedName("server_time") val serverTime: Long? = null,
    val list: List<T> = emptyList(),
    val imgs: List<String>? = null
)

/** A licence as the backend sends it and as AuthManager keeps it. */
data class LicenseInfo(
    val status: String,
    val type: String,
    val expire_time: String? = null,
    val days_left: Int? = null
)

/** Answer of the trial activation (api/auth.php?action=activate_trial). */
data class TrialResponse(
    val success: Boolean,
    val message: String? = null,
    val license: LicenseInfo? = null
)

/** A banner image of the envelope's imgs: its URL. */
typealias ApiLotteryImg = String

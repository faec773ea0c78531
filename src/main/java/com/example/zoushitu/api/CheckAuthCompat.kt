package com.example.zoushitu.api

import com.example.zoushitu.data.AuthResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Same api/auth.php endpoint as activateTrialCompat but with no action parameter; the request runs
 * on Dispatchers.IO.
 */
suspend fun LotteryApi.Companion.checkAuthCompat(
    deviceCode: String,
    deviceModel: String,
    androidVersion: String,
    appVersion: String
): Response<AuthResponse> = withContext(Dispatchers.IO) {
    legacyGet(
        "api/auth.php",
        linkedMapOf(
            "device_code" to deviceCode,
            "device_model" to deviceModel,
            "android_version" to androidVersion,
            "app_version" to appVersion
        ),
        AuthResponse::class.java,
        deviceCode
    )
}

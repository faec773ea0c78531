package com.example.zoushitu.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Runs on Dispatchers.IO so the blocking request stays off the caller's thread; linkedMapOf keeps
 * parameter order.
 */
suspend fun LotteryApi.Companion.activateTrialCompat(deviceCode: String): Response<TrialResponse> =
    withContext(Dispatchers.IO) {
        legacyGet(
            "api/auth.php",
            linkedMapOf(
                "action" to "activate_trial",
                "device_code" to deviceCode
            ),
            TrialResponse::class.java,
            deviceCode
        )
    }

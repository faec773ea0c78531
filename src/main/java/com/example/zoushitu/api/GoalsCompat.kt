package com.example.zoushitu.api

import com.example.zoushitu.data.GoalsData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Blocking HTTP work runs on Dispatchers.IO, so callers may invoke this from any dispatcher.
 */
suspend fun LotteryApi.Companion.getGoalsCompat(
    deviceCode: String,
    limit: Int
): LotteryResponse<GoalsData> = withContext(Dispatchers.IO) {
    val connection = openLegacyConnection(
        "api/goals.php",
        linkedMapOf(
            "device_code" to deviceCode,
            "limit" to limit.toString()
        ),
        deviceCode
    )

    try {
        val code = connection.responseCode
        val raw = readResponseBody(connection, code)
        if (code !in 200..299) {
            // A blank body is reported as "{}", so the message never ends empty after the colon.
            throw IllegalStateException("HTTP $code: ${raw.ifBlank { "{}" }}")
        }
        gson.fromJson<LotteryResponse<GoalsData>>(
            raw,
            object : TypeToken<LotteryResponse<GoalsData>>() {}.type
        )
    } finally {
        connection.disconnect()
    }
}

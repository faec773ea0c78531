package com.example.zoushitu.api

import com.example.zoushitu.data.QLCData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.getQLCCompat(
    deviceCode: String,
    type: String,
    limit: Int
): LotteryResponse<QLCData> = withContext(Dispatchers.IO) {
    // Same endpoint and keys as the KL8 call; only the type value tells the two requests apart.
    val connection = openLegacyConnection(
        "api/fucai.php",
        linkedMapOf(
            "device_code" to deviceCode,
            "type" to type,
            "limit" to limit.toString()
        ),
        deviceCode
    )

    try {
        val code = connection.responseCode
        val raw = readResponseBody(connection, code)
        if (code !in 200..299) {
            throw IllegalStateException("HTTP $code: ${raw.ifBlank { "{}" }}")
        }
        // Malformed JSON throws from Gson and propagates unwrapped; the finally block still
        // disconnects.
        gson.fromJson<LotteryResponse<QLCData>>(
            raw,
            object : TypeToken<LotteryResponse<QLCData>>() {}.type
        )
    } finally {
        connection.disconnect()
    }
}

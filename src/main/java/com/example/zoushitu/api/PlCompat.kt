package com.example.zoushitu.api

import com.example.zoushitu.data.PlData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.getPlCompat(
    deviceCode: String,
    type: String,
    limit: Int
): LotteryResponse<PlData> = withContext(Dispatchers.IO) {
    val connection = openLegacyConnection(
        "api/lottery.php",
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
            // Any status outside 200..299, such as 304, fails here instead of being parsed.
            throw IllegalStateException("HTTP $code: ${raw.ifBlank { "{}" }}")
        }
        gson.fromJson<LotteryResponse<PlData>>(
            raw,
            object : TypeToken<LotteryResponse<PlData>>() {}.type
        )
    } finally {
        // Runs in finally, so the connection is released on success, HTTP error, parse failure or
        // cancellation.
        connection.disconnect()
    }
}

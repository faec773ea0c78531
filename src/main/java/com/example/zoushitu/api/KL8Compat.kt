package com.example.zoushitu.api

import com.example.zoushitu.data.KL8Data
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.getKL8Compat(
    deviceCode: String,
    type: String,
    limit: Int
): LotteryResponse<KL8Data> = withContext(Dispatchers.IO) {
    // linkedMapOf keeps device_code, type and limit in insertion order.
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
        // The anonymous TypeToken keeps LotteryResponse<KL8Data> at runtime; a plain class literal
        // would lose KL8Data to erasure.
        gson.fromJson<LotteryResponse<KL8Data>>(
            raw,
            object : TypeToken<LotteryResponse<KL8Data>>() {}.type
        )
    } finally {
        connection.disconnect()
    }
}

package com.example.zoushitu.api

import com.example.zoushitu.data.QxcData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.getQxcCompat(
    deviceCode: String,
    limit: Int
): LotteryResponse<QxcData> = withContext(Dispatchers.IO) {
    // type is fixed to "qxc", so callers pass only device code and limit; deviceCode also goes to
    // the opener separately.
    val connection = openLegacyConnection(
        "api/lottery.php",
        linkedMapOf(
            "device_code" to deviceCode,
            "type" to "qxc",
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
        gson.fromJson<LotteryResponse<QxcData>>(
            raw,
            object : TypeToken<LotteryResponse<QxcData>>() {}.type
        )
    } finally {
        connection.disconnect()
    }
}

package com.example.zoushitu.api

import com.example.zoushitu.data.FC3DData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.getFC3DCompat(
    deviceCode: String,
    type: String,
    limit: Int
): LotteryResponse<FC3DData> = withContext(Dispatchers.IO) {
    // Unlike getDltCompat, the type comes from the caller; the map keeps this key order.
    val params = linkedMapOf(
        "device_code" to deviceCode,
        "type" to type,
        "limit" to "$limit"
    )
    val connection = openLegacyConnection("api/fucai.php", params, deviceCode)
    try {
        val code = connection.responseCode
        val body = readResponseBody(connection, code)
        val isSuccess = code in 200..299
        if (isSuccess) {
            val fc3dResponseType = object : TypeToken<LotteryResponse<FC3DData>>() {}.type
            return@withContext gson.fromJson<LotteryResponse<FC3DData>>(body, fc3dResponseType)
        }
        // A 500 with an empty body throws "HTTP 500: {}"; finally still disconnects.
        throw IllegalStateException("HTTP $code: ${body.ifBlank { "{}" }}")
    } finally {
        connection.disconnect()
    }
}

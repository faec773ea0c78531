package com.example.zoushitu.api

import com.example.zoushitu.data.DltData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.getDltCompat(deviceCode: String, limit: Int): LotteryResponse<DltData> =
    withContext(Dispatchers.IO) {
        // limit is sent as its decimal text, so 30 becomes "30"; type is fixed to dlt.
        val params = linkedMapOf(
            "device_code" to deviceCode,
            "type" to "dlt",
            "limit" to "$limit"
        )
        val connection = openLegacyConnection("api/lottery.php", params, deviceCode)
        try {
            val code = connection.responseCode
            val body = readResponseBody(connection, code)
            val isSuccess = code in 200..299
            if (isSuccess) {
                // The TypeToken keeps the DltData type argument that erasure would otherwise drop.
                val dltResponseType = object : TypeToken<LotteryResponse<DltData>>() {}.type
                return@withContext gson.fromJson<LotteryResponse<DltData>>(body, dltResponseType)
            }
            // Non-2xx codes such as 404 throw with the body text, or "{}" if it is blank.
            throw IllegalStateException("HTTP $code: ${body.ifBlank { "{}" }}")
        } finally {
            connection.disconnect()
        }
    }

package com.example.zoushitu.api

import com.example.zoushitu.data.ConfigSessionResponse
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.createConfigSessionCompat(deviceCode: String): ConfigSessionResponse =
    withContext(Dispatchers.IO) {
        val params = linkedMapOf("device_code" to deviceCode)
        val connection = openLegacyPostConnection(
            "session/create.php",
            params,
            deviceCode
        )
        try {
            val code = connection.responseCode
            val body = readResponseBody(connection, code)
            val isSuccess = code in 200..299
            if (isSuccess) {
                // The anonymous TypeToken subclass keeps the full response type for Gson at
                // runtime.
                val sessionResponseType = object : TypeToken<ConfigSessionResponse>() {}.type
                return@withContext gson.fromJson<ConfigSessionResponse>(body, sessionResponseType)
            }
            // Any status outside 200..299 throws; a blank body is reported as "{}".
            throw IllegalStateException("HTTP $code: ${body.ifBlank { "{}" }}")
        } finally {
            // Runs after both the return and the throw, so the connection is always disconnected.
            connection.disconnect()
        }
    }

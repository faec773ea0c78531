package com.example.zoushitu.api

import com.example.zoushitu.data.BasketballResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Sends clientCode through sportGet, not the device-code path; the call runs on Dispatchers.IO.
 */
suspend fun LotteryApi.Companion.getBasketballMatchesCompat(clientCode: String): Response<BasketballResponse> =
    withContext(Dispatchers.IO) {
        sportGet(
            "gateway/uniform/basketball/getMatchListV1.qry",
            linkedMapOf("clientCode" to clientCode),
            BasketballResponse::class.java
        )
    }

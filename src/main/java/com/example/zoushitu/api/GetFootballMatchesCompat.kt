package com.example.zoushitu.api

import com.example.zoushitu.data.FootballResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Mirrors getBasketballMatchesCompat except for the football match-list path; blocking work stays
 * on Dispatchers.IO.
 */
suspend fun LotteryApi.Companion.getFootballMatchesCompat(clientCode: String): Response<FootballResponse> =
    withContext(Dispatchers.IO) {
        sportGet(
            "gateway/uniform/football/getMatchListV1.qry",
            linkedMapOf("clientCode" to clientCode),
            FootballResponse::class.java
        )
    }

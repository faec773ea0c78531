/*
 * Reads cache_<cacheKey>.json from app-private storage on the IO dispatcher and parses it as a
 * PlData list with Gson.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.PlData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BaseLotteryActivity.readPlCache(cacheKey: String, gson: Gson): List<PlData>? =
    withContext(Dispatchers.IO) {
        try {
            val input = openFileInput("cache_$cacheKey.json")
            val json = input.bufferedReader().use { it.readText() }
            // The parameterized type keeps PlData as the element type Gson builds, rather than
            // generic maps.
            val type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
            gson.fromJson<List<PlData>>(json, type)
        } catch (_: Exception) {
            null
        }
    }

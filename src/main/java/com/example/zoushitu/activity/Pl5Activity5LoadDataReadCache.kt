/*
 * Loads a cached PL list from the private file cache_<cacheKey>.json and parses it with Gson.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.PlData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

suspend fun BaseLotteryActivity.readCachedPlData(cacheKey: String, gson: Gson): List<PlData>? {
    return try {
        val json = openFileInput("cache_$cacheKey.json").bufferedReader().readText()
        // The parameterized type keeps PlData as the element type, so Gson builds PlData objects.
        val typeToken: Type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
        gson.fromJson(json, typeToken)
    } catch (e: Exception) {
        null
    }
}

/*
 * Reads the app-private file cache_<cacheKey>.json and parses it with Gson into a list of QxcData.
 * Any exception on the way, such as a missing file or malformed JSON, returns null.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.QxcData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader

fun BaseLotteryActivity.loadCachedQxcData(cacheKey: String, gson: Gson): List<QxcData>? {
    return try {
        val stream = openFileInput("cache_${cacheKey}.json")
        val json = InputStreamReader(stream, Charsets.UTF_8).buffered().readText()
        // getParameterized builds the List<QxcData> type at runtime, so Gson knows the element
        // type despite generic erasure.
        val type = TypeToken.getParameterized(
            List::class.java, QxcData::class.java
        ).type
        gson.fromJson<List<QxcData>>(json, type)
    } catch (e: Exception) {
        null
    }
}

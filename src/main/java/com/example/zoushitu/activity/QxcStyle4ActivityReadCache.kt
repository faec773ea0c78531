/*
 * Reads cache_<cacheKey>.json from the activity's private files and parses it with Gson into a
 * QxcData list.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.QxcData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

fun readQxcCache(activity: BaseLotteryActivity, cacheKey: String, gson: Gson): List<QxcData>? {
    return try {
        val fis = activity.openFileInput("cache_${cacheKey}.json")
        val json = fis.readBytes().toString(Charsets.UTF_8)
        val type = TypeToken.getParameterized(List::class.java, QxcData::class.java).type
        gson.fromJson(json, type)
    } catch (e: Exception) {
        null
    }
}

/*
 * Reads cache_<key>.json from app-private storage and parses it with Gson as a List of FC3DData. A
 * missing file or invalid JSON returns null.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

fun FC3DActivity.readFc3dCache(
    cacheKey: String,
    gson: Gson
): List<FC3DData>? {
    return try {
        val json = openFileInput("cache_$cacheKey.json").bufferedReader().readText()
        gson.fromJson(json, TypeToken.getParameterized(List::class.java, FC3DData::class.java).type)
    } catch (_: Exception) {
        null
    }
}

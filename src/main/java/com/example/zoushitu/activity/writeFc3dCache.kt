/*
 * Replaces cache_<key>.json in app-private storage with fresh as JSON. A null list is written as
 * the text null, which reads back as null.
 */
package com.example.zoushitu.activity

import android.content.Context
import com.example.zoushitu.data.FC3DData
import com.google.gson.Gson

fun FC3DActivity.writeFc3dCache(
    cacheKey: String,
    gson: Gson,
    fresh: List<FC3DData>?
) {
    openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter().use {
        it.write(gson.toJson(fresh))
    }
}

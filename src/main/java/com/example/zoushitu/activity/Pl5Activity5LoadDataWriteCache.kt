/*
 * Serializes the list with Gson into cache_<cacheKey>.json, the same file that readCachedPlData
 * reads.
 */
package com.example.zoushitu.activity

import android.content.Context

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.PlData
import com.google.gson.Gson

suspend fun BaseLotteryActivity.writeCachedPlData(cacheKey: String, gson: Gson, fresh: List<PlData>) {
    // MODE_PRIVATE replaces the old content, and write errors propagate to the caller.
    openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter().use { writer ->
        writer.write(gson.toJson(fresh))
    }
}

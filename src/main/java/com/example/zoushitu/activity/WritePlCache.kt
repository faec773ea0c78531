/*
 * Serializes the list with Gson into cache_<cacheKey>.json on the IO dispatcher, the same file
 * readPlCache parses back.
 */
package com.example.zoushitu.activity

import android.content.Context
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.PlData
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BaseLotteryActivity.writePlCache(cacheKey: String, gson: Gson, fresh: List<PlData>?) =
    withContext(Dispatchers.IO) {
        // MODE_PRIVATE overwrites earlier content; a null list is written as JSON null, and write
        // errors reach the caller.
        openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter().use {
            it.write(gson.toJson(fresh))
        }
    }

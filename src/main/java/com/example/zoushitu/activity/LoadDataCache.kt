package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows cached draws at once, then always refetches 50 and rewrites the cache.
 */
suspend fun Pl3Style5Activity.loadDataCache(cacheKey: String) {
    val gson      = Gson()
    val cacheName = "cache_${cacheKey}.json"

    // Shared post-display logic - called for both cached and fresh data.
    fun display(items: List<PlData>) {
        // An empty list only hides loading and schedules no auto refresh.
        if (items.isEmpty()) {
            hideLoading()
        } else {
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val flipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                // Banner images load once; a flipper that already has children is left alone.
                if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
            }
            if (isLayoutMeasured) {
                setupDisplay(items)
            } else {
                // Held until the layout listener has real sizes and renders it.
                pendingData = items
            }
            AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.PL) {
                showLoading("\u5f00\u5956\u6570\u636e\u66f4\u65b0\u4e2d\u2026")
                loadData()
            }
        }
    }

    // Step 1: show cached data immediately (no spinner)
    val cached = withContext(Dispatchers.IO) {
        try {
            openFileInput(cacheName).reader(Charsets.UTF_8).buffered().readText().let { json ->
                gson.fromJson<List<PlData>>(json, TypeToken.getParameterized(List::class.java, PlData::class.java).type)
            }
        } catch (_: Exception) { null }
    }
    // A missing or unparsable cache file gives null, so nothing is shown yet.
    if (cached != null) display(cached.sortedBy { it.issueNo })

    // Step 2: always fetch fresh data in background and update silently.
    try {
        val freshData = withContext(Dispatchers.IO) {
            val response = LotteryApi.getPlCompat(
                DeviceUtil.getDeviceCode(this@loadDataCache), "pl", 50
            )
            try {
                // If imgs is absent or unreadable, bannerImgs becomes null.
                val f = response.javaClass.getDeclaredField("imgs")
                f.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                bannerImgs = f.get(response) as? List<Any>
            } catch (_: Exception) { bannerImgs = null }
            response.list
        }

        // Save fresh data to cache file
        withContext(Dispatchers.IO) {
            openFileOutput(cacheName, Context.MODE_PRIVATE).writer(Charsets.UTF_8).buffered().use { it.write(gson.toJson(freshData)) }
        }

        // Load the fetched banners whether or not the data changed
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            findViewById<ViewFlipper?>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
        }

        // Update display only if data has actually changed
        if (freshData != cached) {
            display(freshData.sortedBy { it.issueNo })
        }
    } catch (e: Exception) {
        // With a cache on screen, fetch failures stay silent.
        if (cached == null) {
            // No cache and loading failed - show error.
            hideLoading()
            Toast.makeText(this, "\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u8fde\u63a5", Toast.LENGTH_LONG).show()
        }
    }
}

/*
 * Loads pick-3 draws for Pl3Style3Activity in two stages. A cached JSON list is shown at once;
 * then the network list is fetched, saved to the same file and shown only if it differs. Each
 * stage sorts by issue number and then either calls setupDisplay or parks the list in pendingData,
 * depending on whether the layout is measured. Each list that is shown schedules an auto-refresh,
 * whose callback shows the overlay and calls loadData, which runs this function again.
 */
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
 * Shows cached draws first, then fetches fresh ones and redraws only when they differ from the
 * cache.
 */
suspend fun Pl3Style3Activity.loadWithCache(cacheKey: String) {
    val gson = Gson()

    // 1. 读缓存，秒级出图
    val cached = withContext(Dispatchers.IO) {
        // A missing or unparsable cache file yields null, which later decides whether a network
        // failure shows a toast.
        try {
            val json = openFileInput("cache_${cacheKey}.json")
                .bufferedReader().readText()
            val type = TypeToken
                .getParameterized(List::class.java, PlData::class.java).type
            // The parameterized type keeps PlData as the element type during parsing.
            gson.fromJson<List<PlData>>(json, type)
        } catch (e: Exception) { null }
    }

    if (cached != null) {
        // Sorted oldest first, because setupDisplay keeps the newest rows with takeLast.
        val sortedCache = cached.sortedBy { it.issueNo }
        if (sortedCache.isEmpty()) {
            // An empty cached list only hides the overlay. Nothing is drawn and no refresh is
            // scheduled.
            hideLoading()
        } else {
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                // Fills the flipper only while it is empty. Before any fetch has set bannerImgs,
                // this adds the dark placeholder.
                findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { flipper ->
                    if (flipper.childCount == 0) loadBannerImages(flipper)
                }
            }
            // Before the first layout pass the data is parked in pendingData, and
            // ContentLayoutListener renders it once sizes are known.
            if (isLayoutMeasured) setupDisplay(sortedCache) else pendingData = sortedCache

            AutoRefreshHelper.schedule(this@loadWithCache, AutoRefreshHelper.LotteryType.PL) {
                showLoading("开奖数据更新中…")
                loadData()
            }
        }
    }

    // 2. 后台拉最新数据
    try {
        val listForCompare: List<PlData> = withContext(Dispatchers.IO) {
            // Requests 50 draws for this device. The request and the cache write both run on the
            // IO dispatcher.
            val response = LotteryApi.getPlCompat(
                DeviceUtil.getDeviceCode(this@loadWithCache), "pl", 50
            )
            try {
                // imgs is read by reflection, and any failure leaves bannerImgs null rather than
                // aborting the fetch.
                val f = response.javaClass.getDeclaredField("imgs")
                f.isAccessible = true
                bannerImgs = f.get(response) as? List<Any>
            } catch (e: Exception) {
                bannerImgs = null
            }
            val list = response.list
            withContext(Dispatchers.IO) {
                // The cache is written before comparing, so the next call starts from this
                // response.
                openFileOutput("cache_${cacheKey}.json", Context.MODE_PRIVATE)
                    .bufferedWriter().use { it.write(gson.toJson(list)) }
            }
            list
        }

        // The fetched banners load whether or not the data changed.
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { flipper ->
                loadBannerImages(flipper)
            }
        }
        // List equality compares elements with PlData's equals, so an unchanged response skips a
        // second setupDisplay.
        if (listForCompare != cached) {
            val sortedNew = listForCompare.sortedBy { it.issueNo }
            if (sortedNew.isEmpty()) {
                hideLoading()
            } else {
                if (isLayoutMeasured) setupDisplay(sortedNew) else pendingData = sortedNew

                AutoRefreshHelper.schedule(this@loadWithCache, AutoRefreshHelper.LotteryType.PL) {
                    showLoading("开奖数据更新中…")
                    loadData()
                }
            }
        }
    } catch (e: Exception) {
        // 3. 网络失败且缓存也没有，给错误提示
        if (cached == null) {
            hideLoading()
            Toast.makeText(this@loadWithCache, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
        }
    }
}

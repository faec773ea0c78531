/*
 * Shows cached QLC data from a private JSON file first, then fetches up to 100 draws from
 * LotteryApi on the IO dispatcher, rewrites the cache, and redraws only when the fetched list
 * differs. Each path maps rows with toQLCItem and sorts them by issue. It then either displays
 * them or, before layout measurement, parks them in pendingData and pendingRawData. Displaying a
 * nonempty list schedules an auto-refresh that shows loading and calls loadData.
 */
package com.example.zoushitu.activity

import android.widget.Toast
import android.widget.ViewFlipper

import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun QLCActivity5.loadWithCache(cacheKey: String) {
    val gson = Gson()
    // A missing or unreadable cache file becomes null, so only the network path runs.
    val cached = withContext(Dispatchers.IO) {
        try {
            openFileInput("cache_${cacheKey}.json").bufferedReader().use { reader ->
                val type = TypeToken.getParameterized(MutableList::class.java, QLCData::class.java).type
                gson.fromJson<MutableList<QLCData>>(reader.readText(), type)
            }
        } catch (_: Exception) {
            null
        }
    }
    if (cached != null) {
        val list = cached.map { it.toQLCItem() }.sortedBy { it.issue }
        if (list.isEmpty()) {
            hideLoading(); Toast.makeText(this@loadWithCache, "暂无数据", Toast.LENGTH_SHORT).show()
        } else {
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val bf = findViewById<ViewFlipper>(R.id.bannerFlipper)
                // Banners are added here only to an empty flipper; after a fetch they reload
                // regardless.
                if (bf != null && bf.childCount == 0) loadBannerImages(bf)
            }
            if (isLayoutMeasured) {
                setupDisplay(list)
                updateFooterInfo(cached)
            } else {
                // Before measurement the data waits in the pending fields; a later fresh result
                // overwrites it.
                pendingData = list
                pendingRawData = cached
            }
            AutoRefreshHelper.schedule(this@loadWithCache, AutoRefreshHelper.LotteryType.QLC) {
                showLoading("开奖数据更新中…"); loadData()
            }
        }
    }
    try {
        val fresh = withContext(Dispatchers.IO) {
            val resp = LotteryApi.getQLCCompat(DeviceUtil.getDeviceCode(this@loadWithCache), limit = 100)
            // Banner images are read reflectively from the response's "imgs" field.
            try {
                val f = resp::class.java.getDeclaredField("imgs"); f.isAccessible = true
                @Suppress("UNCHECKED_CAST") bannerImgs = f.get(resp) as? List<String>
            } catch (_: Exception) { bannerImgs = null }
            resp.list
        }
        withContext(Dispatchers.IO) {
            openFileOutput("cache_${cacheKey}.json", android.content.Context.MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(fresh)) }
        }
        // The fetched banners load whether or not the data changed.
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            val bf = findViewById<ViewFlipper>(R.id.bannerFlipper)
            if (bf != null) loadBannerImages(bf)
        }
        // List equality compares elements with QLCData equals; a null cache always differs, so a
        // first launch always displays.
        if (fresh != cached) {
            val list = fresh.map { it.toQLCItem() }.sortedBy { it.issue }
            // An empty fetch still hides loading and shows the toast, even if cached rows were
            // displayed.
            if (list.isEmpty()) { hideLoading(); Toast.makeText(this@loadWithCache, "暂无数据", Toast.LENGTH_SHORT).show(); return }
            if (isLayoutMeasured) {
                setupDisplay(list)
                updateFooterInfo(fresh)
            } else {
                pendingData = list
                pendingRawData = fresh
            }
            AutoRefreshHelper.schedule(this@loadWithCache, AutoRefreshHelper.LotteryType.QLC) {
                showLoading("开奖数据更新中…"); loadData()
            }
        }
    } catch (e: Exception) {
        // Any failure, including a cache write error, skips the redraw; with a cache present it
        // stays silent.
        if (cached == null) { hideLoading(); Toast.makeText(this@loadWithCache, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
    }
}

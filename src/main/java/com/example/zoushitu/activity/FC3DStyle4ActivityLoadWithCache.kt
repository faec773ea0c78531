/*
 * Shows cached FC3D draw data first, then fetches fresh data and banner URLs, saves the list to a
 * per-key JSON file, and redraws only when the fetched list differs from the cached one. File and
 * network work runs on Dispatchers.IO, while display calls run on the caller's context. Data goes
 * to setupDisplay once the layout is measured, otherwise into pendingData for the layout listener.
 * Each non-empty display also updates the footer and schedules an auto refresh that calls
 * loadData.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 先显示本地缓存，再请求网络数据并写回缓存，数据变化时刷新显示 */
suspend fun FC3DStyle4Activity.loadWithCache(cacheKey: String) {
    val gson = Gson()

    // Any failure, such as a missing file or unparseable JSON, becomes null and counts as no
    // cache.
    val cached: List<FC3DData>? = withContext(Dispatchers.IO) {
        try {
            val text = openFileInput("cache_${cacheKey}.json").bufferedReader().readText()
            val type = TypeToken.getParameterized(List::class.java, FC3DData::class.java).type
            gson.fromJson<List<FC3DData>>(text, type)
        } catch (e: Exception) { null }
    }

    if (cached != null) {
        // Items are shown in ascending issue order, so issues 3, 1, 2 become 1, 2, 3.
        val data = cached.map { item -> item.toFC3DItem() }.sortedBy { it.issue }
        if (data.isEmpty()) {
            hideLoading()
            Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
        } else {
            // Banners load here only while the flipper is empty, so existing images are not
            // reloaded.
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val bf = findViewById<ViewFlipper>(R.id.bannerFlipper)
                if (bf != null && bf.childCount == 0) loadBannerImages(bf)
            }
            // Before the layout is measured, the data waits in pendingData for
            // the layout listener.
            if (isLayoutMeasured) { setupDisplay(data) }
            else { pendingData = data }
            updateFooterInfo(cached)
            AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.FC3D) { showLoading("开奖数据更新中…"); loadData() }
        }
    }

    try {
        val list = withContext(Dispatchers.IO) {
            val deviceCode = DeviceUtil.getDeviceCode(this@loadWithCache)
            val resp = LotteryApi.getFC3DCompat(deviceCode, limit = 100)
            try {
                // Banner URLs are read from the response's imgs field by reflection, and any
                // failure sets bannerImgs to null rather than failing the fetch.
                val imgsField = resp.javaClass.getDeclaredField("imgs")
                imgsField.isAccessible = true
                bannerImgs = imgsField.get(resp) as? List<String>
            } catch (e: Exception) { bannerImgs = null }
            resp.list
        }

        withContext(Dispatchers.IO) {
            openFileOutput("cache_${cacheKey}.json", Context.MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(list)) }
        }

        // The fetched banners load whether or not the data changed.
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            val bf = findViewById<ViewFlipper>(R.id.bannerFlipper)
            if (bf != null) loadBannerImages(bf)
        }
        // With no cache, cached is null, so this check passes and the first display happens here.
        if (list != cached) {
            val data = list.map { item -> item.toFC3DItem() }.sortedBy { it.issue }
            if (data.isEmpty()) {
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                if (isLayoutMeasured) { setupDisplay(data) }
                else { pendingData = data }
                updateFooterInfo(list)
                AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.FC3D) { showLoading("开奖数据更新中…"); loadData() }
            }
        }
    } catch (e: Exception) {
        // Errors from fetching or writing the cache stay silent when cached data is already shown.
        if (cached == null) { hideLoading(); Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
    }
}

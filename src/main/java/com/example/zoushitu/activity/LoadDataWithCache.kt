/*
 * Loads the QLC draw list for QLCActivity4 in two stages: it reads a JSON cache file from private
 * storage and shows it at once, then fetches up to 100 records from the network, rewrites the
 * cache, and redraws only when the fresh list differs. Each stage either renders straight away or,
 * before layout measurement, parks items in pendingData and pendingRawData for the layout
 * listener. Showing data also schedules an auto-refresh that calls loadData again.
 */
package com.example.zoushitu.activity

import android.content.Context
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

// 工具：带缓存的数据加载
suspend fun loadDataWithCache(
    activity: QLCActivity4,
    cacheKey: String
) {
    val gson = Gson()
    // 1. 读缓存，立即展示
    val cached: List<QLCData>? = withContext(Dispatchers.IO) {
        try {
            // A missing file, unreadable text or bad JSON all yield null, leaving only the network
            // path to show data.
            activity.openFileInput("cache_$cacheKey.json")
                .bufferedReader().readText()
                .let { gson.fromJson<List<QLCData>>(it, TypeToken.getParameterized(List::class.java, QLCData::class.java).type) }
        } catch (e: Exception) { null }
    }

    if (cached != null) {
        // 直接展示缓存，无需 loading
        val items = cached.map { it.toQLCItem() }.sortedBy { it.issue }
        if (items.isEmpty()) {
            activity.hideLoading()
            Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
        } else {
            // 缓存路径，与网络路径一致，都绑 bannerFlipper
            if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
                // On this path banners load only while the flipper has no children.
                if (flipper != null && flipper.childCount == 0) activity.loadBannerImages(flipper)
            }
            if (activity.isLayoutMeasured) {
                activity.setupDisplay(items)
                activity.updateFooterInfo(cached)
            } else {
                // Before measurement, data is parked here for the layout listener to render.
                activity.pendingData = items
                activity.pendingRawData = cached
            }
            // 缓存命中也启动调度
            AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.QLC) {
                activity.showLoading("开奖数据更新中…")
                activity.loadData()
            }
        }
    }

    // 2. 拉网络
    try {
        val fresh = withContext(Dispatchers.IO) {
            val qlcResponse = LotteryApi.getQLCCompat(DeviceUtil.getDeviceCode(activity), limit = 100)

            // 把 imgs 存到 Activity
            try {
                // imgs is read by reflection; if the field is absent, unreadable or not a list,
                // bannerImgs becomes null.
                val imgsField = qlcResponse.javaClass.getDeclaredField("imgs")
                imgsField.isAccessible = true
                activity.bannerImgs = imgsField.get(qlcResponse) as? List<String>
            } catch (e: Exception) {
                activity.bannerImgs = null
            }

            qlcResponse.list
        }
        // 写缓存
        withContext(Dispatchers.IO) {
            // The cache is overwritten before comparing, so the next run starts from this
            // response.
            activity.openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE)
                .bufferedWriter().use { it.write(gson.toJson(fresh)) }
        }
        // 每次拉取成功都贴图（替换占位图），数据未变也贴
        if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
            val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
            // Unlike the cache path, banners reload even when the flipper already has children.
            if (flipper != null) activity.loadBannerImages(flipper)
        }
        // 比较数据，只有变化才刷新
        if (fresh != cached) {
            val items = fresh.map { it.toQLCItem() }.sortedBy { it.issue }
            if (items.isEmpty()) {
                activity.hideLoading()
                Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                if (activity.isLayoutMeasured) {
                    activity.setupDisplay(items)
                    activity.updateFooterInfo(fresh)
                } else {
                    activity.pendingData = items
                    activity.pendingRawData = fresh
                }
                // 网络重新拉取成功后，启动（或刷新）调度
                AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.QLC) {
                    activity.showLoading("开奖数据更新中…")
                    activity.loadData()
                }
            }
        }
    } catch (e: Exception) {
        // Any exception from fetch, cache write or redraw lands here; with a cache already shown,
        // it stays silent.
        if (cached == null) {
            activity.hideLoading()
            Toast.makeText(activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
        }
    }
}

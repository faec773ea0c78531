/*
 * Shows cached draw data first, then fetches fresh data from the network and redraws only if it
 * differs. load reads a JSON list from a private cache file on the IO dispatcher, sorts the
 * converted items by issue and hands them to the activity. That happens at once, or through the
 * activity's pending fields when layout is not yet measured. The network response overwrites the
 * cache file and replaces the activity's banner list. Failures while fetching, writing or
 * redrawing report an error only when no cache was loaded.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QLCCacheLoader(private val activity: BaseLotteryActivity, private val cacheKey: String, private val qlc: QLCActivity2) {

    suspend fun load() {
        val  gson = Gson()
        
        // 1. 读取缓存
        val cachedData: List<QLCData>? = withContext(Dispatchers.IO) {
            // Any failure, such as no file on first run or malformed JSON, yields null and means
            // no cache.
            try {
                val fileInput = activity.openFileInput("cache_${cacheKey}.json")
                val jsonStr = fileInput.bufferedReader(Charsets.UTF_8).readText()
                val type = TypeToken.getParameterized(List::class.java, QLCData::class.java).type
                gson.fromJson<List<QLCData>>(jsonStr, type)
            } catch (_: Exception) { null }
        }

        if (cachedData != null) {
            // Items are sorted by ascending issue whatever the file order; the raw list is kept
            // for the footer.
            val converted = cachedData.map { it.toQLCItem() }.sortedBy { it.issue }
            if (converted.isEmpty()) {
                qlc.hideLoading()
                Toast.makeText(qlc, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                qlc.apply {
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        // Only fills an empty flipper, so banners are not added twice.
                        findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { if (it.childCount == 0) qlc.loadBannerImages(it) }
                    }
                    if (isLayoutMeasured) {
                        setupDisplay(converted)
                        updateFooterInfo(cachedData)
                    } else {
                        // Kept until QLCActivity2OnCreateLayoutListener measures the content and
                        // replays them.
                        pendingData = converted
                        pendingRawData = cachedData
                    }
                    AutoRefreshHelper.schedule(qlc, AutoRefreshHelper.LotteryType.QLC) {
                        qlc.showLoading("开奖数据更新中…")
                        qlc.loadData()
                    }
                }
            }
        }

        // 2. 异步请求网络并刷新
        try {
            val freshData = withContext(Dispatchers.IO) {
                val deviceCode = DeviceUtil.getDeviceCode(qlc)
                val response = LotteryApi.getQLCCompat(deviceCode, limit = 100)
                try {
                    // imgs is read by reflection; a missing field or a value that is not a list
                    // leaves bannerImgs null.
                    val f = response::class.java.getDeclaredField("imgs")
                    f.isAccessible = true
                    qlc.bannerImgs = f.get(response) as? List<String>
                } catch (_: Exception) { qlc.bannerImgs = null }
                response.list
            }

            // 3. 写入缓存
            withContext(Dispatchers.IO) {
                // A write failure jumps to the catch below and skips redrawing with the fresh
                // data.
                activity.openFileOutput("cache_${cacheKey}.json", Context.MODE_PRIVATE).bufferedWriter(Charsets.UTF_8).use { 
                    it.write(gson.toJson(freshData)) 
                }
            }

            // The fetched banners load whether or not the data changed.
            if (qlc.isLayoutMeasured && qlc.displayConfig.screenMode == "half") {
                qlc.findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { qlc.loadBannerImages(it) }
            }

            // List equality compares element by element; with no cache the fresh data always
            // redraws.
            if (freshData != cachedData) {
                val converted = freshData.map { it.toQLCItem() }.sortedBy { it.issue }
                if (converted.isEmpty()) {
                    qlc.hideLoading()
                    Toast.makeText(qlc, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    qlc.apply {
                        if (isLayoutMeasured) {
                            setupDisplay(converted)
                            updateFooterInfo(freshData)
                        } else {
                            pendingData = converted
                            pendingRawData = freshData
                        }
                        AutoRefreshHelper.schedule(qlc, AutoRefreshHelper.LotteryType.QLC) {
                            qlc.showLoading("开奖数据更新中…")
                            qlc.loadData()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // With cached data already loaded, failures stay silent and the cached view remains.
            if (cachedData == null) {
                qlc.hideLoading()
                Toast.makeText(qlc, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }
}

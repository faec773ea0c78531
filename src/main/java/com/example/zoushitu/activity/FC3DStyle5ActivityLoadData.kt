/*
 * Loads FC3D draw data in two phases inside one lifecycle-scoped coroutine. First the JSON cache
 * file is read on IO and, if it parses, shown at once. Then the network list is fetched, written
 * over the cache, and shown only if it differs from the cached list. Lists are displayed through
 * setupDisplay once the content layout is measured; otherwise they are parked in pendingData for
 * ContentLayoutMeasureListener. Each non-empty display schedules an auto refresh that shows a
 * loading message and calls loadData again.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.lifecycle.lifecycleScope
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 加载数据：读缓存展示 → 请求新数据并写入缓存 → 数据有变化则刷新 UI，并安排自动刷新。
 */
internal fun FC3DStyle5Activity.loadData() {
    val cacheKey = "fc3d"
    lifecycleScope.launch {
        val gson = Gson()

        // Any read or parse failure, including a missing file, yields null. That null later
        // decides whether a network error is shown.
        val cached: List<FC3DData>? = withContext(Dispatchers.IO) {
            try {
                openFileInput("cache_$cacheKey.json").use { fis ->
                    InputStreamReader(fis, Charsets.UTF_8).buffered().readText()
                        .let { json ->
                            val type = TypeToken.getParameterized(
                                List::class.java,
                                FC3DData::class.java
                            ).type
                            gson.fromJson<List<FC3DData>>(json, type)
                        }
                }
            } catch (_: Exception) {
                null
            }
        }
        if (cached != null) {
            val mapped = cached.map { it.toFC3DItem() }
            // The display gets the list sorted ascending by issue, but updateFooterInfo receives
            // the raw cached order.
            val fromCache = mapped.sortedBy { it.issue }
            // An empty cached list hides loading and shows a toast without scheduling a refresh.
            // The network fetch below still runs.
            if (fromCache.isEmpty()) {
                hideLoading()
                Toast.makeText(this@loadData, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                // 半屏模式下，Banner 尚未加载时加载
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (flipper != null && flipper.childCount == 0) {
                        loadBannerImages(flipper)
                    }
                }
                if (isLayoutMeasured) setupDisplay(fromCache) else pendingData = fromCache
                updateFooterInfo(cached)
                AutoRefreshHelper.schedule(this@loadData, AutoRefreshHelper.LotteryType.FC3D) {
                    showLoading("开奖数据更新中…")
                    loadData()
                }
            }
        }

        try {
            val newList = withContext(Dispatchers.IO) {
                val resp = LotteryApi.getFC3DCompat(DeviceUtil.getDeviceCode(this@loadData), limit = 100)
                try {
                    // imgs is read by reflection from the response. A missing field or a non-List
                    // value leaves bannerImgs null.
                    val field = resp.javaClass.getDeclaredField("imgs")
                    field.isAccessible = true
                    bannerImgs = field.get(resp) as? List<String>
                } catch (_: Exception) {
                    bannerImgs = null
                }
                resp.list
            }
            // The cache is overwritten after every successful fetch, even when the data is
            // unchanged.
            withContext(Dispatchers.IO) {
                openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).use { fos ->
                    BufferedWriter(OutputStreamWriter(fos, Charsets.UTF_8), 8192).use { w ->
                        w.write(gson.toJson(newList))
                    }
                }
            }
            // 半屏模式下，每次请求成功都加载 Banner，数据未变也加载
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                if (flipper != null) {
                    loadBannerImages(flipper)
                }
            }
            // Lists are compared by equality, so an identical response skips redisplay and
            // rescheduling. With no cache, every result counts as changed.
            if (newList != cached) {
                val mapped2 = newList.map { it.toFC3DItem() }
                val sorted2 = mapped2.sortedBy { it.issue }
                if (sorted2.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@loadData, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    if (isLayoutMeasured) setupDisplay(sorted2) else pendingData = sorted2
                    updateFooterInfo(newList)
                    AutoRefreshHelper.schedule(this@loadData, AutoRefreshHelper.LotteryType.FC3D) {
                        showLoading("开奖数据更新中…")
                        loadData()
                    }
                }
            }
        } catch (_: Exception) {
            // A fetch or write failure is silent when cache data existed. Only with no cache is
            // loading hidden and an error shown.
            if (cached == null) {
                hideLoading()
                Toast.makeText(this@loadData, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }
}

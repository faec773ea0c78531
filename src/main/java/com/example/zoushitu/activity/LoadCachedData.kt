/*
 * Shows the cached QLC draw list at once, then fetches up to 100 fresh records, rewrites the cache
 * and redraws only if they differ. Each pass maps the records to items sorted by issue. It draws
 * them when the layout is measured, or parks them in pendingData and pendingRawData, and then
 * schedules an auto-refresh that calls loadData. A failed fetch reports an error only when no
 * cache was read.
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

suspend fun QLCActivity6.loadCachedData() {
        val gson = Gson()
        val cached: List<QLCData>? = withContext(Dispatchers.IO) {
            try {
                val j = openFileInput("cache_$lotteryKey.json").bufferedReader().readText()
                // The parameterized type makes Gson produce QLCData elements, which erased
                // generics would not give it.
                val t = TypeToken.getParameterized(List::class.java, QLCData::class.java).type
                gson.fromJson<List<QLCData>>(j, t)
            } catch (e: Exception) {
                // A missing file or bad JSON counts as no cache, and the network pass still runs.
                null
            }
        }

        if (cached != null) {
            val items = cached.map { it.toQLCItem() }.sortedBy { it.issue }
            // An empty cache only hides loading and shows a toast, and the fetch below still runs.
            if (items.isEmpty()) {
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                // half 模式：缓存数据到达后启动轮播
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    // The childCount check leaves a filled flipper alone; the network data below
                    // replaces a placeholder.
                    if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
                }
                if (isLayoutMeasured) {
                    setupDisplay(items)
                    updateFooterInfo(cached)
                } else {
                    pendingData = items
                    pendingRawData = cached
                }
                // Scheduled after each non-empty dataset; the callback shows loading and calls
                // loadData.
                AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QLC) {
                    showLoading("开奖数据更新中…")
                    loadData()
                }
            }
        }

        try {
            val data = withContext(Dispatchers.IO) {
                val code = DeviceUtil.getDeviceCode(this@loadCachedData)
                val resp = LotteryApi.getQLCCompat(code, limit = 100)
                // 保存轮播图 imgs（从原始 API 响应中读取）
                try {
                    // A missing imgs field or a non-list value leaves bannerImgs null.
                    val f = resp.javaClass.getDeclaredField("imgs")
                    f.isAccessible = true
                    bannerImgs = f.get(resp) as? List<com.example.zoushitu.api.ApiLotteryImg>
                } catch (e: Exception) {
                    bannerImgs = null
                }
                resp.list
            }
            // The cache is written before the comparison, so the next read starts from this
            // response.
            withContext(Dispatchers.IO) {
                openFileOutput("cache_$lotteryKey.json", Context.MODE_PRIVATE)
                    .bufferedWriter().use { it.write(gson.toJson(data)) }
            }
            // half 模式：数据到达后启动轮播（数据未变也加载）
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                // Unlike the cache pass there is no childCount check, so banners reload even when
                // the data is unchanged.
                if (flipper != null) loadBannerImages(flipper)
            }
            // List equality compares element by element, and a null cache always differs, so the
            // first fetch is drawn.
            if (data != cached) {
                val items = data.map { it.toQLCItem() }.sortedBy { it.issue }
                if (items.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
                    // Returns from the whole function, so the refresh schedule below is skipped.
                    return
                }
                if (isLayoutMeasured) {
                    setupDisplay(items)
                    updateFooterInfo(data)
                } else {
                    pendingData = items
                    pendingRawData = data
                }
                AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QLC) {
                    showLoading("开奖数据更新中…")
                    loadData()
                }
            }
        } catch (e: Exception) {
            // While a cache is shown, failures in the fetch or the cache write pass silently.
            if (cached == null) {
                hideLoading()
                Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }

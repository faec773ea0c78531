/*
 * Shows FC3D draw data from a local JSON cache at once, then fetches up to 100 records over the
 * network, rewrites the cache and redisplays only when the fresh list differs. Disk and network
 * work run on Dispatchers.IO, while view updates run in the caller's context. Both passes share
 * state on the activity: when isLayoutMeasured is false, the sorted items go to pendingData for
 * the layout listener to show later, and bannerImgs is filled from the response before the banners
 * load. A network failure reports an error only when no cached list existed.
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

internal class FC3DCacheRefresh(
    private val activity: FC3DStyle3Activity,
    private val cacheKey: String
) {
    suspend fun run() {
        val gson = Gson()
        // 读缓存
        val cached = withContext(Dispatchers.IO) {
            try {
                activity.openFileInput("cache_$cacheKey.json")
                    .bufferedReader()
                    .readText()
                    .let {
                        gson.fromJson<List<FC3DData>>(
                            it, object : TypeToken<List<FC3DData>>() {}.type
                        )
                    }
            } catch (e: Exception) {
                // A missing file on first launch and unparsable JSON both give null, which leaves
                // the network step to decide what the user sees.
                null
            }
        }

        // 展示缓存数据
        if (cached != null) {
            // Items are sorted ascending by issue, so the oldest draw comes first in the display.
            val items = cached.map { it.toFC3DItem() }.sortedBy { it.issue }

            if (items.isEmpty()) {
                activity.hideLoading()
                Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                    val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
                    // The childCount check keeps this cached pass from reloading banners already
                    // in the flipper; the network pass later reloads them regardless.
                    if (flipper != null && flipper.childCount == 0) {
                        activity.loadBannerImages(flipper)
                    }
                }
                if (activity.isLayoutMeasured) {
                    activity.setupDisplay(items)
                } else {
                    // The items are held until the layout listener records the content size and
                    // calls setupDisplay.
                    activity.pendingData = items
                }
                activity.updateFooterInfo(cached)
                AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.FC3D) {
                    activity.showLoading("开奖数据更新中…")
                    activity.loadData()
                }
            }
        }

        // 网络刷新
        try {
            val fresh = withContext(Dispatchers.IO) {
                val deviceCode = DeviceUtil.getDeviceCode(activity)
                val response = LotteryApi.getFC3DCompat(
                    deviceCode = deviceCode,
                    limit = 100
                )
                try {
                    val field = response.javaClass.getDeclaredField("imgs")
                    field.isAccessible = true
                    // The response's imgs field is read by reflection, and any failure leaves
                    // bannerImgs null.
                    activity.bannerImgs = field.get(response) as? List<String>
                } catch (e: Exception) {
                    activity.bannerImgs = null
                }
                response.list
            }
            // The cache is rewritten on every successful fetch, even when the data is unchanged.
            withContext(Dispatchers.IO) {
                activity.openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE)
                    .bufferedWriter()
                    .use { it.write(gson.toJson(fresh)) }
            }
            // The fetched banners load whether or not the data changed.
            if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
                if (flipper != null) {
                    activity.loadBannerImages(flipper)
                }
            }
            // When no cache existed, cached is null and this test is always true, so a first
            // launch always displays the fresh data.
            if (fresh != cached) {
                val items = fresh.map { it.toFC3DItem() }.sortedBy { it.issue }

                if (items.isEmpty()) {
                    activity.hideLoading()
                    Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    if (activity.isLayoutMeasured) {
                        activity.setupDisplay(items)
                    } else {
                        activity.pendingData = items
                    }
                    activity.updateFooterInfo(fresh)
                    AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.FC3D) {
                        activity.showLoading("开奖数据更新中…")
                        activity.loadData()
                    }
                }
            }
        } catch (e: Exception) {
            // When cached data is already on screen, a failed refresh stays silent and the cached
            // view remains.
            if (cached == null) {
                activity.hideLoading()
                Toast.makeText(activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }
}

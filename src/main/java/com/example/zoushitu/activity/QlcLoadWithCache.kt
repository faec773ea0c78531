/*
 * Shows QLC draw data in two stages. First it shows the list cached in a private JSON file. Then
 * it fetches up to 100 fresh records, rewrites the cache and redraws only if the fetched list
 * differs. Each stage either draws at once or, while layout is unmeasured, leaves sorted and raw
 * lists in the activity's pending fields for the layout listener. Each successful draw schedules
 * an auto-refresh that calls loadData.
 */
package com.example.zoushitu.activity

import android.widget.Toast
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.data.QLCItem
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QlcLoadWithCache(
    private val lotteryActivity: BaseLotteryActivity,
    private val cacheKey: String,
    private val activity: QLCActivity
) {
    /**
     * Views and Toasts are touched in the caller's context, so this must run in a main-thread
     * coroutine.
     */
    suspend fun invoke() {
        val gson = com.google.gson.Gson()
        // A missing file or bad JSON yields null here, which means no cache; an empty file also
        // parses to null.
        val cachedData = withContext(Dispatchers.IO) {
            try {
                val file = lotteryActivity.openFileInput("cache_$cacheKey.json")
                val json = file.bufferedReader().readText()
                // The List<QLCData> type is built at runtime because generic arguments are erased.
                val type = com.google.gson.reflect.TypeToken.getParameterized(List::class.java, QLCData::class.java).type
                gson.fromJson<List<QLCData>>(json, type)
            } catch (e: Exception) { null }
        }

        if (cachedData != null) {
            // Sorted ascending by issue, so cached issues 3, 1, 2 are shown as 1, 2, 3.
            val data = cachedData.map { it.toQLCItem() }.sortedWith(QlcIssueComparator<QLCItem>())
            if (data.isEmpty()) {
                activity.hideLoading()
                Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                // Banners load in this stage only in half mode, and only if the flipper has no
                // children yet.
                if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                    val flipper = activity.findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                    if (flipper != null && flipper.childCount == 0) {
                        activity.loadBannerImages(flipper)
                    }
                }
                if (activity.isLayoutMeasured) {
                    activity.setupDisplay(data)
                    activity.updateFooterInfo(cachedData)
                } else {
                    // Until measurement, setupDisplay lacks the real size, so both lists wait; a
                    // later stage overwrites them, so only the newest pair is flushed.
                    activity.pendingData = data
                    activity.pendingRawData = cachedData
                }
                // The refresh callback shows the loading text and starts a full reload through
                // loadData.
                AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.QLC) {
                    activity.showLoading("开奖数据更新中…")
                    activity.loadData()
                }
            }
        }

        try {
            val newData = withContext(Dispatchers.IO) {
                val code = DeviceUtil.getDeviceCode(activity)
                val response = com.example.zoushitu.api.LotteryApi.getQLCCompat(
                    deviceCode = code,
                    limit = 100
                )
                // 尝试通过反射获取 imgs 字段
                try {
                    // A missing field, or a value that is not a List, leaves bannerImgs null.
                    val imgsField = response.javaClass.getDeclaredField("imgs")
                    imgsField.isAccessible = true
                    @Suppress("UNCHECKED_CAST")
                    activity.bannerImgs = imgsField.get(response) as? List<String>
                } catch (e: Exception) {
                    activity.bannerImgs = null
                }
                // The fetched list is the block's result; banner images travel only through
                // bannerImgs.
                response.list
            }
            withContext(Dispatchers.IO) {
                // Mode 0 is MODE_PRIVATE, so the cache file is replaced even when the data has not
                // changed.
                lotteryActivity.openFileOutput("cache_$cacheKey.json", 0).bufferedWriter().use { w ->
                    w.write(gson.toJson(newData))
                }
            }
            // The fetched banners load whether or not the data changed.
            if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                val flipper = activity.findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                if (flipper != null) {
                    activity.loadBannerImages(flipper)
                }
            }
            // List equality compares elements with QLCData.equals; with no cache, any fetched list
            // counts as changed.
            if (newData != cachedData) {
                val data = newData.map { it.toQLCItem() }.sortedWith(QlcIssueComparator<QLCItem>())
                // An empty fetch shows the same no-data toast as an empty cache.
                if (data.isEmpty()) {
                    activity.hideLoading()
                    Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    if (activity.isLayoutMeasured) {
                        activity.setupDisplay(data)
                        activity.updateFooterInfo(newData)
                    } else {
                        activity.pendingData = data
                        activity.pendingRawData = newData
                    }
                    AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.QLC) {
                        activity.showLoading("开奖数据更新中…")
                        activity.loadData()
                    }
                }
            }
        } catch (e: Exception) {
            // Fetch or cache-write errors stay silent when cached data is already shown; only with
            // no cache is loading hidden and an error shown.
            if (cachedData == null) {
                activity.hideLoading()
                val msg = "网络错误，请检查连接"
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }
}

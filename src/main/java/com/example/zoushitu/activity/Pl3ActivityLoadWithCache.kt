/*
 * Shows Pl draw data from a private JSON cache file right away, then fetches the network list,
 * writes it back to that file, and shows it again only if it differs. Display waits in pendingData
 * until the layout is measured. Each nonempty show schedules an auto-refresh that calls loadData
 * again.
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
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Pl3Activity.loadWithCache(cacheKey: String) {
        val gson = Gson()

        // Sorts by issue number; an empty list only hides loading and schedules no refresh.
        fun show(data: List<PlData>) {
            val sorted = data.sortedWith(IssueNoComparator())
            if (sorted.isEmpty()) { hideLoading(); return }
            // In half screen mode, loads banners only into an empty flipper, so images aren't
            // added twice.
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
            }
            // Unmeasured layout: LayoutMeasureListener later displays pendingData.
            if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted

            AutoRefreshHelper.schedule(this,
                AutoRefreshHelper.LotteryType.PL) {
                showLoading("开奖数据更新中…")
                loadData()
            }
        }

        // Any read or parse failure, such as a missing file, yields null, meaning nothing cached
        // is shown.
        val cached = withContext(Dispatchers.IO) {
            try {
                val json  = openFileInput("cache_$cacheKey.json").bufferedReader().readText()
                val type: Type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
                gson.fromJson<List<PlData>>(json, type)
            } catch (_: Exception) { null }
        }
        if (cached != null) show(cached)

        try {
            val fresh = withContext(Dispatchers.IO) {
                val deviceCode = DeviceUtil.getDeviceCode(this@loadWithCache)
                val response   = LotteryApi.getPlCompat(deviceCode, "pl", 50)
                // 通过反射读取 API 返回的 imgs 字段
                try {
                    // If imgs is absent or unreadable, bannerImgs becomes null.
                    val imgsField = response.javaClass.getDeclaredField("imgs")
                    imgsField.isAccessible = true
                    bannerImgs = imgsField.get(response) as? List<*>
                } catch (_: Exception) { bannerImgs = null }
                response.list
            }
            withContext(Dispatchers.IO) {
                openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).use {
                    it.bufferedWriter().use { w -> w.write(gson.toJson(fresh)) }
                }
            }
            // The fetched banners load whether or not the data changed.
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
            }
            // Compared by List equality using PlData's equals; with no cache it always shows.
            if (fresh != cached) show(fresh)
        } catch (_: Exception) {
            // 仅在没有缓存可显示时提示网络错误
            if (cached == null) {
                hideLoading()
                Toast.makeText(this@loadWithCache, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
}

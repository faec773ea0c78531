/*
 * Shows cached lottery data first, then fetches fresh data in the background and redraws only when
 * it differs. Both paths sort by issue number, park the list in pendingData until the layout is
 * measured, and reschedule the auto-refresh. Banners load only in half-screen mode.
 */
package com.example.zoushitu.activity

import android.widget.Toast
import android.widget.ViewFlipper
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.util.AutoRefreshHelper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 组合本地缓存读取和网络请求刷新，首屏立即展示、后台静默更新 */
suspend fun Pl5Activity5.loadDataWithCache(
    activity: BaseLotteryActivity,
    cacheKey: String
) {
    val gson = Gson()
    val cached = withContext(Dispatchers.IO) { activity.readCachedPlData(cacheKey, gson) }
    if (cached != null) {
        val sorted = cached.sortedBy { it.issueNo }
        if (sorted.isEmpty()) hideLoading() else {
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                // The cache path loads banners only into an empty flipper, so a set that is
                // already there is not loaded again.
                if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
            }
            // Before the first measurement the list is parked in pendingData;
            // the layout listener draws it once real sizes are known.
            if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
            AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.PL) { showLoading("开奖数据更新中…"); loadData() }
        }
    }
    try {
        val fetched = withContext(Dispatchers.IO) { fetchPlList() }
        // The cache is overwritten after every successful fetch, even when the data is unchanged.
        withContext(Dispatchers.IO) { activity.writeCachedPlData(cacheKey, gson, fetched) }
        // The fetched banners load whether or not the list changed.
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
            if (flipper != null) loadBannerImages(flipper)
        }
        // List equality decides the redraw; when there was no cache, cached is null, so any
        // fetched list is drawn.
        if (fetched != cached) {
            val sorted = fetched.sortedBy { it.issueNo }
            if (sorted.isEmpty()) { hideLoading(); return }
            if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
            AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.PL) { showLoading("开奖数据更新中…") ; loadData() }
        }
    } catch (e: Exception) {
        // A failed fetch stays silent when cached data is already on screen; the error toast
        // appears only when there is no cache.
        if (cached == null) { hideLoading(); Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
    }
}

/*
 * Loads PL data for the activity in two passes. The cached list is read on the IO dispatcher and
 * shown at once, or parked in pendingData until the layout listener has measured the content. Then
 * the network list is fetched and always written back to the cache. Each pass sorts by issueNo and
 * schedules an auto refresh that shows the spinner and calls loadData again.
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

// Shows cached data first, then fetches fresh data, saves it and redraws only if it changed.
internal suspend fun Pl5Activity4.loadDataWithCache(baseActivity: BaseLotteryActivity, cacheKey: String) {
    val gson = Gson()
    val cachedData = withContext(Dispatchers.IO) { baseActivity.readPlCache(cacheKey, gson) }
    if (cachedData != null) {
        val sortedData = cachedData.sortedBy { it.issueNo }
        // An empty list only hides the spinner and schedules no refresh.
        if (sortedData.isEmpty()) {
            hideLoading()
        } else {
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                // In the cache pass, banners load only into an empty flipper, so one that is
                // already filled is left alone.
                if (bannerFlipper != null && bannerFlipper.childCount == 0) {
                    loadBannerImages(bannerFlipper)
                }
            }
            if (isLayoutMeasured) setupDisplay(sortedData) else pendingData = sortedData
            AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.PL) {
                showLoading("开奖数据更新中…"); loadData()
            }
        }
    }
    try {
        val freshData = withContext(Dispatchers.IO) { fetchPlData() }
        withContext(Dispatchers.IO) { baseActivity.writePlCache(cacheKey, gson, freshData) }
        // The fetched banners load whether or not the data changed.
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
            if (bannerFlipper != null) {
                loadBannerImages(bannerFlipper)
            }
        }
        // The lists are compared whole and before sorting, so the same entries in a different
        // order still count as a change and redraw.
        if (freshData != cachedData) {
            val sortedData = freshData.sortedBy { it.issueNo }
            if (sortedData.isEmpty()) {
                hideLoading()
            } else {
                if (isLayoutMeasured) setupDisplay(sortedData) else pendingData = sortedData
                AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.PL) {
                    showLoading("开奖数据更新中…"); loadData()
                }
            }
        }
    } catch (e: Exception) {
        // When cached data was already shown, the failure stays silent and the cached display
        // remains.
        if (cachedData == null) {
            hideLoading()
            Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
        }
    }
}

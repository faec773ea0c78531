/*
 * Draws a cached list first and then a freshly fetched one. Both passes share the same steps: sort
 * with ByIssueNoComparator, send an empty list to hideLoading and a toast, park the list in
 * pendingData until the layout is measured, and schedule auto refresh again. The cached value,
 * possibly null, is kept for two later checks: whether the fresh list needs redrawing, and whether
 * a failed fetch should be reported.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper
import com.example.zoushitu.R
import com.example.zoushitu.util.AutoRefreshHelper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows cached data first, then fetches fresh data, stores it in the cache
// and refreshes the display when it differs from the cached copy.
suspend fun QxcStyle3Activity.loadWithCache(cacheKey: String) {
    // One Gson instance serves both the cache read and the cache write, so both use the same JSON
    // mapping for the list.
    val gson = Gson()

    // Null means no cache, which later decides whether a network failure is reported.
    val cached = withContext(Dispatchers.IO) { loadCachedQxcData(cacheKey, gson) }
    cached?.let {
        // Only the display copy is sorted; cached keeps its stored order for the later comparison
        // with fresh.
        val sorted = it.sortedWith(ByIssueNoComparator())
        if (sorted.isEmpty()) {
            hideLoading()
            Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
        } else {
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                // Banner images load only into an empty flipper, so repeated loads don't duplicate
                // them.
                if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
            }
            // Before measurement the data waits in pendingData; LayoutListener draws it once sizes
            // are known.
            if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
            // ReloadAction is bound to this activity and is scheduled on every non-empty draw,
            // whether from cache or from the network.
            AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QXC, ReloadAction(this))
        }
    }

    try {
        // Any exception from loadQxcData skips the cache write and the redraw and ends in the
        // catch.
        val fresh = withContext(Dispatchers.IO) { loadQxcData() }
        withContext(Dispatchers.IO) {
            // The cache is overwritten even when unchanged; a write failure also lands in the
            // catch below.
            openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter().use {
                it.write(gson.toJson(fresh))
            }
        }
        // The fetched banners load whether or not the data changed.
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
            if (flipper != null) loadBannerImages(flipper)
        }
        // List equality, checked before sorting; unchanged data is not redrawn.
        if (fresh != cached) {
            // This is also reached when cached is null, so a first run with no cache file always
            // draws the fetched list.
            val sorted = fresh.sortedWith(ByIssueNoComparator())
            if (sorted.isEmpty()) {
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QXC, ReloadAction(this))
            }
        }
    } catch (e: Exception) {
        // With cached data on screen, a failed refresh stays silent.
        if (cached == null) {
            hideLoading()
            Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
        }
    }
}

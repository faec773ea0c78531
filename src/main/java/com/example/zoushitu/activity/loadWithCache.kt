/*
 * Shows FC3D data from the cache first, then replaces it with fetched data in one lifecycleScope
 * coroutine. Cache reads, fetches and cache writes run on IO. Results are mapped to FC3DItem,
 * sorted by ascending issue, and then rendered, or parked in pendingData for
 * FC3DLayoutMeasureListener if the layout is not measured yet. Fresh data is re-rendered only when
 * it differs from the cache. A network error shows a toast only when there was no cached data.
 */
package com.example.zoushitu.activity

import android.widget.Toast
import android.widget.ViewFlipper
import androidx.lifecycle.lifecycleScope
import com.example.zoushitu.R
import com.example.zoushitu.util.AutoRefreshHelper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun FC3DActivity.loadWithCache(cacheKey: String) {
    val gson = Gson()

    // 1. 先读缓存（异步）
    lifecycleScope.launch {
        val cached = withContext(Dispatchers.IO) {
            readFc3dCache(cacheKey, gson)
        }

        // A null cache, from a missing file or bad JSON, goes straight to the fetch.
        if (cached != null) {
            // 缓存排序：升序
            val sortedCache = cached.map { it.toFC3DItem() }.sortedWith(IssueAscComparator())
            if (sortedCache.isEmpty()) {
                hideLoading()
                Toast.makeText(this@loadWithCache, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    // Cached data fills the banner only when the flipper is still empty, so
                    // banners already shown are not loaded twice.
                    if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
                }

                // Before the first measure, the data is parked in pendingData, and
                // the layout listener renders it later.
                if (isLayoutMeasured) {
                    setupDisplay(sortedCache)
                } else {
                    pendingData = sortedCache
                }
                updateFooterInfo(cached)
                // Each successful render schedules ReloadFc3dAction, which later shows the loading
                // text and calls loadData again.
                AutoRefreshHelper.schedule(this@loadWithCache, AutoRefreshHelper.LotteryType.FC3D, ReloadFc3dAction(this@loadWithCache))
            }
        }

        // 2. 再异步拉接口
        try {
            val fresh = withContext(Dispatchers.IO) {
                fetchFc3dList()
            }
            withContext(Dispatchers.IO) {
                writeFc3dCache(cacheKey, gson, fresh)
            }

            // The fetched banners load whether or not the data changed.
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                if (flipper != null) loadBannerImages(flipper)
            }

            // 接口数据同样先排序，再更新
            if (fresh != cached) {
                val sortedFresh = fresh!!.map { it.toFC3DItem() }.sortedWith(IssueAscComparator())
                if (sortedFresh.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@loadWithCache, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    if (isLayoutMeasured) {
                        setupDisplay(sortedFresh)
                    } else {
                        pendingData = sortedFresh
                    }
                    updateFooterInfo(fresh)
                    AutoRefreshHelper.schedule(this@loadWithCache, AutoRefreshHelper.LotteryType.FC3D, ReloadFc3dAction(this@loadWithCache))
                }
            }
        } catch (e: Exception) {
            // Errors from the fetch or the cache write end up here, and when cached data is
            // already shown they are silent.
            if (cached == null) {
                hideLoading()
                Toast.makeText(this@loadWithCache, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }
}

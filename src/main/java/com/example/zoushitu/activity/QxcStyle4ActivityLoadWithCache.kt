/*
 * Loads lottery data for the activity in two passes. First it reads a cached JSON file on the IO
 * dispatcher and shows it at once. Then it runs fetchQxcData and writes the result over that
 * cache. Both passes sort by issue number, then either hand the list to setupDisplay or park it in
 * pendingData until QxcStyle4ContentLayoutListener marks the layout measured. After each non-empty
 * display, auto refresh is scheduled through AutoRefreshHelper, and its callback runs
 * ReloadLotteryData.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.widget.Toast
import android.widget.ViewFlipper
import com.example.zoushitu.R
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.AutoRefreshHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 缓存先行加载：先展示本地缓存，再在后台静默拉取新数据 */
suspend fun QxcStyle4Activity.loadWithCache(cacheKey: String) {
    val gson = Gson()

    // 1. 提交 IO 任务读取缓存
    val cached = withContext(Dispatchers.IO) {
        // A missing file, a read error or bad JSON all give null, meaning no cache, and the fetch
        // below still runs.
        try {
            val json = openFileInput("cache_$cacheKey.json")
                .bufferedReader().readText()
            gson.fromJson<List<QxcData>>(json, object : TypeToken<List<QxcData>>() {}.type)
        } catch (_: Exception) { null }
    }

    // 2. 主线程：有缓存立即展示
    if (cached != null) {
        val sorted = cached.sortedWith(ByIssueNoComparator())
        // An empty cached list hides loading and shows a toast, and no auto refresh is scheduled.
        if (sorted.isEmpty()) {
            hideLoading()
            Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
        } else {
            // 加载轮播图（仅半屏模式）
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val vf = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                // Only fills an empty flipper; the fresh pass below loads the fetched banners in
                // place of a placeholder.
                if (vf != null && vf.childCount == 0) loadBannerImages(vf)
            }
            // Before the first measurement the data waits in pendingData for
            // the layout listener.
            if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
            // 注册自动刷新
            AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QXC) { ReloadLotteryData(this).execute() }
        }
    }

    // 3. 后台拉取最新数据
    try {
        // Runs even after a cache hit, so data already on screen is refreshed quietly.
        val fresh = withContext(Dispatchers.IO) { fetchQxcData(this@loadWithCache) }

        // 4. IO 任务：写入缓存
        withContext(Dispatchers.IO) {
            // The cache file is rewritten on every successful fetch, before the change check
            // below.
            openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE)
                .bufferedWriter().use { it.write(gson.toJson(fresh)) }
        }

        // 加载轮播图（每次拉取成功都加载，数据未变也加载）
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            val vf = findViewById<ViewFlipper?>(R.id.bannerFlipper)
            if (vf != null) loadBannerImages(vf)
        }
        // 5. 仅当数据变化时才更新显示
        if (fresh != cached) {
            // Reached only when fresh differs from cached by equals; with no cache, cached is
            // null, so any non-null fetch result lands here.
            val sorted = fresh.sortedWith(ByIssueNoComparator())
            if (sorted.isEmpty()) {
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QXC) { ReloadLotteryData(this).execute() }
            }
        }
    } catch (e: Exception) {
        // Fetch or write failures stay silent when a cache was shown, which leaves the cached data
        // on screen.
        if (cached == null) {
            hideLoading()
            Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
        }
    }
}

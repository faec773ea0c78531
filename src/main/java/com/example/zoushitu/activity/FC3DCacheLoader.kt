/*
 * Loads FC3D draw data for FC3DStyle2Activity, first from a private JSON cache file and then from
 * the network. A readable cache is rendered at once, the response then overwrites the file, and it
 * is rendered again only if it differs. renderFC3D sorts the rows, either displays them or keeps
 * them in pendingData until layout is measured, and schedules an auto refresh that calls loadData
 * again.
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
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ==================== 缓存读写 ====================

suspend fun FC3DStyle2Activity.loadFC3DWithCache(cacheKey: String) {
    val gson = Gson()

    // 1. 尝试读缓存
    val cachedData: List<FC3DData>? = withContext(Dispatchers.IO) {
        try {
            val fis = openFileInput("cache_$cacheKey.json")
            val reader = InputStreamReader(fis, Charsets.UTF_8).buffered(8192)
            val json = reader.readText()
            // The parameterized type makes Gson build FC3DData elements.
            val type = TypeToken.getParameterized(List::class.java, FC3DData::class.java).type
            gson.fromJson<List<FC3DData>>(json, type)
        } catch (e: Exception) { null }
    }
    if (cachedData != null) renderFC3D(cachedData)

    // 2. 网络请求
    try {
        val netData = withContext(Dispatchers.IO) {
            val deviceCode = DeviceUtil.getDeviceCode(this@loadFC3DWithCache)
            val response = LotteryApi.getFC3DCompat(deviceCode, limit = 100)
            // 通过反射读取响应中的 imgs 字段
            try {
                // The imgs field is read by reflection; any failure clears bannerImgs.
                val field = response.javaClass.getDeclaredField("imgs")
                field.isAccessible = true
                bannerImgs = field.get(response) as? List<String>
            } catch (e: Exception) { bannerImgs = null }
            response.list
        }

        // The cache file is rewritten after every successful response, even when the data is
        // unchanged.
        withContext(Dispatchers.IO) {
            OutputStreamWriter(openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE), Charsets.UTF_8)
                .buffered(8192)
                .use { it.write(gson.toJson(netData)) }
        }

        // 半屏模式下每次请求成功都加载横幅图片，数据未变也加载
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
        }

        // Lists compare element by element, so a response equal to the cache is not rendered
        // twice.
        if (netData != cachedData) renderFC3D(netData)
    } catch (e: Exception) {
        // When cached data is already shown, a network failure stays silent.
        if (cachedData == null) {
            hideLoading()
            Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
        }
    }
}

// ==================== 数据渲染 ====================

fun FC3DStyle2Activity.renderFC3D(raw: List<FC3DData>) {
    val data = raw.map { it.toFC3DItem() }
        .sortedBy { it.issue }

    // An empty list stops here, so no auto refresh is scheduled.
    if (data.isEmpty()) {
        hideLoading(); Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show(); return
    }

    // 半屏模式且横幅为空时加载横幅图片
    if (isLayoutMeasured && displayConfig.screenMode == "half") {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
        // An empty flipper means banners have not been loaded yet.
        if (flipper != null && flipper.childCount == 0) {
            loadBannerImages(flipper)
        }
    }

    if (isLayoutMeasured) setupDisplay(data) else pendingData = data
    // The footer receives the raw, unsorted list.
    updateFooterInfo(raw)

    // Every render schedules the next refresh.
    AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.FC3D) {
        showLoading("开奖数据更新中…"); loadData()
    }
}

package com.example.zoushitu.activity

import android.os.Bundle
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.SSQData
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("UNCHECKED_CAST")
class SSQActivity : BaseLotteryActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Layout manager with vertical scrolling disabled
        findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
    }

    // Shows cached data first, then fetches fresh data, stores it in the cache and shows it if it changed
    override fun loadData() {
        val cacheKey = "ssq"
        lifecycleScope.launch {
            val gson = Gson()
            // Any read or parse failure, such as no file yet or bad JSON, gives null, so the
            // network fetch alone decides.
            val cached: List<SSQData>? = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_$cacheKey.json").bufferedReader().readText()
                    val type = TypeToken.getParameterized(List::class.java, SSQData::class.java).type
                    gson.fromJson<List<SSQData>>(json, type)
                } catch (e: Exception) {
                    null
                }
            }
            if (cached != null) onDataLoaded(cached)
            try {
                val fresh = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@SSQActivity)
                    val response = LotteryApi.getSSQCompat(deviceCode, 100)
                    setRawDataForPool(response.list)
                    // Banner images are read reflectively; a missing field yields null
                    bannerImgs = try {
                        val field = response.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        field.get(response) as? List<String>
                    } catch (e: Exception) {
                        null
                    }
                    response.list
                }
                // MODE_PRIVATE replaces the previous cache file. A write failure is handled like a
                // network failure.
                withContext(Dispatchers.IO) {
                    openFileOutput("cache_$cacheKey.json", MODE_PRIVATE).bufferedWriter().use {
                        it.write(gson.toJson(fresh))
                    }
                }
                // List equality compares element by element, so an unchanged fetch does not redraw
                // what the cache already showed.
                if (fresh != cached) onDataLoaded(fresh)
            } catch (e: Exception) {
                // The error toast appears only when nothing was shown. With cached data on screen,
                // a failure leaves it as is.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@SSQActivity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun onDataLoaded(data: List<SSQData>) {
        // Items are displayed in ascending issue order, whatever order the source list had.
        val items = data.map { it.toSSQItem() }.sortedBy { it.issue }
        setRawDataForPool(data)
        if (items.isEmpty()) {
            hideLoading()
            Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            return
        }
        if (isLayoutMeasured() && displayConfig.screenMode == "half") {
            val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
            // The banner loads only into an empty flipper, so repeated loads don't add images
            // twice.
            if (flipper != null && flipper.childCount == 0) {
                loadBannerImages(flipper)
            }
        }
        if (isLayoutMeasured()) {
            setupDisplay(items)
            updateFooterInfo(data)
        } else {
            // Until layout is measured, the items are held and displayed later.
            setPendingData(items)
            setRawDataForPool(data)
        }
        // Each successful load schedules the next refresh, which calls loadData again.
        AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.SSQ) {
            showLoading("开奖数据更新中…")
            loadData()
        }
    }

}

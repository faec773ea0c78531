/*
 * Asks LotteryApi for "pl" data using this device's code and 50, stores any banner image list in
 * bannerImgs, and returns the records.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.DeviceUtil

suspend fun Pl5Activity4.fetchPlData(): List<PlData> {
    val deviceCode = DeviceUtil.getDeviceCode(this)
    val resp = LotteryApi.getPlCompat(deviceCode, "pl", 50)
    // 提取 banner 图
    try {
        // Reflection reads imgs directly; a missing field or a non-list value sets bannerImgs to
        // null without failing the fetch.
        val imgsField = resp.javaClass.getDeclaredField("imgs")
        imgsField.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        bannerImgs = imgsField.get(resp) as? List<String>
    } catch (_: Exception) { bannerImgs = null }

    return resp.list
}

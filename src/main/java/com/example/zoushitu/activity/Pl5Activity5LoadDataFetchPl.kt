/*
 * Fetches PL records for this device from LotteryApi and, as a side effect, stores any banner
 * image list in bannerImgs.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.DeviceUtil

suspend fun Pl5Activity5.fetchPlList(): List<PlData> {
    val deviceNo = DeviceUtil.getDeviceCode(this)
    val result = LotteryApi.getPlCompat(deviceNo, "pl", 50)
    // Banner images are read reflectively from the response's "imgs" field, if present
    try {
        // A missing field or a non-list value leaves bannerImgs null without affecting the
        // returned list.
        val imgsField = result::class.java.getDeclaredField("imgs").also { it.isAccessible = true }
        bannerImgs = imgsField.get(result) as? List<String>
    } catch (e: Exception) {
        bannerImgs = null
    }
    return result.list
}

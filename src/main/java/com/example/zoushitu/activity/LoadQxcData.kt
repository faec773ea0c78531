/*
 * Requests QxcData from LotteryApi with this device's code and 50, copies the response's imgs
 * field into bannerImgs, and returns the response's list.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.DeviceUtil

suspend fun QxcStyle3Activity.loadQxcData(): List<QxcData> {
    val deviceCode = DeviceUtil.getDeviceCode(this)
    val resp = LotteryApi.getQxcCompat(deviceCode, 50)
    // 通过反射读取响应中的 imgs 字段作为横幅图片
    try {
        // With no imgs field on the response class, or a value that is not a List, bannerImgs ends
        // up null.
        val imgsField = resp.javaClass.getDeclaredField("imgs")
        imgsField.isAccessible = true
        bannerImgs = imgsField.get(resp) as? List<String>
    } catch (e: Exception) { bannerImgs = null }
    return resp.list
}

package com.example.zoushitu.activity

import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.DeviceUtil

suspend fun fetchQxcData(activity: QxcStyle4Activity): List<QxcData> {
    val deviceCode = DeviceUtil.getDeviceCode(activity)
    // Errors from this request are not caught here and reach the caller.
    val resp = LotteryApi.getQxcCompat(deviceCode, 50)
    // parse banner imgs if present (response may contain 'imgs' field)
    activity.bannerImgs = try {
        // try to read reflectively from the response object
        val imgsField = resp::class.java.getDeclaredField("imgs")
        // Needed if the field is private. Any failure here, or a non-List value, leaves bannerImgs
        // null.
        imgsField.isAccessible = true
        imgsField.get(resp) as? List<String>
    } catch (e: Exception) {
        null
    }
    // The list is returned whatever the banner lookup did.
    return resp.list
}

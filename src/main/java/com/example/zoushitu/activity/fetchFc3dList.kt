/*
 * Fetches FC3D records for this device code with limit 100 and returns the response's list. As a
 * side effect, it sets bannerImgs from the response's imgs field, which it reads by reflection.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.util.DeviceUtil

internal suspend fun FC3DActivity.fetchFc3dList(): List<FC3DData>? {
    val ipparam = DeviceUtil.getDeviceCode(this)
    val data = LotteryApi.getFC3DCompat(
        ipparam,
        limit = 100
    )
    // A missing field, or a value that is not a List, leaves bannerImgs null rather than failing
    // the fetch.
    try {
        val imgsField = data.javaClass.getDeclaredField("imgs")
        imgsField.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        bannerImgs = imgsField.get(data) as? List<String>
    } catch (e: Exception) {
        bannerImgs = null
    }
    return data.list
}

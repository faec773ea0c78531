/*
 * Shows a loading message, then calls the activity's loadData to fetch again.
 */
package com.example.zoushitu.activity

/** 重新加载数据（显示 loading → 拉取 → 更新） */
internal class ReloadLotteryData(private val activity: QxcStyle4Activity) {
    fun execute() {
        activity.showLoading("开奖数据更新中…")
        activity.loadData()
    }
}

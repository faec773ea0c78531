/*
 * Callable that shows a loading message, then calls loadData to refresh.
 */
package com.example.zoushitu.activity

internal class ReloadAction(private val activity: QxcStyle3Activity) : () -> Unit {
    override fun invoke() {
        activity.showLoading("开奖数据更新中…")
        activity.loadData()
    }
}

/*
 * Refresh callback that loadWithCache passes to AutoRefreshHelper.schedule; each run shows the
 * loading text and calls loadData.
 */
package com.example.zoushitu.activity

/**
 * 用于定时刷新：显示加载提示并重新加载数据
 */
internal class ReloadFc3dAction(private val activity: FC3DActivity) : () -> Unit {
    override fun invoke() {
        activity.showLoading("开奖数据更新中…")
        activity.loadData()
    }
}

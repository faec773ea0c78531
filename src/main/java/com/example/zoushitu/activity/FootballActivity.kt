/*
 * Shows a landscape, full-screen list of football matches and marks whether each odds value rose,
 * fell or held since the previous fetch. `loadData` fetches matches in a coroutine, flattens the
 * match groups and passes them to `updateMatchesWithOddsTrend`, which compares them with
 * `lastMatches` and submits the result to the adapter. The first successful load starts a polling
 * loop that calls `loadData` again every five minutes. A main-thread handler updates the clock
 * every second. `onDestroy` cancels the handler, `AutoRefreshHelper` and the polling job.
 */
package com.example.zoushitu.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.FootballAdapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.FootballMatch
import com.example.zoushitu.data.OddsChange
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FootballActivity : BaseLotteryActivity() {

    override val lotteryKey = "football"
    companion object {
        private const val TAG = "FootballActivity"
    }

    private lateinit var tvDate: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: FootballAdapter

    // 记录上次抓取的数据，用于对比赔率
    private var lastMatches: List<FootballMatch> = emptyList()

    /**
     * Bound to the main looper, so `updateDateTime` writes to the view on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms, so it keeps running until `onDestroy` removes all of the
     * handler's callbacks.
     */
    private val timeRunnable = object : Runnable {
        override fun run() {
            updateDateTime()
            handler.postDelayed(this, 1000)
        }
    }

    // 赔率定时刷新 Job（每5分钟）
    private var oddsRefreshJob: Job? = null

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // The auth check runs before `setContentView`, so a failed check finishes before any view,
        // clock or request starts. `onDestroy` reads none of the lateinit views, so it still runs
        // cleanly.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_football)

        setupQrOverlay()

        initViews()
        loadData()
        handler.post(timeRunnable)
    }

    private fun initViews() {
        tvDate = findViewById(R.id.tvDate)
        recyclerView = findViewById(R.id.recyclerView)
        // The overlay must be looked up before `showLoading`, because `showLoading` and
        // `hideLoading` use safe calls and do nothing while the overlay is null.
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = FootballAdapter()
        recyclerView.adapter = adapter

        showLoading("数据加载中…")
    }

    private fun updateDateTime() {
        val fmt = SimpleDateFormat("M月d日 E HH:mm:ss", Locale.CHINA)
        tvDate.text = fmt.format(Date())
    }

    private fun loadData() {
        showLoading("数据刷新中…")
        lifecycleScope.launch {
            var retryCount = 0
            val maxRetries = 3
            // Handles each failure differently: an unsuccessful HTTP code counts a retry and loops
            // at once, and a timeout counts a retry and waits 2 s. Any other exception aborts at
            // once. For example, three timeouts give retryCount 1, 2 and 3, and the third shows
            // the toast and stops.
            while (retryCount < maxRetries) {
                try {
                    val response = LotteryApi.getFootballMatchesCompat("3001")
                    if (response.isSuccessful) {
                        val data = response.body()
                        if (data != null && data.success) {
                            // 一级遍历赛事组，二级获取具体比赛场次
                            val matches = data.value.matchInfoList.flatMap { it.subMatchList }
                            updateMatchesWithOddsTrend(matches)
                            hideLoading()
                            // Calling this on every success is harmless, because
                            // `startOddsPolling` returns early once a job exists.
                            startOddsPolling()  // 数据加载成功后，启动赔率定时刷新
                            return@launch  // 加载成功，退出
                        } else {
                            runOnUiThread {
                                Toast.makeText(this@FootballActivity, "加载失败: ${data?.errorMessage}", Toast.LENGTH_SHORT).show()
                            }
                            hideLoading()
                            return@launch
                        }
                    } else {
                        retryCount++
                        Log.w(TAG, "HTTP ${response.code()}，第${retryCount}次重试")
                    }
                } catch (e: SocketTimeoutException) {
                    retryCount++
                    Log.w(TAG, "网络超时，第${retryCount}次重试")
                    if (retryCount >= maxRetries) {
                        runOnUiThread {
                            Toast.makeText(this@FootballActivity, "网络超时，请检查网络连接", Toast.LENGTH_LONG).show()
                        }
                        hideLoading()
                        return@launch
                    }
                    // 等待后重试
                    delay(2000)
                } catch (e: Exception) {
                    Log.e(TAG, "网络异常", e)
                    runOnUiThread {
                        Toast.makeText(this@FootballActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                    hideLoading()
                    return@launch
                }
            }
            // Reached only after three unsuccessful HTTP responses, which end without a toast.
            hideLoading()
        }
    }

    /**
     * 对比新旧赔率，计算 odds_changes（0=和，1=升，-1=降）
     */
    private fun updateMatchesWithOddsTrend(newMatches: List<FootballMatch>) {
        // If two matches share a `matchNumStr`, `associateBy` keeps the last one. A match that has
        // no old entry gets an empty odds map, so all of its trends come out as 0.
        val oldMap = lastMatches.associateBy { it.matchNumStr }
        val result = newMatches.map { match ->
            val oldMatch = oldMap[match.matchNumStr]
            val oldOddsMap = oldMatch?.oddsList?.associateBy { it.poolCode } ?: emptyMap()
            val oddsChanges = match.oddsList.associate { odds ->
                val oldOdds = oldOddsMap[odds.poolCode]
                val home = compareOdds(oldOdds?.h, odds.h)
                val draw = compareOdds(oldOdds?.d, odds.d)
                val away = compareOdds(oldOdds?.a, odds.a)
                // If a pool code appears twice, the later entry replaces the earlier one in the
                // resulting map.
                odds.poolCode to OddsChange(home, draw, away)
            }
            match.copy(oddsChangeMap = oddsChanges)
        }
        // The unmodified new list is stored, so the next comparison runs against these raw odds
        // and not the annotated copies.
        lastMatches = newMatches
        adapter.submitList(result)
    }

    /** 数值对比：升=1, 降=-1, 和=0 */
    private fun compareOdds(oldValue: String?, newValue: String?): Int {
        // Values are trimmed before parsing, so " 2.1" and "2.10" compare as equal and give 0.
        val old = oldValue?.trim()?.toDoubleOrNull()
        val new = newValue?.trim()?.toDoubleOrNull()
        // A missing or non-numeric value on either side counts as unchanged. For example, null
        // against "1.90" gives 0, while "1.85" to "1.90" gives 1.
        if (old == null || new == null) return 0
        return when {
            new > old -> 1
            new < old -> -1
            else -> 0
        }
    }

    /** 每5分钟轮询刷新赔率 */
    private fun startOddsPolling() {
        // This guard keeps each `loadData` success from starting a second polling loop.
        if (oddsRefreshJob != null) return
        oddsRefreshJob = lifecycleScope.launch {
            while (isActive) {
                // The wait comes first (300000 ms), so the first repeat happens five minutes after
                // the initial load.
                delay(5 * 60 * 1000L)
                Log.d(TAG, "每5分钟刷新足球赔率")
                // Each call launches its own coroutine, so the loop does not wait for the fetch to
                // finish.
                loadData()
            }
        }
    }

    /**
     * 根据本轮比赛时间对齐刷新赔率。
     * 解析每场 Football 比赛的开赛时间，转换为毫秒时间戳，
     * 提前30秒触发刷新。
     */
    private fun scheduleAutoRefresh(matches: List<FootballMatch>) {
        // 将 (matchDate, matchTime) 转换为毫秒时间戳列表
        val matchStartTimes = AutoRefreshHelper.parseMatchStartMillis(
            matches.map { Pair(it.matchDate, it.matchTime) }
        )
        // Logs how many start times `AutoRefreshHelper.parseMatchStartMillis` returned.
        Log.d(TAG, "共 ${matchStartTimes.size} 个不同开赛时间点，安排自动刷新")
        // Passes a 30 000 ms lead time, and `loadData` as the callback.
        AutoRefreshHelper.scheduleByMatchTimes(
            this,
            matchStartTimes,
            30_000L   // 开赛前30秒刷新
        ) {
            Log.d(TAG, "★ 开赛时间到，自动刷新足球赔率数据")
            loadData()
        }
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // Access is granted only when a local license exists and its status is exactly "active".
        if (license != null && license.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        loadingOverlay?.let { overlay ->
            overlay.animate().alpha(0f).setDuration(300).withEndAction {
                overlay.visibility = View.GONE
                // Alpha is reset to 1 because `showLoading` only sets the overlay visible. Without
                // the reset, a later load would show a transparent overlay.
                overlay.alpha = 1f
            }.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback and message, including the reposting
        // `timeRunnable`.
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
        oddsRefreshJob?.cancel()
        // The job is set to null after cancelling so the field no longer holds the cancelled job.
        oddsRefreshJob = null
    }
}

/*
 * Shows a full-screen landscape list of basketball matches, but only to users whose locally stored
 * license is active. onCreate checks the license, builds the views, loads the matches once and
 * starts a clock that ticks every second. The first successful load starts a coroutine that
 * reloads the list every five minutes. On each load, every odds value is compared with the
 * previous load, matched by match number and pool code, so the adapter gets up, down or unchanged
 * flags. lastMatches holds the previous load between these runs.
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
import com.example.zoushitu.adapter.BasketballAdapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.BasketballMatch
import com.example.zoushitu.data.BasketballOddsChange
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BasketballActivity : BaseLotteryActivity() {

    companion object {
        /**
         * 300,000 ms is five minutes. The delay comes before each reload, so the first polled
         * reload runs five minutes after polling starts.
         */
        private const val REFRESH_INTERVAL = 300_000L
        private const val TAG = "Basketball"
    }

    override val lotteryKey = "basketball"

    private lateinit var tvDate:       TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter:      BasketballAdapter

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView?     = null
    /**
     * The previous load, stored without trend data. It starts empty, so on the first load every
     * odds value is marked unchanged.
     */
    private var lastMatches: List<BasketballMatch> = emptyList()

    private val handler = Handler(Looper.getMainLooper())
    
    // 独立赔率刷新任务
    private var oddsRefreshJob: kotlinx.coroutines.Job? = null
    /**
     * Posts itself again after 1000 ms on the main looper. The chain runs until onDestroy removes
     * it.
     */
    private val timeRunnable: Runnable = object : Runnable {
        override fun run() { updateDateTime(); handler.postDelayed(this, 1000) }
    }

    private fun startOddsPolling() {
        // Every successful loadData calls this method, and this guard keeps only one polling loop
        // running.
        if (oddsRefreshJob != null) return
        // Tied to lifecycleScope, so the loop ends with the activity. Each pass goes through
        // loadData, which shows the loading overlay again.
        oddsRefreshJob = lifecycleScope.launch {
            while (isActive) {
                delay(REFRESH_INTERVAL)
                Log.d("Basketball", "每5分钟刷新篮球赔率")
                loadData() // 刷新数据和赔率
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an active license, the activity closes before any layout or network work starts.
        if (!checkAuth()) { finish(); return }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
             View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        setContentView(R.layout.activity_basketball)

        // 初始化悬浮二维码
        setupQrOverlay()

        initViews()
        loadData()
        handler.post(timeRunnable)
    }

    private fun initViews() {
        tvDate = findViewById(R.id.tvDate)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = BasketballAdapter()
        recyclerView.adapter = adapter

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")
    }

    // 最多请求 3 次；超时后间隔 2s 重试，HTTP 错误立即重试，其他异常直接提示并退出
    private fun loadData() {
        showLoading("数据刷新中…")

        lifecycleScope.launch {
            var retryCount = 0
            val maxRetries = 3

            // Example: three HTTP failures in a row raise retryCount to 3 and end the loop with no
            // wait between tries. Timeouts wait 2 s between tries, and the third timeout shows a
            // toast.
            while (retryCount < maxRetries) {
                try {
                    val response = LotteryApi.getBasketballMatchesCompat("3001")
                    
                    // 使用状态码判断成功 (200-299)
                    if (response.isSuccessful) {
                        val body = response.body()
                        val inner = body?.value
                        if (body != null && body.success && inner != null) {
                            // Flattens the groups into one list of matches, so the grouping is
                            // dropped.
                            val newMatches = inner.matchInfoList.flatMap { it.subMatchList }
                            updateMatchesWithOddsTrend(newMatches)
                            hideLoading()
                            // 数据加载完成后再启动赔率轮询
                            startOddsPolling()
                            return@launch
                        } else {
                            // A 2xx response without a successful body stops at once and is not
                            // retried.
                            showToast("加载失败: ${body?.errorMessage}")
                            hideLoading()
                            return@launch
                        }
                    } else {
                        // HTTP 错误，重试
                        retryCount++
                    }
                } catch (e: java.net.SocketTimeoutException) {
                    // 超时异常重试
                    retryCount++
                    if (retryCount >= maxRetries) {
                        showToast("网络超时，请检查网络连接")
                        hideLoading()
                        break
                    }
                    delay(2000)
                } catch (e: Exception) {
                    // 其他网络异常，直接提示并退出，不重试
                    showToast("网络错误: ${e.message}")
                    hideLoading()
                    return@launch
                }
            }

            // 重试次数用尽
            hideLoading()
        }
    }

    private fun updateMatchesWithOddsTrend(newMatches: List<BasketballMatch>) {
        // Pairs matches by matchNumStr. If two matches share a number, associateBy keeps the last
        // one.
        val oldById = lastMatches.associateBy { it.matchNumStr }
        val withTrend = newMatches.map { newMatch ->
            val oldOddsById = oldById[newMatch.matchNumStr]
                ?.oddsList
                ?.associateBy { it.poolCode }
                .orEmpty()
            // Example: an old h of "1.80" and a new h of "1.85" give h = 1. A match with no
            // earlier entry gets 0 for every pool.
            val trend = newMatch.oddsList.associate { odds ->
                val oldOdds = oldOddsById[odds.poolCode]
                odds.poolCode to BasketballOddsChange(
                    h = compareOdds(oldOdds?.h, odds.h),
                    a = compareOdds(oldOdds?.a, odds.a)
                )
            }
            newMatch.copy(oddsChangeMap = trend)
        }
        // Stores the raw new matches, so the next comparison uses the last fetched values and not
        // the copies that carry trends.
        lastMatches = newMatches
        adapter.submitList(withTrend)
    }

    /**
     * Returns 1 for a rise, -1 for a fall, and 0 when the values are equal or when either one is
     * missing or not a number. For example, "-" against "1.9" gives 0.
     */
    private fun compareOdds(oldValue: String?, newValue: String?): Int {
        val oldNum = oldValue?.trim()?.toDoubleOrNull()
        val newNum = newValue?.trim()?.toDoubleOrNull()
        if (oldNum == null || newNum == null) return 0
        return when {
            newNum > oldNum -> 1
            newNum < oldNum -> -1
            else -> 0
        }
    }

    private fun updateDateTime() {
        val fmt = SimpleDateFormat("M月d日 E HH:mm:ss", Locale.CHINA)
        tvDate.text = fmt.format(Date())
    }

    private fun showToast(msg: String) {
        // runOnUiThread lets this be called from any thread.
        runOnUiThread { Toast.makeText(this@BasketballActivity, msg, Toast.LENGTH_SHORT).show() }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(timeRunnable)
        AutoRefreshHelper.cancel()
        // Cancelling and clearing the job stops the five-minute loop.
        oddsRefreshJob?.cancel()
        oddsRefreshJob = null
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        // Fades the overlay out over 300 ms, then hides it and resets alpha to 1 so the next
        // showLoading shows it fully opaque.
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // No stored license, or any status other than "active", counts as expired.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }
}

/*
 * Shows World Cup odds for two pools, champion and final, as two lists side by side in a
 * full-screen landscape activity. Each list has its own adapter. After a license check, onCreate
 * builds the views, starts a one-second clock and calls loadData. loadData fetches both pools with
 * up to three attempts. On success it binds both lists and makes sure a two-minute polling job is
 * running, and that job calls loadData again. The isRefreshing flag drops overlapping loads, and
 * hasLoadedData stops reloads from showing the loading overlay again. D-pad left and right move
 * focus between the panels through activePanel, while up and down page the focused list.
 */
package com.example.zoushitu.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.WorldCupTournamentAdapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.WorldCupTournamentResponse
import com.example.zoushitu.util.AuthManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WorldCupTournamentActivity : BaseLotteryActivity() {

    override val lotteryKey = "worldcup_tournament"

    /**
     * Chooses which list gets up/down paging and the highlighted style; starts at CHAMPION.
     */
    private enum class Panel { CHAMPION, FINAL }

    private lateinit var tvDate: TextView
    private lateinit var tvChampionCloseTime: TextView
    private lateinit var tvFinalCloseTime: TextView
    private lateinit var tvChampionTitle: TextView
    private lateinit var tvFinalTitle: TextView
    private lateinit var championPanel: View
    private lateinit var finalPanel: View
    private lateinit var championRecyclerView: RecyclerView
    private lateinit var finalRecyclerView: RecyclerView
    private lateinit var championAdapter: WorldCupTournamentAdapter
    private lateinit var finalAdapter: WorldCupTournamentAdapter
    /**
     * Nullable, unlike the other views, so showLoading, hideLoading and dispatchKeyEvent reach it
     * through safe calls.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private val handler = Handler(android.os.Looper.getMainLooper())
    /**
     * Set only by startPolling; while non-null, later successful loads do not start a second
     * polling loop.
     */
    private var refreshJob: Job? = null
    private var hasLoadedData = false
    /**
     * True for the whole life of a loadData coroutine and reset in its finally block, so a poll
     * tick that arrives during a load is dropped, not queued.
     */
    private var isRefreshing = false
    private var activePanel = Panel.CHAMPION

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        )
        // Returning before setContentView also skips initViews and loadData, so no lateinit view
        // is touched on a rejected license.
        if (!checkAuth()) { finish(); return }
        setContentView(R.layout.activity_worldcup_tournament)
        setupQrOverlay()
        initViews()
        loadData()
        // Starts the clock loop; it reposts itself until onDestroy clears the handler.
        handler.post(timeRunnable)
    }

    private fun initViews() {
        tvDate = findViewById(R.id.tvDate)
        tvChampionCloseTime = findViewById(R.id.tvChampionCloseTime)
        tvFinalCloseTime = findViewById(R.id.tvFinalCloseTime)
        tvChampionTitle = findViewById(R.id.tvChampionTitle)
        tvFinalTitle = findViewById(R.id.tvFinalTitle)
        championPanel = findViewById(R.id.panelChampion)
        finalPanel = findViewById(R.id.panelFinal)
        championRecyclerView = findViewById(R.id.recyclerChampion)
        finalRecyclerView = findViewById(R.id.recyclerFinal)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)

        championAdapter = WorldCupTournamentAdapter(false)
        finalAdapter = WorldCupTournamentAdapter(true)
        championRecyclerView.layoutManager = LinearLayoutManager(this)
        finalRecyclerView.layoutManager = LinearLayoutManager(this)
        championRecyclerView.adapter = championAdapter
        finalRecyclerView.adapter = finalAdapter
        // Needs every panel, title and close-time field assigned above, since it styles all of
        // them for the initial CHAMPION focus.
        updatePanelSelection()
        showLoading("世界杯赔率加载中…")
    }

    private val timeRunnable = object : Runnable {
        override fun run() {
            updateDateTime()
            handler.postDelayed(this, 1000)
        }
    }

    private fun updateDateTime() {
        // A new formatter is built on each tick; Locale.CHINA sets the language of the weekday
        // name, and HH gives 24-hour time.
        val fmt = SimpleDateFormat("M月d日 E HH:mm:ss", Locale.CHINA)
        tvDate.text = fmt.format(Date())
    }

    private fun loadData() {
        if (isRefreshing) return
        isRefreshing = true
        if (!hasLoadedData) showLoading("世界杯赔率加载中…")
        // Runs in lifecycleScope, so the attempt loop and its delays are cancelled when the
        // activity is destroyed.
        lifecycleScope.launch {
            // Up to three attempts, two seconds apart
            var retry = 0
            val maxRetry = 3
            try {
                while (retry < maxRetry) {
                    try {
                        // The two requests run one after the other; both must succeed for the
                        // attempt to count.
                        val championResponse = LotteryApi.getWorldCupChampionOddsCompat()
                        val finalResponse = LotteryApi.getWorldCupFinalOddsCompat()

                        // A body is read only from a successful response; otherwise it stays null
                        // and buildErrorMessage falls back to the HTTP code.
                        val championBody = championResponse.takeIf { it.isSuccessful }?.body()
                        val finalBody = finalResponse.takeIf { it.isSuccessful }?.body()

                        // If only one pool succeeds, the attempt counts as failed and nothing is
                        // bound, so the lists never mix fresh and stale data.
                        if (championResponse.isSuccessful && finalResponse.isSuccessful &&
                            championBody?.success == true && finalBody?.success == true
                        ) {
                            bindData(championBody, finalBody)
                            hasLoadedData = true
                            hideLoading()
                            // Has no effect after the first success, because refreshJob is already
                            // set.
                            startPolling()
                            break
                        }

                        // Trace: attempt 1 fails, retry=1, wait 2s; attempt 2 fails, retry=2, wait
                        // 2s; attempt 3 fails, retry=3, no wait, toast, and the loop exits because
                        // 3 < 3 is false.
                        retry++
                        if (retry < maxRetry) {
                            kotlinx.coroutines.delay(2000)
                            continue
                        }

                        Toast.makeText(
                            this@WorldCupTournamentActivity,
                            buildErrorMessage(championBody, finalBody, championResponse.code(), finalResponse.code()),
                            Toast.LENGTH_LONG
                        ).show()
                        // On a failed poll after an earlier success, the overlay was never shown
                        // and the lists keep their previous data.
                        if (!hasLoadedData) hideLoading()
                    } catch (e: Exception) {
                        // Thrown errors use up attempts the same way as unsuccessful responses.
                        retry++
                        if (retry < maxRetry) {
                            kotlinx.coroutines.delay(2000)
                            continue
                        }
                        Toast.makeText(
                            this@WorldCupTournamentActivity,
                            "世界杯赔率加载失败: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                        if (!hasLoadedData) hideLoading()
                    }
                }
            } finally {
                // Runs even on cancellation, so the guard never stays stuck on true.
                isRefreshing = false
            }
        }
    }

    private fun bindData(championBody: WorldCupTournamentResponse, finalBody: WorldCupTournamentResponse) {
        // A missing value or list submits an empty list, which clears that panel.
        championAdapter.submitList(championBody.value?.list.orEmpty())
        finalAdapter.submitList(finalBody.value?.list.orEmpty())

        tvChampionCloseTime.text = "冠军截止：${championBody.value?.poolCloseDatetime ?: "--"}"
        tvFinalCloseTime.text = "冠亚军截止：${finalBody.value?.poolCloseDatetime ?: "--"}"
    }

    private fun buildErrorMessage(
        championBody: WorldCupTournamentResponse?,
        finalBody: WorldCupTournamentResponse?,
        championCode: Int,
        finalCode: Int
    ): String {
        // The server's errorMessage wins; with a null body and status 500, this part reads "HTTP
        // 500".
        val championMessage = championBody?.errorMessage ?: "HTTP $championCode"
        val finalMessage = finalBody?.errorMessage ?: "HTTP $finalCode"
        return "世界杯赔率加载失败：冠军[$championMessage] 冠亚军[$finalMessage]"
    }

    private fun startPolling() {
        if (refreshJob != null) return
        refreshJob = lifecycleScope.launch {
            // The first refresh comes 120 seconds after the first success. loadData only launches
            // its own coroutine and returns at once, so this loop does not wait for the fetch to
            // finish.
            while (isActive) {
                kotlinx.coroutines.delay(120_000)
                loadData()
            }
        }
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A missing license and any status other than "active" are both rejected.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun showLoading(hint: String) {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        // Fades for 300 ms, then sets GONE and resets alpha to 1 so the next showLoading appears
        // fully opaque. The overlay stays VISIBLE during the fade, so keys are still passed
        // through until it ends.
        loadingOverlay?.let { overlay ->
            overlay.animate().alpha(0f).setDuration(300).withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f
            }.start()
        }
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Only key-down events drive the panels; key-up and other actions get the default
        // handling.
        if (event.action != android.view.KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        // While the overlay is visible, no panel switching or paging happens.
        if (loadingOverlay?.visibility == View.VISIBLE) {
            return super.dispatchKeyEvent(event)
        }
        when (event.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (activePanel != Panel.CHAMPION) {
                    activePanel = Panel.CHAMPION
                    updatePanelSelection()
                }
                // Consumes the key even when the panel is already active, so default focus
                // movement does not run.
                return true
            }
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (activePanel != Panel.FINAL) {
                    activePanel = Panel.FINAL
                    updatePanelSelection()
                }
                return true
            }
            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                pageActiveList(-1)
                return true
            }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                pageActiveList(1)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Example: 14 items, firstVisible 10, pageSize 6. Down gives min(16, 13) = 13 and up gives
     * max(4, 0) = 4. scrollToPositionWithOffset puts the target at the top.
     */
    private fun pageActiveList(direction: Int) {
        val recyclerView = activeRecyclerView()
        val linearLayoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val adapter = recyclerView.adapter ?: return
        val totalCount = adapter.itemCount
        if (totalCount <= 0) return

        // A list that is not laid out yet reports NO_POSITION, which is treated as position 0.
        val firstVisible = linearLayoutManager.findFirstVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION } ?: 0
        val pageSize = calculatePageSize(recyclerView, linearLayoutManager)
        val targetPosition = if (direction < 0) {
            (firstVisible - pageSize).coerceAtLeast(0)
        } else {
            (firstVisible + pageSize).coerceAtMost(totalCount - 1)
        }

        // At either end the target equals firstVisible, so no scroll is issued.
        if (targetPosition != firstVisible) {
            linearLayoutManager.scrollToPositionWithOffset(targetPosition, 0)
        }
    }

    private fun calculatePageSize(
        recyclerView: RecyclerView,
        linearLayoutManager: LinearLayoutManager
    ): Int {
        val firstVisible = linearLayoutManager.findFirstVisibleItemPosition()
        val lastVisible = linearLayoutManager.findLastVisibleItemPosition()
        val visibleCount = (lastVisible - firstVisible + 1).coerceAtLeast(1)
        // With several rows visible, a page is exactly that many rows; for example, first 3 and
        // last 8 give 6.
        if (visibleCount > 1) return visibleCount

        // With one row or none visible, the list height is divided by the first child's height,
        // for example 600 / 250 = 2. With no child or a zero height, the page is 5 rows.
        val itemHeight = recyclerView.getChildAt(0)?.height ?: 0
        return if (itemHeight > 0) {
            (recyclerView.height / itemHeight).coerceAtLeast(1)
        } else {
            5
        }
    }

    private fun activeRecyclerView(): RecyclerView {
        return if (activePanel == Panel.CHAMPION) championRecyclerView else finalRecyclerView
    }

    private fun updatePanelSelection() {
        val championActive = activePanel == Panel.CHAMPION
        applyPanelState(
            panel = championPanel,
            title = tvChampionTitle,
            isActive = championActive,
            activeText = "【焦点】冠军游戏",
            inactiveText = "冠军游戏"
        )
        applyPanelState(
            panel = finalPanel,
            title = tvFinalTitle,
            isActive = !championActive,
            activeText = "【焦点】冠亚军游戏",
            inactiveText = "冠亚军游戏"
        )
        // Each close-time label brightens when its own panel has focus and turns grey otherwise.
        tvChampionCloseTime.setTextColor(if (championActive) 0xFFFFF0A8.toInt() else 0xFF9FB0C1.toInt())
        tvFinalCloseTime.setTextColor(if (!championActive) 0xFFD6F4A3.toInt() else 0xFF9FB0C1.toInt())
    }

    private fun applyPanelState(
        panel: View,
        title: TextView,
        isActive: Boolean,
        activeText: String,
        inactiveText: String
    ) {
        panel.setBackgroundResource(
            if (isActive) R.drawable.bg_worldcup_panel_active
            else R.drawable.bg_worldcup_panel_inactive
        )
        // The inactive panel is dimmed. Scale is reset to 1 every time, so neither panel stays
        // enlarged.
        panel.alpha = if (isActive) 1f else 0.82f
        panel.scaleX = 1f
        panel.scaleY = 1f
        title.text = if (isActive) activeText else inactiveText
        title.setTextColor(if (isActive) 0xFFFFF7D1.toInt() else 0xFFB0BEC5.toInt())
        title.setBackgroundColor(if (isActive) 0x33FFD54F.toInt() else 0x00000000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback, which ends the clock loop.
        handler.removeCallbacksAndMessages(null)
        // Stops polling; a loadData coroutine still running is cancelled with lifecycleScope.
        refreshJob?.cancel()
        refreshJob = null
    }
}

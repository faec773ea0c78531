/*
 * Fills a three-line bottom bar from a list of PlData records and the locally stored license,
 * treating the last list element as the latest draw. setup runs the line builders in order: line
 * one starts the shared countdown and shows license type and expiry; line two shows a draw-today
 * marker, the next issue and per-position recommendations; line three shows prize counts, combined
 * sales and the pool. destroy stops the background thread and clears pending main-thread
 * callbacks, after which the helper cannot be reused.
 */
package com.example.zoushitu.util

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.example.zoushitu.R
import com.example.zoushitu.data.PlData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random

class Pl35BottomBarHelper(
    private val context: Context,
    private val rootView: View,
    private val lifecycleOwner: LifecycleOwner
) {



    companion object {
        private const val TAG = "Pl5BottomBar"

        // 颜色常量
        private val COLOR_RED = Color.parseColor("#FF5252")
        private val COLOR_GRAY = Color.parseColor("#696969")
        private val COLOR_GOLD = Color.parseColor("#FFD700")
        private val COLOR_ORANGE = Color.parseColor("#FF9800")
        private const val COLOR_TRIAL = "#FF9800"    // 试用-橙色
        private const val COLOR_VIP_GOLD = "#FFD700" // VIP-黄金色
    }

    private val tvCountdown: TextView = rootView.findViewById(R.id.tvCountdown)
    private val tvLicenseType: TextView = rootView.findViewById(R.id.tvLicenseType)
    private val tvLicenseExpire: TextView = rootView.findViewById(R.id.tvLicenseExpire)
    private val tvDrawToday: TextView = rootView.findViewById(R.id.tvDrawToday)
    private val tvNextIssue: TextView = rootView.findViewById(R.id.tvNextIssue)
    private val tvRecommendLabel: TextView = rootView.findViewById(R.id.tvRecommend)
    private val tvPrizeInfo: TextView = rootView.findViewById(R.id.tvPrizeInfo)
    private val tvSalesInfo: TextView = rootView.findViewById(R.id.tvSalesInfo)
    private val tvPrizePool: TextView = rootView.findViewById(R.id.tvPrizePool)

    // 倒计时专用后台线程
    private val countdownThread = HandlerThread("Pl35Countdown").apply { start() }
    /**
     * Posts to the thread started at construction; destroy must be called, or that thread outlives
     * the helper.
     */
    private val bgHandler = Handler(countdownThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    private var stopTimeMs: Long = 0L
    private var countdownRunnable: Runnable? = null

    // ========== 公开方法 ==========

    fun setup(dataList: List<PlData>, rowHeightPx: Int = 0) {
        Log.d(TAG, "setup: dataSize=${dataList.size}")
        // Line one needs no data; lines two and three each handle an empty list on their own.
        setupLine1()
        setupLine2(dataList)
        setupLine3(dataList)
    }

    // ========== 第一行：倒计时 + 授权信息 ==========
    private fun setupLine1() {
        // The countdown text is driven by LotteryCountdownHelper with the PL draw type, not by
        // this class's own thread.
        LotteryCountdownHelper.start(
            lifecycleOwner,
            tvCountdown,
            LotteryCountdownHelper.LotteryType.PL
        )
        setupLicenseInfo()
    }

    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(context)
        if (license != null) {
            // Any type other than "vip" is shown as trial.
            if (license.type == "vip") {
                tvLicenseType.text = "(VIP)"
                tvLicenseType.setTextColor(COLOR_GOLD)
            } else {
                tvLicenseType.text = "(试用)"
                tvLicenseType.setTextColor(COLOR_ORANGE)
            }
            try {
                val inFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val outFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                // If parsing throws or returns null (the !! then throws), the catch shows the raw
                // expire_time string instead.
                val date = inFmt.parse(license.expire_time)
                tvLicenseExpire.text = ":${outFmt.format(date!!)}"
            } catch (e: Exception) {
                tvLicenseExpire.text = ":${license.expire_time}"
            }
        } else {
            tvLicenseType.text = "(未授权)"
            tvLicenseType.setTextColor(COLOR_RED)
            tvLicenseExpire.text = ""
        }
    }

    // ========== 第二行：当天开奖 + 第N期 + 推荐 ==========
    private fun setupLine2(dataList: List<PlData>) {
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        // Uses the device's local hour, so the marker shows from 20:00 until midnight.
        tvDrawToday.visibility = if (hour >= 20) View.VISIBLE else View.GONE

        if (dataList.isEmpty()) {
            tvNextIssue.text = ""
            tvRecommendLabel.text = " 大数据推荐: 暂无数据"
            return
        }

        val latestIssue = dataList.last().issueNo
        // 计算下一期号（简单+1）
        val nextIssue = try {
            val year = latestIssue.take(2)
            // The first two characters are kept as the year and the rest is incremented: "25123"
            // gives "25" and 124, so the label reads 第124期; a non-numeric tail falls back to the
            // latest issue unchanged.
            val num = latestIssue.drop(2).toInt() + 1
            "$year${num.toString().padStart(3, '0')}"
        } catch (e: Exception) {
            latestIssue
        }
        tvNextIssue.text = "第${nextIssue.takeLast(3)}期"

        val positions = listOf("一位", "二位", "三位", "四位", "五位")
        val builder = StringBuilder(" 大数据推荐: ")
        for (pos in 0 until 5) {
            // Picks three digits for each of the five positions.
            val recommend = getTopNumbers(dataList, pos, 3)
            builder.append("${positions[pos]}${recommend.joinToString(",")}")
            if (pos < 4) builder.append("; ")
        }
        tvRecommendLabel.text = builder.toString()
    }

    /**
     * Scores each digit 0–9 at one position as frequency plus 0.3 × periods since last seen
     * (data.size if never seen) plus a random term up to 1.5 × the highest frequency (at least 1).
     * Example with 100 records: a digit seen 12 times, last at index 95, scores 12 + 4 × 0.3 =
     * 13.2 before the random term.
     */
    private fun getTopNumbers(data: List<PlData>, pos: Int, n: Int): List<Int> {
        val freq = IntArray(10)
        val lastAppear = IntArray(10) { -1 }
        for (i in data.indices) {
            // Records too short for this position are skipped, and values outside 0..9 are
            // ignored.
            val num = data[i].numbers.getOrNull(pos) ?: continue
            if (num in 0..9) {
                freq[num]++
                lastAppear[num] = i
            }
        }
        val today = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Calendar.getInstance().time)
        // The seed depends only on today's date and the position, so recommendations stay the same
        // for a whole day and change the next day.
        val seed = today.toLong() * 31 + pos * 7
        val random = Random(seed)
        val totalPeriods = data.size - 1
        val scores = mutableListOf<Pair<Int, Double>>()
        for (num in 0..9) {
            val coldBonus = if (lastAppear[num] == -1) data.size else (totalPeriods - lastAppear[num])
            val score = freq[num] * 1.0 + coldBonus * 0.3 + random.nextDouble() * (freq.maxOrNull()?.coerceAtLeast(1) ?: 1) * 1.5
            scores.add(num to score)
        }
        // sortedByDescending is stable, so tied scores keep ascending digit order.
        return scores.sortedByDescending { it.second }.take(n).map { it.first }
    }

    // ========== 第三行：开奖 + 销售 + 总奖金 ==========
    private fun setupLine3(dataList: List<PlData>) {
        if (dataList.isEmpty()) {
            tvPrizeInfo.text = "暂无开奖数据"
            tvSalesInfo.text = ""
            tvPrizePool.text = "--"
            return
        }

        val latest = dataList.last()
        val rawIssue = latest.issueNo
        val shortIssue = rawIssue.takeLast(3).padStart(3, '0')
        val p3Count = latest.pl3DirectCount
        val p5Count = latest.pl5FirstCount

        val p5Sales = latest.pl5Sales   // 排列5销售额
        // pl3Sales is truncated to Int before being added to the Double pl5Sales.
        val p3Sales = latest.pl3Sales.toInt()   // 排列3销售额
        val totalSales = p5Sales + p3Sales  // 两者相加
        val prizePool = latest.prizePool

        // 开奖行
        val prizeText = if (p5Count > 0) {
            "第${shortIssue}期排列3直选中${p3Count}注|排列5一等奖中${p5Count}注"
        } else {
            "第${shortIssue}期 奖金数据待公布,"
        }
        // Only pl5FirstCount decides the text; with zero it shows the pending message even when a
        // PL3 count exists.
        tvPrizeInfo.text = prizeText
        // 销售行
        tvSalesInfo.text = if (totalSales > 0) "共销售${formatYi(totalSales)}元," else ""

        // 奖池金额
        tvPrizePool.text = if (prizePool > 0) "${formatYi(prizePool)}元" else "--"
    }

    // 金额转“万”或“亿”
    private fun formatYi(amount: Double): String {
        return when {
            // 250,000,000 gives "2.5亿", 35,000 gives "3.50万", and 9,999.9 falls through to "9999".
            amount >= 100_000_000 -> String.format(Locale.CHINA, "%.1f亿", amount / 100_000_000)
            amount >= 10_000 -> String.format(Locale.CHINA, "%.2f万", amount / 10_000)
            else -> amount.toLong().toString()
        }
    }

    // ========== 释放资源 ==========
    fun destroy() {
        // Removes the pending countdown task before quitting the thread; quitSafely lets tasks
        // already due finish.
        countdownRunnable?.let { bgHandler.removeCallbacks(it) }
        countdownRunnable = null
        countdownThread.quitSafely()
        // Passing null clears every callback and message posted through this handler.
        mainHandler.removeCallbacksAndMessages(null)
    }
}

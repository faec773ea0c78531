/*
 * Fills a three-row bottom status bar from a list of PlData records, reading the last record as
 * the latest draw. setup drives the rows in turn. Row one passes the countdown to
 * LotteryCountdownHelper and shows the stored license. Row two derives the next issue number and a
 * top-three digit pick for each of five positions. Row three shows the last record's first-prize
 * count, sales and pool. All views are looked up when the class is constructed, so rootView must
 * already contain every id used here.
 */
package com.example.zoushitu.util

import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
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

/**
 * 排列5底部状态栏逻辑
 * 三行布局：
 * ① 倒计时 + 授权信息
 * ② 第???期大数据推荐 + 今日是否开奖
 * ③ 奖项信息 + 销售额 + 奖池
 *
 * 设计原则：
 * - 倒计时逻辑统一到 LotteryCountdownHelper
 */
class Pl5BottomBarHelper(
    private val context: Context,
    private val rootView: View,
    private val lifecycleOwner: LifecycleOwner
) {
    companion object {
        private const val TAG = "Pl5BottomBar"

        // 授权类型颜色
        private const val COLOR_VIP_GOLD = "#FFD700"
        private const val COLOR_TRIAL = "#FF9800"
    }

    // 第一行
    internal val tvCountdown: TextView = rootView.findViewById(R.id.tvCountdown)
    private val tvLicenseType: TextView = rootView.findViewById(R.id.tvLicenseType)
    private val tvLicenseExpire: TextView = rootView.findViewById(R.id.tvLicenseExpire)

    // 第二行
    private val tvDrawToday: TextView = rootView.findViewById(R.id.tvDrawToday)
    private val tvNextIssue: TextView = rootView.findViewById(R.id.tvNextIssue)
    private val tvRecommendLabel: TextView = rootView.findViewById(R.id.tvRecommendLabel)

    // 第三行
    private val tvPrizeInfo: TextView = rootView.findViewById(R.id.tvPrizeInfo)
    private val tvSalesInfo: TextView = rootView.findViewById(R.id.tvSalesInfo)
    private val tvPrizePool: TextView = rootView.findViewById(R.id.tvPrizePool)

    /**
     * Set only by startCountdown; cancelled and cleared by destroy.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * 初始化底部栏（需要在layout加载完成后调用）
     */
    fun setup(dataList: List<PlData>, rowHeightPx: Int = 0) {
        // rowHeightPx is only logged; no row uses it.
        Log.d(TAG, "setup: dataSize=${dataList.size}, rowHeightPx=$rowHeightPx")
        setupLine1()
        setupLine2(dataList)
        setupLine3(dataList)
    }

    /**
     * 第一行：倒计时 + 授权信息
     */
    private fun setupLine1() {
        // 使用统一的倒计时Helper
        LotteryCountdownHelper.start(
            lifecycleOwner,
            tvCountdown,
            LotteryCountdownHelper.LotteryType.PL
        )

        setupLicenseInfo()
    }

    /**
     * 授权信息
     */
    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(context)
        if (license != null) {
            // Any license type other than "vip", including an unexpected value, is shown as trial.
            if (license.type == "vip") {
                tvLicenseType.text = "(VIP)"
                tvLicenseType.setTextColor(Color.parseColor(COLOR_VIP_GOLD))
            } else {
                tvLicenseType.text = "(试用)"
                tvLicenseType.setTextColor(Color.parseColor(COLOR_TRIAL))
            }
            // Keeps only the date part of expire_time; if parsing throws, the raw string is shown
            // after the colon instead.
            try {
                val inFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val outFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                tvLicenseExpire.text = ":${outFmt.format(inFmt.parse(license.expire_time))}"
            } catch (_: Exception) {
                tvLicenseExpire.text = ":${license.expire_time}"
            }
        } else {
            tvLicenseType.text = "(未授权)"
            tvLicenseType.setTextColor(Color.parseColor("#FF5252"))
            tvLicenseExpire.text = ""
        }
    }

    private fun startCountdown() {
        // Cancels any earlier timer so two timers never write to tvCountdown at once.
        countDownTimer?.cancel()

        val now = Calendar.getInstance()
        val targetDate = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 21)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Past 21:00 the target moves to the next day's 21:00, so millisUntil stays positive
        // except at exactly 21:00:00.000, which shows the stopped text.
        if (now.after(targetDate)) {
            targetDate.add(Calendar.DATE, 1)
        }
        val millisUntil = targetDate.timeInMillis - now.timeInMillis

        if (millisUntil <= 0) {
            tvCountdown.text = "已停止销售"
            return
        }

        countDownTimer = object : CountDownTimer(millisUntil, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 3,725,000 ms left gives 3725 s, which is 1 h 2 min 5 s; hours only
                // drops below 1 in the final hour, when the text turns red.
                val totalSeconds = millisUntilFinished / 1000
                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                val seconds = totalSeconds % 60
                tvCountdown.text = String.format(
                    Locale.CHINA,
                    "还剩%02d时%02d分%02d秒停止销售",
                    hours, minutes, seconds
                )
                tvCountdown.setTextColor(
                    if (hours < 1) Color.parseColor("#FF5252")
                    else Color.parseColor("#696969")
                )
            }

            override fun onFinish() {
                tvCountdown.text = "已停止销售"
                tvCountdown.setTextColor(Color.parseColor("#FF5252"))
            }
        }.start()
    }

    /**
     * 第二行：第???期大数据推荐
     */
    private fun setupLine2(dataList: List<PlData>) {
        // 今日开奖：20:00后显示
        val now = Calendar.getInstance()
        // Uses the device's local hour, so the label shows from 20:00 until midnight.
        tvDrawToday.visibility = if (now.get(Calendar.HOUR_OF_DAY) >= 20) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (dataList.isEmpty()) {
            tvNextIssue.text = ""
            tvRecommendLabel.text = " 大数据推荐: 暂无数据"
            return
        }

        // 计算下一期期号（格式：第025期）
        val latestIssue = dataList.last().issueNo
        // Splits the issue into a two-character prefix and a numeric counter, e.g. "26024" becomes
        // "26025". A non-numeric tail falls back to the latest issue unchanged. A counter past 999
        // gives "261000", and takeLast(3) then shows 000.
        val nextIssue = try {
            val prefix = latestIssue.take(2)  // 如 "26"
            val num = latestIssue.drop(2).toInt() + 1
            "$prefix${num.toString().padStart(3, '0')}"
        } catch (_: Exception) {
            latestIssue
        }
        tvNextIssue.text = "第${nextIssue.takeLast(3)}期"

        // 计算推荐号：每个位置取Top3最高分号码
        val posNames = listOf("一位", "二位", "三位", "四位", "五位")
        val sb = StringBuilder(" 大数据推荐: ")

        // Builds one segment per position, e.g. "一位3,7,1", with "; " only between positions.
        for (pos in 0 until 5) {
            val topNums = getTopNumbers(dataList, pos, 3)
            sb.append("${posNames[pos]}${topNums.joinToString(",")}")
            if (pos < 4) sb.append("; ")
        }
        tvRecommendLabel.text = sb.toString()
    }

    /**
     * 从历史数据中计算指定位置最高分的前N个号码
     */
    private fun getTopNumbers(data: List<PlData>, pos: Int, n: Int): List<Int> {
        // freq counts each digit at this position, and lastAppear keeps the index of its latest
        // occurrence (-1 if it never occurs). Records missing the position, or holding a digit
        // outside 0..9, are skipped.
        val freq = IntArray(10)
        val lastAppear = IntArray(10) { -1 }

        data.forEachIndexed { idx, pl ->
            val num = pl.numbers.getOrNull(pos) ?: return@forEachIndexed
            if (num in 0..9) {
                freq[num]++
                lastAppear[num] = idx
            }
        }

        // The seed comes from today's date and the position, so the same data gives the same pick
        // all day, while the pick differs per position and per day.
        val today = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Calendar.getInstance().time)
        val seed = (today.toLong() * 31 + pos * 7)
        val rng = Random(seed)

        // Keeps the random term able to contribute when no digit was counted; max() on the
        // ten-element array never throws.
        val maxFreq = freq.max().coerceAtLeast(1)
        val total = data.size

        // Each digit's score is its frequency plus 0.3 × its gap since last seen (data size if
        // never seen) plus a random amount in [0, 1.5 × maxFreq). Example: 100 records, seen 12
        // times, last at index 95: 12 + 4 × 0.3 = 13.2 before the random part.
        val scores = (0..9).map { num ->
            mapOf(
                num to (freq[num] * 1.0 +
                        (if (lastAppear[num] == -1) total else total - 1 - lastAppear[num]) * 0.3 +
                        rng.nextDouble() * maxFreq * 1.5)
            )
        }.fold(mutableMapOf<Int, Double>()) { acc, m ->
            acc[m.keys.first()] = m.values.first(); acc
        }

        // sortedByDescending is stable, so equal scores keep ascending digit order.
        return scores.entries.sortedByDescending { it.value }.take(n).map { it.key }
    }

    /**
     * 第三行：奖项信息 + 销售额 + 奖池
     */
    private fun setupLine3(dataList: List<PlData>) {
        if (dataList.isEmpty()) {
            tvPrizeInfo.text = "暂无开奖数据"
            tvSalesInfo.text = ""
            tvPrizePool.text = "--"
            return
        }

        val lastEntry = dataList.last()
        // Last three characters, left-padded with zeros when the issue is shorter.
        val shortIssue = lastEntry.issueNo.takeLast(3).padStart(3, '0')

        Log.d(TAG, "========== 第3行数据 ==========")
        Log.d(TAG, "期号: ${lastEntry.issueNo}")
        Log.d(TAG, "一等奖注数: ${lastEntry.pl5FirstCount}")
        Log.d(TAG, "销售额: ${lastEntry.pl5Sales}")
        Log.d(TAG, "奖池: ${lastEntry.prizePool}")

        val prizeCount = lastEntry.pl5FirstCount
        val salesAmount = lastEntry.pl5Sales
        val poolAmount = lastEntry.prizePool

        // A zero or negative count shows the pending text instead of an amount.
        tvPrizeInfo.text = if (prizeCount > 0) {
            "第${shortIssue}期排列5一等奖中${prizeCount}注发放奖金${formatAmount(prizeCount)},"
        } else {
            "第${shortIssue}期 奖金数据待公布,"
        }
        // A non-positive sales figure leaves the sales text empty.
        tvSalesInfo.text = if (salesAmount > 0) {
            "全国销售金额${formatYi(salesAmount)}元,"
        } else {
            ""
        }
        // A non-positive pool falls back to "--", the same text as the empty-list case.
        tvPrizePool.text = if (poolAmount > 0) formatYi(poolAmount) + "元" else "--"

        Log.d(TAG, "tvPrizeInfo : ${tvPrizeInfo.text}")
        Log.d(TAG, "tvSalesInfo : ${tvSalesInfo.text}")
        Log.d(TAG, "tvPrizePool : ${tvPrizePool.text}")
    }

    /**
     * 234,567,890 gives "2.3亿"; 56,789 gives "5万", because the 万 branch truncates rather than
     * rounds; anything below 10,000 is truncated to a whole number.
     */
    private fun formatYi(amount: Double): String {
        return when {
            amount >= 100_000_000.0 -> String.format(Locale.CHINA, "%.1f亿", amount / 100_000_000.0)
            amount >= 10_000.0 -> "${(amount / 10_000.0).toLong()}万"
            else -> amount.toLong().toString()
        }
    }

    private fun formatAmount(count: Int): String {
        // Treats each first prize as 100,000, so a count of 3 gives 300,000 and then "30万".
        val total = count * 10.0 * 10000.0
        return formatYi(total)
    }

    /**
     * 释放资源
     */
    fun destroy() {
        // Stops only the local timer; the countdown started through LotteryCountdownHelper is not
        // touched here.
        countDownTimer?.cancel()
        countDownTimer = null
    }

}

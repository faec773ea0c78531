/*
 * Fills a three-row bottom bar of text views for a three-digit lottery screen from a list of draw
 * records, treating the last list entry as the most recent draw. Row one starts a shared countdown
 * and shows the locally stored license status. Row two derives the next issue number and
 * date-seeded "recommended" digits and sums from how often and how recently each value appeared.
 * Row three summarizes the latest draw's winner counts, payout and sales. Views are resolved once
 * when the helper is built, so rootView must already contain them; setup can be called again to
 * refresh every row.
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
 * lifecycleOwner is only handed to the countdown helper so the countdown can follow that
 * lifecycle.
 */
class Pl3BottomBarHelper(
    private val context: Context,
    private val rootView: View,
    private val lifecycleOwner: LifecycleOwner
) {

    private var countDownTimer: CountDownTimer? = null

    // 第1行
    private val tvCountdown: TextView? = rootView.findViewById(R.id.tvCountdown)
    /**
     * Every view lookup may yield null, and every write uses ?. so a layout missing an id just
     * leaves that piece blank instead of throwing.
     */
    private val tvLicenseType: TextView? = rootView.findViewById(R.id.tvLicenseType)
    private val tvLicenseExpire: TextView? = rootView.findViewById(R.id.tvLicenseExpire)

    // 第2行
    private val tvDrawToday: TextView? = rootView.findViewById(R.id.tvDrawToday)
    private val tvNextIssue: TextView? = rootView.findViewById(R.id.tvNextIssue)
    private val tvRecommendLabel: TextView? = rootView.findViewById(R.id.tvRecommendLabel)

    // 第3行
    private val tvPrizeInfo: TextView? = rootView.findViewById(R.id.tvPrizeInfo)
    private val tvSalesInfo: TextView? = rootView.findViewById(R.id.tvSalesInfo)
    private val tvPrizePool: TextView? = rootView.findViewById(R.id.tvPrizePool)


    companion object {
        private const val TAG = "Pl3BottomBar"

        private const val COLOR_VIP_GOLD = "#FFD700"
        private const val COLOR_TRIAL = "#FF9800"

    }

    /**
     * rowHeightPx is only logged; rows are filled in fixed order and rows two and three each
     * handle an empty list on their own.
     */
    fun setup(dataList: List<PlData>, rowHeightPx: Int = 0) {
        Log.d(TAG, "setup: dataSize=${dataList.size}, rowHeightPx=$rowHeightPx")
        setupLine1()
        setupLine2(dataList)
        setupLine3(dataList)

    }

    // ==================== 第1行 ====================

    private fun setupLine1() {
        tvCountdown?.let {
            LotteryCountdownHelper.start(lifecycleOwner, it, LotteryCountdownHelper.LotteryType.PL)
        }
        setupLicenseInfo()
    }

    private fun setupLicenseInfo() {
        // A type of exactly "vip" gets gold, any other type is shown as trial in orange, and a
        // null license shows unlicensed in red with the expiry cleared.
        val license = AuthManager.getLocalLicense(context)
        if (license != null) {
            val isVip = license.type == "vip"

            if (isVip) {
                tvLicenseType?.text = "(VIP)"
                tvLicenseType?.setTextColor(Color.parseColor(COLOR_VIP_GOLD))
            } else {
                tvLicenseType?.text = "(试用)"
                tvLicenseType?.setTextColor(Color.parseColor(COLOR_TRIAL))
            }

            // Cuts the stored "yyyy-MM-dd HH:mm:ss" expiry down to its date part; if parsing fails
            // the raw string is shown unchanged after the colon.
            try {
                val inFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val outFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val expireDate = inFmt.parse(license.expire_time)
                tvLicenseExpire?.text = ":${outFmt.format(expireDate!!)}"
            } catch (e: Exception) {
                tvLicenseExpire?.text = ":${license.expire_time}"
            }
        } else {
            tvLicenseType?.text = "(未授权)"
            tvLicenseType?.setTextColor(Color.parseColor("#FF5252"))
            tvLicenseExpire?.text = ""
        }
    }

    // ==================== 第2行 ====================

    private fun setupLine2(dataList: List<PlData>) {
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // The "drawn today" marker shows from 20:00 local hour onward and is hidden before then.
        tvDrawToday?.visibility = if (hour >= 20) View.VISIBLE else View.GONE

        if (dataList.isEmpty()) {
            tvNextIssue?.text = ""
            tvRecommendLabel?.text = " 大数据推荐: 暂无数据"
            return
        }

        val latestIssue = dataList.last().issueNo
        // Splits the issue as two-digit prefix plus sequence, e.g. "24099" gives "24" and
        // 99+1=100, so "24100"; a non-numeric sequence falls back to the latest issue itself.
        val nextIssue = try {
            val year = latestIssue.take(2)
            val seq = latestIssue.drop(2).toInt() + 1
            year + seq.toString().padStart(3, '0')
        } catch (e: Exception) { latestIssue }

        tvNextIssue?.text = "第${nextIssue.takeLast(3)}期"

        // 生成百位、十位、个位、和值推荐
        val bai = getTopNumbers(dataList, 0, 3)
        val shi = getTopNumbers(dataList, 1, 3)
        val ge = getTopNumbers(dataList, 2, 3)
        val sum = getTopSums(dataList, 3)

        tvRecommendLabel?.text = " 大数据推荐: 百位${bai.joinToString(",")}; 十位${shi.joinToString(",")}; 个位${ge.joinToString(",")}; 和值${sum.joinToString(",")}"
    }

    /**
     * Scores each digit 0..9 at one position as frequency plus a recency term plus bounded noise,
     * then returns the count highest-scoring digits; records with no digit there or a digit
     * outside 0..9 are skipped.
     */
    private fun getTopNumbers(data: List<PlData>, position: Int, count: Int): List<Int> {
        // 统计频率
        val frequency = IntArray(10)
        val lastSeen = IntArray(10) { -1 }

        data.forEachIndexed { index, item ->
            val num = item.pl3Numbers.getOrNull(position) ?: return@forEachIndexed
            if (num in 0..9) {
                frequency[num]++
                lastSeen[num] = index
            }
        }

        val today = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Calendar.getInstance().time)
        // Seeding from today's yyyyMMdd number keeps picks stable for a whole calendar day on the
        // same data, while position*7 gives each position its own sequence.
        val seed = (today.toLong() * 31 + position * 7)
        val rng = Random(seed)
        // Clamped to at least 1 so an all-zero frequency table still gets nonzero noise.
        val maxFrequency = (frequency.maxOrNull() ?: 1).coerceAtLeast(1)
        val recentShrink = 0.3
        val randomWeight = 1.5

        return (0..9)
            .map { num ->
                val gap = if (lastSeen[num] == -1) data.size else (data.size - 1 - lastSeen[num])
                // Noise ranges up to 1.5 times the top frequency, so it can outweigh real counts;
                // e.g. frequency 4, gap 2 scores 4+0.6 plus noise.
                val score = frequency[num] * 1.0 + gap * recentShrink + rng.nextDouble() * maxFrequency * randomWeight
                Pair(num, score)
            }
            .sortedByDescending { it.second }
            .take(count)
            .map { it.first }
    }

    private fun getTopSums(data: List<PlData>, count: Int): List<Int> {
        val frequency = IntArray(28) // 0-27
        // Sums outside 0..27 are clamped into the end buckets, so they are counted as 0 or 27.
        data.forEach { frequency[it.pl3Sum.coerceIn(0, 27)]++ }
        val today = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Calendar.getInstance().time)
        // The offset 99 keeps the sum seed apart from the digit seeds, whose offsets are 0, 7 and
        // 14.
        val seed = (today.toLong() * 31 + 99)
        val rng = Random(seed)
        val maxFrequency = (frequency.maxOrNull() ?: 1).coerceAtLeast(1)
        val randomWeight = 1.5
        return (0..27)
            .map { s -> Pair(s, frequency[s].toDouble() + rng.nextDouble() * maxFrequency * randomWeight) }
            .sortedByDescending { it.second }
            .take(count)
            .map { it.first }
    }

    // ==================== 第3行 ====================

    private fun setupLine3(dataList: List<PlData>) {
        if (dataList.isEmpty()) {
            tvPrizeInfo?.text = "暂无开奖数据"
            tvSalesInfo?.text = ""
            tvPrizePool?.text = "--"
            return
        }

        val latestData = dataList.last()
        val shortIssue = latestData.issueNo.takeLast(3).padStart(3, '0')

        // ✅ 关键调试：打印所有数据
        Log.d(TAG, "========== 第3行数据 ==========")
        Log.d(TAG, "期号: ${latestData.issueNo}")
        Log.d(TAG, "直选中奖: ${latestData.pl3DirectCount}")
        Log.d(TAG, "直选奖金: ${latestData.pl3DirectAmount}")
        Log.d(TAG, "组选6: ${latestData.pl3Group6Count}")
        Log.d(TAG, "销售额: ${latestData.pl3Sales}")

        val directCount = latestData.pl3DirectCount
        val directAmount = latestData.pl3DirectAmount
        val group6Count = latestData.pl3Group6Count
        val sales = latestData.pl3Sales

        // ✅ 数据为0时显示提示
        if (directCount == 0 && group6Count == 0 && sales == 0.0) {
            tvPrizeInfo?.text = "第${shortIssue}期 开奖数据暂未更新"
            tvSalesInfo?.text = ""
            tvPrizePool?.text = "--"
            Log.w(TAG, "所有开奖数据都是0")
            return
        }

        val drawAmount = directCount * directAmount
        val drawAmountDisplay = drawAmount / 10000.0  // 单位：万元


        // ✅ 第3行压缩显示（带万字单位）

        tvPrizeInfo?.text = "第${shortIssue}期直选中${directCount}注; 发放奖金${formatWan(directCount.toDouble() * directAmount.toDouble())}，"
        tvSalesInfo?.text= "组选6中${group6Count}注,"
        // ======== 第3行奖池金额显示格式化 ========
        tvPrizePool?.text = "${formatWan(sales)}元"

        // ✅ 调试：打印实际设置的文本
        Log.d(TAG, "tvPrizeInfo : ${tvPrizeInfo?.text}")
        Log.d(TAG, "tvSalesInfo : ${tvSalesInfo?.text}")
        Log.d(TAG, "tvPrizePool : ${tvPrizePool?.text}")
    }
    /**
     * Amounts of 100,000,000 or more show one decimal in 亿 (123,456,789 gives "1.2亿"); 10,000 or
     * more truncate to whole 万 (56,789 gives "5万"); smaller amounts show whole 元.
     */
    private fun formatWan(amount: Double): String {
        return when {
            amount >= 100000000 -> String.format(Locale.CHINA, "%.1f亿", amount / 100000000.0)
            amount >= 10000 -> "${(amount / 10000.0).toLong()}万"
            else -> "${amount.toLong()}元"
        }
    }

    // ==================== 清理 ====================

    fun destroy() {
        // Cancels and drops the held timer reference.
        countDownTimer?.cancel()
        countDownTimer = null
    }
}

/*
 * Fills a three-row bottom bar for the seven-digit lottery screen from a list of draw records, and
 * takes the last record as the latest draw. setup stores the reference row height, then fills the
 * rows in order. Row one holds the countdown from LotteryCountdownHelper and the locally stored
 * license. Row two holds a draw-day badge, the next issue number and seven recommended digit
 * balls. Row three holds the prize, sales and pool of the latest draw. Every view is found once in
 * the constructor, so rootView must already contain each id used.
 */
package com.example.zoushitu.util

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.CountDownTimer
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.example.zoushitu.R
import com.example.zoushitu.data.QxcData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random

/**
 * =====================================================================
 *  七星彩底栏控制器 QxcBottomBarHelper
 * =====================================================================
 *
 * 固定三行：
 *
 * ---【第一行】倒计时 + 授权信息 ---
 *   tvCountdown   : LotteryCountdownHelper.LotteryType.QXC
 *   tvLicenseType : 授权类型（VIP金色 / 试用橙色 / 未授权红色）
 *   tvLicenseExpire : 授权到期时间
 *
 * ---【第二行】开奖日 + 下一期号 + 推荐号码球 ---
 *   tvDrawToday   : 开奖日（周二/五/日）时显示
 *   tvNextIssue   : "第XXX期"（取期号后3位）
 *   llRecommendBalls : 7个彩色号码球
 *
 *   【号码球推荐算法】每位独立统计（0-9）：
 *     - score = historyFreq + gap * 0.3 + random * maxFreq * 1.5
 *     - historyFreq：全历史出现次数
 *     - gap：遗漏期数，越大得分越高
 *     - random：以当天日期和位置为种子的随机扰动
 *     - 号码球尺寸按数据行高度计算（单位 px）
 *
 * ---【第三行】奖金 + 销量 + 奖池 ---
 *   tvPrizeInfo   : "第XXX期一等奖N注，"
 *   tvSalesInfo   : "销售额XX.XX亿，"
 *   tvPrizePool   : "XXX.XX亿元"
 */
class QxcBottomBarHelper(
    private val context: Context,
    private val rootView: View,
    private val lifecycleOwner: LifecycleOwner
) {

    companion object {
        private const val TAG = "QxcBottomBar"
        // 授权类型颜色
        private const val COLOR_VIP_GOLD = "#FFD700"
        private const val COLOR_TRIAL    = "#FF9800"

        // 七星彩7个号码球配色
        val BALL_COLORS = arrayOf(
            "#D32F2F",  // 红
            "#1976D2",  // 蓝
            "#388E3C",  // 绿
            "#F57C00",  // 橙
            "#7B1FA2",  // 紫
            "#E91E63",  // 粉
            "#FF6F00"   // 深橙
        )
        private const val BALL_SIZE_RATIO = 0.90f  // 球直径 = 数据行高度 * 90%
        /**
         * Digit text size as a fraction of ball diameter. With the 0.90 ratio, a 30 px row gives a
         * 27 px ball and 12.96 px text.
         */
        private const val BALL_TEXT_RATIO = 0.48f
        /**
         * Right-hand gap between balls as a fraction of diameter. It is truncated to whole pixels
         * and raised to at least 1 px.
         */
        private const val BALL_MARGIN_RATIO = 0.06f
    }

    // 视图引用
    private val tvCountdown: TextView = rootView.findViewById(R.id.tvCountdown)
    private val tvLicenseType: TextView = rootView.findViewById(R.id.tvLicenseType)
    private val tvLicenseExpire: TextView = rootView.findViewById(R.id.tvLicenseExpire)

    private val tvDrawToday: TextView = rootView.findViewById(R.id.tvDrawToday)
    private val tvNextIssue: TextView = rootView.findViewById(R.id.tvNextIssue)
    private val llRecommendBalls: LinearLayout = rootView.findViewById(R.id.llRecommendBalls)

    private val tvPrizeInfo: TextView = rootView.findViewById(R.id.tvPrizeInfo)
    private val tvSalesInfo: TextView = rootView.findViewById(R.id.tvSalesInfo)
    private val tvPrizePool: TextView = rootView.findViewById(R.id.tvPrizePool)

    // 开奖日配置（Calendar.DAY_OF_WEEK）：周日=1, 周二=3, 周五=6
    private val drawDays = setOf(3, 6, 1)  // 周二、周五、周日

    // 倒计时
    private var countDownTimer: CountDownTimer? = null

    // 号码球尺寸参考的数据行高度
    private var dataRowHeightPx: Int = 0

    /**
     * A rowHeightPx of 0 or less makes the balls fall back to a 20 dp reference height. The height
     * must be stored before setupLine2 builds the balls. Repeated calls are fine because the ball
     * row is cleared before it is rebuilt.
     */
    fun setup(dataList: List<QxcData>, rowHeightPx: Int = 0) {
        this.dataRowHeightPx = rowHeightPx
        Log.d(TAG, "setup: dataSize=${dataList.size}, rowHeightPx=$rowHeightPx")
        setupLine1()
        setupLine2(dataList)
        setupLine3(dataList)
    }

    // =====================================================================
    //  第一行：倒计时 + 授权信息
    // =====================================================================
    private fun setupLine1() {
        // The countdown is bound to lifecycleOwner inside LotteryCountdownHelper, and this class
        // keeps no handle to what start returns.
        LotteryCountdownHelper.start(lifecycleOwner, tvCountdown, LotteryCountdownHelper.LotteryType.QXC)
        setupLicenseInfo()
    }

    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(context)
        if (license != null) {
            // Any license type other than exactly "vip" is shown as a trial.
            val isVip = license.type == "vip"
            if (isVip) {
                tvLicenseType.text = "(VIP)"
                tvLicenseType.setTextColor(Color.parseColor(COLOR_VIP_GOLD))
            } else {
                tvLicenseType.text = "(试用)"
                tvLicenseType.setTextColor(Color.parseColor(COLOR_TRIAL))
            }
            try {
                val inFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val outFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                // If the stored text does not match the pattern, parse throws, or a null result
                // fails the !! check. The catch then shows the raw string, so the leading colon is
                // kept either way and only the date part of a full timestamp survives a successful
                // parse.
                val date = inFmt.parse(license.expire_time)
                tvLicenseExpire.text = ":${outFmt.format(date!!)}"
            } catch (e: Exception) {
                tvLicenseExpire.text = ":${license.expire_time}"
            }
        } else {
            tvLicenseType.text = "(未授权)"
            tvLicenseType.setTextColor(Color.parseColor("#FF5252"))
            // With no stored license the expiry text is blanked, so no earlier value stays on
            // screen.
            tvLicenseExpire.text = ""
        }
    }

    // =====================================================================
    //  第二行：开奖日 + 下一期号 + 推荐号码球
    // =====================================================================
    private fun setupLine2(dataList: List<QxcData>) {
        val today = Calendar.getInstance()
        val todayDow = today.get(Calendar.DAY_OF_WEEK)
        // Only today's weekday in the device's default time zone is checked, regardless of the
        // hour.
        val isDrawDay = drawDays.contains(todayDow)

        tvDrawToday.visibility = if (isDrawDay) View.VISIBLE else View.GONE

        // 下一期号：取后3位（如004、005）
        if (dataList.isNotEmpty()) {
            // dataList is taken as ordered oldest to newest. If it is empty, tvNextIssue keeps
            // whatever text it already had.
            val latestIssue = dataList.last().issueNo
            val nextIssueNum = try { latestIssue.toLong() + 1 } catch (e: Exception) { 0L }
            // Example: issue "25004" becomes 25005 and shows as "005". A non-numeric issue falls
            // back to 0 and shows "000".
            val nextIssueStr = nextIssueNum.toString().takeLast(3).padStart(3, '0')
            tvNextIssue.text = "第" + nextIssueStr + "期"
        }

        buildRecommendBalls(dataList)
    }

    /**
     * 号码球推荐（概率加权）：
     *  - 每位独立统计
     *  - score = historyFreq + gap * 0.3 + random * maxFreq * 1.5
     *  - historyFreq：全历史出现次数
     *  - gap：遗漏期数，越大得分越高
     *  - random：以当天日期和位置为种子的随机扰动
     *  - 无数据时每位随机取 0-9
     */
    private fun buildRecommendBalls(dataList: List<QxcData>) {
        // Clearing first keeps repeated setup calls from stacking extra balls.
        llRecommendBalls.removeAllViews()
        val dateSdf = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
        // Today's date as yyyyMMdd feeds the seed below, so the picks change once per calendar
        // day.
        val todayStr = dateSdf.format(Calendar.getInstance().time)

        // Each of the seven positions is scored on its own over the whole history. With no data,
        // each digit comes from the unseeded default random and changes on every call.
        val balls = IntArray(7) { posIdx ->
            if (dataList.isNotEmpty()) {
                val perPos = IntArray(10) { 0 }
                // 记录每个号码最近一次出现的期索引（-1表示从未出现）
                val lastAppear = IntArray(10) { -1 }
                dataList.forEachIndexed { dataIdx, item ->
                    val v = item.numbers.getOrNull(posIdx) ?: return@forEachIndexed
                    if (v in 0..9) {
                        perPos[v]++
                        lastAppear[v] = dataIdx
                    }
                }
                // 随机种子由当天日期与位置决定，同一天结果固定
                val timeNoise = todayStr.toLong() * 31 + posIdx * 7
                // Digits 0 to 9 draw from this generator in loop order. The same data on the same
                // day therefore gives the same balls, and changing the loop order would change the
                // picks.
                val rng = Random(timeNoise)
                // maxFreq is at least 1, so the noise term is never scaled to zero when a position
                // has no valid digits.
                val maxFreq = perPos.maxOrNull()?.coerceAtLeast(1) ?: 1
                val lastIdx = dataList.size - 1
                var bestIdx = -1
                var bestScore = 0.0
                for (i in 0..9) {
                    // 遗漏期数：从未出现 = 全部期数，否则 = 最后一期索引 - 最近一次出现索引
                    val gap = if (lastAppear[i] == -1) dataList.size else (lastIdx - lastAppear[i])
                    // 遗漏越多得分越高
                    val gapPenalty = gap * 0.3
                    // Worked example: with 100 records, a digit seen 12 times and last at index 95
                    // has gap 4. It scores 12 + 1.2 + noise, where noise lies in [0, 1.5 ×
                    // maxFreq) and can outweigh the frequency differences between digits.
                    val halfLifeBoost = perPos[i] * 1.0   // 全历史频率：越常出现得分越高
                    // 随机扰动因子
                    val halfLifeRandom = rng.nextDouble() * maxFreq * 1.5
                    val score = halfLifeBoost + gapPenalty + halfLifeRandom
                    // bestIdx == -1 forces the first digit to be taken even at score 0. The strict
                    // > keeps the lower digit on ties.
                    if (bestIdx == -1 || score > bestScore) {
                        bestScore = score
                        bestIdx = i
                    }
                }
                bestIdx
            } else {
                (0..9).random()
            }
        }

        // 号码球尺寸按数据行高度计算
        val refH = if (dataRowHeightPx > 0) dataRowHeightPx else dp2px(20)
        // Example: a 30 px row at density 1 gives a 27 px diameter, inside the 12 to 28 dp clamp.
        // Heights outside that range are clamped to its ends.
        val ballDiameterPx = (refH * BALL_SIZE_RATIO).toInt().coerceIn(dp2px(12), dp2px(28))
        val ballTextSizePx = ballDiameterPx * BALL_TEXT_RATIO
        val ballMarginPx   = (ballDiameterPx * BALL_MARGIN_RATIO).toInt().coerceAtLeast(1)

        // 测量单字符宽度，按 ballDiameter * 0.78 校准
        val paint = android.graphics.Paint().apply {
            textSize = ballTextSizePx
            typeface = Typeface.DEFAULT_BOLD
        }
        // "0" is measured with the same size and bold face the balls use. scaleX then stretches or
        // squeezes each digit to about 0.78 of the diameter, limited to 0.1 to 1.8.
        val charW = paint.measureText("0")
        val targetW = ballDiameterPx * 0.78f
        val scaleX = (targetW / charW).coerceIn(0.1f, 1.8f)

        for (i in 0 until 7) {
            // BALL_COLORS has exactly seven entries, one per position.
            val tv = createBallView(balls[i], BALL_COLORS[i], ballDiameterPx, ballMarginPx, ballTextSizePx, scaleX)
            llRecommendBalls.addView(tv)
        }
    }

    private fun createBallView(number: Int, bgColor: String, sizePx: Int, marginPx: Int, textSizePx: Float, scaleX: Float): TextView {
        val tv = TextView(context).apply {
            text = "$number"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            // With no font padding and no view padding, the digit is centred in the fixed-size
            // circle instead of being shifted by the font's extra spacing.
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            textScaleX = scaleX

            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor(bgColor))
            }

            layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                // Only a right margin is set, so every ball, including the last, is followed by
                // the gap.
                setMargins(0, 0, marginPx, 0)
            }
        }
        return tv
    }

    // =====================================================================
    //  第三行：奖金信息 + 销量 + 奖池
    // =====================================================================
    private fun setupLine3(dataList: List<QxcData>) {
        // With no data the prize and sales texts are blanked and the pool shows a placeholder.
        if (dataList.isEmpty()) {
            tvPrizeInfo.text = ""
            tvSalesInfo.text = ""
            tvPrizePool.text = "--"
            return
        }
        val d = dataList.last()

        // ===== 奖金信息（期号 + 一等奖注数） =====
        // 期号取后3位（如004）
        val shortIssue = d.issueNo.takeLast(3).padStart(3, '0')
        val sb = StringBuilder("第" + shortIssue + "期")
        // A null firstCount shows the not-yet-published text instead of a count.
        if (d.firstCount != null) {
            sb.append("一等奖" + d.firstCount + "注，")
        } else {
            sb.append("奖金数据待公布，")
        }
        tvPrizeInfo.text = sb.toString()

        // ===== 销售额 =====
        if (d.sales > 0) {
            // Zero or negative sales leave the sales text empty.
            tvSalesInfo.text = "销售额" + formatYi(d.sales) + "，"
        } else {
            tvSalesInfo.text = ""
        }

        // ===== 奖池（无数据时显示--） =====
        if (d.prizePool > 0) {
            tvPrizePool.text = formatYi(d.prizePool) + "元"
        } else {
            tvPrizePool.text = "--"
        }
    }

    private fun formatYi(amount: Double): String = when {
        // Amounts of at least 100,000,000 show in 亿 with two decimals, so 1,234,500,000 gives
        // "12.35亿". 56,789 gives "5.7万", and smaller amounts are truncated to whole 元.
        amount >= 1_0000_0000 -> String.format(java.util.Locale.CHINA, "%.2f亿", amount / 1_0000_0000)
        amount >= 1_0000      -> String.format(java.util.Locale.CHINA, "%.1f万", amount / 1_0000)
        else                  -> "${amount.toLong()}元"
    }

    /**
     * The result is truncated toward zero, so fractional pixels are dropped.
     */
    private fun dp2px(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
        ).toInt()
    }

    fun destroy() {
        countDownTimer?.cancel()
        countDownTimer = null
    }
}

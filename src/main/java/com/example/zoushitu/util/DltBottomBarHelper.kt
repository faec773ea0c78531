/*
 * Fills a lottery screen's bottom bar from a list of DltData entries, treating the last entry as
 * the latest draw. Line one starts a countdown and shows the license state. Line two shows a
 * draw-day marker, the next issue number and a row of recommended balls. Line three shows prize,
 * sales and prize pool figures. setup runs all three lines in order, while setupWithoutRecommend
 * skips line two and hides the recommendRow view. The only state kept between calls is
 * dataRowHeightPx, which is stored before any line is built so the ball row can be sized from it.
 */
package com.example.zoushitu.util

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.example.zoushitu.R
import com.example.zoushitu.data.DltData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random

class DltBottomBarHelper(
    private val context: Context,
    private val rootView: View,
    private val lifecycleOwner: LifecycleOwner
) {
    /**
     * Every lookup uses !!, so building this helper on a rootView that lacks any of these ids
     * throws at once.
     */
    private val tvCountdown     = rootView.findViewById<TextView>(R.id.tvCountdown)!!
    private val tvLicenseType   = rootView.findViewById<TextView>(R.id.tvLicenseType)!!
    private val tvLicenseExpire = rootView.findViewById<TextView>(R.id.tvLicenseExpire)!!
    private val tvDrawToday     = rootView.findViewById<TextView>(R.id.tvDrawToday)!!
    private val tvNextIssue     = rootView.findViewById<TextView>(R.id.tvNextIssue)!!
    private val llRecommendBalls= rootView.findViewById<LinearLayout>(R.id.llRecommendBalls)!!
    private val tvPrizeInfo     = rootView.findViewById<TextView>(R.id.tvPrizeInfo)!!
    private val tvSalesInfo     = rootView.findViewById<TextView>(R.id.tvSalesInfo)!!
    private val tvPrizePool     = rootView.findViewById<TextView>(R.id.tvPrizePool)!!

    /**
     * These are Calendar.DAY_OF_WEEK values, where Sunday is 1, so 2, 4 and 7 are Monday,
     * Wednesday and Saturday.
     */
    private val drawDays = setOf(2, 4, 7)
    /**
     * Zero means no row height was given, and buildRecommendBalls then sizes balls from a 20dp
     * base.
     */
    private var dataRowHeightPx = 0

    companion object {
        private const val TAG = "DltBottomBar"
        private const val COLOR_FRONT_BALL   = "#1565C0"
        private const val COLOR_BACK_BALL    = "#F9A825"
        private const val COLOR_TRIAL        = "#FF9800"
        private const val COLOR_VIP_GOLD     = "#FFD700"
        private const val BALL_SIZE_RATIO    = 0.90f
        private const val BALL_TEXT_RATIO    = 0.48f
        private const val BALL_MARGIN_RATIO  = 0.06f
        private const val PLUS_WIDTH_RATIO   = 0.50f  // "+"号宽度占球径比例
    }

    fun setup(context: Context, dataList: List<DltData>, rowHeightPx: Int = 0) {
        dataRowHeightPx = rowHeightPx
        Log.d(TAG, "setup: dataSize=${dataList.size}, rowH=$rowHeightPx")
        setupLine1()
        setupLine2(dataList)
        setupLine3(dataList)
    }

    fun setupWithoutRecommend(context: Context, data: List<DltData>, rowH: Int) {
        dataRowHeightPx = rowH
        setupLine1()
        setupLine3(data)
        rootView.findViewById<View>(R.id.recommendRow)?.visibility = View.GONE
    }

    fun destroy() {}

    private fun setupLine1() {
        LotteryCountdownHelper.start(
            lifecycleOwner,
            tvCountdown,
            LotteryCountdownHelper.LotteryType.DLT
        )
        setupLicenseInfo()
    }

    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(context)
        if (license != null) {
            // Any license type other than "vip" is shown as a trial.
            val isVip = license.type == "vip"
            if (isVip) {
                tvLicenseType.text = "(VIP)"
                tvLicenseType.setTextColor(Color.parseColor(COLOR_VIP_GOLD))
            } else {
                tvLicenseType.text = "(试用)"
                tvLicenseType.setTextColor(Color.parseColor(COLOR_TRIAL))
            }
            // The input pattern must match expire_time exactly; on any parse failure the raw
            // string is shown after the colon instead of the date-only form.
            try {
                val inFmt  = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val outFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val date = inFmt.parse(license.expire_time)
                tvLicenseExpire.text = ":${outFmt.format(date!!)}"
            } catch (e: Exception) {
                tvLicenseExpire.text = ":${license.expire_time}"
            }
        } else {
            tvLicenseType.text = "(未授权)"
            tvLicenseType.setTextColor(Color.parseColor("#FF5252"))
            tvLicenseExpire.text = ""
        }
    }

    private fun setupLine2(dataList: List<DltData>) {
        val todayDow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        val isDrawDay = todayDow in drawDays
        tvDrawToday.visibility = if (isDrawDay) View.VISIBLE else View.GONE
        if (dataList.isNotEmpty()) {
            val latestIssue = dataList.last().issueNo
            // A non-numeric issue gives 0 and the label reads 第000期; for example, issue "24123"
            // becomes 24124, and its last three digits give 第124期.
            val nextNum = try { latestIssue.toLong() + 1L } catch (e: Exception) { 0L }
            val nextIssue = nextNum.toString().takeLast(3).padStart(3, '0')
            tvNextIssue.text = "第${nextIssue}期"
        }
        buildRecommendBalls(dataList)
    }

    /**
     * 推荐球：
     *   前区 10 个球，然后一个 "+" 分隔符，再接后区 3 个球。
     *   有历史数据时按出现频率、遗漏期数和以当天日期为种子的随机分打分选号，
     *   无数据时随机选号。
     */
    private fun buildRecommendBalls(dataList: List<DltData>) {
        // Clearing first keeps repeated setup calls from stacking extra balls.
        llRecommendBalls.removeAllViews()
        // An eight-digit yyyyMMdd value seeds both generators, so the same data gives the same
        // picks for the whole day.
        val dateStr = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
            .format(Calendar.getInstance().time)

        val frontNums = if (dataList.isNotEmpty()) {
            // Arrays are indexed by ball number, so slot 0 stays unused; frontLast holds the index
            // of the last entry containing that number, or -1 if none does.
            val frontFreq = IntArray(36); val frontLast = IntArray(36) { -1 }
            dataList.forEachIndexed { idx, d ->
                d.frontNumbers.forEach { n ->
                    if (n in 1..35) { frontFreq[n]++; frontLast[n] = idx }
                }
            }
            // Adding 1 here and 2 for the back area gives the two areas different random sequences
            // from the same date.
            val rnd = Random(dateStr.toLong() * 31 + 1L)
            // drop(1) skips the unused slot 0, and the floor of 1 keeps the random term nonzero
            // when no numbers were counted.
            val maxFreq = frontFreq.drop(1).maxOrNull()?.coerceAtLeast(1) ?: 1
            (1..35).map { n ->
                val gap = if (frontLast[n] == -1) dataList.size else (dataList.size - 1 - frontLast[n])
                // Worked example: with 100 entries, a number seen 15 times and last at index 95
                // has gap 4, so it scores 15 + 1.2 + a random value below maxFreq × 1.5; numbers
                // never seen get a gap equal to the list size.
                n to frontFreq[n] * 1.0 + gap * 0.3 + rnd.nextDouble() * maxFreq * 1.5
            }.sortedByDescending { it.second }.take(10).map { it.first }.sorted()
        } else (1..35).shuffled().take(10).sorted()

        // Same scoring as the front area over 1..12, keeping the top three.
        val backNums = if (dataList.isNotEmpty()) {
            val backFreq = IntArray(13); val backLast = IntArray(13) { -1 }
            dataList.forEachIndexed { idx, d ->
                d.backNumbers.forEach { n ->
                    if (n in 1..12) { backFreq[n]++; backLast[n] = idx }
                }
            }
            // Seed offset 2 separates this sequence from the front area's.
            val rnd = Random(dateStr.toLong() * 31 + 2L)
            val maxFreq = backFreq.drop(1).maxOrNull()?.coerceAtLeast(1) ?: 1
            (1..12).map { n ->
                val gap = if (backLast[n] == -1) dataList.size else (dataList.size - 1 - backLast[n])
                n to backFreq[n] * 1.0 + gap * 0.3 + rnd.nextDouble() * maxFreq * 1.5
            }.sortedByDescending { it.second }.take(3).map { it.first }.sorted()
        } else (1..12).shuffled().take(3).sorted()

        // 球尺寸按数据行高计算，无行高时以 20dp 为基准
        val rowH = if (dataRowHeightPx > 0) dataRowHeightPx else dp2px(20)
        // Example: with no row height at density 2, rowH is 40px, so the ball is 36px, inside the
        // 24..56px clamp; the text is 17.28px, the margin is 2px and the plus is 18px.
        val ballPx    = (rowH * BALL_SIZE_RATIO).toInt().coerceIn(dp2px(12), dp2px(28))
        val textPx    = ballPx * BALL_TEXT_RATIO
        val marginPx2 = maxOf(1, (ballPx * BALL_MARGIN_RATIO).toInt())
        val plusPx    = (ballPx * PLUS_WIDTH_RATIO).toInt()  // "+"号宽度

        val paintProbe = Paint().apply { textSize = textPx; typeface = Typeface.DEFAULT_BOLD }
        // Horizontal scale makes a bold "00" fill about 82% of the ball's width, clamped to
        // 0.4..1.2 so very large or small balls stay readable.
        val textScale = (ballPx * 0.82f / paintProbe.measureText("00")).coerceAtMost(1.2f).coerceAtLeast(0.4f)

        // 1) 前区 10 个球
        frontNums.forEach { n ->
            llRecommendBalls.addView(createBallView(n, COLOR_FRONT_BALL, ballPx, marginPx2, textPx, textScale))
        }
        // 2) 前后区间隔："+"
        val plusView = TextView(context).apply {
            text     = "+"
            setTextColor(Color.parseColor("#333333"))
            // The plus view is half a ball wide but as tall as a ball, so it lines up vertically
            // with the balls.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx * 1.2f)   // 字号比球内数字略大
            gravity  = Gravity.CENTER
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            layoutParams = LinearLayout.LayoutParams(
                plusPx, ballPx
            ).apply {
                // 两侧各留一点空隙，让 "+" 与相邻球有间距
                setMargins(marginPx2, 0, marginPx2, 0)
            }
        }
        llRecommendBalls.addView(plusView)
        // 3) 后区 3 个球
        backNums.forEach { n ->
            llRecommendBalls.addView(createBallView(n, COLOR_BACK_BALL, ballPx, marginPx2, textPx, textScale))
        }
    }

    private fun createBallView(num: Int, colorHex: String, szPx: Int, marginPx: Int,
                               textPx: Float, textScale: Float): TextView {
        val tv = TextView(context).apply {
            // Numbers are zero-padded to two digits, so 7 shows as "07".
            text      = String.format(Locale.CHINA, "%02d", num)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
            setTypeface(null, Typeface.BOLD)
            gravity   = Gravity.CENTER
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            this.textScaleX = textScale
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor(colorHex))
            }
            layoutParams = LinearLayout.LayoutParams(szPx, szPx).apply {
                // Only a right margin is set, so spacing falls after each ball, including the last
                // one.
                setMargins(0, 0, marginPx, 0)
            }
        }
        return tv
    }

    private fun setupLine3(dataList: List<DltData>) {
        // With no data, the prize and sales lines are cleared and the pool shows "--".
        if (dataList.isEmpty()) { tvPrizeInfo.text = ""; tvSalesInfo.text = ""; tvPrizePool.text = "--"; return }
        val latest = dataList.last()
        // Keeps only the last three digits of the issue, matching the next-issue label on line
        // two.
        val shortIssue = latest.issueNo.takeLast(3).padStart(3, '0')
        tvPrizeInfo.text = buildString {
            append("第${shortIssue}期")
            if (latest.firstCount != null) {
                // Integer division truncates the amount to whole 万, and a null amount shows as 0万.
                append("一等奖${latest.firstCount}注每注${(latest.firstAmount ?: 0L) / 10000}万")
                // The add-on clause is appended only when the extra count is present and positive.
                if ((latest.firstExtraCount ?: 0) > 0)
                    append("，追加${latest.firstExtraCount}注每注${(latest.firstExtraAmount ?: 0L) / 10000}万")
                append("，")
            } else { append("奖金数据待公布，") }
        }
        // Non-positive sales hide the sales text instead of showing zero.
        tvSalesInfo.text = if (latest.sales > 0) "销售额${formatYi(latest.sales)}，" else ""
        tvPrizePool.text = if (latest.prizePool > 0) "${formatYi(latest.prizePool)}元" else "--"
    }

    /**
     * Examples: 1.23e9 gives "12.3亿", 56789 gives "5.7万", and 9999 gives "9999元".
     */
    private fun formatYi(amount: Double): String = when {
        amount >= 1e8   -> String.format(Locale.CHINA, "%.1f亿", amount / 1e8)
        amount >= 10000 -> String.format(Locale.CHINA, "%.1f万", amount / 10000)
        else            -> "${amount.toLong()}元"
    }

    /**
     * The converted pixel value is truncated toward zero by toInt.
     */
    private fun dp2px(dp: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
    ).toInt()
}

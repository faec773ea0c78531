/*
 * Binds a list of basketball matches to RecyclerView rows, inflating one item layout per match.
 * ListAdapter compares each submitted list with DiffCallback, which treats matchNumStr as the
 * item's identity. onBindViewHolder fills a row with an alternating background, the split match
 * number and time, a league badge colored from a per-adapter cache, a sell-status letter and three
 * odds pools looked up by poolCode. Every odds value goes through bindOddsValue, which reads the
 * pool's entry in oddsChangeMap to add an up or down mark and a color.
 */
package com.example.zoushitu.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.BasketballMatch
import com.example.zoushitu.data.BasketballOdds
import com.example.zoushitu.data.BasketballOddsChange
import com.example.zoushitu.data.BasketballPool

class BasketballAdapter : ListAdapter<BasketballMatch, BasketballAdapter.ViewHolder>(DiffCallback()) {

    // 联赛颜色缓存
    private val leagueColorCache = mutableMapOf<String, Int>()
    /**
     * Counts the distinct leagues colored so far; it advances only inside getOrPut, when a name is
     * not yet cached.
     */
    private var colorIndex = 0

    /**
     * Colors follow first-seen order, not the name itself: the first league bound gets palette
     * entry 0 and the second gets entry 1. After twelve distinct leagues the index wraps, so the
     * thirteenth reuses entry 0. Within one adapter a league keeps its color, because the cache is
     * never cleared.
     */
    private fun getLeagueColor(leagueName: String): Int {
        return leagueColorCache.getOrPut(leagueName) {
            val color = LEAGUE_COLOR_PALETTE[colorIndex % LEAGUE_COLOR_PALETTE.size]
            colorIndex++
            Color.parseColor(color)
        }
    }

    companion object {
        // 预定义颜色池
        private val LEAGUE_COLOR_PALETTE = arrayOf(
            "#E65100", "#1565C0", "#2E7D32", "#AD1457", "#6A1B9A",
            "#00838F", "#C62828", "#283593", "#00695C", "#EF6C00",
            "#4527A0", "#00796B"
        )

        // 偶数行深色，奇数行稍微亮一点
        private val ROW_COLOR_EVEN = Color.parseColor("#1A0E0A")
        private val ROW_COLOR_ODD = Color.parseColor("#2D1810")
    }

    /**
     * Two matches with equal matchNumStr count as the same row, and that row is rebound only when
     * equals reports changed contents.
     */
    class DiffCallback : DiffUtil.ItemCallback<BasketballMatch>() {
        override fun areItemsTheSame(oldItem: BasketballMatch, newItem: BasketballMatch): Boolean {
            return oldItem.matchNumStr == newItem.matchNumStr
        }

        override fun areContentsTheSame(oldItem: BasketballMatch, newItem: BasketballMatch): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * Looks up every child view once, when the holder is created, so binding does not search the
     * view tree again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rowLayout: LinearLayout = view.findViewById(R.id.rowLayout)
        val tvMatchNum: TextView = view.findViewById(R.id.tvMatchNum)
        val tvLeague: TextView = view.findViewById(R.id.tvLeague)
        val tvTeams: TextView = view.findViewById(R.id.tvTeams)
        val tvMatchTime: TextView = view.findViewById(R.id.tvMatchTime)
        val tvSellStatus: TextView = view.findViewById(R.id.tvSellStatus)

        // 让球胜负
        val tvHdcGoalLine: TextView = view.findViewById(R.id.tvHdcGoalLine)
        val tvHdcH: TextView = view.findViewById(R.id.tvHdcH)
        val tvHdcA: TextView = view.findViewById(R.id.tvHdcA)
        val ivHdcH: ImageView = view.findViewById(R.id.ivHdcH)
        val ivHdcA: ImageView = view.findViewById(R.id.ivHdcA)
        val tvSingleHDC: TextView = view.findViewById(R.id.tvSingleHDC)

        // 胜负
        val tvMnlH: TextView = view.findViewById(R.id.tvMnlH)
        val tvMnlA: TextView = view.findViewById(R.id.tvMnlA)
        val ivMnlH: ImageView = view.findViewById(R.id.ivMnlH)
        val ivMnlA: ImageView = view.findViewById(R.id.ivMnlA)
        val tvSingleMNL: TextView = view.findViewById(R.id.tvSingleMNL)

        // 大小球
        val tvHiloGoalLine: TextView = view.findViewById(R.id.tvHiloGoalLine)
        val tvHiloH: TextView = view.findViewById(R.id.tvHiloH)
        val tvHiloA: TextView = view.findViewById(R.id.tvHiloA)
        val ivHiloH: ImageView = view.findViewById(R.id.ivHiloH)
        val ivHiloA: ImageView = view.findViewById(R.id.ivHiloA)
        val tvSingleHILO: TextView = view.findViewById(R.id.tvSingleHILO)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_basketball_match, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val match = getItem(position)

        // 深色背景，奇偶行区分
        holder.rowLayout.setBackgroundColor(if (position % 2 == 0) ROW_COLOR_EVEN else ROW_COLOR_ODD)

        // 场次号 - 拆分星期和号码
        val numStr = match.matchNumStr
        // take and drop never throw: a string shorter than two characters becomes the whole first
        // line, and the second line is left empty.
        val weekday = numStr.take(2)
        val num = numStr.drop(2)
        holder.tvMatchNum.text = "$weekday\n$num"

        // 联赛 - 用固定颜色
        val leagueColor = getLeagueColor(match.leagueAbbName)
        holder.tvLeague.text = match.leagueAbbName
        // Reuses the background drawable if it is already a GradientDrawable, so the color and
        // radius are set in place. Any other background is replaced by a new GradientDrawable.
        val leagueBg = holder.tvLeague.background as? GradientDrawable
            ?: GradientDrawable().also { holder.tvLeague.background = it }
        leagueBg.setColor(leagueColor)
        leagueBg.cornerRadius = 8f

        // 对阵
        holder.tvTeams.text = "${match.homeTeamAbbName} VS ${match.awayTeamAbbName}"

        // 时间 - 拆分日期和时间，两行显示
        val shortDate = match.matchDate.substring(5)
        holder.tvMatchTime.text = "$shortDate\n${match.matchTime}"

        // 销售状态 - 只有sellStatus=1或2时才可投注
        val isSelling = (match.sellStatus == "1" || match.sellStatus == "2")
        if (!isSelling) {
            holder.tvSellStatus.text = "停"
            holder.tvSellStatus.setTextColor(Color.parseColor("#78909C"))
        } else {
            if (match.matchStatus == "Selling") {
                holder.tvSellStatus.text = "售"
                holder.tvSellStatus.setTextColor(Color.parseColor("#66BB6A"))
            } else {
                holder.tvSellStatus.text = "待"
                holder.tvSellStatus.setTextColor(Color.parseColor("#FFA726"))
            }
        }

        // If the map is null, every change value is null, so all odds show as plain text with no
        // mark.
        val changeMap = match.oddsChangeMap

        // 让球胜负 HDC
        val hdcOdds = match.oddsList.find { it.poolCode == "HDC" }
        val hdcPool = match.poolList.find { it.poolCode == "HDC" }
        val hdcChange = changeMap?.get("HDC")
        val freqStr = hdcOdds?.goalLine ?: ""
        // Wraps the goal line in parentheses with a trailing space, so "-5.5" shows as "(-5.5) ".
        // An empty or missing line clears the text, so a recycled row does not keep the old value.
        holder.tvHdcGoalLine.text = if (freqStr.isNotEmpty()) "($freqStr) " else ""
        bindOddsValue(holder.tvHdcH, holder.ivHdcH, hdcOdds?.h, hdcChange?.h)
        bindOddsValue(holder.tvHdcA, holder.ivHdcA, hdcOdds?.a, hdcChange?.a)
        // cbtSingle == 1 表示单关
        holder.tvSingleHDC.visibility = if (hdcPool?.cbtSingle == 1) View.VISIBLE else View.GONE

        // 胜负 MNL
        val mnlOdds = match.oddsList.find { it.poolCode == "MNL" }
        val mnlPool = match.poolList.find { it.poolCode == "MNL" }
        val mnlChange = changeMap?.get("MNL")
        bindOddsValue(holder.tvMnlH, holder.ivMnlH, mnlOdds?.h, mnlChange?.h)
        bindOddsValue(holder.tvMnlA, holder.ivMnlA, mnlOdds?.a, mnlChange?.a)
        holder.tvSingleMNL.visibility = if (mnlPool?.cbtSingle == 1) View.VISIBLE else View.GONE

        // 大小球 HILO
        val hiloOdds = match.oddsList.find { it.poolCode == "HILO" }
        val hiloPool = match.poolList.find { it.poolCode == "HILO" }
        val hiloChange = changeMap?.get("HILO")
        // Same rule as the HDC goal line: missing or empty clears the text.
        val hiloFreqStr = hiloOdds?.goalLine ?: ""
        holder.tvHiloGoalLine.text = if (hiloFreqStr.isNotEmpty()) "($hiloFreqStr) " else ""
        bindOddsValue(holder.tvHiloH, holder.ivHiloH, hiloOdds?.h, hiloChange?.h)
        bindOddsValue(holder.tvHiloA, holder.ivHiloA, hiloOdds?.a, hiloChange?.a)
        holder.tvSingleHILO.visibility = if (hiloPool?.cbtSingle == 1) View.VISIBLE else View.GONE
    }

    /**
     * Sets the text, the color and the arrow visibility on every call, so a recycled view keeps
     * nothing from its last match. A null or empty value shows "--" in gray, whatever the change
     * is. A change of 1 adds " ↑" in green and -1 adds " ↓" in red; any other value, null
     * included, shows the plain value. For example, "1.85" with change -1 becomes "1.85 ↓" in red.
     */
    private fun bindOddsValue(tvValue: TextView, ivArrow: ImageView, oddsValue: String?, change: Int?) {
        if (oddsValue.isNullOrEmpty()) {
            tvValue.text = "--"
            tvValue.setTextColor(Color.parseColor("#546E7A"))
            ivArrow.visibility = View.GONE
            return
        }

        // 不使用图标，只用文字显示变化
        ivArrow.visibility = View.GONE

        when (change) {
            1 -> {
                tvValue.text = "$oddsValue ↑"
                tvValue.setTextColor(Color.parseColor("#69F0AE"))
            }
            -1 -> {
                tvValue.text = "$oddsValue ↓"
                tvValue.setTextColor(Color.parseColor("#FF5252"))
            }
            else -> {
                tvValue.text = oddsValue
                tvValue.setTextColor(Color.parseColor("#ECEFF1"))
            }
        }
    }
}

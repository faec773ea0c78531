/*
 * Shows a list of football matches as rows in a RecyclerView. ListAdapter diffs each submitted
 * list with DiffCallback. onBindViewHolder fills a recycled ViewHolder with the match number,
 * league tag, teams, date, sell status and two odds groups, and passes every odds cell to
 * bindOddsValue. League tag colours come from a per-adapter cache that fills in the order leagues
 * are first bound.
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
import com.example.zoushitu.data.FootballMatch

class FootballAdapter : ListAdapter<FootballMatch, FootballAdapter.ViewHolder>(DiffCallback()) {

    companion object {
        private val LEAGUE_COLOR_PALETTE = arrayOf(
            "#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA",
            "#00ACC1", "#D81B60", "#5E35B1", "#039BE5", "#F4511E",
            "#3949AB", "#00897B"
        )
        /**
         * Rows alternate between these by position parity, so position 3 gets ROW_COLOR_ODD.
         */
        private val ROW_COLOR_EVEN = Color.parseColor("#0F1D32")
        private val ROW_COLOR_ODD = Color.parseColor("#162844")
    }

    /**
     * Next palette slot to hand out. It advances only when a league is seen for the first time.
     */
    private var colorIndex = 0
    /**
     * League name maps to a colour for the adapter's lifetime, so a league keeps its colour across
     * rebinds and scrolling.
     */
    private val leagueColorCache = mutableMapOf<String, Int>()

    /**
     * Colours are handed out in first-bind order and wrap by modulo, so the 13th distinct league
     * reuses the first palette entry.
     */
    private fun getLeagueColor(leagueName: String): Int {
        return leagueColorCache.getOrPut(leagueName) {
            val color = Color.parseColor(LEAGUE_COLOR_PALETTE[colorIndex % LEAGUE_COLOR_PALETTE.size])
            colorIndex++
            color
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_football_match, parent, false)
        return ViewHolder(view)
    }

    /**
     * Every view is set on every bind, including colours and visibility, so a recycled holder
     * keeps nothing from its previous match.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val match = getItem(position)

        // 行背景交替色
        holder.rowLayout.setBackgroundColor(
            if (position % 2 == 0) ROW_COLOR_EVEN else ROW_COLOR_ODD
        )

        // 编号: 周二\n006
        holder.tvMatchNum.text = "${match.matchNumStr.take(2)}\n${match.matchNum}"

        // 联赛标签
        val leagueColor = getLeagueColor(match.leagueAbbName)
        holder.tvLeague.text = match.leagueAbbName
        // Reuses the background when it is already a GradientDrawable, otherwise installs a new
        // one. The colour and corner radius below then apply to whichever is in place.
        val leagueBg = holder.tvLeague.background as? GradientDrawable ?: GradientDrawable().also {
            holder.tvLeague.background = it
        }
        leagueBg.setColor(leagueColor)
        leagueBg.cornerRadius = 8f

        // 对阵
        holder.tvTeams.text = "${match.homeTeamAbbName} VS ${match.awayTeamAbbName}"

        // 比赛日期和时间: MM-DD\nHH:MM
        val datePart = match.matchDate.substring(5)
        // The date line needs matchDate to be at least five characters long, since substring(5)
        // throws on a shorter string.
        holder.tvMatchTime.text = "$datePart\n${match.matchTime}"

        // 在售状态
        if (match.sellStatus == "1") {
            holder.tvSellStatus.text = "售"
            holder.tvSellStatus.setTextColor(Color.parseColor("#66BB6A"))
        } else {
            holder.tvSellStatus.text = "停"
            holder.tvSellStatus.setTextColor(Color.parseColor("#78909C"))
        }

        // 赔率变化
        val changes = match.oddsChangeMap
        // 胜平负赔率
        val hadOdds = match.oddsList.find { it.poolCode == "HAD" }
        // A missing pool or odds entry yields null, and the cells below then show "--" and hide
        // the single badge.
        val hadPool = match.poolList.find { it.poolCode == "HAD" }
        val hadChange = changes?.get("HAD")

        bindOddsValue(holder.tvHadH, holder.ivHadH, hadOdds?.h, hadChange?.h)
        bindOddsValue(holder.tvHadD, holder.ivHadD, hadOdds?.d, hadChange?.d)
        bindOddsValue(holder.tvHadA, holder.ivHadA, hadOdds?.a, hadChange?.a)

        // The single badge shows only when cbtSingle is exactly 1. A null pool hides it.
        holder.tvSingleHAD.visibility = if (hadPool?.cbtSingle == 1) View.VISIBLE else View.GONE

        // 让球赔率
        val hhadOdds = match.oddsList.find { it.poolCode == "HHAD" }
        val hhadPool = match.poolList.find { it.poolCode == "HHAD" }
        val hhadChange = changes?.get("HHAD")

        // 让球数
        val goalLine = hhadOdds?.goalLine ?: ""
        // A goal line such as -1 is shown as "(-1) " with a trailing space. An absent line clears
        // the text.
        holder.tvGoalLine.text = if (goalLine.isNotEmpty()) "($goalLine) " else ""

        bindOddsValue(holder.tvHhadH, holder.ivHhadH, hhadOdds?.h, hhadChange?.h)
        bindOddsValue(holder.tvHhadD, holder.ivHhadD, hhadOdds?.d, hhadChange?.d)
        bindOddsValue(holder.tvHhadA, holder.ivHhadA, hhadOdds?.a, hhadChange?.a)

        holder.tvSingleHHAD.visibility = if (hhadPool?.cbtSingle == 1) View.VISIBLE else View.GONE
    }

    /**
     * Formats one odds cell. A null or empty value shows "--". A change of 1 or -1 appends an up
     * or down arrow character and a matching colour. Any other change, null included, shows the
     * plain value.
     */
    private fun bindOddsValue(tvValue: TextView, ivArrow: ImageView, oddsValue: String?, change: Int?) {
        if (oddsValue.isNullOrEmpty()) {
            tvValue.text = "--"
            tvValue.setTextColor(Color.parseColor("#ECEFF1"))
            ivArrow.visibility = View.GONE
            return
        }

        // The ImageView is hidden in every branch, since direction is shown only by the arrow
        // character in the text.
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

    /**
     * Looks up every child view once per inflated row, so binds do not repeat findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rowLayout: LinearLayout = view.findViewById(R.id.rowLayout)
        val tvMatchNum: TextView = view.findViewById(R.id.tvMatchNum)
        val tvLeague: TextView = view.findViewById(R.id.tvLeague)
        val tvTeams: TextView = view.findViewById(R.id.tvTeams)
        val tvMatchTime: TextView = view.findViewById(R.id.tvMatchTime)
        val tvSellStatus: TextView = view.findViewById(R.id.tvSellStatus)
        val tvHadH: TextView = view.findViewById(R.id.tvHadH)
        val tvHadD: TextView = view.findViewById(R.id.tvHadD)
        val tvHadA: TextView = view.findViewById(R.id.tvHadA)
        val ivHadH: ImageView = view.findViewById(R.id.ivHadH)
        val ivHadD: ImageView = view.findViewById(R.id.ivHadD)
        val ivHadA: ImageView = view.findViewById(R.id.ivHadA)
        val tvSingleHAD: TextView = view.findViewById(R.id.tvSingleHAD)
        val tvGoalLine: TextView = view.findViewById(R.id.tvGoalLine)
        val tvHhadH: TextView = view.findViewById(R.id.tvHhadH)
        val tvHhadD: TextView = view.findViewById(R.id.tvHhadD)
        val tvHhadA: TextView = view.findViewById(R.id.tvHhadA)
        val ivHhadH: ImageView = view.findViewById(R.id.ivHhadH)
        val ivHhadD: ImageView = view.findViewById(R.id.ivHhadD)
        val ivHhadA: ImageView = view.findViewById(R.id.ivHhadA)
        val tvSingleHHAD: TextView = view.findViewById(R.id.tvSingleHHAD)
    }

    /**
     * A row's identity is its matchNumStr. A row counts as unchanged when sell status, odds, pools
     * and change map are all equal. A change only in team names, league or time does not rebind
     * the row.
     */
    class DiffCallback : DiffUtil.ItemCallback<FootballMatch>() {
        override fun areItemsTheSame(oldItem: FootballMatch, newItem: FootballMatch): Boolean =
            oldItem.matchNumStr == newItem.matchNumStr

        override fun areContentsTheSame(oldItem: FootballMatch, newItem: FootballMatch): Boolean =
            oldItem.matchNumStr == newItem.matchNumStr &&
                    oldItem.sellStatus == newItem.sellStatus &&
                    oldItem.oddsList == newItem.oddsList &&
                    oldItem.poolList == newItem.poolList &&
                    oldItem.oddsChangeMap == newItem.oddsChangeMap
    }
}

/*
 * Shows tournament selections as RecyclerView rows with number, home team, optional away team,
 * sale status and odds, and loads team logos off the main thread. ListAdapter diffs submitted
 * lists through DiffCallback, and onBindViewHolder fills each recycled row. loadLogo turns a
 * picture field into a LogoRequest, which LogoLoader serves from a shared in-memory cache or
 * fetches over HTTP on a three-thread pool. The ImageView tag holds the request's cache key and
 * links binding with the background fetch: each loadLogo or clearLogo call overwrites it, and a
 * finished fetch writes its bitmap only if the tag still matches.
 */
package com.example.zoushitu.adapter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.LruCache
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
import com.example.zoushitu.data.WorldCupTournamentItem
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * showAwayTeam is fixed for the adapter's lifetime and controls both the number column weight and
 * whether an away group may appear.
 */
class WorldCupTournamentAdapter(
    private val showAwayTeam: Boolean,
) : ListAdapter<WorldCupTournamentItem, WorldCupTournamentAdapter.ViewHolder>(DiffCallback()) {

    class DiffCallback : DiffUtil.ItemCallback<WorldCupTournamentItem>() {
        override fun areItemsTheSame(oldItem: WorldCupTournamentItem, newItem: WorldCupTournamentItem): Boolean {
            // Identity is the selection number plus both team ids, so the same number with a
            // different pairing counts as a new item rather than a changed one.
            return oldItem.selectionNum == newItem.selectionNum &&
                oldItem.homeTeamId == newItem.homeTeamId &&
                oldItem.awayTeamId == newItem.awayTeamId
        }

        override fun areContentsTheSame(oldItem: WorldCupTournamentItem, newItem: WorldCupTournamentItem): Boolean {
            // Relies on the item's equals, so any difference it detects triggers a rebind of that
            // row.
            return oldItem == newItem
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rowRoot: View = view.findViewById(R.id.rowRoot)
        val tvNumber: TextView = view.findViewById(R.id.tvNumber)
        val ivHomeLogo: ImageView = view.findViewById(R.id.ivHomeLogo)
        val tvHomeTeam: TextView = view.findViewById(R.id.tvHomeTeam)
        val awayGroup: View = view.findViewById(R.id.awayGroup)
        val ivAwayLogo: ImageView = view.findViewById(R.id.ivAwayLogo)
        val tvAwayTeam: TextView = view.findViewById(R.id.tvAwayTeam)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        val tvOdds: TextView = view.findViewById(R.id.tvOdds)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_worldcup_tournament, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val rowColor = if (position % 2 == 0) "#0F1D32" else "#162844"
        holder.rowRoot.setBackgroundColor(Color.parseColor(rowColor))

        // The weight is 0.42 when away teams are allowed and 0.5 otherwise, which leaves more room
        // for the home team in single-team lists.
        val homeWeight = if (showAwayTeam) 0.42f else 0.5f
        applyNumberColumnWidth(holder, weight = homeWeight)

        // A null selection number is shown as 0.
        holder.tvNumber.text = (item.selectionNum ?: 0).toString()
        // The Chinese name wins unless it is null or blank, then the English name is used; if both
        // are missing the text is empty.
        holder.tvHomeTeam.text = item.homeTeamCnName.orEmpty().ifBlank { item.homeTeamEnName.orEmpty() }
        holder.tvAwayTeam.text = item.awayTeamCnName.orEmpty().ifBlank { item.awayTeamEnName.orEmpty() }

        val odds = item.odds.orEmpty().ifBlank { "--" }
        holder.tvOdds.text = odds

        val isEnable = item.saleStatus == 1
        // A non-blank away picture alone is enough to show the group, even with no away name.
        val showAway = showAwayTeam && (
            !item.awayTeamCnName.isNullOrBlank() ||
            !item.awayTeamEnName.isNullOrBlank() ||
            !item.awayTeamPic.isNullOrBlank()
        )
        holder.tvStatus.text = if (isEnable) "在售" else "停售"
        holder.tvStatus.setTextColor(Color.parseColor(if (isEnable) "#66BB6A" else "#90A4AE"))
        holder.awayGroup.visibility = if (showAway) View.VISIBLE else View.GONE

        loadLogo(holder.ivHomeLogo, item.homeTeamPic)
        if (showAway) {
            loadLogo(holder.ivAwayLogo, item.awayTeamPic)
        } else {
            // Clearing also resets the tag, so a pending fetch for this view's previous item
            // cannot land in the hidden view.
            clearLogo(holder.ivAwayLogo)
        }
    }

    private fun applyNumberColumnWidth(holder: ViewHolder, weight: Float) {
        // Only LinearLayout params carry a weight; any other parent type leaves the width
        // untouched.
        val params = holder.tvNumber.layoutParams as? LinearLayout.LayoutParams ?: return
        // Reassigning layoutParams requests a layout pass, so it is done only when the weight
        // actually changes.
        if (params.weight != weight) {
            params.weight = weight
            holder.tvNumber.layoutParams = params
        }
    }

    private fun loadLogo(imageView: ImageView, rawUrl: String?) {
        val request = buildLogoRequest(rawUrl) ?: run {
            clearLogo(imageView)
            return
        }
        // The tag is set before the cache check so that an older fetch still running for this view
        // sees a mismatch and drops its result.
        imageView.tag = request.cacheKey

        LogoLoader.getCached(request.cacheKey)?.let { cached ->
            imageView.setImageBitmap(cached)
            return
        }

        // The placeholder replaces whatever a recycled row showed before, until the fetch
        // completes.
        imageView.setImageResource(R.drawable.bg_worldcup_logo_slot)
        LogoLoader.load(imageView, request)
    }

    private fun clearLogo(imageView: ImageView) {
        imageView.tag = null
        imageView.setImageResource(R.drawable.bg_worldcup_logo_slot)
    }

    private fun buildLogoRequest(rawUrl: String?): LogoRequest? {
        val primary = normalizeLogoUrl(rawUrl) ?: return null
        val fallback = if (primary.startsWith("https://")) {
            primary.replaceFirst("https://", "http://")
        } else {
            null
        }
        // Scheme-less key so the https and http variants share one cache entry
        val cacheKey = primary.removePrefix("https://").removePrefix("http://")
        return LogoRequest(primary, fallback, cacheKey)
    }

    private fun normalizeLogoUrl(rawUrl: String?): String? {
        val url = rawUrl?.trim().orEmpty()
        if (url.isBlank()) return null
        return when {
            url.startsWith("//") -> "https:$url"
            url.startsWith("http://") || url.startsWith("https://") -> url
            else -> "https://$url"
        }
    }

    private data class LogoRequest(
        val primaryUrl: String,
        val fallbackUrl: String?,
        val cacheKey: String,
    )

    /**
     * A singleton, so the pool and cache are shared by every adapter instance for the life of the
     * process.
     */
    private object LogoLoader {
        private val mainHandler = Handler(Looper.getMainLooper())
        private val executor = Executors.newFixedThreadPool(3)
        /**
         * Sizes are counted in KiB, so 4096 allows about 4 MiB; a 100x100 ARGB_8888 bitmap takes
         * 40000 bytes, which counts as 39.
         */
        private val bitmapCache = object : LruCache<String, Bitmap>(4096) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }

        fun getCached(cacheKey: String): Bitmap? = bitmapCache.get(cacheKey)

        fun load(imageView: ImageView, request: LogoRequest) {
            executor.execute {
                // The fallback URL is fetched only when the primary fetch yields null and a
                // fallback exists.
                val bitmap = fetchBitmap(request.primaryUrl) ?: request.fallbackUrl?.let(::fetchBitmap)
                if (bitmap != null) {
                    // LruCache is thread-safe, so the put can run on the worker thread; a failed
                    // fetch is not cached and the next bind retries.
                    bitmapCache.put(request.cacheKey, bitmap)
                }
                // View changes must happen on the main thread, so the result is posted there.
                mainHandler.post {
                    if (imageView.tag != request.cacheKey) return@post
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap)
                    } else {
                        // On failure the placeholder is set again, in case something replaced it
                        // meanwhile.
                        imageView.setImageResource(R.drawable.bg_worldcup_logo_slot)
                    }
                }
            }
        }

        private fun fetchBitmap(url: String): Bitmap? {
            var connection: HttpURLConnection? = null
            // runCatching turns any exception, such as a malformed URL, IO error or timeout, into
            // a null result.
            return runCatching {
                val opened = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 20000
                    useCaches = true
                    doInput = true
                    instanceFollowRedirects = true
                    attachSportLogoHeaders(this)
                }
                connection = opened
                // A non-2xx status returns null without reading the body.
                if (opened.responseCode !in 200..299) return@runCatching null
                // decodeStream also returns null for data it cannot decode.
                opened.inputStream.use { BitmapFactory.decodeStream(it) }
            }.getOrNull().also {
                // The connection is kept in an outer variable so it can be disconnected after both
                // success and failure.
                connection?.disconnect()
            }
        }

        /**
         * Puts the same browser-style headers, including a fixed Origin and Referer, on every logo
         * request before it is sent.
         */
        private fun attachSportLogoHeaders(connection: HttpURLConnection) {
            connection.setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8")
            connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("Pragma", "no-cache")
            connection.setRequestProperty("Connection", "keep-alive")
            connection.setRequestProperty("Origin", "https://www.sporttery.cn")
            connection.setRequestProperty("Referer", "https://www.sporttery.cn/")
            connection.setRequestProperty("Sec-Fetch-Dest", "image")
            connection.setRequestProperty("Sec-Fetch-Mode", "no-cors")
            connection.setRequestProperty("Sec-Fetch-Site", "cross-site")
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/137.0.0.0 Safari/537.36"
            )
        }
    }
}

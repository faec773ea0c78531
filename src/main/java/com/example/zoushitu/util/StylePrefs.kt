/*
 * Stores per-lottery UI preferences in one private SharedPreferences file. Each key is built by
 * appending the lottery key to a fixed prefix, so every lottery keeps separate values. Writes go
 * through apply(), which updates memory at once and writes to disk in the background, so a read
 * right after a save sees the new value. getDisplayConfig is the only reader that repairs what it
 * loads: it clamps and whitelists each field so that a missing or unexpected value still yields a
 * usable DisplayConfig.
 */
package com.example.zoushitu.util

import android.content.Context
import android.os.Build
import android.util.Log
import com.example.zoushitu.data.DisplayConfig

object StylePrefs {
    private const val PREF_FILE = "user_style_prefs"
    private const val KEY_PREFIX = "style_pref_"
    /**
     * Shared across all lotteries, unlike the prefixed keys, so only one last-entry value exists
     * at a time.
     */
    private const val KEY_LAST_ENTRY = "last_lottery_key"

    // 保存指定彩种的样式
    fun saveStyle(context: Context, lotteryKey: String, styleId: String) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PREFIX + lotteryKey, styleId)
            .apply()
    }

    // 获取指定彩种的样式
    fun getStyle(context: Context, lotteryKey: String): String? {
        // Returns null when no style was ever saved for this lottery or it was removed by
        // clearStyle.
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .getString(KEY_PREFIX + lotteryKey, null)
    }

    // 保存指定lotteryKey为最后进入的彩种
    fun saveLastEntry(context: Context, lotteryKey: String) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_ENTRY, lotteryKey)
            .apply()
    }

    // 获取上次进入的彩种
    fun getLastEntry(context: Context): String? {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .getString(KEY_LAST_ENTRY, null)
    }

    /**
     * Each display key is its prefix followed by the lottery key; for example, D_ROWS with lottery
     * key ssq gives display_displayRows_ssq.
     */
    private const val D_RECOMMEND    = "display_showRecommend_"
    private const val D_MISS         = "display_showMissCount_"
    private const val D_SCREEN       = "display_screenMode_"
    private const val D_ROWS         = "display_displayRows_"
    private const val D_TITLE        = "display_titleStyle_"
    private const val D_ROTATION     = "display_rotationMode_"

    fun saveDisplayConfig(
        context: Context,
        lotteryKey: String,
        config: DisplayConfig
    ) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(D_RECOMMEND  + lotteryKey, config.showRecommend)
            .putBoolean(D_MISS       + lotteryKey, config.showMissCount)
            .putString( D_SCREEN     + lotteryKey, config.screenMode)
            .putInt(    D_ROWS       + lotteryKey, config.displayRows)
            .putString( D_TITLE      + lotteryKey, config.titleStyle)
            .putString( D_ROTATION   + lotteryKey, config.rotationMode)
            .apply()
        Log.d("旋转写入--", config.rotationMode)
    }

    fun getDisplayConfig(
        context: Context,
        lotteryKey: String
    ): DisplayConfig {
        val p = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        // Stored row counts are clamped to 0..50, so a stored 80 reads back as 50 and a negative
        // value as 0. The default is also 0 when nothing is stored.
        val rawRows = p.getInt(D_ROWS + lotteryKey, 0).coerceIn(0, 50)
        // On API level 19 and below the row count is always forced to 0, whatever was saved.
        val validRows = if (Build.VERSION.SDK_INT <= 19) 0 else rawRows
        val recommend = p.getBoolean(D_RECOMMEND + lotteryKey, true)
        val miss      = p.getBoolean(D_MISS      + lotteryKey, false)
        // A missing or unlisted string fails the takeIf check and becomes null, then falls back to
        // the default, so a stored "quarter" reads back as "full"; title and rotation follow the
        // same pattern.
        val screen    = p.getString( D_SCREEN    + lotteryKey, "full")
            .takeIf { it in setOf("full", "half") } ?: "full"
        val title     = p.getString( D_TITLE     + lotteryKey, "default")
            .takeIf { it in setOf("default", "fancy", "none") } ?: "default"
        val rotation  = p.getString( D_ROTATION  + lotteryKey, "clockwise")
            .takeIf { it in setOf("clockwise", "counterclockwise", "none") } ?: "clockwise"

        // Arguments are positional, so their order has to match DisplayConfig's constructor.
        return DisplayConfig(recommend, miss, screen, validRows, title, rotation)
    }

    /**
     * Removes only the style key; this lottery's display settings and the shared last-entry value
     * stay in place.
     */
    fun clearStyle(context: Context, lotteryKey: String) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PREFIX + lotteryKey)
            .apply()
    }
}

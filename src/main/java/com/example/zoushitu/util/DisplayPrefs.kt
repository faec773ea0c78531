/*
 * Stores display settings for each lottery in its own private SharedPreferences file named from
 * the lottery key, writes them with save, reads them back through StylePrefs and wipes them with
 * reset.
 */
package com.example.zoushitu.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.zoushitu.data.DisplayConfig

object DisplayPrefs {
    private const val K_SHOW_RECOMMEND="showRecommend"; private const val K_SHOW_MISS="showMissCount"
    private const val K_SCREEN_MODE="screenMode"
    private const val K_DISPLAY_ROWS = "displayRows"
    private const val K_TITLE_STYLE = "titleStyle"
    private const val D_ROTATION = "display_rotationMode_"

    /**
     * One file per lottery key, so settings for different lotteries never share keys.
     */
    private fun prefs(context: Context, lotteryKey:String): SharedPreferences = context.getSharedPreferences("display_cfg_$lotteryKey",Context.MODE_PRIVATE)

    fun save(context: Context, lotteryKey:String, config: DisplayConfig){
        // apply() commits asynchronously, so a load right after save may run before the write
        // reaches disk.
        prefs(context, lotteryKey).edit()
            .putBoolean(K_SHOW_RECOMMEND, config.showRecommend)
            .putBoolean(K_SHOW_MISS, config.showMissCount)
            .putString(K_SCREEN_MODE, config.screenMode)
            .putInt(K_DISPLAY_ROWS, config.displayRows)
            .putString(K_TITLE_STYLE, config.titleStyle)
            .putString(K_TITLE_STYLE, config.titleStyle)
            .putString("$D_ROTATION${lotteryKey}", config.rotationMode)
            .apply()
        Log.d("save()旋转写入--",config.rotationMode)
        
    }

    /**
     * Values come from StylePrefs.getDisplayConfig, not from this object's keys.
     */
    fun load(context: Context, lotteryKey:String):DisplayConfig{
        return StylePrefs.getDisplayConfig(context, lotteryKey)
    }

    fun reset(context: Context, lotteryKey: String) {
        // clear() drops every key in this lottery's file, including the rotation entry, and leaves
        // other lotteries' files untouched.
        prefs(context, lotteryKey).edit().clear().apply()
    }
}

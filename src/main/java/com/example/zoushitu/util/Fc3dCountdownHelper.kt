/*
 * Shows a live countdown to the next 20:30 in the device's default time zone. start first calls
 * stop to clear any earlier loop, then posts a runnable on the main-looper handler. The runnable
 * writes buildCountdownText into the view and reposts itself every second until stop removes it.
 */
package com.example.zoushitu.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import java.util.Calendar

/**
 * 计算到福彩3D 20:30 停售时间的剩余时间。
 */
object Fc3dCountdownHelper {

    private const val STOP_HOUR = 20
    private const val STOP_MINUTE = 30

    private var runnable: Runnable? = null
    internal val handler = Handler(Looper.getMainLooper())

    /** 启动实时倒计时 */
    fun start(context: Context, textView: TextView) {
        stop()
        runnable = object : Runnable {
            override fun run() {
                textView.text = buildCountdownText()
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(runnable!!)
    }

    /** 停止倒计时 */
    fun stop() {
        runnable?.let { handler.removeCallbacks(it) }
        runnable = null
    }

    /**
     * If 20:30 is now or has passed, the target moves to tomorrow. For example, at 21:00 the gap
     * is 23 h 30 min, shown as 23时30分00秒. Any exception yields the placeholder text.
     */
    internal fun buildCountdownText(): String {
        return try {
            val now = Calendar.getInstance()
            val stopTime = now.clone() as Calendar
            stopTime.set(Calendar.HOUR_OF_DAY, STOP_HOUR)
            stopTime.set(Calendar.MINUTE, STOP_MINUTE)
            stopTime.set(Calendar.SECOND, 0)
            stopTime.set(Calendar.MILLISECOND, 0)

            if (now.timeInMillis >= stopTime.timeInMillis) {
                stopTime.add(Calendar.DAY_OF_YEAR, 1)
            }

            val diff = stopTime.timeInMillis - now.timeInMillis
            // Hours wrap at 24 because whole days are reported separately.
            val hours = (diff / 3600000) % 24
            val minutes = (diff / 60000) % 60
            val seconds = (diff / 1000) % 60
            val days = diff / 86400000

            if (days > 0) {
                String.format("离停售还剩：%d天%02d时%02d分%02d秒", days, hours, minutes, seconds)
            } else {
                String.format("离停售还剩：%02d时%02d分%02d秒", hours, minutes, seconds)
            }
        } catch (e: Exception) {
            "离停售还剩：--"
        }
    }
}

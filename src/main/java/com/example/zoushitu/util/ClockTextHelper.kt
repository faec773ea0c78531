package com.example.zoushitu.util

import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ClockTextHelper {

    /**
     * 启动底部日期时间刷新协程
     * @param owner LifecycleOwner (Activity/Fragment)
     * @param tvDate 要刷新的 TextView
     * @param pattern 时间格式，默认 "M月d日 E H:mm"
     * @param intervalMs 刷新间隔，默认 1000ms
     */
    fun start(
        owner: LifecycleOwner,
        tvDate: TextView,
        pattern: String = "M月d日 E H:mm",
        intervalMs: Long = 1000L
    ) : Job {
        // Built once per start call. It is only touched inside this coroutine, so it is never
        // shared across threads.
        val fmt = SimpleDateFormat(pattern, Locale.CHINA)
        return owner.lifecycleScope.launch {
            // Stops when the Job is cancelled or the owner's lifecycleScope ends. The first update
            // happens right away, and each later one comes intervalMs after the last.
            while (isActive) {
                tvDate.text = fmt.format(Calendar.getInstance().time)
                delay(intervalMs)
            }
        }
    }
}

/*
 * Shows a live countdown to the next lottery sales cutoff, drawn as a single line of text on a
 * TextureView. A timer thread recomputes the text and colour about once a second in Shanghai time.
 * It hands them to a separate render thread through volatile fields, and the render thread draws
 * only while the surface is available. startCountdown begins the ticking and stops it when the
 * owner reaches onDestroy. destroy also quits both threads, after which the view cannot tick
 * again.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.TextureView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class CountdownTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextureView(context, attrs), TextureView.SurfaceTextureListener {

    /**
     * Both are daemon threads, so they do not keep the process alive; each starts at construction
     * and is stopped only by destroy.
     */
    private val timerThread   = HandlerThread("cntdwn-timer").apply { isDaemon = true; start() }
    private val timerHandler  = Handler(timerThread.looper)

    private val renderThread  = HandlerThread("cntdwn-render").apply { isDaemon = true; start() }
    private val renderHandler = Handler(renderThread.looper)

    @Volatile private var surfaceReady = false
    @Volatile private var surfaceW      = 0
    @Volatile private var surfaceH      = 0

    /**
     * Placeholder text, shown until the first timer tick replaces it.
     */
    @Volatile private var currentText  = "还剩--时--分--秒停止销售"
    @Volatile private var currentColor = 0xFF696969.toInt()

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface  = Typeface.DEFAULT
        textAlign = Paint.Align.LEFT
    }

    private var timerRunnable: Runnable? = null

    companion object {
        /**
         * Calendar numbers Sunday as 1, so these are Monday, Wednesday and Saturday.
         */
        private val DRAW_DAYS         = setOf(2, 4, 7)
        private const val STOP_HOUR   = 21
        private const val STOP_MINUTE = 0
        private const val DRAW_END_MINUTE = 30

        private val TZ: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }

    init {
        // Opaque means the view must cover every pixel itself, which drawFrame does by filling
        // with white before drawing the text.
        isOpaque = true
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        st.setDefaultBufferSize(w, h)
        surfaceW = w; surfaceH = h
        surfaceReady = true
        scheduleRender()
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        st.setDefaultBufferSize(w, h)
        surfaceW = w; surfaceH = h
        scheduleRender()
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        surfaceReady = false
        renderHandler.removeCallbacksAndMessages(null)
        // Returning true lets the view release the SurfaceTexture; pending renders were already
        // cleared, so none of them draws into it.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    fun startCountdown(owner: LifecycleOwner) {
        // Cancels any earlier tick chain first, so calling this twice does not leave two loops
        // updating the text.
        stopCountdown()
        val r = buildTimerRunnable()
        timerRunnable = r
        timerHandler.post(r)
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                stopCountdown()
                owner.lifecycle.removeObserver(this)
            }
        })
    }

    fun stopCountdown() {
        timerRunnable?.let { timerHandler.removeCallbacks(it) }
        timerRunnable = null
        renderHandler.removeCallbacksAndMessages(null)
    }

    fun destroy() {
        stopCountdown()
        surfaceReady = false
        // quitSafely lets already-due messages finish. After that the loopers accept no more
        // posts, so a later startCountdown cannot resume the countdown.
        timerThread.quitSafely()
        renderThread.quitSafely()
    }

    private fun buildTimerRunnable(): Runnable = object : Runnable {
        override fun run() {
            val now    = Calendar.getInstance(TZ)
            val isDraw = DRAW_DAYS.contains(now.get(Calendar.DAY_OF_WEEK))
            val stop   = Calendar.getInstance(TZ).apply {
                set(Calendar.HOUR_OF_DAY, STOP_HOUR)
                set(Calendar.MINUTE,      STOP_MINUTE)
                set(Calendar.SECOND,      0)
                set(Calendar.MILLISECOND, 0)
            }
            val drawEnd = (stop.clone() as Calendar).apply {
                add(Calendar.MINUTE, DRAW_END_MINUTE)
            }
            // 开奖日停售后到开奖结束之间显示已停售
            if (isDraw && now.after(stop) && now.before(drawEnd)) {
                // Example: on a Monday at 21:10 the time is after the 21:00 cutoff and before
                // 21:30, so this red message replaces the countdown.
                currentText  = "本期已停止销售"
                currentColor = 0xFFFF5252.toInt()
            } else {
                // Example: Monday 20:15:30 leaves 2670 seconds, shown as 00时44分30秒 in red because
                // it is under an hour. Monday 21:45 targets Wednesday 21:00, 47 hours 15 minutes
                // away, shown in grey.
                val total = getStopSaleRemainMillis() / 1000L
                currentText  = String.format(
                    Locale.CHINA, "还剩%02d时%02d分%02d秒停止销售",
                    total / 3600L, (total % 3600L) / 60L, total % 60L
                )
                currentColor = if (total / 3600L < 1L) 0xFFFF5252.toInt() else 0xFF696969.toInt()
            }
            scheduleRender()
            // Reposts itself for the next whole second, so the chain keeps ticking until
            // stopCountdown removes it.
            timerHandler.postDelayed(this, nextSecondDelay())
        }
    }


    private fun getStopSaleRemainMillis(): Long {
        val now  = Calendar.getInstance(TZ)
        val next = Calendar.getInstance(TZ)
        // Scans today and the next seven days. Draw days are at most three days apart, so a
        // positive difference is always found and 0 is only a fallback.
        repeat(8) {
            if (DRAW_DAYS.contains(next.get(Calendar.DAY_OF_WEEK))) {
                val stop = (next.clone() as Calendar).apply {
                    set(Calendar.HOUR_OF_DAY, STOP_HOUR)
                    set(Calendar.MINUTE,      STOP_MINUTE)
                    set(Calendar.SECOND,      0)
                    set(Calendar.MILLISECOND, 0)
                }
                val diff = stop.timeInMillis - now.timeInMillis
                if (diff > 0L) return diff
            }
            // next keeps the current time of day, and only the cloned stop is set to 21:00, so a
            // cutoff already passed today gives a negative diff and the scan moves on.
            next.add(Calendar.DAY_OF_MONTH, 1)
        }
        return 0L
    }

    private fun nextSecondDelay(): Long =
        (1000L - System.currentTimeMillis() % 1000L).coerceAtLeast(50L)

    private fun scheduleRender() {
        if (!surfaceReady) return
        // Drops any render still queued, so a burst of updates results in one draw of the newest
        // text.
        renderHandler.removeCallbacksAndMessages(null)
        renderHandler.post { doRender() }
    }

    private fun doRender() {
        if (!surfaceReady) return
        val w = surfaceW.toFloat()
        val h = surfaceH.toFloat()
        if (w <= 0f || h <= 0f) return

        var canvas: Canvas? = null
        try {
            // lockCanvas returns null when the surface cannot be drawn; in that case the frame is
            // skipped.
            canvas = lockCanvas()
            if (canvas == null) return
            drawFrame(canvas, w, h)
        } catch (_: Exception) {
        } finally {
            if (canvas != null) {
                // Unlocking happens in finally, so an exception in drawFrame still gives the
                // canvas back.
                try { unlockCanvasAndPost(canvas) } catch (_: Exception) {}
            }
        }
    }

    private fun drawFrame(canvas: Canvas, w: Float, h: Float) {
        canvas.drawColor(Color.WHITE)
        // Text size follows the height: a 40-pixel-high view gets 20.8-pixel text, placed 1.5% of
        // the width in from the left.
        textPaint.textSize = h * 0.52f
        textPaint.color    = currentColor
        val fm    = textPaint.fontMetrics
        val textY = ((h - fm.ascent - fm.descent) / 2f) - fm.ascent
        val textX = w * 0.015f
        canvas.drawText(currentText, textX, textY, textPaint)
    }
}

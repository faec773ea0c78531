/*
 * Shared base for the lottery screens. onCreate loads the DisplayConfig for lotteryKey, and
 * subclasses read it when they build their views. A replaceable clock coroutine is cancelled
 * whenever another one is set, and again on destroy. setupQrOverlay places a hidden code image in
 * the bottom-end corner, starts a session and shows the bitmap once it is ready. A config received
 * from a scan is saved to StylePrefs, the chosen screen is launched and this one finishes.
 * resolveMaxDataRows turns the available height into a data-row count.
 */
package com.example.zoushitu

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.example.zoushitu.config.StyleConfig
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.util.CrashReporter
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.QrConfigManager
import com.example.zoushitu.util.StylePrefs
import kotlinx.coroutines.Job

/**
 * 走势图页面基类：显示配置、标题时钟、行数计算与扫码配置二维码浮层。
 *
 * The licence check, the data loading and the drawing stay in each screen.
 */
abstract class BaseLotteryActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "BaseLotteryActivity"
        private const val QR_SIZE_DP = 120
        private const val QR_MARGIN_DP = 8
    }

    /** 彩种标识，与 StyleConfig 的 key 相同 */
    abstract val lotteryKey: String

    /** 当前彩种的显示配置，onCreate 中读取 */
    @get:JvmName("displayConfigValue")
    @set:JvmName("displayConfigValue")
    lateinit var displayConfig: DisplayConfig

    /**
     * The property accessors are renamed to displayConfigValue on the JVM, so these explicit
     * getDisplayConfig and setDisplayConfig functions do not clash with them.
     */
    fun getDisplayConfig(): DisplayConfig = displayConfig

    fun setDisplayConfig(config: DisplayConfig) {
        displayConfig = config
    }

    /** 标题栏时钟协程；换新的时旧的取消 */
    @get:JvmName("clockJobValue")
    @set:JvmName("clockJobValue")
    protected var clockJob: Job? = null
        set(value) {
            // The identity check means reassigning the same job leaves it running. Any different
            // value, including null, cancels the previous job first.
            if (field !== value) field?.cancel()
            field = value
        }

    /**
     * This uses the same JvmName arrangement as displayConfig, so this setter and the property
     * setter coexist.
     */
    protected fun setClockJob(job: Job?) {
        clockJob = job
    }

    private var qrView: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs right after super.onCreate, so a subclass that calls super first can read
        // displayConfig. Reading it before this point throws, because it is lateinit.
        displayConfig = DisplayPrefs.load(this, lotteryKey)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Assigning null goes through the custom setter, which cancels the running clock.
        clockJob = null
    }

    /**
     * 数据行数：配置了行数就用配置，否则按最小行高铺满可用高度（扣除非开奖行），最多 maxDisplayRows。
     * The result may be 0 or less; callers keep at least one row.
     */
    protected fun resolveMaxDataRows(
        displayRows: Int,
        availableH: Int,
        minRowHeightPx: Int,
        headerRows: Int,
        maxDisplayRows: Int
    ): Int {
        // A configured count is returned as it is, without the maxDisplayRows cap.
        if (displayRows > 0) return displayRows
        // A non-positive row height would divide by zero, so the cap is returned instead.
        if (minRowHeightPx <= 0) return maxDisplayRows
        // Example: availableH 804, minRowHeightPx 52, headerRows 4 and cap 40 give min(15 - 4, 40)
        // = 11.
        return minOf(availableH / minRowHeightPx - headerRows, maxDisplayRows)
    }

    /**
     * 悬浮配置二维码：手机扫码选择彩种、样式与显示配置，应用后保存并进入所选页面。
     * Called by every screen right after setContentView.
     */
    protected fun setupQrOverlay() {
        val density = resources.displayMetrics.density
        // At density 2, 120 dp is 240 px and the margin is 16 px.
        val size = (QR_SIZE_DP * density).toInt()
        val margin = (QR_MARGIN_DP * density).toInt()
        // The image and its overlay are neither clickable nor focusable, so touches and focus
        // reach the screen beneath.
        val image = ImageView(this).apply {
            visibility = View.GONE
            isClickable = false
            isFocusable = false
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val overlay = FrameLayout(this).apply {
            isClickable = false
            isFocusable = false
            addView(image, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END).apply {
                setMargins(margin, margin, margin, margin)
            })
        }
        // addContentView layers the full-size overlay above the layout already set, which is why
        // this must follow setContentView.
        addContentView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        qrView = image
        startQrSession()
    }

    private fun startQrSession() {
        // onReady turns the bitmap into the visible code. onError hides the code again and only
        // logs, so the screen carries on without it.
        QrConfigManager.start(
            context = this,
            owner = this,
            deviceCode = DeviceUtil.getDeviceCode(this),
            onReady = { bitmap, _, _ ->
                qrView?.setImageBitmap(bitmap)
                qrView?.visibility = View.VISIBLE
            },
            onConfig = { key, styleId, display -> applyRemoteConfig(key, styleId, display) },
            // 二维码过期：重新申请，屏幕无人值守时也保持可扫
            onExpired = { if (!isFinishing && !isDestroyed) startQrSession() },
            onError = { message ->
                Log.w(TAG, "二维码配置不可用: $message")
                qrView?.visibility = View.GONE
            }
        )
    }

    private fun applyRemoteConfig(key: String, styleId: String, display: DisplayConfig) {
        // An unknown key stops here, before any preference is written or any screen is launched.
        val config = StyleConfig.get(key)
        if (config == null) {
            Log.w(TAG, "扫码配置的彩种不存在，忽略: $key")
            return
        }
        // 样式已不存在时回退默认样式，与启动页一致
        val item = config.styles.find { it.styleId == styleId } ?: config.defaultStyle
        StylePrefs.saveStyle(this, key, styleId)
        StylePrefs.saveDisplayConfig(this, key, display)
        StylePrefs.saveLastEntry(this, key)
        Log.d(TAG, "扫码配置已保存: $key / $styleId / $display → ${item.activity.simpleName}")
        CrashReporter.markPendingLaunch(key, item.activity.simpleName, item.styleId)
        // All three preferences are written before the new screen starts. finish then removes this
        // screen, so it does not stay behind the launched one.
        startActivity(Intent(this, item.activity))
        finish()
    }
}

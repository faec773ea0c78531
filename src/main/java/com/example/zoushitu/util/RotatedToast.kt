/*
 * Shows a message in a full-screen translucent dialog whose content box is rotated 90° clockwise,
 * then dismisses it after 2 or 3.5 seconds. Only one such dialog is tracked at a time, and each
 * new call first dismisses the previous one. The window takes neither focus nor touches, so input
 * goes to whatever lies beneath. Any exception raised while building or dismissing is printed and
 * swallowed.
 */
package com.example.zoushitu.util

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

object RotatedToast {

    /**
     * Holds the most recently shown dialog. Its timer clears it only if no newer dialog has
     * replaced it.
     */
    private var currentDialog: Dialog? = null

    fun showShort(context: Context, message: String) {
        show(context, message, 2000)
    }

    fun showLong(context: Context, message: String) {
        show(context, message, 3500)
    }

    private fun show(context: Context, message: String, duration: Long) {
        try {
            currentDialog?.dismiss()

            val metrics = context.resources.displayMetrics
            val screenHeight = metrics.heightPixels

            // 创建一个全屏 Dialog
            val dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            // 使用 FrameLayout 作为根容器，方便居中
            val container = FrameLayout(context)

            // 创建内容容器
            val contentLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER

                val bg = GradientDrawable().apply {
                    setColor(Color.parseColor("#E6000000"))
                    cornerRadius = dpToPx(context, 16f)
                }
                background = bg

                val padding = dpToPx(context, 30f).toInt()
                setPadding(padding, padding, padding, padding)

                // The box is sized from screen height because after the 90° rotation its width
                // runs along the screen's vertical axis.
                val width = (screenHeight * 0.7f).toInt()
                layoutParams = FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                }
            }

            // 创建文本
            val tv = TextView(context).apply {
                text = message
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                // Adds 10 dp of extra spacing between lines on top of the normal line height.
                setLineSpacing(dpToPx(context, 10f), 1.0f)

                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            contentLayout.addView(tv)
            container.addView(contentLayout)

            // 关键：将内容容器顺时针旋转90度
            contentLayout.rotation = 90f

            dialog.setContentView(container)

            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The window fills the screen, so the FrameLayout can centre the rotated box in
                // the whole display.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                window.setGravity(Gravity.CENTER)
                // NOT_FOCUSABLE and NOT_TOUCHABLE let key and touch input reach the window
                // underneath while the message shows.
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            }

            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            currentDialog = dialog

            // The delay runs on the main looper. This dialog is always dismissed, but
            // currentDialog is cleared only if it still points to this dialog, so a newer dialog's
            // reference is kept.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    dialog.dismiss()
                    if (currentDialog == dialog) {
                        currentDialog = null
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, duration)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun dpToPx(context: Context, dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        )
    }
}

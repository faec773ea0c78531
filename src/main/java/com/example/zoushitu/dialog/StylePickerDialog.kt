/*
 * Builds the picker's whole view tree in code when the dialog is created: a title row, then one
 * focusable row per style inside a scroll view, with the window fixed at 480dp wide. The saved
 * style, read through StylePrefs, only decides which row takes focus first. Choosing a row
 * dismisses the dialog and hands that row's StyleItem to the callback.
 */
package com.example.zoushitu.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.example.zoushitu.R
import com.example.zoushitu.config.StyleConfig
import com.example.zoushitu.util.StylePrefs

/**
 * 样式选择弹窗：列出彩种的全部样式（名称 + 描述），遥控器上下选择、确认进入。
 * 焦点先落在上次保存的样式（没有则默认样式）；选中后关闭弹窗并回调，返回键取消。
 */
class StylePickerDialog(
    context: Context,
    private val config: StyleConfig.LotteryConfig,
    private val onStyleSelected: (StyleConfig.StyleItem) -> Unit
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView below, because requesting a window feature after content
        // is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val density = context.resources.displayMetrics.density
        // Spacing scales with screen density: at density 2.0, pad is 24px and rows are separated
        // by pad / 2 = 12px.
        val pad = (12 * density).toInt()

        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0D1B2A"))
            setPadding(pad, pad, pad, pad)
        }
        list.addView(TextView(context).apply {
            text = "${config.icon} ${config.name}"
            textSize = 24f
            setTextColor(Color.parseColor("#FFD54F"))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, pad)
        })

        val savedId = StylePrefs.getStyle(context, config.key) ?: config.defaultStyle.styleId
        var firstFocus: TextView? = null
        for (item in config.styles) {
            val row = TextView(context).apply {
                text = if (item.desc.isBlank()) item.styleName else "${item.styleName}\n${item.desc}"
                textSize = 20f
                setTextColor(Color.WHITE)
                setBackgroundResource(R.drawable.main_card_bg)
                setPadding(pad, pad, pad, pad)
                isFocusable = true
                isClickable = true
                setOnClickListener {
                    dismiss()
                    onStyleSelected(item)
                }
            }
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = pad / 2
            })
            // The first row is the fallback, and a row whose styleId equals savedId replaces it.
            // With styles A, B and C and B saved, B gets focus; if the saved id matches none, A
            // does; with no styles, nothing is focused.
            if (firstFocus == null || item.styleId == savedId) firstFocus = row
        }

        setContentView(ScrollView(context).apply { addView(list) })
        window?.setLayout((480 * density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Posted so the request runs after the content is attached and laid out.
        firstFocus?.post { firstFocus?.requestFocus() }
    }
}

/*
 * Gets and sets a View's foreground drawable by reflection, and only on API 23 or newer. On older
 * versions the getter returns null and writes are ignored. A failed method lookup or call likewise
 * yields null or is silently dropped.
 */
package com.example.zoushitu.compat

import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import java.lang.reflect.Method
import kotlin.LazyThreadSafetyMode

/**
 * Looked up once on first use without locking, and a missing method stays cached as null.
 */
private val getForegroundMethod: Method? by lazy(LazyThreadSafetyMode.NONE) {
    runCatching { View::class.java.getMethod("getForeground") }.getOrNull()
}

private val setForegroundMethod: Method? by lazy(LazyThreadSafetyMode.NONE) {
    runCatching { View::class.java.getMethod("setForeground", Drawable::class.java) }.getOrNull()
}

var View.safeForeground: Drawable?
    get() {
        if (Build.VERSION.SDK_INT < 23) {
            return null
        }
        return runCatching { getForegroundMethod?.invoke(this) as? Drawable }.getOrNull()
    }
    set(value) {
        if (Build.VERSION.SDK_INT < 23) return
        runCatching { setForegroundMethod?.invoke(this, value) }
    }

/** Callers write view.setSafeForeground(d) and setSafeForeground(view, d); both set safeForeground. */
val setSafeForeground: View.(Drawable?) -> Unit = { safeForeground = it }

/*
 * Installs multidex while the base context is attached, then starts crash reporting in onCreate
 * and records a breadcrumb mark at each startup stage. A failed multidex install or a failed
 * reporter init is caught and reported through CrashReporter instead of aborting startup.
 * bootstrapInit runs before every bootstrapMark call, so marks can be written before the full init
 * has happened.
 */
package com.example.zoushitu

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.example.zoushitu.util.CrashReporter

class App : MultiDexApplication() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // runCatching keeps a multidex failure from ending attach; the mark carries the
        // exception's simple class name.
        runCatching { MultiDex.install(this) }
            .onFailure {
                CrashReporter.bootstrapInit(this)
                CrashReporter.bootstrapMark(
                    this,
                    "app:attachBaseContext:multidexFailed:" + it.javaClass.simpleName
                )
            }
    }

    override fun onCreate() {
        // The bootstrap marks come before super.onCreate, so a failure during the framework's own
        // setup still leaves a recorded mark.
        CrashReporter.bootstrapInit(this)
        CrashReporter.bootstrapMark(this, "app:onCreate:enter")
        super.onCreate()
        runCatching {
            CrashReporter.bootstrapMark(this, "app:onCreate:afterSuper")
            CrashReporter.init(this)
            CrashReporter.recordAction("app:onCreate:afterInit")
        }.onFailure {
            CrashReporter.reportHandledThrowable(
                "App.onCreate",
                it,
                mapOf("stage" to "application_init")
            )
            CrashReporter.recordAction("app:onCreate:initFailed:${it.javaClass.simpleName}")
        }
    }
}

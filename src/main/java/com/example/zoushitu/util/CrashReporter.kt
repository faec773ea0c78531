/*
 * Collects crash reports and breadcrumbs for the app and posts them as JSON to a crash endpoint.
 * The uncaught-exception handler, handled-throwable reports and leftover probes all write one
 * pending report file in internal storage, copied to external storage where possible. That file is
 * deleted only after the server accepts it, so a failed upload is retried on a later call or
 * launch. Launch and activity-stage probes are written before a screen is shown and cleared once
 * it is reached; a probe still present at the next init becomes a non-fatal report. Action history
 * kept in SharedPreferences is attached to every payload, and appContext must be set by init or
 * bootstrapInit first.
 */
package com.example.zoushitu.util

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

object CrashReporter {

    private const val TAG = "CrashReporter"
    private const val PREF_NAME = "crash_reporter_prefs"
    private const val KEY_LAST_ACTION = "last_action"
    private const val KEY_CURRENT_ACTIVITY = "current_activity"
    private const val KEY_ACTION_HISTORY = "action_history"
    /**
     * These four keys also serve as the JSON field names in the launch probe file, so the file and
     * the prefs copy share one layout.
     */
    private const val KEY_PENDING_LAUNCH_LOTTERY = "pending_launch_lottery"
    private const val KEY_PENDING_LAUNCH_ACTIVITY = "pending_launch_activity"
    private const val KEY_PENDING_LAUNCH_STYLE_ID = "pending_launch_style_id"
    private const val KEY_PENDING_LAUNCH_AT = "pending_launch_at"
    /**
     * Upper bound on lines kept in the action history; older lines are dropped from the front.
     */
    private const val MAX_ACTION_HISTORY = 30

    /**
     * Single slot for an unsent report: every persist overwrites it, so at most one report waits
     * for upload at a time.
     */
    private const val PENDING_FILE_NAME = "pending_crash.json"
    private const val LAUNCH_PROBE_FILE_NAME = "pending_launch_probe.json"
    private const val ACTIVITY_STAGE_PROBE_FILE_NAME = "activity_stage_probe.json"
    private const val EXTERNAL_CRASH_DIR_NAME = "zoushitu-crash"

    /**
     * Volatile so the unlocked fast-path check in init sees the write made inside the synchronized
     * block.
     */
    @Volatile
    private var initialized = false

    @Volatile
    private var crashHandlerInstalled = false

    /**
     * Set by init or bootstrapInit. Public entry points check isInitialized and return quietly;
     * private helpers such as prefs() and pendingFile() throw if it is unset.
     */
    private lateinit var appContext: Context

    /**
     * Built on first upload. These timeouts bound each phase of the synchronous uploads that run
     * inside init and inside the crash handler.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Best-effort early init: stores the application context if not yet set
     * and installs the crash handler.
     */
    fun bootstrapInit(context: Context) {
        // Keeps an already-set context. It does not set initialized, so a later init still reports
        // stale probes and registers lifecycle callbacks.
        try {
            if (!this::appContext.isInitialized) {
                appContext = context.applicationContext
            }
            ensureCrashHandlerInstalled()
        } catch (t: Throwable) {
            Log.e(TAG, "bootstrapInit failed", t)
        }
    }

    /**
     * Lets a caller record an action before init has run, since bootstrapInit sets appContext and
     * recordAction then no longer returns early.
     */
    fun bootstrapMark(context: Context, action: String) {
        try {
            bootstrapInit(context)
            recordAction(action)
        } catch (t: Throwable) {
            Log.e(TAG, "bootstrapMark failed: $action", t)
        }
    }

    private fun crashEndpointUrl(): String {
        return NetworkEndpointConfig.crashReportUrl()
    }

    /**
     * Order matters. The handler is installed first so failures in later steps are still caught.
     * The stage probe is checked before the launch probe, and each returns early while a report is
     * pending. So if the stage-probe upload fails, the launch probe waits for a later launch. Each
     * step has its own try so one failure does not skip the rest.
     */
    fun init(application: Application) {
        // Lock-free fast path; the second check inside the lock handles two callers racing.
        if (initialized) return

        synchronized(this) {
            if (initialized) return

            appContext = application.applicationContext

            ensureCrashHandlerInstalled()

            try {
                reportStaleActivityStageProbeIfAny(uploadSynchronously = true)
            } catch (t: Throwable) {
                Log.e(TAG, "reportStaleActivityStageProbeIfAny failed", t)
            }
            try {
                reportStalePendingLaunchIfAny(uploadSynchronously = true)
            } catch (t: Throwable) {
                Log.e(TAG, "reportStalePendingLaunchIfAny failed", t)
            }

            try {
                // Sends a report left by a previous run, for example one written by the crash
                // handler just before the process died.
                uploadPendingCrashSync()
            } catch (t: Throwable) {
                Log.e(TAG, "uploadPendingCrashSync failed", t)
            }

            try {
                registerLifecycleCallbacks(application)
            } catch (t: Throwable) {
                Log.e(TAG, "registerLifecycleCallbacks failed", t)
            }

            try {
                // A second try on a background thread; if the synchronous upload succeeded the
                // file is gone and this returns at once.
                uploadPendingCrashAsync()
            } catch (t: Throwable) {
                Log.e(TAG, "uploadPendingCrashAsync failed", t)
            }

            initialized = true
        }
    }

    /**
     * Appends "timestamp | action" and keeps the newest lines. With 30 lines stored, a new one
     * makes 31 and takeLast drops the oldest. Blank lines are filtered, so an empty history yields
     * just the new line. An action containing a newline is split into separate lines on the next
     * call.
     */
    fun recordAction(action: String) {
        if (!this::appContext.isInitialized) return
        val ts = isoNow()
        val line = "$ts | $action"

        val prefs = prefs()
        val oldHistory = prefs.getString(KEY_ACTION_HISTORY, "") ?: ""
        val newHistory = (oldHistory.lineSequence() + sequenceOf(line))
            .filter { it.isNotBlank() }
            .toList()
            .takeLast(MAX_ACTION_HISTORY)
            .joinToString("\n")

        prefs().edit()
            .putString(KEY_LAST_ACTION, action)
            .putString(KEY_ACTION_HISTORY, newHistory)
            .apply()
    }

    /**
     * Overwrites the single stage probe file, so only the most recent stage is kept. The
     * last_action at marking time is saved with it. A leftover probe is reported by the next init
     * unless clearActivityStageProbe removed it.
     */
    fun markActivityStageProbe(
        activityName: String,
        lotteryKey: String,
        styleId: String,
        stage: String,
        extras: Map<String, String> = emptyMap()
    ) {
        if (!this::appContext.isInitialized) return
        try {
            val payload = JSONObject()
                .put("activity_name", activityName)
                .put("lottery_key", lotteryKey)
                .put("style_id", styleId)
                .put("stage", stage)
                .put("marked_at", isoNow())
                .put("last_action", prefs().getString(KEY_LAST_ACTION, "") ?: "")
                .put(
                    "extras",
                    JSONObject().also { obj ->
                        extras.forEach { (k, v) -> obj.put(k, v) }
                    }
                )
            val content = payload.toString()
            // The internal copy is written first; mirror failures are only logged and do not undo
            // it.
            activityStageProbeFile().writeText(content, Charsets.UTF_8)
            mirrorTextToExternal(ACTIVITY_STAGE_PROBE_FILE_NAME, content)
        } catch (t: Throwable) {
            Log.e(TAG, "write activity stage probe failed", t)
        }
    }

    /**
     * With a null name the probe is deleted unconditionally. Otherwise it is deleted only if it
     * has no name or belongs to this activity, so a probe left by another activity survives.
     * Unparsable JSON throws and is logged, and the file is kept.
     */
    fun clearActivityStageProbe(activityName: String? = null) {
        if (!this::appContext.isInitialized) return
        try {
            val file = activityStageProbeFile()
            if (!file.exists()) return
            if (activityName == null) {
                file.delete()
                return
            }
            val existing = JSONObject(file.readText(Charsets.UTF_8))
            val pendingActivity = existing.optString("activity_name")
            if (pendingActivity.isBlank() || pendingActivity == activityName) {
                file.delete()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "clear activity stage probe failed", t)
        }
    }

    /**
     * Turns a leftover stage probe into a non-fatal report. Probe fields get the
     * "activity_stage_probe_" prefix and nested extras get "activity_stage_probe_extra_". For
     * example, extras {"step":"bind"} becomes activity_stage_probe_extra_step = "bind". A probe
     * with no activity name is neither reported nor deleted.
     */
    private fun reportStaleActivityStageProbeIfAny(uploadSynchronously: Boolean = false) {
        // A report still waiting for upload is kept; the probe stays for a later launch.
        if (pendingFile().length() > 0) return
        val fileProbe = readActivityStageProbeFromFile() ?: return
        val activityName = fileProbe.optString("activity_name")
        if (activityName.isBlank()) return

        val lotteryKey = fileProbe.optString("lottery_key")
        val styleId = fileProbe.optString("style_id")
        val stage = fileProbe.optString("stage")
        val markedAt = fileProbe.optString("marked_at")
        val extrasObj = fileProbe.optJSONObject("extras")
        val extras = mutableMapOf(
            "activity_stage_probe_activity" to activityName,
            "activity_stage_probe_lottery" to lotteryKey,
            "activity_stage_probe_style_id" to styleId,
            "activity_stage_probe_stage" to stage,
            "activity_stage_probe_marked_at" to markedAt,
            "activity_stage_probe_last_action" to fileProbe.optString("last_action")
        )
        if (extrasObj != null) {
            val keys = extrasObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                extras["activity_stage_probe_extra_$key"] = extrasObj.optString(key)
            }
        }

        // Cannot overwrite another report: the early return above guarantees the pending file is
        // absent or empty, since length() is 0 for a missing file.
        val persisted = persistHandledThrowable(
            thread = Thread.currentThread(),
            throwable = IllegalStateException("Activity likely crashed before stable render: $activityName @ $stage"),
            fatal = false,
            source = "CrashReporter.activityStageProbe",
            extras = extras
        )

        // On failure the probe stays on disk and is retried on a later launch.
        if (!persisted) return

        // Passes the probe's own name so the name check in clearActivityStageProbe always allows
        // the delete.
        clearActivityStageProbe(activityName)
        if (uploadSynchronously) {
            uploadPendingCrashSync()
        } else {
            uploadPendingCrashAsync()
        }
    }

    /**
     * Stores the same four fields in prefs and in a JSON file, so the stale check can fall back to
     * prefs if the file is missing or unreadable. commit writes synchronously, so the prefs copy
     * is on disk even if the process dies right after this call.
     */
    fun markPendingLaunch(lotteryKey: String, activityName: String, styleId: String) {
        if (!this::appContext.isInitialized) return
        val markedAt = isoNow()
        prefs().edit()
            .putString(KEY_PENDING_LAUNCH_LOTTERY, lotteryKey)
            .putString(KEY_PENDING_LAUNCH_ACTIVITY, activityName)
            .putString(KEY_PENDING_LAUNCH_STYLE_ID, styleId)
            .putString(KEY_PENDING_LAUNCH_AT, markedAt)
            .commit()

        try {
            val content = JSONObject()
                .put(KEY_PENDING_LAUNCH_LOTTERY, lotteryKey)
                .put(KEY_PENDING_LAUNCH_ACTIVITY, activityName)
                .put(KEY_PENDING_LAUNCH_STYLE_ID, styleId)
                .put(KEY_PENDING_LAUNCH_AT, markedAt)
                .toString()
            launchProbeFile().writeText(content, Charsets.UTF_8)
            mirrorTextToExternal(LAUNCH_PROBE_FILE_NAME, content)
        } catch (t: Throwable) {
            Log.e(TAG, "write launch probe file failed", t)
        }

        recordAction("launchProbe:pending:$lotteryKey:$activityName:$styleId")
    }

    /**
     * Called from onActivityResumed with the simple class name; it clears only when that name
     * matches the stored one exactly. Unlike the public methods it has no isInitialized guard.
     */
    internal fun clearPendingLaunchIfReached(activityName: String) {
        val prefs = prefs()
        val pendingActivity = prefs.getString(KEY_PENDING_LAUNCH_ACTIVITY, "") ?: ""
        if (pendingActivity.isBlank()) return
        if (pendingActivity != activityName) return

        clearPendingLaunchState(recordReached = true, reachedActivity = activityName)
    }

    fun clearPendingLaunchProbe() {
        if (!this::appContext.isInitialized) return
        clearPendingLaunchState(recordReached = false, reachedActivity = "")
    }

    /**
     * Clears both copies of the launch probe. The prefs removal uses apply, while the file is
     * deleted immediately.
     */
    private fun clearPendingLaunchState(recordReached: Boolean, reachedActivity: String) {
        prefs().edit()
            .remove(KEY_PENDING_LAUNCH_LOTTERY)
            .remove(KEY_PENDING_LAUNCH_ACTIVITY)
            .remove(KEY_PENDING_LAUNCH_STYLE_ID)
            .remove(KEY_PENDING_LAUNCH_AT)
            .apply()

        try {
            val file = launchProbeFile()
            if (file.exists()) file.delete()
        } catch (t: Throwable) {
            Log.e(TAG, "delete launch probe file failed", t)
        }

        if (recordReached && reachedActivity.isNotBlank()) {
            recordAction("launchProbe:reached:$reachedActivity")
        }
    }

    /**
     * The activity name comes from the file, or from prefs when the file is missing or its value
     * is blank. The other fields use prefs only when there is no file at all. optString returns ""
     * rather than null, so a file missing "pending_launch_at" reports "" even if prefs has a
     * value.
     */
    private fun reportStalePendingLaunchIfAny(uploadSynchronously: Boolean = false) {
        // A report still waiting for upload is kept; the probe stays for a later launch.
        if (pendingFile().length() > 0) return
        val fileProbe = readLaunchProbeFromFile()
        val pendingActivity = fileProbe
            ?.optString(KEY_PENDING_LAUNCH_ACTIVITY)
            ?.takeIf { it.isNotBlank() }
            ?: prefs().getString(KEY_PENDING_LAUNCH_ACTIVITY, "") ?: ""
        if (pendingActivity.isBlank()) return

        val pendingLottery = fileProbe?.optString(KEY_PENDING_LAUNCH_LOTTERY)
            ?: prefs().getString(KEY_PENDING_LAUNCH_LOTTERY, "") ?: ""
        val pendingStyleId = fileProbe?.optString(KEY_PENDING_LAUNCH_STYLE_ID)
            ?: prefs().getString(KEY_PENDING_LAUNCH_STYLE_ID, "") ?: ""
        val pendingAt = fileProbe?.optString(KEY_PENDING_LAUNCH_AT)
            ?: prefs().getString(KEY_PENDING_LAUNCH_AT, "") ?: ""

        // Recorded before persisting; apply updates the in-memory prefs at once, so this line
        // appears in the report's last_action and history.
        recordAction("launchProbe:staleDetected:$pendingActivity")

        val persisted = persistHandledThrowable(
            thread = Thread.currentThread(),
            throwable = IllegalStateException("Launch likely crashed before first screen resume: $pendingActivity"),
            fatal = false,
            source = "CrashReporter.pendingLaunchProbe",
            extras = mapOf(
                "pending_launch_activity" to pendingActivity,
                "pending_launch_lottery" to pendingLottery,
                "pending_launch_style_id" to pendingStyleId,
                "pending_launch_at" to pendingAt,
                "pending_launch_probe_source" to if (fileProbe != null) "file" else "prefs"
            )
        )

        if (persisted) {
            // The probe is cleared only after the report is safely written; clearing first would
            // lose it if persisting failed.
            clearPendingLaunchState(recordReached = false, reachedActivity = "")
            if (uploadSynchronously) {
                uploadPendingCrashSync()
            } else {
                uploadPendingCrashAsync()
            }
        } else {
            // The probe is left in place, so the next init tries again.
            recordAction("launchProbe:reportPersistFailed:$pendingActivity")
        }
    }

    /**
     * Writes a non-fatal report and uploads it in the background. It overwrites any report still
     * waiting in the pending file.
     */
    fun reportHandledThrowable(
        source: String,
        throwable: Throwable,
        extras: Map<String, String> = emptyMap()
    ) {
        if (!this::appContext.isInitialized) return
        val persisted = persistHandledThrowable(Thread.currentThread(), throwable, false, source, extras)
        if (persisted) {
            uploadPendingCrashAsync()
        }
    }

    /**
     * Returns false only when building the payload or writing the internal file fails. Mirroring
     * catches its own errors and never changes the result.
     */
    private fun persistHandledThrowable(
        thread: Thread,
        throwable: Throwable,
        fatal: Boolean,
        source: String,
        extras: Map<String, String> = emptyMap()
    ): Boolean {
        return try {
            val payload = buildPayload(thread, throwable, fatal, source, extras)
            val content = payload.toString()
            pendingFile().writeText(content, Charsets.UTF_8)
            mirrorTextToExternal(PENDING_FILE_NAME, content)
            true
        } catch (t: Throwable) {
            Log.e(TAG, "persistHandledThrowable failed", t)
            false
        }
    }

    /**
     * Names are simple class names. onActivityResumed both updates the current activity and clears
     * a matching launch probe, which is how a launch counts as reached. Stage probes are not
     * touched here.
     */
    private fun registerLifecycleCallbacks(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                updateCurrentActivity(activity)
                recordAction("lifecycle:create:${activity.javaClass.simpleName}")
            }

            override fun onActivityStarted(activity: Activity) {
                updateCurrentActivity(activity)
                recordAction("lifecycle:start:${activity.javaClass.simpleName}")
            }

            override fun onActivityResumed(activity: Activity) {
                updateCurrentActivity(activity)
                clearPendingLaunchIfReached(activity.javaClass.simpleName)
                recordAction("screen:${activity.javaClass.simpleName}")
            }

            override fun onActivityPaused(activity: Activity) {
                recordAction("lifecycle:pause:${activity.javaClass.simpleName}")
            }

            override fun onActivityStopped(activity: Activity) {
                recordAction("lifecycle:stop:${activity.javaClass.simpleName}")
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                recordAction("lifecycle:destroy:${activity.javaClass.simpleName}")
            }
        })
    }

    /**
     * Saved with apply; buildPayload reads it as the "activity" field.
     */
    internal fun updateCurrentActivity(activity: Activity) {
        if (!this::appContext.isInitialized) return
        prefs().edit()
            .putString(KEY_CURRENT_ACTIVITY, activity.javaClass.simpleName)
            .apply()
    }

    /**
     * Double-checked under the lock. A second install would wrap this handler inside itself and
     * persist and upload each crash twice.
     */
    private fun ensureCrashHandlerInstalled() {
        if (crashHandlerInstalled) return

        synchronized(this) {
            if (crashHandlerInstalled) return

            // The previous handler is kept and called afterwards, so its behaviour, such as ending
            // the process, still runs after the report is saved.
            val oldHandler = Thread.getDefaultUncaughtExceptionHandler()

            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                try {
                    // persist first, then best-effort sync upload
                    persistCrash(thread, throwable)
                    // Runs on the crashing thread. Any upload failure is caught and logged, and
                    // the report stays on disk for the next init.
                    uploadPendingCrashSync()
                } catch (t: Throwable) {
                    Log.e(TAG, "persistCrash/uploadPendingCrashSync failed", t)
                }
                oldHandler?.uncaughtException(thread, throwable)
            }

            crashHandlerInstalled = true
        }
    }

    /**
     * Fatal report with the default source "uncaught". It has no try of its own; a failure here
     * goes to the handler's catch and skips the upload.
     */
    private fun persistCrash(thread: Thread, throwable: Throwable) {
        val payload = buildPayload(thread, throwable, true)
        val content = payload.toString()
        pendingFile().writeText(content, Charsets.UTF_8)
        mirrorTextToExternal(PENDING_FILE_NAME, content)
    }

    /**
     * Each risky value goes through safeString or runCatching, so a failing helper yields a marker
     * instead of losing the report. crashEndpointUrl is called unguarded, so if it throws no
     * payload is built. Caller extras are written last into the nested "extra" object, so a key
     * like "model" replaces the device value there.
     */
    private fun buildPayload(
        thread: Thread,
        throwable: Throwable,
        fatal: Boolean,
        source: String = "uncaught",
        extras: Map<String, String> = emptyMap()
    ): JSONObject {
        val crashUrl = crashEndpointUrl()

        // Read once; null on any failure. It feeds both last_entry and the last_style lookup
        // below.
        val lastEntry = runCatching { StylePrefs.getLastEntry(appContext) }.getOrNull()

        return JSONObject().apply {
            put("occurred_at", safeString("occurred_at") { isoNow() })
            put("device_code", safeString("device_code") { DeviceUtil.getDeviceCode(appContext) })
            put("device_model", safeString("device_model") { DeviceUtil.getDeviceModel() })
            put("android_version", safeString("android_version") { DeviceUtil.getAndroidVersion() })
            put("app_version", safeString("app_version") { DeviceUtil.getAppVersion(appContext) })

            val buildBasic = runCatching { android.os.Build.BRAND }.getOrNull() ?: ""
            put("brand", buildBasic)

            val abis = safeString("abi") { abiSummary() }
            put("abi", abis)

            // Last activity name stored by updateCurrentActivity, or "" if none was stored.
            put("activity", prefs().getString(KEY_CURRENT_ACTIVITY, "") ?: "")
            put("thread_name", thread.name)
            put("exception_type", throwable::class.java.name)
            put("message", throwable.message ?: "")
            put("stacktrace", safeString("stacktrace") { stackTraceToString(throwable) })
            put("last_action", prefs().getString(KEY_LAST_ACTION, "") ?: "")
            put("action_history", prefs().getString(KEY_ACTION_HISTORY, "") ?: "")
            put("fatal", fatal)

            // crash source, "uncaught" by default
            put("source", source)

            val buildFingerprint = runCatching { android.os.Build.FINGERPRINT }.getOrNull() ?: ""
            put("build_fingerprint", buildFingerprint)
            put("crash_endpoint", crashUrl)
            put(
                "connection_mode",
                safeString("connection_mode") { NetworkEndpointConfig.connectionModeLabel() }
            )
            put(
                "diagnostic_summary",
                safeString("diagnostic_summary") { NetworkEndpointConfig.diagnosticSummary() }
            )
            put("expected_server_ip", "203.0.113.10")

            val extra = JSONObject().apply {
                val manufacturer = runCatching { android.os.Build.MANUFACTURER }.getOrNull() ?: ""
                val model = runCatching { android.os.Build.MODEL }.getOrNull() ?: ""
                val device = runCatching { android.os.Build.BOARD }.getOrNull() ?: ""
                val product = runCatching { android.os.Build.PRODUCT }.getOrNull() ?: ""
                put("manufacturer", manufacturer)
                put("model", model)
                put("board", device)
                put("product", product)

                // -1 marks a value that could not be read.
                val sdkInt = runCatching { android.os.Build.VERSION.SDK_INT }.getOrDefault(-1)
                put("sdk_int", sdkInt)

                put("last_entry", lastEntry ?: "")
                // The style is looked up only for a non-blank last entry; otherwise the field is
                // "".
                put(
                    "last_style",
                    if (!lastEntry.isNullOrBlank()) {
                        safeString("last_style") { StylePrefs.getStyle(appContext, lastEntry) ?: "" }
                    } else {
                        ""
                    }
                )

                // Added after the built-in fields, so a matching key replaces them.
                extras.forEach { (k, v) -> put(k, v) }
            }

            put("extra", extra)
        }
    }

    /**
     * Wraps a value producer. If the "abi" block throws SecurityException, the result is
     * "__error__:abi:SecurityException".
     */
    private fun safeString(label: String, block: () -> String): String {
        return try {
            block()
        } catch (t: Throwable) {
            "__error__:$label:${t::class.java.simpleName}"
        }
    }

    /**
     * A new daemon thread per call, so it never keeps the process alive. Nothing orders it against
     * other uploads running at the same time.
     */
    fun uploadPendingCrashAsync() {
        if (!this::appContext.isInitialized) return
        Thread {
            uploadPendingCrashInternal()
        }.apply {
            name = "crash-upload"
            isDaemon = true
            start()
        }
    }

    fun uploadPendingCrashSync() {
        if (!this::appContext.isInitialized) return
        uploadPendingCrashInternal()
    }

    /**
     * Posts the file contents unchanged. Success needs both an HTTP 2xx status and a JSON body
     * with "success": true. A 200 with {"success":false} or a non-JSON body throws, is logged as a
     * warning, and keeps the file for retry.
     */
    private fun uploadPendingCrashInternal() {
        val file = pendingFile()
        if (!file.exists() || file.length() <= 0) return

        try {
            val body = file.readText(Charsets.UTF_8)
            val request = Request.Builder()
                .url(crashEndpointUrl())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
                .build()

            httpClient.newCall(request).execute().use { response ->
                val raw = response.body()?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException("HTTP ${response.code()}: $raw")
                }
                val ok = runCatching { JSONObject(raw).optBoolean("success", false) }.getOrDefault(false)
                if (!ok) {
                    throw IllegalStateException("Upload rejected: $raw")
                }
            }

            // Reached only after both checks pass, so a rejected report is never deleted.
            file.delete()
        } catch (t: Throwable) {
            Log.w(TAG, "uploadPendingCrash failed: ${t.message}")
        }
    }

    /**
     * Throws if appContext is unset, which is why the public callers check isInitialized first.
     */
    private fun prefs(): SharedPreferences {
        return appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * length() on this file is 0 when it does not exist, which the stale-probe checks rely on.
     */
    private fun pendingFile(): File {
        return File(appContext.filesDir, PENDING_FILE_NAME)
    }

    private fun launchProbeFile(): File {
        return File(appContext.filesDir, LAUNCH_PROBE_FILE_NAME)
    }

    private fun activityStageProbeFile(): File {
        return File(appContext.filesDir, ACTIVITY_STAGE_PROBE_FILE_NAME)
    }

    /**
     * Writes to each target in turn; the first failure stops the remaining targets and is only
     * logged.
     */
    private fun mirrorTextToExternal(fileName: String, content: String) {
        try {
            val targets = externalMirrorTargets(fileName)
            for (file in targets) {
                file.parentFile?.mkdirs()
                file.writeText(content, Charsets.UTF_8)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "mirrorTextToExternal failed for $fileName: ${t.message}")
        }
    }

    /**
     * The linked set drops duplicate paths and keeps the app-scoped directory ahead of the public
     * one.
     */
    private fun externalMirrorTargets(fileName: String): List<File> {
        val targets = linkedSetOf<File>()

        // Null when external storage is unavailable, in which case this target is skipped.
        appContext.getExternalFilesDir(EXTERNAL_CRASH_DIR_NAME)?.let { appScopedDir ->
            targets += File(appScopedDir, fileName)
        }

        publicExternalCrashDir()?.let { publicDir ->
            targets += File(publicDir, fileName)
        }

        return targets.toList()
    }

    /**
     * Null unless storage is mounted and write permission is held, so the public mirror is skipped
     * without error.
     */
    private fun publicExternalCrashDir(): File? {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return null
        }
        if (!hasPublicExternalWritePermission()) {
            return null
        }
        return File(Environment.getExternalStorageDirectory(), EXTERNAL_CRASH_DIR_NAME)
    }

    private fun hasPublicExternalWritePermission(): Boolean {
        // Before API 23 permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        return appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns null for a missing, empty or unparsable file; reportStalePendingLaunchIfAny then
     * falls back to prefs.
     */
    private fun readLaunchProbeFromFile(): JSONObject? {
        val file = launchProbeFile()
        if (!file.exists() || file.length() <= 0) return null
        return try {
            JSONObject(file.readText(Charsets.UTF_8))
        } catch (t: Throwable) {
            Log.e(TAG, "read launch probe file failed", t)
            null
        }
    }

    /**
     * Returns null for a missing, empty or unparsable file, so such a stage probe is neither
     * reported nor deleted.
     */
    private fun readActivityStageProbeFromFile(): JSONObject? {
        val file = activityStageProbeFile()
        if (!file.exists() || file.length() <= 0) return null
        return try {
            JSONObject(file.readText(Charsets.UTF_8))
        } catch (t: Throwable) {
            Log.e(TAG, "read activity stage probe failed", t)
            null
        }
    }

    /**
     * Local time with a numeric offset. An offset of +28,800,000 ms gives 480 minutes, so
     * "+08:00". An offset of -12,600,000 ms gives an absolute 210 minutes, so "-03:30". A new
     * formatter is made per call because SimpleDateFormat is not thread-safe and this runs on
     * several threads.
     */
    private fun isoNow(): String {
        val now = Date()
        val tz = TimeZone.getDefault()
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        sdf.timeZone = tz

        val offsetMillis = tz.getOffset(now.time)
        val sign = if (offsetMillis >= 0) '+' else '-'
        val absOffset = kotlin.math.abs(offsetMillis)
        val totalMinutes = absOffset / 60000
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60

        return String.format(Locale.US, "%s%c%02d:%02d", sdf.format(now), sign, hours, minutes)
    }

    /**
     * printStackTrace also writes causes and suppressed exceptions, so the result covers the whole
     * chain.
     */
    private fun stackTraceToString(throwable: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        throwable.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    /**
     * Reads SUPPORTED_ABIS by reflection on API 21 and later and joins the non-blank entries, for
     * example "arm64-v8a,armeabi-v7a". If that is empty or fails, it falls back to the deprecated
     * CPU_ABI and CPU_ABI2 fields, and returns "" if both are blank.
     */
    private fun abiSummary(): String {
        val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            runCatching {
                val fld = Build::class.java.getField("SUPPORTED_ABIS")
                @Suppress("UNCHECKED_CAST")
                val arr = fld.get(null) as? Array<String?>
                arr?.filter { !it.isNullOrBlank() }?.joinToString(",") ?: ""
            }.getOrDefault("")
        } else ""

        if (raw.isNotBlank()) return raw

        @Suppress("DEPRECATION")
        return listOf(Build.CPU_ABI, Build.CPU_ABI2)
            .filter { !it.isNullOrBlank() }
            .joinToString(",")
    }
}

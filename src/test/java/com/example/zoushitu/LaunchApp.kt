/*
 * Follows the app from its launcher intent, building each activity the current one starts until
 * launch.seconds runs out. It then prints the visible texts of the last screen and its showing
 * dialogs and saves them as a PNG. Each pass builds any new activity, advances the main looper 20
 * ms and sleeps 20 ms so background threads can answer. After that it takes the next started
 * intent. capture draws the activity's window, then composes each dialog over it.
 */
package com.example.zoushitu

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.example.zoushitu.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Not a unit test: the start. Runs the app under Robolectric from its manifest's launcher activity,
 * with the backend's stand-in (stubs/) running and the base-URL setting pointed at it, follows the
 * screens it opens, prints what the screen shows and writes a screenshot. Its name is outside
 * Surefire's default includes, so it runs only when selected (see README):
 *   mvn -q test -Dtest=LaunchApp -Dtest.output.toFile=false -Dlaunch.seconds=8 -Dlaunch.out=target/launch.png
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class LaunchApp {

    @Test
    fun launch() {
        val stub = StubServer.shared()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        var activity: Activity? = null
        // launch.seconds may be fractional: 2.5 sets the deadline 2500 ms ahead, and the default
        // is 8.
        val end = System.currentTimeMillis() + (System.getProperty("launch.seconds", "8").toDouble() * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            // The first pass always has an intent, so activity is set before it is dereferenced
            // below.
            intent?.let {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(it.component!!.className) as Class<out Activity>
                println("screen: ${cls.simpleName}")
                activity = Robolectric.buildActivity(cls, it).setup().get()
            }
            // the main looper's clock follows real time, so delayed posts (the loading steps) run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            // Reading the intent consumes it. The result is null when nothing new was started, and
            // then the current screen is kept on the next pass.
            intent = shadowOf(activity!!).nextStartedActivity
        }
        val shown = activity!!
        println("texts on ${shown.javaClass.simpleName}:")
        // Only dialogs still showing are printed and drawn.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }
        (listOf(shown.window.decorView) + dialogs.mapNotNull { it.window?.decorView }).forEach { printTexts(it) }
        val out = File(System.getProperty("launch.out", "target/launch.png"))
        out.absoluteFile.parentFile!!.mkdirs()
        FileOutputStream(out).use { capture(shown, dialogs).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        stub.stop()
    }

    private fun printTexts(v: View) {
        // An invisible or gone view hides its whole subtree, because its children are never
        // visited.
        if (v.visibility != View.VISIBLE) return
        // Newlines become spaces so that each text prints on one line.
        if (v is TextView && v.text.isNotBlank()) println("  " + v.text.toString().replace('\n', ' '))
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }

    /** The activity's window and, on top, each shown dialog (centred, with its dim). */
    private fun capture(activity: Activity, dialogs: List<Dialog>): Bitmap {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Native graphics mode, set on the class, makes this draw real pixels into the bitmap.
        decor.draw(canvas)
        for (dialog in dialogs) {
            val w = dialog.window ?: continue
            if (w.attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                // A dimAmount of 0.6 gives alpha 153, black over the whole bitmap and under the
                // dialog drawn next.
                canvas.drawColor(Color.argb((w.attributes.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val v = w.decorView
            if (v.width == 0 || v.height == 0) continue
            // save and restoreToCount undo the translation, so each dialog is centred from the
            // bitmap origin; integer division can shift it by half a pixel.
            val save = canvas.save()
            canvas.translate(((bmp.width - v.width) / 2).toFloat(), ((bmp.height - v.height) / 2).toFloat())
            v.draw(canvas)
            canvas.restoreToCount(save)
        }
        return bmp
    }
}

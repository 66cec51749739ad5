/*
 * Runs the app by hand under Robolectric. main starts Backend and sets api.url to its address
 * before JUnit runs run, because ApiService reads that property once. run restores saved
 * preferences and launches the launcher activity. It then loops: settle the looper and any started
 * activities, print the screen, and carry out one command from standard input. The stack of
 * activity controllers is the shared state. Its last entry is the screen that find, back and shot
 * act on, and an empty stack ends the run.
 */
package com.fenterio.sjgc

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.fenterio.sjgc.jsbridge.BridgeWebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start (README): the backend stand-in on a local port, and the app under Robolectric from the
 * manifest's launcher, doing the device's part for the commands read on standard input. The app's
 * stored settings are kept in target/device between starts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Device {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val saved = File("target/device")
    /**
     * A getter, so the path follows app.dataDir each time. Only this folder is saved and restored.
     */
    private val prefs get() = File(app.dataDir, "shared_prefs")

    @Test
    fun run() {
        // Runs before launch so the first activity already reads the last session's settings. On a
        // first run the saved folder is missing, listFiles gives null, and nothing is copied.
        saved.listFiles()?.forEach { it.copyTo(File(prefs, it.name), true) }
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val input = System.`in`.bufferedReader()
        while (true) {
            settle()
            report()
            if (stack.isEmpty()) return
            // A limit of 3 keeps spaces in typed text: "type etCode 12 34" gives type, etCode and
            // "12 34". End of input stops the loop.
            val words = (input.readLine() ?: return).trim().split(" ", limit = 3)
            // For back, a showing dialog takes the press. Its onBackPressed returns Unit, not
            // null, so the activity is pressed only when no dialog shows.
            when (words[0]) {
                "tap" -> find(words[1])?.performClick()
                "type" -> (find(words[1]) as? EditText)?.setText(words.getOrElse(2) { "" })
                "back" -> dialog()?.onBackPressed() ?: stack.last().get().onBackPressed()
                "shot" -> shot(words[1])
                "quit" -> return
                else -> println("commands: tap <id>, type <id> <text>, back, shot <file.png>, quit")
            }
        }
    }

    private fun launch(intent: android.content.Intent) {
        // setup takes the activity through create, start and resume, so it is on screen when the
        // loop reports it.
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /** Lets about a second pass, starting the activities the app starts and dropping finished ones. */
    private fun settle() {
        // Each round sleeps 50 ms of real time, so background work such as network replies can
        // post its results, then runs 50 ms of main-looper time. Twenty rounds give about a second
        // of each.
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                // Intents for other packages, and those with no component, are only printed, never
                // launched.
                if (intent.component?.packageName == app.packageName) launch(intent) else println("system opens: $intent")
            }
            // Finishing activities are destroyed as they leave the stack. also passes the
            // predicate's boolean through unchanged.
            stack.removeAll { controller -> controller.get().isFinishing.also { if (it) controller.destroy() } }
        }
        saved.mkdirs()
        // Saved after every settle, so the folder holds the state as of the last command.
        prefs.listFiles()?.forEach { it.copyTo(File(saved, it.name), true) }
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun find(id: String): View? {
        val resId = app.resources.getIdentifier(id, "id", app.packageName)
        // The dialog is searched first, so an id present in both resolves to the dialog's view.
        return dialog()?.findViewById(resId) ?: stack.last().get().findViewById(resId)
            ?: null.also { println("no view $id") }
    }

    private fun report() {
        val activity = stack.lastOrNull()?.get()
        println("activity: ${activity?.javaClass?.simpleName ?: "none (the app has closed)"}")
        listOfNotNull(activity?.window?.decorView, dialog()?.window?.decorView).forEach { views(it) }
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        // The safe cast leaves null when the inner view is not an android.webkit.WebView, and the
        // line then prints null.
        val web = activity?.findViewById<BridgeWebView>(R.id.webView)?.view as? WebView
        println("web view: ${web?.let { shadowOf(it).lastLoadedUrl }}")
    }

    private fun views(view: View) {
        if (view.visibility != View.VISIBLE) return
        // TextView also matches its Button and EditText subclasses. The web view prints its id
        // with empty text.
        if (view.id != View.NO_ID && (view is TextView || view is BridgeWebView)) {
            println("  ${app.resources.getResourceEntryName(view.id)}: ${(view as? TextView)?.text ?: ""}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i))
    }

    private fun shot(file: String) {
        val decor = stack.last().get().window.decorView
        // The qualifiers give a 720 by 1280 pixel screen at xhdpi's factor of 2, so the bitmap
        // normally has that size.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialog()?.window?.decorView?.let {
            // A showing dialog is drawn centered: a 612 by 896 dialog on 720 by 1280 is shifted by
            // 54 and 192 pixels.
            canvas.translate((decor.width - it.width) / 2f, (decor.height - it.height) / 2f)
            it.draw(canvas)
        }
        File(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // port defaults to 18080 and update to empty. The property has to be set here, before
            // the app makes its first request.
            System.setProperty("api.url", Backend.start(Integer.getInteger("port", 18080), System.getProperty("update").orEmpty()))
            val result = JUnitCore.runClasses(Device::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

package com.calleza.redfile

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calleza.redfile.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command's launcher (README): Robolectric is the app's host here. It starts the stand-in server,
 * launches SplashActivity with storage permission granted, follows each activity that is started, prints each
 * screen's name and visible texts, and saves the last screen as target/last-screen.png. Not a test (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        // Reading TestServer.server starts the lazily created server and points the app at it
        // before any screen makes a request.
        println("Stand-in server at " + TestServer.server.baseUrl())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            // Three seconds of looper time lets the splash delays run before the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            printScreen(activity)
            // nextStartedActivity removes the intent it returns. When nothing was started, the
            // walk ends.
            val next = shadowOf(activity).nextStartedActivity ?: break
            // An intent without a component, such as the permission request, also ends the walk.
            val type = Class.forName(next.component?.className ?: break).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        val root = activity.window.decorView
        // createBitmap refuses a zero width or height, so a view that was never laid out still
        // gets a 1x1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("redfile.screen", "target/last-screen.png"))
        png.parentFile?.mkdirs()
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Last screen saved as ${png.absolutePath}")
    }

    private fun printScreen(activity: Activity) {
        println("== " + activity.javaClass.simpleName)
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank() && view.getGlobalVisibleRect(Rect())) println("   " + view.text)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
    }
}

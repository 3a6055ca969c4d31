/*
 * Robolectric tests of the launch flow. On a first launch, SplashActivity starts GuidActivity
 * after its delays, and on later launches it starts MainActivity. Without storage permissions it
 * issues the system permission request instead of opening a screen. The guide's button leads to
 * MainActivity, whose file list is checked against a file placed under MyApplication.myFilesPath.
 */
package com.calleza.redfile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.calleza.redfile.activity.GuidActivity
import com.calleza.redfile.activity.MainActivity
import com.calleza.redfile.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Must run before launchSplash; without these grants the splash requests permissions instead
     * of starting a screen, as the second test checks.
     */
    private fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /** Launches SplashActivity, lets its delays run and returns the activity it started. */
    private fun launchSplash(): Intent? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The main looper is paused under Robolectric, so its clock is moved on 3 seconds to run
        // the splash's delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // nextStartedActivity takes the intent off the shadow's queue, so each call sees a later
        // start or null.
        return shadowOf(splash).nextStartedActivity
    }

    private fun <T : Activity> start(intent: Intent, type: Class<T>): T =
            Robolectric.buildActivity(type, intent).setup().get()

    @Test
    fun firstLaunchShowsGuideThenHomeListsMyFiles() {
        grantStorage()
        // Writes one file into the folder the home list reads, so the list below should hold
        // exactly one item.
        File(MyApplication.myFilesPath, "report.txt.enc").apply { parentFile!!.mkdirs(); writeText("x") }
        val guideIntent = launchSplash()!!
        assertEquals(GuidActivity::class.java.name, guideIntent.component!!.className)
        val guide = start(guideIntent, GuidActivity::class.java)
        guide.findViewById<android.view.View>(R.id.tv_join_app0).performClick()
        val mainIntent = shadowOf(guide).nextStartedActivity
        assertEquals(MainActivity::class.java.name, mainIntent.component!!.className)
        val main = start(mainIntent, MainActivity::class.java)
        // Runs the work MainActivity posted while starting, so the adapter is filled before it is
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.findViewById<RecyclerView>(R.id.rv_files)
        assertEquals(1, list.adapter!!.itemCount)

        // a second launch goes straight home
        assertEquals(MainActivity::class.java.name, launchSplash()!!.component!!.className)
    }

    @Test
    fun launchWithoutStoragePermissionAsksForIt() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // no screen is started, only the system's permission request
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).nextStartedActivity.action)
        // The line above already took the request off the queue, and nothing else was started.
        assertNull(shadowOf(splash).nextStartedActivity)
        val request = shadowOf(splash).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }
}

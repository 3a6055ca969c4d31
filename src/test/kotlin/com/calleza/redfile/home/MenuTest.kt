/*
 * Checks MainActivity's side menu in its logged-out and logged-in states. launch writes the login
 * flag and stored account into the "redfile_data" preferences before the activity is built, so the
 * menu reads that state from creation. click idles the looper after each click, and started takes
 * the class of the next started activity, or null. The tests follow each menu item to the screen
 * or dialog it opens, the logout confirmation, and the About screen's latest version, which comes
 * from TestServer.
 */
package com.calleza.redfile.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.calleza.redfile.R
import com.calleza.redfile.TestServer
import com.calleza.redfile.activity.AboutActivity
import com.calleza.redfile.activity.FeedbackActivity
import com.calleza.redfile.activity.HelpActivity
import com.calleza.redfile.activity.LoginPwdActivity
import com.calleza.redfile.activity.MainActivity
import com.calleza.redfile.activity.ModifyPwdActivity
import com.calleza.redfile.activity.ProtocolActivity
import com.calleza.redfile.activity.RegisterActivity
import com.calleza.redfile.widget.dialog.RateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A getter, so the preferences are looked up again on each use.
     */
    private val prefs get() = app.getSharedPreferences("redfile_data", Context.MODE_PRIVATE)

    private fun launch(loggedIn: Boolean): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // commit writes synchronously, so the values are in place before the activity reads them
        // during setup.
        prefs.edit().putBoolean("acctStatus", loggedIn).putString("acctLogged", "13812345678").commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun click(main: MainActivity, id: Int) {
        main.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * nextStartedActivity removes what it returns, so each call sees only what the last click
     * started, or null.
     */
    private fun started(main: MainActivity): String? = shadowOf(main).nextStartedActivity?.component?.className

    private fun visible(main: MainActivity, id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun loggedOutMenuOffersLoginAndRegister() {
        val main = launch(false)
        click(main, R.id.iv_menu)
        assertTrue(visible(main, R.id.btn_login))
        assertFalse(visible(main, R.id.rl_account))
        // When logged out, tv_logout holds this string resource, and clicking it starts
        // registration rather than logging out.
        assertEquals(main.getString(R.string.my_info_menu_item_menu_item_2), main.findViewById<TextView>(R.id.tv_logout).text)

        click(main, R.id.btn_login)
        assertEquals(LoginPwdActivity::class.java.name, started(main))
        click(main, R.id.tv_logout)
        assertEquals(RegisterActivity::class.java.name, started(main))
        // changing the password is refused
        click(main, R.id.rl_modify_pwd)
        // Logged out, this item starts nothing and shows a toast instead.
        assertNull(started(main))
        assertEquals("您还未登录，请先登录", ShadowToast.getTextOfLatestToast())

        // the items open whatever the state
        click(main, R.id.rl_opinions_and_feedback)
        assertEquals(FeedbackActivity::class.java.name, started(main))
        click(main, R.id.rl_help)
        assertEquals(HelpActivity::class.java.name, started(main))
        click(main, R.id.rl_recommended_to_friends)
        // Recommending opens a rate dialog. Its share button starts a chooser that wraps a text
        // share intent.
        val rate = ShadowDialog.getLatestDialog() as RateDialog
        rate.findViewById<View>(R.id.tv_share).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.calleza.redfile", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun loggedInMenuShowsTheAccountAndLogsOut() {
        val main = launch(true)
        // The stored number is shown with its middle four digits masked.
        assertEquals("138****5678", main.findViewById<TextView>(R.id.tv_account).text.toString())
        assertTrue(visible(main, R.id.rl_account))
        assertFalse(visible(main, R.id.btn_login))
        click(main, R.id.rl_modify_pwd)
        assertEquals(ModifyPwdActivity::class.java.name, started(main))

        // log out: confirmed in a dialog, the flag is cleared and the menu turns to logged out
        click(main, R.id.tv_logout)
        // Logout first asks for confirmation, so no screen is started yet.
        assertNull(started(main))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_dialog_yes).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming clears only the login flag. The stored account survives the logout.
        assertFalse(prefs.getBoolean("acctStatus", true))
        assertEquals("13812345678", prefs.getString("acctLogged", null))
        assertTrue(visible(main, R.id.btn_login))
        assertFalse(visible(main, R.id.rl_account))
    }

    @Test
    fun aboutShowsTheLatestVersionFromTheServer() {
        // Evaluating TestServer.server initializes TestServer before any activity starts; the
        // value itself is unused.
        TestServer.server
        // The version asserted below is set as a system property before launch.
        System.setProperty("redfile.server.version", "9.8.7")
        val main = launch(false)
        click(main, R.id.rl_about)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        // About is launched from the captured intent, just as the system would launch it.
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        val latest = about.findViewById<TextView>(R.id.tv_latest_version)
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s of wall time. Nothing fails inside the loop; the assert that follows
        // reports an empty text.
        while (latest.text.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(about.getString(R.string.latest_version, "9.8.7"), latest.text.toString())
        // The current version shown is the app package's own versionName.
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName,
                about.findViewById<TextView>(R.id.tv_version).text.toString())

        about.findViewById<View>(R.id.tv_protocol).performClick()
        assertEquals(ProtocolActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
    }
}

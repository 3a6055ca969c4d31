/*
 * Robolectric tests that drive the account screens (registration, password and SMS login, password
 * reset and change, feedback) against TestServer over loopback. They check both the toasts and the
 * shared preferences the screens write. Each test registers a random new phone through the
 * screens, because the server keeps users across tests. register leaves that account logged in, so
 * tests that need the login screens clear acctStatus first. Server replies arrive asynchronously,
 * so clickUntilToast and started poll the main looper through waitFor, and askCode reads the SMS
 * code the server issued so tests can enter right and wrong codes.
 */
package com.calleza.redfile.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.calleza.redfile.R
import com.calleza.redfile.TestServer
import com.calleza.redfile.activity.FeedbackActivity
import com.calleza.redfile.activity.ForgetPwdActivity
import com.calleza.redfile.activity.ForgetPwdNextActivity
import com.calleza.redfile.activity.LoginPwdActivity
import com.calleza.redfile.activity.LoginSmsActivity
import com.calleza.redfile.activity.MainActivity
import com.calleza.redfile.activity.ModifyPwdActivity
import com.calleza.redfile.activity.RegisterActivity
import com.calleza.redfile.activity.RegisterNextActivity
import com.calleza.redfile.util.ResponseCodes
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URI
import kotlin.random.Random

/** The account screens against the stand-in server (TestServer): each phone is new, the server keeps its users. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Read through getters so each access uses the current test's application; redfile_data holds
     * the acctStatus and acctLogged keys the screens write.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("redfile_data", Context.MODE_PRIVATE)
    /**
     * First access starts the shared server and points RetrofitManager at it, before any screen is
     * opened.
     */
    private val server = TestServer.server
    private val pwd = "secret123"

    /**
     * Eleven digits: 139 followed by a random eight-digit number, e.g. 13912345678, which makes
     * repeats of numbers registered in earlier tests unlikely.
     */
    private fun newPhone() = "139" + Random.nextInt(10_000_000, 100_000_000)

    /**
     * The !! fails the test if ResponseCodes has no message for the code.
     */
    private fun message(code: String) = ResponseCodes.messages[code]!!

    /**
     * Idles the main looper and checks done in rounds, failing with "timed out" after 10 seconds;
     * the 20 ms sleep gives replies from other threads time to be posted before the next round.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * setup() creates, starts and resumes the activity; the default intent just names the screen's
     * class.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
            Robolectric.buildActivity(type, intent).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.enabled(id: Int) = findViewById<View>(id).isEnabled

    /** Clicks a screen's button and waits for the toast it ends with. */
    private fun Activity.clickUntilToast(id: Int, toast: String) {
        // Clears earlier toasts so an identical toast from a previous step can't end the wait at
        // once.
        ShadowToast.reset()
        click(id)
        waitFor { ShadowToast.getTextOfLatestToast() == toast }
    }

    /** Types the phone, asks for a code with the screen's button and returns the code the server sent. */
    private fun Activity.askCode(phoneField: Int, phone: String, button: Int): String {
        type(phoneField, phone)
        clickUntilToast(button, app.getString(R.string.toast_sms_request_success))
        // Read only after the success toast, so the server has already issued the code for this
        // phone.
        return server.lastSmsCode(phone)
    }

    private fun Activity.started(type: Class<*>): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes each intent it returns, so the intent is kept here once
        // found, and the first screen started must be the expected one.
        waitFor { shadowOf(this).nextStartedActivity?.also { intent = it } != null }
        assertEquals(type.name, intent!!.component!!.className)
        return intent!!
    }

    /**
     * A six-digit code that differs from the real one: 123456 gives 123457, and 999999 wraps to
     * 000000.
     */
    private fun wrong(code: String) = "%06d".format((code.toInt() + 1) % 1_000_000)

    /** Registers through the screens: phone and code on RegisterActivity, the password on RegisterNextActivity. */
    private fun register(phone: String): RegisterActivity {
        val register = open(RegisterActivity::class.java)
        val code = register.askCode(R.id.et_phone, phone, R.id.tv_timer)
        // The send button is expected to be disabled after a successful request.
        assertFalse(register.enabled(R.id.tv_timer))
        register.type(R.id.et_code, code)
        register.click(R.id.tv_next)
        val intent = register.started(RegisterNextActivity::class.java)
        assertEquals(phone, intent.getStringExtra("userName"))
        val password = open(RegisterNextActivity::class.java, intent)
        password.type(R.id.et_passwd, pwd)
        password.clickUntilToast(R.id.tv_submit, app.getString(R.string.login_success))
        // The password screen closes itself after a successful registration.
        assertTrue(password.isFinishing)
        return register
    }

    private fun loggedIn() = prefs.getBoolean("acctStatus", false)

    @Test
    fun registerWithCodeThenLoggedIn() {
        val phone = newPhone()
        val register = register(phone)
        // Registration also closes RegisterActivity, not just the password screen.
        assertTrue(register.isFinishing)
        assertTrue(loggedIn())
        assertEquals(phone, prefs.getString("acctLogged", ""))
        // logged in, the login screen goes straight home
        open(LoginPwdActivity::class.java).started(MainActivity::class.java)
    }

    @Test
    fun logInByPasswordRefusesUnknownPhoneAndWrongPassword() {
        val phone = newPhone()
        register(phone)
        // commit writes synchronously, so the login screen opened next reads the logged-out state.
        prefs.edit().putBoolean("acctStatus", false).commit()  // logged out (the menu's logout: home/MenuTest)
        val login = open(LoginPwdActivity::class.java)
        // Logged out, the login screen starts no other screen.
        assertNull(shadowOf(login).nextStartedActivity)
        login.type(R.id.et_phone, newPhone())
        login.type(R.id.et_pwd, pwd)
        // First an unregistered phone and then the registered one with a wrong password; each ends
        // with the server's message for its code.
        login.clickUntilToast(R.id.tv_login, message("10012"))
        login.type(R.id.et_phone, phone)
        login.type(R.id.et_pwd, "wrong-pass")
        login.clickUntilToast(R.id.tv_login, message("10013"))
        assertFalse(loggedIn())
        login.type(R.id.et_pwd, pwd)
        login.clickUntilToast(R.id.tv_login, app.getString(R.string.login_success))
        assertTrue(login.isFinishing)
        assertTrue(loggedIn())
    }

    @Test
    fun logInBySmsCode() {
        val phone = newPhone()
        register(phone)
        prefs.edit().putBoolean("acctStatus", false).commit()
        val login = open(LoginSmsActivity::class.java)
        // an unknown phone gets no code, and sending is offered again
        login.type(R.id.et_phone, newPhone())
        login.clickUntilToast(R.id.tv_timer, message("10012"))
        assertTrue(login.enabled(R.id.tv_timer))

        val code = login.askCode(R.id.et_phone, phone, R.id.tv_timer)
        // A wrong code is refused and leaves the account logged out; the right one then logs in.
        login.type(R.id.et_code, wrong(code))
        login.clickUntilToast(R.id.tv_sms_login, message("10031"))
        assertFalse(loggedIn())
        login.type(R.id.et_code, code)
        login.clickUntilToast(R.id.tv_sms_login, app.getString(R.string.login_success))
        assertTrue(login.isFinishing)
        assertTrue(loggedIn())
        assertEquals(phone, prefs.getString("acctLogged", ""))
    }

    @Test
    fun resetForgottenPasswordThenLogInWithTheNewOne() {
        val phone = newPhone()
        register(phone)
        prefs.edit().putBoolean("acctStatus", false).commit()
        val forget = open(ForgetPwdActivity::class.java)
        val code = forget.askCode(R.id.et_account, phone, R.id.btn_sms)
        forget.type(R.id.et_sms_code, wrong(code))
        forget.clickUntilToast(R.id.tv_next, message("10031"))
        // A refused code keeps the reset flow on this screen.
        assertNull(shadowOf(forget).nextStartedActivity)
        forget.type(R.id.et_sms_code, code)
        forget.click(R.id.tv_next)
        val intent = forget.started(ForgetPwdNextActivity::class.java)
        val next = open(ForgetPwdNextActivity::class.java, intent)
        next.type(R.id.et_passwd, "renewed123")
        next.clickUntilToast(R.id.tv_set_pwd, app.getString(R.string.set_pwd_success))
        assertTrue(next.isFinishing)
        // Setting the new password closes both reset screens.
        assertTrue(forget.isFinishing)

        val login = open(LoginPwdActivity::class.java)
        login.type(R.id.et_phone, phone)
        login.type(R.id.et_pwd, pwd)
        // The old password now gets the same server message as the wrong password in the
        // password-login test.
        login.clickUntilToast(R.id.tv_login, message("10013"))
        login.type(R.id.et_pwd, "renewed123")
        login.clickUntilToast(R.id.tv_login, app.getString(R.string.login_success))
        assertTrue(loggedIn())
    }

    @Test
    fun changePasswordRefusesSameOrWrongOld() {
        // ModifyPwdActivity works on the account that register leaves logged in.
        register(newPhone())
        val modify = open(ModifyPwdActivity::class.java)
        modify.type(R.id.et_old_pwd, pwd)
        modify.type(R.id.et_new_pwd, pwd)
        // The server refuses a new password equal to the old one. A wrong old password is answered
        // with an app string rather than a server message.
        modify.clickUntilToast(R.id.tv_submit, message("10014"))
        modify.type(R.id.et_old_pwd, "wrong-pass")
        modify.type(R.id.et_new_pwd, "changed123")
        modify.clickUntilToast(R.id.tv_submit, app.getString(R.string.toast_old_pwd_error))
        assertFalse(modify.isFinishing)
        modify.type(R.id.et_old_pwd, pwd)
        // The matching old password ends with the message for 00000 and closes the screen.
        modify.clickUntilToast(R.id.tv_submit, message("00000"))
        assertTrue(modify.isFinishing)
    }

    @Test
    fun feedbackReachesServerAndContactMustBePhoneOrEmail() {
        // The server keeps feedback from every test, so counts are compared with the count taken
        // before this one.
        val before = server.feedback().size
        val feedback = open(FeedbackActivity::class.java)
        // Sending with no text is refused by the screen with a toast.
        feedback.clickUntilToast(R.id.tv_right, "请输入反馈信息")
        feedback.type(R.id.et_text, "The app closes when I open a file")
        feedback.click(R.id.rb_crash)
        feedback.type(R.id.et_phone, "not a contact")
        feedback.clickUntilToast(R.id.tv_right, "请输入正确的手机号或邮箱地址")
        // The malformed contact stopped the send, so the server received nothing.
        assertEquals(before, server.feedback().size)
        feedback.type(R.id.et_phone, "me@example.com")
        feedback.clickUntilToast(R.id.tv_right, app.getString(R.string.feedback_success))
        assertTrue(feedback.isFinishing)
        val sent = server.feedback().last()
        assertEquals("The app closes when I open a file", sent["problemInfo"])
        // The rb_crash choice is sent as the feedback_bug string.
        assertEquals(app.getString(R.string.feedback_bug), sent["problemType"])
        assertEquals("me@example.com", sent["userName"])
    }

    @Test
    fun registerRefusesRegisteredPhoneAndWrongCode() {
        val registered = newPhone()
        register(registered)
        val register = open(RegisterActivity::class.java)
        register.type(R.id.et_phone, registered)
        register.clickUntilToast(R.id.tv_timer, message("10011"))
        assertTrue(register.enabled(R.id.tv_timer))

        val phone = newPhone()
        val code = register.askCode(R.id.et_phone, phone, R.id.tv_timer)
        register.type(R.id.et_code, wrong(code))
        register.clickUntilToast(R.id.tv_next, message("10031"))
        assertNull(shadowOf(register).nextStartedActivity)

        // the server out of reach: the check ends with a message, not in silence
        val port = URI(server.baseUrl()).port
        server.stop()
        try {
            register.type(R.id.et_code, code)
            register.clickUntilToast(R.id.tv_next, app.getString(R.string.toast_network_error))
        } finally {
            // Restarted in finally so later tests in the process still find the server running.
            server.start(port)
        }
        assertNull(shadowOf(register).nextStartedActivity)

        // a device that can't store the key pair sends no registration without it
        register.click(R.id.tv_next)
        val next = open(RegisterNextActivity::class.java, register.started(RegisterNextActivity::class.java))
        // Replaces anything at filesDir/cpk with an empty file before the password is submitted.
        File(app.filesDir, "cpk").apply { deleteRecursively(); writeText("") }
        next.type(R.id.et_passwd, pwd)
        next.clickUntilToast(R.id.tv_submit, app.getString(R.string.toast_unknow_error))
        assertFalse(next.isFinishing)
    }

    @Test
    fun emptyOrMalformedPhoneIsRefusedBeforeAnyRequest() {
        val register = open(RegisterActivity::class.java)
        val login = open(LoginPwdActivity::class.java)
        val sms = open(LoginSmsActivity::class.java)
        // The other fields are filled so the phone number alone decides whether the buttons are
        // enabled.
        login.type(R.id.et_pwd, pwd)
        sms.type(R.id.et_code, "123456")
        register.type(R.id.et_code, "123456")
        // Empty, an 11-digit number beginning 12, and a 10-digit number: each must leave every
        // checked button disabled on all three screens.
        for (phone in listOf("", "12345678901", "1381234567")) {
            register.type(R.id.et_phone, phone)
            login.type(R.id.et_phone, phone)
            sms.type(R.id.et_phone, phone)
            assertFalse(register.enabled(R.id.tv_timer) || register.enabled(R.id.tv_next))
            assertFalse(login.enabled(R.id.tv_login))
            assertFalse(sms.enabled(R.id.tv_timer) || sms.enabled(R.id.tv_sms_login))
        }
        // mobile numbers of the 16 and 19 ranges are well-formed
        for (phone in listOf("16612345678", "19912345678")) {
            register.type(R.id.et_phone, phone)
            login.type(R.id.et_phone, phone)
            sms.type(R.id.et_phone, phone)
            assertTrue(register.enabled(R.id.tv_next) && login.enabled(R.id.tv_login) && sms.enabled(R.id.tv_sms_login))
        }
        val forget = open(ForgetPwdActivity::class.java)
        forget.type(R.id.et_account, "12345678901")
        forget.type(R.id.et_sms_code, "123456")
        // ForgetPwdActivity checks the number on click and answers with a toast instead of
        // disabling its buttons.
        forget.clickUntilToast(R.id.btn_sms, "请输入正确的手机号")
        forget.clickUntilToast(R.id.tv_next, "请输入正确的手机号")
        // The server issued no code for the refused number, so no request reached it.
        assertNull(server.lastSmsCode("12345678901"))
    }
}

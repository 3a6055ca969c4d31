package com.calleza.redfile.recipient

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.calleza.developer.cpk.CpkManager
import com.calleza.redfile.MyApplication
import com.calleza.redfile.R
import com.calleza.redfile.TestServer
import com.calleza.redfile.activity.DecFileStep1Activity
import com.calleza.redfile.activity.DecFileStep2Activity
import com.calleza.redfile.activity.EncFileStep1Activity
import com.calleza.redfile.activity.EncFileStep2Activity
import com.calleza.redfile.activity.LoginPwdActivity
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.net.ApiManager
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.ResponseCodes
import com.calleza.redfile.widget.multiphone.ContactsCompletionView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import java.time.Duration
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class RecipientTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Idles the main looper (and lets io threads run) until done() holds, at most 20 s. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(20)
        }
    }

    private fun <T : Activity> start(intent: Intent, type: Class<T>): T =
            Robolectric.buildActivity(type, intent).setup().get()

    private fun grantStorage() = shadowOf(app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun step1(file: File): EncFileStep1Activity = start(Intent(app, EncFileStep1Activity::class.java)
            .putParcelableArrayListExtra("fileInfos", arrayListOf(FileUtils.getFileInfo(file))), EncFileStep1Activity::class.java)

    private fun sourceFile(): File = File(MyApplication.cachePath, "src/notes.txt").apply {
        parentFile!!.mkdirs()
        writeBytes(Random.nextBytes(10_000))
    }

    /** Types text into the recipients field as a keyboard would. */
    private fun type(step1: EncFileStep1Activity, text: String): ContactsCompletionView =
            step1.findViewById<ContactsCompletionView>(R.id.et_account).apply { getText().append(text); idle() }

    /** Encrypts the file for the numbers through EncFileStep1 and EncFileStep2; returns the .enc file. */
    private fun encryptFor(source: File, vararg phones: String): File {
        val step1 = step1(source)
        type(step1, phones.joinToString(" ", postfix = " "))
        step1.findViewById<TextView>(R.id.tv_gj_enc).performClick()
        var next: Intent? = null
        waitFor("step 2") { next = shadowOf(step1).nextStartedActivity; next != null }
        assertEquals(phones.toList(), next!!.getStringArrayListExtra("accounts"))
        val step2 = start(next!!, EncFileStep2Activity::class.java)
        waitFor("encryption") { step2.finished }
        return File(MyApplication.myFilesPath, "notes.enc")
    }

    /** Registers the number with the stand-in server through the app's API, as the register screens do. */
    private fun register(phone: String, pwd: String) {
        val api = TestServer.server.let { ApiManager.getInstance().getApi()!! }
        api.getPgpVerifyCode(mapOf("userName" to phone, "operationType" to "register")).blockingFirst()
        api.verifyCode(mapOf("userName" to phone, "verifyCode" to TestServer.server.lastSmsCode(phone))).blockingFirst()
        CpkManager.getInstance().prepareUser(app, phone)
        val answer = api.userRegister(mapOf("userName" to phone, "password" to ResponseCodes.sha256Hex(pwd.toByteArray()),
                "blob" to CpkManager.getInstance().getProtectKey(phone))).blockingFirst()
        assertTrue(answer.isSuccess())
    }

    /** Logs in on LoginPwdActivity as the user types it. */
    private fun login(phone: String) {
        register(phone, "secret123")
        val login = start(Intent(app, LoginPwdActivity::class.java), LoginPwdActivity::class.java)
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        login.findViewById<EditText>(R.id.et_pwd).setText("secret123")
        login.findViewById<TextView>(R.id.tv_login).performClick()
        waitFor("login") { login.isFinishing }
    }

    private fun step1Dec(enc: File): DecFileStep1Activity = start(Intent(app, DecFileStep1Activity::class.java)
            .putExtra("fileInfo", FileUtils.getFileInfo(enc)), DecFileStep1Activity::class.java)

    private fun phone() = "139" + Random.nextInt(10_000_000, 99_999_999)

    @Test
    fun fileEncryptedForTwoNumbersDecryptsForOneOfThem() {
        grantStorage()
        val source = sourceFile()
        val (a, b) = phone() to phone()
        val enc = encryptFor(source, a, b)
        assertEquals(2, FileUtils.getFileInfo(enc).encryptType)
        login(b)

        val dec1 = step1Dec(enc)
        assertEquals(app.getString(R.string.account_matched), dec1.findViewById<TextView>(R.id.tv_account_match).text)
        dec1.findViewById<TextView>(R.id.tv_gj_dec).performClick()
        var next: Intent? = null
        waitFor("decrypt step 2") { next = shadowOf(dec1).nextStartedActivity; next != null }
        assertEquals(DecFileStep2Activity::class.java.name, next!!.component!!.className)
        start(next!!, DecFileStep2Activity::class.java)
        val out = File(MyApplication.myFilesPath, "notes.txt")
        waitFor("decryption") { out.isFile }
        assertArrayEquals(source.readBytes(), out.readBytes())
    }

    @Test
    fun accountNotInListIsRefused() {
        grantStorage()
        val enc = encryptFor(sourceFile(), phone())
        login(phone())
        val dec1 = step1Dec(enc)
        assertEquals(app.getString(R.string.account_not_match), dec1.findViewById<TextView>(R.id.tv_account_match).text)
        dec1.findViewById<TextView>(R.id.tv_gj_dec).performClick()
        idle()
        assertEquals(app.getString(R.string.str_account_receive_error), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(dec1).nextStartedActivity)
    }

    @Test
    fun decryptingWhileLoggedOutGoesToLogin() {
        grantStorage()
        val enc = encryptFor(sourceFile(), phone())
        val dec1 = step1Dec(enc)
        assertEquals(app.getString(R.string.account_not_login), dec1.findViewById<TextView>(R.id.tv_account_match).text)
        dec1.findViewById<TextView>(R.id.tv_gj_dec).performClick()
        assertEquals(LoginPwdActivity::class.java.name, shadowOf(dec1).nextStartedActivity.component!!.className)
    }
}

package com.calleza.redfile.recipient

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.calleza.developer.cpk.CpkManager
import com.calleza.developer.cpk.error.ErrorException
import com.calleza.redfile.MyApplication
import com.calleza.redfile.R
import com.calleza.redfile.TestServer
import com.calleza.redfile.activity.DecFileStep1Activity
import com.calleza.redfile.activity.DecFileStep2Activity
import com.calleza.redfile.activity.EncFileStep1Activity
import com.calleza.redfile.activity.EncFileStep2Activity
import com.calleza.redfile.activity.LoginPwdActivity
import com.calleza.redfile.bean.ContactsPerson
import com.calleza.redfile.db.RedFileDao
import com.calleza.redfile.net.ApiManager
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.KeyUtil
import com.calleza.redfile.util.format.RedFileReader
import com.calleza.redfile.util.ResponseCodes
import com.calleza.redfile.widget.multiphone.ContactsCompletionView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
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

    /**
     * Advances the main-looper clock by 100 ms, so tasks posted with a delay up to that also run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Idles the main looper (and lets io threads run) until done() holds, at most 20 s. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Twenty-second limit. done() is checked before the first idle, so a condition already met
        // returns at once.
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
        // Numbers are space-separated with a trailing space; the space ends the last number so the
        // field takes it.
        type(step1, phones.joinToString(" ", postfix = " "))
        step1.findViewById<TextView>(R.id.tv_gj_enc).performClick()
        var next: Intent? = null
        waitFor("step 2") { next = shadowOf(step1).nextStartedActivity; next != null }
        // Recipients reach step 2 in the order typed.
        assertEquals(phones.toList(), next!!.getStringArrayListExtra("accounts"))
        val step2 = start(next!!, EncFileStep2Activity::class.java)
        waitFor("encryption") { step2.finished }
        // The output keeps the source's base name, with .enc in place of .txt, in myFilesPath.
        return File(MyApplication.myFilesPath, "notes.enc")
    }

    /** Registers the number with the stand-in server through the app's API, as the register screens do; returns the keyCard. */
    private fun register(phone: String, pwd: String): String {
        val api = TestServer.server.let { ApiManager.getInstance().getApi()!! }
        // Order matters: ask for a code, verify it with the last SMS code sent, prepare the user's
        // keys, then register.
        api.getPgpVerifyCode(mapOf("userName" to phone, "operationType" to "register")).blockingFirst()
        api.verifyCode(mapOf("userName" to phone, "verifyCode" to TestServer.server.lastSmsCode(phone))).blockingFirst()
        CpkManager.getInstance().prepareUser(app, phone)
        // The password is sent as the SHA-256 hex of its bytes, never as typed.
        val answer = api.userRegister(mapOf("userName" to phone, "password" to ResponseCodes.sha256Hex(pwd.toByteArray()),
                "blob" to CpkManager.getInstance().getProtectKey(phone))).blockingFirst()
        return answer.data!!.get("keyCard").asString
    }

    /** Logs in on LoginPwdActivity as the user types it. */
    private fun login(phone: String) {
        // Registered with the same password the login form then types.
        register(phone, "secret123")
        val login = start(Intent(app, LoginPwdActivity::class.java), LoginPwdActivity::class.java)
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        login.findViewById<EditText>(R.id.et_pwd).setText("secret123")
        login.findViewById<TextView>(R.id.tv_login).performClick()
        waitFor("login") { login.isFinishing }
    }

    private fun step1Dec(enc: File): DecFileStep1Activity = start(Intent(app, DecFileStep1Activity::class.java)
            .putExtra("fileInfo", FileUtils.getFileInfo(enc)), DecFileStep1Activity::class.java)

    /**
     * "139" plus eight digits makes 11 digits. The number is random so runs do not reuse
     * registered accounts. The upper bound is exclusive.
     */
    private fun phone() = "139" + Random.nextInt(10_000_000, 99_999_999)

    @Test
    fun fileEncryptedForTwoNumbersDecryptsForOneOfThem() {
        grantStorage()
        val source = sourceFile()
        val (a, b) = phone() to phone()
        val enc = encryptFor(source, a, b)
        assertEquals(2, FileUtils.getFileInfo(enc).encryptType)
        // Logs in as the second listed recipient; any listed number may decrypt.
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
        // The decrypted file must match the random source byte for byte.
        assertArrayEquals(source.readBytes(), out.readBytes())
    }

    @Test
    fun accountNotInListIsRefused() {
        grantStorage()
        val enc = encryptFor(sourceFile(), phone())
        // A fresh random number, not among the recipients.
        login(phone())
        val dec1 = step1Dec(enc)
        assertEquals(app.getString(R.string.account_not_match), dec1.findViewById<TextView>(R.id.tv_account_match).text)
        dec1.findViewById<TextView>(R.id.tv_gj_dec).performClick()
        idle()
        assertEquals(app.getString(R.string.str_account_receive_error), ShadowToast.getTextOfLatestToast())
        // Refused: no decrypt step 2 is started.
        assertNull(shadowOf(dec1).nextStartedActivity)
    }

    @Test
    fun decryptingWhileLoggedOutGoesToLogin() {
        grantStorage()
        val enc = encryptFor(sourceFile(), phone())
        val dec1 = step1Dec(enc)
        assertEquals(app.getString(R.string.account_not_login), dec1.findViewById<TextView>(R.id.tv_account_match).text)
        dec1.findViewById<TextView>(R.id.tv_gj_dec).performClick()
        // Checked without idling; the login screen is started at once on the click.
        assertEquals(LoginPwdActivity::class.java.name, shadowOf(dec1).nextStartedActivity.component!!.className)
    }

    @Test
    fun invalidAndDuplicateNumbersAreRemoved() {
        grantStorage()
        val step1 = step1(sourceFile())
        // "12345" is too short for a phone number, so it is dropped with the format toast.
        val field = type(step1, "12345 ")
        assertEquals("手机号格式错误,请重新填写", ShadowToast.getTextOfLatestToast())
        assertTrue(field.objects.isEmpty())
        // The +86 prefix is removed, so both entries become 13800001111; the second is refused as
        // a duplicate.
        type(step1, "+8613800001111 13800001111 ")
        assertEquals("该接收者已存在", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("13800001111"), field.objects.map { it.phone })
        // a number of the 19 range is kept
        type(step1, "19900001111 ")
        assertEquals(listOf("13800001111", "19900001111"), field.objects.map { it.phone })
    }

    @Test
    fun sixthNumberIsRefusedWithTip() {
        grantStorage()
        val step1 = step1(sourceFile())
        // Six numbers, 13800000001 through 13800000006; only the first five are kept.
        val field = type(step1, (1..6).joinToString(" ", postfix = " ") { "1380000000$it" })
        assertEquals("最多填写5 个号码", ShadowToast.getTextOfLatestToast())
        assertEquals((1..5).map { "1380000000$it" }, field.objects.map { it.phone })
    }

    @Test
    fun savedRecipientDeletedThenAllCleared() {
        grantStorage()
        val source = sourceFile()
        val visit = step1(source)
        type(visit, "13800000001 13800000002 13800000003 ")
        val dao = RedFileDao.getInstance()
        // Typed numbers are saved as soon as the field accepts them.
        assertEquals(3, dao.queryAll().size)
        // the same visit already suggests them
        type(visit, "138")
        // Four rows: the three saved numbers plus the clear-all row, which is last.
        waitFor("suggestions on the same visit") { visit.contactsAdapter!!.count == 4 }

        // a later visit suggests the saved numbers under the typed text; one is chosen
        val step1 = step1(source)
        val field = type(step1, "138")
        val adapter = step1.contactsAdapter!!
        waitFor("suggestions") { adapter.count == 4 }
        field.showDropDown()
        // Position 1 is 13800000002.
        shadowOf(app).latestListPopupWindow.performItemClick(1)
        assertEquals(listOf("13800000002"), field.objects.map { it.phone })
        waitFor("suggestions") { adapter.count == 4 }
        val parent = FrameLayout(step1)
        val first = adapter.getItem(0)
        // Deleting the first suggestion removes it from the database, leaving two of three.
        adapter.getView(0, null, parent).findViewById<View>(R.id.iv_del).performClick()
        assertEquals(2, dao.queryAll().size)
        assertTrue(first !in dao.queryAll())
        // The last position is the clear-all row, which empties the saved numbers.
        adapter.getView(adapter.count - 1, null, parent).findViewById<View>(R.id.ll_clear).performClick()
        assertTrue(dao.queryAll().isEmpty())
    }

    @Test
    fun wrappedKeyOpensOnlyWithTheRightAccountsKey() {
        val (a, b) = phone() to phone()
        // as RegisterPresenter does, each keyCard answered is imported on this device
        val cpk = CpkManager.getInstance()
        cpk.importKeyPair(register(a, "secret123"))
        cpk.importKeyPair(register(b, "secret123"))
        val key = KeyUtil.generateRandomKey()
        // The key is wrapped for a alone.
        val wrapped = KeyUtil.buildAccountKeyMap(key, RedFileReader.readAsset(app, "9007.pkm")!!, arrayListOf(a))[a]!!
        cpk.initAccount(app, a)
        // Only a's account unwraps it; b's raises ErrorException.
        assertArrayEquals(key, cpk.decryptKey(wrapped))
        cpk.initAccount(app, b)
        assertThrows(ErrorException::class.java) { cpk.decryptKey(wrapped) }
    }

    @Test
    fun contactPickerAsksForContactsThenAddsPickedNumberOnce() {
        grantStorage()
        val step1 = step1(sourceFile())
        step1.findViewById<View>(R.id.iv_add_account).performClick()
        val perms = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS)
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(step1).nextStartedActivity.action)
        assertEquals(perms.toList(), shadowOf(step1).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(*perms)
        // Request code 1001 must match the activity's request; 0 is PERMISSION_GRANTED for both.
        step1.onRequestPermissionsResult(1001, perms, intArrayOf(0, 0))
        val picker = shadowOf(step1).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, picker.action)
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.data)

        // The contacts provider is registered only after the picker starts, before its result
        // arrives.
        Robolectric.setupContentProvider(PickerContacts::class.java, ContactsContract.AUTHORITY)
        // Contact id 7 matches the single row PickerContacts returns.
        val picked = Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"))
        shadowOf(step1).receiveResult(picker, Activity.RESULT_OK, picked)
        idle()
        val field = step1.findViewById<ContactsCompletionView>(R.id.et_account)
        // "+86 139 0000 1111" is stored as 13900001111. The time is zeroed because it varies per
        // run.
        assertEquals(listOf(ContactsPerson(0, "Li Lei", "13900001111", 0)), field.objects.map { it.copy(time = 0) })
        assertEquals("13900001111", RedFileDao.getInstance().queryAll().single().phone)
        // Picking the same contact again is refused and the field keeps one entry.
        shadowOf(step1).receiveResult(picker, Activity.RESULT_OK, picked)
        assertEquals("该接收者已存在", ShadowToast.getTextOfLatestToast())
        assertEquals(1, field.objects.size)
    }
}

/** The phone's contacts for the picker: one contact with one number written with country code and spaces. */
class PickerContacts : ContentProvider() {
    /**
     * Paths under /contacts answer the name and id. Every other path, such as the phone data
     * query, answers the number. Projection and selection are ignored.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            if (uri.path!!.startsWith("/contacts")) MatrixCursor(arrayOf("display_name", "_id")).apply { addRow(arrayOf("Li Lei", "7")) }
            else MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { addRow(arrayOf("+86 139 0000 1111")) }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

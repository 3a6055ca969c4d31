/*
 * Drives the password-mode encrypt and decrypt screens end to end under Robolectric. Each screen
 * is started from the intent the previous one fired, and the main looper is idled until background
 * work reports back. Helpers build each step-1 intent from FileUtils.getFileInfo, type into fields
 * and click, then follow captures the next started intent, checks its target class and launches
 * it, so screens must be followed in order. The tests check a byte-for-byte round trip, the single
 * archive made from several files, refusal of blank or wrong passwords, rename and delete from the
 * result screen, the size shown before encryption ends, and that the progress view completes only
 * once.
 */
package com.calleza.redfile.crypt

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.calleza.redfile.MyApplication
import com.calleza.redfile.R
import com.calleza.redfile.activity.DecFileStep1Activity
import com.calleza.redfile.activity.DecFileStep2Activity
import com.calleza.redfile.activity.EncFileStep1Activity
import com.calleza.redfile.activity.EncFileStep2Activity
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.EncDecProgressBean
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.widget.EncDecProgressView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
import kotlin.random.Random

/** Password mode through the four screens: EncFileStep1 -> EncFileStep2, DecFileStep1 -> DecFileStep2. */
@RunWith(RobolectricTestRunner::class)
class PasswordFlowTest {

    /**
     * Plaintext sources are written here, while the tests expect every output under
     * MyApplication.myFilesPath.
     */
    private lateinit var srcDir: File

    @Before
    fun setUp() {
        // Permissions are granted before any activity is built, so every screen started later
        // finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        srcDir = File(RuntimeEnvironment.getApplication().filesDir, "src").apply { mkdirs() }
    }

    /** Idles the main looper (animations and timers run on it) until [done] holds, for at most 20 s. */
    private fun waitUntil(done: () -> Boolean) {
        // The deadline is wall-clock time. The looper's clock is advanced separately in 200 ms
        // steps, so it can run far ahead of real time.
        val end = System.currentTimeMillis() + 20_000
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Advancing the paused main looper runs due animations and timers. The short sleep
            // that follows gives background threads real time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist for
     * findViewById straight away.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent): T =
            Robolectric.buildActivity(type, intent).setup().get()

    /**
     * nextStartedActivity removes the intent it returns, so each started intent is seen and
     * launched exactly once.
     */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        var next: Intent? = null
        waitUntil { next = shadowOf(from).nextStartedActivity; next != null }
        // Checking the class before launching makes a flow that lands on the wrong screen fail
        // here, not somewhere later.
        assertEquals(type.name, next!!.component!!.className)
        return start(type, next!!)
    }

    /**
     * performClick calls the listener directly and skips touch dispatch.
     */
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun encStep1(files: List<File>): EncFileStep1Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), EncFileStep1Activity::class.java)
                .putParcelableArrayListExtra("fileInfos", ArrayList(files.map { FileUtils.getFileInfo(it) }))
        val step1 = start(EncFileStep1Activity::class.java, intent)
        // Runs the work posted during setup before the password-mode radio button is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        click(step1, R.id.enc_type_pt_rb)
        return step1
    }

    /** Encrypts [files] in password mode; returns the finished EncFileStep2 (its fileInfo is the .enc). */
    private fun encrypt(files: List<File>, password: String, tips: String): EncFileStep2Activity {
        val step1 = encStep1(files)
        type(step1, R.id.et_ecn_key, password)
        type(step1, R.id.et_pt_tip, tips)
        click(step1, R.id.tv_pt_enc)
        val step2 = follow(step1, EncFileStep2Activity::class.java)
        // The finished flag is the only completion signal used. The title is checked afterwards to
        // confirm success rather than failure.
        waitUntil { step2.finished }
        assertEquals("加密完成", text(step2, R.id.tv_title))
        return step2
    }

    private fun decStep1(enc: File): DecFileStep1Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DecFileStep1Activity::class.java)
                .putExtra("fileInfo", FileUtils.getFileInfo(enc))
        return start(DecFileStep1Activity::class.java, intent)
    }

    /** Decrypts [enc] with [password] and returns the file written back into myFilesPath. */
    private fun decrypt(enc: File, password: String): File {
        val step1 = decStep1(enc)
        type(step1, R.id.et_ecn_key, password)
        click(step1, R.id.tv_pt_dec)
        val step2 = follow(step1, DecFileStep2Activity::class.java)
        // A non-null decoded file marks the end of decryption. Its path is then wrapped in a File
        // for reading.
        waitUntil { step2.getDecodedFile() != null }
        assertEquals("解密完成", text(step2, R.id.tv_title))
        return File(step2.getDecodedFile()!!.path)
    }

    @Test
    fun fileEncryptedWithPasswordAndHintDecryptsToSameBytes() {
        // A fixed seed makes the bytes repeatable. The size is 3 × 4096 + 123 = 12411, which is
        // not a multiple of 4096, so a partial tail is included.
        val bytes = Random(5).nextBytes(3 * 4096 + 123)
        val src = File(srcDir, "report.pdf").apply { writeBytes(bytes) }
        val events = ArrayList<Int>()
        // The subscription is made before encrypting so the event posted by the encrypt screen is
        // caught. A null eventId would throw in the callback.
        val sub = RxBus.instance.observe(CommonEvent::class.java).subscribe { events.add(it.eventId!!) }

        val enc = File(encrypt(listOf(src), "s3cret", "my pet").fileInfo!!.path)
        // The .enc name keeps the source's base name: report.pdf becomes report.enc in
        // myFilesPath.
        assertEquals(File(MyApplication.myFilesPath, "report.enc").path, enc.path)
        assertTrue(events.contains(20000))  // the home list is told to refresh

        val step1 = decStep1(enc)
        // The hint is shown on decrypt step 1 before any password is typed, so it must come from
        // the file itself.
        assertEquals("my pet", text(step1, R.id.tv_dec_tips))
        val dec = decrypt(enc, "s3cret")
        // Decryption restores the original name and .pdf suffix.
        assertEquals(File(MyApplication.myFilesPath, "report.pdf").path, dec.path)
        assertArrayEquals(bytes, dec.readBytes())
        // Disposing stops the subscription collecting events from later tests.
        sub.dispose()
    }

    @Test
    fun twoFilesAreZippedEncryptedAndDecryptedBackToTheArchive() {
        val a = File(srcDir, "a.txt").apply { writeText("first file") }
        val b = File(srcDir, "b.txt").apply { writeText("second file") }
        // An empty hint is allowed.
        val enc = File(encrypt(listOf(a, b), "pw", "").fileInfo!!.path)
        // Two inputs become one archive named RedFileArchive, whatever the source names.
        assertEquals("RedFileArchive.enc", enc.name)

        val dec = decrypt(enc, "pw")
        // Decryption returns the archive itself, not its extracted files.
        assertEquals("RedFileArchive.zip", dec.name)
        ZipFile(dec).use { zip ->
            val names = zip.entries().toList().map { it.name.substringAfterLast('/') }.sorted()
            assertEquals(listOf("a.txt", "b.txt"), names)
        }
    }

    @Test
    fun wrongPasswordIsRefusedOnDecryptStep1() {
        // The note is encrypted first so the next step has a real file with a known password.
        val enc = File(encrypt(listOf(File(srcDir, "note.txt").apply { writeText("hello") }), "right", "").fileInfo!!.path)
        val step1 = decStep1(enc)
        type(step1, R.id.et_ecn_key, "wrong")
        click(step1, R.id.tv_pt_dec)
        // One second of looper time lets the posted toast appear before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(step1.getString(R.string.str_pwd_error), ShadowToast.getTextOfLatestToast())
        // The wrong password is rejected on step 1, so no decrypt screen is started.
        assertNull(shadowOf(step1).nextStartedActivity)

        // the file gone before step 2 starts: a decrypt error, not a crash
        type(step1, R.id.et_ecn_key, "right")
        click(step1, R.id.tv_pt_dec)
        var next: Intent? = null
        // The intent for step 2 is captured here but not yet launched.
        waitUntil { next = shadowOf(step1).nextStartedActivity; next != null }
        // Deleting the .enc between the two steps makes step 2 start against a missing file.
        assertTrue(enc.delete())
        val step2 = start(DecFileStep2Activity::class.java, next!!)
        // Step 2 finishes itself and shows the failure toast, rather than throwing.
        waitUntil { step2.isFinishing }
        assertEquals("解密失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyPasswordIsRefusedOnEncryptStep1() {
        val step1 = encStep1(listOf(File(srcDir, "note.txt").apply { writeText("hello") }))
        // A password of only spaces is treated the same as an empty one.
        type(step1, R.id.et_ecn_key, "   ")
        click(step1, R.id.tv_pt_enc)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(step1).nextStartedActivity)
    }

    @Test
    fun encryptedFileIsRenamedAndDeletedFromEncryptStep2() {
        val step2 = encrypt(listOf(File(srcDir, "plan.txt").apply { writeText("plan") }), "pw", "")
        val events = ArrayList<Int>()
        // Subscribing after encryption leaves out the encrypt screen's own event, so only rename
        // and delete are counted.
        val sub = RxBus.instance.observe(CommonEvent::class.java).subscribe { events.add(it.eventId!!) }
        // The right-hand icon opens an action sheet. Its rename button then opens a second dialog,
        // which is why the latest dialog is fetched again.
        click(step2, R.id.iv_right)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rename_btn).performClick()
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<EditText>(R.id.et_name).setText("plan-b")
        rename.findViewById<View>(R.id.btnOK).performClick()
        val renamed = File(MyApplication.myFilesPath, "plan-b.enc")  // the suffix is kept
        // The screen's own fileInfo is updated to the renamed path, not just the file on disk.
        assertEquals(renamed.path, step2.fileInfo!!.path)
        assertTrue(renamed.exists())
        // A successful rename posts exactly one event.
        assertEquals(listOf(20000), events)

        click(step2, R.id.iv_right)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.share_btn).performClick()  // the sheet's delete
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOK).performClick()
        // Deleting closes the result screen.
        waitUntil { step2.isFinishing }
        assertFalse(renamed.exists())
        // The delete posts one more event of the same id.
        assertEquals(listOf(20000, 20000), events)
        sub.dispose()
    }

    @Test
    fun encryptStep2WithoutTotalShowsTheFilesSummedSize() {
        val a = File(srcDir, "a.txt").apply { writeText("first file") }
        val b = File(srcDir, "b.txt").apply { writeText("second file!") }
        val intent = Intent(RuntimeEnvironment.getApplication(), EncFileStep2Activity::class.java)
                .putParcelableArrayListExtra("fileInfos", ArrayList(listOf(a, b).map { FileUtils.getFileInfo(it) }))
                .putExtra("fileName", "RedFileArchive").putExtra("isZip", true).putExtra("password", "pw")
        val step2 = start(EncFileStep2Activity::class.java, intent)
        // "first file" is 10 bytes and "second file!" is 12, so 22 bytes are formatted by
        // FileUtils.formatSize.
        val sum = FileUtils.formatSize(a.length() + b.length())
        // Stopping on either condition keeps the wait from hanging if the job ends before the size
        // is seen.
        waitUntil { text(step2, R.id.tv_file_size) == sum || step2.finished }
        // If the job was still running at that point, the summed size was shown while work was in
        // progress.
        assertFalse(step2.finished)
        // Waits for the job to end so its background work does not run past the test.
        waitUntil { step2.finished }
    }

    @Test
    fun lateProgressOfASmallJobNeitherRestartsTheBarNorCompletesAgain() {
        // The view is built on its own, with no activity.
        val view = EncDecProgressView(RuntimeEnvironment.getApplication())
        val percent = view.findViewById<TextView>(R.id.progress_text)
        view.setProgress(EncDecProgressBean(10, 1, 10f))
        // Four seconds of looper time lets the first update's animation run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        view.setProgress(EncDecProgressBean(10, 9, 90f))  // the job outlasts the 3 s animation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A late update, arriving after the animation has ended, leaves the bar at full rather
        // than starting it again.
        assertEquals("100.00%", percent.text.toString())
        var completions = 0
        // The listener is attached only after the bar already reads full, so the final update must
        // still report completion.
        view.setComplete(object : EncDecProgressView.OnCompleteListener {
            override fun onComplete() { completions++ }
        })
        view.setProgress(EncDecProgressBean(10, 10, 100f))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // A single completion is counted, even though the bar had already reached 100% before.
        assertEquals(1, completions)
    }
}

/*
 * Drives the app's secondary screens under Robolectric: files opened by other apps through
 * OutSideFileDialogActivity, the file info screen and its options dialog, the help pages and the
 * protocol web page. Each test builds an activity with setup() and acts through view or dialog
 * clicks. It then reads the next started intent from the activity's shadow and checks its target
 * class and extras. Background work is awaited by waitFor, which idles the main looper in a loop
 * until a condition holds or five seconds pass. SharedDownload is registered as a documents
 * provider that gives a file's name and a byte stream but no file path.
 */
package com.calleza.redfile.misc

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.calleza.redfile.MyApplication
import com.calleza.redfile.R
import com.calleza.redfile.activity.DecFileStep1Activity
import com.calleza.redfile.activity.EncFileStep1Activity
import com.calleza.redfile.activity.FileInfoActivity
import com.calleza.redfile.activity.HelpActivity
import com.calleza.redfile.activity.HelpNextActivity
import com.calleza.redfile.activity.OutSideFileDialogActivity
import com.calleza.redfile.activity.ProtocolActivity
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.pick.FakeMediaStore
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.format.EncryptionType
import com.calleza.redfile.util.format.RedFileEncoder
import com.calleza.redfile.widget.dialog.AppShareDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/**
 * Main-thread work posted by the screens runs only when a test idles the main looper, which is why
 * waitFor and clickInDialog idle explicitly.
 */
@RunWith(RobolectricTestRunner::class)
class MiscScreensTest {

    /**
     * A getter, so every use reads the application Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test so the screens' storage permission checks pass.
     */
    @Before
    fun grantStorage() = shadowOf(app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /** Idles the main looper until [done] holds, for io-thread work (bounded). */
    private fun waitFor(done: () -> Boolean) {
        // Deadline five seconds from now; the loop polls every 20 ms until then.
        val end = System.currentTimeMillis() + 5000
        // The condition is checked first, so a condition that already holds skips idling entirely.
        while (!done() && System.currentTimeMillis() < end) {
            // Idling runs callbacks that io-thread work has posted back to the main thread; the
            // sleep gives that work time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The condition is evaluated once more, so one met exactly at the deadline still passes;
        // otherwise the test fails with "timed out".
        assertTrue("timed out", done())
    }

    /** Opens [uri] the way another app does and returns the finished screen's next started intent. */
    private fun openFromOutside(uri: Uri): Intent? {
        // The uri travels as the intent's data, as in a view request from another app.
        val view = Intent(Intent.ACTION_VIEW, uri)
        val outside = Robolectric.buildActivity(OutSideFileDialogActivity::class.java, view).setup().get()
        // The dialog activity finishes once it has routed or refused the file, so waiting on
        // isFinishing also covers any copy done off the main thread.
        waitFor { outside.isFinishing }
        // Null when the screen started nothing, which the missing-file check relies on.
        return shadowOf(outside).nextStartedActivity
    }

    /**
     * Parent folders are created first; an existing file of the same name is overwritten.
     */
    private fun plainFile(name: String, text: String) =
            File(MyApplication.myFilesPath, name).apply { parentFile!!.mkdirs(); writeText(text) }

    /** A password-protected .enc file: the app's own header followed by a payload. */
    private fun encFile(name: String): File {
        // The header comes from encoding a real small file with AES256, password "pw" and tip
        // "tip"; each call rewrites source.txt.
        val source = FileUtils.getFileInfo(plainFile("source.txt", "secret"))
        val header = RedFileEncoder().encodeFile(source, EncryptionType.AES256, "pw", "tip", false, null)
        // The 64 zero bytes after the header serve as the payload.
        return File(MyApplication.myFilesPath, name).apply { writeBytes(header + ByteArray(64)) }
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent): T =
            Robolectric.buildActivity(type, intent).setup().get()

    /**
     * The click runs synchronously; nothing posted by it runs until the looper is idled.
     */
    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun clickInDialog(id: Int) {
        // Always targets the most recently shown dialog, so a click that opens a new dialog
        // redirects the next call to it.
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        // Idling lets a dialog opened by this click appear before the next lookup.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun plainFileSharedByContentUriGoesToEncryption() {
        // another app's content:// uri without a file path: the content is copied into the cache
        val shared = File(app.filesDir, "notes.txt").apply { writeText("hello") }
        val uri = FileProvider.getUriForFile(app, "com.calleza.redfile.fileprovider", shared)
        val next = openFromOutside(uri)!!
        assertEquals(EncFileStep1Activity::class.java.name, next.component!!.className)
        // The boolean extra outFile is expected true for a file received from another app.
        assertTrue(next.getBooleanExtra("outFile", false))
        val info = next.getParcelableArrayListExtra<FileInfo>("fileInfos")!!.single()
        assertEquals("notes.txt", info.name)
        // The copy holds the same text, so the content was read through the resolver rather than
        // from a path.
        assertEquals("hello", File(info.path!!).readText())
        val step1 = start(EncFileStep1Activity::class.java, next)
        assertEquals("notes.txt", step1.findViewById<TextView>(R.id.tv_file_name).text.toString())
    }

    @Test
    fun encFileOpenedByFileUriGoesToDecryptionAndMissingFileIsRefused() {
        val enc = encFile("report.enc")
        val next = openFromOutside(Uri.fromFile(enc))!!
        assertEquals(DecFileStep1Activity::class.java.name, next.component!!.className)
        val info = next.getParcelableExtra<FileInfo>("fileInfo")!!
        assertEquals(enc.path, info.path)
        // The file info built from the header carries encryptType 1.
        assertEquals(1, info.encryptType)
        val step1 = start(DecFileStep1Activity::class.java, next)
        // The decryption screen accepted the file instead of finishing.
        assertFalse(step1.isFinishing)

        // gone.txt is never written, so the screen starts nothing and shows the missing-file
        // toast.
        val missing = openFromOutside(Uri.fromFile(File(MyApplication.myFilesPath, "gone.txt")))
        assertEquals(null, missing)
        assertEquals(app.getString(R.string.file_no_exist_error), ShadowToast.getTextOfLatestToast())
    }

    /** Makes [authority] one of the system's documents providers, as the downloads and media ones are on a device. */
    private fun documentsProvider(authority: String) {
        // Package name, class name and authority are all derived from the authority string.
        val provider = ProviderInfo().apply { packageName = authority; name = "$authority.Provider"; this.authority = authority }
        shadowOf(app.packageManager).addOrUpdateProvider(provider)
        // The PROVIDER_INTERFACE filter makes a package manager query for documents providers
        // return this authority, which is how the platform tells a documents provider from any
        // other.
        shadowOf(app.packageManager).addIntentFilterForProvider(ComponentName(authority, provider.name),
                IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
    }

    @Test
    fun downloadAndVideoDocumentsOpenedFromOutsideGoToEncryption() {
        // a download whose document id is not a plain number, as newer systems give
        val downloads = "com.android.providers.downloads.documents"
        documentsProvider(downloads)
        // SharedDownload answers for the downloads authority, so both the name query and openFile
        // reach it.
        Robolectric.setupContentProvider(SharedDownload::class.java, downloads)
        val download = openFromOutside(DocumentsContract.buildDocumentUri(downloads, "msf:42"))
        assertEquals(EncFileStep1Activity::class.java.name, download?.component?.className)
        val copy = download!!.getParcelableArrayListExtra<FileInfo>("fileInfos")!!.single()
        assertEquals("report.txt", copy.name)
        // The text comes from SharedDownload.openFile, proving the stream was copied.
        assertEquals("downloaded", File(copy.path!!).readText())

        // a video of the media documents is the video's row, not the image of the same number
        val media = "com.android.providers.media.documents"
        documentsProvider(media)
        // FakeMediaStore answers MediaStore.AUTHORITY, so media rows inserted below can be read
        // back.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // Both tables get a row with _ID 7, so only the "video" prefix of the document id can pick
        // the right table.
        for ((table, name) in listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "a.jpg", MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "v.mp4")) {
            val file = File(Environment.getExternalStorageDirectory(), "DCIM/$name").apply { parentFile!!.mkdirs(); writeText(name) }
            app.contentResolver.insert(table, ContentValues().apply {
                put(MediaStore.MediaColumns._ID, 7)
                put(MediaStore.MediaColumns.DATA, file.path)
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            })
        }
        val video = openFromOutside(DocumentsContract.buildDocumentUri(media, "video:7"))
        assertEquals("v.mp4", video?.getParcelableArrayListExtra<FileInfo>("fileInfos")?.single()?.name)
    }

    @Test
    fun fileInfoShowsRenamesAndDeletesFile() {
        val file = plainFile("plan.txt", "0123456789")
        val screen = start(FileInfoActivity::class.java,
                Intent(app, FileInfoActivity::class.java).putExtra("fileInfo", FileUtils.getFileInfo(file)))
        assertEquals(app.getString(R.string.format_file_name, "plan.txt"),
                screen.findViewById<TextView>(R.id.tv_file_name).text.toString())
        // Ten characters give a 10-byte file, shown as "10.00B".
        assertEquals(app.getString(R.string.format_file_size, "10.00B"),
                screen.findViewById<TextView>(R.id.tv_file_size).text.toString())

        // iv_right opens the options dialog used by the following dialog clicks.
        click(screen, R.id.iv_right)
        clickInDialog(R.id.rename_btn)
        // Only the base name is typed; the renamed file keeps its .txt extension, as the next
        // check shows.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.et_input).setText("draft")
        clickInDialog(R.id.tv_confirm_dialog)
        val renamed = File(file.parent, "draft.txt")
        assertTrue(renamed.exists())
        assertFalse(file.exists())
        assertEquals("draft.txt", screen.findViewById<TextView>(R.id.tv_title).text.toString())

        click(screen, R.id.iv_right)
        clickInDialog(R.id.delete_layout)
        clickInDialog(R.id.tv_confirm_dialog)
        // Deleting ends with the screen finishing, possibly after background work, hence the wait.
        waitFor { screen.isFinishing }
        assertFalse(renamed.exists())
    }

    @Test
    fun fileInfoOptionsEncryptShareAndDecrypt() {
        val plain = start(FileInfoActivity::class.java, Intent(app, FileInfoActivity::class.java)
                .putExtra("fileInfo", FileUtils.getFileInfo(plainFile("a.txt", "a"))))
        click(plain, R.id.iv_right)
        clickInDialog(R.id.encrypt_layout)
        val enc = shadowOf(plain).nextStartedActivity
        assertEquals(EncFileStep1Activity::class.java.name, enc.component!!.className)
        assertEquals("a.txt", enc.getParcelableArrayListExtra<FileInfo>("fileInfos")!!.single().name)
        // share: a mail app is offered and gets the file through the app's FileProvider
        val mail = ComponentName("com.example.email", "com.example.email.Compose")
        // A single activity accepting ACTION_SEND for any type is registered, so the share dialog
        // lists exactly one app.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND).apply { addDataType("*/*") })
        }
        click(plain, R.id.iv_right)
        clickInDialog(R.id.share_btn)
        val apps = (ShadowDialog.getLatestDialog() as AppShareDialog).findViewById<RecyclerView>(R.id.list_view)
        // Both the adapter count and the child count must reach 1, because the row must be laid
        // out before it can be clicked.
        waitFor { apps.adapter!!.itemCount == 1 && apps.childCount == 1 }
        apps.getChildAt(0).performClick()
        val send = shadowOf(plain).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(mail, send.component)
        // The stream is a content uri, not a file uri.
        assertEquals("content", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)

        // The same options dialog on an encrypted file offers decryption instead.
        val sealed = start(FileInfoActivity::class.java, Intent(app, FileInfoActivity::class.java)
                .putExtra("fileInfo", FileUtils.getFileInfo(encFile("b.enc"))))
        click(sealed, R.id.iv_right)
        clickInDialog(R.id.decrypt_layout)
        val dec = shadowOf(sealed).nextStartedActivity
        assertEquals(DecFileStep1Activity::class.java.name, dec.component!!.className)
        assertEquals("b.enc", dec.getParcelableExtra<FileInfo>("fileInfo")!!.name)
    }

    @Test
    fun helpTopicOpensItsPages() {
        val help = start(HelpActivity::class.java, Intent(app, HelpActivity::class.java))
        // The cv_2 card opens the help topic whose title is how_del_file.
        click(help, R.id.cv_2)
        val next = shadowOf(help).nextStartedActivity
        assertEquals(HelpNextActivity::class.java.name, next.component!!.className)
        val pages = start(HelpNextActivity::class.java, next)
        assertEquals(app.getString(R.string.how_del_file), pages.findViewById<TextView>(R.id.tv_title).text.toString())
        val pager = pages.findViewById<ViewPager>(R.id.vp_content)
        assertEquals(5, pager.adapter!!.count)
        // Pages are keyed by their "n/5" tip text, so the checks do not depend on the order of the
        // pager's children.
        val tips = (0 until pager.childCount).map { pager.getChildAt(it) }
                .associateBy { it.findViewById<TextView>(R.id.tv_tip).text.toString() }
        assertEquals((1..5).map { "$it/5" }.toSet(), tips.keys)
        val first = tips.getValue("1/5")
        assertEquals(app.getString(R.string.help_2_1), first.findViewById<TextView>(R.id.tv_content).text.toString())
        assertNotNull(first.findViewById<ImageView>(R.id.iv_banner).drawable)
    }

    @Test
    fun protocolLoadsItsPageAndHidesProgressWhenDone() {
        val screen = start(ProtocolActivity::class.java, Intent(app, ProtocolActivity::class.java))
        val web = screen.findViewById<WebView>(R.id.wb_view)
        // The loaded address is compared after trimming surrounding whitespace.
        assertEquals("http://app.example/app/help/agreement.html", shadowOf(web).lastLoadedUrl.trim())
        // The chrome client's progress callback is invoked directly with 100, as when the page
        // finishes loading.
        shadowOf(web).webChromeClient!!.onProgressChanged(web, 100)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.loading_progress).visibility)
    }
}

/** The downloads' documents provider: every document is "report.txt", its bytes given without a file path. */
class SharedDownload : ContentProvider() {
    /**
     * Returns one row whose DISPLAY_NAME column is "report.txt" and whose other requested columns
     * are null; the projection must be non-null.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(p).apply { addRow(p!!.map { if (it == OpenableColumns.DISPLAY_NAME) "report.txt" else null }) }
    /**
     * Each call rewrites the cache file with "downloaded" and opens it read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(context!!.cacheDir, "download").apply { writeText("downloaded") }, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun onCreate() = true
    /**
     * The remaining operations return null or zero; the tests only query and open.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

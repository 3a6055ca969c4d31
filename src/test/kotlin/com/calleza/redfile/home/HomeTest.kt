/*
 * Exercises MainActivity's file list over MyApplication.myFilesPath. Files are written straight to
 * disk, the activity is launched, and waitUntil idles the main looper until the adapter's names
 * match, because listing finishes off the main thread. Rows are reached by forcing a 1080×1920
 * measure and layout so view holders exist, and are then clicked, long-pressed or tapped. Dialogs
 * are reached through ShadowDialog.getLatestDialog. The tests cover refresh and back-to-root
 * events, folder navigation, keyword search, edit-mode deletion, opening and unzipping, encrypt
 * and decrypt routing, sharing, rename and delete.
 */
package com.calleza.redfile.home

import android.Manifest
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calleza.redfile.MyApplication
import com.calleza.redfile.R
import com.calleza.redfile.activity.AddFilesEncDecActivity
import com.calleza.redfile.activity.DecFileStep1Activity
import com.calleza.redfile.activity.EncFileStep1Activity
import com.calleza.redfile.activity.FileInfoActivity
import com.calleza.redfile.activity.MainActivity
import com.calleza.redfile.adapter.MainFileAdapter
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.util.format.EncryptionType
import com.calleza.redfile.util.format.RedFileEncoder
import com.calleza.redfile.widget.dialog.AppShareDialog
import com.calleza.redfile.widget.dialog.FileActionDialog
import com.calleza.redfile.widget.dialog.FileOptionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * A getter, so myFilesPath is read on every use rather than once when the test is built.
     */
    private val root get() = File(MyApplication.myFilesPath)

    /**
     * Parent folders are created first, so nested names like "docs/inner.txt" work. The content
     * defaults to "x".
     */
    private fun file(name: String, text: String = "x") = File(root, name).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun launch(): MainActivity {
        // Permissions are granted before the activity is built, so it can list storage from
        // creation.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Idles the main looper until [done] holds, waiting for io-thread work (5 s at most). */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Idling comes before the check, so results posted back by background threads are
            // applied before each test of the condition.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // check throws IllegalStateException once 5 s of wall time have passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun adapter(main: MainActivity) = main.findViewById<RecyclerView>(R.id.rv_files).adapter as MainFileAdapter

    /**
     * Sorting makes the comparisons independent of listing order.
     */
    private fun names(main: MainActivity) = adapter(main).data.map { it.name }.sorted()

    private fun item(list: RecyclerView, position: Int): View {
        // A RecyclerView creates no view holders until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition returns null and the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun row(main: MainActivity, name: String) =
            item(main.findViewById(R.id.rv_files), adapter(main).data.indexOfFirst { it.name == name })

    /** Taps the middle of [view] through touch dispatch, as a finger would. */
    private fun tap(view: View) {
        // Down and up share one timestamp and hit the view's centre. The event goes through
        // onTouchEvent and touch listeners, which performClick would skip.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.width / 2f, view.height / 2f, 0))
        // Runs any click that the up event posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Installs an app whose activity takes [action] for any type. */
    private fun installApp(pkg: String, action: String): ComponentName {
        val component = ComponentName(pkg, "$pkg.Main")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(action).apply { addDataType("*/*") })
        return component
    }

    /** Long-presses a row and clicks [option] in the file option dialog it opens. */
    private fun chooseOption(main: MainActivity, name: String, option: Int) {
        row(main, name).performLongClick()
        // The cast fails if the long press opened any other dialog.
        val dialog = ShadowDialog.getLatestDialog() as FileOptionDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(option).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun listsMyFilesRefreshesOnEventsAndOpensScreens() {
        file("a.txt")
        file("docs/inner.txt")
        file("docs/photo.png")
        val main = launch()
        // The folder is listed as one entry, "docs". Its contents are not shown at the top level.
        waitUntil { names(main) == listOf("a.txt", "docs") }

        // a file added elsewhere appears on the refresh event
        file("b.txt")
        // The file was written after the first listing, so it appears only once this event
        // triggers a reload.
        RxBus.instance.post(CommonEvent(20000))
        waitUntil { names(main) == listOf("a.txt", "b.txt", "docs") }

        // a tap on a folder opens it; the reload event goes back to my files
        row(main, "docs").performClick()
        waitUntil { names(main) == listOf("inner.txt", "photo.png") }
        // a picture shows its thumbnail (through Glide), other files their type icon
        assertEquals(View.VISIBLE, row(main, "photo.png").findViewById<View>(R.id.fl_iv).visibility)
        assertEquals(View.GONE, row(main, "inner.txt").findViewById<View>(R.id.fl_iv).visibility)
        // This event returns the list from inside the folder to the top level.
        RxBus.instance.post(CommonEvent(10001))
        waitUntil { names(main) == listOf("a.txt", "b.txt", "docs") }

        // a tap on a file opens its info; the add button opens the add screen
        row(main, "a.txt").performClick()
        // The intent is taken without being launched; only its target and extra are checked.
        val info = shadowOf(main).nextStartedActivity
        assertEquals(FileInfoActivity::class.java.name, info.component!!.className)
        assertEquals(File(root, "a.txt").path, info.getParcelableExtra<FileInfo>("fileInfo")!!.path)
        main.findViewById<View>(R.id.tv_add).performClick()
        assertEquals(AddFilesEncDecActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun searchShowsMatchingFilesWithTheKeywordMarked() {
        file("report.txt"); file("export.zip"); file("notes.txt")
        val main = launch()
        waitUntil { names(main).size == 3 }
        // Typing the keyword filters the list, with no other action needed.
        main.findViewById<EditText>(R.id.et_search).setText("port")
        waitUntil { names(main) == listOf("export.zip", "report.txt") }
        val title = row(main, "report.txt").findViewById<TextView>(R.id.tv_date).text as Spanned
        val span = title.getSpans(0, title.length, ForegroundColorSpan::class.java).single()
        // "port" sits at indices 2 to 6 of "report.txt", so the span covers exactly those
        // characters.
        assertEquals(2, title.getSpanStart(span))
        assertEquals(6, title.getSpanEnd(span))
        // a row bound while the keyword is set shows its own name even if the keyword isn't in it
        adapter(main).setList(arrayListOf(FileUtils.getFileInfo(File(root, "notes.txt"))))
        assertEquals("notes.txt", row(main, "notes.txt").findViewById<TextView>(R.id.tv_date).text.toString())

        main.findViewById<EditText>(R.id.et_search).setText("")
        waitUntil { names(main).size == 3 }
        // Once the keyword is cleared, rows are bound with plain text and no spans.
        assertFalse(row(main, "report.txt").findViewById<TextView>(R.id.tv_date).text is Spanned)
    }

    @Test
    fun editModeDeletesTheCheckedFiles() {
        file("a.txt"); file("b.txt"); file("c.txt")
        val main = launch()
        waitUntil { names(main).size == 3 }
        val delete = main.findViewById<View>(R.id.tv_delete)
        main.findViewById<View>(R.id.tv_edit).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_edit_bar).visibility)
        // The delete button stays disabled while nothing is checked.
        assertFalse(delete.isEnabled)

        // out of edit mode, a tap on the check-box slot checks nothing
        row(main, "a.txt")  // bound once in edit mode
        // Back leaves edit mode, so the next tap lands while the adapter is not editing.
        main.onBackPressed()
        tap(row(main, "a.txt").findViewById(R.id.container))
        // Edit mode is entered again only to read the check state left by that tap.
        main.findViewById<View>(R.id.tv_edit).performClick()
        assertTrue(adapter(main).data.none { it.isCheck })

        // select all, then uncheck one: two are left to delete
        main.findViewById<View>(R.id.tv_select_all).performClick()
        assertTrue(adapter(main).isAllChecked())
        // In edit mode, clicking a row's container unchecks it, leaving a and c checked.
        row(main, "b.txt").findViewById<View>(R.id.container).performClick()
        assertTrue(delete.isEnabled)
        delete.performClick()
        waitUntil { names(main) == listOf("b.txt") }
        assertFalse(File(root, "a.txt").exists())
        assertFalse(File(root, "c.txt").exists())
        assertTrue(File(root, "b.txt").exists())
        // A finished delete also leaves edit mode.
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_edit_bar).visibility)
        // The surviving row is not left checked.
        assertFalse(adapter(main).data.single().isCheck)
    }

    @Test
    fun openOffersTheViewerAppsAndUnzipsAZip() {
        file("a.txt")
        // A one-entry zip, later expected to extract into a folder named after the archive.
        ZipOutputStream(File(root, "pack.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("inside.txt"))
            it.write("zipped".toByteArray())
            it.closeEntry()
        }
        // Exactly one app is installed for viewing, so the open dialog lists a single entry.
        val viewer = installApp("com.example.viewer", Intent.ACTION_VIEW)
        val main = launch()
        waitUntil { names(main).size == 2 }

        chooseOption(main, "a.txt", R.id.open_layout)
        val open = latestDialog() as FileActionDialog
        assertTrue(open.isShowing)
        val apps = open.findViewById<RecyclerView>(R.id.rv_apps)
        assertEquals(1, apps.adapter!!.itemCount)
        item(apps, 0).performClick()
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(viewer, view.component)
        // The file reaches the viewer through a content URI, not a file path.
        assertEquals("content", view.data!!.scheme)
        // Choosing an app closes the open dialog.
        assertFalse(open.isShowing)

        chooseOption(main, "pack.zip", R.id.open_layout)
        // Opening a zip extracts it into "pack", next to the archive.
        waitUntil { names(main).contains("pack") }
        assertEquals("zipped", File(root, "pack/inside.txt").readText())
    }

    @Test
    fun encryptAndDecryptStartTheirScreens() {
        file("a.txt")
        val header = RedFileEncoder().encodeFile(FileInfo().apply { name = "b.txt"; suffix = ".txt" },
                EncryptionType.AES256, "secret", null, true, null)
        File(root, "b.enc").writeBytes(header + ByteArray(64))
        val main = launch()
        waitUntil { names(main).size == 2 }

        chooseOption(main, "a.txt", R.id.encrypt_layout)
        val enc = shadowOf(main).nextStartedActivity
        assertEquals(EncFileStep1Activity::class.java.name, enc.component!!.className)
        // Encryption receives a list extra even for a single file.
        assertEquals("a.txt", enc.getParcelableArrayListExtra<FileInfo>("fileInfos")!!.single().name)

        // an encrypted file offers decrypt instead of open and encrypt
        row(main, "b.enc").performLongClick()
        val options = latestDialog()
        // For an encrypted file, the option dialog hides encrypt and offers decrypt.
        assertEquals(View.GONE, options.findViewById<View>(R.id.encrypt_layout).visibility)
        options.findViewById<View>(R.id.decrypt_layout).performClick()
        val dec = shadowOf(main).nextStartedActivity
        assertEquals(DecFileStep1Activity::class.java.name, dec.component!!.className)
        assertEquals(File(root, "b.enc").path, dec.getParcelableExtra<FileInfo>("fileInfo")!!.path)
    }

    @Test
    fun shareOffersTheAppsThatTakeTheFile() {
        file("a.txt")
        val main = launch()
        waitUntil { names(main).size == 1 }

        // with no app to share to, the dialog stops loading and lists none
        chooseOption(main, "a.txt", R.id.share_btn)
        val none = latestDialog() as AppShareDialog
        // The progress bar hides once the app query ends, even when no app is found.
        waitUntil { none.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        assertEquals(0, none.findViewById<RecyclerView>(R.id.list_view).adapter!!.itemCount)
        none.findViewById<View>(R.id.cancel_btn).performClick()

        // The sharing app is installed only after the first dialog, so the second dialog finds
        // exactly one.
        val mail = installApp("com.example.email", Intent.ACTION_SEND)
        chooseOption(main, "a.txt", R.id.share_btn)
        val share = latestDialog() as AppShareDialog
        val apps = share.findViewById<RecyclerView>(R.id.list_view)
        waitUntil { apps.adapter!!.itemCount == 1 }
        item(apps, 0).performClick()
        val send = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(mail, send.component)
        // The file is attached as a content URI in EXTRA_STREAM.
        assertEquals("content", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
        assertFalse(share.isShowing)
    }

    @Test
    fun renameAndDeleteChangeTheDisk() {
        file("a.txt", "keep"); file("b.txt")
        val main = launch()
        waitUntil { names(main).size == 2 }

        // a name that is taken keeps both files and says so
        chooseOption(main, "a.txt", R.id.rename_btn)
        val taken = latestDialog()
        // The dialog adds the suffix, so "b" becomes b.txt, which already exists.
        taken.findViewById<EditText>(R.id.et_input).setText("b")
        taken.findViewById<View>(R.id.tv_confirm_dialog).performClick()
        assertEquals("文件名已存在", ShadowToast.getTextOfLatestToast())
        // The dialog stays open after a refused name, so a new name can be typed in it.
        assertTrue(taken.isShowing)
        assertEquals(listOf("keep", "x"), listOf(File(root, "a.txt").readText(), File(root, "b.txt").readText()))

        // the typed name keeps the file's suffix
        taken.findViewById<EditText>(R.id.et_input).setText("renamed")
        // The same dialog is confirmed again, now with a free name.
        taken.findViewById<View>(R.id.tv_confirm_dialog).performClick()
        waitUntil { names(main) == listOf("b.txt", "renamed.txt") }
        assertEquals("keep", File(root, "renamed.txt").readText())
        assertFalse(File(root, "a.txt").exists())

        // an invalid name keeps the dialog open and the file as it is
        chooseOption(main, "b.txt", R.id.rename_btn)
        val invalid = latestDialog()
        // A slash makes the name invalid. The dialog stays open and nothing is renamed.
        invalid.findViewById<EditText>(R.id.et_input).setText("bad/name")
        invalid.findViewById<View>(R.id.tv_confirm_dialog).performClick()
        assertTrue(invalid.isShowing)
        assertTrue(File(root, "b.txt").exists())
        // Dismissed by hand, because an invalid name keeps it open.
        invalid.dismiss()

        // Delete from the option dialog removes the file with no confirmation step.
        chooseOption(main, "b.txt", R.id.delete_layout)
        waitUntil { names(main) == listOf("renamed.txt") }
        assertFalse(File(root, "b.txt").exists())
    }
}

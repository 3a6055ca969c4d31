/*
 * Exercises the file picker screen AddFilesEncDecActivity across its four tabs: images, videos,
 * the app's own folder and local storage. FakeMediaStore keeps inserted rows per table path and
 * replays them for queries, so the media tabs list exactly the rows a test inserted. Each test
 * opens the screen on a tab and waits for the background loads. It then lays out a list by hand at
 * 1080 by 4000 so row views exist, and ticks, sorts, searches or navigates. Finally it checks the
 * selection count, the visible controls and the started intent. TABS maps a tab index to its
 * fragment class, which page() uses to find the right page, since pages share view ids.
 */
package com.calleza.redfile.pick

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.calleza.redfile.MyApplication
import com.calleza.redfile.R
import com.calleza.redfile.activity.AddFilesEncDecActivity
import com.calleza.redfile.activity.DecFileStep1Activity
import com.calleza.redfile.activity.EncFileStep1Activity
import com.calleza.redfile.adapter.AddImageBucketAdapter
import com.calleza.redfile.adapter.NavigationBarAdapter
import com.calleza.redfile.bean.CommonEvent
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.bean.VirtualFolder
import com.calleza.redfile.cipher.CipherConfig
import com.calleza.redfile.fragment.AddLocalFragment
import com.calleza.redfile.fragment.AddRedFileFragment
import com.calleza.redfile.util.DateUtil
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.RxBus
import com.calleza.redfile.widget.SyLinearLayoutManager
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The device's MediaStore, as far as the picker reads it: rows inserted by the test, queried back. */
class FakeMediaStore : ContentProvider() {
    /**
     * Keyed by the uri's path, so the images and videos tables keep separate rows.
     */
    private val rows = HashMap<String, MutableList<ContentValues>>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // A copy of the values is stored; the table uri itself is returned rather than a row uri.
        rows.getOrPut(uri.path!!) { ArrayList() }.add(ContentValues(values))
        return uri
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(projection).apply { rows[uri.path].orEmpty().forEach { v -> addRow(projection!!.map { v.get(it) }) } }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PickFilesTest {

    private val storage get() = Environment.getExternalStorageDirectory()

    @Before
    fun grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [check] holds, while the presenters' io-thread work finishes. */
    private fun waitUntil(check: () -> Boolean) {
        // Deadline five seconds ahead; polls every 20 ms.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Idles before every check, so pending main-thread work runs even when the condition
            // already holds.
            idle()
            if (check()) return
            // Fails the test with "timed out" only after a failed check past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun file(parent: File, name: String, text: String = "content", time: Long = 0): File =
        File(parent, name).apply {
            parentFile!!.mkdirs(); writeText(text)
            // A time of 0 leaves the modification time at the moment of writing; otherwise it is
            // set in milliseconds.
            if (time > 0) setLastModified(time)
        }

    /** A file that starts like an encrypted RedFile (its header alone decides that it is one). */
    private fun encFile(parent: File, name: String): File = File(parent, name).apply {
        // The bytes are CipherConfig.fileSuffix, one 0 byte and 200 zero bytes; nothing is
        // actually encrypted.
        parentFile!!.mkdirs(); writeBytes(CipherConfig.fileSuffix + byteArrayOf(0) + ByteArray(200))
    }

    private fun open(tab: Int): AddFilesEncDecActivity {
        val activity = Robolectric.buildActivity(AddFilesEncDecActivity::class.java).setup().get()
        // Tab numbers follow TABS: 0 images, 1 videos, 2 the app's folder, 3 local storage.
        activity.findViewById<ViewPager>(R.id.vp_content).currentItem = tab
        // Idling lets the page switch and the page's first load start.
        idle()
        return activity
    }

    /** The page's file grid (pages keep their own views; several share the ids). */
    private fun grid(activity: AddFilesEncDecActivity, tab: Int): RecyclerView =
        page(activity, tab).findViewById(R.id.rlv_content)

    private fun page(activity: AddFilesEncDecActivity, tab: Int): View =
        activity.supportFragmentManager.fragments.first { it.javaClass == TABS[tab] }.requireView()

    @Suppress("UNCHECKED_CAST")
    private fun names(list: RecyclerView) =
        (list.adapter as com.chad.library.adapter.base.BaseQuickAdapter<FileInfo, *>).data.map { it.name }

    private fun layOut(list: RecyclerView) {
        // Without a measure and layout pass no view holders exist, and
        // findViewHolderForAdapterPosition returns null; 4000 pixels of height gives room for
        // every row these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
    }

    /** The row of the named file in a grid, laid out. */
    private fun row(list: RecyclerView, name: String): View {
        val position = names(list).indexOf(name)
        // Fails early with the file's name when it is not in the adapter's data.
        assertTrue("$name listed", position >= 0)
        layOut(list)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun pickable(list: RecyclerView, name: String) =
        row(list, name).findViewById<View>(R.id.checkbox_wrapper).visibility == View.VISIBLE

    private fun pick(list: RecyclerView, name: String) {
        row(list, name).findViewById<View>(R.id.checkbox_wrapper).performClick()
        // Idling lets the selection bar and the other rows update after the tick.
        idle()
    }

    private fun adapterData(list: RecyclerView): List<Any?> =
        (list.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data

    private fun selectionCount(activity: AddFilesEncDecActivity) =
        activity.findViewById<TextView>(R.id.tv_collection_count).text.toString()

    private fun putMedia(uri: Uri, name: String, seconds: Long) {
        // The media file really exists under DCIM; DATE_MODIFIED is given in seconds.
        val media = file(File(storage, "DCIM"), name)
        RuntimeEnvironment.getApplication().contentResolver.insert(uri, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, media.path)
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.DATE_MODIFIED, seconds)
        })
    }

    @Test
    fun imagesAndVideosAreGroupedByDayNewestFirstAndPicked() {
        val day1 = 1_700_000_000L
        // Two days later: 172800 seconds after day1, so the two dates fall on different days in
        // any time zone.
        val day2 = day1 + 2 * 86_400
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", day1)
        putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "b.jpg", day2)
        putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "c.jpg", day2)
        putMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", day1)
        val activity = open(0)
        val list = page(activity, 0).findViewById<RecyclerView>(R.id.rlv_image)
        val adapter = list.adapter as AddImageBucketAdapter
        waitUntil { adapter.data.isNotEmpty() }
        // Group dates are formatted from milliseconds (seconds times 1000), with the newer day
        // first.
        assertEquals(listOf(DateUtil.formatDate(day2 * 1000), DateUtil.formatDate(day1 * 1000)), adapter.data.map { it.date })
        // Within a day, b.jpg comes before c.jpg.
        assertEquals(listOf(listOf("b.jpg", "c.jpg"), listOf("a.jpg")), adapter.data.map { f -> f.fileInfos.map { it.name } })

        // "select all" of the newest day picks both of its images
        layOut(list)
        // The first group is the newest day, holding b.jpg and c.jpg.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_check_all).performClick()
        idle()
        assertEquals("2", selectionCount(activity))

        activity.findViewById<ViewPager>(R.id.vp_content).currentItem = 1
        val videos = page(activity, 1).findViewById<RecyclerView>(R.id.rlv_video)
        waitUntil { adapterData(videos).isNotEmpty() }
        // The single video forms one group of its own on the video tab.
        assertEquals(listOf(listOf("v.mp4")), adapterData(videos).map { (it as VirtualFolder).fileInfos.map { f -> f.name } })
    }

    @Test
    fun localTabListsFoldersSortsAndGoesUpBeforeLeaving() {
        // b-old.txt gets the older modification time even though its name sorts later, so the
        // first check shows sorting by time, not by name.
        file(storage, "b-old.txt", "xx", 1_600_000_000_000)
        file(storage, "a-new.txt", "x", 1_700_000_000_000)
        file(File(storage, "Docs"), "inner.txt")
        val mine = listOf("a-new.txt", "b-old.txt", "Docs")
        val activity = open(3)
        val local = activity.supportFragmentManager.fragments.filterIsInstance<AddLocalFragment>().single()
        val list = grid(activity, 3)
        waitUntil { names(list).contains("a-new.txt") }
        // newest first, then by name (first tap: Z to A, second tap: A to Z)
        assertEquals(listOf("a-new.txt", "b-old.txt"), names(list).filter { it.endsWith(".txt") })
        page(activity, 3).findViewById<View>(R.id.tv_sort_type).performClick()
        local.sortPopWindow.contentView.findViewById<View>(R.id.menu_name).performClick()
        // Names are ordered ignoring case: "a-new.txt" < "b-old.txt" < "Docs", so the first tap
        // gives Docs, b-old.txt, a-new.txt and the second the reverse.
        assertEquals(mine.reversed(), names(list).filter { it in mine })
        page(activity, 3).findViewById<View>(R.id.tv_sort_type).performClick()
        local.sortPopWindow.contentView.findViewById<View>(R.id.menu_name).performClick()
        assertEquals(mine, names(list).filter { it in mine })
        // After sorting by name, the sort label shows the name option's text.
        assertEquals("名称", page(activity, 3).findViewById<TextView>(R.id.tv_sort_type).text.toString())

        // the disk menu offers no SD card here; choosing local storage lists the root again
        page(activity, 3).findViewById<View>(R.id.tv_disk_type).performClick()
        val disks = local.diskTypePopWindow.contentView
        // No SD card exists in the test environment, so its entry stays hidden.
        assertEquals(View.GONE, disks.findViewById<View>(R.id.tv_sd_disk).visibility)
        disks.findViewById<View>(R.id.tv_local_disk).performClick()
        assertTrue(!local.diskTypePopWindow.isShowing)

        // into a folder: the path bar grows; back leaves the folder, then the screen
        row(list, "Docs").performClick()
        waitUntil { names(list) == listOf("inner.txt") }
        val bar = page(activity, 3).findViewById<RecyclerView>(R.id.rlv_navigation_bar)
        // The path bar's data is the root's absolute path followed by each folder name.
        assertEquals(listOf(storage.absolutePath, "Docs"), adapterData(bar))
        // At a subfolder, back goes up one level instead of closing the screen.
        activity.onBackPressed()
        waitUntil { names(list).contains("a-new.txt") }
        assertEquals(1, adapterData(bar).size)
        assertTrue(!activity.isFinishing)

        // search lists the matching names of the folder shown
        page(activity, 3).findViewById<View>(R.id.iv_search).performClick()
        page(activity, 3).findViewById<EditText>(R.id.tv_search).setText("old")
        // The search narrows the listing of the folder shown to names containing the typed text.
        waitUntil { names(list) == listOf("b-old.txt") }
        page(activity, 3).findViewById<View>(R.id.tv_cancle).performClick()
        waitUntil { names(list).contains("a-new.txt") }

        // At the root with no search open, back closes the screen.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun redfileTabOpensFoldersWithPathBarAndSearches() {
        val root = File(MyApplication.myFilesPath)
        file(File(root, "work"), "plan.txt")
        file(File(root, "work"), "notes.txt")
        val activity = open(2)
        val list = grid(activity, 2)
        // The app's folder holds only the work folder at its root.
        waitUntil { names(list) == listOf("work") }
        val bar = page(activity, 2).findViewById<RecyclerView>(R.id.rlv_navigation_bar)
        // At the root the path bar is hidden.
        assertEquals(View.GONE, bar.visibility)
        row(list, "work").performClick()
        waitUntil { names(list).contains("plan.txt") }
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(listOf(MyApplication.myFilesPath, "work"), adapterData(bar))
        layOut(bar)
        // The root crumb shows the label "Redfile" rather than the root path.
        assertEquals("Redfile", bar.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv).text)

        page(activity, 2).findViewById<View>(R.id.iv_search).performClick()
        page(activity, 2).findViewById<EditText>(R.id.tv_search).setText("plan")
        waitUntil { names(list) == listOf("plan.txt") }
        page(activity, 2).findViewById<View>(R.id.tv_cancle).performClick()
        waitUntil { names(list).size == 2 }
        page(activity, 2).findViewById<View>(R.id.tv_sort_type).performClick()
        val redfile = activity.supportFragmentManager.fragments.filterIsInstance<AddRedFileFragment>().single()
        redfile.sortPopWindow.contentView.findViewById<View>(R.id.menu_name).performClick()
        // The first tap on the name option gives descending order, so plan.txt precedes notes.txt.
        assertEquals(listOf("plan.txt", "notes.txt"), names(list))

        // the first crumb leads back to the root, where the bar hides and back leaves the screen
        bar.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { names(list) == listOf("work") }
        assertEquals(View.GONE, bar.visibility)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun listingThatArrivesAfterASearchShowsEveryName() {
        // a folder's listing can come back after a search's results (the query was cleared while
        // the search ran), so the keyword is still set; each row must still show its own name
        val roots = mapOf(2 to File(MyApplication.myFilesPath), 3 to storage)
        // The same check runs on both folder tabs, the app's folder and local storage.
        for ((tab, root) in roots) {
            file(root, "plan.txt")
            file(root, "notes.txt")
            val activity = open(tab)
            val list = grid(activity, tab)
            waitUntil { names(list).contains("notes.txt") }
            page(activity, tab).findViewById<View>(R.id.iv_search).performClick()
            page(activity, tab).findViewById<EditText>(R.id.tv_search).setText("plan")
            waitUntil { names(list) == listOf("plan.txt") }
            assertEquals("plan.txt", row(list, "plan.txt").findViewById<TextView>(R.id.tv_name).text.toString())
            // A listing built by hand is handed to the fragment directly, as a listing arriving
            // after the search's results would be.
            val listing = arrayListOf(FileUtils.getFileInfo(File(root, "notes.txt")))
            val fragment = activity.supportFragmentManager.fragments.first { it.javaClass == TABS[tab] }
            // The two fragment types share no declared type here, so each is cast to call its own
            // showFiles.
            if (fragment is AddLocalFragment) fragment.showFiles(listing) else (fragment as AddRedFileFragment).showFiles(listing)
            assertEquals("notes.txt", row(list, "notes.txt").findViewById<TextView>(R.id.tv_name).text.toString())
        }
    }

    @Test
    fun wrappingLayoutManagerKeepsAnExactWidth() {
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        // An anonymous subclass is used so the layout manager can be created here directly.
        list.layoutManager = object : SyLinearLayoutManager() {}
        // Two crumbs, as in a path bar one folder deep.
        list.adapter = NavigationBarAdapter(arrayListOf("Redfile", "work"))
        layOut(list)
        // the width holds the size alone, with no measure-spec mode bits in its state
        assertEquals(1080, list.measuredWidthAndState)
        assertEquals(4000, list.measuredHeightAndState)
    }

    @Test
    fun pickedPlainFilesGoToEncryptScreenAndLockEncFiles() {
        val root = File(MyApplication.myFilesPath)
        file(root, "plain.txt")
        file(root, "other.txt")
        encFile(root, "secret.txt.enc")
        val activity = open(2)
        val list = grid(activity, 2)
        // The encrypted file is listed alongside the two plain files.
        waitUntil { names(list).size == 3 }
        val encrypt = activity.findViewById<TextView>(R.id.tv_encrypt)
        encrypt.performClick()
        // With nothing picked, the encrypt button only shows a toast.
        assertEquals(activity.getString(R.string.str_please_selecte_file), ShadowToast.getTextOfLatestToast())

        // Before anything is picked, encrypted files can be picked too.
        assertTrue(pickable(list, "secret.txt.enc"))
        pick(list, "plain.txt")
        pick(list, "other.txt")
        // Once plain files are picked, the encrypted file's checkbox is hidden.
        assertTrue(!pickable(list, "secret.txt.enc"))
        assertEquals("2", selectionCount(activity))
        assertEquals(activity.getString(R.string.button_encrypt), encrypt.text.toString())
        encrypt.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(EncFileStep1Activity::class.java.name, intent.component!!.className)
        // Compared as a set, so the order of the picked files does not matter.
        assertEquals(setOf(File(root, "plain.txt").path, File(root, "other.txt").path),
                intent.getParcelableArrayListExtra<FileInfo>("fileInfos")!!.map { it.path }.toSet())

        // unticking both in the selected-files list leaves nothing to send
        activity.findViewById<View>(R.id.ll_list_file).performClick()
        val chosen = activity.findViewById<RecyclerView>(R.id.rcy_result)
        layOut(chosen)
        // a plain file in the list shows the generic file icon
        val icon = chosen.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.iv_icon)
        // The drawable is checked by the resource it was created from.
        assertEquals(R.drawable.ic_type_default, shadowOf(icon.drawable).createdFromResId)
        // Clicking a row's container in this list unticks that file.
        for (i in 0..1) chosen.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.rl_container).performClick()
        assertEquals("0", selectionCount(activity))
        encrypt.performClick()
        // With the count at 0, encrypt starts nothing.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // when the encryption starts, the screen drops its selection and every file is pickable again
        RxBus.instance.post(CommonEvent(20001))
        idle()
        // The selection bar hides after the event.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_collction_files).visibility)
        assertTrue(pickable(list, "secret.txt.enc"))
    }

    @Test
    fun pickedEncFileGoesToDecryptScreenAndLocksOtherFiles() {
        // An image row is added so the image tab has a group to check.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", 1_700_000_000L)
        file(storage, "plain.txt")
        encFile(storage, "secret.txt.enc")
        encFile(storage, "second.txt.enc")
        val activity = open(3)
        val list = grid(activity, 3)
        waitUntil { names(list).contains("secret.txt.enc") }
        pick(list, "secret.txt.enc")
        // After one encrypted file is picked, both plain files and other encrypted files are
        // locked.
        assertTrue(!pickable(list, "plain.txt"))
        assertTrue(!pickable(list, "second.txt.enc"))
        activity.findViewById<ViewPager>(R.id.vp_content).currentItem = 0
        val images = page(activity, 0).findViewById<RecyclerView>(R.id.rlv_image)
        waitUntil { adapterData(images).isNotEmpty() }
        layOut(images)
        // Select-all on the image tab is disabled while an encrypted file is picked.
        assertTrue(!images.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_check_all).isEnabled)
        val decrypt = activity.findViewById<TextView>(R.id.tv_encrypt)
        assertEquals(activity.getString(R.string.button_decrypt), decrypt.text.toString())
        decrypt.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DecFileStep1Activity::class.java.name, intent.component!!.className)
        // A single file goes in the fileInfo extra rather than in the fileInfos list.
        assertEquals(File(storage, "secret.txt.enc").path, intent.getParcelableExtra<FileInfo>("fileInfo")!!.path)

        // cancel clears the pick, and plain files can be picked again
        activity.findViewById<View>(R.id.ll_collction_files).findViewById<View>(R.id.tv_cancle).performClick()
        assertTrue(pickable(list, "plain.txt"))
    }

    @Test
    fun closedScreenIgnoresLaterFileEvents() {
        file(File(MyApplication.myFilesPath), "plain.txt")
        // The controller is kept so the screen can be taken through pause, stop and destroy.
        val controller = Robolectric.buildActivity(AddFilesEncDecActivity::class.java).setup()
        controller.get().findViewById<ViewPager>(R.id.vp_content).currentItem = 2
        val list = grid(controller.get(), 2)
        waitUntil { names(list).isNotEmpty() }
        controller.pause().stop().destroy()
        val errors = ArrayList<Throwable>()
        // Errors that RxJava cannot deliver go to this handler, so an event reaching the destroyed
        // screen and throwing would be collected here.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            RxBus.instance.post(CommonEvent(20000, "x"))
            RxBus.instance.post(CommonEvent(20001))
            idle()
            assertEquals(emptyList<Throwable>(), errors)
        } finally {
            // Reset in finally so later tests get RxJava's default error handling even if the
            // check fails.
            RxJavaPlugins.reset()
        }
    }

    companion object {
        /**
         * The order gives the tab indexes used throughout: images, videos, the app's folder, local
         * storage.
         */
        private val TABS = listOf(com.calleza.redfile.fragment.AddImageFragment::class.java,
                com.calleza.redfile.fragment.AddVideoFragment::class.java,
                AddRedFileFragment::class.java, AddLocalFragment::class.java)
    }
}

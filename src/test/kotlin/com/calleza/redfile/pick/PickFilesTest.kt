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
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.calleza.redfile.MyApplication
import com.calleza.redfile.R
import com.calleza.redfile.activity.AddFilesEncDecActivity
import com.calleza.redfile.activity.DecFileStep1Activity
import com.calleza.redfile.activity.EncFileStep1Activity
import com.calleza.redfile.adapter.AddImageBucketAdapter
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.cipher.CipherConfig
import com.calleza.redfile.fragment.AddLocalFragment
import com.calleza.redfile.util.DateUtil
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
    private val rows = HashMap<String, MutableList<ContentValues>>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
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
        val end = System.currentTimeMillis() + 5000
        while (true) {
            idle()
            if (check()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun file(parent: File, name: String, text: String = "content", time: Long = 0): File =
        File(parent, name).apply {
            parentFile!!.mkdirs(); writeText(text)
            if (time > 0) setLastModified(time)
        }

    /** A file that starts like an encrypted RedFile (its header alone decides that it is one). */
    private fun encFile(parent: File, name: String): File = File(parent, name).apply {
        parentFile!!.mkdirs(); writeBytes(CipherConfig.fileSuffix + byteArrayOf(0) + ByteArray(200))
    }

    private fun open(tab: Int): AddFilesEncDecActivity {
        val activity = Robolectric.buildActivity(AddFilesEncDecActivity::class.java).setup().get()
        activity.findViewById<ViewPager>(R.id.vp_content).currentItem = tab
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

    /** The row of the named file in a grid, laid out. */
    private fun row(list: RecyclerView, name: String): View {
        val position = names(list).indexOf(name)
        assertTrue("$name listed", position >= 0)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun pickable(list: RecyclerView, name: String) =
        row(list, name).findViewById<View>(R.id.checkbox_wrapper).visibility == View.VISIBLE

    private fun pick(list: RecyclerView, name: String) {
        row(list, name).findViewById<View>(R.id.checkbox_wrapper).performClick()
        idle()
    }

    @Test
    fun imagesOfTwoDaysAreGroupedNewestDayFirst() {
        val day1 = 1_700_000_000L
        val day2 = day1 + 2 * 86_400
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        for ((name, time) in listOf("a.jpg" to day1, "b.jpg" to day2, "c.jpg" to day2)) {
            val image = file(File(storage, "DCIM"), name)
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.ImageColumns.DATA, image.path)
                put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name)
                put(MediaStore.Images.ImageColumns.DATE_MODIFIED, time)
            })
        }
        val activity = open(0)
        val list = page(activity, 0).findViewById<RecyclerView>(R.id.rlv_image)
        val adapter = list.adapter as AddImageBucketAdapter
        waitUntil { adapter.data.isNotEmpty() }
        assertEquals(listOf(DateUtil.formatDate(day2 * 1000), DateUtil.formatDate(day1 * 1000)), adapter.data.map { it.date })
        assertEquals(listOf(listOf("b.jpg", "c.jpg"), listOf("a.jpg")), adapter.data.map { f -> f.fileInfos.map { it.name } })
    }

    @Test
    fun localTabListsStorageAndSortsIt() {
        file(storage, "b-old.txt", "xx", 1_600_000_000_000)
        file(storage, "a-new.txt", "x", 1_700_000_000_000)
        file(File(storage, "Docs"), "inner.txt")
        val activity = open(3)
        val list = grid(activity, 3)
        waitUntil { names(list).contains("a-new.txt") }
        assertTrue(names(list).containsAll(listOf("Docs", "b-old.txt")))
        val local = activity.supportFragmentManager.fragments.filterIsInstance<AddLocalFragment>().single()
        page(activity, 3).findViewById<View>(R.id.tv_sort_type).performClick()
        local.sortPopWindow.contentView.findViewById<View>(R.id.menu_name).performClick()
        assertEquals(listOf("a-new.txt", "b-old.txt", "Docs"), names(list).filter { it != "Download" })
    }

    @Test
    fun redfileTabOpensFoldersWithPathBarAndSearches() {
        val root = File(MyApplication.myFilesPath)
        file(File(root, "work"), "plan.txt")
        file(File(root, "work"), "notes.txt")
        val activity = open(2)
        val list = grid(activity, 2)
        waitUntil { names(list) == listOf("work") }
        val bar = page(activity, 2).findViewById<RecyclerView>(R.id.rlv_navigation_bar)
        assertEquals(View.GONE, bar.visibility)
        row(list, "work").performClick()
        waitUntil { names(list).contains("plan.txt") }
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(listOf(MyApplication.myFilesPath, "work"), (bar.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data)

        page(activity, 2).findViewById<View>(R.id.iv_search).performClick()
        page(activity, 2).findViewById<EditText>(R.id.tv_search).setText("plan")
        waitUntil { names(list) == listOf("plan.txt") }
    }

    @Test
    fun pickingPlainFileOpensEncryptScreenAndLocksEncFiles() {
        val root = File(MyApplication.myFilesPath)
        file(root, "plain.txt")
        encFile(root, "secret.txt.enc")
        val activity = open(2)
        val list = grid(activity, 2)
        waitUntil { names(list).size == 2 }
        assertTrue(pickable(list, "secret.txt.enc"))
        pick(list, "plain.txt")
        assertTrue(!pickable(list, "secret.txt.enc"))
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_collection_count).text.toString())
        activity.findViewById<View>(R.id.tv_encrypt).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(EncFileStep1Activity::class.java.name, intent.component!!.className)
        assertEquals(listOf(File(root, "plain.txt").path),
                intent.getParcelableArrayListExtra<FileInfo>("fileInfos")!!.map { it.path })
    }

    @Test
    fun pickingEncFileOpensDecryptScreenAndLocksPlainFiles() {
        file(storage, "plain.txt")
        encFile(storage, "secret.txt.enc")
        val activity = open(3)
        val list = grid(activity, 3)
        waitUntil { names(list).contains("secret.txt.enc") }
        pick(list, "secret.txt.enc")
        assertTrue(!pickable(list, "plain.txt"))
        activity.findViewById<View>(R.id.tv_encrypt).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DecFileStep1Activity::class.java.name, intent.component!!.className)
        assertEquals(File(storage, "secret.txt.enc").path, intent.getParcelableExtra<FileInfo>("fileInfo")!!.path)
    }

    companion object {
        private val TABS = listOf(com.calleza.redfile.fragment.AddImageFragment::class.java,
                com.calleza.redfile.fragment.AddVideoFragment::class.java,
                com.calleza.redfile.fragment.AddRedFileFragment::class.java, AddLocalFragment::class.java)
    }
}

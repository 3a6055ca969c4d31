/*
 * Lists one folder under the app's Redfile directory and lets the user act on its files. Taps,
 * search text, the edit bar and the long-press dialog all go to HomeFilesPresenter. Its answers
 * come back through showFiles or showSearchResults, which sort the list and fill the adapter.
 * currentDir is the only navigation state: opening a folder moves it down, back moves it up until
 * the root, and reloadFiles resets it to the root.
 */
package com.calleza.redfile.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.calleza.redfile.MyApplication
import com.calleza.redfile.R
import com.calleza.redfile.adapter.MainFileAdapter
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.bean.OptionEvent
import com.calleza.redfile.contract.HomeFilesView
import com.calleza.redfile.fragment.MainMeunFragment
import com.calleza.redfile.listener.OnFileCheckedListener
import com.calleza.redfile.listener.OnFileOptionListener
import com.calleza.redfile.presenter.HomeFilesPresenter
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.widget.dialog.AppShareDialog
import com.calleza.redfile.widget.dialog.FileActionDialog
import com.calleza.redfile.widget.dialog.FileOptionDialog
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File

/**
 * Home screen: the app's own files (MyApplication.myFilesPath), their actions, search, edit mode and the menu.
 */
class MainActivity : BaseActivity<HomeFilesPresenter>(), HomeFilesView, OnFileOptionListener {

    /**
     * Starts empty; showList replaces its contents on each answer.
     */
    private val adapter = MainFileAdapter(ArrayList())

    // the folder shown; a tap on a folder opens it, back leaves it
    private var currentDir = File(MyApplication.myFilesPath)

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initViews() {
        rv_files.layoutManager = LinearLayoutManager(this)
        rv_files.adapter = adapter
        // A tap on a folder opens it in place and a tap on a file opens FileInfoActivity. A long
        // press shows the options dialog, which reports back through optionEvent.
        adapter.setOnItemClickListener { _, _, position -> openItem(adapter.getItem(position)) }
        adapter.setOnItemLongClickListener { _, _, position ->
            FileOptionDialog(this, adapter.getItem(position), this).show()
            true
        }
        adapter.setOnFileCheckedListener(object : OnFileCheckedListener {
            override fun OnCheckedChange() {
                // Delete is enabled only while at least one item is checked.
                tv_delete.isEnabled = adapter.getCheckedItems().isNotEmpty()
            }
        })
        // Every change lists again, so clearing the box returns to the plain folder listing.
        et_search.onTextChanged { refreshFiles() }
        iv_menu.setOnClickListener { drawer_layout.openDrawer(GravityCompat.START) }
        tv_add.setOnClickListener { startActivity(Intent(this, AddFilesEncDecActivity::class.java)) }
        tv_edit.setOnClickListener { setEditMode(!adapter.isEditMode()) }
        tv_cancel_edit.setOnClickListener { setEditMode(false) }
        tv_select_all.setOnClickListener { adapter.selectAll(!adapter.isAllChecked()) }
        tv_delete.setOnClickListener {
            val checked = adapter.getCheckedItems()
            if (checked.isNotEmpty()) presenter!!.deleteFiles(checked)
            setEditMode(false)
        }
        // The menu is added only when the container is empty, so a restored menu fragment is kept
        // rather than replaced by a new one.
        if (supportFragmentManager.findFragmentById(R.id.fl_menu) == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fl_menu, MainMeunFragment()).commit()
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        presenter = HomeFilesPresenter()
        presenter!!.attachView(this)
        refreshFiles()
    }

    override fun onDestroy() {
        presenter?.detachView()
        super.onDestroy()
    }

    /**
     * Entering or leaving edit mode swaps the add button for the edit bar and disables delete
     * until an item is checked again.
     */
    private fun setEditMode(editMode: Boolean) {
        adapter.setEditMode(editMode)
        ll_edit_bar.visibility = if (editMode) View.VISIBLE else View.GONE
        tv_add.visibility = if (editMode) View.GONE else View.VISIBLE
        tv_delete.isEnabled = false
    }

    private fun openItem(info: FileInfo) {
        if (info.isDirectory) {
            currentDir = File(info.path)
            refreshFiles()
        } else {
            startActivity(Intent(this, FileInfoActivity::class.java).putExtra("fileInfo", info))
        }
    }

    override fun refreshFiles() {
        currentDir.mkdirs()
        val text = et_search.text.toString().trim()
        // Blank or all-space input lists the folder itself through filterChildren, and any other
        // input is searched under currentDir. For example, "  a " is trimmed to "a" and searched.
        if (text.isEmpty()) {
            presenter!!.filterChildren(FileUtils.getFileInfo(currentDir), text)
        } else {
            presenter!!.searchFiles(currentDir.path, text)
        }
    }

    override fun reloadFiles() {
        // Resets to the root, unlike refreshFiles, which stays in the current folder.
        currentDir = File(MyApplication.myFilesPath)
        refreshFiles()
    }

    override fun showFiles(fileInfos: ArrayList<FileInfo>) {
        adapter.setKeyword(null)
        showList(fileInfos)
    }

    override fun showSearchResults(fileInfos: ArrayList<FileInfo>, keyword: String) {
        adapter.setKeyword(keyword)
        showList(fileInfos)
    }

    private fun showList(fileInfos: ArrayList<FileInfo>) {
        // The list is sorted before the adapter receives it.
        FileUtils.sortByModifiedTime(fileInfos, false)
        adapter.setList(fileInfos)
        tv_empty.visibility = if (fileInfos.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun optionEvent(optionId: Int, fileInfo: FileInfo) {
        when (optionId) {
            OptionEvent.OPEN -> {
                // A .zip file, in any letter case, is unpacked by the presenter; every other file
                // gets the action dialog.
                if (fileInfo.name.endsWith(".zip", true)) presenter!!.unzipFile(fileInfo)
                else FileActionDialog(this, fileInfo).show()
            }
            // Encryption takes a list, so the single file is wrapped in one; decryption takes one
            // file.
            OptionEvent.ENCRYPT -> startActivity(Intent(this, EncFileStep1Activity::class.java)
                    .putParcelableArrayListExtra("fileInfos", arrayListOf(fileInfo)))
            OptionEvent.DECRYPT -> startActivity(Intent(this, DecFileStep1Activity::class.java).putExtra("fileInfo", fileInfo))
            OptionEvent.SHARE -> AppShareDialog(this, fileInfo).show()
            // presenter.renameFile is passed in to be called with the new file.
            OptionEvent.RENAME -> FileInfoActivity.showRenameDialog(this, fileInfo, presenter!!::renameFile)
            OptionEvent.DELETE -> presenter!!.deleteFiles(arrayListOf(fileInfo))
        }
    }

    override fun onBackPressed() {
        // Back closes the drawer first, then edit mode, then climbs one folder. The screen closes
        // only at the root with neither open.
        when {
            drawer_layout.isDrawerOpen(GravityCompat.START) -> drawer_layout.closeDrawer(GravityCompat.START)
            adapter.isEditMode() -> setEditMode(false)
            // Comparing paths stops the climb at the root. Folders reached by opening items lie
            // below the root, so parentFile is expected to be non-null.
            currentDir.path != File(MyApplication.myFilesPath).path -> {
                currentDir = currentDir.parentFile!!
                refreshFiles()
            }
            else -> super.onBackPressed()
        }
    }
}

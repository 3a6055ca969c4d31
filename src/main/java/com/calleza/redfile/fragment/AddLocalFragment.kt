/*
 * Lets the user browse a device storage volume in a three-column grid and check files, reporting
 * the checked set to the host AddFilesEncDecActivity. currentPath holds the root of the chosen
 * volume and currentFile the directory on screen. Every navigation step (breadcrumb tap, folder
 * tap, back, volume switch) sets currentFile, rebuilds the breadcrumbs in updatePathBar and asks
 * the presenter for that directory's contents. Lists arriving in showFiles and showSearchResults
 * are sorted in place by sortType before the adapter gets them. The volume and sort popups change
 * currentPath or sortType, then reload or resort.
 */
package com.calleza.redfile.fragment

import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calleza.redfile.R
import com.calleza.redfile.activity.AddFilesEncDecActivity
import com.calleza.redfile.adapter.AddLocalFileAdapter
import com.calleza.redfile.adapter.NavigationBarAdapter
import com.calleza.redfile.base.BaseLazyFragment
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.glide.GlideApp
import com.calleza.redfile.listener.OnFileCheckedListener
import com.calleza.redfile.presenter.FileSearchPresenter
import com.calleza.redfile.util.DensityUtil
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.StorageUtil
import com.calleza.redfile.contract.FileListView
import com.calleza.redfile.widget.CustomPopWindow
import com.calleza.redfile.widget.RecyclerFooterView
import java.io.File

/**
 * Must be hosted by AddFilesEncDecActivity: several handlers cast activity to it for localFiles,
 * setLocalSelection and finish.
 */
class AddLocalFragment : BaseLazyFragment<FileSearchPresenter>(), FileListView, View.OnClickListener {
    /**
     * Root of the selected volume, not the directory on screen; breadcrumbs are built relative to
     * it and it changes only when a volume is picked.
     */
    private var currentPath: String = ""
    /**
     * Directory currently listed; null until onLazyLoad first runs.
     */
    private var currentFile: FileInfo? = null
    /**
     * Starts at 1 and is changed only by the sort popup, which toggles between a criterion's code
     * and that code plus 4.
     */
    private var sortType: Int = 1
    /**
     * Last query typed; every navigation step passes it on to searchFiles.
     */
    private var searchText: String = ""
    /**
     * Breadcrumbs: element 0 is the full root path, each later element a single directory name
     * below it.
     */
    private var pathList: ArrayList<String>? = null
    private var navigationAdapter: NavigationBarAdapter? = null
    private var fileAdapter: AddLocalFileAdapter? = null
    private var fileList: ArrayList<FileInfo>? = null
    /**
     * Recreated each time the disk popup opens; being lateinit, it is set only once
     * showDiskTypePopWindow has run.
     */
    lateinit var diskTypePopWindow: CustomPopWindow
    /**
     * Set by showSortPopWindow and dismissed by applySort, so applySort may only run after the
     * sort popup was shown.
     */
    lateinit var sortPopWindow: CustomPopWindow

    override fun getLayoutId(): Int
        = R.layout.fragment_addlocal

    /**
     * initView's listeners and onLazyLoad all reach the presenter with !!, so it must exist before
     * they fire.
     */
    override fun initData(savedInstanceState: Bundle?) {
        presenter = FileSearchPresenter()
        presenter!!.attachView(this)
    }

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        // Starts at the primary external storage root; the first listing is requested in
        // onLazyLoad, not here.
        val initpath = Environment.getExternalStorageDirectory().absolutePath
        currentPath = initpath
        val rlv_navigation_bar = requireView().findViewById<RecyclerView>(R.id.rlv_navigation_bar)
        rlv_navigation_bar.layoutManager = LinearLayoutManager(hostActivity, LinearLayoutManager.HORIZONTAL, false)
        pathList = ArrayList<String>()
        navigationAdapter = NavigationBarAdapter(pathList!!)
        navigationAdapter!!.setCurrentPath(currentPath)
        // Tapping crumb i rebuilds its absolute path by joining crumbs 0..i with the separator and
        // no trailing separator, so i = 0 yields the root path alone. Tapping the last crumb, the
        // directory already shown, does nothing.
        navigationAdapter!!.setOnItemClickListener { _, _, i ->
            if (i != pathList!!.size - 1) {
                val sb = StringBuilder()
                for (j in 0..i) {
                    if (j == i) {
                        sb.append(navigationAdapter!!.getItem(j))
                    } else {
                        sb.append(navigationAdapter!!.getItem(j))
                        sb.append(File.separatorChar)
                    }
                }
                // The joined path stays under currentPath, which updatePathBar needs to split it
                // again.
                currentFile = FileUtils.getFileInfo(File(sb.toString()))
                updatePathBar(currentPath, currentFile!!)
                val localFiles =
                    (activity as AddFilesEncDecActivity).localFiles
                // The host's localFiles and the current searchText go along with the new
                // directory.
                presenter!!.searchFiles(localFiles, currentFile!!, searchText)
            }
        }
        rlv_navigation_bar.adapter = navigationAdapter
        val rlv_content = requireView().findViewById<RecyclerView>(R.id.rlv_content)
        rlv_content.layoutManager = GridLayoutManager(hostActivity, 3)
        fileList = ArrayList()
        fileAdapter = AddLocalFileAdapter(fileList!!)
        // Only directory taps navigate; taps on plain files leave the listing alone, since
        // checking is reported through the checked listener.
        fileAdapter!!.setOnItemClickListener { _, _, i ->
            val fileInfo = fileAdapter!!.getItem(i)
            if (fileInfo.isDirectory) {
                currentFile = fileInfo
                updatePathBar(currentPath, currentFile!!)
                val localFiles =
                    (activity as AddFilesEncDecActivity).localFiles
                presenter!!.searchFiles(localFiles, currentFile!!, searchText)
            }
        }
        fileAdapter!!.setFileCheckedListenrer(object : OnFileCheckedListener {
            override fun OnCheckedChange() {
                // Each change sends the adapter's full current checked set to the host, not just
                // the item that changed.
                val selectInfoList = fileAdapter!!.getCheckedFiles()
                (activity as AddFilesEncDecActivity).setLocalSelection(selectInfoList)
            }
        })
        // Footer row shown after the file items.
        val recyclerFooterView = RecyclerFooterView(hostActivity!!)
        fileAdapter!!.addFooterView(recyclerFooterView)
        rlv_content.adapter = fileAdapter
        // All four buttons route to onClick below.
        requireView().findViewById<ImageView>(R.id.iv_search).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_disk_type).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_sort_type).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_cancle).setOnClickListener(this)
        val tv_search = requireView().findViewById<EditText>(R.id.tv_search)
        // An empty query goes back to the plain listing of currentFile and clears highlighting;
        // any other text searches under currentFile's path. currentFile is set in onLazyLoad, so
        // typing before it runs would throw.
        setOnTextChangedListener(tv_search) { str ->
            searchText = str
            if (TextUtils.isEmpty(str)) {
                fileAdapter!!.setKeyword(null)
                updatePathBar(currentPath, currentFile!!)
                val localFiles =
                    (activity as AddFilesEncDecActivity).localFiles
                presenter!!.searchFiles(localFiles, currentFile!!, str)
            } else {
                presenter!!.searchDirectory(currentFile!!.path, str)
            }
        }
    }

    /**
     * Resets the listing to the top of currentPath, dropping any deeper navigation; the volume
     * popup calls it again after changing currentPath. Needs presenter, pathList and
     * navigationAdapter from initData and initView.
     */
    override fun onLazyLoad() {
        currentFile = FileUtils.getFileInfo(File(currentPath))
        updatePathBar(currentPath, currentFile!!)
        val localFiles =
            (activity as AddFilesEncDecActivity).localFiles
        presenter!!.searchFiles(localFiles, currentFile!!, searchText)
    }


    /**
     * Both this and resetSelection only forward to the file adapter.
     */
    override fun setSelectMode(mode: Int) {
        fileAdapter!!.setSelectMode(mode)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachView in initData.
        presenter?.detachView()
    }

    /**
     * Rebuilds the breadcrumbs for fileTemp relative to root initpath. Unless the two are equal,
     * fileTemp.path must contain initpath followed by a separator: for root /r and path
     * /r/DCIM/Camera, the text after indexOf + length + 1 is DCIM/Camera, split into DCIM and
     * Camera, giving [/r, DCIM, Camera].
     */
    private fun updatePathBar(initpath: String, fileTemp: FileInfo) {
        pathList!!.clear()
        val path = fileTemp.path
        if (initpath == path) {
            pathList!!.add(initpath)
        } else {
            val path_temp = path.substring(path.indexOf(initpath) + initpath.length + 1)
            val split = path_temp.split(File.separatorChar)
            pathList!!.add(initpath)
            for (str in split) {
                pathList!!.add(str)
            }
        }
        // pathList is cleared and refilled in place, the same object the adapter was built with,
        // then handed over again through setList.
        navigationAdapter!!.setList(pathList!!)
        val rlv_navigation_bar = requireView().findViewById<RecyclerView>(R.id.rlv_navigation_bar)
        // Keeps the deepest crumb in view when the breadcrumb row is longer than the bar.
        rlv_navigation_bar.smoothScrollToPosition(pathList!!.size - 1)
    }

    /**
     * 返回上一级目录，已在根目录时关闭页面
     */
    override fun handleBackPressed() {
        // More than one crumb means currentFile lies below the root, so a parent exists to return
        // to.
        if (pathList!!.size > 1) {
            val sb = StringBuilder()
            // Index of the second-to-last crumb; joining crumbs 0..parentIndex yields the parent
            // directory. With crumbs [root, "DCIM", "Camera"], parentIndex is 1 and the result is
            // root plus "/DCIM".
            val parentIndex = (pathList!!.size - 1) - 1
            for (i in 0..parentIndex) {
                if (i == parentIndex) {
                    sb.append(navigationAdapter!!.getItem(i))
                } else {
                    sb.append(navigationAdapter!!.getItem(i))
                    sb.append(File.separatorChar)
                }
            }
            currentFile = FileUtils.getFileInfo(File(sb.toString()))
            updatePathBar(currentPath, currentFile!!)
            val localFiles =
                (activity as AddFilesEncDecActivity).localFiles
            presenter!!.searchFiles(localFiles, currentFile!!, searchText)
        } else {
            (activity as AddFilesEncDecActivity).finish()
        }
    }

    /**
     * An empty result swaps the grid for the animated empty view; either way the list is sorted in
     * place by sortType before the adapter receives it.
     */
    override fun showFiles(it: ArrayList<FileInfo>) {
        if (it.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.ll_no_file).visibility = View.VISIBLE
            GlideApp.with(this).asGif().load(R.drawable.ic_empty).centerCrop().into(requireView().findViewById<ImageView>(R.id.iv_no_file))
            requireView().findViewById<RecyclerView>(R.id.rlv_content).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_no_file).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rlv_content).visibility = View.VISIBLE
        }
        sortFileList(it)
        fileAdapter!!.setList(it)
    }

    override fun resetSelection() {
        fileAdapter!!.resetSelection()
    }

    /**
     * Both bar buttons swap visibility between rl_control_bar and ll_search_bar, so exactly one of
     * them shows after either tap.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_search -> {
                requireView().findViewById<RelativeLayout>(R.id.rl_control_bar).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_search_bar).visibility = View.VISIBLE
                val tv_search = requireView().findViewById<EditText>(R.id.tv_search)
                showKeyboard(tv_search)
            }
            R.id.tv_disk_type -> showDiskTypePopWindow()
            R.id.tv_sort_type -> showSortPopWindow()
            R.id.tv_cancle -> {
                // Cancel empties the field, drops the adapter keyword, hides the keyboard and
                // brings the control bar back.
                requireView().findViewById<EditText>(R.id.tv_search).setText("")
                fileAdapter!!.setKeyword(null)
                hideKeyboard()
                requireView().findViewById<RelativeLayout>(R.id.rl_control_bar).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_search_bar).visibility = View.GONE
            }
        }
    }

    /**
     * Same empty-view handling as showFiles, but the query text is given to the adapter through
     * setKeyword before setList binds the sorted results.
     */
    override fun showSearchResults(fileList: ArrayList<FileInfo>, text: String) {
        if (fileList.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.ll_no_file).visibility = View.VISIBLE
            GlideApp.with(this).asGif().load(R.drawable.ic_empty).into(requireView().findViewById<ImageView>(R.id.iv_no_file))
            requireView().findViewById<RecyclerView>(R.id.rlv_content).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_no_file).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rlv_content).visibility = View.VISIBLE
        }
        sortFileList(fileList)
        fileAdapter!!.setKeyword(text)
        fileAdapter!!.setList(fileList)
    }


    /**
     * Sorts the list in place and shows the active criterion on the sort button. Codes pair up by
     * label: 1 and 5 time, 2 and 6 name, 3 and 7 size, 4 and 8 suffix. The lower code passes false
     * and shows ic_choose, the higher passes true and shows ic_choose_desc. Any other code leaves
     * both list and button untouched.
     */
    private fun sortFileList(fileInfoList: ArrayList<FileInfo>) {
        when (sortType) {

            1 -> {
                FileUtils.sortByModifiedTime(fileInfoList, false)
                val arrow = getResources().getDrawable(R.drawable.ic_choose)
                requireView().findViewById<TextView>(R.id.tv_sort_type)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(arrow, null, null, null)
                requireView().findViewById<TextView>(R.id.tv_sort_type).setText(getString(R.string.menu_sort_time))
            }
            2 -> {
                FileUtils.sortByName(fileInfoList, false)
                val arrow = getResources().getDrawable(R.drawable.ic_choose)
                requireView().findViewById<TextView>(R.id.tv_sort_type)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(arrow, null, null, null)
                requireView().findViewById<TextView>(R.id.tv_sort_type).setText(getString(R.string.menu_sort_name))
            }
            3 -> {
                FileUtils.sortBySize(fileInfoList, false)
                val arrow = getResources().getDrawable(R.drawable.ic_choose)
                requireView().findViewById<TextView>(R.id.tv_sort_type)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(arrow, null, null, null)
                requireView().findViewById<TextView>(R.id.tv_sort_type).setText(getString(R.string.menu_sort_size))

            }
            4 -> {
                FileUtils.sortBySuffix(fileInfoList, false)
                val arrow = getResources().getDrawable(R.drawable.ic_choose)
                requireView().findViewById<TextView>(R.id.tv_sort_type)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(arrow, null, null, null)
                requireView().findViewById<TextView>(R.id.tv_sort_type).setText(getString(R.string.menu_sort_type))
            }
            5 -> {
                FileUtils.sortByModifiedTime(fileInfoList, true)
                val arrow = getResources().getDrawable(R.drawable.ic_choose_desc)
                requireView().findViewById<TextView>(R.id.tv_sort_type)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(arrow, null, null, null)
                requireView().findViewById<TextView>(R.id.tv_sort_type).setText(getString(R.string.menu_sort_time))

            }
            6 -> {
                FileUtils.sortByName(fileInfoList, true)
                val arrow = getResources().getDrawable(R.drawable.ic_choose_desc)
                requireView().findViewById<TextView>(R.id.tv_sort_type)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(arrow, null, null, null)
                requireView().findViewById<TextView>(R.id.tv_sort_type).setText(getString(R.string.menu_sort_name))

            }
            7 -> {
                FileUtils.sortBySize(fileInfoList, true)
                val arrow = getResources().getDrawable(R.drawable.ic_choose_desc)
                requireView().findViewById<TextView>(R.id.tv_sort_type)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(arrow, null, null, null)
                requireView().findViewById<TextView>(R.id.tv_sort_type).setText(getString(R.string.menu_sort_size))

            }
            8 -> {
                FileUtils.sortBySuffix(fileInfoList, true)
                val arrow = getResources().getDrawable(R.drawable.ic_choose_desc)
                requireView().findViewById<TextView>(R.id.tv_sort_type)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(arrow, null, null, null)
                requireView().findViewById<TextView>(R.id.tv_sort_type).setText(getString(R.string.menu_sort_type))

            }

        }
    }

    /**
     * Builds a fresh volume menu on every open; the SD entry and its divider show only when
     * StorageUtil reports a removable card.
     */
    private fun showDiskTypePopWindow() {
        val diskTypeView = LayoutInflater.from(hostActivity).inflate(R.layout.menu_disktype, null)
        val tv_local_disk = diskTypeView.findViewById<TextView>(R.id.tv_local_disk)
        val line = diskTypeView.findViewById<View>(R.id.divider)
        val sdCard = diskTypeView.findViewById<TextView>(R.id.tv_sd_disk)
        if (StorageUtil.isExternalSdCardAvailable(hostActivity!!)) {
            line.visibility = View.VISIBLE
            sdCard.visibility = View.VISIBLE
        } else {
            line.visibility = View.GONE
            sdCard.visibility = View.GONE
        }
        tv_local_disk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Switching volume resets currentPath to the primary external storage root and
                // relists from its top.
                currentPath = Environment.getExternalStorageDirectory().absolutePath
                // The adapter's root is updated before onLazyLoad so the new crumbs are built
                // against the new volume.
                navigationAdapter!!.setCurrentPath(currentPath)
                onLazyLoad()
                requireView().findViewById<TextView>(R.id.tv_disk_type).setText("本地")
                diskTypePopWindow.dismiss()
            }
        })
        sdCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Same steps as the local entry, with the removable volume as the new root.
                currentPath = StorageUtil.getRemovableVolumePath(hostActivity!!)!!
                navigationAdapter!!.setCurrentPath(currentPath)
                onLazyLoad()
                requireView().findViewById<TextView>(R.id.tv_disk_type).setText("SD卡")
                diskTypePopWindow.dismiss()
            }
        })
        val builder = CustomPopWindow.CustomPopWindowBuilder(hostActivity!!)
        builder.setView(diskTypeView)
        builder.setFocusable(true)
        builder.setOutsideTouchable(true)
        // Closing restores the down arrow. setCompoundDrawables uses the drawable's existing
        // bounds, which is why setBounds to the intrinsic size comes first.
        builder.setOnDismissListener(object : PopupWindow.OnDismissListener {

            override fun onDismiss() {
                val downArrow =
                    getResources().getDrawable(R.drawable.ic_move_down)
                downArrow.setBounds(
                    0,
                    0,
                    downArrow.getIntrinsicWidth(),
                    downArrow.getIntrinsicHeight()
                )
                requireView().findViewById<TextView>(R.id.tv_disk_type).setCompoundDrawables(
                    null,
                    null,
                    downArrow,
                    null
                )
            }
        })
        diskTypePopWindow = builder.create()
        // Offset that centres the popup horizontally under the disk button.
        val xOffset = requireView().findViewById<TextView>(R.id.tv_disk_type).width / 2 - diskTypePopWindow.width / 2
        // For a 300px button and a 200px popup the x offset is 150 - 100 = 50; the popup also sits
        // 16dp below the button.
        diskTypePopWindow.showAsDropDown(
            requireView().findViewById<TextView>(R.id.tv_disk_type),
            xOffset,
            DensityUtil.dpToPx(hostActivity!!, 16)
        )
        // Up arrow while the menu is open, swapped back by the dismiss listener above.
        val upArrow =
            getResources().getDrawable(R.drawable.ic_move_up)
        upArrow.setBounds(0, 0, upArrow.getIntrinsicWidth(), upArrow.getIntrinsicHeight())
        requireView().findViewById<TextView>(R.id.tv_disk_type).setCompoundDrawables(
            null,
            null,
            upArrow,
            null
        )
        // The label is re-derived from currentPath: a match with the primary external storage root
        // picks the local label, any other root the SD label.
        requireView().findViewById<TextView>(R.id.tv_disk_type)
            .setText(if (currentPath == Environment.getExternalStorageDirectory().absolutePath) "本地" else "SD卡")
    }


    /**
     * Builds the sort menu, marks the active criterion and stores the popup in sortPopWindow so
     * applySort can dismiss it.
     */
    private fun showSortPopWindow() {
        val sortView = LayoutInflater.from(hostActivity).inflate(R.layout.menu_sort, null)
        val menu_time = sortView.findViewById<TextView>(R.id.menu_time)
        val menu_name = sortView.findViewById<TextView>(R.id.menu_name)
        val menu_size = sortView.findViewById<TextView>(R.id.menu_size)
        val menu_type = sortView.findViewById<TextView>(R.id.menu_type)
        // Tapping the active criterion flips between its code and code plus 4; tapping another
        // starts at its lower code. From 2, name gives 6 and, tapped again, 2; from 6, time gives
        // 1.
        menu_time.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (sortType == 1) {
                    sortType = 5
                } else {
                    sortType = 1
                }
                applySort()
            }
        })
        menu_name.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (sortType == 2) {
                    sortType = 6
                } else {
                    sortType = 2
                }
                applySort()
            }
        })
        menu_size.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (sortType == 3) {
                    sortType = 7
                } else {
                    sortType = 3
                }
                applySort()
            }
        })
        menu_type.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (sortType == 4) {
                    sortType = 8
                } else {
                    sortType = 4
                }
                applySort()
            }
        })
        // Only the item for the current code gets an icon; the others stay bare.
        when (sortType) {
            1 -> menu_time.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.ic_choose),
                null,
                null,
                null
            )
            2 -> menu_name.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.ic_choose),
                null,
                null,
                null
            )
            3 -> menu_size.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.ic_choose),
                null,
                null,
                null
            )
            4 -> menu_type.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.ic_choose),
                null,
                null,
                null
            )
            5 -> menu_time.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.ic_choose_desc),
                null,
                null,
                null
            )
            6 -> menu_name.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.ic_choose_desc),
                null,
                null,
                null
            )
            7 -> menu_size.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.ic_choose_desc),
                null,
                null,
                null
            )
            8 -> menu_type.setCompoundDrawablesRelativeWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.ic_choose_desc),
                null,
                null,
                null
            )
        }
        val builder = CustomPopWindow.CustomPopWindowBuilder(hostActivity)
        builder.setView(sortView)
        builder.setFocusable(true)
        builder.setOutsideTouchable(true)
        val sortPopWindow = builder.create()
        this.sortPopWindow = sortPopWindow
        sortPopWindow.showAsDropDown(
            requireView().findViewById<TextView>(R.id.tv_sort_type),
            0,
            DensityUtil.dpToPx(hostActivity!!, 16)
        )
    }

    /**
     * Closes the menu and resorts what the adapter already holds, with no new presenter query. The
     * data is cast to ArrayList because sortFileList sorts in place; setList then rebinds the same
     * list.
     */
    private fun applySort() {
        this.sortPopWindow.dismiss()
        val fileInfoList = fileAdapter!!.data as ArrayList<FileInfo>
        sortFileList(fileInfoList)
        fileAdapter!!.setList(fileInfoList)
    }


}

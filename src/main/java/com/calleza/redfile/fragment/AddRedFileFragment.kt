/*
 * Lets the user browse folders under MyApplication.myFilesPath in a three-column grid and check
 * files, passing the checked ones to the hosting AddFilesEncDecActivity. Each navigation step
 * (lazy load, tapping a folder, tapping a breadcrumb segment, or going back) follows the same
 * path. It sets currentFile, rebuilds the breadcrumb with updateNavigationBar, and asks
 * SearchPresenter.search for that folder using the activity's redFiles and the current searchText.
 * A non-empty query calls searchFiles instead. The presenter answers through showFiles or
 * showSearchResult, which toggle the breadcrumb and empty state, sort the list by sortType and
 * hand it to fileAdapter. initData must create the presenter before any listener or lifecycle call
 * dereferences it, and currentFile must be set by onLazyLoad before search text or refresh use it.
 */
package com.calleza.redfile.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.calleza.redfile.MyApplication
import com.calleza.redfile.R
import com.calleza.redfile.activity.AddFilesEncDecActivity
import com.calleza.redfile.adapter.AddRedfileAdapter
import com.calleza.redfile.adapter.NavigationBarAdapter
import com.calleza.redfile.base.BaseLazyFragment
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.glide.GlideApp
import com.calleza.redfile.listener.OnFileCheckedListener
import com.calleza.redfile.presenter.SearchPresenter
import com.calleza.redfile.util.DensityUtil
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.contract.FileView
import com.calleza.redfile.widget.CustomPopWindow
import com.calleza.redfile.widget.RecyclerFooterView
import java.io.File

class AddRedFileFragment : BaseLazyFragment<SearchPresenter>(), FileView, View.OnClickListener {
    private lateinit var fileList: ArrayList<FileInfo>
    private lateinit var fileAdapter: AddRedfileAdapter
    private lateinit var navigationAdapter: NavigationBarAdapter
    /**
     * Assigned only in showSortPopup, which builds a fresh popup each time, so sortAndRefreshFiles
     * must only run from that popup's own click handlers.
     */
    lateinit var sortPopWindow: CustomPopWindow
    /**
     * Breadcrumb segments: the first is the full root path, each later one is a single folder name
     * below it. The same list is handed to navigationAdapter and is rebuilt in place by
     * updateNavigationBar.
     */
    private lateinit var navigationPaths: ArrayList<String>
    /**
     * Folder currently listed; it stays null until onLazyLoad, and every later navigation replaces
     * it.
     */
    private var currentFile: FileInfo? = null
    /**
     * Sent with every search call after navigation; it is reset to an empty string only when the
     * search box is emptied.
     */
    private var searchText: String = ""
    /**
     * Codes 1 to 4 sort by time, name, size and type with an up arrow; code n plus 4 is the same
     * criterion with the reversed flag and a down arrow.
     */
    private var sortType: Int = 1

    /**
     * Re-sorts the list already on screen without a new presenter query, after the user picks a
     * sort entry.
     */
    private fun sortAndRefreshFiles() {
        sortPopWindow.dismiss()
        // The adapter's own data list is sorted in place and passed back so the adapter rebinds in
        // the new order.
        val files = fileAdapter.data as ArrayList<FileInfo>
        applySort(files)
        fileAdapter.setList(files)
    }

    private fun showSortPopup() {
        val view = LayoutInflater.from(hostActivity).inflate(R.layout.menu_sort, null)
        val tvCreated = view.findViewById<TextView>(R.id.menu_time)
        val tvName = view.findViewById<TextView>(R.id.menu_name)
        val tvSize = view.findViewById<TextView>(R.id.menu_size)
        val tvType = view.findViewById<TextView>(R.id.menu_type)

        // 设置点击事件
        tvCreated.setOnClickListener {
            // Tapping the active criterion flips its direction, and tapping another criterion
            // starts it at its up code. For example, sortType 2 and a tap on time gives 1, and
            // another tap gives 5.
            sortType = if (sortType == 1) 5 else 1
            sortAndRefreshFiles()
        }


        tvName.setOnClickListener {
            sortType = if (sortType == 2) 6 else 2
            sortAndRefreshFiles()
        }
        tvSize.setOnClickListener {
            sortType = if (sortType == 3) 7 else 3
            sortAndRefreshFiles()
        }
        tvType.setOnClickListener {
            sortType = if (sortType == 4) 8 else 4
            sortAndRefreshFiles()
        }

        // Marks only the entry for the active sort with an arrow showing its direction; the other
        // three entries get no drawable.
        when (sortType) {
            1 -> { // time↑
                tvCreated.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_baseline_arrow_drop_up_24), null, null, null
                )
            }
            2 -> { // name↑
                tvName.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_baseline_arrow_drop_up_24), null, null, null
                )
            }
            3 -> { // size↑
                tvSize.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_baseline_arrow_drop_up_24), null, null, null
                )
            }
            4 -> { // type↑
                tvType.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_baseline_arrow_drop_up_24), null, null, null
                )
            }
            5 -> { // time↓
                tvCreated.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_baseline_arrow_drop_down_24), null, null, null
                )
            }
            6 -> { // name↓
                tvName.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_baseline_arrow_drop_down_24), null, null, null
                )
            }
            7 -> { // size↓
                tvSize.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_baseline_arrow_drop_down_24), null, null, null
                )
            }
            8 -> { // type↓
                tvType.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_baseline_arrow_drop_down_24), null, null, null
                )
            }

        }
        val builder = CustomPopWindow.CustomPopWindowBuilder(hostActivity)
        builder.setView(view)
        builder.setFocusable(true)
        builder.setOutsideTouchable(true)
        // Stored before showing so the entry click handlers, which call sortAndRefreshFiles,
        // dismiss this popup.
        sortPopWindow = builder.create()
        // Anchored under the sort label and shifted down by 16dp converted to pixels.
        sortPopWindow.showAsDropDown(requireView().findViewById<TextView>(R.id.tv_sort_type), 0, DensityUtil.dpToPx(hostActivity!!, 16))
    }
    override fun resetSelection() {
        fileAdapter.resetSelection()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_sort_type -> {
                showSortPopup()
            }
            R.id.iv_search -> {
                // The search icon swaps the control bar for the search bar and focuses the input.
                requireView().findViewById<RelativeLayout>(R.id.rl_control_bar).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_search_bar).visibility = View.VISIBLE
                showKeyboard(requireView().findViewById<EditText>(R.id.tv_search));
            }
            R.id.tv_cancle -> {
                // Cancel empties the box, drops the adapter keyword and brings the control bar
                // back.
                requireView().findViewById<EditText>(R.id.tv_search).setText("")
                fileAdapter.setKeyword(null)
                hideKeyboard()
                requireView().findViewById<RelativeLayout>(R.id.rl_control_bar).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_search_bar).visibility = View.GONE
            }
            else -> {}
        }
    }
    /**
     * Starts at the app's files root and lists it straight away, without waiting for any search
     * text.
     */
    override fun onLazyLoad() {
        // Starts at the app's files root. myFilesPath is asserted non-null here and in every
        // later navigation call.
        currentFile = FileUtils.getFileInfo(File(MyApplication.myFilesPath))
        updateNavigationBar(MyApplication.myFilesPath!!, currentFile!!)
        val activity = this.activity as AddFilesEncDecActivity
        val redFiles = activity.redFiles
        presenter!!.search(redFiles, currentFile!!, searchText)
    }
    override fun handleBackPressed() {
        // The breadcrumb is visible only when showFiles or showSearchResult found the current
        // folder below the root, so this branch means "not at root".
        if (requireView().findViewById<RecyclerView>(R.id.rlv_navigation_bar).visibility == View.VISIBLE) {
            if (navigationPaths.size > 1) {
                var currentPath = StringBuilder()
                // Joins every segment except the last to get the parent folder. For [root, a, b],
                // index is 1 and the path becomes root/a. When the list holds only the root,
                // nothing happens.
                var index = navigationPaths.size - 1 -1
                for (i in 0..index) {
                    if (i == index)
                        currentPath.append(navigationAdapter.getItem(i))
                    else
                        currentPath.append(navigationAdapter.getItem(i)).append(File.separatorChar)
                }
                currentFile = FileUtils.getFileInfo(File(currentPath.toString()))
                updateNavigationBar(MyApplication.myFilesPath!!, currentFile!!)
                val activity = this.activity as AddFilesEncDecActivity
                val redFiles = activity.redFiles
                presenter!!.search(redFiles, currentFile!!, searchText)
            }
        } else {
            // At the root, back closes the host activity instead of navigating.
            val activity = this.activity as AddFilesEncDecActivity
            activity.finish()
        }
    }

    override fun refresh() {
        // Does nothing before onLazyLoad has set a folder. Otherwise it reloads the same folder
        // with the current query.
        if (currentFile != null) {
            val activity = this.activity as AddFilesEncDecActivity
            val redFiles = activity.redFiles
            presenter!!.search(redFiles, currentFile!!, searchText)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_files
    }

    override fun initView(
        view: View?,
        savedInstanceState: Bundle?
    ) {
        // Hidden until a result shows a folder below the root.
        requireView().findViewById<RecyclerView>(R.id.rlv_navigation_bar).visibility = View.GONE

        requireView().findViewById<RecyclerView>(R.id.rlv_navigation_bar).layoutManager = LinearLayoutManager(hostActivity, LinearLayoutManager.HORIZONTAL, false)
        navigationPaths = arrayListOf<String>()
        navigationAdapter = NavigationBarAdapter(navigationPaths)
        // Gives the breadcrumb adapter the root path, which is also the first segment that
        // updateNavigationBar always adds.
        navigationAdapter.setCurrentPath(MyApplication.myFilesPath!!)
        navigationAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The last segment is the folder already shown, so tapping it is ignored.
                if (position != navigationPaths.size - 1) {
                    var currentPath = StringBuilder()
                    // Rebuilds the path up to the tapped segment. For [root, a, b, c], tapping
                    // position 1 gives root/a.
                    for (i in 0..position) {
                        if (i == position)
                            currentPath.append(navigationAdapter.getItem(i))
                        else
                            currentPath.append(navigationAdapter.getItem(i)).append(File.separatorChar)
                    }
                    currentFile = FileUtils.getFileInfo(File(currentPath.toString()))
                    updateNavigationBar(MyApplication.myFilesPath!!, currentFile!!)

                    val activity = this@AddRedFileFragment.activity as AddFilesEncDecActivity
                    val redFiles = activity.redFiles
                    presenter!!.search(redFiles, currentFile!!, searchText)
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rlv_navigation_bar).adapter = navigationAdapter

        // Creates the file grid's adapter over an initially empty list that later setList calls
        // replace.
        requireView().findViewById<RecyclerView>(R.id.rlv_content).layoutManager = GridLayoutManager(hostActivity, 3)
        fileList = arrayListOf<FileInfo>()
        fileAdapter = AddRedfileAdapter(fileList)
        fileAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val file = fileAdapter.getItem(position) as FileInfo
                // Only folders navigate on tap. Files are picked through the check listener below,
                // not by tapping the item.
                if (file.isDirectory)  {
                    currentFile= file
                    updateNavigationBar(MyApplication.myFilesPath!!, currentFile!!)
                    val activity = this@AddRedFileFragment.activity as AddFilesEncDecActivity
                    val redFiles = activity.redFiles
                    presenter!!.search(redFiles, currentFile!!, searchText)
                }
            }
        })

        // On every check change, the full checked list from the adapter is pushed to the activity,
        // replacing its previous selection.
        fileAdapter.setFileCheckedListenrer(object : OnFileCheckedListener {
            override fun OnCheckedChange() {
                val list = fileAdapter.getCheckedFiles()
                val activity = this@AddRedFileFragment.activity as AddFilesEncDecActivity
                activity.setRedFileSelection(list)
            }
        })


        // A footer view is appended below the grid items; it is separate from the adapter's data
        // list.
        val footer = RecyclerFooterView(hostActivity!!)
        fileAdapter.addFooterView(footer)
        requireView().findViewById<RecyclerView>(R.id.rlv_content).adapter = fileAdapter

        requireView().findViewById<ImageView>(R.id.iv_search).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_sort_type).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_cancle).setOnClickListener(this)
        // An empty query clears the keyword and lists currentFile again through search. A
        // non-empty one searches under currentFile's path instead. Both rely on currentFile having
        // been set by onLazyLoad first.
        setOnTextChangedListener(requireView().findViewById<EditText>(R.id.tv_search)) { s: String ->
            if (TextUtils.isEmpty(s)) {
                searchText = ""
                fileAdapter.setKeyword(null)
                updateNavigationBar(MyApplication.myFilesPath!!, currentFile!!)
                val activity = this.activity as AddFilesEncDecActivity
                val redFiles = activity.redFiles
                presenter!!.search(redFiles, currentFile!!, searchText)
            } else {
                searchText = s
                presenter!!.searchFiles(currentFile!!.path, s)
            }
        }


    }

    /**
     * Sorts the given list in place and updates the sort label text and arrow to match sortType.
     * Codes n and n plus 4 share a label and differ only in the flag and the arrow. A value
     * outside 1 to 8 leaves both the order and the label unchanged.
     */
    private fun applySort(files : ArrayList<FileInfo>) {
        when (sortType) {
            1 -> {  // time↑
                // Codes 1 to 4 pass false and show the up arrow; codes 5 to 8 pass true and show
                // the down arrow.
                FileUtils.sortByModifiedTime(files, false)
                val drawable = resources.getDrawable(R.drawable.ic_baseline_arrow_drop_up_24) // 获取Drawable资源
                requireView().findViewById<TextView>(R.id.tv_sort_type).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    drawable,
                    null,
                    null,
                    null
                )
                requireView().findViewById<TextView>(R.id.tv_sort_type).text = getString(R.string.sort_type_created)
            }
            2 -> {  // name↑
                FileUtils.sortByName(files, false)
                val drawable = resources.getDrawable(R.drawable.ic_baseline_arrow_drop_up_24) // 获取Drawable资源
                requireView().findViewById<TextView>(R.id.tv_sort_type).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    drawable,
                    null,
                    null,
                    null
                )
                requireView().findViewById<TextView>(R.id.tv_sort_type).text = getString(R.string.sort_type_name)
            }
            3 -> {  // size↑
                FileUtils.sortBySize(files, false)
                val drawable = resources.getDrawable(R.drawable.ic_baseline_arrow_drop_up_24) // 获取Drawable资源
                requireView().findViewById<TextView>(R.id.tv_sort_type).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    drawable,
                    null,
                    null,
                    null
                )
                requireView().findViewById<TextView>(R.id.tv_sort_type).text = getString(R.string.sort_type_size)
            }
            4 -> {  // type↑
                FileUtils.sortBySuffix(files, false)
                val drawable = resources.getDrawable(R.drawable.ic_baseline_arrow_drop_up_24) // 获取Drawable资源
                requireView().findViewById<TextView>(R.id.tv_sort_type).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    drawable,
                    null,
                    null,
                    null
                )
                requireView().findViewById<TextView>(R.id.tv_sort_type).text = getString(R.string.sort_type_type)
            }
            5 -> {  // time↓
                FileUtils.sortByModifiedTime(files, true)
                val drawable = resources.getDrawable(R.drawable.ic_baseline_arrow_drop_down_24) // 获取Drawable资源
                requireView().findViewById<TextView>(R.id.tv_sort_type).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    drawable,
                    null,
                    null,
                    null
                )
                requireView().findViewById<TextView>(R.id.tv_sort_type).text = getString(R.string.sort_type_created)
            }
            6 -> {  // name↓
                FileUtils.sortByName(files, true)
                val drawable = resources.getDrawable(R.drawable.ic_baseline_arrow_drop_down_24) // 获取Drawable资源
                requireView().findViewById<TextView>(R.id.tv_sort_type).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    drawable,
                    null,
                    null,
                    null
                )
                requireView().findViewById<TextView>(R.id.tv_sort_type).text = getString(R.string.sort_type_name)
            }
            7 -> {  // size↓
                FileUtils.sortBySize(files, true)
                val drawable = resources.getDrawable(R.drawable.ic_baseline_arrow_drop_down_24) // 获取Drawable资源
                requireView().findViewById<TextView>(R.id.tv_sort_type).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    drawable,
                    null,
                    null,
                    null
                )
                requireView().findViewById<TextView>(R.id.tv_sort_type).text = getString(R.string.sort_type_size)
            }
            8 -> {  // type↓
                FileUtils.sortBySuffix(files, true)
                val drawable = resources.getDrawable(R.drawable.ic_baseline_arrow_drop_down_24) // 获取Drawable资源
                requireView().findViewById<TextView>(R.id.tv_sort_type).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    drawable,
                    null,
                    null,
                    null
                )
                requireView().findViewById<TextView>(R.id.tv_sort_type).text = getString(R.string.sort_type_type)
            }
        }
    }

    /**
     * Creates and attaches the presenter that every presenter!! call in this class relies on.
     */
    override fun initData(bundle: Bundle?) {
        presenter = SearchPresenter()
        presenter!!.attachView(this)
    }

    /**
     * Splits file.path into breadcrumb segments relative to parentPath. For parentPath /r and path
     * /r/a/b, the relative part is a/b and the segments become [/r, a, b]. A path equal to the
     * root gives just [/r].
     */
    private fun updateNavigationBar(parentPath: String, file: FileInfo) {
        navigationPaths.clear()
        val currentPath = file.path
        if (parentPath == currentPath) {
            navigationPaths.add(parentPath)
        } else {
            // Skips the root and the separator after it, so the path must lie under parentPath
            // with a separator following it.
            val relativePath = currentPath.substring(currentPath.indexOf(parentPath) + parentPath.length + 1)
            val splitPaths = relativePath.split(File.separatorChar)
            navigationPaths.add(parentPath)
            for (path in splitPaths) {
                navigationPaths.add(path)
            }
        }
        navigationAdapter.setList(navigationPaths) // 通知适配器数据已更改
        // Scrolls so the deepest segment, the current folder, stays in view.
        requireView().findViewById<RecyclerView>(R.id.rlv_navigation_bar).smoothScrollToPosition(navigationPaths.size - 1)
    }

    override fun showFiles(files: ArrayList<FileInfo>) {
        // 在此处理文件数据的显示逻辑
        if (currentFile!!.path != MyApplication.myFilesPath) {
            requireView().findViewById<RecyclerView>(R.id.rlv_navigation_bar).visibility = View.VISIBLE
        } else  {
            requireView().findViewById<RecyclerView>(R.id.rlv_navigation_bar).visibility = View.GONE
        }
        // An empty result swaps the grid for the animated placeholder. The empty list is still set
        // on the adapter below.
        if (files.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.ll_no_file).visibility = View.VISIBLE
            GlideApp.with(this).asGif().load(R.drawable.img_empty_data).into(requireView().findViewById<ImageView>(R.id.iv_no_file))
            requireView().findViewById<RecyclerView>(R.id.rlv_content).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_no_file).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rlv_content).visibility = View.VISIBLE
        }
        // Results are sorted before reaching the adapter, so a new folder keeps the user's chosen
        // order.
        applySort(files)
        fileAdapter.setList(files)
    }

    /**
     * Receives the result of searchFiles. It uses the same breadcrumb and empty-state rules as
     * showFiles, and also gives the query text to the adapter.
     */
    override fun showSearchResult(fileList: ArrayList<FileInfo>, text: String) {
        if (currentFile!!.path != MyApplication.myFilesPath) {
            requireView().findViewById<RecyclerView>(R.id.rlv_navigation_bar).visibility = View.VISIBLE
        } else  {
            requireView().findViewById<RecyclerView>(R.id.rlv_navigation_bar).visibility = View.GONE
        }
        if (fileList.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.ll_no_file).visibility = View.VISIBLE
            GlideApp.with(this).asGif().load(R.drawable.img_empty_data).into(requireView().findViewById<ImageView>(R.id.iv_no_file))
            requireView().findViewById<RecyclerView>(R.id.rlv_content).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_no_file).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rlv_content).visibility = View.VISIBLE
        }
        applySort(fileList)
        // The keyword is set before the list so the adapter already holds it when the new rows are
        // bound.
        fileAdapter.setKeyword(text)
        fileAdapter.setList(fileList)
    }

    override fun setSelectMode(mode: Int) {
        // Passes the mode straight to the adapter. resetSelection likewise only delegates to the
        // adapter.
        fileAdapter.setSelectMode(mode)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the view, but the presenter field itself is left non-null.
        presenter?.detachView()
    }
}

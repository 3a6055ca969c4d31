/*
 * Hosts four tabbed picker fragments for images, videos, red files and local files, and gathers
 * their picks into one bottom list for encryption or decryption. Each fragment passes its current
 * picks to one of the set…Selection methods, which replace that tab's list and call
 * refreshSelection to rebuild the combined list in the fixed order image, video, red, local. The
 * first combined file's encryptType sets the action button label and the select mode pushed to
 * every fragment. The action button sends the adapter's checked items to EncFileStep1Activity or
 * DecFileStep1Activity, while cancel or refreshFiles empties all lists and resets every fragment.
 * Every entry in fragments is cast to BaseLazyFragment, so each must be one.
 */
package com.calleza.redfile.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.calleza.redfile.R
import com.calleza.redfile.adapter.FileSelectedAdapter
import com.calleza.redfile.contract.AddFilesView
import com.calleza.redfile.base.BaseActivity
import com.calleza.redfile.base.BaseLazyFragment
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.fragment.AddImageFragment
import com.calleza.redfile.fragment.AddLocalFragment
import com.calleza.redfile.fragment.AddRedFileFragment
import com.calleza.redfile.fragment.AddVideoFragment
import com.calleza.redfile.listener.OnFileCheckedListener
import com.calleza.redfile.presenter.EventPresenter
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.ToastUtils
import kotlinx.android.synthetic.main.activity_add_files_encdec.*

/**
 * @description: 加密解密文件，有图片、视频、Redfile、本地文件
 */
class AddFilesEncDecActivity : BaseActivity<EventPresenter>(), AddFilesView, View.OnClickListener {

    // Indexed by tab position, so its order must match the order in which fragments are added in
    // initViews.
    private val tabTitles = arrayOf("图片", "视频", "Redfile", "本地")
    private lateinit var fragments: ArrayList<Fragment>
    private val selectedAllFile = ArrayList<FileInfo>() //所有选择的文件信息
    // Tracks the page on screen so onBackPressed can choose between finishing and delegating to
    // the fragment.
    private var currentFragment: Fragment? = null
    // Each of these four lists holds the latest picks of one tab and is replaced wholesale by its
    // setter, never appended to.
    val imageFiles = ArrayList<FileInfo>()
    val videoFiles = ArrayList<FileInfo>()
    val redFiles = ArrayList<FileInfo>()
    val localFiles = ArrayList<FileInfo>()
    private lateinit var fileAdapter: FileSelectedAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_add_files_encdec
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).apply {
            titleBar(R.id.fl_title)
            statusBarDarkFont(true)
            statusBarColor(R.color.white)
            statusBarDarkFont(true, 0.15f)
            init()
        }
    }

    // Fragments are built before the pager adapter is set, and tab custom views are attached only
    // after setupWithViewPager, because that call rebuilds the tabs from the adapter and would
    // drop views set earlier.
    override fun initViews() {
        tv_title.text = getString(R.string.title_add_file)
        iv_back.setOnClickListener(this)

        fragments = arrayListOf()
        fragments.add(AddImageFragment())
        fragments.add(AddVideoFragment())
        fragments.add(AddRedFileFragment())
        fragments.add(AddLocalFragment())

        // This listener and the TabLayoutOnPageChangeListener below keep tabs and pager in step in
        // both directions.
        tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                vp_content.currentItem = tab!!.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })
        vp_content.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tab_layout))
        vp_content.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                onPagerScrollStateChanged()
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // ViewPager does not report the initial page here, which is why currentFragment is
            // also set to fragments[0] further down.
            override fun onPageSelected(position: Int) {
                currentFragment = fragments[position]
            }
        })
        // With four pages, any page has at most three neighbours, so a limit of 4 keeps every
        // fragment alive whichever tab is shown.
        vp_content.offscreenPageLimit = 4
        vp_content.adapter = MyAdapter(supportFragmentManager, fragments)
        tab_layout.setupWithViewPager(vp_content)

        // getTabAt can return null, hence the safe calls; positions 1 and 2 share the red file tab
        // layout.
        tab_layout.getTabAt(0)?.customView = createTabView(0)
        tab_layout.getTabAt(1)?.customView = createTabView(1)
        tab_layout.getTabAt(2)?.customView = createTabView(2)
        tab_layout.getTabAt(3)?.customView = createTabView(3)
        val rlvFiles = findViewById<RecyclerView>(R.id.rcy_result)
        rlvFiles.layoutManager = LinearLayoutManager(this@AddFilesEncDecActivity)
        // The adapter shows selectedAllFile, and each check change inside it recomputes the count
        // and size labels.
        fileAdapter = FileSelectedAdapter(selectedAllFile)
        fileAdapter.setFileCheckedListenrer(object : OnFileCheckedListener {
            override fun OnCheckedChange() {
                updateCollectionStats()
            }
        })
        rlvFiles.adapter = fileAdapter

        currentFragment = fragments[0]

        tv_cancle.setOnClickListener(this)
        tv_encrypt.setOnClickListener(this)
        ll_list_file.setOnClickListener(this)
        v_bg_trans.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                onBackPressed()
            }
            R.id.tv_cancle -> {
                ll_collction_files.visibility = View.GONE
                mhv_pop.visibility = View.GONE
                v_bg_trans.visibility = View.GONE
                // This branch clears every fragment's selection and all lists, even when they are
                // already empty. refreshFiles below does the same only when something is
                // selected.
                fragments.forEach {
                    (it as BaseLazyFragment<*>).resetSelection()
                }
                imageFiles.clear()
                redFiles.clear()
                videoFiles.clear()
                localFiles.clear()
                selectedAllFile.clear()
            }
            // getCheckedItems may return null; null and empty both end in the toast without
            // starting any screen.
            R.id.tv_encrypt -> {
                val selectedFiles = fileAdapter.getCheckedItems()
                if (null == selectedFiles || selectedFiles.size == 0) {
                    ToastUtils.show(getString(R.string.str_please_selecte_file))
                    return
                }
                // 只选择了一个文件
                if (selectedFiles.size == 1) {
                    // A single plain file (encryptType 0) goes to encryption as a one-item list,
                    // while a single red file goes to decryption as one "fileInfo" extra.
                    val fileInfo = selectedFiles[0]
                    if (fileInfo.encryptType == 0) {//普通文件
                        val intent = Intent(this@AddFilesEncDecActivity, EncFileStep1Activity::class.java)
                        intent.putParcelableArrayListExtra("fileInfos", selectedFiles)
                        startActivity(intent)
                    } else {//已经是red文件
                        val intent = Intent(this@AddFilesEncDecActivity, DecFileStep1Activity::class.java)
                        intent.putExtra("fileInfo", fileInfo)
                        startActivity(intent)
                    }
                } else {//选择了多个文件
                    // With two or more checked files the encryption screen opens whatever their
                    // encryptType.
                    val intent = Intent(this@AddFilesEncDecActivity, EncFileStep1Activity::class.java)
                    intent.putParcelableArrayListExtra("fileInfos", selectedFiles)
                    startActivity(intent)
                }
            }
            // The popup and the dimmed background are always shown or hidden together.
            R.id.ll_list_file -> {
                if (mhv_pop.visibility == View.VISIBLE) {
                    mhv_pop.visibility = View.GONE
                    v_bg_trans.visibility = View.GONE
                } else {
                    mhv_pop.visibility = View.VISIBLE
                    v_bg_trans.visibility = View.VISIBLE
                }
            }
            R.id.v_bg_trans -> {
                mhv_pop.visibility = View.GONE
                v_bg_trans.visibility = View.GONE
            }
        }
    }

    // The presenter is attached here and detached in onDestroy before super, so it holds no view
    // past destruction.
    override fun initData(savedInstanceState: Bundle?) {
        presenter = EventPresenter()
        presenter!!.attachView(this)
    }

    override fun onDestroy() {
        presenter?.detach()
        super.onDestroy()
    }

    // FragmentPagerAdapter asks getItem only for pages not already in the fragment manager, so it
    // returns the prebuilt instances instead of creating new ones.
    class MyAdapter(fm: FragmentManager, private val fragmentList: List<Fragment>) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount() = fragmentList.size

    }

    // Position 0 uses the images layout, 3 the local layout, and any other the red file layout;
    // each must contain tv_tab, since a null lookup makes the cast throw.
    private fun createTabView(position: Int): View? {
        when (position) {
            0 -> {//图片
                val tabImage = LayoutInflater.from(this).inflate(R.layout.layout_tab_images, null)
                val tv = tabImage.findViewById(R.id.tv_tab) as TextView
                tv.text = tabTitles[position]
                return tabImage
            }
            3 -> {//本地
                val tabLocal = LayoutInflater.from(this).inflate(R.layout.layout_tab_local, null)
                val tv = tabLocal.findViewById(R.id.tv_tab) as TextView
                tv.text = tabTitles[position]
                return tabLocal
            }
            else -> {//视频、red文件
                val tabRed = LayoutInflater.from(this).inflate(R.layout.layout_tab_redfile, null)
                val tv = tabRed.findViewById(R.id.tv_tab) as TextView
                tv.text = tabTitles[position]
                return tabRed
            }
        }
    }

    // Passing an empty list clears this tab's picks, and refreshSelection then hides the panel if
    // the other tabs are empty too.
    fun setImageSelection(selectedFile: ArrayList<FileInfo>) {
        imageFiles.clear()
        imageFiles.addAll(selectedFile)
        refreshSelection()
    }

    fun setVideoSelection(selectedFile: ArrayList<FileInfo>) {
        videoFiles.clear()
        videoFiles.addAll(selectedFile)
        refreshSelection()
    }

    fun setRedFileSelection(selectedFile: ArrayList<FileInfo>) {
        redFiles.clear()
        redFiles.addAll(selectedFile)
        refreshSelection()
    }

    fun setLocalSelection(selectedFile: ArrayList<FileInfo>) {
        localFiles.clear()
        localFiles.addAll(selectedFile)
        refreshSelection()
    }

    // Concatenation order decides the mode: with no image picks, video picks [v] and red picks
    // [r], the list is [v, r] and v's encryptType picks the mode.
    private fun refreshSelection() {
        selectedAllFile.clear()
        if (imageFiles.size > 0) {
            selectedAllFile.addAll(imageFiles)
        }
        if (videoFiles.size > 0) {
            selectedAllFile.addAll(videoFiles)
        }
        if (redFiles.size > 0) {
            selectedAllFile.addAll(redFiles)
        }
        if (localFiles.size > 0) {
            selectedAllFile.addAll(localFiles)
        }
        if (selectedAllFile.size > 0) {
            // Mode 1 means encrypt and -1 means decrypt; for example a first file with encryptType
            // 0 gives 1 and the label button_encrypt, and any other encryptType gives -1 and
            // button_decrypt.
            val encDecType = if (selectedAllFile[0].encryptType == 0) {// 选择的第一个是否为普通文件
                1
            } else {// 选择的第一个是否为red文件
                -1
            }
            if (encDecType == 1) {
                tv_encrypt.text = getString(R.string.button_encrypt)
            } else {
                tv_encrypt.text = getString(R.string.button_decrypt)
            }
            // Every fragment gets the same mode, and it drops back to 0 once nothing is selected.
            fragments.forEach {
                (it as BaseLazyFragment<*>).setSelectMode(encDecType)
            }
            ll_collction_files.visibility = View.VISIBLE
            // The panel list is refreshed and the stats recomputed only when something is
            // selected; the empty branch only hides the panel and resets modes.
            fileAdapter.setList(selectedAllFile)
            updateCollectionStats()
        } else {
            ll_collction_files.visibility = View.GONE
            fragments.forEach {
                (it as BaseLazyFragment<*>).setSelectMode(0)
            }
        }
    }

    // Does nothing while nothing is selected; otherwise it hides all panels and empties every
    // fragment's selection and each list, like the cancel button.
    override fun refreshFiles() {
        if (selectedAllFile.isNotEmpty()) {
            v_bg_trans.visibility = View.GONE
            ll_collction_files.visibility = View.GONE
            mhv_pop.visibility = View.GONE
            fragments.forEach {
                (it as BaseLazyFragment<*>).resetSelection()
            }
            imageFiles.clear()
            redFiles.clear()
            videoFiles.clear()
            localFiles.clear()
            selectedAllFile.clear()
        }
    }

    private fun onPagerScrollStateChanged() {
    }

    // Count and size cover only files where isEncDecPre is true. For example, checked sizes of
    // 1024 and 2048 give a count of 2 and a total of 3072 bytes before formatting.
    fun updateCollectionStats() {
        var totalSize = 0L
        val checkedFiles = ArrayList<FileInfo>()
        selectedAllFile.forEach {
            if (it.isEncDecPre) {
                totalSize += it.size
                checkedFiles.add(it)
            }
        }
        tv_collection_count.text = checkedFiles.size.toString()
        tv_files_size.text = FileUtils.formatSize(totalSize)
    }

    // The image and video tabs close the screen directly, while the red file and local tabs
    // receive the press through handleBackPressed, and super is not called for them here.
    override fun onBackPressed() {
        currentFragment?.let {
            if (it is AddImageFragment || it is AddVideoFragment) {
                super.onBackPressed()
            } else {
                (it as BaseLazyFragment<*>).handleBackPressed()
            }
        } ?: let {
            // Reached only when currentFragment is null, in which case the screen closes normally.
            super.onBackPressed()
        }
    }
}

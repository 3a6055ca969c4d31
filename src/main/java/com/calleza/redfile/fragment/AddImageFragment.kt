/*
 * Lists image folders for the host AddFilesEncDecActivity to pick files from, and reports the
 * picks back to it. On lazy load or pull-to-refresh, the activity's current imageFiles go to
 * ImageFolderPresenter, which answers through showFolders. The adapter then shows the folders, and
 * each check change sends the adapter's checked files to the activity. initData must create and
 * attach the presenter before any load or refresh can run.
 */
package com.calleza.redfile.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.calleza.redfile.R
import com.calleza.redfile.activity.AddFilesEncDecActivity
import com.calleza.redfile.adapter.AddImageBucketAdapter
import com.calleza.redfile.base.BaseLazyFragment
import com.calleza.redfile.bean.VirtualFolder
import com.calleza.redfile.glide.GlideApp
import com.calleza.redfile.listener.OnFileCheckedListener
import com.calleza.redfile.presenter.ImageFolderPresenter
import com.calleza.redfile.contract.AddImageView
import com.calleza.redfile.widget.RecyclerFooterView
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.fragment_add_image.*

class AddImageFragment : BaseLazyFragment<ImageFolderPresenter>(), AddImageView {
    private lateinit var bucketAdapter: AddImageBucketAdapter
    // Handed to the adapter only at construction; later results replace the adapter's list through
    // setList instead of changing this field.
    private lateinit var folders: ArrayList<VirtualFolder>

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_image
    }

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        rlv_image.layoutManager = LinearLayoutManager(hostActivity)
        folders = ArrayList()
        bucketAdapter = AddImageBucketAdapter(folders)

        // Sends the whole checked set on every change, so the activity's image selection always
        // matches the adapter; the cast throws if the fragment is hosted by any other activity.
        bucketAdapter.setFileCheckedListenrer(object : OnFileCheckedListener {
            override fun OnCheckedChange() {
                (activity as AddFilesEncDecActivity).setImageSelection(bucketAdapter.getCheckedFiles())
            }
        })
        val footerView = RecyclerFooterView(hostActivity!!)
        bucketAdapter.addFooterView(footerView)
        rlv_image.adapter = bucketAdapter


        refreshLayout.setRefreshHeader(ClassicsHeader(hostActivity))         //指定为经典Header
        refreshLayout.setEnableRefresh(true)
        // Only pull-down refresh is enabled, so the list reloads in full and never pages.
        refreshLayout.setEnableLoadMore(false)
        //回调时重新加载文件列表
        refreshLayout.setOnRefreshListener(OnRefreshListener {
            // Reads imageFiles again on each refresh, so files the activity changed since the last
            // load are picked up.
            val fileSource = (activity as AddFilesEncDecActivity).imageFiles

            presenter!!.loadFiles(fileSource)
        })
    }

    override fun initData(savedInstanceState: Bundle?) {
        presenter = ImageFolderPresenter()
        presenter!!.attachView(this)
    }

    override fun onLazyLoad() {
        val fileSource = (activity as AddFilesEncDecActivity).imageFiles

        presenter!!.loadFiles(fileSource)

    }

    //图集加载回调
    override fun showFolders(folder: ArrayList<VirtualFolder>) {

        // Called for every result, including the first lazy load when no refresh is running.
        refreshLayout.finishRefresh(true)
        if (folder.isEmpty()) {
            ll_no_file.visibility = View.VISIBLE
            GlideApp.with(this)
                .asGif()
                .load(R.drawable.empty_photo)
                .centerCrop()
                .into(iv_no_file)
            rlv_image.visibility = View.GONE
        } else {
            ll_no_file.visibility = View.GONE
            rlv_image.visibility = View.VISIBLE
        }

        // Runs for an empty result as well, so folders from an earlier load are cleared behind the
        // placeholder.
        bucketAdapter.setList(folder)
    }

    //清除选中状态
    override fun resetSelection() {
        bucketAdapter.resetSelection()
    }


    override fun setSelectMode(mode: Int) {
        bucketAdapter.setSelectMode(mode)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the presenter attached in initData, tied to the view's lifetime because
        // showFolders touches view widgets.
        presenter?.detachView()

    }

    override fun onInvisible() {}
}

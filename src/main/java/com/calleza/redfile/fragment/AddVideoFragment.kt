/*
 * Lists video folders for the host AddFilesEncDecActivity and feeds the user's picks back to it.
 * It works like the image picker but uses DateFolderPresenter.loadFolders with the activity's
 * videoFiles. A lazy first load and each pull-to-refresh end in showFolders, which switches
 * between the list and an empty placeholder. Check changes on the adapter push its checked files
 * to setVideoSelection. The presenter is attached in initData and detached when the view is
 * destroyed.
 */
package com.calleza.redfile.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.calleza.redfile.R
import com.calleza.redfile.activity.AddFilesEncDecActivity
import com.calleza.redfile.adapter.AddVideoBucketAdapter
import com.calleza.redfile.base.BaseLazyFragment
import com.calleza.redfile.bean.VirtualFolder
import com.calleza.redfile.glide.GlideApp
import com.calleza.redfile.listener.OnFileCheckedListener
import com.calleza.redfile.presenter.DateFolderPresenter
import com.calleza.redfile.contract.AddVideoView
import com.calleza.redfile.widget.RecyclerFooterView
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.fragment_add_video.*

class AddVideoFragment : BaseLazyFragment<DateFolderPresenter>(), AddVideoView {
    // Created in initView; showFolders, resetSelection and setSelectMode depend on it, so the
    // view must exist first.
    private lateinit var bucketAdapter: AddVideoBucketAdapter
    // Empty list used only to construct the adapter; it is not updated when showFolders delivers
    // new folders.
    private lateinit var folders: ArrayList<VirtualFolder>

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_video
    }

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        rlv_video.layoutManager = LinearLayoutManager(hostActivity)
        folders = ArrayList()
        bucketAdapter = AddVideoBucketAdapter(folders)

        bucketAdapter.setFileCheckedListenrer(object : OnFileCheckedListener {
            // Replaces the activity's video selection with the adapter's full checked set each
            // time; the cast fails if another activity hosts this fragment.
            override fun OnCheckedChange() {
                (activity as AddFilesEncDecActivity).setVideoSelection(bucketAdapter.getCheckedFiles())
            }
        })
        // The !! throws if the fragment has no host activity when the view is built.
        val footerView = RecyclerFooterView(hostActivity!!)
        bucketAdapter.addFooterView(footerView)
        rlv_video.adapter = bucketAdapter


        refreshLayout.setRefreshHeader(ClassicsHeader(hostActivity))         //指定为经典Header
        refreshLayout.setEnableRefresh(true)
        refreshLayout.setEnableLoadMore(false)
        //回调时重新加载文件列表
        refreshLayout.setOnRefreshListener(OnRefreshListener {
            // Takes a fresh copy of videoFiles at refresh time rather than reusing the source from
            // the first load.
            val fileSource = (activity as AddFilesEncDecActivity).videoFiles

            // The !! relies on initData having set the presenter before the user can pull to
            // refresh.
            presenter!!.loadFolders(fileSource)
        })
    }

    override fun initData(savedInstanceState: Bundle?) {
        presenter = DateFolderPresenter()
        presenter!!.attachView(this)
    }

    // First load happens here, not in initView, so folders are scanned only once the fragment is
    // lazily loaded.
    override fun onLazyLoad() {
        val fileSource = (activity as AddFilesEncDecActivity).videoFiles

        presenter!!.loadFolders(fileSource)
    }


    //图集加载回调
    override fun showFolders(folder: ArrayList<VirtualFolder>) {
        // Ends the refresh animation whether this result came from a pull or from onLazyLoad.
        refreshLayout.finishRefresh(true)
        // An empty result shows an animated placeholder and hides the list; otherwise the reverse.
        if (folder.isEmpty()) {
            ll_no_file.visibility = View.VISIBLE
            GlideApp.with(this)
                .asGif()
                .load(R.drawable.empty_photo)
                .centerCrop()
                .into(iv_no_file)
            rlv_video.visibility = View.GONE
        } else {
            ll_no_file.visibility = View.GONE
            rlv_video.visibility = View.VISIBLE
        }
        bucketAdapter.setList(folder)
    }

    override fun setSelectMode(mode: Int) {
        bucketAdapter.setSelectMode(mode)
    }

    //清除选中状态
    override fun resetSelection() {
        bucketAdapter.resetSelection()
    }



    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.detachView()

    }

    // Nothing happens on hide; loads come only from onLazyLoad and refresh.
    override fun onInvisible() {}
}

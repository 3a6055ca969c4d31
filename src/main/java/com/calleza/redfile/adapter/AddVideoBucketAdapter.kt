/*
 * Shows videos grouped into dated buckets, and each row holds a four-column grid run by a new
 * AddVideoItemAdapter over that bucket's fileInfos list. The grid works on the same FileInfo
 * objects, so checks made in it are what getCheckedFiles collects across buckets. On each bind
 * selectMode is handed to the grid through setMode, and a negative value disables the bucket's
 * check-all control. Grid changes reach the listener set here through a per-row listener, which
 * first updates the bucket's isSelectedAll flag.
 */
package com.calleza.redfile.adapter

import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.calleza.redfile.R
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.bean.VirtualFolder
import com.calleza.redfile.listener.OnFileCheckedListener

/**
 * Description 视频分类bucket的adapter
 */
class AddVideoBucketAdapter(data: ArrayList<VirtualFolder>) : BaseQuickAdapter<VirtualFolder, BaseViewHolder>(R.layout.item_require_add_video_bucket, data) {
    /**
     * Only a real change of mode redraws every bucket, and each grid is then rebound with the new
     * mode.
     */
    fun setSelectMode(mode: Int){
        if(selectMode == mode)
            return
        selectMode = mode
        notifyDataSetChanged()
    }

    private var selectMode = 0
    private var fileCheckedListener: OnFileCheckedListener? = null

    fun setFileCheckedListenrer(listener: OnFileCheckedListener){
        this.fileCheckedListener = listener
    }

    fun setOnFileCheckedListener(listener: OnFileCheckedListener?){
        this.fileCheckedListener = listener
    }

    /**
     * Clears every bucket's select-all flag and every file's check, marks each file with isEncDecPre
     * = true, and returns to mode 0.
     */
    fun resetSelection(){
        data.forEach { v ->
            v.isSelectedAll = false
            v.fileInfos.forEach { f ->
                f.isCheck = false
                f.isEncDecPre = true
            }
        }
        // The mode is assigned directly, so the redraw below runs even when it was already 0,
        // which it must because the flags above changed.
        selectMode = 0
        notifyDataSetChanged()
    }

    fun getFileCheckedListener(): OnFileCheckedListener? {
        return fileCheckedListener
    }

    fun getCheckedFiles(): java.util.ArrayList<FileInfo>{
        //返回所有已选文件
        var arr = arrayListOf<FileInfo>()
        // Buckets are walked in list order and the files inside each one in order, so the new list
        // keeps display order and is empty when nothing is checked.
        data.forEach { f ->
            f.fileInfos.forEach { t ->
                if (t.isCheck ?: false) {
                    arr.add(t)
                }
            }
        }
        return arr
    }

    override fun convert(helper: BaseViewHolder, item: VirtualFolder) {
        helper.setText(R.id.tv_date, item.date)
        helper.setText(R.id.tv_image_count, String.format(context.getString(R.string.video_count), item.fileInfos.size))
        val recyclerView = helper.getView<RecyclerView>(R.id.recyclerview_image)
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        // A new grid adapter is built on every bind, so selection state is kept on the FileInfo
        // and VirtualFolder objects rather than in the adapter.
        val videoAdapter = AddVideoItemAdapter(item.fileInfos)
        val checkAll = helper.getView<TextView>(R.id.tv_check_all)
        // The label comes from the stored isSelectedAll flag, and the listener below brings that
        // flag back into step whenever a grid toggle is reported.
        checkAll.text = if (item.isSelectedAll) "取消全选" else "全选"
        videoAdapter.setFileCheckedListenrer(object : OnFileCheckedListener {
            override fun OnCheckedChange() {
                if (videoAdapter.isAllChecked()) {
                    checkAll.text = "取消全选"
                    item.isSelectedAll = true
                } else {
                    checkAll.text = "全选"
                    item.isSelectedAll = false
                }
                fileCheckedListener?.OnCheckedChange()
            }
        })
        // With a negative mode the control is disabled and, further down, its click listener is
        // removed, so a recycled row keeps no handler from an earlier bind.
        checkAll.isEnabled = (selectMode ?: 0) >= 0

        videoAdapter.setMode(selectMode)
        if (selectMode >= 0) {
            checkAll.setOnClickListener {
                // The tap sets the label and isSelectedAll to the opposite of what isAllChecked
                // reports, passes that value to selectAll, and then notifies the outer listener.
                if (videoAdapter.isAllChecked()) {
                    checkAll.text = "全选"
                    item.isSelectedAll = false
                    videoAdapter.selectAll(false)
                } else {
                    checkAll.text = "取消全选"
                    item.isSelectedAll = true
                    videoAdapter.selectAll(true)
                }
                videoAdapter.notifyDataSetChanged()
                fileCheckedListener?.OnCheckedChange()
            }
        }else{
            checkAll.setOnClickListener(null)
        }
        recyclerView.adapter = videoAdapter
    }

}

/*
 * Lists chosen FileInfo items with name, formatted size and a small type icon; tapping a row
 * toggles it. Selection here is the isEncDecPre flag on each FileInfo, not isCheck.
 * getCheckedItems and the row click therefore share that flag, and OnFileCheckedListener is told
 * after every toggle.
 */
package com.calleza.redfile.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.calleza.redfile.R
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.listener.OnFileCheckedListener
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.widget.SmoothCheckBox
import com.calleza.redfile.widget.fileicon.FileIcon32View

/**
 * 已选文件列表适配器
 */
class FileSelectedAdapter(data: ArrayList<FileInfo>) :
    BaseQuickAdapter<FileInfo, BaseViewHolder>(R.layout.item_left_file, data) {

    private var listener: OnFileCheckedListener? = null

    /**
     * 设置回调
     * @param listener 回调
     */
    fun setFileCheckedListenrer(listener: OnFileCheckedListener) {
        this.listener = listener
    }

    /**
     * This setter accepts null, which stops change callbacks.
     */
    fun setOnFileCheckedListener(listener: OnFileCheckedListener?) {
        this.listener = listener
    }

    fun getFileCheckedListener() = listener

    /**
     * Returns a new list of the items whose isEncDecPre is true, in adapter order. It is empty
     * when no item is flagged.
     */
    fun getCheckedItems(): ArrayList<FileInfo> {
        val items = ArrayList<FileInfo>()
        for (item in data) {
            if (item.isEncDecPre) {
                items.add(item)
            }
        }
        return items
    }

    override fun convert(helper: BaseViewHolder, item: FileInfo) {
        helper.setText(R.id.tv_date, item.name)
            .setText(R.id.tv_size, FileUtils.formatSize(item.size))

        val fileIcon = helper.getView<FileIcon32View>(R.id.file_icon_small)
        //设置文件类型
        fileIcon.setFileInfo(item)

        //选择容器
        val container = helper.getView<View>(R.id.rl_container)
        //选择checkbox
        val checkBox = helper.getView<SmoothCheckBox>(R.id.checkbox)
        // Rebound on every convert because rows are recycled. The row click below flips both the
        // flag and this checkbox, so the two stay in step.
        checkBox.isChecked = item.isEncDecPre

        container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (item.isEncDecPre) {
                    item.isEncDecPre = false
                    checkBox.isChecked = false
                } else {
                    item.isEncDecPre = true
                    checkBox.isChecked = true
                }
                getFileCheckedListener()?.OnCheckedChange()
            }
        })
    }
}

/*
 * Binds the main file list. Each row shows its name with the search keyword highlighted, the
 * modification date, the size or child count, and a type icon. Edit mode switches rows between a
 * plain view and a selectable one. Selection is kept in each item's isCheck flag: setEditMode
 * clears it on exit, selectAll sets it in bulk, and getCheckedItems and isAllChecked read it back.
 * Row taps and selectAll report each change to OnFileCheckedListener.
 */
package com.calleza.redfile.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.calleza.redfile.R
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.listener.OnFileCheckedListener
import com.calleza.redfile.util.DateUtil
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.widget.SmoothCheckBox
import com.calleza.redfile.widget.fileicon.FileIcon80View

/**
 * 主页文件列表适配器
 *
 */
class MainFileAdapter(data: ArrayList<FileInfo>) :
    BaseQuickAdapter<FileInfo, BaseViewHolder>(R.layout.item_main_file, data) {

    //查询关键字
    private var keyword: String? = null

    //是否为编辑模式
    private var editMode = false

    //回调
    private var listener: OnFileCheckedListener? = null

    /**
     * Always triggers a full rebind so the checkboxes and masks switch. Leaving edit mode also
     * unchecks every item, so no selection carries over into the next edit session.
     */
    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        if (!editMode) {
            for (info in data) {
                info.isCheck = false
            }
        }
        notifyDataSetChanged()
    }

    fun setFileCheckedListenrer(listener: OnFileCheckedListener) {
        this.listener = listener
    }

    fun setOnFileCheckedListener(listener: OnFileCheckedListener?) {
        this.listener = listener
    }

    fun getFileCheckedListener() = listener

    fun isEditMode(): Boolean {
        return editMode
    }

    /**
     * 获取已选项
     * @return 已选项
     */
    fun getCheckedItems(): ArrayList<FileInfo> {
        // Collects the items whose isCheck is true into a new list, in list order. The list is
        // empty right after setEditMode(false).
        val items = ArrayList<FileInfo>()
        for (item in data) {
            if (item.isCheck) {
                items.add(item)
            }
        }
        return items
    }

    /**
     * 是否全部选中
     * @return true 全选
     */
    fun isAllChecked(): Boolean {
        // Starts false, so an empty list is never reported as all checked. Otherwise the first
        // unchecked item ends the scan with false.
        var isAllCheck = false
        if (!data.isEmpty()) {
            isAllCheck = true
            for (info in data) {
                isAllCheck = info.isCheck
                if (!isAllCheck) {
                    break
                }
            }
        }
        return isAllCheck
    }

    /**
     * 设置关键字
     * @param keyword 关键字
     */
    fun setKeyword(keyword: String?) {
        // The keyword is only stored here; the highlight appears on the next rebind.
        this.keyword = keyword
    }

    /**
     * 全选或全不选
     * @param isCheck 是否选择
     */
    fun selectAll(isCheck: Boolean) {
        // Does nothing outside edit mode, so neither the items nor the listener change there.
        if (editMode) {
            for (info in data) {
                info.isCheck = isCheck
            }
            notifyDataSetChanged()
            listener?.OnCheckedChange()
        }
    }

    override fun convert(helper: BaseViewHolder, item: FileInfo) {
        val fileName = item.name
        if (TextUtils.isEmpty(keyword)) {
            //设置文件名称
            helper.setText(R.id.tv_date, fileName)
        } else {
            val wordtoSpan = SpannableStringBuilder(fileName)
            // The match is case-sensitive, like the search that fills the list, and only the first
            // match is highlighted. For example, "report.doc" with keyword "rep" colours characters
            // 0 to 3.
            val start = fileName.indexOf(keyword!!, 0, false)
            // When there is no match, the name is shown plain.
            if (start != -1) {
                val redSpan = ForegroundColorSpan(Color.RED)
                // keyword is non-empty in this branch. The red span covers the matched characters
                // from start up to start plus the keyword length.
                wordtoSpan.setSpan(redSpan, start, start + keyword!!.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }
            helper.setText(R.id.tv_date, wordtoSpan)
        }
        //设置修改时间
        helper.setText(R.id.tv_time, DateUtil.formatDate(item.modifiedTime))
        //设置文件大小
        if (item.isDirectory) {
            // Folders show their child count through the items string resource instead of a byte
            // size.
            helper.setText(R.id.tv_size, context.getString(R.string.items, item.childItem))
        } else {
            helper.setText(R.id.tv_size, FileUtils.formatSize(item.size))
        }
        //设置文件类型
        val fileIconView = helper.getView<FileIcon80View>(R.id.file_icon)
        fileIconView.setFileInfo(item)

        //选择容器
        val container = helper.getView<FrameLayout>(R.id.container)
        // Edit mode shows the checkbox and adds the toggle click; otherwise the see-through mask
        // covers the slot and takes the tap, so the old click listener is not reached.
        if (editMode) {
            //选择checkbox
            helper.setVisible(R.id.checkbox, true)
            // Hiding the mask lets taps reach the container listener set below.
            helper.setGone(R.id.mask, true)
            val checkBox = helper.getView<SmoothCheckBox>(R.id.checkbox)
            // Reset on every bind because rows are recycled.
            checkBox.isChecked = item.isCheck
            container.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (item.isCheck) {
                        item.isCheck = false
                        checkBox.isChecked = false
                    } else {
                        item.isCheck = true
                        checkBox.isChecked = true
                    }
                    getFileCheckedListener()?.OnCheckedChange()
                }
            })
        } else {
            //选择checkbox
            helper.setVisible(R.id.mask, true)
            helper.setGone(R.id.checkbox, true)
        }
    }

}

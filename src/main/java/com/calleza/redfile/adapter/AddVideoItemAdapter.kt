/*
 * Binds FileInfo items to thumbnail rows with a checkbox. Tapping a thumbnail flips the item's own
 * isCheck flag in place and reports the change through OnFileCheckedListener. Because selection
 * lives on the FileInfo objects, selectAll, isAllChecked and convert all work on the same shared
 * list. The mode field decides whether rows can be selected at all.
 */
package com.calleza.redfile.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.calleza.redfile.R
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.glide.GlideApp
import com.calleza.redfile.listener.OnFileCheckedListener
import com.calleza.redfile.widget.SmoothCheckBox

/**
 * 视频选择
 */
class AddVideoItemAdapter(data: ArrayList<FileInfo>) :
    BaseQuickAdapter<FileInfo, BaseViewHolder>(R.layout.item_add_file, data) {

    private var listener: OnFileCheckedListener? = null

    //当前状态
    private var mode = 0

    /**
     * 设置模式
     * @param mode 状态
     */
    fun setMode(mode: Int) {
        // A rebind happens only when the value actually changes. Any value of zero or more shows
        // the checkbox and the click; a negative value hides the checkbox and removes the click.
        if (this.mode != mode) {
            this.mode = mode
            notifyDataSetChanged()
        }
    }

    /**
     * 设置回调
     * @param listener 回调
     */
    fun setFileCheckedListenrer(listener: OnFileCheckedListener) {
        this.listener = listener
    }

    /**
     * This setter accepts null, so it can also detach the listener.
     */
    fun setOnFileCheckedListener(listener: OnFileCheckedListener?) {
        this.listener = listener
    }

    fun getFileCheckedListener() = listener

    /**
     * 是否全部选中
     * @return true 全选
     */
    fun isAllChecked(): Boolean {
        // Starts true, so an empty list counts as all checked. The loop stops at the first
        // unchecked item.
        var isAllCheck = true
        for (info in data) {
            isAllCheck = info.isCheck
            if (!isAllCheck) {
                break
            }
        }
        return isAllCheck
    }

    override fun convert(helper: BaseViewHolder, item: FileInfo) {
        //封面图
        val img = helper.getView<ImageView>(R.id.img)
        GlideApp.with(helper.itemView)
            .asBitmap()
            .load(item.path)
            .placeholder(R.drawable.ic_media_cover)
            .error(R.drawable.ic_media_cover)
            .centerCrop()
            .into(img)

        //选择checkbox
        val checkBox = helper.getView<SmoothCheckBox>(R.id.checkbox)
        // Set on every bind because rows are recycled, so a reused checkbox would otherwise keep
        // another item's state.
        checkBox.isChecked = item.isCheck

        if (mode >= 0) {
            checkBox.visibility = View.VISIBLE
            img.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (item.isCheck) {
                        item.isCheck = false
                        checkBox.isChecked = false
                    } else {
                        item.isCheck = true
                        checkBox.isChecked = true
                    }
                    // Set to true whether the tap checks or unchecks, so every touched item
                    // carries the isEncDecPre flag that FileSelectedAdapter filters on.
                    item.isEncDecPre = true
                    getFileCheckedListener()?.OnCheckedChange()
                }
            })
        } else {
            checkBox.visibility = View.GONE
            img.setOnClickListener(null)
        }

    }

    fun selectAll(isCheck: Boolean) {
        for (info in data) {
            info.isCheck = isCheck
        }
        notifyDataSetChanged()
    }
}

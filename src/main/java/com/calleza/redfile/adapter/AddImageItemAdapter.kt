/*
 * Binds one bucket's image thumbnails, loaded by path through Glide with a default image shown
 * while loading and on error. Each cell's checkbox mirrors the FileInfo's isCheck flag. Tapping
 * the image flips that flag and reports through the listener that the bucket adapter installs. A
 * negative selectMode hides the checkboxes and removes the tap handler.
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
 * Description 选择图片 具体图片的adapter
 */
class AddImageItemAdapter(data: ArrayList<FileInfo>) : BaseQuickAdapter<FileInfo, BaseViewHolder>(R.layout.item_image, data) {
    private var selectMode = 0
    /**
     * An unchanged mode does not redraw, so a bucket that rebinds with the same mode costs no
     * extra refresh.
     */
    fun setSelectMode(mode: Int) {
        if (selectMode == mode) return
        selectMode = mode
        notifyDataSetChanged()
    }

    private var fileCheckedListener: OnFileCheckedListener? = null

    fun setFileCheckedListenrer(listener: OnFileCheckedListener) {
        this.fileCheckedListener = listener
    }

    fun setOnFileCheckedListener(listener: OnFileCheckedListener?) {
        this.fileCheckedListener = listener
    }

    fun getFileCheckedListener(): OnFileCheckedListener? {
        return fileCheckedListener
    }


    /**
     * The result starts as true and is cleared by any unchecked file, so an empty list counts as
     * all checked.
     */
    fun isAllChecked():Boolean{
        var isAllCheck = true
        data.forEach { f ->
            if (!(f.isCheck ?: false)) {
                isAllCheck = false
                return@forEach
            }
        }
        return isAllCheck
    }

    override fun convert(helper: BaseViewHolder, item: FileInfo) {
        val imageView = helper.getView<ImageView>(R.id.iv_image)
        GlideApp.with(helper.itemView)
                .asBitmap()
                .load(item.path)
                .placeholder(R.drawable.ic_default_image)
                .error(R.drawable.ic_default_image)
                .centerCrop()
                .into(imageView)

        val checkBox = helper.getView<SmoothCheckBox>(R.id.checkbox)
        // The flag is restored on every bind because cells are recycled and would otherwise show
        // an earlier item's state.
        checkBox.setChecked(item?.isCheck!!)
        if(selectMode >= 0){
            checkBox.visibility = View.VISIBLE
            imageView.setOnClickListener {
                if(item.isCheck!!){
                    item.isCheck = false
                    checkBox.setChecked(false)
                }else{
                    item.isCheck = true
                    checkBox.setChecked(true)
                }
                // Every toggle sets isEncDecPre to true, the same as resetSelection in the bucket
                // adapters.
                item.isEncDecPre = true
                fileCheckedListener?.OnCheckedChange()
            }
        }else{
            // The tap handler is cleared together with the hidden box, so a recycled cell cannot
            // toggle the item it was bound to before.
            checkBox.visibility = View.GONE
            imageView.setOnClickListener(null)
        }
    }

    /**
     * Only the flags change here, followed by a redraw; the listener is not called, so callers
     * must notify on their own, as the bucket's check-all handler does.
     */
    fun setAllChecked(checked: Boolean){
        data.forEach { f->f.isCheck = checked }
        notifyDataSetChanged()
    }
}

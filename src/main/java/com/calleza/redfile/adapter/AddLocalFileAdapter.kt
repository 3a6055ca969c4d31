/*
 * Lists files and folders for picking. Each row shows the name with the first keyword match in
 * red, the modified date, and either a child count for folders or a formatted size for files.
 * Checks are stored on each FileInfo's isCheck flag; getCheckedFiles reads them back and
 * resetSelection clears them. selectMode decides which rows get a tappable checkbox: mode 0 gives
 * one to every row, mode -1 only to rows with a non-zero encryptType that are already checked, and
 * any other mode only to rows whose encryptType is 0. Every toggle sets isEncDecPre and calls the
 * listener.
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

class AddLocalFileAdapter(data: ArrayList<FileInfo>) : BaseQuickAdapter<FileInfo, BaseViewHolder>(R.layout.activity_choose_file_item, data){
    private var fileCheckedListener: OnFileCheckedListener? = null
    private var selectMode: Int = 0      //常规
    private var keyword: String? = null

    /**
     * Only a changed mode redraws, so the checkbox visibility of all rows is worked out again once
     * per change.
     */
    fun setSelectMode(mode: Int){
        if(mode == selectMode)
            return
        selectMode = mode
        notifyDataSetChanged()
    }

    fun setFileCheckedListenrer(listener: OnFileCheckedListener) {
        this.fileCheckedListener = listener
    }

    /**
     * Unchecks all files, marks each with isEncDecPre = true, and goes back to mode 0 with one
     * redraw.
     */
    fun resetSelection() {
        data.forEach { f ->
            f.isCheck = false
            f.isEncDecPre = true
        }
        // The mode is set directly rather than through setSelectMode, so the redraw below still
        // runs when the mode was already 0, which it must because the checks above changed.
        selectMode = 0
        notifyDataSetChanged()
    }

    /**
     * Returns a new list in display order, which is empty when nothing is checked.
     */
    fun getCheckedFiles(): ArrayList<FileInfo> {
        var arr = arrayListOf<FileInfo>()
        data.forEach { f ->
            if (f.isCheck ?: false){
                arr.add(f)
            }
        }
        return arr
    }

    /**
     * This does not redraw, so the caller must refresh the list before rows that are already bound
     * show the new highlight.
     */
    fun setKeyword(word: String?){
        keyword = word
    }

    override fun convert(helper: BaseViewHolder, item: FileInfo) {
        val name: String = item.name
        // The keyword match is case-sensitive, like the search that fills the list, and only the
        // first match is shown in red. For example, keyword "ab" in "xaby" colours indexes 1 to 3.
        // Without a match the name is shown plain.
        if(TextUtils.isEmpty(keyword)){
            helper.setText(R.id.tv_name, name)
        }else{
            val builder = SpannableStringBuilder(name)
            val index: Int = name.indexOf(keyword!!, 0, false)
            if(index != -1){
                builder.setSpan(ForegroundColorSpan(Color.RED), index, index + keyword!!.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }
            helper.setText(R.id.tv_name, builder)
        }

        helper.setText(R.id.tv_time, DateUtil.formatDate(item.modifiedTime))
        if(item.isDirectory){
            helper.setText(R.id.tv_size, context.getString(R.string.child_item, item.childItem))
        }else{
            helper.setText(R.id.tv_size, FileUtils.formatSize(item.size))
        }
        val fileIcon = helper.getView<FileIcon80View>(R.id.file_icon_80)
        fileIcon.setFileInfo(item)
        val checkboxWrapper = helper.getView<FrameLayout>(R.id.checkbox_wrapper)
        val checkbox = helper.getView<SmoothCheckBox>(R.id.checkbox)
        // The flag is set on every bind because rows are recycled. For the same reason, each
        // branch below always sets or clears the click listener, so no row keeps a handler from
        // its previous item.
        checkbox.setChecked(item.isCheck)
        when (selectMode) {
            0 -> {
                //常规可选
                checkboxWrapper.visibility = View.VISIBLE
                checkboxWrapper.setOnClickListener {
                    if (item.isCheck) {
                        item.isCheck = false
                        checkbox.setChecked(false)
                    } else {
                        item.isCheck = true
                        checkbox.setChecked(true)
                    }
                    item.isEncDecPre = true
                    fileCheckedListener?.OnCheckedChange()
                }
            }
            -1 -> {
                // In mode -1 a row stays selectable only if it is checked when bound, so files
                // with a non-zero encryptType can be dropped from a selection but not added. After
                // an uncheck the box stays visible and tappable until the row is bound again.
                if (item.encryptType == 0) {
                    checkboxWrapper.visibility = View.GONE
                    checkboxWrapper.setOnClickListener(null)
                } else {
                    if (item.isCheck) {
                        checkboxWrapper.visibility = View.VISIBLE
                        checkboxWrapper.setOnClickListener {
                            if (item.isCheck) {
                                item.isCheck = false
                                checkbox.setChecked(false)
                            } else {
                                item.isCheck = true
                                checkbox.setChecked(true)
                            }
                            item.isEncDecPre = true
                            fileCheckedListener?.OnCheckedChange()
                        }
                    }else{//判断是否被check
                        checkboxWrapper.visibility = View.GONE
                        checkboxWrapper.setOnClickListener(null)
                    }
                }
            }
            else -> {
                // Any mode other than 0 and -1, for example 1, makes only encryptType 0 rows
                // selectable. Other rows hide the box, but their isCheck flag is left as it is.
                if (item.encryptType == 0) {
                    checkboxWrapper.visibility = View.VISIBLE
                    checkboxWrapper.setOnClickListener {
                        if (item.isCheck) {
                            item.isCheck = false
                            checkbox.setChecked(false)
                        } else {
                            item.isCheck = true
                            checkbox.setChecked(true)
                        }
                        item.isEncDecPre = true
                        fileCheckedListener?.OnCheckedChange()
                    }
                } else {
                    checkboxWrapper.visibility = View.GONE
                    checkboxWrapper.setOnClickListener(null)
                }
            }
        }
    }
}

/*
 * Shows breadcrumb strings. Only the crumb equal to currentPath gets a fixed label: 本地 for the
 * external storage root, Redfile for myFilesPath, and SD卡 for any other path. Every other crumb
 * shows its raw text.
 */
package com.calleza.redfile.adapter

import android.os.Environment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.calleza.redfile.MyApplication
import com.calleza.redfile.R

/**
 * 导航栏适配器
 *
 */
class NavigationBarAdapter(data : ArrayList<String>) :  BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_navigation_bar,data) {

    /**
     * Starts empty, so before setCurrentPath is called only an empty crumb would be relabelled.
     */
    private var currentPath = ""

    fun setCurrentPath(currentPath : String) {
        this.currentPath = currentPath
    }

    override fun convert(helper: BaseViewHolder, crumb : String) {
        if (crumb == currentPath) {
            if (currentPath == Environment.getExternalStorageDirectory().absolutePath) {
                //设置导航
                helper.setText(R.id.tv, "本地")
            } else if(currentPath == MyApplication.myFilesPath) {
                //设置导航
                helper.setText(R.id.tv, "Redfile")
            } else {
                helper.setText(R.id.tv, "SD卡")
            }
        } else {
            helper.setText(R.id.tv, crumb)
        }
    }
}

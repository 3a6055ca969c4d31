package com.calleza.redfile.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.calleza.redfile.R
import com.calleza.redfile.bean.AppInfo

/**
 * 文件打开适配器
 */
class FileOpenAdapter :
    BaseQuickAdapter<AppInfo, BaseViewHolder>(R.layout.item_apps, null) {
    /**
     * Binds the same icon and name fields as AppsAdapter, in the same row layout.
     */
    override fun convert(helper: BaseViewHolder, item: AppInfo) {
        helper.setImageDrawable(R.id.iv_app_icon, item.appIcon)
            .setText(R.id.name, item.appName)
    }
}

package com.calleza.redfile.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.calleza.redfile.R
import com.calleza.redfile.bean.AppInfo

/**
 * 文件打开适配器
 */
class FileOpenAdapter protected constructor() :
    BaseQuickAdapter<AppInfo, BaseViewHolder>(0, null) {
    /**
     * Binds the same icon and name fields as AppsAdapter, with no layout id and no data given to
     * the base class.
     */
    override fun convert(helper: BaseViewHolder, item: AppInfo) {
        helper.a(R.id.iv_app_icon, item.appIcon)
            .setText(R.id.name, item.appName)
    }
}

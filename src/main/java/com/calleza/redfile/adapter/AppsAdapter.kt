/*
 * Shows each AppInfo as one item_apps row with its icon drawable and name; it binds nothing else
 * and handles no clicks.
 */
package com.calleza.redfile.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.calleza.redfile.R
import com.calleza.redfile.bean.AppInfo

class AppsAdapter(data: ArrayList<AppInfo>) :
    BaseQuickAdapter<AppInfo, BaseViewHolder>(R.layout.item_apps, data) {

    override fun convert(helper: BaseViewHolder, item: AppInfo) {
        helper.setImageDrawable(R.id.iv_app_icon, item.appIcon)
            .setText(R.id.name, item.appName)
    }
}

/*
 * Lists plain strings as phone numbers. Each one is passed through PhoneMasker.maskPhone before
 * display, and no clicks are handled.
 */
package com.calleza.redfile.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.calleza.redfile.R
import com.calleza.redfile.util.PhoneMasker

class FileEnvsAdapter(data: ArrayList<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_file_env, data) {
    override fun convert(helper: BaseViewHolder, item: String) {
        helper.setText(R.id.tv_phone, PhoneMasker.maskPhone(item))
    }
}

/*
 * A screen that receives image folders, as VirtualFolder items, to display.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.VirtualFolder

interface AddImageView : BaseView {
    fun showFolders(folders: ArrayList<VirtualFolder>)
}

/*
 * Same shape as the image view, but for video folders.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.VirtualFolder

interface AddVideoView : BaseView {
    fun showFolders(folders: ArrayList<VirtualFolder>)
}

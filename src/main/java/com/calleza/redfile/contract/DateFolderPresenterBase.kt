/*
 * Presenter that loads folders from a FileInfo list for an AddVideoView.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo

interface DateFolderPresenterBase {
    fun loadFolders(globalList: ArrayList<FileInfo>)
    fun attachView(view: AddVideoView)
    fun detachView()
}

/*
 * Presenter operations: attach or detach an AddImageView, and load files from a given list.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo

interface ImageFolderContract {
    fun loadFiles(globalList: ArrayList<FileInfo>)
    fun attachView(view: AddImageView)
    fun detachView()
}

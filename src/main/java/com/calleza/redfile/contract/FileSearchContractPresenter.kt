/*
 * Search presenter for a FileListView: searches a given list within a folder, or a directory path,
 * by text.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo

interface FileSearchContractPresenter {
    fun searchFiles(globalList: ArrayList<FileInfo>, currentFileInfo: FileInfo, text: String)
    fun searchDirectory(root: String, text: String)
    fun attachView(view: FileListView)
    fun detachView()
}

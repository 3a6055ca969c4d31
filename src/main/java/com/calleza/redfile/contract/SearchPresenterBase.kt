/*
 * Presenter that searches a file list from a current folder, or a root path, for text, reporting
 * to an attached FileView.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo

interface SearchPresenterBase {
    fun search(globalList: ArrayList<FileInfo>, currentFileInfo: FileInfo, text: String)
    fun searchFiles(root: String, text: String)
    fun attachView(view: FileView)
    fun detachView()
}

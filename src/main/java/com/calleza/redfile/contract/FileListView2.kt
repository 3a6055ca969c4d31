package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo

interface FileListView2 : BaseView {
    fun refreshFiles()
    fun reloadFiles()
    fun showFiles(files: ArrayList<FileInfo>)
    fun showSearchResults(files: ArrayList<FileInfo>, text: String)
}

/*
 * A list screen that shows files, search results with their text, and toast messages.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo

interface FileListView : BaseView {
    fun showFiles(files: ArrayList<FileInfo>)
    fun showToast(msg: String)
    fun showSearchResults(files: ArrayList<FileInfo>, text: String)
}

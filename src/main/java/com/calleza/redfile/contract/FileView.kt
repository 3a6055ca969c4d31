/*
 * A screen that shows files or search results and can be asked to refresh.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo

interface FileView : BaseView {
    fun refresh()
    fun showFiles(files: ArrayList<FileInfo>)
    fun showSearchResult(files: ArrayList<FileInfo>, text: String)
}

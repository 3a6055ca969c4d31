/*
 * View callbacks to refresh or reload files, show a file list, and show search results with their
 * query text.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo

interface HomeFilesView : BaseView {
    fun refreshFiles()
    fun reloadFiles()
    fun showFiles(files: ArrayList<FileInfo>)
    fun showSearchResults(files: ArrayList<FileInfo>, text: String)
}

/*
 * Presenter behind a HomeFilesView: renames, unzips and deletes files, and filters a folder's
 * children by text or searches under a root path.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo
import java.io.File

interface FileOperationContract {
    fun attachView(view: HomeFilesView)
    fun detachView()
    fun renameFile(fileInfo: FileInfo, newFile: File)
    fun unzipFile(fileInfo: FileInfo)
    fun deleteFiles(fileInfos: ArrayList<FileInfo>)
    fun filterChildren(currentFileInfo: FileInfo, text: String)
    fun searchFiles(root: String, text: String)
}

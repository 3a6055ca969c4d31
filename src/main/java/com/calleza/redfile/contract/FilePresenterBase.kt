/*
 * Presenter for a FileOperationView: renames or deletes a file, and dismisses the view after a
 * given delay.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo
import java.io.File

interface FilePresenterBase {
    fun dismissAfterDelay(delay: Long)
    fun renameFile(fileInfo: FileInfo, newFile: File)
    fun deleteFile(fileInfo: FileInfo)
    fun attachView(view: FileOperationView)
    fun detachView()
}

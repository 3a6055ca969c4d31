/*
 * Presenter for a DecFileView: decrypts a file with a typed key or a logged-in account, or renames
 * or deletes it.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo
import java.io.File

interface FileActionContract {
    fun dispose()
    fun decryptFile(fileInfo: FileInfo, inputKey: String)
    fun renameFile(fileInfo: FileInfo, newFile: File)
    fun deleteFile(fileInfo: FileInfo)
    fun decryptWithAccount(fileInfo: FileInfo, acctLogged: String)
    fun attachView(view: DecFileView)
    fun detachView()
}

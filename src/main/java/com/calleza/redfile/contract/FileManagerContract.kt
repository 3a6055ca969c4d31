/*
 * Encryption presenter for an EncryptView. It sizes the chosen files and encrypts them under a
 * typed key with tips or for a list of accounts, optionally zipped. It also renames or deletes
 * files.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo
import java.io.File

interface FileManagerContract {
    fun notifyAfterDelay(delay: Long)
    fun calculateSize(files: ArrayList<FileInfo>)
    fun encryptAddressBook(fileInfos: ArrayList<FileInfo>, fileName: String, accounts: ArrayList<String>, useZip: Boolean)
    fun encryptFiles(fileInfos: ArrayList<FileInfo>, fileName: String, encKey: String, tips: String, useZip: Boolean)
    fun renameFile(fileInfo: FileInfo, newFile: File)
    fun deleteFile(fileInfo: FileInfo)
    fun attachView(view: EncryptView)
    fun detachView()
}

/*
 * Decryption screen callbacks: progress, timeout, failure, completion with temporary and output
 * files, and rename or delete results.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.EncDecProgressBean
import com.calleza.redfile.bean.FileInfo
import java.io.File

interface DecFileView : BaseView {
    fun onTimeout()
    fun onProgress(progress: EncDecProgressBean)
    fun onDecryptError()
    fun onDecryptComplete(tempFile: File, decFile: File)
    fun onFileUpdated(fileInfo: FileInfo)
    fun onFileDeleted()
}

/*
 * Encryption screen callbacks: a delayed notice, total size, progress, encryption or zip failure,
 * completion with temporary and output files, and rename or delete results.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.EncDecProgressBean
import com.calleza.redfile.bean.FileInfo
import java.io.File

interface EncryptView : BaseView {
    fun onDelayedCallback()
    fun onSizeReady(size: Long)
    fun onEncryptProgress(progress: EncDecProgressBean)
    fun onEncryptError()
    fun onEncryptComplete(tempFile: File, encFile: File)
    fun onZipError()
    fun onRenameSuccess(fileInfo: FileInfo)
    fun onDeleteSuccess()
}

/*
 * A file details screen told when its file was renamed or deleted.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo

interface FileInfoView : BaseView {
    fun onRenamed(fileInfo: FileInfo)
    fun onDeleted()
}

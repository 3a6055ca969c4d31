/*
 * A view that can be dismissed and is told of renames and deletes.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo

interface FileOperationView : BaseView {
    fun dismiss()
    fun onRenamed(fileInfo: FileInfo)
    fun onDeleted()
}

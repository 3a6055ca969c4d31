/*
 * Deletes the file at the constructor's FileInfo path, not the mapped item's path, and then always
 * returns true.
 */
package com.calleza.redfile.presenter

import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.FileUtils
import io.reactivex.functions.Function
import java.io.File

class DeleteFileMapper(val fileInfo: FileInfo) : Function<FileInfo, Boolean> {

    override fun apply(t: FileInfo): Boolean {
        FileUtils.deleteIfExists(File(fileInfo.path))
        return true
    }
}

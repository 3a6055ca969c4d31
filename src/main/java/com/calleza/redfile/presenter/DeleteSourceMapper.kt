/*
 * Deletes the file at the constructor's FileInfo path when applied, ignoring the mapped value, and
 * returns true unless deletion throws.
 */
package com.calleza.redfile.presenter

import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.FileUtils
import io.reactivex.functions.Function
import java.io.File

/**
 * 删除源文件
 */
class DeleteSourceMapper(private val fileInfo: FileInfo) : Function<FileInfo, Boolean> {
    override fun apply(t: FileInfo): Boolean {
        // 删除原文件
        FileUtils.deleteIfExists(File(fileInfo.path))
        return true
    }
}

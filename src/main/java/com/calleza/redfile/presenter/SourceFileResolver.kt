/*
 * Picks the FileInfo to encrypt. When zip is set, it archives every listed path into zipPath and
 * returns the archive's info; otherwise it returns the first list entry as is.
 */
package com.calleza.redfile.presenter

import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.ZipUtils
import io.reactivex.functions.Function
import java.io.File
import java.util.ArrayList

/**
 * 获取源的地址，如果是压缩，则重新压缩得到新的地址
 */
class SourceFileResolver(
    private val zip: Boolean,
    private val fileInfos: ArrayList<FileInfo>,
    private val zipPath: String
) : Function<Boolean, FileInfo> {
    /**
     * The mapped value t is ignored; only the constructor's zip flag chooses the branch.
     */
    override fun apply(t: Boolean): FileInfo {
        val fileInfo: FileInfo
        // Without zip, entries after the first are dropped. An empty list throws
        // IndexOutOfBoundsException, which map passes to onError.
        if (zip) {
            val files = arrayListOf<File>()
            fileInfos.forEach {
                files.add(File(it.path))
            }
            // 重新压缩源到对应地址
            ZipUtils.zipFiles(files, zipPath)
            // 获取压缩后信息
            fileInfo = FileUtils.getFileInfo(File(zipPath))
        } else {
            // 获取源信息
            fileInfo = fileInfos[0]
        }
        return fileInfo
    }
}

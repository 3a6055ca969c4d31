/*
 * Resolves the encryption source from a fixed zip flag. When set, all listed paths are zipped into
 * zipPath and the archive's FileInfo is returned; when unset, the first entry is returned
 * unchanged.
 */
package com.calleza.redfile.presenter

import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.FileUtils
import com.calleza.redfile.util.ZipUtils
import io.reactivex.functions.Function
import java.io.File
import java.util.ArrayList

/**
 * 获取源的地址，如果是压缩，则重新压缩成于固定的地址
 * 如果不压缩，则直接返回源的信息
 */
internal class ZipSourceResolver(
    private val zip: Boolean,
    private val fileInfos: ArrayList<FileInfo>,
    private val zipPath: String) : Function<Boolean, FileInfo> {

    /**
     * t is ignored in favour of the constructor flag.
     */
    override fun apply(t: Boolean): FileInfo {
        val fileInfo: FileInfo
        // Without zip, an empty list throws IndexOutOfBoundsException inside map, which reaches
        // the subscriber's error path.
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

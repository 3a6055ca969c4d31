/*
 * Sums FileUtils.calculateSize over each entry's path. An empty list gives 0, and sizes 100 and
 * 250 give 350.
 */
package com.calleza.redfile.presenter

import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.FileUtils
import io.reactivex.functions.Function
import java.io.File
import java.util.ArrayList

/**
 * 计算文件总大小
 */
object SizeSumMapper : Function<ArrayList<FileInfo>, Long> {
    override fun apply(t: ArrayList<FileInfo>): Long {
        var totalSize = 0L
        t.forEach {
            totalSize += FileUtils.calculateSize(File(it.path))
        }
        return totalSize
    }
}

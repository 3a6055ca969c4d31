/*
 * Adds up FileUtils.calculateSize over each file path in the list, so an empty list yields 0.
 */
package com.calleza.redfile.presenter

import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.FileUtils
import io.reactivex.functions.Function
import java.io.File

object TotalSizeMapper : Function<ArrayList<FileInfo>, Long> {

    override fun apply(it: ArrayList<FileInfo>): Long {
        var totalSize: Long = 0
        it.forEach {
            totalSize += FileUtils.calculateSize(File(it.path))
        }
        return totalSize
    }
}

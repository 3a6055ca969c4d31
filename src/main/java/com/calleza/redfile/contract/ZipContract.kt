/*
 * Zips a list of files, reporting to an attached EncFileView until it is detached.
 */
package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo

interface ZipContract {
    fun zipFiles(fileInfos: ArrayList<FileInfo>)
    fun attachView(view: EncFileView)
    fun detachView()
}

package com.calleza.redfile.contract

import com.calleza.redfile.bean.FileInfo

interface FileListContractPresenter {
    fun loadFiles(globalList: ArrayList<FileInfo>)
    fun attachView(view: AddImageView)
    fun detachView()
}

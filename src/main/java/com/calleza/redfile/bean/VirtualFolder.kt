/*
 * Groups FileInfo entries under one date title, with a select-all flag.
 */
package com.calleza.redfile.bean

/**
 * 按时间排序下的虚拟文件夹实体
 */
class VirtualFolder {
    var fileInfos = ArrayList<FileInfo>()
    var isSelectedAll = false
    /**
     * 数据显示的title
     */
    var date: String? = null
}

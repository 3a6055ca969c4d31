/*
 * Integer codes 0 through 6 for actions on a file; code that compares against them depends on
 * these exact values staying distinct.
 */
package com.calleza.redfile.bean

object OptionEvent {
    /**
     * 打开
     */
    const val OPEN = 0

    /**
     * 加密
     */
    const val ENCRYPT = 1
    /**
     * 解密
     */
    const val DECRYPT = 2

    /**
     * 分享
     */
    const val SHARE = 3

    /**
     * 重命名
     */
    const val RENAME = 4

    /**
     * 删除
     */
    const val DELETE = 5

    /**
     * 保存到
     */
    const val SAVE = 6

}

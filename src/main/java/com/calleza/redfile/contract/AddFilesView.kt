/*
 * A screen that can be told to list its files again.
 */
package com.calleza.redfile.contract

interface AddFilesView : BaseView {
    fun refreshFiles()
}

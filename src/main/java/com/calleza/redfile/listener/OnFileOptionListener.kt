/*
 * Declares one callback that carries an option id and the file it applies to.
 */
package com.calleza.redfile.listener

import com.calleza.redfile.bean.FileInfo

interface OnFileOptionListener {
    fun optionEvent(optionId: Int, fileInfo: FileInfo)
}

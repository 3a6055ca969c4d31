package com.calleza.redfile.util

import android.text.TextUtils
import java.io.File
import java.io.FilenameFilter

class VisibleFilenameFilter : FilenameFilter {

    /**
     * Rejects empty names. The hidden, readable, dot-name and size checks are then applied to dir.
     */
    override fun accept(dir: File, name: String): Boolean {
        if (TextUtils.isEmpty(name)) {
            return false
        }

        if (dir.isHidden) {
            return false
        }

        if (!dir.canRead()) {
            // 过滤掉不可读的文件
            return false
        }

        val name = dir.name

        if (name.startsWith(".")) {
            return false
        }

        return dir.isDirectory || dir.length() != 0L
    }

}

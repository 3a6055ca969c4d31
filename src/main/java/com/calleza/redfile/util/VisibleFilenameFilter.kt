package com.calleza.redfile.util

import android.text.TextUtils
import java.io.File
import java.io.FilenameFilter

class VisibleFilenameFilter : FilenameFilter {

    /**
     * Rejects empty names. The hidden, readable, dot-name and size checks are then applied to the
     * named child of dir.
     */
    override fun accept(dir: File, name: String): Boolean {
        if (TextUtils.isEmpty(name)) {
            return false
        }

        val file = File(dir, name)

        if (file.isHidden) {
            return false
        }

        if (!file.canRead()) {
            // 过滤掉不可读的文件
            return false
        }

        if (name.startsWith(".")) {
            return false
        }

        return file.isDirectory || file.length() != 0L
    }

}

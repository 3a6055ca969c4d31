/*
 * Accepts files that are visible, readable, not dot-named, and either directories or non-empty.
 */
package com.calleza.redfile.util

import java.io.File
import java.io.FileFilter

class VisibleFileFilter : FileFilter {

    override fun accept(pathname: File): Boolean {
        if (pathname.isHidden) {
            return false
        }

        if (!pathname.canRead()) {
            // 过滤掉不可读的文件
            return false
        }

        val name = pathname.name

        if (name.startsWith(".")) {
            return false
        }

        // Zero-length regular files are dropped, but empty directories pass.
        return pathname.isDirectory || pathname.length() != 0L
    }
}

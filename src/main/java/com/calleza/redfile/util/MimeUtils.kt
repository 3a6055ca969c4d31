package com.calleza.redfile.util

import android.webkit.MimeTypeMap
import java.io.File

object MimeUtils {

    /**
     * The MIME type registered for the file's extension, or any type when the extension is unknown.
     */
    fun getMimeType(file: File): String {
        // Lower-cased because MimeTypeMap lookups are case-sensitive, so "PDF" would otherwise
        // miss.
        val extension = file.extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
    }
}

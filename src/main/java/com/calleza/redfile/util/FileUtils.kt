/*
 * Provides file helpers for the file manager: directory sizes, in-place sorting of FileInfo lists,
 * recursive deletion, name checks, readable size text, and turning a content or file Uri into a
 * local path. getEncryptedPath, getDecryptedPath and getSafeBaseFile all end in getSafeFile, so
 * the path they return is never one that already exists. Uri resolution runs getFilePath, then
 * getDocumentPath, then queryFilePath; when the provider reports no data path, queryFilePath
 * copies the content into the external cache through copyUriToCache and copyToCache. The object
 * keeps no state of its own, but several methods build paths from MyApplication.cachePath and
 * MyApplication.myFilesPath, and getArchivePath and getTempPath each reuse one fixed file name
 * there.
 */
package com.calleza.redfile.util

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.calleza.redfile.MyApplication
import com.calleza.redfile.bean.FileInfo
import com.calleza.redfile.util.format.RedFileReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat

object FileUtils {

    private val DOCUMENT_MIME_TYPES = listOf("application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-powerpoint",
            "application/vnd.ms-excel", "application/msword", "application/json", "application/pdf")
    private val AUDIO_MIME_TYPES = listOf("audio/mpeg", "audio/mp4", "audio/x-wav", "audio/amr", "audio/amr-wb", "audio/x-ms-wma",
            "audio/ogg", "audio/aac", "audio/aac-adts", "audio/x-matroska", "audio/midi", "audio/sp-midi",
            "audio/imelody")
    private val VIDEO_MIME_TYPES = listOf("video/mpeg", "video/mp4", "video/3gpp", "video/3gpp2", "video/x-matroska", "video/avi",
            "video/mp2ts", "video/webm", "video/mp2p", "video/x-ms-wmv", "video/x-ms-asf")
    private val IMAGE_MIME_TYPES = listOf("image/jpeg", "image/bmp", "image/gif", "image/png", "image/webp", "image/ico",
            "video/x-ms-asf")
    private val ARCHIVE_MIME_TYPES = listOf("application/octet-stream", "application/x-bzip2", "application/x-gzip",
            "application/x-tar", "application/zip")
    private val TEXT_MIME_TYPES = listOf("text/plain", "text/html", "text/css")
    private val APK_MIME_TYPES = listOf("application/vnd.android.package-archive")

    /**
     * Both suffix tables hold lower-case suffixes with the leading dot, which matches hasSuffix
     * lower-casing the name before it compares.
     */
    private val VIDEO_SUFFIXES = arrayOf(".wmv", ".avi", ".mp4", ".rmvb", ".3gp")
    private val IMAGE_SUFFIXES = arrayOf(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp")

    /**
     * Recurses depth-first: a file gives its length and a directory gives the sum over its
     * children. An empty directory, or one whose listFiles returns null because it cannot be read,
     * adds 0.
     */
    fun calculateSize(file: File): Long {
        if (file.isFile) {
            return file.length()
        } else {
            var size: Long = 0
            val files = file.listFiles()
            if (files != null)
                for (child in files)
                    size += calculateSize(child)
            return size
        }
    }

    /**
     * Compares names ignoring case and flips the sign for descending order. For example, "b.txt"
     * against "A.txt" compares greater than 0, so ascending returns 1 and "A.txt" comes first. The
     * list passed in is reordered in place.
     */
    fun sortByName(fileList: ArrayList<FileInfo>, ascending: Boolean) {
        fileList.sortWith(Comparator { fileInfoA, fileInfoB ->
                val compareResult = fileInfoA.name.compareTo(fileInfoB.name, true)
                when {
                    compareResult > 0 -> if (ascending) 1 else -1
                    compareResult == 0 -> 0
                    else -> if (ascending) -1 else 1
                }
            })
    }

    /**
     * The sign of the Long difference of the two lastModified times picks the order. For example,
     * 2000 against 1000 gives 1000 > 0, so with ascending true the older entry comes first.
     */
    fun sortByModifiedTime(fileList: ArrayList<FileInfo>, ascending: Boolean) {
        fileList.sortWith(Comparator { fileInfoA, fileInfoB ->
                val compareResult = fileInfoA.modifiedTime - fileInfoB.modifiedTime
                when {
                    compareResult > 0 -> if (ascending) 1 else -1
                    compareResult == 0L -> 0
                    else -> if (ascending) -1 else 1
                }
            })
    }

    /**
     * Directories always come before files, and directories are ordered by name ascending whatever
     * the flag is. Files compare their suffixes ignoring case; with ascending true the greater
     * suffix returns -1, so ".txt" sorts before ".doc".
     */
    fun sortBySuffix(fileList: ArrayList<FileInfo>, ascending: Boolean) {
        fileList.sortWith(Comparator { fileInfoA, fileInfoB ->
                when {
                    fileInfoA.isDirectory && !fileInfoB.isDirectory -> -1
                    !fileInfoA.isDirectory && fileInfoB.isDirectory -> 1
                    fileInfoA.isDirectory && fileInfoB.isDirectory -> {
                        val compareResult = fileInfoA.name.compareTo(fileInfoB.name, true)
                        when {
                            compareResult > 0 -> 1
                            compareResult == 0 -> 0
                            else -> -1
                        }
                    }
                    else -> {
                        val compareResult = fileInfoA.suffix.compareTo(fileInfoB.suffix, true)
                        when {
                            compareResult > 0 -> if (ascending) -1 else 1
                            compareResult == 0 -> 0
                            else -> if (ascending) 1 else -1
                        }
                    }
                }
            })
    }

    /**
     * Directories come first and are ordered by name ascending whatever the flag is. Files are
     * ordered by the sign of their size difference, so with ascending true a 10-byte file sorts
     * before a 20-byte one.
     */
    fun sortBySize(fileList: ArrayList<FileInfo>, ascending: Boolean) {
        fileList.sortWith(Comparator { fileInfoA, fileInfoB ->
                when {
                    fileInfoA.isDirectory && !fileInfoB.isDirectory -> -1
                    !fileInfoA.isDirectory && fileInfoB.isDirectory -> 1
                    fileInfoA.isDirectory && fileInfoB.isDirectory -> {
                        val compareResult = fileInfoA.name.compareTo(fileInfoB.name, true)
                        when {
                            compareResult > 0 -> 1
                            compareResult == 0 -> 0
                            else -> -1
                        }
                    }
                    else -> {
                        val compareResult = fileInfoA.size - fileInfoB.size
                        when {
                            compareResult > 0 -> if (ascending) 1 else -1
                            compareResult == 0L -> 0
                            else -> if (ascending) -1 else 1
                        }
                    }
                }
            })
    }

    /**
     * Deletes children before their parent, because File.delete does not remove a non-empty
     * directory. The Boolean results are ignored, so a child that cannot be deleted leaves its
     * parents in place without any error being reported.
     */
    fun deleteRecursively(file: File) {
        if (file.isFile) {
            file.delete()
        } else {
            val files = file.listFiles()
            if (files == null || files.isEmpty()) {
                file.delete()
            } else {
                for (f in files) {
                    deleteRecursively(f)
                }
                file.delete()
            }
        }
    }

    /**
     * Returns true at the first matching suffix; an empty suffix array gives false.
     */
    fun hasSuffix(name: String?, fileSuffix: Array<String>): Boolean {
        for (suffix in fileSuffix) {
            // Matches a suffix at the end of the lower-cased name only, so "x.mp4.txt" is not a
            // video. A null name is never a match.
            if (name?.toLowerCase()?.endsWith(suffix) == true) {
                return true
            }
        }
        return false
    }

    /**
     * Judges only by the name's suffix and never reads the file's content.
     */
    fun isImageOrVideoName(name: String): Boolean {
        return hasSuffix(name, IMAGE_SUFFIXES) || hasSuffix(name, VIDEO_SUFFIXES)
    }

    /**
     * Returns the path of a fixed archive name in the cache directory and removes any earlier
     * archive there. It does not create the file, so the caller writes a fresh archive to the
     * path.
     */
    fun getArchivePath() : String {
        val archiveName = "RedFileArchive.zip"
        val archiveFile = File(MyApplication.cachePath + File.separator + archiveName)
        if(archiveFile.exists())
            archiveFile.delete()
        return archiveFile.path
    }

    /**
     * Asks for a rescan in two ways: by the scan-file broadcast and by
     * MediaScannerConnection.scanFile. Only exceptions from scanFile are caught; an exception from
     * sendBroadcast reaches the caller.
     */
    fun notifyMediaScanner(context: Context, file: File) {
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            FileProvider.getUriForFile(MyApplication.appContext!!, "com.calleza.redfile.fileprovider", file)
        else
            Uri.fromFile(file)
        intent.data = uri
        context.sendBroadcast(intent)
        try {
            MediaScannerConnection.scanFile(context,
                        arrayOf(file.absolutePath),
                        null,
                        null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Like isVideo below, this decides by the FileInfo's name only.
     */
    fun isImage(fileInfo: FileInfo): Boolean {
        return hasSuffix(fileInfo.name, IMAGE_SUFFIXES)
    }

    fun isVideo(fileInfo: FileInfo): Boolean {
        return hasSuffix(fileInfo.name, VIDEO_SUFFIXES)
    }

    /**
     * Skips the recursive delete when nothing is at the path.
     */
    fun deleteIfExists(file: File) {
        if(file.exists())
            deleteRecursively(file)
    }

    /**
     * Every call returns the same cache path and first deletes whatever file is already there.
     */
    fun getTempPath() : String {
        val tempDec = "enc&dec.temp"
        val tempFile = File(MyApplication.cachePath + File.separator + tempDec)
        if(tempFile.exists())
            tempFile.delete()
        return tempFile.path
    }

    /**
     * Keeps the name up to its first dot and adds ".enc". For example, "report.final.pdf" becomes
     * "report.enc" and "notes" becomes "notes.enc", while ".hidden", whose dot is at index 0,
     * becomes ".hidden.enc". If "report.enc" is taken, getSafeFile turns it into "report(1).enc".
     */
    fun getEncryptedPath(fileName: String) : String {
        val dotIndex = fileName.indexOf(".")
        val fName = if (dotIndex > 0) {
            fileName.substring(0, dotIndex) + ".enc"
        } else {
            fileName + ".enc"
        }
        val file = File(MyApplication.myFilesPath + File.separator + fName)
        return getSafeFile(file).path
    }

    /**
     * Reads the original name stored in the encrypted file's header and decodes its bytes with the
     * platform default charset. File(..).name keeps only the last segment, so any directory parts
     * in the stored name are dropped. A missing header or name throws NullPointerException.
     */
    fun getDecryptedPath(fileInfo: FileInfo) : String {
        val redfileInfo = RedFileReader.readHeader(File(fileInfo.path))
        val fileName = File(String(redfileInfo!!.redfileRealName!!)).name
        return getSafeFile(File(MyApplication.myFilesPath + File.separator + fileName)).path
    }

    /**
     * The thresholds are 1024, 1024² (1048576) and 1024³ (1073741824), and the "#.00" pattern
     * always prints two decimals. For example, 1536 gives 1.5 and prints "1.50KB", and 500 prints
     * "500.00B"; only exactly 0 prints "0B".
     */
    fun formatSize(size: Long): String {
        val df = DecimalFormat("#.00")
        var fileSizeString = ""
        when {
            size == 0L -> fileSizeString = "0B"
            size < 1024 -> fileSizeString = df.format(size.toDouble()) + "B"
            size < 1048576 -> fileSizeString = df.format(size.toDouble() / 1024) + "KB"
            size < 1073741824 -> fileSizeString = df.format(size.toDouble() / 1048576) + "MB"
            else -> fileSizeString = df.format(size.toDouble() / 1073741824) + "GB"
        }
        return fileSizeString
    }

    /**
     * Copies the File's attributes into a new FileInfo. The suffix starts at the first dot of the
     * name, so "a.tar.gz" gets ".tar.gz", while ".bashrc" and "Makefile" get "". For directories,
     * size is whatever File.length reports, not a recursive total; the child count includes only
     * entries accepted by VisibleFileFilter. encryptType is read from file content only for
     * non-directories.
     */
    fun getFileInfo(file: File): FileInfo {
        var fileInfo = FileInfo()
        fileInfo.name = file.name
        fileInfo.path = file.path
        fileInfo.size = file.length()
        fileInfo.isDirectory = file.isDirectory
        fileInfo.modifiedTime = file.lastModified()
        if (file.isDirectory) {
            // listFiles returns null if the directory cannot be read; it then counts no children.
            fileInfo.childItem = file.listFiles(VisibleFileFilter())?.size ?: 0
        } else {
            val index = file.name.indexOf(".")
            if (index > 0) {
                fileInfo.suffix = file.name.substring(index)
            } else {
                fileInfo.suffix = ""
            }
            fileInfo.encryptType = RedFileReader.getEncType(file)
        }
        return fileInfo
    }

    /**
     * For example, 1234567 ms becomes 1234000. The Boolean result of setLastModified is ignored.
     */
    fun setModifiedTime(file: File, timeInMillis: Long) {
        // Truncated to whole seconds
        file.setLastModified(timeInMillis / 1000 * 1000)
    }

    /**
     * For example, "/a.b/c.tar.gz" gives "/a.b/c", and getSafeFile then picks "/a.b/c(1)" if that
     * path is already taken.
     */
    fun getSafeBaseFile(fileInfo: FileInfo): File {
        val filePath = fileInfo.path
        // Everything from the first dot of the file's own name is cut off (dots in the folders stay).
        val baseFileName = File(filePath).parent + File.separator + File(filePath).name.substringBefore(".")
        return getSafeFile(File(baseFileName))
    }

    // Returns the file itself if it does not exist yet, else the first free "name(n).ext" beside it
    fun getSafeFile(file: File): File {
        // Splits at the first dot, so "photo.tar.gz" tries "photo(1).tar.gz", then
        // "photo(2).tar.gz", and so on until a free name turns up. A name starting with a dot,
        // such as ".cfg", gets no split and becomes ".cfg(1)". The loop has no upper limit on
        // count.
        val fileName = file.name
        if(file.exists()) {
            var count = 1
            val dotIndex = fileName.indexOf(".")
            var baseName = fileName
            var extension = ""
            if(dotIndex > 0) {
                baseName = fileName.substring(0, dotIndex)
                extension = fileName.substring(dotIndex)
            }
            while(true) {
                val newFileName = baseName + "(" + count + ")" + extension
                val newFile = File(file.parent + File.separator + newFileName)
                if(!newFile.exists()) {
                    return newFile
                }
                ++count
            }
        }
        return file
    }

    /**
     * Both helpers compare the Uri authority with the exact authority string of a system documents
     * provider.
     */
    private fun isDownloadsDocument(uri: Uri) = "com.android.providers.downloads.documents" == uri.authority

    private fun isMediaDocument(uri: Uri) = "com.android.providers.media.documents" == uri.authority

    /**
     * Queries the Uri itself with no selection, so the first row returned is used.
     */
    private fun queryDataPath(context: Context, uri: Uri): String? {
        return queryFilePath(context, uri, null, null)
    }

    /**
     * Compares the scheme ignoring case. A content Uri goes through the documents path on KitKat
     * and later, and through a plain query before that. A file Uri gives its path, and any other
     * scheme gives null.
     */
    fun getFilePath(context: Context, uri: Uri): String? {
        var result: String? = null
        if ("content".equals(uri.scheme, true)) {
            result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getDocumentPath(context, uri)
            } else {
                queryDataPath(context, uri)
            }
        } else if ("file".equals(uri.scheme, true)) {
            result = uri.path
        }
        return result
    }

    /**
     * Names that are empty, longer than 255 characters or start with "." fail. For longer names,
     * the regex forbids \ / : * ? " < > | anywhere, allows plain spaces only inside the name, and
     * forbids whitespace at either end or a dot at the end. So "my file.txt" passes, while "name."
     * and "a b " fail. A one-character name is checked only against the reserved characters.
     */
    fun isValidFileName(fileName: String): Boolean {
        if (TextUtils.isEmpty(fileName) || fileName.length > 255 || fileName.startsWith(".")) return false
        return if (fileName.length > 1) {
            Regex("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]\$").matches(fileName)
        } else !(fileName.contains('\\') || fileName.contains('/')
                || fileName.contains(':') || fileName.contains('*')
                || fileName.contains('?') || fileName.contains('"')
                || fileName.contains('<') || fileName.contains('>')
                || fileName.contains('|'))
    }

    /**
     * DocumentsContract exists from API 19, and getFilePath calls this method only on KitKat or
     * later. Document Uris from providers other than media and downloads return null.
     */
    @SuppressLint("NewApi")
    private fun getDocumentPath(context: Context, uri: Uri): String? {
        var result: String? = null
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            if (isMediaDocument(uri)) {
                // Media document ids have the form "type:id"; element 1 is the row id, and an id
                // without a colon throws here. The row is looked up in the external table of its
                // type, and in the files table for any other type (such as "document").
                val id = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                val contentUri = when (docId.substringBefore(":")) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> MediaStore.Files.getContentUri("external")
                }
                val selection = "_id=?"
                val selectionArgs = arrayOf(id)
                result = queryFilePath(context, contentUri, selection, selectionArgs)
            } else if (isDownloadsDocument(uri)) {
                // A numeric downloads document id is looked up in the public downloads; any other id
                // (such as "raw:..." or "msf:..." on newer systems) through the document uri itself.
                val contentUri = docId.toLongOrNull()?.let { ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), it) } ?: uri
                result = queryFilePath(context, contentUri, null, null)
            }
        } else if ("content".equals(uri.scheme!!, true)) {
            result = queryFilePath(context, uri, null, null)
        } else if ("file" == uri.scheme) {
            result = uri.path
        }
        return result
    }

    /**
     * Requests the DATA and DISPLAY_NAME columns and reads each one in its own try, so a missing
     * DATA column still leaves the display name for the copy fallback. Any exception is printed
     * and the method returns whatever filePath holds at that point, which can be null.
     */
    private fun queryFilePath(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        var filePath: String? = null
        val projections = arrayOf(
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME
                )
        try {
            val cursor = context.contentResolver.query(uri,
                    projections,
                    selection,
                    selectionArgs,
                    null
            )
            var displayName: String? = null
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    filePath = cursor.getString(cursor
                        .getColumnIndexOrThrow(projections[0]))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    displayName = cursor.getString(cursor
                        .getColumnIndexOrThrow(projections[1]))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Closed whether or not it had a first row.
            cursor?.close()

            if (!filePath.isNullOrEmpty()) {
                val file = File(filePath)
                // Either branch returns the path that was read; a path whose file does not exist
                // is still returned.
                if (file.exists()) return file.path
                return filePath
            }

            // Without a readable path the content is copied into the cache under its display name
            if (displayName != null) {
                if (displayName.isEmpty()) {
                    displayName = uri.toString()
                    val index = displayName.indexOf(File.separatorChar)
                    displayName = displayName.substring(index + 1)
                }
                filePath = copyUriToCache(context, uri, displayName)
            } else {
                // The exception is caught just below, so a row with neither column, or no row at
                // all, makes the method return null.
                throw NullPointerException()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return filePath
    }

    /**
     * A Uri without an authority gives null. When available() reports more than 20000000 bytes,
     * the string "overlength" is returned in place of a path. The finally block closes the stream
     * on every path out, including that early return.
     */
    private fun copyUriToCache(context: Context, uri: Uri, fileName: String): String? {
        var filePath: String? = null
        uri.authority?.let {
            var inputStream: InputStream? = null
            try {
                inputStream = context.contentResolver.openInputStream(uri)
                inputStream?.let {
                    if (it.available() > 20000000) {
                        return "overlength"
                    }
                    val file = copyToCache(context, it!!, fileName)
                    filePath = file.path
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    inputStream?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return filePath
    }

    /**
     * Writes into the external cache using only the last segment of fileName. The canonical-parent
     * check throws for names such as "..", whose canonical file resolves outside the cache
     * directory. An existing file of the same name is deleted first, and the content is then
     * copied in 1 MiB chunks. This method closes only the output stream; the caller owns the input
     * stream.
     */
    @Throws(IOException::class)
    private fun copyToCache(context: Context, inputStream: InputStream, fileName: String): File {
        val cacheDir = context.externalCacheDir
        val file = File(cacheDir, File(fileName).name)
        if (file.canonicalFile.parentFile != cacheDir?.canonicalFile) {
            throw IOException("Invalid file name: $fileName")
        }
        if (file.exists()) file.delete()
        inputStream.let {
            val buffer = ByteArray(1024 * 1024)
            var len: Int
            val fos = FileOutputStream(file)
            try {
                while (it.read(buffer).also { len = it } != -1) {
                    fos.write(buffer, 0, len)
                }
                fos.flush()
            } finally {
                try {
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return file
        }
    }

}

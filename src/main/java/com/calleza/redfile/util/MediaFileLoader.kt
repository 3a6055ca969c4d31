/*
 * Queries the media store for external images and videos, and turns each row whose path is
 * non-empty and exists on disk into a FileInfo. Both methods follow the same path: query with a
 * fixed projection, walk the cursor, read columns by name, fill the FileInfo from the row and from
 * the file itself, then close the cursor. The query runs on the calling thread.
 * MyApplication.appContext must be set before either method is called.
 */
package com.calleza.redfile.util

import android.provider.MediaStore
import android.text.TextUtils
import com.calleza.redfile.MyApplication
import com.calleza.redfile.bean.FileInfo
import java.io.File

object MediaFileLoader {
    private val IMAGE_PROJECTION = arrayOf<String>(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.SIZE)

    fun getImages(): ArrayList<FileInfo> {
        val files = ArrayList<FileInfo>()
        // With no selection, arguments or sort order, every image row comes back in the provider's
        // default order.
        val cursor = MyApplication.appContext!!.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null,
                null)

        // A null cursor leaves the list empty instead of raising an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val imgPath = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA))

                // Rows whose file is no longer on disk are skipped, so the result can be shorter
                // than the row count.
                if (!TextUtils.isEmpty(imgPath) && File(imgPath).exists()) {
                    val imgName = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME))
                    val imgTime = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED))
                    val file = File(imgPath)
                    val info = FileInfo()
                    info.path = imgPath
                    // Falls back to the on-disk file name when the display name is null or empty.
                    info.name = if (TextUtils.isEmpty(imgName)) file.name else imgName
                    // The size is read from the file itself, not from the SIZE column.
                    info.size = file.length()

                    // DATE_MODIFIED is in seconds, and 0 is treated as missing and replaced by the
                    // file's own millisecond timestamp. Any other value is scaled, so 1600000000
                    // becomes 1600000000000.
                    if (imgTime == 0L) {
                        info.modifiedTime = file.lastModified()
                    } else {
                        info.modifiedTime = imgTime * 1000
                    }

                    // The suffix is everything after the first dot, so photo.tar.gz gives tar.gz.
                    // Names that start with a dot, or have no dot, leave the suffix unset.
                    val i = file.name.indexOf(".")

                    if (i > 0) {
                        info.suffix = (file.name.substring(i + 1))
                    }

                    files.add(info)
                }
            }

            cursor.close()
        }

        return files
    }

    private val VIDEO_PROJECTION = arrayOf<String>(MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.VideoColumns.SIZE)


    fun getVideos(): ArrayList<FileInfo> {
        val files = ArrayList<FileInfo>()
        // Same flow as getImages, except that DURATION is also read and copied into videoDuration
        // as the provider reports it.
        val cursor = MyApplication.appContext!!.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, null, null,
                null)

        if (cursor != null) {
            while (cursor.moveToNext()) {
                val path = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA))

                if (!TextUtils.isEmpty(path) && File(path).exists()) {
                    val videoName = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME))
                    val duration = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION))
                    val time = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_MODIFIED))
                    val file = File(path)
                    val info = FileInfo()
                    info.path = path
                    info.name = if (TextUtils.isEmpty(videoName)) file.name else videoName
                    info.size = file.length()

                    if (time == 0L) {
                        info.modifiedTime = file.lastModified()
                    } else {
                        info.modifiedTime = time * 1000
                    }

                    info.videoDuration = duration
                    val i = file.name.indexOf(".")

                    if (i > 0) {
                        info.suffix = (file.name.substring(i + 1))
                    }

                    files.add(info)
                }
            }

            cursor.close()
        }

        return files
    }
}

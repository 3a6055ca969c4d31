/*
 * Describes one file or directory and implements Parcelable so instances can travel inside Intents
 * or Bundles. Fields start empty, zero or false and are filled in after construction. Parcel data
 * carries no field names, so the Parcel constructor and writeToParcel must handle the same fields
 * in the same order. Adding a field means changing both in step, or every later value is read from
 * the wrong position.
 */
package com.calleza.redfile.bean

import android.os.Parcel
import android.os.Parcelable

class FileInfo() : Parcelable {
    var name: String = ""
    var path: String = ""
    var size: Long = 0
    var isDirectory: Boolean = false
    var suffix: String = ""
    var modifiedTime: Long = 0
    var childItem: Int = 0
    var videoDuration: Long = 0
    //加密文件 加密类型 0为本地 1为7牛 2为阿里 3 minio
    var encryptType: Int = 0

    var isCheck: Boolean = false
    var isEncDecPre: Boolean = true

    /**
     * Reads strings with !!; writeToParcel only ever writes these non-null Strings, so data it
     * produced never makes these throw.
     */
    constructor(source: Parcel) : this() {
        name = source.readString()!!
        path = source.readString()!!
        size = source.readLong()
        // Each boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        isDirectory = source.readByte() != 0.toByte()
        suffix = source.readString()!!
        modifiedTime = source.readLong()
        childItem = source.readInt()
        videoDuration = source.readLong()
        encryptType = source.readInt()
        isCheck = source.readByte() != 0.toByte()
        isEncDecPre = source.readByte() != 0.toByte()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(path)
        dest.writeLong(size)
        dest.writeByte(if (isDirectory) 1 else 0)
        dest.writeString(suffix)
        dest.writeLong(modifiedTime)
        dest.writeInt(childItem)
        dest.writeLong(videoDuration)
        dest.writeInt(encryptType)
        dest.writeByte(if (isCheck) 1 else 0)
        dest.writeByte(if (isEncDecPre) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FileInfo> = object : Parcelable.Creator<FileInfo> {
            override fun createFromParcel(source: Parcel): FileInfo {
                return FileInfo(source)
            }

            override fun newArray(size: Int): Array<FileInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}

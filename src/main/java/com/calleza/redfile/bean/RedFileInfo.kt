/*
 * Carries header fields of an encrypted file as raw byte arrays, together with the header length
 * and a string map, and makes them Parcelable. Other code fills the fields after construction, and
 * the arrays may stay null. The Parcel constructor reads in exactly the order writeToParcel
 * writes: nine byte arrays, then the map, then the int. The int comes after the map here even
 * though it is declared before it, so any change must be mirrored on both sides.
 */
package com.calleza.redfile.bean

import android.os.Parcel
import android.os.Parcelable

class RedFileInfo() : Parcelable {
    //0-3
    var redfileVersion: ByteArray? = null
    //4-7
    var redfileEncType: ByteArray? = null
    //8-11
    var redfileSection2Len: ByteArray? = null
    //12-15
    var redfileSetction1Ext: ByteArray? = null
    //16-19
    var redfileFileType: ByteArray? = null
    //X-X  redfileSetction1Ext
    var redfileKeyTips: ByteArray? = null
    //Y-Y  redfileSetction1Ext
    var redfileKeyHash: ByteArray? = null
    //Z-Z  redfileSetction1Ext
    var redfileExtFlag: ByteArray? = null
    //R-R  保存了原文件带后缀名的文件名
    var redfileRealName: ByteArray? = null
    // 当前文件在加密文件中的头文件的长度
    var redfileHeaderLen = 0
    // 以序列化形式随文件信息一起传递的环境变量表
    var redfileIdEnvMap = HashMap<String, String>()

    constructor(source: Parcel) : this() {
        // createByteArray returns null when null was written, so unset arrays round-trip as null.
        redfileVersion = source.createByteArray()
        redfileEncType = source.createByteArray()
        redfileSection2Len = source.createByteArray()
        redfileSetction1Ext = source.createByteArray()
        redfileFileType = source.createByteArray()
        redfileKeyTips = source.createByteArray()
        redfileKeyHash = source.createByteArray()
        redfileExtFlag = source.createByteArray()
        redfileRealName = source.createByteArray()
        // The cast is unchecked: the object comes back as a HashMap through Java serialization,
        // but its key and value types are not verified.
        redfileIdEnvMap = source.readSerializable() as HashMap<String, String>
        redfileHeaderLen = source.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByteArray(redfileVersion)
        dest.writeByteArray(redfileEncType)
        dest.writeByteArray(redfileSection2Len)
        dest.writeByteArray(redfileSetction1Ext)
        dest.writeByteArray(redfileFileType)
        dest.writeByteArray(redfileKeyTips)
        dest.writeByteArray(redfileKeyHash)
        dest.writeByteArray(redfileExtFlag)
        dest.writeByteArray(redfileRealName)
        dest.writeSerializable(redfileIdEnvMap)
        dest.writeInt(redfileHeaderLen)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RedFileInfo> = object : Parcelable.Creator<RedFileInfo> {
            override fun createFromParcel(source: Parcel): RedFileInfo {
                return RedFileInfo(source)
            }

            override fun newArray(size: Int): Array<RedFileInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

}

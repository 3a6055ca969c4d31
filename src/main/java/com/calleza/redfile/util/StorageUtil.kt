/*
 * Detects a removable storage volume such as an SD card by reflecting over StorageManager's volume
 * list. isExternalSdCardAvailable first requires mounted primary external storage. It then asks
 * getRemovableVolumePath for the first removable volume and checks that the returned path exists
 * and is readable.
 */
package com.calleza.redfile.util

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File
import java.lang.reflect.InvocationTargetException

/**
 * 从系统榜上，判断SCARD外置卡是否存在
 */
object StorageUtil {
    /**
     * 判断扩展存储是否可用
     */
    fun isExternalStorageMounted(): Boolean {
        // Only the exact MEDIA_MOUNTED state counts, so a read-only mount returns false.
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    /**
     * 判断是否含有外置sd卡
     */
    fun isExternalSdCardAvailable(context: Context): Boolean {
        // 假如扩展存储没有挂载，直接返回false
        if (!isExternalStorageMounted()) {
            return false
        }
        val path = getRemovableVolumePath(context)
        // A null or empty path means either no removable volume or a reflection failure.
        return if (path.isNullOrEmpty()) {
            false
        } else {
            val file = File(path)
            file.exists() && file.canRead()
        }
    }

    /**
     * 通过反射获取外置sd卡路径
     * @param context
     * @return sd卡路径或者null
     */
    fun getRemovableVolumePath(context: Context): String? {
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        try {
            // Methods are looked up by name. If any one is missing, the NoSuchMethodException
            // handler prints the trace and the method returns null.
            val storageVolumeClass = Class.forName("android.os.storage.StorageVolume")
            val getVolumeList = storageManager.javaClass.getMethod("getVolumeList")
            val getPath = storageVolumeClass.getMethod("getPath")
            val isRemovable = storageVolumeClass.getMethod("isRemovable")
            val result = getVolumeList.invoke(storageManager)
            // The volume list is an array read through java.lang.reflect.Array. The first volume
            // that reports removable is returned, even if more follow.
            for (i in 0 until java.lang.reflect.Array.getLength(result)) {
                val storageVolumeElement = java.lang.reflect.Array.get(result, i)
                val path = getPath.invoke(storageVolumeElement) as String
                val removable = isRemovable.invoke(storageVolumeElement) as Boolean
                if (removable) {
                    return path
                }
            }
            return null
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        // Reached only after one of the caught reflection exceptions, which are printed, not
        // rethrown.
        return null
    }
}

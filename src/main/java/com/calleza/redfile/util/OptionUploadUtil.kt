/*
 * Builds string-keyed parameter maps that describe a user action, one method per action kind. Each
 * method fills the same twelve keys with the device id, fixed platform strings and the given user
 * id. The methods differ only in typeId and in which encryption or decryption fields carry values;
 * the rest are empty strings. A single shared instance is reached through the companion's instance
 * property.
 */
package com.calleza.redfile.util

import com.calleza.redfile.MyApplication
import java.util.HashMap

/**
 * 组装操作记录的参数
 */
class OptionUploadUtil {
    fun uploadDecryption(userId: String, decryptionType: String) {
        val arg = HashMap<String, String>()
        // typeId is 1 here, 0 for encryption and 3 for a plain operation. Of the action fields,
        // only decryptionType and decryptionNum are filled.
        arg["typeId"] = "1"
        arg["deviceId"] = AppUtils.getDeviceId(MyApplication.appContext!!)
        arg["platformType"] = "android"
        arg["operatorSite"] = "android"
        arg["containLink"] = ""
        arg["encryptType"] = ""
        arg["encryptCount"] = ""
        arg["decryptionType"] = decryptionType
        arg["decryptionNum"] = "1"
        arg["operate"] = ""
        arg["operatorCount"] = ""
        arg["userName"] = userId
    }

    fun uploadEncryption(userId: String, encryptType: String) {
        val arg = HashMap<String, String>()
        arg["typeId"] = "0"
        arg["deviceId"] = AppUtils.getDeviceId(MyApplication.appContext!!)
        arg["platformType"] = "android"
        arg["operatorSite"] = "android"
        arg["containLink"] = ""
        // encryptCount and operatorCount are both fixed at 1 for one encryption action.
        arg["encryptType"] = encryptType
        arg["encryptCount"] = "1"
        arg["decryptionType"] = ""
        arg["decryptionNum"] = ""
        arg["operate"] = ""
        arg["operatorCount"] = "1"
        arg["userName"] = userId
    }

    fun uploadOperation(userId: String) {
        val arg = HashMap<String, String>()
        arg["typeId"] = "3"
        arg["deviceId"] = AppUtils.getDeviceId(MyApplication.appContext!!)
        arg["platformType"] = "android"
        arg["operatorSite"] = "android"
        arg["containLink"] = ""
        arg["encryptType"] = ""
        arg["encryptCount"] = ""
        arg["decryptionType"] = ""
        arg["decryptionNum"] = ""
        arg["operate"] = ""
        arg["operatorCount"] = ""
        arg["userName"] = userId
    }

    companion object {
        private var INSTANCE: OptionUploadUtil? = null

        /**
         * Created on first access and then reused for the lifetime of the process.
         */
        val instance: OptionUploadUtil
            get() {
                if (null == INSTANCE) {
                    INSTANCE = OptionUploadUtil()
                }
                return INSTANCE as OptionUploadUtil
            }
    }
}

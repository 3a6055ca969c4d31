/*
 * Models a server reply; setters are private, so outside code only reads the fields.
 */
package com.calleza.redfile.bean

import android.text.TextUtils
import com.google.gson.JsonObject

// {"state":"OK","msg":"...","data":{...}}
class BaseEntity {
    var state: String? = null
        private set
    var msg: String? = null
        private set
    var errorCode: String? = null
        private set
    var data: JsonObject? = null
        private set
    /**
     * TextUtils.equals gives false for a null state, so a missing state counts as failure.
     */
    fun isSuccess(): Boolean {
        return TextUtils.equals("OK", state)
    }
}

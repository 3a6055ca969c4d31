/*
 * Wraps one private preferences file and exposes a first-launch flag through a lazily created
 * shared instance. MyApplication.appContext must be set before first access.
 */
package com.calleza.redfile.util

import android.content.Context
import android.content.SharedPreferences
import com.calleza.redfile.MyApplication

class SharedPrefUtil private constructor() {
    /**
     * Must stay declared above the init block, which creates the editor from it.
     */
    private val prefs: SharedPreferences = MyApplication.appContext!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val editor: SharedPreferences.Editor

    init {
        // One editor is reused for every write.
        editor = prefs.edit()
    }

    companion object {
        private var INSTANCE: SharedPrefUtil? = null

        private var PREF_NAME = "redfile_data"

        val instance: SharedPrefUtil
            get() {
                if (null == INSTANCE) {
                    INSTANCE = SharedPrefUtil()
                }
                return INSTANCE as SharedPrefUtil
            }
    }

    var isFirstIn: Boolean
        get() = prefs.getBoolean("isFirstIn", true)
        set(isFirstIn) {
            editor.putBoolean("isFirstIn", isFirstIn)
            // apply updates the in-memory value at once and writes to disk asynchronously, so the
            // getter sees the new value immediately.
            editor.apply()
        }

}

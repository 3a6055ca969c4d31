/*
 * Backs a delegated property with one entry in the private redfile_data preferences. The default
 * value's type decides whether a Boolean or a String is read, and the written value's type decides
 * what is stored.
 */
package com.calleza.redfile.util

import android.content.Context
import com.calleza.redfile.MyApplication
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the app's SharedPreferences under [key]; String and Boolean values.
 */
class PreferenceDelegate<T>(private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {

    /**
     * Opened on first access, so MyApplication.appContext must be set by then, or the !! throws.
     */
    private val prefs by lazy {
        MyApplication.appContext!!.getSharedPreferences("redfile_data", Context.MODE_PRIVATE)
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is Boolean -> prefs.getBoolean(key, default) as T
        is String -> prefs.getString(key, default) as T
        else -> throw IllegalArgumentException("Unsupported preference type")
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        // A null value, or a value of another type, matches no branch and throws before anything
        // is written.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is String -> editor.putString(key, value)
            else -> throw IllegalArgumentException("Unsupported preference type")
        }
        editor.apply()
    }
}

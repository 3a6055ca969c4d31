/*
 * Fills the companion's process-wide fields at start-up, so other code can read the context,
 * storage paths and database helper without holding a Context of its own.
 */
package com.calleza.redfile

import android.app.Application
import android.content.Context
import com.calleza.redfile.db.RedFileDbHelper
import java.io.File

class MyApplication : Application() {

    companion object {
        var appContext: Context? = null
        /**
         * Reading these before onCreate has run throws, because they are lateinit.
         */
        lateinit var cachePath: String
        lateinit var myFilesPath: String
        var appHelper: RedFileDbHelper? = null
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        cachePath = (externalCacheDir ?: cacheDir).path
        val myFiles = File(getExternalFilesDir(null) ?: filesDir, "Redfile")
        myFiles.mkdirs()
        myFilesPath = myFiles.path
        appHelper = RedFileDbHelper(this)
    }
}

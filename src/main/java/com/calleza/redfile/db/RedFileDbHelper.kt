/*
 * Opens the app's SQLite file and, the first time the file is created, builds the contacts table
 * whose columns RedFileDao reads by name.
 */
package com.calleza.redfile.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class RedFileDbHelper(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, VERSION) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.execSQL(ContactsTablePerson.CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    //联系人
    object ContactsTablePerson {
        const val TABLE_NAME = "ContactsPersonTable"

        private const val COLUMN_ID = "_id"
        private const val NAME = "name"
        private const val PHONE = "phone"
        private const val TIME = "add_time"

        /**
         * _id is INTEGER PRIMARY KEY, so SQLite assigns it on insert when RedFileDao leaves it
         * out.
         */
        val CREATE = "CREATE TABLE $TABLE_NAME (" +
                "$COLUMN_ID INTEGER PRIMARY KEY," +
                "$NAME text," +
                "$PHONE text," +
                "$TIME INTEGER);"
    }

    companion object {

        /**
         * This version is passed to SQLiteOpenHelper, and raising it makes the framework call
         * onUpgrade on existing databases.
         */
        private const val VERSION = 1
        private const val DB_NAME = "redfile.db"
    }
}

/*
 * Stores and reads contact rows (name, phone, add time) in the SQLite table defined by
 * RedFileDbHelper.ContactsTablePerson, reached through the shared helper in
 * MyApplication.appHelper. save keys rows by phone number and updates an existing match instead of
 * inserting. queryAll returns every row with the highest id first. delete removes one row by id
 * and deleteAll removes every row. Each method opens the database through appHelper, which must
 * already be set or the !! throws.
 */
package com.calleza.redfile.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.calleza.redfile.MyApplication
import com.calleza.redfile.bean.ContactsPerson

class RedFileDao {

    companion object {

        private var instance: RedFileDao? = null

        /**
         * Created on the first call, then the same instance is returned on every later call.
         */
        fun getInstance(): RedFileDao {
            if (null == instance) {
                instance = RedFileDao()
            }
            return instance as RedFileDao
        }
    }

    /**
     * Order matters, because the methods pick columns by index: 1 is name, 2 is phone and 3 is
     * add_time. The strings must match the names in the table's CREATE statement.
     */
    private val columns = arrayOf("_id", "name", "phone", "add_time")

    fun queryAll(): ArrayList<ContactsPerson> {
        val list = ArrayList<ContactsPerson>()
        val db = MyApplication.appHelper!!.readableDatabase
        val c = db.query(RedFileDbHelper.ContactsTablePerson.TABLE_NAME, columns,
            null, null, null, null, " _id desc")
        while (c.moveToNext()) {
            val id = c.getInt(c.getColumnIndexOrThrow(columns[0]))
            val name = c.getString(c.getColumnIndexOrThrow(columns[1]))
            val phone = c.getString(c.getColumnIndexOrThrow(columns[2]))
            val time = c.getLong(c.getColumnIndexOrThrow(columns[3]))
            list.add(ContactsPerson(id, name, phone, time))
        }
        c.close()
        return list
    }

    fun save(it: ContactsPerson) {
        val db: SQLiteDatabase = MyApplication.appHelper!!.writableDatabase
        // The phone number is the match key, and if several rows share it, the update below
        // rewrites all of them.
        val c: Cursor = db.query(RedFileDbHelper.ContactsTablePerson.TABLE_NAME, columns, "phone = ?",
            arrayOf(it.phone), null, null, null)
        val exist = c.count > 0
        c.close()
        if (exist) {
            val value: ContentValues? = ContentValues().apply {
                // On update an empty or null name is left out, so the stored name stays. For
                // example, saving name "" with an existing phone changes only phone and add_time.
                if (!TextUtils.isEmpty(it.name))
                    put(columns[1], it.name)
                put(columns[2], it.phone)
                put(columns[3], it.time)
            }
            db.update(RedFileDbHelper.ContactsTablePerson.TABLE_NAME, value, "phone = ?", arrayOf(it.phone))
        } else {
            val value: ContentValues? = ContentValues().apply {
                put(columns[1], it.name)
                put(columns[2], it.phone)
                put(columns[3], it.time)
            }
            db.insert(RedFileDbHelper.ContactsTablePerson.TABLE_NAME, null, value)
        }
    }

    fun delete(it: ContactsPerson) {
        val db: SQLiteDatabase = MyApplication.appHelper!!.writableDatabase
        db.delete(RedFileDbHelper.ContactsTablePerson.TABLE_NAME, "_id = ?", arrayOf(it.id.toString()))
    }
    fun deleteAll() {
        val db: SQLiteDatabase = MyApplication.appHelper!!.writableDatabase
        db.delete(RedFileDbHelper.ContactsTablePerson.TABLE_NAME, null, null)
    }

}

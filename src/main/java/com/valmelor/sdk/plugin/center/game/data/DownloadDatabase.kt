/*
 * An SQLite helper at schema version 1 creates one download_records table. Each row has an integer
 * _id key and holds a task id, name, url and package name.
 */
package com.valmelor.sdk.plugin.center.game.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class DownloadDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE)
    }

    /**
     * Nothing is migrated; this runs only if the version passed to the constructor is raised above
     * 1.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        private const val DATABASE_NAME = "download_records.db"
        private const val SQL_CREATE = """
            CREATE TABLE IF NOT EXISTS download_records(
            _id INTEGER PRIMARY KEY,
            task_id INTEGER,
            name TEXT,
            url TEXT,
            package_name TEXT)
        """
    }
}

/*
 * Keeps download records in an SQLite database shared by a single object and opened lazily from
 * the plugin host context. Inserts and deletes are handed to AsyncExecutor.runOnIoThread, while
 * the task id lookup runs on the caller's thread. A lookup made right after an insert may
 * therefore run before the row is written.
 */
package com.valmelor.sdk.plugin.center.game.data

import android.content.ContentValues
import com.valmelor.sdk.internal.AsyncExecutor
import com.valmelor.sdk.plugin.base.PluginHostCompat

internal object DownloadRepository : DownloadDataSource {

    private const val TABLE = "download_records"

    private val mDatabase: DownloadDatabase by lazy {
        DownloadDatabase(PluginHostCompat.getContext())
    }

    /**
     * Returns the task id of the newest row for the package, meaning the highest _id, or -1 when
     * there is no match or no cursor. For example, rows with _id 3 and 7 for one package yield the
     * task id of row 7.
     */
    override fun findTaskIdByPackage(packageName: String): Long {
        return mDatabase.readableDatabase
            .rawQuery("SELECT * FROM $TABLE WHERE package_name=? ORDER BY _id DESC LIMIT 0,1", arrayOf(packageName))
            ?.use {
                if (it.moveToFirst()) {
                    it.getLong(it.getColumnIndex("task_id"))
                } else {
                    -1L
                }
            } ?: -1L
    }

    override fun insert(record: DownloadRecord) {
        AsyncExecutor.runOnIoThread {
            mDatabase.writableDatabase.insert(TABLE, null, ContentValues().apply {
                put("task_id", record.taskId)
                put("name", record.name)
                put("url", record.url)
                put("package_name", record.packageName)
            })
        }
    }

    override fun deleteOfPackageName(packageName: String) {
        AsyncExecutor.runOnIoThread {
            mDatabase.writableDatabase.delete(TABLE, "package_name=?", arrayOf(packageName))
        }
    }

    override fun deleteOfTaskId(taskId: Long) {
        AsyncExecutor.runOnIoThread {
            // The task id is bound as its decimal string form.
            mDatabase.writableDatabase.delete(TABLE, "task_id=?", arrayOf(taskId.toString()))
        }
    }
}

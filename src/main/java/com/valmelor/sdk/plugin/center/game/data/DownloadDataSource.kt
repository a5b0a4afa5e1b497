/*
 * Declares how download records are looked up and removed, by package name or by download task id.
 */
package com.valmelor.sdk.plugin.center.game.data

internal interface DownloadDataSource {
    fun findTaskIdByPackage(packageName: String): Long
    fun insert(record: DownloadRecord)
    fun deleteOfPackageName(packageName: String)
    fun deleteOfTaskId(taskId: Long)
}

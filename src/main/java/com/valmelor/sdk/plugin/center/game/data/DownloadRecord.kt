/*
 * Holds the values of one download row, matching every download_records column except _id.
 */
package com.valmelor.sdk.plugin.center.game.data

internal data class DownloadRecord(
    val taskId: Long,
    val name: String,
    val url: String,
    val packageName: String,
)
